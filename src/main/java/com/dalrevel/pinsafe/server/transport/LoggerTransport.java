/*
 * Writes each outgoing message to the log instead of delivering it, then reports success or
 * failure at random, with the odds set by the SUCCESS_RATE setting.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.Random;

/***
 * A simple transport that puts a log message.
 */
public class LoggerTransport extends AbstractPINsafeTransport
{

    private static PINsafeLogger logger = PINsafeLogger.getLogger(LoggerTransport.class);
    private static Random random = null;

    /***
     * Creates a new transport.
     * @param type Transport type
     */
    public LoggerTransport( String type )
    {
        super(type);
        configGroup.registerLong("SUCCESS_RATE", 100L, 0L, 100L);
        super.registerConfig();
        // The generator is static, so each new instance replaces the one shared by all instances.
        LoggerTransport.random = new Random();
    }

    @Override
    public String getName()
    {
        return "Logger";
    }

    @Override
    protected boolean sendMessageText( String destinationNumber, String text, boolean alert )
    {
        if(alert)
        {
            logger.info("LOGGER_TRANSPORT_ALERT", destinationNumber, text);
        } else
        {
            logger.info("LOGGER_TRANSPORT_STRINGS", destinationNumber, text);
        }
        long success = configGroup.getLong("SUCCESS_RATE").longValue();
        int chance = random.nextInt(100);
        // chance runs from 0 to 99, so a rate of 100 always succeeds and 0 always fails; a rate of
        // 70 succeeds for chance values 0 to 69, which is 70 of the 100.
        if(success > (long) chance)
        {
            return true;
        } else
        {
            logger.warn((new StringBuilder()).append("LOGGING MESSAGE FAILED ").append(chance).append(",").append(success).toString());
            return false;
        }
    }

}
