/*
 * Log4j evaluator that fires for any event at INFO level or higher, so DEBUG and TRACE events
 * never trigger it.
 */
package com.dalrevel.pinsafe.server.audit;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

class InfoEvaluator implements TriggeringEventEvaluator
{
    @Override
    public boolean isTriggeringEvent(final LoggingEvent event)
    {
        return event.getLevel().isGreaterOrEqual(Level.INFO);
    }
}
