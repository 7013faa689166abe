package examples;

import com.dalrevel.pinsafe.client.admin.PINsafeReport;
import com.dalrevel.pinsafe.client.admin.PINsafeUser;
import com.dalrevel.pinsafe.client.admin.PINsafeUserRight;
import com.dalrevel.pinsafe.client.admin.UserAdminRequest;

/**
 * Admin XML API (UserAdminRequest / AdminAPI): creates a user, then counts the users.
 * Usage: AdminExample <server url> <secret> <username>
 */
public class AdminExample {
	public static void main(String[] args) {
		UserAdminRequest r = new UserAdminRequest(args[0], args[1]);
		PINsafeUser user = new PINsafeUser(args[2]);
		user.grant(PINsafeUserRight.single, PINsafeUserRight.dual);
		user.setPIN("1234");
		r.createUser(user);
		System.out.println(r.send() ? r.getResponse() : r.getError());
		PINsafeReport count = new PINsafeReport();
		count.countAllUsers();
		count.setRepository("*");
		r.report(count);
		System.out.println(r.send() ? r.getResponse() : r.getError());
	}
}
