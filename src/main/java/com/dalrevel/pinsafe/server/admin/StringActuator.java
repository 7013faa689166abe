package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;

/**
 * Actuator whose only supported attributes are "name" and "destination"; this list is handed to
 * the superclass together with the actuator name.
 */
public class StringActuator extends AbstractUserFunctionActuator
{
	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays.asList(new String[] {"name", "destination"});

	protected String name;
	protected String destination;
	
	/**
	 * Constructor for the actuator with a default name.
	 */
	public StringActuator()
	{
		// The no-argument form always uses "String" as the actuator name.
		this("String");
	}

	/**
	 * Constructor for the StringActuator with the given name.
	 * 
	 * @param name is the name of the actuator
	 */
	public StringActuator(String name)
	{
		super(name, SUPPORTED_ATTRIBUTES);
	}

	@Override
	protected Element action(int id)
	{
		return null;
	}

	@Override
	public Element read(PINsafeUser u)
	{
		return null;
	}
}
