/*
 * Walks the user service end to end on a fresh database file: it registers two users, logs one in
 * and shows a refused login, gives her a role and a city, reloads her to print both and two rights
 * checks, then prints three searches and logs out.
 */
package example;

import com.norsato.tern.ResultPage;
import com.norsato.user.LoginFailed;
import com.norsato.user.RegisterForm;
import com.norsato.user.Role;
import com.norsato.user.User;
import com.norsato.user.UserSession;
import com.norsato.user.simple.SimpleUserService;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/** The README example: a SimpleUserService on a SQLite file under target/. */
public class SimpleUserExample {

	public static void main(String[] args) throws Exception {
		File db = new File("target/example.db");
		db.delete(); // each run starts from an empty file
		SimpleUserService service = new SimpleUserService(db.getPath());
		service.setAcl("acl.xml"); // src/test/resources/acl.xml
		System.out.println("roles: " + service.searchRole(null).getCount());

		User alice = service.registerUser(new RegisterForm("alice", "secret1", "alice@example.com", "Alice Liu", null));
		User bob = service.registerUser(new RegisterForm("bob", "secret2", "bob@example.com", "Bob Wang", null));
		System.out.println("registered: " + alice.getUniteId() + ", " + bob.getUniteId());

		UserSession session = service.login("alice", "secret1");
		System.out.println("login alice: session of " + session.getUser().getName());
		try {
			// Only LoginFailed is caught; any other exception from this call ends main.
			service.login("alice", "wrong");
		} catch (LoginFailed e) {
			System.out.println("login alice with a wrong password: refused (" + e.getMessage() + ")");
		}

		User user = session.getUser();
		user.setRoles(Arrays.asList(service.getRole(Role.PROCESSER)));
		user.setAttribute("city", "Hangzhou");
		user.flush();

		User again = service.getUser(alice.getUniteId());
		// get(0) throws IndexOutOfBoundsException if the reloaded user has no roles.
		System.out.println("loaded again: " + again.getLoginName() + ", roles " + again.getRoles().get(0).getName()
				+ ", city " + again.getAttribute("city"));
		System.out.println("alice may user.add: " + again.checkRight("user.add"));
		System.out.println("alice may user.lockAll: " + again.checkRight("user.lockAll"));

		print("search \"Wang\"", service.searchUser("Wang"));
		print("search \"R:8001\"", service.searchUser("R:8001"));
		Date now = new Date();
		// 3600000 ms is 60 * 60 * 1000, so the range runs from one hour before now up to now.
		print("registered in the last hour", service.searchUser(new Date(now.getTime() - 3600000), now));
		session.logout();
	}

	/**
	 * Prints the label, a colon and each login name the page yields, separated by spaces: two
	 * users a and b under label x give "x: a b", and an empty page gives "x:".
	 */
	private static void print(String what, ResultPage<User> page) {
		StringBuilder sb = new StringBuilder(what).append(':');
		while (page.hasNext()) {
			sb.append(' ').append(page.next().getLoginName());
		}
		System.out.println(sb);
	}
}
