/*
 * Enforces a PIN change after a user first logs in, or after an unlock or a PIN reset, by
 * comparing the dates of the user's recorded activities at login. The first login in any such case
 * passes with a warning and a pin-change message. If a later login finds no PIN change newer than
 * the previous login, the account is locked and login returns ERROR. getLastError and
 * getLastWarning return the fixed keys that go with these two outcomes.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.UserRight;

import java.util.Date;

/**
 * Requires a PIN change at the first login after creation, unlock or reset.
 */
public class ChangePinFirstLogin extends AbstractPolicy {

    public static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(ChangePinFirstLogin.class);
    
    /**
     * Hides AbstractPolicy's static method and registers two booleans, both false by default, in
     * the "policy"/"pin" group; login itself tests only the user's CHANGEPIN_FIRST_LOGIN flag, not
     * these settings.
     */
    public static void registerConfiguration() {
	ConfigurationGroup pinGroup = ConfigurationStore.getSection("policy").registerGroup("pin");
	pinGroup.registerBoolean("changeaftercreate", false);
	pinGroup.registerBoolean("changeafterreset", false);
    }

    /** 
     * {@inheritDoc}
     * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#getLastError()
     */
    @Override
    public String getLastError() {
        return "AGENT_ERROR_PIN_NOT_CHANGED";
    }

    /** 
     * {@inheritDoc}
     * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#getLastWarning()
     */
    @Override
    public String getLastWarning() {
        return "AGENT_WARN_CHANGE_PIN";
    }

    /**
     * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#login(com.dalrevel.pinsafe.server.user.PINsafeUser,
     *      com.dalrevel.pinsafe.server.agent.AuthenticationChannel)
     */
    @Override
    public Result login(final PINsafeUser user, final AuthenticationChannel channel) {
        
        Result result = Result.PASS;

        // The check applies only when the user's flag is set and the user lacks the PINLESS right;
        // otherwise login passes unchanged.
        if (user.getPolicyFlag(PolicyFlag.CHANGEPIN_FIRST_LOGIN) && !user.getRights().contains(UserRight.PINLESS)) {
            
            Date lastLogin = user.getLastActivity(Activity.USER_LOGIN);
            Date lastUnlock = user.getLastActivity(Activity.ACCOUNT_UNLOCKED);
            Date lastReset = user.getLastActivity(Activity.PIN_RESET);
            Date lastPinChange = user.getLastActivity(Activity.CHANGE_PIN);

            // These branches are tested in order, so an unlock or reset newer than the last login
            // gives another warning even when the PIN was never changed.
            if (lastLogin == null) {
                // first user login
                result = Result.WARN;
                MessageDispatcher.sendPinChangeRequired(user);
            } else if (lastUnlock != null && lastUnlock.after(lastLogin)) {
                // unlock since last login
                result = Result.WARN;
                MessageDispatcher.sendPinChangeRequired(user);
            } else if (lastReset != null && lastReset.after(lastLogin)) {
                // reset since last login
                result = Result.WARN;
                MessageDispatcher.sendPinChangeRequired(user);
            } else if (lastPinChange == null || !lastPinChange.after(lastLogin)) {
                // haven't changed since last login
                user.setPolicyFlag(PolicyFlag.LOCKED, true);
                user.addActivity(Activity.ACCOUNT_LOCKED);
                result = Result.ERROR;
                MessageDispatcher.sendAccountLocked(user);
		LOGGER.warn("LOG_USER_LOCKED",user.getUsername(), LanguageStore.getPhrase(getLastError()));
            }
            // else user has changed since last login
        }

        return result;
    }

}
