/*
 * Supplies a base policy whose check methods all return Result.PASS, so a concrete policy
 * overrides only the hooks it enforces and inherits a passing result for every other one. Its
 * error and warning accessors return fixed values rather than tracking any state. The static
 * policySection is read once when the class loads and is visible to every subclass.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

/**
 * Base policy which passes every check.
 */
public abstract class AbstractPolicy implements PINsafePolicy {

    /**
     * Fetched from the store when the class is first loaded, so the "policy" section must be
     * obtainable by then; subclasses inherit this reference instead of looking the section up
     * again.
     */
    protected static final ConfigurationSection policySection = ConfigurationStore.getSection("policy");

    /**
     * Registers the configuration used by this policy.
     */
    public static void registerConfiguration() {
	// Register nothing by default
    }

    /**
     * @see com.dalrevel.pinsafe.server.policy.PINsafePolicy#changePIN(com.dalrevel.pinsafe.server.user.PINsafeUser,
     *      boolean, com.dalrevel.pinsafe.server.agent.AuthenticationChannel, java.lang.String,
     *      boolean, java.lang.String)
     */
    public Result changePIN(final PINsafeUser user, final boolean pinless, final AuthenticationChannel channel,
	    final String password, final boolean repoPassword, final String newPIN) {

	return Result.PASS;
    }

    /**
     * @see com.dalrevel.pinsafe.server.policy.PINsafePolicy#getLastError()
     */
    public String getLastError() {

	// A fixed key, not the last error that happened; ChangePinFirstLogin overrides it and passes
	// its own key to LanguageStore.getPhrase when logging.
	return "AGENT_ERROR_GENERAL";
    }

    /**
     * @see com.dalrevel.pinsafe.server.policy.PINsafePolicy#getLastWarning()
     */
    public String getLastWarning() {

	// Gives an empty string rather than null, so a caller may use the result without a null check.
	return "";
    }

    /**
     * @see com.dalrevel.pinsafe.server.policy.PINsafePolicy#login(com.dalrevel.pinsafe.server.user.PINsafeUser,
     *      com.dalrevel.pinsafe.server.agent.AuthenticationChannel)
     */
    public Result login(final PINsafeUser user, final AuthenticationChannel channel) {

	return Result.PASS;
    }

    /**
     * @see com.dalrevel.pinsafe.server.policy.PINsafePolicy#provisionCode(com.dalrevel.pinsafe.server.user.PINsafeUser)
     */
    public Result provisionCode(final PINsafeUser user) {

	return Result.PASS;
    }

    /**
     * @see com.dalrevel.pinsafe.server.policy.PINsafePolicy#reset(com.dalrevel.pinsafe.server.user.PINsafeUser)
     */
    public Result reset(final PINsafeUser user) {

	return Result.PASS;
    }

    /**
     * @see com.dalrevel.pinsafe.server.policy.PINsafePolicy#resetCode(com.dalrevel.pinsafe.server.user.PINsafeUser)
     */
    public Result resetCode(final PINsafeUser user) {

	return Result.PASS;
    }

    /**
     * @see com.dalrevel.pinsafe.server.policy.PINsafePolicy#securityStrings(com.dalrevel.pinsafe.server.user.PINsafeUser)
     */
    public Result securityStrings(final PINsafeUser user) {

	return Result.PASS;
    }

    /**
     * @see com.dalrevel.pinsafe.server.policy.PINsafePolicy#sendSecurityString(com.dalrevel.pinsafe.server.user.PINsafeUser)
     */
    public Result sendSecurityString(final PINsafeUser user) {

	return Result.PASS;
    }

    /**
     * @see com.dalrevel.pinsafe.server.policy.PINsafePolicy#sessionStart(com.dalrevel.pinsafe.server.user.PINsafeUser)
     */
    public Result sessionStart(final PINsafeUser user) {

	return Result.PASS;
    }
}
