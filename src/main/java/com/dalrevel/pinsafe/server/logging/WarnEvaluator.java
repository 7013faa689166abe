/*
 * Decides when log4j should trigger on an event, accepting WARN and any more severe level and
 * rejecting everything below WARN.
 */
package com.dalrevel.pinsafe.server.logging;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

class WarnEvaluator implements TriggeringEventEvaluator
{
    public boolean isTriggeringEvent(LoggingEvent event)
    {
        return event.getLevel().isGreaterOrEqual(Level.WARN);
    }
};
