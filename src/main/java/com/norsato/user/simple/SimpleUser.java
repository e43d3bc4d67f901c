/*
 * Converts user rows to SimpleUser objects and back, through a mapper that SimpleUserService gives
 * to its JdbcPersister. Login names and role ids are each packed into one ';'-separated text
 * column, and all logins share one password column. Attributes are not part of the row. Each
 * fromMapped and toMapped call reads or writes them through the SimpleUserDi, so mapping also
 * touches the attribute store.
 */
package com.norsato.user.simple;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.util.Misc;
import com.norsato.user.Role;
import com.norsato.user.Roles;
import com.norsato.user.ext.BaseUser;
import com.norsato.user.ext.UserLogin;

import java.util.ArrayList;

public class SimpleUser extends BaseUser {
	static final class UserMapper extends AbstractMapper<SimpleUser> {
		private SimpleUserDi di;
		
		public UserMapper(SimpleUserDi di) {
			// The column names declared here are the keys that fromMapped reads and toMapped
			// writes, and they match the user table that the service creates. Renaming a column on
			// only one side breaks the mapping.
			super(Metadata.valueOf("user", 0, new Metaitem[] { Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "loginnames"), Metaitem.valueOf(Metatype.STRING, "name"),
					Metaitem.valueOf(Metatype.STRING, "password"), Metaitem.valueOf(Metatype.STRING, "email"),
					Metaitem.valueOf(Metatype.STRING, "mobile"), Metaitem.valueOf(Metatype.STRING, "roles") }));
			this.di = di;
		}
		
		public final SimpleUser fromMapped(Mapped mapped) {
			int id = mapped.get("id").getInt();
			SimpleUser user = new SimpleUser(di,id);
			// 获取登录密码
			String password = mapped.get("password").getString();
			// 获取登录名
			String cs = mapped.get("loginnames").getString();
			// A null or empty loginnames column leaves m_Logins as the constructor set it.
			// Example: "alice;al" gives two UserLogin entries that carry the same stored password.
			if (cs != null && cs.length() > 0) {
				String[] logins = cs.split("\\;");
				user.m_Logins = new ArrayList<UserLogin>();
				for (String name : logins) {
					user.m_Logins.add(new UserLogin(name, password));
				}
			}
			// 获取姓名, 邮件和手机
			user.m_Name  = mapped.get("name").getString();
			user.m_Email = mapped.get("email").getString();
			user.m_Mobile= mapped.get("mobile").getString();
			// 获取角色
			cs = mapped.get("roles").getString();
			if (cs != null && cs.length() > 0) {
				String[] roles = cs.split("\\;");
				user.m_Roles = new ArrayList<Role>();
				user.m_Rights = null;
				for (String r : roles) {
					// Each role token passes through Misc.toHexFirst before the DI lookup. The
					// lookup returns null for an unknown id, so an unknown token adds a null entry
					// to m_Roles.
					user.m_Roles.add(di.getRole(Misc.toHexFirst(r)));
				}
			}
			user.m_Attributes = di.loadAttributes(user.getId());
			return user;
		}
		
		public final void toMapped(SimpleUser user, Mapped mapped) {
			String loginnames;
			String password;
			// Only the first login's password is written. The list must hold at least one login,
			// because index 0 is read on both branches. Example: logins "a" and "b" produce
			// loginnames "a;b", which fromMapped splits back into two logins.
			if (1 == user.m_Logins.size()) {
				loginnames = user.m_Logins.get(0).name;
				password   = user.m_Logins.get(0).pass;
			} else {
				StringBuilder builder = new StringBuilder();
				password = user.m_Logins.get(0).pass;
				builder.append(user.m_Logins.get(0).name);
				for (int i=1;i<user.m_Logins.size();i++) {
					builder.append(';');
					builder.append(user.m_Logins.get(i).name);
				}
				loginnames = builder.toString();
			}
			mapped.put("loginnames", Variant.valueOf(loginnames));
			mapped.put("password", Variant.valueOf(password));
			mapped.put("id", Variant.valueOf(user.getId()));
			mapped.put("name", Variant.valueOf(user.getName()));
			mapped.put("email", Variant.valueOf(user.getEmail()));
			mapped.put("mobile", Variant.valueOf(user.getMobile()));
			mapped.put("roles", Variant.valueOf(Roles.toString(user.getRoles())));
			// Attributes are written through the DI during mapping, not as part of the mapped row.
			di.saveAttributes(user.getId(), user.m_Attributes);
		}
	}
	
	public SimpleUser(SimpleUserDi di, int id) {
		super(di, id);
	}
	public SimpleUser(SimpleUserDi di) {
		super(di);
	}
}
