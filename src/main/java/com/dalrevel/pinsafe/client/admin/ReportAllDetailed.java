package com.dalrevel.pinsafe.client.admin;

public class ReportAllDetailed {

	private static final String PINSAFE = "http://localhost:8181/pinsafe";

	private static final String SECRET = "secret";

	/**
	 * Returns the quoted value after the first plain-text match of attribute, or "NA" when there
	 * is none. For name in ` name="bob" created="x"`, the value starts 6 past the match and ends
	 * at the next quote, giving bob.
	 */
	private static String getAttribute(String attribute, String tag) {
		if (!tag.contains(attribute)) {
			return "NA";
		}

		// add 2 for the '=' and the opening quote
		String value = tag.substring(tag.indexOf(attribute)
				+ attribute.length() + 2);
		int close = value.indexOf("\"");
		value = value.substring(0, close);
		return value;
	}

	/**
	 * Prints all users and their attributes as tab separated rows.
	 */
	public static void main(String[] args) {
		PINsafeReport p = new PINsafeReport();
		p.requestAllUsersDetailed();
		p.setRepository("*");
		String server;
		String secret;
		// Server and secret must both be given; a single argument is ignored and both defaults are
		// used.
		if (args.length < 2) {
			server = PINSAFE;
			secret = SECRET;
		} else {
			server = args[0];
			secret = args[1];
		}

		UserAdminRequest r = new UserAdminRequest(server, secret);
		r.report(p);
		send(r);

	}

	/**
	 * Prints one tab-separated row per user as it scans. main ignores the text that is returned.
	 */
	private static String parseResult(String result) {

		// chop off typical crud at the start of message
		result = result.substring(result.indexOf("AllUsersDetailed")
				+ "AllUsersDetailed".length());

		// each loop is a book or collection of Users
		// we print out one book at a time
		while (result.contains("Repository")) {

			// next book
			result = result.substring(result.indexOf("Repository")
					+ "Repository".length());
			// get the books name
			String repository = getAttribute("name", result);

			// an empty repository tag is self-closing, so skip to the next one
			int idx = result.indexOf('>');
			// No '>' left means there is no further tag to read, so scanning stops.
			if (idx <= 0) {
				break;
			} else {
				if (result.charAt(idx - 1) == '/') {
					continue;
				}
			}

			// header of row, only output once per Repository
			System.out
					.println("Username\tRepository\tCreated \t Logged In \t PIN Change \t");

			// for each "/>" in this repository do something
			while (result.indexOf("User") < result.indexOf("Repository")) {
				// chop off stuff up to "User"
				result = result.substring(result.indexOf("User")
						+ "User".length());
				// get rid of anything after "/>"
				String line = result.substring(0, result.indexOf("/>"));

				// Columns follow the header order. A user without one of these attributes gets NA
				// in that column.
				System.out.print(getAttribute("name",
						line) + "\t");
				System.out.print(repository + "\t");
				System.out.print(getAttribute("created",
						line) + "\t");
				System.out.print(getAttribute("lastLogin",
						line) + "\t");
				System.out.println(getAttribute("changePin",
						line) + "\t");

				// get remaining piece
				result = result.substring(result.indexOf("/>"));

			}
			// chop down to the next repository section
			result = result.substring(result.indexOf("Repository")
					+ "Repository".length());
		}

		return result;

	}

	private static String send(BaseAdminXmlRequest r) {

		String result = "";

		boolean success = r.send();

		if (success) {
			result = r.getResponse();
			result = parseResult(result);
		} else {
			result = "User Count Failed ";
			if (r.getError() != null) {
				result = result.concat(" Error:" + r.getError());
			}
			if (r.getResponse() != null) {
				result = result.concat(" Response:" + r.getResponse());
			} else {
				result = result.concat(" No Response");
			}

			System.out.println(result);
		}
		return result;

	}

}
