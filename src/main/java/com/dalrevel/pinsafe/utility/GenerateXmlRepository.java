/*
 * Writes an XML user repository to repository.10k in the working directory: one admin user in both
 * groups plus 10000 generated users, each in PINsafeUsers only.
 */
package com.dalrevel.pinsafe.utility;

import com.dalrevel.utility.xml.Element;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class GenerateXmlRepository {

	public static Element admin() {
		return new Element("user")
			.addContent(new Element("username", "admin"))
			.addContent(new Element("pin", "1234"))
			.addContent(new Element("groups")
				.addContent(new Element("group", "PINsafeAdministrators"))
				.addContent(new Element("group", "PINsafeUsers"))
			)
		;
	}

	public static String fmt(int n) {
		String s = "" + n;
		// Pads with leading zeros to six characters, e.g. 42 gives "000042"; a value longer than
		// six characters makes the substring end negative and throws.
		return "000000".substring(0,6 - s.length()) + s;
	}

	public static void main(String[] args) {
		Element e = new Element("users", new String[][] {
			{"xmlns", "http://dalrevel.com/xmlrepository"}
		});
		e.addContent(admin());
		for (int n = 0; n < 10000; n++) {
			e.addContent(user(n));
		}
		try {
			FileOutputStream o = new FileOutputStream("repository.10k");
			try {
				o.write(e.toString().getBytes());
			}
			finally {
				// Closing in finally releases the file even when the write throws.
				o.close();
			}
		}
		catch (FileNotFoundException x) {
			x.printStackTrace();
		}
		catch (IOException x) {
			x.printStackTrace();
		}
	}

	public static Element user(int n) {
		// For n = 42 this yields username u000042 and pin 0042, the last four padded digits.
		return new Element("user")
			.addContent(new Element("username", "u" + fmt(n)))
			.addContent(new Element("pin", fmt(n).substring(2)))
			.addContent(new Element("groups")
				.addContent(new Element("group", "PINsafeUsers"))
			)
		;
	}

	private GenerateXmlRepository() {}

}
