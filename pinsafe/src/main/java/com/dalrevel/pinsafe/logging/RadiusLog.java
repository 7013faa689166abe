/*
 * Sends the RADIUS server library's log output to PINsafeLogger. Every line goes out under the
 * LOG_RADIUS_MSG identifier, at DEBUG or INFO depending on the Type given at construction, and
 * open and close do nothing.
 */
package com.dalrevel.pinsafe.logging;

import com.calvilin.radserver3.LogImpl;

/**
 * Extension of the RADIUS Serverlog implementation used for the PINsafe Server. 
 */
public class RadiusLog extends LogImpl
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(RadiusLog.class);

    private Type _logType;

    public enum Type {SERVER, DEBUG}

    public RadiusLog(Type type)
    {
        _logType = type;
    }

    public void close()
    {
    }

    public void open()
    {
    }

    public synchronized void write(String message)
    {
        // DEBUG lines are dropped whenever debug logging is off; SERVER lines are logged at INFO.
        if(_logType == Type.DEBUG)
        {
            logger.debug("LOG_RADIUS_MSG", message);
        }
        else
        {
            logger.info("LOG_RADIUS_MSG", message);
        }
    }

    public synchronized void write(String header, String message)
    {
        // Header "Auth" and message "ok" are logged as "Auth: ok".
        write(header + ": " + message);
    }
}
