/*
 * Top-level admin request handler. It maps each allowed element name to the actuator class that
 * handles it and passes that map, with the AdminResponse element name, to the base request
 * actuator.
 */
package com.dalrevel.pinsafe.server.admin;

import java.util.HashMap;

public final class AdminRequestActuator extends AbstractRequestActuator
{
	
	/**
	 * Holds eleven element names, and a name missing from this map has no handler class here.
	 */
	private static final HashMap<String,Class<? extends AbstractActuator>> STRING_ACTION = new HashMap<String,Class<? extends AbstractActuator>>();

    static
	{
    	STRING_ACTION.put("Create",AdminCreateActuator.class);
        STRING_ACTION.put("Delete",AdminDeleteActuator.class);
        STRING_ACTION.put("Message",MessageActuator.class);
        STRING_ACTION.put("Read",AdminReadActuator.class);
        STRING_ACTION.put("Report",ReportActuator.class);
        STRING_ACTION.put("Reset",AdminResetActuator.class);
        STRING_ACTION.put("Sync",AdminSyncActuator.class);
        STRING_ACTION.put("SyncUser",AdminSyncUserActuator.class);
        STRING_ACTION.put("Update",AdminUpdateActuator.class);
        STRING_ACTION.put("GetConfig",AdminGetConfigActuator.class);
        STRING_ACTION.put("ErrorGroups",AdminErrorGroupsActuator.class);
	}
    
    public AdminRequestActuator()
    {
        super("AdminResponse", STRING_ACTION);
    }
}
