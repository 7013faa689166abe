/*
 * User actuator for helpdesk requests whose function map admits only Credentials and Policy child
 * elements. The operation and the name-required flag pass straight to the base class.
 */
package com.dalrevel.pinsafe.admin;

import java.util.TreeMap;

public final class HelpdeskUserActuator extends AbstractUserActuator
{
	private static final TreeMap<String, Class<? extends AbstractActuator>>	STRING_FUNCTION	= new TreeMap<String, Class<? extends AbstractActuator>>();
	static
	{
		STRING_FUNCTION.put("Credentials", CredentialsActuator.class);
		STRING_FUNCTION.put("Policy", PolicyActuator.class);
	}

	public HelpdeskUserActuator(AbstractUserOperationActuator operation, boolean isNameRequired)
	{
		super(STRING_FUNCTION, operation, isNameRequired);
	}
}
