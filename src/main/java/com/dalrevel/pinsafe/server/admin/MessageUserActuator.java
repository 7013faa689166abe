/*
 * Parses the User element inside a Message request and passes what it finds to the shared
 * MessageActuator. The call order is: start stores the user's name, getActuator for the child
 * element sets the destination, and the child's start stores the text. After that,
 * MessageActuator.action has everything it needs to send. read always returns a false Result.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class MessageUserActuator extends AbstractUserFunctionActuator
{
	/**
	 * Shared parent request; only the MessageActuator constructor sets it, and both start and
	 * getActuator dereference it.
	 */
	MessageActuator ma;

	boolean alert = true;

	private static final TreeMap<String, Class<? extends AbstractActuator>> STRING_FUNCTION = new TreeMap<String, Class<? extends AbstractActuator>>();

	static
	{
		STRING_FUNCTION.put("Alert", MessageAlertActuator.class);
	}

	/**
	 * The types of supported attributes this element component supports
	 */
	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays
			.asList(new String[] { "name" });

	/**
	 * Default Constructor
	 */
	public MessageUserActuator()
	{
		this("User");
	}

	public MessageUserActuator(MessageActuator m)
	{
		super("User", SUPPORTED_ATTRIBUTES);
		ma = m;
	}

	public MessageUserActuator(String elementName)
	{
		super(elementName, SUPPORTED_ATTRIBUTES);
	}

	@Override
	public AbstractActuator getActuator(String child)
	{
		// The match ignores case, so "ALERT" and "alert" both select alert delivery.
		if (child.equalsIgnoreCase("alert"))
		{
			// setDestination("Alert") makes the parent use alert delivery; "String" instead turns
			// useAlert off.
			ma.setDestination("Alert");
			return new MessageAlertActuator(ma);
		}
		else if (child.equalsIgnoreCase("String"))
		{
			ma.setDestination("String");
			// Both child kinds share the same handler class; only the destination on the parent
			// differs.
			return new MessageAlertActuator(ma);
		}

		// Any other child name yields null.
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.dalrevel.pinsafe.server.admin.AbstractUserFunctionActuator
	 * #getChildActuatorMap()
	 */
	@Override
	Map<String, Class<? extends AbstractActuator>> getChildActuatorMap()
	{
		// Child lookup table consulted through the superclass.
		return STRING_FUNCTION;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.dalrevel.pinsafe.server.admin.AbstractUserFunctionActuator
	 * #processAttributes(org.xml.sax.Attributes)
	 */
	@Override
	void processAttributes(Attributes a) throws SAXException
	{
		/*
		 * no op: the name attribute is handled in start().
		 */
	}

	@Override
	public Element read(PINsafeUser u)
	{
		return new Element("Result", Boolean.FALSE.toString());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.dalrevel.pinsafe.server.admin.AbstractUserFunctionActuator
	 * #start(org.xml.sax.Attributes)
	 */
	@Override
	void start(Attributes a) throws SAXException
	{
		// A missing name attribute stores null as the user name.
		ma.setUserName(a.getValue("name"));
		processAttributes(a);
	}
}
