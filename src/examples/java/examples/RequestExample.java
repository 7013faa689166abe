package examples;

import com.dalrevel.pinsafe.client.PINsafeRequest;

/**
 * PINsafeRequest: fetches a user's single-channel security string as text (SCText).
 * Usage: RequestExample <server url> <username>
 */
public class RequestExample {
	public static void main(String[] args) {
		PINsafeRequest r = new PINsafeRequest(args[0]);
		r.singleChannelTextByUsername(args[1]);
		System.out.println(r.send() ? r.getResponse() : r.getError());
	}
}
