/*
 * Converts a BaseUser to and from a Mapped record, one key per field, under the metadata
 * registered for BaseUser as "user". fromMapped builds a new user bound to the UserDi, copies the
 * plain values and wraps the attribute and login lists with FreezedList.freezed; toMapped writes
 * the same keys back. Roles are the one field not stored as they are: they are kept as a
 * newline-separated string of hex role ids, and reading them resolves each id back to a Role
 * through the UserDi.
 */
package com.norsato.user.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.annotation.AnnotationMetadata;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.index.array.SimpleArray;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.Misc;
import com.norsato.user.Role;

import java.util.List;

public class UserMapper extends AbstractMapper<BaseUser> {

    /**
     * Passed to every BaseUser this mapper builds, and used to turn stored role ids back into Role
     * objects.
     */
    private UserDi userDi;
    
    public UserMapper(UserDi userDi) {
        super(AnnotationMetadata.getInstance(BaseUser.class, "user"));
        this.userDi = userDi;
    }

    @Override
    public BaseUser fromMapped(Mapped mapped) {
        // Each call builds a new user tied to the shared UserDi, and the fields are assigned
        // directly.
        BaseUser t = new BaseUser(userDi);
        // List<UserAttribute> m_Attributes
        t.m_Attributes = FreezedList.freezed(getList(mapped.get("attributes"), AnnotationMapper.getInstance(UserAttribute.class)));
        
        // java.util.Date m_CreateTime
        t.m_CreateTime = mapped.get("createTime").getDate();
        
        // String m_Email
        t.m_Email = mapped.get("email").getString();
        
        // UniteId m_Id
        t.m_Id = UniteId.valueOf(mapped.get("id").getString());
        
        // java.util.Date m_Lastupdate
        t.m_Lastupdate = mapped.get("lastupdate").getDate();
        
        // List<UserLogin> m_Logins
        t.m_Logins = FreezedList.freezed(getList(mapped.get("logins"), AnnotationMapper.getInstance(UserLogin.class)));
        
        // String m_Mobile
        t.m_Mobile = mapped.get("mobile").getString();
        
        // String m_Name
        t.m_Name = mapped.get("name").getString();
        
        // String m_Nickname
        t.m_Nickname = mapped.get("nickname").getString();
        
        // roles: hex role ids separated by '\n'
        String ids = mapped.get("roles").getString();
        // When Misc.isEmpty reports the string empty, setRoles is not called. Otherwise the loop
        // walks the string with cursor, cutting at each '\n': for "1a\n2b" it takes "1a" and moves
        // cursor to 3, then finds no more breaks, takes "2b" and sets cursor to 5, the length,
        // which ends the loop. A trailing newline adds no extra empty id, because cursor then
        // already equals the length.
        if(!Misc.isEmpty(ids)) {
            int cursor = 0, breakAt;
            SimpleArray roles = new SimpleArray();
            do {
                String id;
                if(-1 == (breakAt = ids.indexOf('\n', cursor))) {
                    id = ids.substring(cursor);
                    cursor = ids.length();
                } else {
                    id = ids.substring(cursor, breakAt);
                    cursor = breakAt+1;
                }
                Role role;
                // Ids the UserDi can't resolve are logged and dropped, so the user keeps only the
                // roles that it can still find.
                if((role=userDi.getRole(Misc.parseHex(id))) != null) {
                    roles.add(role);
                } else {
                    _Logger.warn("没能找回角色定义："+id);
                }
            } while(cursor<ids.length());
            t.setRoles(roles.getList());
        }
        
        // int m_Status
        t.m_Status = mapped.get("status").getInt();
        
        return t;
    }

    /**
     * Writes the keys that fromMapped reads; the id goes out as the UniteId's getUuid value, which
     * fromMapped reads back through UniteId.valueOf.
     */
    @Override
    public void toMapped(BaseUser t, Mapped mapped) {
        //List<UserAttribute> m_Attributes
        mapped.put("attributes", toVariant(mapped.createChildMapped(Metadata.ARRAY), t.m_Attributes, AnnotationMapper.getInstance(UserAttribute.class)));
        
        //java.util.Date m_CreateTime
        mapped.put("createTime", Variant.valueOf(t.m_CreateTime));
        
        //String m_Email
        mapped.put("email", Variant.valueOf(t.m_Email));
        
        //UniteId m_Id
        mapped.put("id", Variant.valueOf(t.m_Id.getUuid()));
        
        //java.util.Date m_Lastupdate
        mapped.put("lastupdate", Variant.valueOf(t.m_Lastupdate));
        
        //List<UserLogin> m_Logins
        mapped.put("logins", toVariant(mapped.createChildMapped(Metadata.ARRAY), t.m_Logins, AnnotationMapper.getInstance(UserLogin.class)));
        
        //String m_Mobile
        mapped.put("mobile", Variant.valueOf(t.m_Mobile));
        
        //String m_Name
        mapped.put("name", Variant.valueOf(t.m_Name));
        
        //String m_Nickname
        mapped.put("nickname", Variant.valueOf(t.m_Nickname));
        
        // roles
        List<Role> roles = t.getRoles();
        // With no roles, no "roles" key is written at all. Otherwise each id is hex-encoded by
        // Misc.toHexFixed, with '\n' placed only between entries, which is the form fromMapped
        // splits.
        if(roles.size()>0) {
            StringBuilder sb = new StringBuilder();
            Misc.toHexFixed(roles.get(0).getId(), sb);
            for(int i=1;i<roles.size();i++) {
                sb.append('\n');
                Misc.toHexFixed(roles.get(i).getId(), sb);
            }
            mapped.put("roles", Variant.valueOf(sb.toString()));
        }
        
        //int m_Status
        mapped.put("status", Variant.valueOf(t.m_Status));
    }

}
