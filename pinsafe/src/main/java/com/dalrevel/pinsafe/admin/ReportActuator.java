/*
 * Container for a Report element. Its child map lets it hold Disabled, Idle or Locked elements,
 * each mapped to its report actuator class, and it adds no action of its own.
 */
package com.dalrevel.pinsafe.admin;

import java.util.HashMap;
import java.util.Map;

public final class ReportActuator extends AbstractActuator
{
	private static final HashMap<String, Class<? extends AbstractActuator>>	STRING_REPORT	= new HashMap<String, Class<? extends AbstractActuator>>();
	static
	{
		STRING_REPORT.put("Disabled", DisabledActuator.class);
		STRING_REPORT.put("Idle", IdleActuator.class);
		STRING_REPORT.put("Locked", LockedActuator.class);
	}

	public ReportActuator()
	{
		super("Report", true);
	}

	@Override
	Map<String, Class<? extends AbstractActuator>> getChildActuatorMap()
	{
		return STRING_REPORT;
	}

}
