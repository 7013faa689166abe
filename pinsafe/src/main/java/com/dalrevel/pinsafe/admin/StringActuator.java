/*
 * Sets or reports a user's transport. processAttributes requires both name and destination, and
 * action passes them to the user's setTransport and tags the result. read renders the stored
 * transport through transportElement. The tag defaults to String, and subclasses may pass another
 * tag and reuse transportElement.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.Tuple;

import java.util.Arrays;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StringActuator extends AbstractUserFunctionActuator
{
	public static final String		ADMIN_ERROR_MISSING_DESTINATION	= "ADMIN_ERROR_MISSING_DESTINATION";
	private static final Collection<String>	SUPPORTED_ATTRIBUTES			= Arrays.asList(new String[] { "name", "destination" });

	protected String				destination;
	protected String				name;

	public StringActuator(String tag)
	{
		super(tag, SUPPORTED_ATTRIBUTES);
	}

	public StringActuator()
	{
		this("String");
	}

	@Override
	protected Element action(int userId)
	{
		return tag(user.getUser().setTransport(name, destination));
	}

	@Override
	final void processAttributes(Attributes attributes) throws SAXException
	{
		// name is checked first, so when both attributes are missing the reported error is the
		// missing name.
		if ((name = attributes.getValue("name")) == null) throw new SAXException("ADMIN_ERROR_MISSING_NAME");
		if ((destination = attributes.getValue("destination")) == null) throw new SAXException(ADMIN_ERROR_MISSING_DESTINATION);
	}

	@Override
	public Element read(PINsafeUser user)
	{
		return transportElement(user.getTransport());
	}

	protected final Element transportElement(Tuple transport)
	{
		required = true;

		Element element = tag(true);

		// With no stored transport the element is the bare tag, without name or destination
		// attributes.
		if (transport != null) element.addAttributes(new String[][]{{"name", (String) transport.getFirst()}, {"destination", (String) transport.getSecond()}});

		return element;
	}
}
