/*
 * Reads and assigns a user's OATH token serial number. processAttributes requires a SerialNumber
 * attribute and throws otherwise. action then allocates that token to the user; an empty serial is
 * passed on as null. read reports the user's current serial, if there is one, and sets required to
 * match.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class OathActuator extends AbstractUserFunctionActuator
{
	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays
			.asList(new String[] { "SerialNumber" });

	private String serialNumber;

	private GroupsActuator membership;

	private String name;

	public OathActuator()
	{
		super("Oath", SUPPORTED_ATTRIBUTES);
	}

	/**
	 * Ignores both arguments and always uses the "Oath" element name and SerialNumber attribute.
	 */
	public OathActuator(String elementName, Collection<String> attributes)
	{
		super("Oath", SUPPORTED_ATTRIBUTES);
	}

	@Override
	Element action(int id)
	{
		PINsafeUser u = this.user.getUser();

		// An empty SerialNumber attribute, for example SerialNumber="", calls allocateToken(null)
		// instead of passing an empty serial.
		if ("".equals(serialNumber))
		{
			return tag(u.allocateToken(null));
		}

		return tag(u.allocateToken(serialNumber));
	}

	@Override
	void processAttributes(Attributes a) throws SAXException
	{
		// A present but empty value passes this check and is handled in action.
		serialNumber = a.getValue("SerialNumber");

		if (serialNumber == null)
		{
			throw new SAXException("ADMIN_ERROR_UNSUPPORTED_ATTRIBUTE");
		}

	}

	@Override
	Element read(PINsafeUser u)
	{
		Element e;

		String serialNumber = u.getOathSerialNumber();

		if (serialNumber != null)
		{
			// required is switched per user, so the element's reporting follows whether a token is
			// assigned.
			required = true;
			e = tag(true);

			e.addAttribute("SerialNumber", serialNumber);
		}
		else
		{
			required = false;
			e = tag(true);
		}

		return e;
	}

	/**
	 * Sets the serial that the next action call will allocate, without going through attribute
	 * parsing.
	 */
	public void allocateToken(String tokenSerialNumber)
	{
		this.serialNumber = tokenSerialNumber;
	}

	@Override
	public AbstractActuator getActuator(String child)
	{
		// Delegates to the superclass.
		AbstractActuator o = super.getActuator(child);
		if (o != null)
		{
			return o;
		}

		return null;
	}
}
