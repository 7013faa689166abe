/*
 * A log4j logger whose public calls take phrase IDs and substitution values instead of finished
 * text. Each call goes through the private logMessage overloads. These skip the work when the
 * repository threshold or this logger's effective level rules the level out, build the text with
 * LanguageStore.getPhrase and hand it to log4j's forcedLog. The static getLogger methods pass
 * PINsafeLoggerFactory, so log4j's repository creates and caches one instance per name.
 * errorLiteral skips the phrase lookup, and externalError folds exception messages into the
 * substitutions.
 */
package com.dalrevel.pinsafe.server.logging;

import com.dalrevel.pinsafe.server.config.LanguageStore;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class PINsafeLogger extends Logger {
    private static final LoggerFactory factory = new PINsafeLoggerFactory();
    /**
     * Passed to forcedLog so log4j can skip this class's own stack frames when it works out the
     * caller's location.
     */
    private static final String FQCN = PINsafeLogger.class.getName();
    
    public static PINsafeLogger getLogger(Class clazz) {
        // With this factory, log4j builds a PINsafeLogger only when no logger of this name exists
        // yet, and returns the same instance on later calls.
        return (PINsafeLogger) Logger.getLogger(clazz.getName(), PINsafeLogger.factory);
    }
    
    public static PINsafeLogger getLogger(String name) {
        return (PINsafeLogger) Logger.getLogger(name, PINsafeLogger.factory);
    }
    
    protected PINsafeLogger(String name) {
        super(name);
    }
    
    private String cleanMessage(final String message) {
        // Removes every NUL character so exception text cannot put raw zero bytes into the log;
        // null passes through unchanged.
        return (message == null) ? null : message.replace("\0", "");
    }
    
    public void debug(Object phraseID, Throwable t) {
        // A null phrase ID is logged under the empty phrase ID; otherwise toString gives the ID.
        // The throwable is both attached to the event and used as the only substitution value.
        if (phraseID == null) {
            logMessage("", Level.DEBUG, t);
        } else {
            logMessage(phraseID.toString(), Level.DEBUG, t);
        }
    }
    
    public void debug(String phraseID) {
        logMessage(phraseID, Level.DEBUG);
    }
    
    public void debug(String phraseID, Object... subs) {
        logMessage(phraseID, Level.DEBUG, subs);
    }
    
    @Override
    public void error(Object phraseID, Throwable t) {
        if (phraseID == null) {
            logMessage("", Level.ERROR, t);
        } else {
            logMessage(phraseID.toString(), Level.ERROR, t);
        }
    }
    
    public void error(String phraseID) {
        logMessage(phraseID, Level.ERROR);
    }
    
    public void error(String phraseID, Object... subs) {
        logMessage(phraseID, Level.ERROR, subs);
    }
    
    public void errorLiteral(String message, Throwable t) {
        logMessageLiteral(Level.ERROR, t, message);
    }
    
    public void externalError(String phraseID, Throwable t, Object... subs) {
        // Without a throwable this is a plain error call. Otherwise the throwable's cleaned
        // message becomes substitution 0 and the caller's values move up one place: Throwables are
        // reduced to their cleaned message and Strings are cleaned. For example, message "boom"
        // with subs {"a\0b", 5} gives {"boom", "ab", 5}.
        if (t == null) {
            logMessage(phraseID, Level.ERROR, subs);
        } else {
            if ((subs == null) || (subs.length == 0)) {
                // A single String substitution resolves to the varargs logMessage, so only the
                // message text is logged and no throwable is attached.
                logMessage(phraseID, Level.ERROR, cleanMessage(t.getMessage()));
            } else {
                Object newSubs[] = new Object[subs.length + 1];
                
                newSubs[0] = cleanMessage(t.getMessage());
                
                for (int idx = 0; idx < subs.length; idx++) {
                    if (subs[idx] instanceof Throwable) {
                        newSubs[idx + 1] = cleanMessage(((Throwable) subs[idx]).getMessage());
                    } else if (subs[idx] instanceof String) {
                        newSubs[idx + 1] = cleanMessage(subs[idx].toString());
                    } else {
                        newSubs[idx + 1] = subs[idx];
                    }
                }
                
                logMessage(phraseID, Level.ERROR, newSubs);
            }
        }
    }
    
    public void fatal(Object phraseID, Throwable t) {
        if (phraseID == null) {
            logMessage("", Level.FATAL, t);
        } else {
            logMessage(phraseID.toString(), Level.FATAL, t);
        }
    }
    
    public void fatal(String phraseID) {
        logMessage(phraseID, Level.FATAL);
    }
    
    public void fatal(String phraseID, Object... subs) {
        logMessage(phraseID, Level.FATAL, subs);
    }
    
    public void info(Object phraseID, Throwable t) {
        if (phraseID == null) {
            logMessage("", Level.INFO, t);
        } else {
            logMessage(phraseID.toString(), Level.INFO, t);
        }
    }
    
    public void info(String phraseID) {
        logMessage(phraseID, Level.INFO);
    }
    
    public void info(String phraseID, Object... subs) {
        logMessage(phraseID, Level.INFO, subs);
    }
    
    private void logMessage(String phraseID, Level level, Object... subs) {
        // Early exits before any phrase lookup: first the repository-wide threshold, then this
        // logger's effective level.
        if (this.repository.isDisabled(level.toInt())) {
            return;
        }
        
        if (level.isGreaterOrEqual(this.getEffectiveLevel())) {
            Throwable t = null;
            
            // The first non-null Throwable among the substitutions is attached to the event and
            // also stays in the array. For example, error("X", "a", ex) logs phrase X with {"a",
            // ex} and attaches ex.
            if ((subs != null) && (subs.length > 0)) {
                for (int idx = 0; idx < subs.length; idx++) {
                    if ((subs[idx] != null) && subs[idx] instanceof Throwable) {
                        t = (Throwable) subs[idx];
                        break;
                    }
                }
            }
            logMessage(phraseID, level, t, subs);
        }
    }
    
    private void logMessage(String phraseID, Level level, Throwable t) {
        logMessage(phraseID, level, t, new Object[] { t });
    }
    
    private void logMessage(String phraseID, Level level, Throwable t, Object... subs) {
        // Checked again because the Throwable overload reaches this method directly, without the
        // checks above.
        if (this.repository.isDisabled(level.toInt())) {
            return;
        }
        
        if (level.isGreaterOrEqual(this.getEffectiveLevel())) {
            String message = LanguageStore.getPhrase(phraseID, subs);
            logMessageLiteral(level, t, message);
        }
    }
    
    private void logMessageLiteral(Level level, Throwable t, String message) {
        try {
            super.forcedLog(PINsafeLogger.FQCN, level, message, t);
        } catch (Exception e) {
            // A failure while appending is reported on standard error rather than thrown back to
            // the caller.
            java.lang.System.err.println(LanguageStore.getPhrase("LOG_FAILURE_ERROR", e.getMessage()));
        }
    }
    
    public void warn(Object phraseID, Throwable t) {
        if (phraseID == null) {
            logMessage("", Level.WARN, t);
        } else {
            logMessage(phraseID.toString(), Level.WARN, t);
        }
    }
    
    public void warn(String phraseID) {
        logMessage(phraseID, Level.WARN);
    }
    
    public void warn(String phraseID, Object... subs) {
        logMessage(phraseID, Level.WARN, subs);
    }
    
}
