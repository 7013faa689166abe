/*
 * Maps seven fixed report names to the actuator classes that handle them, and hands that mapping
 * to the base class as this actuator's children.
 */
package com.dalrevel.pinsafe.server.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * Groups the available user reports.
 */
public final class ReportActuator extends AbstractActuator {

    /**
     * Filled once by the static block; HashMap keys match by String.equals, so "allusers" would
     * not find "AllUsers".
     */
    private static final HashMap<String, Class<? extends AbstractActuator>> STRING_REPORT = new HashMap<String, Class<? extends AbstractActuator>>();

    static {
        STRING_REPORT.put("AllUsers", ListAllActuator.class);
        STRING_REPORT.put("AllUsersDetailed", ListAllDetailedActuator.class);
        STRING_REPORT.put("CountUsers", CountAllActuator.class);
        STRING_REPORT.put("Disabled", DisabledActuator.class);
        STRING_REPORT.put("Idle", IdleActuator.class);
        STRING_REPORT.put("Locked", LockedActuator.class);
        STRING_REPORT.put("History", HistoryActuator.class);
    }

    public ReportActuator() {
        super("Report", true);
    }

    @Override
    Map<String, Class<? extends AbstractActuator>> getChildActuatorMap() {
        // Returns the shared static map itself, so every instance sees the same entries.
        return STRING_REPORT;
    }
}
