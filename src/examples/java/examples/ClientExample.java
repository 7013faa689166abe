package examples;

import com.dalrevel.client.PINsafeClient;

import java.util.Properties;

/**
 * The client library's PINsafeClient: ping, start a session, read its security string (SCText), then log in
 * with the one-time code a user would read off it (the characters at the PIN's digits, 0 = 10th).
 * Usage: ClientExample <host> <port> <secret> <username> [<password> <PIN>]
 */
public class ClientExample {
	public static void main(String[] args) {
		Properties props = new Properties();
		props.setProperty("server", args[0]);
		props.setProperty("port", args[1]);
		props.setProperty("secret", args[2]);
		PINsafeClient client = new PINsafeClient(props);
		System.out.println("ping: " + client.ping() + " " + client.getError());
		String session = client.startSession(args[3]);
		System.out.println("session: " + session + " " + client.getError());
		String securityString = client.getSecurityString(session);
		System.out.println("security string: " + securityString);
		if (args.length > 5) {
			StringBuilder otc = new StringBuilder();
			for (char digit : args[5].toCharArray()) {
				otc.append(securityString.charAt((digit - '0' + 9) % 10));
			}
			System.out.println("login: " + client.login(args[3], args[4], otc.toString()) + " " + client.getError());
		}
	}
}
