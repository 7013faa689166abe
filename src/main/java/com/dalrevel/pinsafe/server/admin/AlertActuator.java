package com.dalrevel.pinsafe.server.admin;

/**
 * Actuator for an Alert element in an admin report.
 *
 */
public final class AlertActuator extends StringActuator
{
    /** Constructor */
    public AlertActuator()
    {
        // "Alert" is the element name this actuator matches.
        super("Alert");
    }
}
