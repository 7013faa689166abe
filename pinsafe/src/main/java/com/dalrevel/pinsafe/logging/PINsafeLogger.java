package com.dalrevel.pinsafe.logging;

import com.dalrevel.pinsafe.config.LanguageStore;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Replacement for the log4j Logger class. This just adds support for internationalised
 * log messages.
 */
public class PINsafeLogger extends Logger
{
    private static final LoggerFactory factory = new PINsafeLoggerFactory();
    private static final String FQCN = PINsafeLogger.class.getName();

    /**
     * Retrieve a logger based on the class.
     * 
     * @param clazz the class based upon to retrieve the logger.
     * @return a logger matching the class.
     */
    public static PINsafeLogger getLogger(Class clazz)
    {
        return (PINsafeLogger)getLogger(clazz.getName(), factory);
    }

    /**
     * Retrieve a logger based on the class name.
     * 
     * @param className the classnName based upon to retrieve the logger.
     * @return a logger matching the class name.
     */
    public static PINsafeLogger getLogger(String className)
    {
        return (PINsafeLogger)getLogger(className, factory);
    }

    protected PINsafeLogger(String name)
    {
        super(name);
    }

    /**
     * Produce a LOG_DEBUG log message based on the identifier.
     *
     * @param identifier the identifier for the specific message to be logged.
     */
    public void debug(String identifier)
    {
        debug(identifier, new Object[0]);
    }

    /**
     * Produce a LOG_DEBUG log message based on the identifier.
     *
     * @param identifier the identifier for the specific message to be logged.
     * @param args parameters for the log message.
     */
    public void debug(String identifier, Object... args)
    {
        if(repository.isDisabled(Level.DEBUG_INT))
        {
            return;
        }

        if(Level.DEBUG.isGreaterOrEqual(getEffectiveLevel()))
        {
            String message = LanguageStore.getPhrase(identifier, args);

            forcedLog(FQCN, Level.DEBUG, message, null);
        }
    }

    /**
     * Method entry trace hook; currently produces no output.
     */
    public void debugEntering()
    {
    }

    /**
     * Method entry trace hook; currently produces no output.
     *
     * @param arguments an array of parameters.
     */
    public void debugEntering(Object... arguments)
    {
    }

    /**
     * Method exit trace hook; currently produces no output.
     */
    public void debugLeaving()
    {
    }

    /**
     * Method exit trace hook; currently produces no output.
     *
     * @param object the value returned by the caller.
     */
    public void debugLeaving(Object object)
    {
    }

    /**
     * Produce a LOG_ERROR log message based on the identifier.
     *
     * @param identifier the identifier for the specific message to be logged.
     */
    public void error(String identifier)
    {
        error(identifier, new Object[0]);
    }

    /**
     * Produce a LOG_ERROR log message based on the identifier.
     *
     * @param identifier the identifier for the specific message to be logged.
     * @param args parameters for the log message.
     */
    public void error(String identifier, Object... args)
    {
        if(repository.isDisabled(Level.ERROR_INT))
        {
            return;
        }

        if(Level.ERROR.isGreaterOrEqual(getEffectiveLevel()))
        {
            String message = LanguageStore.getPhrase(identifier, args);

            forcedLog(FQCN, Level.ERROR, message.replace('\u0000', ' '), null);
        }
    }

    /**
     * Produce a LOG_ERROR log message using the supplied exceptions message.
     *
     * @param identifier the identifier for the specific message to be logged.
     * @param thrown the thrown exception.
     */
    public void error(String identifier, Throwable thrown)
    {
        error(identifier, new Object[]{thrown});
    }

    /**
     * Produce a LOG_FATAL log message based on the identifier.
     *
     * @param identifier the identifier for the specific message to be logged.
     */
    public void fatal(String identifier)
    {
        fatal(identifier, new Object[0]);
    }

    /**
     * Produce a LOG_FATAL log message based on the identifier.
     *
     * @param identifier the identifier for the specific message to be logged.
     * @param args parameters for the log message.
     */
    public void fatal(String identifier, Object... args)
    {
        if(repository.isDisabled(Level.FATAL_INT))
        {
            return;
        }

        if(Level.FATAL.isGreaterOrEqual(getEffectiveLevel()))
        {
            String message = LanguageStore.getPhrase(identifier, args);

            forcedLog(FQCN, Level.FATAL, message.replace('\u0000', ' '), null);
        }
    }

    /**
     * Produce a LOG_INFO log message based on the identifier.
     *
     * @param identifier the identifier for the specific message to be logged.
     */
    public void info(String identifier)
    {
        info(identifier, new Object[0]);
    }

    /**
     * Produce a LOG_INFO log message based on the identifier.
     *
     * @param identifier the identifier for the specific message to be logged.
     * @param args parameters for the log message.
     */
    public void info(String identifier, Object... args)
    {
        if(repository.isDisabled(Level.INFO_INT))
        {
            return;
        }

        if(Level.INFO.isGreaterOrEqual(getEffectiveLevel()))
        {
            String message = LanguageStore.getPhrase(identifier, args);

            forcedLog(FQCN, Level.INFO, message.replace('\u0000', ' '), null);
        }
    }

    /**
     * Produce a LOG_INFO log message using the supplied exceptions message.
     *
     * @param identifier the identifier for the specific message to be logged.
     * @param thrown the thrown exception.
     */
    public void info(String identifier, Throwable thrown)
    {
        info(identifier, new Object[]{thrown});
    }

    /**
     * Produce an INFO message where the caller is directly supplying the message rather than a
     * message identifier.    
     *
     * @param literal the literal value to be logged.
     */
    public void infoLiteral(String literal)
    {
        if(repository.isDisabled(Level.INFO_INT))
        {
            return;
        }

        if(Level.INFO.isGreaterOrEqual(getEffectiveLevel()))
        {
            forcedLog(FQCN, Level.INFO, literal.replace('\u0000', ' '), null);
        }
    }

    /**
     * Produce a LOG_WARN log message based on the identifier.
     *
     * @param identifier the identifier for the specific message to be logged.
     */
    public void warn(String identifier)
    {
        warn(identifier, new Object[0]);
    }

    /**
     * Produce a LOG_WARN log message based on the identifier.
     *
     * @param identifier the identifier for the specific message to be logged.
     * @param args parameters for the log message.
     */
    public void warn(String identifier, Object... args)
    {
        if(repository.isDisabled(Level.WARN_INT))
        {
            return;
        }

        if(Level.WARN.isGreaterOrEqual(getEffectiveLevel()))
        {
            String message = LanguageStore.getPhrase(identifier, args);

            forcedLog(FQCN, Level.WARN, message.replace('\u0000', ' '), null);
        }
    }

    /**
     * Produce a LOG_WARN log message using the supplied exceptions message.
     *
     * @param identifier the identifier for the specific message to be logged.
     * @param thrown the thrown exception.
     */
    public void warn(String identifier, Throwable thrown)
    {
        warn(identifier, new Object[]{thrown});
    }
}
