package com.dalrevel.pinsafe.user;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.Config;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.policy.Policy;
import com.dalrevel.pinsafe.policy.PolicyChecker;
import com.dalrevel.pinsafe.session.LocalSession;
import com.dalrevel.pinsafe.session.Session;
import com.dalrevel.pinsafe.session.SessionQueue;
import com.dalrevel.pinsafe.thirdParty.ThirdPartyChecker;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.PinsafeCodec;
import com.dalrevel.pinsafe.utility.Tuple;
import com.dalrevel.pinsafe.utility.Utility;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Local authentication implementation for PINsafe agent operations.
 * <p>An implementation of the <code>Auth</code> interface that runs
 * in the same JVM in which PINsafe is installed.
 *
 * @see Auth
 */
public class LocalAuth implements Auth {
    /**
     * The general error.
     */
    public static final String AGENT_ERROR_GENERAL = "AGENT_ERROR_GENERAL";
    /**
     * The session error.
     */
    public static final String AGENT_ERROR_SESSION = "AGENT_ERROR_SESSION";
    /**
     * The bad OTC error.
     */
    public static final String AGENT_ERROR_BAD_OTC = "AGENT_ERROR_BAD_OTC";
    /**
     * The no PIN error.
     */
    public static final String AGENT_ERROR_NO_PIN = "AGENT_ERROR_NO_PIN";
    /**
     * The index error.
     */
    public static final String AGENT_ERROR_INDEX = "AGENT_ERROR_INDEX";
    /**
     * The no user data error.
     */
    public static final String AGENT_ERROR_NO_USER_DATA = "AGENT_ERROR_NO_USER_DATA";
    /**
     * The no security strings error.
     */
    public static final String AGENT_ERROR_NO_SECURITY_STRINGS = "AGENT_ERROR_NO_SECURITY_STRINGS";
    /**
     * The method unsupported error.
     */
    public static final String AGENT_ERROR_METHOD_UNSUPPORTED = "AGENT_ERROR_METHOD_UNSUPPORTED";
    /**
     * The no user repository error.
     */
    public static final String AGENT_ERROR_NO_USER_REPOSITORY = "AGENT_ERROR_NO_USER_REPOSITORY";
    /**
     * The constant logger.
     */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(LocalAuth.class);

    /**
     * This method tests whether this <code>Auth</code> class can handle the passed
     * in username.  It does this by checking whether or not the username is
     * held in the local user repository.
     *
     * @param username The username to be checked
     * @return true if <code>LocalAuth</code> can handle the username, otherwise false
     */
    public static boolean handlesUser(String username) {
        logger.debugEntering(username);
        // Like getUserData, this checks for a missing repository mode before using it.
        boolean found = (ModeManager.getMode() != null) && ModeManager.getMode().containsUser(username);
        logger.debugEntering(found);
        return found;
    }
    /**
     * The last error.
     */
    private String _error;
    /**
     * The policy checker.
     */
    private PolicyChecker policyChecker;
    /**
     * The third party checker.
     */
    private ThirdPartyChecker thirdPartyChecker;

    /**
     * Instantiates a new local auth.
     */
    // Constructor
    public LocalAuth() {
        // Each instance has its own checkers, and getError, getWarnings and getThirdPartyReturn
        // report their state. These getters therefore describe only the latest operation on this
        // instance.
        logger.debugEntering();

        // Create a policy checker object for the constructor
        policyChecker = new PolicyChecker();

        // Create a third party checker
        thirdPartyChecker = new ThirdPartyChecker();

        logger.debugLeaving();
    }

    /**
     * This method changes the PIN of the supplied user.
     *
     * @param agentId    The agentId identifying the calling agent.
     * @param username   The username for whom the PIN is to be changed.
     * @param oldPin     The old password.
     * @param newPin     The new password.
     * @param oldOtc     The old OTC.
     * @param newOtc     The new OTC.
     * @param extraInfo  A hashtable of extra information may be required.
     * @return true if successful, otherwise false.
     */
    public boolean changePIN(String agentId, String username, String oldPin, String newPin, String oldOtc, String newOtc, Hashtable<String, String> extraInfo) {

        // Fixed placeholders are logged in place of the PINs and OTCs, so credentials never reach
        // the debug log.
        logger.debugEntering(agentId, username, "password", "newpassword", "1234", "4321", extraInfo);

        boolean isSuccessful = false;
        PINsafeUser user = null;
        Channel channel = null;

        try {

            // Cleared first so an error from an earlier call is not reported. A plain credential
            // mismatch leaves it empty.
            _error = "";

            // Lookup the username
            user = getUserData(username);

            // getUserData has already set _error to AGENT_ERROR_NO_USER_REPOSITORY or
            // AGENT_ERROR_NO_USER_DATA. The finally block does nothing because user is null.
            if (user == null) {
                logger.debugLeaving(isSuccessful);
                return isSuccessful;
            }

            // Set username to correct username type
            username = user.getUsername();

            // Get the channel and security string
            Tuple channelTuple = getChannelAndSecurityString(username, user, oldOtc);
            if (channelTuple == null) {
                logger.debugLeaving(isSuccessful);
                return isSuccessful;
            }
            // The channel is captured before the security string is checked, so the finally block
            // can still send dual-channel strings when no string was found.
            channel = (Channel) channelTuple.a();

            // A null security string ends the attempt with false, no lock count increment, and no
            // error code set here.
            if (channelTuple.b() != null) {
                String securityString = (String) channelTuple.b();

                // Check if this user is PINless
                boolean isPINless = user.getGroups().contains(PINsafeUser.UserFunction.PINLESS);

                // Check the OTCs if this is not PINless dual user
                String decodedOldOtc = "";
                String decodedNewOtc = "";
                // PINless users skip decoding, so both decoded values stay empty. The old OTC is
                // then compared raw against the security string.
                if (!isPINless) {
                    // Decode the old OTC
                    decodedOldOtc = PinsafeCodec.decode(oldOtc, securityString);

                    // Decode the new OTC
                    decodedNewOtc = PinsafeCodec.decode(newOtc, securityString);

                    // An empty decode result means the input could not be decoded. This returns
                    // before the policy check and without touching the lock count.
                    if ((decodedOldOtc.length() == 0) || (decodedNewOtc.length() == 0)) {
                        _error = AGENT_ERROR_BAD_OTC;
                        logger.debugLeaving(isSuccessful);

                        return isSuccessful;
                    }
                }

                // Check the new PIN complies to policy
                Policy.Result rc = policyChecker.checkChangePIN(user, isPINless, channel, newPin, decodedNewOtc);

                // Only ERROR blocks the change. Any other result continues, and its warnings stay
                // available through getWarnings.
                if (rc == Policy.Result.ERROR) {
                    _error = policyChecker.getError();
                    logger.debugLeaving(isSuccessful);

                    return isSuccessful; // Test failed
                }

                // Retrieve the user credentials
                Tuple tuple = user.getCredentials();
                String crntPin = (String) tuple.a();
                String crntOtc = (String) tuple.b();

                // A non-PINless user with no stored OTC can never match. This is reported as
                // AGENT_ERROR_NO_PIN.
                if (!isPINless && (crntOtc.length() == 0)) {
                    _error = AGENT_ERROR_NO_PIN;
                    logger.debugLeaving(isSuccessful);

                    return isSuccessful;
                }

                // Check the credentials match
                if (crntPin.equals(oldPin) && (((!isPINless && crntOtc.equals(decodedOldOtc)) || (isPINless && oldOtc.equals(securityString))))) {
                    // Check the policy of the third party
                    if (thirdPartyChecker.checkThirdParty(agentId, username, Action.CHANGEPIN, extraInfo)) {
                        // The lock count is reset only after both the local credential match and
                        // the third-party check pass.
                        user.resetLockCount();

                        // If the OTC has changed or the user is PINless
                        if (!crntOtc.equals(decodedNewOtc) || isPINless) {

                            // Turn off the CHANGEPIN FIRST LOGIN and update the timestamp
                            user.setPolicyFlag(PINsafeUser.PolicyFlag.CHANGEPIN_FIRST_LOGIN, false);
                            // Together with the line above, this runs only when the OTC really
                            // changes or the user is PINless. Resubmitting the current OTC keeps
                            // CHANGEPIN_FIRST_LOGIN set and the timestamp unchanged.
                            user.updateTimestamp(PINsafeUser.TimestampType.CHANGEPIN);
                        }

                        // Update the user
                        user.setCredentials(newPin, decodedNewOtc);

                        // Send a PIN change notification
                        MessageDispatcher.sendPinChanged(user);

                        // For PINless users decodedNewOtc is still empty, so the stored OTC
                        // written above is empty.
                        isSuccessful = true;
                    }
                    else {
                        _error = thirdPartyChecker.getError();
                    }

                }

                // Only a credential mismatch or a third-party rejection counts toward locking. The
                // earlier returns for bad OTC, policy error or no PIN do not.
                if (!isSuccessful) {
                    user.incLockCount();
                }
            }

        }
        catch (Exception e) {
            // An exception does not increment the lock count.
            logger.warn("LOG_CHANGEPIN_EXCEPTION", username, e);
            _error = AGENT_ERROR_GENERAL;
        }
        finally {
            // This runs on every exit once a user is loaded, including early returns and failures.
            // Dual-channel users may get new strings whether or not the change succeeded. If an
            // exception came before the channel was set, channel is null and nothing is sent.
            try {
                if (user != null) {
                    if ((channel == Channel.DUAL) && (policyChecker.checkSendSecurityString(user) == Policy.Result.PASS)) {
                        MessageDispatcher.sendSecurityStrings(user);
                    }
                }
            }
            catch (Exception e) {
                // Fail silently
            }
            finally {
                // The user is closed last, even when sending the strings throws.
                if (user != null) {
                    user.close();
                }
            }
        }

        logger.debugLeaving(isSuccessful);
        return isSuccessful;
    }

    /**
     * Gets the channel and security string.
     *
     * @param username the username
     * @param user the user
     * @param input the input
     * @return the channel and security string
     */
    private Tuple getChannelAndSecurityString(String username, PINsafeUser user, String input) {
        // Returns (channel, security string), or null when a token input carries no index. The
        // string part may be null.
        logger.debugEntering(username, user, input);

        Tuple tuple = null;

        LocalSession session = (LocalSession) SessionQueue.getSession(username);

        // Check to see if a session exists for the user with a delivered string
        if ((session != null) && (session.getStringDelivered())) {
            // A string already delivered in a session takes precedence over parsing the input, and
            // the session's own channel is used.
            tuple = new Tuple(session.getDeliveredChannel(), session.getSecurityString());

            // Removing the session means a delivered string serves one attempt only.
            SessionQueue.removeSession(username);
        }
        else {
            // A comma after the first character marks token input. A comma at position 0 or no
            // comma means dual channel.
            Channel channel = null;

            // We need to work out the parameters first before attempting any
            // authentication, including whether the input contains a comma
            if (input.indexOf(",") > 0) {
                // It's a token
                channel = Channel.TOKEN;
            }
            else {
                // It's not a token
                channel = Channel.DUAL;
            }

            int index = -1;

            index = Utility.extractIndex(input);

            // Token mode needs an index. A negative index is treated as absent and yields a null
            // tuple with AGENT_ERROR_INDEX.
            if ((channel == Channel.TOKEN) && (index < 0)) {
                _error = AGENT_ERROR_INDEX;
            }
            else {
                String securityString = null;

                if (channel == Channel.TOKEN) {
                    securityString = user.getTokenString(index); // Token mode
                }
                else {
                    // Dual-channel input without an index falls back to transport string 0.
                    if (index < 0) {
                        index = 0;
                    }

                    securityString = user.getTransportString(index); // Dual mode
                }

                tuple = new Tuple(channel, securityString);
            }
        }

        logger.debugLeaving(tuple);
        return tuple;
    }

    /**
     * This method gets any error that occured during the last server operation. This should only
     * be called after an operation has failed.
     *
     * @return A string identifying the error.
     */
    public String getError() {
        logger.debugEntering();
        logger.debugLeaving(_error);
        return _error;
    }

    /**
     * Returns any returns from third party accesses since the last Auth method was called.
     *
     * @return A Hashtable of third part return string keyed with an object identifying the return.
     */
    public Hashtable<String, String> getThirdPartyReturn() {
        logger.debugEntering();

        // Holds whatever the most recent checkThirdParty call on this instance produced.
        Hashtable<String, String> hashtable = thirdPartyChecker.getThirdPartyReturn();

        logger.debugLeaving(hashtable);
        return hashtable;
    }

    /**
     * Gets the user data.
     *
     * @param username the username
     * @return the user data
     */
    public PINsafeUser getUserData(String username) {
        logger.debugEntering(username);

        PINsafeUser user = null;

        // This sets _error on failure but never clears it. The caller owns a returned user and
        // must close it; every operation here does so in finally.
        if (ModeManager.getMode() == null) {
            _error = AGENT_ERROR_NO_USER_REPOSITORY;
            logger.debugLeaving(user);
            return user;
        }

        // Retrieve the PINsafeUser from the repository
        user = ModeManager.getMode().getUser(username);

        if (user == null) {
            _error = AGENT_ERROR_NO_USER_DATA;

            logger.debugLeaving(null);
            return null;
        }

        logger.debugLeaving(user);
        return user;
    }

    /**
     * This method returns any warnings raised by the last server operation. This should only
     * be called after an operation has succeeded or failed.
     *
     * @return A list of warnings from the policy checker.
     */
    public ArrayList<String> getWarnings() {
        logger.debugEntering();

        ArrayList<String> warnings = policyChecker.getWarnings();

        logger.debugLeaving(warnings);
        return warnings;
    }

    /**
     * Perform a user login. Checks the supplied OTC matches the internal OTC for the supplied
     * PIN locally within its JVM. If authentication succeeds, the lock count is reset and the
     * login timestamp is updated. If authentication fails, an error message is returned via an
     * associated method.
     *
     * @param agentId   The agentId identifying the calling agent.
     * @param username  The username for whom the login is attempted.
     * @param password  The input password.
     * @param otc       The supplied OTC.
     * @param extraInfo A hashtable of extra information may be required.
     * @return true if the login succeeded, false otherwise.
     */
    public boolean login(String agentId, String username, String password, String otc, Hashtable<String, String> extraInfo) {

        // Fixed placeholders are logged instead of the password and OTC.
        logger.debugEntering(agentId, username, "password", "1234", extraInfo);

        boolean isLoggedIn = false;
        PINsafeUser user = null;
        Channel channel = null;

        try {
            _error = "";

            // Lookup the username
            user = getUserData(username);

            if (user == null) {
                logger.debugLeaving(isLoggedIn);
                return isLoggedIn;
            }

            // Set username to correct username type
            username = user.getUsername();

            // Get the channel and security string
            Tuple channelTuple = getChannelAndSecurityString(username, user, otc);
            if (channelTuple == null) {
                logger.debugLeaving(isLoggedIn);
                return isLoggedIn;
            }
            // Captured early so the finally block knows whether to resend dual-channel strings.
            channel = (Channel) channelTuple.a();

            if (channelTuple.b() != null) {
                String securityString = (String) channelTuple.b();

                // Check that the user can log in

                Policy.Result rc = policyChecker.checkLogin(user, channel);

                // A policy error returns before the credentials are read and does not increment
                // the lock count.
                if (rc == Policy.Result.ERROR) {
                    _error = policyChecker.getError();
                    logger.debugLeaving(isLoggedIn);

                    return isLoggedIn; // Test failed
                }

                // Retrieve the user credentials
                Tuple credentials = user.getCredentials();
                String crntPin = (String) credentials.a();
                String crntOtc = (String) credentials.b();

                // Check if the user is PINless
                boolean isPINless = user.getGroups().contains(PINsafeUser.UserFunction.PINLESS);

                // For PINless users this stays empty, and the raw OTC is compared with the
                // security string.
                String enteredOtc = "";
                if (!isPINless) {
                    // Error out if the current OTC is empty
                    if (crntOtc.length() == 0) {
                        // Unlike changePIN, the stored OTC is checked before the entered one is
                        // decoded.
                        _error = AGENT_ERROR_NO_PIN;
                        logger.debugLeaving(isLoggedIn);
                        return isLoggedIn;
                    }

                    // Decode the entered OTC
                    enteredOtc = PinsafeCodec.decode(otc, securityString);

                    // Error out if the entered OTC is empty
                    if (enteredOtc.length() == 0) {
                        _error = AGENT_ERROR_BAD_OTC;
                        logger.debugLeaving(isLoggedIn);

                        return isLoggedIn;
                    }
                }

                // Check that the password and the OTC match
                if (crntPin.equals(password) && (((!isPINless && crntOtc.equals(enteredOtc)) || (isPINless && otc.equals(securityString))))) {
                    // Check that a third party user has access based on the policy of a third party
                    if (thirdPartyChecker.checkThirdParty(agentId, username, Action.LOGIN, extraInfo)) {
                        // The lock count is reset and the login time recorded only after the
                        // third-party check accepts the user.
                        user.resetLockCount();

                        // Update the last login time
                        user.updateTimestamp(PINsafeUser.TimestampType.LOGIN);

                        // Set the result to true
                        isLoggedIn = true;
                    }
                    else {
                        _error = thirdPartyChecker.getError();
                    }
                }

                // A mismatch or a third-party rejection increments the lock count. Returns before
                // this point do not.
                if (!isLoggedIn) {
                    user.incLockCount();
                }
            }
        }
        catch (Exception e) {
            logger.warn("LOG_LOGIN_EXCEPTION", username, e);
            _error = AGENT_ERROR_GENERAL;
        }
        finally {
            // This behaves as in changePIN: on any exit, dual-channel users may be sent new
            // strings, and any failure doesn't affect the result.
            try {
                if (user != null) {
                    if ((channel == Channel.DUAL) && (policyChecker.checkSendSecurityString(user) == Policy.Result.PASS)) {
                        MessageDispatcher.sendSecurityStrings(user);
                    }
                }
            }
            catch (Exception e) {
                // Fail silently
            }
            finally {
                if (user != null) {
                    user.close();
                }
            }
        }

        logger.debugLeaving(isLoggedIn);

        return isLoggedIn;
    }

    /**
     * This method implements the reset transaction which is used to allow users to reset
     * their credentials using a reset code held in their session.
     *
     * @param agentId   The agentId identifying the calling agent.
     * @param username  The username for user to be reset.
     * @param resetCode The resetCode to use for the reset.
     * @param extraInfo  A hashtable of extra information may be required.
     * @return true if the reset succeeded, otherwise false.
     */
    public boolean reset(String agentId, String username, String resetCode, Hashtable<String, String> extraInfo) {
        // A placeholder is logged instead of the reset code.
        logger.debugEntering(agentId, username, "resetcode");

        PINsafeUser user = null;

        try {

            _error = "";

            // Lookup the username
            user = getUserData(username);

            if (user == null) {
                logger.debugLeaving(false);
                return false;
            }

            // Check the user can reset now
            Policy.Result rc = policyChecker.checkResetCode(user);

            // This uses the same policy check as resetCode.
            if (rc == Policy.Result.ERROR) {
                _error = policyChecker.getError();
                logger.debugLeaving(false);

                return false;
            }

            // Check the policy of the third party
            if (!thirdPartyChecker.checkThirdParty(agentId, username, Action.RESET, extraInfo)) {
                // The third-party check runs before the session lookup, so a rejection is reported
                // even when no session exists.
                _error = thirdPartyChecker.getError();

                logger.debugLeaving(false);
                return false;
            }

            // Check whether a session exists for the user
            LocalSession session = null;

            // Any lookup or cast exception is swallowed and treated as no session.
            try {
                session = (LocalSession) SessionQueue.getSession(username);
            }
            catch (Exception e) {
            }

            // Only a session with an empty security string is accepted for a reset. One holding a
            // security string is rejected with AGENT_ERROR_SESSION.
            if ((session == null) || (session.getSecurityString().length() > 0)) {
                _error = AGENT_ERROR_SESSION;
                logger.debugLeaving(false);
                return false;
            }

            // If the reset code matches
            if (resetCode.equals(session.getResetCode())) {

                // Reset the lock count
                user.resetLockCount();

                // Update the self reset timestamp
                user.updateTimestamp(PINsafeUser.TimestampType.SELF_RESET);

                // Send the reset to the user
                MessageDispatcher.setAndSendCredentials(user);

                logger.debugLeaving(true);
                return true;
            }

            // A wrong code increments the reset count, not the lock count, and leaves _error
            // empty.
            user.incResetCount();
            _error = "";
            logger.debugLeaving(false);
            return false;

        }
        catch (Exception e) {
            logger.warn("LOG_RESET_EXCEPTION", username, e);
            _error = AGENT_ERROR_GENERAL;
        }
        finally {
            if (user != null) {
                user.close();
            }
        }

        logger.debugLeaving(false);
        return false;
    }

    /**
     * This method requests that a reset code be sent to a user.
     *
     * @param agentId   The agentId identifying the calling agent.
     * @param username  The username for the user to be reset.
     * @param extraInfo Extra information may be required.
     * @return true if the reset code was sent, otherwise false.
     */
    public boolean resetCode(String agentId, String username, Hashtable<String, String> extraInfo) {
        // As in the other operations, an exception here logs a warning, sets AGENT_ERROR_GENERAL
        // and returns false.
        PINsafeUser user = null;
        try {
            logger.debugEntering(agentId, username, extraInfo);
            _error = "";
            user = getUserData(username);

            if (user == null) {
                logger.debugLeaving(false);
                return false;
            }

            username = user.getUsername();

            // Check that it's OK to send a reset code
            Policy.Result rc = policyChecker.checkResetCode(user);

            if (rc == Policy.Result.ERROR) {
                _error = policyChecker.getError();
                logger.debugLeaving(false);

                return false;
            }

            // Check the policy of the third party
            if (!thirdPartyChecker.checkThirdParty(agentId, username, Action.RESETCODE, extraInfo)) {
                _error = thirdPartyChecker.getError();

                logger.debugLeaving(false);
                return false;
            }

            // Send out the reset code
            boolean result = MessageDispatcher.sendResetCode(user);

            // On success this returns the dispatcher's own result.
            logger.debugLeaving(result);
            return result;
        }
        catch (Exception e) {
            logger.warn("LOG_RESETCODE_EXCEPTION", username, e);
            _error = AGENT_ERROR_GENERAL;
            logger.debugLeaving(false);
            return false;
        }
        finally {
            if (user != null) {
                user.close();
            }
        }
    }

    /**
     * This method is used to request a string of security strings for a user from the server.
     *
     * @param agentId   The agentId identifying the calling agent.
     * @param username  The username for whom the strings are to be generated.
     * @param extraInfo A hashtable of extra information may be required.
     * @return semi-colon separated list of strings.
     */
    public String securityStrings(String agentId, String username, Hashtable<String, String> extraInfo) {
        // Every failure returns an empty string, so callers must use getError to tell the cases
        // apart.
        logger.debugEntering(agentId, username, extraInfo);

        PINsafeUser user = null;

        try {
            _error = "";

            // Lookup the username
            user = getUserData(username);

            if (user == null) {
                logger.debugLeaving("");
                return "";
            }

            // Set username to correct username type
            username = user.getUsername();

            // Check to see if the user is allowed to request security strings
            Policy.Result rc = policyChecker.checkSecurityStrings(user);

            if (rc == Policy.Result.ERROR) {

                _error = policyChecker.getError();
                logger.debugLeaving("");
                return "";
            }

            // Check the policy of the third party
            if (!thirdPartyChecker.checkThirdParty(agentId, username, Action.SECURITYSTRINGS, extraInfo)) {
                _error = thirdPartyChecker.getError();

                logger.debugLeaving("");
                return "";
            }

            // Generate the security strings
            String[] securityStrings = Config.getSsg().create(99, user);

            // The new strings replace the user's token strings. A later token login selects from
            // this set by index.
            user.setTokenStrings(securityStrings);

            // Convert the security strings into a string
            StringBuffer secStrings = new StringBuffer();
            // Each string is followed by ';', including the last. For example, {"ab","cd"} gives
            // "ab;cd;", and an empty array gives "".
            for (int i = 0; i < securityStrings.length; i++) {
                secStrings.append(securityStrings[i]);
                secStrings.append(';');
            }

            // A literal is logged in place of the generated strings.
            logger.debugLeaving("SecStrings");

            return secStrings.toString();
        }
        catch (Exception e) {
            logger.warn("LOG_SECURITYSTRINGS_EXCEPTION", username, e);
            _error = AGENT_ERROR_GENERAL;
        }
        finally {
            if (user != null) {
                user.close();
            }
        }

        logger.debugLeaving("");
        return "";
    }

    /**
     * This method starts a session for a user. For unknown users a fake session is created.
     *
     * @param agentId   The agentId identifying the calling agent.
     * @param username  The username for user initiating the session.
     * @param extraInfo  A hashtable of extra information may be required.
     * @return The new session, or null on failure.
     */
    public Session sessionStart(String agentId, String username, Hashtable<String, String> extraInfo) {
        logger.debugEntering(agentId, username, extraInfo);

        PINsafeUser user = null;

        try {
            _error = "";

            LocalSession session = null;

            // Lookup the username
            user = getUserData(username);

            if (user == null) {
                // An unknown user or missing repository still gets a fake session. No policy or
                // third-party check is made, and _error keeps the code getUserData set.
                session = SessionQueue.createFakeSession(username);
            }
            else {
                // Set username to correct username type
                username = user.getUsername();

                // Check to see if the user is allowed to start a session
                Policy.Result rc = policyChecker.checkSessionStart(user);

                // Known users must pass both the policy check and the third-party check before a
                // real session is created.
                if (rc == Policy.Result.ERROR) {
                    _error = policyChecker.getError();
                    logger.debugLeaving("");

                    return null;
                }

                // Check the policy of the third party
                if (!thirdPartyChecker.checkThirdParty(agentId, username, Action.SESSIONSTART, extraInfo)) {
                    _error = thirdPartyChecker.getError();

                    logger.debugLeaving("");
                    return null;
                }

                // Create a session for a real user
                session = SessionQueue.createLocalSession(username, user);
            }

            // Either creation call may return null, which is reported as AGENT_ERROR_SESSION.
            if (session == null) {
                _error = AGENT_ERROR_SESSION;
                logger.debugLeaving("");

                return null;
            }

            // A placeholder is logged instead of the session contents.
            logger.debugLeaving("1234567890");
            return session;
        }
        catch (Exception e) {
            logger.warn("LOG_SESSIONSTART_EXCEPTION", username, e);
            _error = AGENT_ERROR_GENERAL;
        }
        finally {
            if (user != null) {
                user.close();
            }
        }

        logger.debugLeaving("");

        return null;

    }
}
