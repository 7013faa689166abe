/*
 * Sets a user's password and PIN from the optional password and pin attributes of a Credentials
 * element. action fetches the user's stored credentials and fills in any attribute that was absent
 * before calling setCredentials. It then tags the result. read marks the element required and
 * returns a tag built from true.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.Tuple;

import java.util.Arrays;
import java.util.Collection;

import org.xml.sax.Attributes;

public final class CredentialsActuator extends AbstractUserFunctionActuator
{
	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays.asList(new String[] { "password", "pin" });

	private String		password;
	private String		pin;

	public CredentialsActuator()
	{
		super("Credentials", SUPPORTED_ATTRIBUTES);
	}

	@Override
	Element action(int userId)
	{
		PINsafeUser user = this.user.getUser();

		Tuple credentials = user.getCredentials();

		// An absent attribute takes the stored tuple's first item for the password or its second
		// for the pin, or an empty string when the user has no stored credentials.
		if (password == null) password = credentials != null ? (String) credentials.getFirst() : "";
		if (pin == null) pin = credentials != null ? (String) credentials.getSecond() : "";

		return tag(user.setCredentials(password, pin));
	}

	@Override
	void processAttributes(Attributes attributes)
	{
		password = attributes.getValue("password");
		pin = attributes.getValue("pin");
	}

	@Override
	public Element read(PINsafeUser user)
	{
		required = true;
		return tag(true);
	}
}
