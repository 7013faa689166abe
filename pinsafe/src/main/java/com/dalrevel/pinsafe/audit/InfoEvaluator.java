package com.dalrevel.pinsafe.audit;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

/**
 * Triggers on logging events at INFO level or above.
 * 
 */
class InfoEvaluator implements TriggeringEventEvaluator {

  /**
   * Whether the logging event is at INFO level or above.
   * 
   * @see org.apache.log4j.spi.TriggeringEventEvaluator#isTriggeringEvent(org.apache.log4j.spi.LoggingEvent)
   */
  public boolean isTriggeringEvent(LoggingEvent event) {
    // DEBUG events return false. INFO, WARN, ERROR and FATAL events return true.
    return event.getLevel().isGreaterOrEqual(Level.INFO);
  }
}
