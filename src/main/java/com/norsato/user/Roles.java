/*
 * Loads role definitions and their rights from an XML resource, and converts role lists to and
 * from semicolon-separated id strings. load sorts roles by id, and valueOf depends on that order
 * when it finds codes through indexOfId. mergeRights flattens the rights of several roles into one
 * name-sorted list with one entry per name.
 */
package com.norsato.user;

import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.XmlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Roles {

    /**
     * Orders roles by ascending id; compareTo compares a role with a bare Integer id the same way.
     */
    public static final ComparatorExt<Role,Integer> COMPARATOR = new ComparatorExt<Role,Integer>() {
		public final int compare(Role r1,Role r2){
			return r1.getId()-r2.getId(); 
		}
		public final int compareTo(Role r1,Integer id){
			return r1.getId()-id;  
		}
	};
	
	/**
	 * 用户角色管理.
	 */
	public Roles() {
	}

	/**
	 * 加载角色权限设置信息.<br/>
	 *
	 * @param path
	 *            权限设置文件路径.
	 * @return 如果角色设置信息合法, 则返回有系权限设置信息.
	 */
	public static List<Role> load(String path) throws IOException {
		if (null == path)
			return null;

		InputStream is = null;
		URL url = null;
		try {
			// The path is first looked up as a class-path resource; if the context loader raises a
			// SecurityException, the system class loader is tried.
			url = Thread.currentThread().getContextClassLoader().getResource(path);
		} catch (SecurityException e) {
			url = ClassLoader.getSystemResource(path);
		}

		// With no resource found, the path is joined to the user.dir directory and opened as a
		// file, which throws if the file is missing; an empty user.dir leaves the stream null, so
		// load returns null.
		if (null == url) {
			// 如果是当前路径修正：
			// user.dir=/system_path
			// workspace=/other_path
			// 出现这个system_path和other_path结合起来装入文件路径。
			String dir = System.getProperty("user.dir", "");
			if (null != dir && dir.length() > 0) {
				if (path.charAt(path.length() - 1) == File.separatorChar)
					dir += path;
				else
					dir += (File.separator + path);

				is = new FileInputStream(dir);
			}
		} else
			is = url.openStream();

		if (null == is)
			return null;

		XmlHelper xt = new XmlHelper();
		// The stream is closed once XmlHelper has read it, whether or not parsing succeeds.
		try (InputStream in = is) {
			if (null == xt.load(in))
				return null;
		}

		// Each element child of this node is one role, and each element child of a role is one
		// right, kept in document order; text nodes are skipped.
		final Node root = xt.selectChildElement("norsato/omniusercenter");
		final NodeList roles = root.getChildNodes();

		final int NS = roles.getLength();
		final List<Role> result = new ArrayList<Role>(NS);

		for (int i = 0; i < NS; ++i) {
			Node role = roles.item(i);
			if (role.getNodeType() != Node.ELEMENT_NODE)
				continue;

			final NodeList rights = role.getChildNodes();

			final int RS = rights.getLength();
			final ArrayList<Right> list = new ArrayList<Right>();

			for (int j = 0; j < RS; ++j) {
				Node right = rights.item(j);

				if (right.getNodeType() != Node.ELEMENT_NODE)
					continue;

				String rule = XmlHelper.getAttributText(right, "rule");
				String name = XmlHelper.getAttributText(right, "name");

				// The rule attribute is matched against "allow" or "disallow" ignoring case; any
				// other value becomes RULE_NONE.
				if ("allow".equalsIgnoreCase(rule))
					list.add(Rights.valueOf(name, Right.RULE_ALLOW));
				else if ("disallow".equalsIgnoreCase(rule)) {
					list.add(Rights.valueOf(name, Right.RULE_DISALLOW));
				} else
					list.add(Rights.valueOf(name, Right.RULE_NONE));
			}

			// 角色权限调整.
			list.trimToSize();

			result.add(new RoleImpl(Misc.toInt(XmlHelper.getAttributText(role, "id")),
					XmlHelper.getAttributText(role, "name"), XmlHelper.getAttributText(role, "caption"), list));
		}

		// This sort is required, because indexOfId binary-searches lists of four or more roles.
		Collections.sort(result, COMPARATOR);
	    return result;
	}

	/**
	 * 在按编号升序排序的角色列表中查找角色位置, 未找到返回 -1.
	 */
	private static int indexOfId(List<Role> roles,int id){
		if (null == roles || 0 == roles.size()) return -1;
		
		int len = roles.size();
		// Lists shorter than four are scanned; longer ones are binary-searched and must already be
		// in ascending id order, as load leaves them.
		if (len < 4){
			for(int i=0; i < len; ++i)
			  if (roles.get(i).getId()==id)
				return i;
			
			return -1;
		}else{
			int bi =0,ei = len -1;
			while(bi <= ei){
				// Example: with ids 1,3,5,7,9 and id 7, index 2 holds 5, so bi moves to 3; the
				// next probe is index 3, which is returned.
				int mi = (bi + ei) >> 1;
				int cmp = id - roles.get(mi).getId();
				if(0 == cmp)
					return mi;
				else if (cmp < 0)
					ei = mi -1;
				else  if (cmp > 0)
					bi = mi+1;
			}
				
			return -1;
		}
	}
	
	/**
	 * A null or empty key returns the given list itself; otherwise a new list holds the roles
	 * whose name contains the key, case-sensitively.
	 */
	public static List<Role> search(List<Role> roles,String key){
		if (null == key || 0 == key.length())
			return roles;
		
		List<Role> list = new ArrayList<Role>((roles.size()>>1)); // 1/2.
		for (Role r: roles){
			if (r.getName().contains(key))
				list.add(r);
		}
		
		return list;
	}
	
	/**
	 * 根据角色字符串关联本地详细角色信息.<br/>
	 * 
	 * 如 0000;0088; ...
	 * 
	 * @param val 关联值.
	 * @param roles 选择角色.
	 * @return 数据角色信息.
	 */
	public static List<Role> valueOf(String val,List<Role> roles){
		// roles may be null; a code with no matching role becomes a placeholder with that id, the
		// raw text as name and no rights.
		if (null == val || 0 == val.length())
			return null;

		String[] strs = val.split("\\;");
		List<Role> list = new ArrayList<Role>(strs.length);
		for(int i=0; i < strs.length; ++i){
			int code = Misc.parseHex32(strs[i]);
			int fx = indexOfId(roles, code);
			list.add(-1==fx ? new RoleImpl(code, strs[i]):roles.get(fx));
		}
		
		return list;
	}
	
	public static final char SPEARATOR = ';';
	
	public static final String SPEARATOR_SPLIT = "\\;";
	
	/**
	 * 将角色列表转换为数据库字符串.<br/>
	 * 将角色列表转换为以 ; 分隔的十六进制角色编号字符串.<br/>
	 *
	 * @param roles
	 *            角色列表.
	 * @return 字符串.
	 */
	public static String toString(List<Role> roles) {
		// A null list gives null; an empty list, or one holding only nulls, gives an empty string.
		if (null == roles)
			return null;

		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < roles.size(); ++i) {
			final Role role = roles.get(i);
			if (null == role)
				continue;

			if (sb.length() > 0) sb.append(Roles.SPEARATOR);

			// Ids up to 0xffff use the 16-bit form and larger ones the 32-bit form.
			if (role.getId() > 0xffff)
				sb.append(Misc.toHex32(role.getId()));
			else
				sb.append(Misc.toHex16((short) role.getId()));
		}

		return sb.toString();
	}

	/**
	 * 合并权限.<br/>
	 *
	 * @param roles
	 *            用户角色(群组)列表.
	 * @return 如果没有角色关联, 返回空.
	 */
	public static List<Right> mergeRights(List<Role> roles) {
		// The empty result is immutable, so callers must not add to it.
		if (null == roles || 0 == roles.size())
			return Collections.emptyList();

		ArrayList<Right> res = new ArrayList<Right>();
		for (int i = 0; i < roles.size(); ++i) {
			final Role role = roles.get(i);
			if (null == role)
				continue;

			List<Right> list = role.getRigth(null);
			if (null == list || list.size() <= 0)
				continue;

			res.addAll(list);
		}

		Collections.sort(res, Rights.COMPARATOR);

		// 过滤权限.
		Right dup = null;
		// Walking backwards keeps the last entry of each name group, which holds the highest rule,
		// and removal only shifts entries already visited; e.g. Edit 1 and Edit 128 leave only
		// Edit 128, so disallow beats allow.
		for (int i = res.size() - 1; i >= 0; --i) {
			if (null == dup || !res.get(i).getName().equalsIgnoreCase(dup.getName()))
				dup = res.get(i);
			else
				res.remove(i);
		}

		res.trimToSize();
		return res;
	}

	/**
	 * 生成权限查询关键字.<br/>
	 *
	 * @param roleId
	 *            角色编号.
	 * @return 权限查询关键字.
	 */
	public static String getKeywordById(int roleId) {
		// The short cast keeps only the low 16 bits, so ids that differ only above them share one
		// keyword.
		return Role.MARK_KEYWORD + Misc.toHex16((short) roleId);
	}

	/**
	 * 角色关键字(关联用户权限).<br/>
	 */
	public static String getKeyword(Role role) {
		return Role.MARK_KEYWORD + Misc.toHex16((short) role.getId());
	}

	/**
	 * @see com.norsato.user.Role
	 */
	private static final class RoleImpl implements Role {

		private int id;

		private String name;

		private String caption;

		private List<Right> rights;

		/**
		 * A null or empty rights list is replaced by an immutable empty list; a non-empty one is
		 * stored as passed.
		 */
		public RoleImpl(int id, String name, String caption, List<Right> rights) {
			this.id = id;
			this.name = name;
			this.caption = caption;
			
			if (null == rights || rights.size()==0)
			    this.rights = Collections.emptyList();
			else
				this.rights = rights;
		}

		/**
		 * Placeholder built by valueOf for unknown codes, with no caption and no rights.
		 */
		public RoleImpl(int id, String name) {
			this.id  = id;
			this.name = name;
			this.caption=null;
			this.rights=Collections.emptyList();
		}
		
		/*(non-Javadoc)
		 * @see com.norsato.user.Role#getCaption()
		 */
		public final String getCaption() {
			return this.caption;
		}
		
		/**
		 * @see com.norsato.user.Role#getId()
		 */
		public final int getId() {
			return this.id;
		}

		/**
		 * @see com.norsato.user.Role#getName()
		 */
		public final String getName() {
			return this.name;
		}

		/**
		 * @see com.norsato.user.Role#getRigth(java.lang.String)
		 */
		public final List<Right> getRigth(String starts) {
			// Only a null or empty prefix returns the rights; any other prefix gives an empty
			// list.
			if (null != starts && 0 != starts.length())
				return Collections.emptyList();
			
			return rights;
		}

		public final String toString() {
			return Misc.toHex32(id);
		}
		
		/**
		 * Any Role with the same id counts as equal, whatever its name or rights.
		 */
		public final boolean equals(Object obj){
			if (this==obj)return true;
			if (obj instanceof Role && ((Role)obj).getId()==this.getId())
				return true;
			
			return false;
		}
	}

}
