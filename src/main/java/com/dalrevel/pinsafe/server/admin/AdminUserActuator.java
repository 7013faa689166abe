/*
 * Concrete User actuator that allows nine function elements, each mapped to its handler class.
 */
package com.dalrevel.pinsafe.server.admin;

import java.util.TreeMap;

public final class AdminUserActuator extends AbstractUserActuator
{
	
	/**
	 * This is a TreeMap, so AbstractUserActuator.read visits the children in sorted key order:
	 * Alert, Attributes, Credentials, Groups, History, Oath, Policy, Rights, String.
	 */
	private static final TreeMap<String,Class<? extends AbstractActuator>> STRING_FUNCTION = new TreeMap<String,Class<? extends AbstractActuator>>();

    static
	{
    	STRING_FUNCTION.put("Alert",AlertActuator.class);
    	STRING_FUNCTION.put("Credentials",CredentialsActuator.class);
    	STRING_FUNCTION.put("Groups",GroupsActuator.class);
    	STRING_FUNCTION.put("Policy",PolicyActuator.class);
    	STRING_FUNCTION.put("Rights",RightsActuator.class);
    	STRING_FUNCTION.put("String",StringActuator.class);
    	STRING_FUNCTION.put("History",HistoryListActuator.class);
    	STRING_FUNCTION.put("Attributes",AttributesActuator.class);
    	STRING_FUNCTION.put("Oath",OathActuator.class);
	}
	
    public AdminUserActuator(final AbstractUserOperationActuator o, final boolean childrenOk)
	{
		super(STRING_FUNCTION,o,childrenOk);
	}
	
	
}
