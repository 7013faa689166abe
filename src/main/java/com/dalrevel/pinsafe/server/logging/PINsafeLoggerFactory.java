/*
 * A log4j factory that makes every requested logger a PINsafeLogger, which is what lets
 * PINsafeLogger.getLogger cast the result.
 */
package com.dalrevel.pinsafe.server.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class PINsafeLoggerFactory implements LoggerFactory {
    @Override
    public Logger makeNewLoggerInstance(String name) {
        return new PINsafeLogger(name);
    }
    
}
