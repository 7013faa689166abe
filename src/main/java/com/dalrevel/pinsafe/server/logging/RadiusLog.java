/*
 * Adapts the RADIUS server library's LogImpl hooks onto a PINsafeLogger. Each write is logged at
 * INFO under a phrase chosen by the Type given at construction, the two-argument form prefixes
 * "name: ", and open and close do nothing.
 */
package com.dalrevel.pinsafe.server.logging;

import com.calvilin.radserver3.LogImpl;

public class RadiusLog extends LogImpl {
    public static enum Type {
        SERVER, DEBUG
    }
    
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(RadiusLog.class);
    
    private final Type _logType;
    
    public RadiusLog(Type logType) {
        _logType = logType;
    }
    
    @Override
    public void close() {}
    
    @Override
    public void open() {}
    
    @Override
    public synchronized void write(String logMsg) {
        if (_logType == Type.DEBUG) {
            logger.info("LOG_RADIUS_DEBUG_MSG", logMsg);
        } else {
            logger.info("LOG_RADIUS_MSG", logMsg);
        }
    }
    
    @Override
    public synchronized void write(String name, String logMsg) {
        this.write(name + ": " + logMsg);
    }
    
}
