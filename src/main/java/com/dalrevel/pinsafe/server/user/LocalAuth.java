/*
 * Authenticates and serves one user against the current user mode. Static factories turn a
 * username, user id, attribute value or unique value into an instance, and that instance then runs
 * login, PIN change, provisioning, reset, security-string and session-start requests. Each request
 * method opens the user record through getUserData, runs policy and third-party checks, leaves its
 * outcome in the shared error field and closes the record in a finally block. Login and PIN change
 * first choose a channel and security string, either from a delivered session or from the user
 * record, then test the submitted OTC against that string, and end in a shared step that may
 * consume, resend or regenerate strings. setAgent or setNas decides which agent's channel and
 * username-attribute rules apply to a login.
 */
package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.server.agent.AgentManager;
import com.dalrevel.pinsafe.server.agent.Auth;
import com.dalrevel.pinsafe.server.agent.AuthenticationAction;
import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.audit.AuditLogger;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.oath.ConfigXmlOathManager;
import com.dalrevel.pinsafe.server.oath.token.HotpToken;
import com.dalrevel.pinsafe.server.oath.token.OathException;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.policy.AlwaysUsePinForSingleChannel;
import com.dalrevel.pinsafe.server.policy.LoginTries;
import com.dalrevel.pinsafe.server.policy.PINsafePolicy;
import com.dalrevel.pinsafe.server.policy.PolicyChecker;
import com.dalrevel.pinsafe.server.policy.ProvisionEnabled;
import com.dalrevel.pinsafe.server.radius.RadiusManager;
import com.dalrevel.pinsafe.server.rest.ClientWrapper;
import com.dalrevel.pinsafe.server.rest.ClientXml;
import com.dalrevel.pinsafe.server.session.AuthenticationSession;
import com.dalrevel.pinsafe.server.session.ProvisionSession;
import com.dalrevel.pinsafe.server.session.ResetSession;
import com.dalrevel.pinsafe.server.session.Session;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.thirdparty.ThirdPartyChecker;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.server.utility.CredentialUtility;
import com.dalrevel.pinsafe.server.utility.OathBasedSecurityStringsGenerator;
import com.dalrevel.pinsafe.server.utility.PinsafeCodec;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.utility.id.IdGenerator;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.tuple.Tuple;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances keep mutable request state: the identity fields, the last error key, the channel
 * recorded by a successful login or PIN change, and the token index chosen during channel lookup.
 * getError, getChannel, getWarnings and getThirdPartyReturn therefore report on the most recent
 * call made on the same instance.
 */
public class LocalAuth implements Auth {

   private static final PINsafeLogger logger = PINsafeLogger.getLogger(LocalAuth.class);

   /**
    * Error keys stored in error and returned by getError; AGENT_ERROR_CANNOT_CHANGE has a value
    * that differs from its constant name.
    */
   public static final String AGENT_ERROR_AUTH_METHOD_UNSUPPORTED = "AGENT_ERROR_AUTH_METHOD_UNSUPPORTED";
   public static final String AGENT_ERROR_BAD_OTC = "AGENT_ERROR_BAD_OTC";
   public static final String AGENT_ERROR_BAD_CONFIRMATION_CODE = "AGENT_ERROR_BAD_CONFIRMATION_CODE";
   public static final String AGENT_ERROR_CANNOT_CHANGE = "AGENT_CANNOT_CHANGE_REPOSITORY_PASSWORD";
   public static final String AGENT_ERROR_GENERAL = "AGENT_ERROR_GENERAL";
   public static final String AGENT_ERROR_INDEX = "AGENT_ERROR_INDEX";
   public static final String AGENT_ERROR_METHOD_UNSUPPORTED = "AGENT_ERROR_METHOD_UNSUPPORTED";
   public static final String AGENT_ERROR_NO_CHANGE = "AGENT_ERROR_NO_CHANGE";
   public static final String AGENT_ERROR_NO_PIN = "AGENT_ERROR_NO_PIN";
   public static final String AGENT_ERROR_NO_SECURITY_STRINGS = "AGENT_ERROR_NO_SECURITY_STRINGS";
   public static final String AGENT_ERROR_NO_USER_DATA = "AGENT_ERROR_NO_USER_DATA";
   public static final String AGENT_ERROR_NO_USER_REPOSITORY = "AGENT_ERROR_NO_USER_REPOSITORY";
   public static final String AGENT_ERROR_SESSION = "AGENT_ERROR_SESSION";
   public static final String ERROR_FINGERPRINT = "ERROR_FINGERPRINT";
   public static final String FINGERPRINTS_DONT_MATCH = "FINGERPRINTS_DONT_MATCH";
   public static final String USER_IS_PROVISIONED = "USER_IS_PROVISIONED";
   /**
    * The provision code that provision accepts for TEST_USER when that user has no
    * ProvisionSession; TEST_USER is matched ignoring case.
    */
   public static final String TEST_PROVISION_CODE = "1234567890";
   public static final String TEST_USER = "iphonedemo";

   /**
    * Resolves a unique value through the current mode into a pair whose first part is used as the
    * username and whose second part is used as the fingerprint, matching the constructor's
    * argument order. It returns null when the mode knows no such value.
    */
   public static LocalAuth authForUnique(String unique) {
      StringTuple tuple;
      if ((tuple = ModeManager.getMode().getFingerprintGivenUnique(unique)) != null) {
         return new LocalAuth(tuple.a(), tuple.b());
      }
      return null;
   }

   /**
    * The user record is read only for its id and name, which the constructor copies, and it is
    * closed in finally, so the returned instance holds no open record.
    */
   public static LocalAuth authForUser(String username) {
      PINsafeUser user = ModeManager.getMode().getUser(username);
      if (user != null) {
         try {
            return new LocalAuth(user);
         }
         finally {
            user.close();
         }
      }
      else
         return null;
   }

   /**
    * The mode looks for a user id whose attributes named in attrs hold attValue. A negative id
    * means no match and gives null; any other id goes on to authForUserId.
    */
   public static LocalAuth authForUserByAttributes(String attValue, Set<String> attrs) {
      int userid = ModeManager.getMode().getUserIdByAttributes(attValue, attrs);
      if (userid < 0)
         return null;

      return authForUserId(userid);
   }

   /**
    * Returns null when the mode has no username for the given id.
    */
   public static LocalAuth authForUserId(int userId) {
      String username;
      if ((username = ModeManager.getMode().getUsername(userId)) != null)
         return new LocalAuth(username, userId);
      return null;
   }

   /**
    * Delegates directly to the mode and returns its answer, which may be null.
    */
   public static String getUsernameByAttribute(String attname, String attValue) {
      return ModeManager.getMode().getUsernameByAttribute(attname, attValue);
   }

   /**
    * Asks the mode which attribute name holds the given value, so a caller can tell whether a
    * login name is an attribute value rather than a username.
    */
   public static String handlesAttribute(String username) {
      return ModeManager.getMode().getAttributeNameByAttributeValue(username);
   }

   public static StringTuple handlesUnique(String unique) {
      return ModeManager.getMode().getFingerprintGivenUnique(unique);
   }

   /**
    * Returns false when no mode is configured and true when the username matches directly, that is
    * when getUserId does not return -1. Otherwise, when an agent id is given, it tries that
    * agent's alternate username attributes, read from the RADIUS manager or the agent manager as
    * isRadius selects. An attribute match counts only when the returned id is above zero. With no
    * agent id the answer is false.
    */
   public static boolean handlesUser(String username, String agentId, boolean isRadius) {
      if (ModeManager.getMode() == null)
         return false;
      if (ModeManager.getMode().getUserId(username) != -1)
         return true;
      if (agentId != null && !"".equals(agentId)) {
         Set<String> altUsernames;
         if (isRadius) {
            altUsernames = RadiusManager.getInstance().getAlternateUsernames(agentId);
         }
         else {
            altUsernames = AgentManager.getInstance().getAlternateUsernames(agentId);
         }
         return ModeManager.getMode().getUserIdByAttributes(username, altUsernames) > 0;
      }
      return false;
   }


   /**
    * The cached channel for this transaction.
    */
   private AuthenticationChannel channel;

   /**
    * Index of the token security string used by the last token channel lookup.
    */
   private int tokenIndex = 0;

   /**
    * The configuration group last read by getChannelAndSecurityStringFromSession. It is kept only
    * so the multipleauth flag of the single-channel or dual-channel group can be checked.
    */
   private ConfigurationGroup channelGroup;

   /**
    * Authentication errors, in the form of {@link Strings} keys.
    */
   private String error;

   /**
    * Set only by the constructor that authForUnique uses. securityStrings compares a fingerprint
    * taken from the request against this value and sets it on the user record when it is empty.
    */
   private String fingerprint;

   /**
    * One checker per instance. Its error and warnings come from its most recent check, which
    * getWarnings and pinChangeWarning read back.
    */
   private final PolicyChecker policyChecker;

   /**
    * One checker per instance, so getThirdPartyReturn reports the data from the last third-party
    * check run through this instance.
    */
   private final ThirdPartyChecker thirdPartyChecker;
   
   /**
    * The user's id, generated by the repository when the user is created.
    */
   private int userId;

   /**
    * The user's username.
    */
   private String username;
   
   /**
    * The calling agent or RADIUS NAS name, set by setAgent or setNas. While it is null, canUseMode
    * allows every channel.
    */
   private String agentName;

   /**
    * Chooses whether agentName is looked up in the RADIUS manager or in the agent manager.
    */
   private boolean isRadius;

   /**
    * Create an authority for a user.
    * 
    * @param user
    *           The user
    */
   private LocalAuth(PINsafeUser user) {
      // _mode is captured once here. Later calls through it use the mode that was current at
      // construction, while the static helpers ask ModeManager again on each call.
      _mode = ModeManager.getMode();

      // A null user leaves userId at 0 and username null, so a later getUserData looks up a null
      // username.
      if (user != null) {
         this.userId = user.getID();
         this.username = user.getUsername();
      }
      
      policyChecker = new PolicyChecker();
      thirdPartyChecker = new ThirdPartyChecker();
   }

   /**
    * Create an authority for a user.
    * 
    * @param username
    *           The username
    * @param userId
    *           The identifier for the user generated by the repository when it
    *           was created.
    */
   private LocalAuth(String username, int userId) {
      this.userId = userId;
      this.username = username;
      _mode = ModeManager.getMode();
      policyChecker = new PolicyChecker();
      thirdPartyChecker = new ThirdPartyChecker();
   }

   /**
    * Create an authority for a user.
    * 
    * @param username
    *           The username
    * @param fingerprint
    *           The fingerprint
    */
   private LocalAuth(String username, String fingerprint) {
      // userId stays 0 for an instance built from a unique value, and request methods here
      // identify the user by username.
      this.username = username;
      this.fingerprint = fingerprint;
      _mode = ModeManager.getMode();
      policyChecker = new PolicyChecker();
      thirdPartyChecker = new ThirdPartyChecker();
   }

   /**
    * Changes the PIN, and optionally the local password, after the caller proves the current PIN
    * through an OTC decoded with the current security string. newOTC is decoded with the same
    * string to get the new PIN. On success the lock count is reset, the credentials are saved and
    * a PIN-changed message is sent. Failures from the no-change test onwards raise the lock count.
    * Whenever a user record was opened, the finally block runs the shared transport-string step
    * and then closes the record.
    */
   @Override
   public boolean changePIN(String source, String password, String newPassword, String OTC, String newOTC, boolean checkRepositoryPassword, Hashtable<String, String> thirdPartyData) {
      PINsafeUser userData = null;
      AuthenticationChannel authChannel = null;
      boolean result = false;
      try {
         // Cleared first so that an error from an earlier call on this instance is not reported.
         // The default error key near the end relies on error starting empty.
         error = "";
         userData = getUserData();
         if (userData == null) {
            error = "CHANGE_PIN_USER_NOT_FOUND";

         }
         else {
            // The lookup can remove a delivered session or resync an OATH token, so it has side
            // effects even when the change later fails.
            Tuple<AuthenticationChannel, String> channelAndSecurityString = getChannelAndSecurityString(userData, OTC);
            authChannel = channelAndSecurityString.a();
            String securityString = channelAndSecurityString.b();

            if (securityString == null) {
               error = "CHANGE_PIN_NO_SECURITY_STRING";
            }
            else {
               // An empty password means that we won't be changing the
               // password.
               boolean checkPassword = !"".equals(password) ||
                     ConfigurationStore.getSection("policy").getGroup("pin").getBoolean("passwordforpinchange");

               // If this is a single channel login, then we only need a PIN if
               // they have a non-PINless device.
               boolean pinless;
               // checkPassword is true when a password was supplied or when policy pin
               // passwordforpinchange demands one. pinless depends on the channel: a
               // single-channel change asks AlwaysUsePinForSingleChannel, and other channels read
               // the PINLESS right.
               if (authChannel == AuthenticationChannel.SINGLE) {
                  pinless = !AlwaysUsePinForSingleChannel.userNeedsAPin(userData.getRights());
               }
               else {
                  pinless = userData.getRights().contains(UserRight.PINLESS);
               }

               String currentPIN;
               String newPIN;
               // Only decode and check same pin if a pin is required.
               if (!pinless) {
                  // Decoding each OTC with the security string gives the PIN that was typed. An
                  // empty decode result ends the call with AGENT_ERROR_BAD_OTC through an early
                  // return, so the lock count is not raised on this path.
                  currentPIN = PinsafeCodec.decode(OTC, securityString);
                  newPIN = PinsafeCodec.decode(newOTC, securityString);

                  if (currentPIN.length() == 0 || newPIN.length() == 0) {
                     error = "AGENT_ERROR_BAD_OTC";
                     return result;
                  }
               }
               else {
                  // Pinless users have no PIN, so both PINs compare as empty and the no-change
                  // test below then depends only on the password.
                  currentPIN = "";
                  newPIN = "";
               }

               // Reports no change when the PIN is unchanged and the password is either not
               // checked or unchanged. Example: a pinless user sends an empty password and the
               // policy flag is off, so checkPassword is false and both PINs are empty, and this
               // branch is taken.
               if ((!checkPassword || password.equals(newPassword)) && currentPIN.equals(newPIN)) {
                  error = "AGENT_ERROR_NO_CHANGE";

               }
               else if (checkPassword && (!password.equals(newPassword)) && checkRepositoryPassword) {
                  // A password change is refused when the password has to be checked against the
                  // repository, because the new value cannot be written there.
                  error = AGENT_ERROR_CANNOT_CHANGE;

               }
               else if (policyChecker.checkChangePIN(userData, pinless, authChannel, newPassword, checkRepositoryPassword, newPIN) == PINsafePolicy.Result.ERROR) {
                  // A policy refusal of the new PIN or password copies the checker's error key.
                  error = policyChecker.getError();

               }
               else {
                  // The credentials pair holds the password first and the PIN second, as the other
                  // reads in this code use it.
                  StringTuple credentials = userData.getCredentials();
                  String userPIN = credentials.b();

                  // An account that needs a PIN but has none stored cannot prove its current PIN.
                  if (!pinless && userPIN.length() == 0) {
                     error = AGENT_ERROR_NO_PIN;

                  }
                  else if (checkPassword && (!checkPassword(userData, password, checkRepositoryPassword))) {
                     error = "CHANGE_PIN_PASSWORD_ERROR:";

                  }
                  else if ((!pinless && userPIN.equals(currentPIN)) || (pinless && OTC.equals(securityString))) {
                     // The current PIN must equal the stored one. A pinless user must instead
                     // submit the security string itself as the OTC.
                     if (thirdPartyChecker.checkThirdParty(source, username, AuthenticationAction.CHANGE_PIN, thirdPartyData)) {
                        userData.resetLockCount();
                        if (!userPIN.equals(newPIN) || pinless) {
                           // Only turn off change PIN if the PIN has changed or
                           // this is a PINless user
                           // Else the PIN change service won't work properly.
                           userData.setPolicyFlag(PolicyFlag.CHANGEPIN_FIRST_LOGIN, false);
                           userData.addActivity(Activity.CHANGE_PIN, source, null);
                        }

                        // When no password check applies, the stored password is read back so that
                        // setCredentials keeps it alongside the new PIN.
                        if (!checkPassword) {
                           newPassword = userData.getCredentials().a();
                        }
                        userData.setCredentials(newPassword, newPIN);
                        MessageDispatcher.sendPinChanged(userData);
                        result = true;
                        this.channel = authChannel;
                     }
                     else {
                        error = thirdPartyChecker.getError();
                     }
                  }
                  else {
                     error = "CHANGE_PIN_PIN_ERROR:";
                  }

                  // Any failure from the no-change test onwards reaches this point and counts
                  // toward the lock threshold, with a default error key when none was set.
                  if (!result) {
                     // Default error message if none was set
                     if ("".equals(error)) {
                        error = "CHANGE_PIN_UNKNOWN_ERROR";
                     }
                     userData.incLockCount();
                  }
               }
            }
         }
      }
      finally {
         if (userData != null) {
            try {
               // Runs whether or not the change succeeded. For dual or token channels a failed
               // attempt consumes the current transport string.
               sendDualChannelStringAndUpdateMobileClientIndexIfRequired(userData, authChannel, result);
            }
            finally {
               userData.close();
            }
         }
      }
      return result;
   }


   /**
    * A missing tuple, a missing channel or a missing security string each set
    * AGENT_ERROR_NO_SECURITY_STRINGS and give false.
    */
   private boolean channelAndSecurityStringValid(String source, PINsafeUser userData, Tuple<AuthenticationChannel, String> channelAndSecurityString) {
      if ((channelAndSecurityString == null) || (channelAndSecurityString.a() == null) || (channelAndSecurityString.b() == null)) {
         error = AGENT_ERROR_NO_SECURITY_STRINGS;
         return false;
      }

      return true;
   }

   /**
    * Records a failed login and raises the lock count, then lets LoginTries apply the lock policy.
    * It passes the channel field, which login has reset to null by the time this runs.
    */
   private void incrementLockCountAndLockIfRequired(String source, PINsafeUser userData) {
      userData.addActivity(Activity.LOGIN_FAILED, source, null);

      userData.incLockCount();
      new LoginTries().login(userData, channel);
   }

   /**
    * Checks a password in one of three ways. With useRepository and a repository server named
    * after the user's server name, it first tries the repository login name, which is the
    * configured attribute or the repository name when no attribute is configured, and then falls
    * back to the local username. With useRepository but no such server, it asks the agent at the
    * agent URL, or accepts only an empty password when no URL is known. Without useRepository it
    * compares against the stored local password, and a missing stored password accepts null or
    * empty input.
    */
   public boolean checkPassword(PINsafeUser userData, String password, boolean useRepository) {
      String urlAgentServer = AgentManager.getInstance().getAgentUrlByAgentName(userData.getServerName());
      if (useRepository) {
         // Look up the repository server by the user's server name.
         // If not found, fall back to the agent URL for that server.
         RepositoryManager repMgr = RepositoryManager.getInstance();
         RepositoryServer rs = repMgr.getServer(userData.getServerName());
         if (rs != null) {
            ReadOnlyRepository repository = rs.getRepository();
            String userName;
            String attrName = getUsernameForRepository();
            if (attrName == null) {
               userName = userData.getRepositoryName();
            }
            else {
               userName = userData.getAttribute(attrName);
            }
            // Example: the attribute is configured and holds a login id, so that id is tried
            // first. If it is empty or fails, the check is repeated with the user's own username.
            if ((userName != null) && (!"".equals(userName)) && (repository.checkPassword(userName, password))) {
               return true;
            }
            return repository.checkPassword(userData.getUsername(), password);
         }
         else {
            if (urlAgentServer != null && !urlAgentServer.equals("")) {
               return checkPasswordAgainstAgent(userData, password, urlAgentServer);
            }
            else {
               // With neither a repository nor an agent URL to check against, an empty password is
               // the only value accepted.
               return "".equals(password);
            }
         }
      }
      else {
         StringTuple cred = userData.getCredentials();
         if (cred != null && cred.a() != null) {
            // The first part of the credentials pair is the stored local password, compared
            // case-sensitively.
            String pass = cred.a().toString();
            return pass.equals(password);
         }
         else {
            return (password == null || password.equals(""));
         }
      }
   }
   
   /**
    * Reads the agent-specific attribute that holds the repository login name. A null result makes
    * checkPassword use the user's repository name instead.
    */
   private String getUsernameForRepository() {
      return (isRadius) ? RadiusManager.getInstance().getUsernameForRepository(agentName) : 
         AgentManager.getInstance().getUsernameAttrForRepository(agentName);
   }

   /**
    * Asks the remote agent to check the password over a ClientWrapper, using the agent's secret
    * and server name. Any exception is logged and counts as a failed check, and the wrapper is
    * closed whenever one was created.
    */
   private boolean checkPasswordAgainstAgent(PINsafeUser userData, String password, String urlAgentServer) {
      String secret = AgentManager.getInstance().getSecretByAgentName(userData.getServerName());
      ClientWrapper clientWrapper = null;
      try {
         clientWrapper = new ClientWrapper(urlAgentServer, true);
         return ClientXml.getInstance().checkPassword(userData.getUsername(), password, secret, userData.getServerName(), clientWrapper);
      }
      catch (Exception e) {
         logger.error("ERROR_CLIENT_CONNECTING_TO_URL", urlAgentServer, e);
         return false;
      }
      finally {
         if (clientWrapper != null)
            clientWrapper.close();
      }
   }

   @Override
   public boolean checkPassword(String source, String password, boolean checkRepositoryPassword) {
      // Opens the user record only for the check and closes it afterwards. An unknown user fails
      // the check.
      PINsafeUser user = getUserData();
      if (user == null) {
         return false;
      }
      try {
         return checkPassword(user, password, checkRepositoryPassword);
      }
      finally {
         user.close();
      }
   }

   /**
    * When the third-party check fails, result is returned unchanged, so callers pass in their
    * current value, which is false. On success it resets the lock count, logs the login activity
    * and audit entry, and records the channel for getChannel.
    */
   private boolean checkThirdPartyAndLoginIfPassed(String source, Hashtable<String, String> thirdPartyData, PINsafeUser userData, AuthenticationChannel authChannel, boolean result) {
      if (thirdPartyChecker.checkThirdParty(source, username, AuthenticationAction.LOGIN, thirdPartyData)) {
         userData.resetLockCount();
         userData.addActivity(Activity.USER_LOGIN, source, null);
         AuditLogger.getInstance().auditAuthenticated(userData);
         result = true;
         this.channel = authChannel;
      }
      else {
         error = thirdPartyChecker.getError();
      }
      return result;
   }

   /**
    * True only for an AuthenticationSession whose delivery channel is ONETOUCH.
    */
   private boolean deliveryChannelIsTelephony(Session session) {
      return session != null && session instanceof AuthenticationSession && session.getDeliveryChannel() == AuthenticationChannel.ONETOUCH;
   }

   /**
    * Builds a device fingerprint as the hex MD5 digest of the configured identifying headers, fed
    * in configured header order and then in the request's value order for each header. Headers
    * missing from the request add nothing, so a request with none of them gives the digest of
    * empty input. It sets ERROR_FINGERPRINT and returns null only when MD5 or the UTF8 charset is
    * unavailable.
    */
   public String fingerprint(HttpServletRequest request) {
      try {
         MessageDigest d = MessageDigest.getInstance("MD5");
         for (String s : MessageDispatcher.getInstance().getIdentifyingHeaders()) {
            Enumeration<String> e = request.getHeaders(s);
            while (e != null && e.hasMoreElements()) {
               String element = e.nextElement();
               d.update(element.getBytes("UTF8"));
            }
         }
         return Utility.hex(d.digest());
      }
      catch (NoSuchAlgorithmException x) {
         logger.error(x.getLocalizedMessage());
      }
      catch (UnsupportedEncodingException x) {
         logger.error(x.getLocalizedMessage());
      }
      error = ERROR_FINGERPRINT;
      return null;
   }

   @Override
   public AuthenticationChannel getChannel() {
      // Null until a login or PIN change succeeds on this instance. login resets it to null at its
      // start, but changePIN does not.
      return channel;
   }

   /**
    * Chooses the channel and the string to check the credential against. A delivered
    * authentication session for the user is used unless getChannelAndSecurityStringFromSession
    * rejects it. Otherwise an OTP that the user's OATH token accepts selects OATH, with the
    * credential itself as the string. A credential that matches the current transport string
    * selects DUAL, and anything else is handled as TOKEN, using a token string chosen by index.
    */
   private Tuple<AuthenticationChannel, String> getChannelAndSecurityString(PINsafeUser userData, String credential) {
      Tuple<AuthenticationChannel, String> channelAndSecurityString = null;
      String securityString;
      AuthenticationChannel authChannel;

      String userName = userData.getUsername();
      Session sess = SessionQueue.getSessionByUsername(userName);
      // A negative index means the credential carries no index marker.
      int index = CredentialUtility.extractIndexIfUsingIndexMarker(credential);

      if (sessionIsDelivered(sess)) {
         // Returns null if the session can't be used for this credential.
         channelAndSecurityString = getChannelAndSecurityStringFromSession(userData, credential, userName, sess, index);
      }

      if (channelAndSecurityString == null) {
         securityString = null;
         // Work out which channel is needed
         if (isOathTokenAuthention(credential, userData)) {
            authChannel = AuthenticationChannel.OATH;
            return new Tuple<AuthenticationChannel, String>(authChannel, credential);
         } else {
            if (isDualChannel(userData, credential)) {
               // DUAL uses the credential's index when one is given, otherwise the user's current
               // transport index. The string is read with getTransportString, the call that the
               // shared final step uses to consume a transport string, whereas isDualChannel only
               // peeks.
               authChannel = AuthenticationChannel.DUAL;

               // Get the index of the transport string
               if (index < 0)
                  index = userData.getTransportIndex();

               // Get the transport string
               securityString = userData.getTransportString(index);
            }
            else {
               authChannel = AuthenticationChannel.TOKEN;

               // pinLength is the expected OTC length: the configured otclength for pinless users,
               // otherwise the length of the stored PIN.
               int pinLength = getNonOathUserPinLength(userData);

               if (index < 0) {
                  // With no index marker, a credential longer than the OTC is read as ending in a
                  // two-digit index. Example: PIN length 4 and credential '123407' give index 7. A
                  // non-numeric tail, as in '1234ab', falls back to the user's token index.
                  if (credential.length() > pinLength) {
                     try {
                        index = new Integer(credential.substring(credential.length() - 2));
                     }
                     catch (NumberFormatException nfe) {
                        // Couldn't get an index
                        index = userData.getTokenIndex();
                     }
                  }
                  else {
                     // No index on the credential, so use the required one.
                     index = userData.getTokenIndex();
                  }
               }

               // Get the security string
               securityString = userData.peekTokenString(index);
               // Saved so that, after a successful token login, the shared final step marks this
               // same token string as used.
               tokenIndex = index;
            }
            channelAndSecurityString = new Tuple<AuthenticationChannel, String>(authChannel, securityString);
         }
      }

      return channelAndSecurityString;
   }


   /**
    * Takes the channel and string from the session and then decides whether the session is kept.
    * SINGLE and ONETOUCH sessions are removed unless their group's multipleauth is on. DUAL and
    * TOKEN sessions are removed and null is returned, so the record-based lookup runs, when the
    * credential names another index, or, under multipleauth with no index, when the credential
    * does not fit the session string. Without multipleauth they are used once and removed. Other
    * channels, such as CLAIM, are returned as they are and their session is left in place.
    */
   private Tuple<AuthenticationChannel, String> getChannelAndSecurityStringFromSession(PINsafeUser userData, String credential, String userName, Session sess, int index) {
      Tuple<AuthenticationChannel, String> channelAndSecurityString;

      // A session matches the username
      AuthenticationSession session = (AuthenticationSession) sess;
      channelAndSecurityString = new Tuple<AuthenticationChannel, String>(session.getDeliveryChannel(), session.getSecurityString());

      if (channelAndSecurityString.a() == AuthenticationChannel.SINGLE) {
         // Get the configuration
         channelGroup = ConfigurationStore.getSection("server").getGroup("singlechannel");

         // Sessions are single-use unless multipleauth is on
         if (!channelGroup.getBoolean("multipleauth")) {
            SessionQueue.removeSession(userName);
         }

      }
      else if (channelAndSecurityString.a() == AuthenticationChannel.ONETOUCH) {
         // Get the configuration
         channelGroup = ConfigurationStore.getSection("server").getGroup("dualchannel");

         // Sessions are single-use unless multipleauth is on
         if (!channelGroup.getBoolean("multipleauth")) {
            SessionQueue.removeSession(userName);
         }
      }

      else if (channelAndSecurityString.a() == AuthenticationChannel.DUAL || channelAndSecurityString.a() == AuthenticationChannel.TOKEN) {
         // Example: the credential carries index 3 while the session was issued for index 5, so
         // the session is dropped and the caller falls back to the user record.
         if (index >= 0 && index != session.getIndex()) {
            // Ignore the session; the user has provided an index, and it isn't
            // the session value.
            SessionQueue.removeSession(userName);
            channelAndSecurityString = null;
         }
         else {
            // If the configured option for multipleauth is off, delete the session.
            channelGroup = ConfigurationStore.getSection("server").getGroup("dualchannel");
            if (!channelGroup.getBoolean("multipleauth")) {
               SessionQueue.removeSession(userName);
            }
            // If multipleauth is on and no index was given, check that the
            // credential belongs to this session's security string.
            else if (index <= 0) {
               // PINless users: the credential must end with the session's security string.
               if (userData.getRights().contains(UserRight.PINLESS)) {
                  // Only the tail of the credential is compared, so any text in front of the
                  // security string does not stop the match.
                  if (!StringUtils.endsWith(credential, session.getSecurityString())) {
                     // If the security string doesn't match then we can remove the session.
                     SessionQueue.removeSession(userName);
                     channelAndSecurityString = null;
                  }
               }
               else {
                  // Decode the submitted OTC with the session's security string and
                  // check that it gives the user's PIN.
                  String usersPin = userData.getCredentials().b();
                  // The OTC is the rightmost PIN-length characters, which skips any password in
                  // front of it. Example: PIN length 4 and credential 'secret7K2Q' give OTC
                  // '7K2Q', which is decoded against the upper-cased session string.
                  String submittedOTC = StringUtils.right(credential, usersPin.length());
                  String PIN = PinsafeCodec.decode(submittedOTC, new String(session.getSecurityString()).toUpperCase());

                  if (PIN.length() == 0 || !PIN.equalsIgnoreCase(userData.getCredentials().b())) {
                     // The credential doesn't match this session; discard it.
                     SessionQueue.removeSession(userName);
                     channelAndSecurityString = null;
                  }
               }
            }
         }
      }
      return channelAndSecurityString;
   }

   /**
    * Returns the endpoint stored on the user's authentication session. For a claim session this is
    * the value given to claimSessionStartAndReturnClaim, which login compares with the agent name.
    */
   private String getEndPointFromSession(String userName) {
      Session session = SessionQueue.getSessionByUsername(userName);
      if (session != null && session instanceof AuthenticationSession) {
         return ((AuthenticationSession) session).getEndpoint();
      }
      return null;
   }

   /**
    * Waits for an inbound telephony session and, depending on the inbound rule,
    * swaps the credential for the session OTC and splits off a combined password.
    */
   private String[] getCredentialAndPasswordFromSession(String credential, String userName, boolean combined) {

      // Slot 0 holds the credential to check and slot 1 a password split off a combined
      // credential. The defaults pass the credential through with no password.
      String[] credentialAndPassword = { credential, "" };

      // The inbound timeout is multiplied by one million, converting milliseconds to nanoseconds
      // so it can be compared with System.nanoTime differences.
      Long timeoutns = MessageDispatcher.getInstance().getInboundTimeout() * 1000000L;
      String inboundRule = MessageDispatcher.getInstance().getInboundRule();

      // inboundnone returns at once, without polling or waiting.
      if (inboundRule.equals("inboundnone")) {
         return credentialAndPassword;
      }

      String sessionOTC = "";
      {
         long now = System.nanoTime();
         // Polls the session queue about every 100 ms until a ONETOUCH session supplies an OTC or
         // the timeout has passed. The loop always sleeps at least once, even when no session
         // exists. Example: a 3000 ms timeout allows about 30 polls.
         do {
            Session session = SessionQueue.getSessionByUsername(userName);
            if (deliveryChannelIsTelephony(session)) {
               sessionOTC = ((AuthenticationSession) session).getOtc();

               if (inboundRule.equals("inboundmatch")) {
                  if (sessionOTC != "" && !sessionOTC.equalsIgnoreCase(credential)) {
                     credentialAndPassword[0] = credential;
                  }
               }
               else if (inboundRule.equals("inboundmessage") || inboundRule.equals("inboundconfirm")) {
                  // Under inboundmessage or inboundconfirm the user submits the session ID, which
                  // is replaced by the session OTC. In combined mode the text before the session
                  // ID is the password. Example: credential 'pw99ABCD' with session ID 'ABCD'
                  // gives password 'pw99'.
                  if ((!combined && credential.equalsIgnoreCase(session.getSessionID()))
                        || (combined && credential.contains(session.getSessionID()))) {
                     credentialAndPassword[0] = sessionOTC;

                     if (combined) {
                        String password = credential.substring(0,
                              credential.indexOf(session.getSessionID()));
                        credentialAndPassword[1] = password;
                     }
                  }
               }
            }

            // Sleep for 100ms
            try {
               Thread.sleep(100);
            }
            catch (InterruptedException e) {
               e.printStackTrace();
            }
         } while (sessionOTC == "" && System.nanoTime() - now < timeoutns);

      }
      return credentialAndPassword;
   }


   @Override
   public String getError() {
      // Null until a request method clears or sets it. It is an empty string after a call that
      // recorded no error.
      return error;
   }

   public String getFingerprint() {
      return fingerprint;
   }

   /**
    * Pinless users have no stored PIN to measure, so the policy otclength is used for them.
    * Example: otclength 6 gives 6, while a user whose PIN is four characters gives 4.
    */
   private int getNonOathUserPinLength(PINsafeUser user) {
      ConfigurationGroup pinGroup = ConfigurationStore.getSection("policy").registerGroup("pin");

      return (isPinless(user)) ? pinGroup.getLong("otclength").intValue() : user.getCredentials().b().length();
   }


   /**
    * Zero unless the OATH configuration requires a PIN and the user is not pinless; in that case
    * it is the stored PIN length, used to find the OTP. oathUserRequiresPin opens and closes its
    * own user record to read the PINLESS right.
    */
   public int getOathUserPinLength(PINsafeUser userData) {
      int pinLength = 0; // unless the following gives us a different number
      if (oathUserRequiresPin()) {
         StringTuple credentials = userData.getCredentials();
         pinLength = credentials.b().length();
      }
      return pinLength;
   }

   @Override
   public Hashtable<String, String> getThirdPartyReturn() {

      return thirdPartyChecker.getThirdPartyReturn();
   }

   /**
    * Get the users data.
    * 
    * @return The user
    */
   public PINsafeUser getUserData() {
      // Each call loads a fresh record that the caller closes, and every request method here does
      // so in a finally block. A missing mode and an unknown user set different error keys.
      if (_mode == null) {
         error = AGENT_ERROR_NO_USER_REPOSITORY;
         return null;
      }
      
      PINsafeUser userData = _mode.getUser(username);
      if (userData == null) {
         error = AGENT_ERROR_NO_USER_DATA;
         return null;
      }
      
      // The username is replaced by the record's own value, so later session lookups and checks on
      // this instance use the name as stored.
      username = userData.getUsername();
      return userData;
   }

   /**
    * Get the userId for this user.
    * @return the userId
    */
   public int getUserId() {
      return userId;
   }

   /**
    * Get the user's username.
    * @return the username
    */
   @Override
   public String getUsername() {
      return username;
   }

   @Override
   public ArrayList<String> getWarnings() {
      // Returns the warnings from the last policy check run through this instance.
      return policyChecker.getWarnings();
   }

   /**
    * Uses the channel of a delivered authentication session for the user, and DUAL when none has
    * been delivered.
    */
   public AuthenticationChannel guessChannel(String uname) {
      Session session = SessionQueue.getSessionByUsername(uname);
      AuthenticationChannel ch;
      if (sessionIsDelivered(session)) {
         ch = session.getDeliveryChannel();
      }
      else {
         ch = AuthenticationChannel.DUAL;
      }
      return ch;
   }

   /**
    * Decides between DUAL and TOKEN when the credential does not carry the multiple-SMS marker by
    * testing its tail against the user's current transport string. For a PIN user the tail must
    * decode to the stored PIN; for a pinless user it must equal the string. Strings are only
    * peeked here, so nothing is consumed.
    */
   private boolean isDualChannel(PINsafeUser userData, String credential) {
      // Work out if authentication was over dual or token channel
      if (CredentialUtility.hasMultpleSMSMarkerInCorrectPlace(credential)) {
         // DUAL channels identified in the index. 
         return true;
      }
      else {
         // Get the transport string for the current transport index, or index 0.
         String transportString;
         // A transport index of zero or less, including a negative value, peeks string 0.
         int transportIndex = userData.getTransportIndex();
         if (transportIndex > 0) {
            transportString = userData.peekTransportString(transportIndex);
         }
         else {
            transportString = userData.peekTransportString(0);
         }
         // If the user hasn't had a dual channel transport string, they don't have DUAL authentication
         if (transportString == null)
            return false;

         // Example: with transport string 'ABC123', a pinless credential 'pwABC123' matches by its
         // tail.
         if (isPinless(userData)) {
            // A pinless credential must end with the transport string.
            if (transportString != null && transportString.length() <= credential.length() && transportString
                  .equals(credential.substring(credential.length() - transportString.length()))) {
               return true;
            }
         }
         else {
            // Work out what PIN is used
            String userPIN = userData.getCredentials().b();

            // If the credential is shorter than the PIN then it can't be
            // the same one. Otherwise use the trailing part of the credential for checking.
            if (userPIN.length() > credential.length())
               return false;

            // Extract the OTC
            String otc = new String(credential).toUpperCase().substring(credential.length() - userPIN.length());

            // Attempt to extract the PIN from the transport string.
            String extractedPin = PinsafeCodec.decode(otc, new String(transportString).toUpperCase());

            // If the extracted PIN is the same as the users PIN, can assume dual.
            if (extractedPin.equals(userPIN)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns true only when the user's OATH token accepts the OTP cut from the credential. When
    * the OTP is rejected it tries auto-synchronisation and stores the new event count unless
    * autoSynchToken returns -99, but it still returns false, so the credential then goes on to the
    * dual and token checks. An OathException also gives false.
    */
   boolean isOathTokenAuthention(String credential, PINsafeUser user) {
      OathToken oathToken;

      oathToken = _mode.getOathTokenForUser(username);
      if (oathToken == null || oathToken.getOtpLength() > credential.length()) {
         // user has no token or the credential is too short for an OTC to be present
         return false;
      }

      // PINs are optional with tokens - if no PIN in use, CredentialUtility.extractOTPFromCombinedWithPotentialPasswordAtStartAndOrPINAtEnd() deals with this
      String OTP = CredentialUtility.extractOTPFromCombinedWithPotentialPasswordAtStartAndOrPINAtEnd(credential, getOathUserPinLength(user),
            oathToken.getOtpLength());

      try {
         if (!oathToken.otpValidForAuthentication(OTP)) {
            // -99 means the OTP could not be synchronised
            if (oathToken.autoSynchToken(OTP) != -99) {
               _mode.updateOathTokenEventCount(oathToken.getSerialNumber(), oathToken.getEventNumber());
               logger.info("Token autosynced for user " + username + ", to event " + oathToken.getEventNumber());
            }
            return false;
         }
         else {
            return true;
         }
      }
      catch (OathException e) {
         // probably a config error
         return false;
      }
   }

   @Override
   public boolean isPinless() {
      // Opens its own user record for the check, so an unknown user counts as not pinless.
      PINsafeUser userData = getUserData();
      boolean pinless = false;

      if (userData != null) {
         try {
            pinless = isPinless(userData);
         }
         finally {
            userData.close();
         }
      }
      return pinless;
   }

   private boolean isPinless(PINsafeUser userData) {
      return userData.getRights().contains(UserRight.PINLESS);
   }

   /**
    * Starts a normal authentication session and turns it into a claim: its session ID also becomes
    * the security string and is returned as the claim token, and the endpoint is stored on the
    * session. login accepts the claim only from an agent whose name equals that endpoint, ignoring
    * case, and removes the session after one attempt. A null session from sessionStart gives null
    * with its error kept, and for an unknown user the fake session is converted in the same way.
    */
   @Override
   public String claimSessionStartAndReturnClaim(String source, String endpoint, Hashtable<String, String> thirdPartyData) {

      // Make a session
      AuthenticationSession preAuthSession = sessionStart(source, thirdPartyData);
      if (preAuthSession == null) {
         return null;
      }

      // Sort out the fields that are switched into being a claim session
      preAuthSession.setSecurityString(preAuthSession.getSessionID());
      preAuthSession.setDeliveryChannel(AuthenticationChannel.CLAIM);
      preAuthSession.setEndpoint(endpoint);
      SessionQueue.updateSession(preAuthSession);

      // Send back the claim token - the SessionID is used
      // both as the claim token and as the session's security string
      return preAuthSession.getSessionID();
   }

   /**
    * Authenticate a credential.
    * 
    * @param password
    *           String that represents the PINsafe user's repository password
    *           (used for repository synchronization if it's enabled).
    * @param credential
    *           String that represents a PINsafe user's credential, this can
    *           either be an OTC, or a response to a security string index.
    * @param checkRepositoryPassword
    *           Controls whether the repositories password is checked
    * @return True if a correct OTC was provided, false otherwise.
    */
   @Override
   public boolean login(String source, boolean combined, String password, String credential, boolean checkRepositoryPassword, Hashtable<String, String> thirdPartyData) {
      // Both are cleared so that a failed login leaves no error or channel from an earlier call on
      // this instance.
      error = "";
      channel = null;

      PINsafeUser userData = null;
      AuthenticationChannel authChannel = null;
      boolean loginSuccessful = false;
      try {
         // Check the username is sensible
         userData = getUserData();
         if (userData == null) {
            // Not existing user
            error = AGENT_ERROR_NO_USER_DATA;
            return false;
         }
         else {
            
            // Unless the inbound rule is inboundnone, this waits up to the inbound timeout for a
            // ONETOUCH session and may replace the credential with the session OTC.
            String[] credentialAndPassword = getCredentialAndPasswordFromSession(credential, username, combined);

            // A password split off by the inbound step means the credential is no longer combined,
            // so the later password splits are skipped.
            if (!credentialAndPassword[1].isEmpty()) {
               password = credentialAndPassword[1];
               combined = false;
            }
            
            credential = credentialAndPassword[0];

            // This lookup can remove the user's session, and for OATH candidates can resync the
            // token, before any policy check runs.
            Tuple<AuthenticationChannel, String> channelAndSecurityString = getChannelAndSecurityString(userData, credential); 
            authChannel = channelAndSecurityString.a();
            // A missing channel or string fails at once and counts toward lockout through
            // LoginTries. The early return skips the shared failure step at the end, so the
            // attempt is counted only once.
            if (!channelAndSecurityStringValid(source, userData, channelAndSecurityString)) {
               incrementLockCountAndLockIfRequired(source, userData);
               return false;
            }
            else {
               // There is a channel and security string on the user record.

               logger.info("Processing user " + userData.getUsername() + " as channel " + authChannel);

               // Policy and agent channel rules run before any credential check. A refused channel
               // fails without the OTC being tested, but the attempt is still counted as a failed
               // login at the end.
               if (requestPassesServerPolicies(userData, authChannel)) {
                  if (AuthenticationChannel.CLAIM == authChannel) {
                     // Check that the claim is used by the agent that created the session;
                     // the endpoint is carried in the claim session.

                     final String endPoint = getEndPointFromSession(userData.getUsername());

                     // The claim token must equal the session ID that was stored as the security
                     // string, ignoring case, and the caller's agent name must match the stored
                     // endpoint.
                     if (credential.equalsIgnoreCase(channelAndSecurityString.b())) {
                        if (agentName.equalsIgnoreCase(endPoint)) {
                           loginSuccessful = checkThirdPartyAndLoginIfPassed(source, thirdPartyData, userData, authChannel, loginSuccessful);
                        }
                        else {
                           error = "CLAIM_NOT_VALID_FOR_AGENT";
                           logger.info(username + " CLAIM_NOT_VALID_FOR_AGENT " + agentName);
                        }
                     }
                     else {
                        error = "CLAIM_NOT_VALID";
                        logger.info(username + " CLAIM_NOT_VALID");
                     }

                     // Claims are single-use, so remove the session whatever the result.
                     SessionQueue.removeSession(username);
                  }
                  else {
                  // Get user's credential
                  String userPIN = userData.getCredentials().b();

                  // Pinless users may have a channel marker at the end of their
                  // credential; strip it before checking the OTC.
                  boolean pinless;
                  // Same per-channel pinless rule as in changePIN: the single channel asks
                  // AlwaysUsePinForSingleChannel, and other channels read the PINLESS right.
                  if (AuthenticationChannel.SINGLE == authChannel) {
                     pinless = !AlwaysUsePinForSingleChannel.userNeedsAPin(userData.getRights());
                  }
                  else {
                     pinless = userData.getRights().contains(UserRight.PINLESS);
                  }

                  if (pinless) {
                     // Example: the pinless DUAL credential 'ABCD-05' becomes 'ABCD' before it is
                     // compared with the security string.
                     if (AuthenticationChannel.DUAL == authChannel) {
                        // The "-" marker is only wanted when requesting security strings,
                        // not on a login, therefore we need to strip it.
                        if (CredentialUtility.hasMultpleSMSMarkerInCorrectPlace(credential)) {
                           credential = StringUtils.substringBefore(credential, "-");
                        }
                     }
                     else if (AuthenticationChannel.TOKEN == authChannel && CredentialUtility.hasMobileMarkerInCorrectPlace(credential)) {
                        // A pinless token credential may carry a mobile marker after a comma, and
                        // only the part before the comma is kept as the OTC.
                        credential = StringUtils.substringBefore(credential, ",");
                     }
                  }
                  if (!pinless && userPIN.length() == 0) {
                     error = AGENT_ERROR_NO_PIN;
                  }
                  else if (AuthenticationChannel.ONETOUCH == authChannel && MessageDispatcher.getInstance().getMode().equals("inboundconfirm")) {
                     // Strip anything after the confirm code
                     credential = StringUtils.substringBefore(credential, "-");

                     // In inboundconfirm mode a ONETOUCH login needs the configured confirm key
                     // and a passing password check instead of a decoded OTC.
                     if (credential.equals(MessageDispatcher.getInstance().getConfirmKey()) && checkPassword(userData, password, checkRepositoryPassword)) {
                        loginSuccessful = checkThirdPartyAndLoginIfPassed(source, thirdPartyData, userData, authChannel, loginSuccessful);
                     }
                     else {
                        error = AGENT_ERROR_BAD_CONFIRMATION_CODE;
                     }
                  }
                  else {
                     // OATH path: after any password is split off, the credential is the OTP,
                     // followed by the PIN when oathUserRequiresPin is true.
                     if (AuthenticationChannel.OATH == authChannel) {
                        final HotpToken token = (HotpToken) _mode.getOathTokenForUser(username);

                        if (null == token) {
                           loginSuccessful = false;
                           error = "ERROR_NO_HOTP_TOKEN_EXISTS_FOR_USER";
                        }
                        else {
                           if (combined) {
                              // The OTP and PIN lengths together tell the splitter how much of the
                              // credential is not password. Example: a 6-digit OTP and a 4-digit
                              // PIN give 10.
                              int lengthOfEverythingButPassword = token.getOtpLength() + getOathUserPinLength(userData);
                              Tuple<String, String> passwordCredential = CredentialUtility.
                                    getSeperatedPasswordAndCredential(credential, lengthOfEverythingButPassword);
                              password = passwordCredential.a();
                              credential = passwordCredential.b();
                              combined = false;
                           }

                           // get OTP from credential remembering that there may or may not be a PIN
                           // in any case the OTP should be the first N chars
                           String OTP = credential;
                           String PIN = "";
                           if (oathUserRequiresPin()) {
                              // With a PIN, the first otpLength characters are the OTP and the
                              // rest is the PIN. Example: OTP length 6 and credential '4821379012'
                              // give OTP '482137' and PIN '9012'.
                              OTP = credential.substring(0, token.getOtpLength());
                              PIN = credential.substring(token.getOtpLength(), credential.length());
                           }
                           try {
                              // A valid OTP updates the stored event count before the PIN,
                              // password and third-party checks run, so that update stands even if
                              // they fail.
                              if (token.otpValidForAuthentication(OTP)) {
                                 _mode.updateOathTokenEventCount(token.getSerialNumber(), token.getEventNumber());
                                 loginSuccessful = (!oathUserRequiresPin() || userData.getCredentials().b().equalsIgnoreCase(PIN))
                                       && checkPassword(userData, password, checkRepositoryPassword) && checkThirdPartyAndLoginIfPassed(source,
                                       thirdPartyData, userData, authChannel, loginSuccessful);
                              }
                              else if (token.autoSynchToken(OTP) != -99) {
                                 _mode.updateOathTokenEventCount(token.getSerialNumber(), token.getEventNumber());
                                 logger.info("Token autosynced for user " + userData.getUsername() + ", to event " + token.getEventNumber());
                                 loginSuccessful = false; // even though they autosynced, they don't get in yet
                              }
                              else {
                                 loginSuccessful = false;
                              }

                              // user is only allowed in here if they have the right PIN
                              if (oathUserRequiresPin() && !userData.getCredentials().b().equalsIgnoreCase(PIN)) {
                                 loginSuccessful = false;
                              }

                           }
                           catch (OathException e) {
                              loginSuccessful = false;
                              logger.warn("Token seed error for user " + userData.getUsername());
                           }
                        }
                     }
                     else {
                        // Dual channel or token channel check
                        // See (private) method:getChannelAndSecurityString( {@link #getChannelAndSecurityString(PINsafeUser, String)}) to find where
                        // the security string to be used for decryption is extracted
                        String securityString;
                        // securityString is the session or record string chosen earlier, and
                        // pinLength is the expected OTC length.
                        securityString = channelAndSecurityString.b();

                        int pinLength = getNonOathUserPinLength(userData);

                        // Works out how much of a combined credential belongs to the OTC and its
                        // markers, so the rest can be split off as the password. Token credentials
                        // add the mobile index length, and dual credentials add 3 when a '-xx'
                        // marker is present.
                        if (combined) {
                           int lengthOfEverythingButPassword = 0;

                           if (AuthenticationChannel.TOKEN == authChannel) {
                              lengthOfEverythingButPassword = CredentialUtility.getIndexLengthOfMobileCredential(credential) + pinLength;
                           }
                           else if (AuthenticationChannel.DUAL == authChannel) {
                              lengthOfEverythingButPassword = pinLength;
                              if (CredentialUtility.hasMultpleSMSMarkerInCorrectPlace(credential)) {
                                 lengthOfEverythingButPassword += 3; // the length of "-xx"
                              }
                           }
                           else if (AuthenticationChannel.SINGLE == authChannel || AuthenticationChannel.ONETOUCH == authChannel) {
                              lengthOfEverythingButPassword = pinLength;
                           }

                           Tuple<String, String> passwordCredential = CredentialUtility.
                                 getSeperatedPasswordAndCredential(credential, lengthOfEverythingButPassword);
                           password = passwordCredential.a();
                           credential = passwordCredential.b();
                           combined = false;
                        }

                        // After the split, anything beyond the OTC length is dropped, such as an
                        // index or marker suffix. Example: pinLength 4 and credential '7K2Q05'
                        // keep '7K2Q'.
                        if (pinLength < credential.length()) {
                           credential = credential.substring(0, pinLength);
                        }
                        String PIN = "";

                        // For a PIN user on the token channel, the stored PIN is encoded with the
                        // token string and compared with the OTC, instead of the OTC being
                        // decoded.
                        if (AuthenticationChannel.TOKEN == authChannel && !pinless) {
                           // if token was decoded with a PIN, the whole string must be exactly the PIN.
                           if (PinsafeCodec.encode(userPIN, securityString).equalsIgnoreCase(credential)) {
                              PIN = userPIN;
                           }
                        }
                        else {
                           // decode credential input for a user with a PIN on a DUAL or token channel
                           PIN = PinsafeCodec.decode(new String(credential).toUpperCase(), new String(securityString).toUpperCase());
                        }

                        // An empty PIN means there was no encode match or decode result, and this
                        // also catches pinless credentials that fail to decode. Otherwise success
                        // needs the password check plus the decoded PIN matching, or, for a
                        // pinless user, the credential equal to the security string.
                        if (PIN.length() == 0) {
                           error = AGENT_ERROR_BAD_OTC;

                        }
                        else {
                           // For pinless users the entered OTC needs to match the given security string exactly
                           if (checkPassword(userData, password, checkRepositoryPassword) && ((!pinless && userPIN.equals(PIN)) || (pinless && credential
                                 .equals(securityString)))) {
                              loginSuccessful = checkThirdPartyAndLoginIfPassed(source, thirdPartyData, userData, authChannel, loginSuccessful);
                           }
                        }
                     }
                  }
                  }
               }
            }
         }

         // Clean up
         if (false == loginSuccessful) {
            // Every failure that reaches this point, including policy refusals and claim
            // mismatches, logs a failed login and raises the lock count. Unlike the early-return
            // path, it does not call LoginTries.
            userData.addActivity(Activity.LOGIN_FAILED, source, null);
            userData.incLockCount();
         }

         return loginSuccessful;
      }
      finally {
         if (userData != null) {
            try {
               // Runs for success and failure alike. It may consume the transport string, send new
               // dual strings, or mark and regenerate token strings.
               sendDualChannelStringAndUpdateMobileClientIndexIfRequired(userData, authChannel, loginSuccessful);
            }
            finally {
               userData.close();
            }
         }
      }
   }

   /**
    * Re-provisions the user and sends the site ID after the provision policy and third-party
    * checks pass. A policy warning AGENT_WARN_SEND_PROVISION_AS_STRING turns the alert flag for
    * the send off.
    */
   public boolean manualProvision(String source, Hashtable<String, String> thirdPartyData) {
      PINsafeUser userData = null;
      PINsafePolicy.Result res;
      ArrayList<String> warnings;
      boolean alert = true;

      try {
         error = "";
         userData = getUserData();
         if (userData == null) {
            // Error done in getUserData()
            return false;
         }
         else {
            // Check provision policies
            res = policyChecker.checkProvisionCode(userData);
            if (res == PINsafePolicy.Result.ERROR) {
               error = policyChecker.getError();
               return false;
            }
            else if (res == PINsafePolicy.Result.WARN) {
               warnings = policyChecker.getWarnings();
               for (int c = 0; c < warnings.size(); c++) {
                  if (warnings.get(c).equals("AGENT_WARN_SEND_PROVISION_AS_STRING")) {
                     alert = false;
                  }
               }
            }

            if (!thirdPartyChecker.checkThirdParty(source, username, AuthenticationAction.PROVISION_CODE, thirdPartyData)) {
               error = thirdPartyChecker.getError();
               return false;
            }
            else {
               userData.reprovision();
               return MessageDispatcher.sendSiteId(userData, alert);
            }
         }
      }
      finally {
         if (userData != null) {
            userData.close();
         }
      }
   }

   /**
    * Combines the OATH configuration's PIN requirement with the user's PINLESS right, and reads a
    * user record through isPinless on each call.
    */
   public boolean oathUserRequiresPin() {
      return ConfigXmlOathManager.getInstance().requirePin() && !isPinless();
   }

   /**
    * Scans the warnings from the last policy check and stops at the first PIN change or PIN expiry
    * warning.
    */
   public boolean pinChangeWarning() {
      ArrayList<String> warnings = policyChecker.getWarnings();
      String warning;
      boolean warn = false;

      for (int c = 0; c < warnings.size() && !warn; c++) {
         warning = warnings.get(c);

         if ("AGENT_WARN_CHANGE_PIN".equals(warning) || "AGENT_WARN_PIN_EXPIRY".equals(warning)) {
            warn = true;
         }
      }
      return warn;
   }

   /**
    * Completes device provisioning after a third-party check. The user needs a pending
    * ProvisionSession whose code matches, except TEST_USER, who may use TEST_PROVISION_CODE when
    * no such session exists. A match assigns a short identity tied to the request fingerprint,
    * stores the push id and returns the identity. Every failure returns null.
    */
   @Override
   public String provision(String source, String code, String devicePlatformPushId, Hashtable<String, String> thirdPartyData, HttpServletRequest request) {
      PINsafeUser userData = null;
      try {
         error = "";
         userData = getUserData();
         if (userData == null) {
            // Error done in getUserData()
            return null;
         }

         if (!thirdPartyChecker.checkThirdParty(source, username, AuthenticationAction.PROVISION, thirdPartyData)) {
            error = thirdPartyChecker.getError();
            return null;
         }

         // Check that there is a provision session for the user
         Session session = SessionQueue.getSessionByUsername(userData.getUsername());
         // Without a session, or with a session of another kind, only TEST_USER may continue.
         if ((session == null || !(session instanceof ProvisionSession)) && !username.equalsIgnoreCase(TEST_USER)) {
            error = AGENT_ERROR_SESSION;
            // Only a ProvisionSession can be used here.
            // Without a ProvisionSession, the TEST_USER gets the default TEST_PROVISION_CODE.
         }

         else {

            String sessionCode;
            if (session instanceof ProvisionSession) {
               // The session is removed before the code is compared, so a single wrong code ends
               // this provisioning attempt.
               SessionQueue.removeSession(username);
               sessionCode = ((ProvisionSession) session).getProvisionCode();
            }
            else {
               sessionCode = TEST_PROVISION_CODE;
            }

            // Check that the code is correct
            if (!code.equals(sessionCode)) {
               // Bad code
            }
            else {
               // Generate a shortId, which must be an identifier for the
               // username
               String identity = IdGenerator.shortId(username);

               // Set the users identity
               userData.setIdentity(identity, fingerprint(request));

               // Activity log
               userData.addActivity(Activity.PROVISION, source, null);

               userData.setAttribute("platformandpushid", devicePlatformPushId);

               // Send back the identity so that future updates can be sent
               return identity;
            }
         }
      }
      finally {
         if (userData != null) {
            userData.close();
         }
      }

      return null;
   }

   /**
    * Re-provisions the user and, when sendUrlByTranport is set, sends a provision code. With the
    * warning AGENT_WARN_CLIENT_LOCAL_MODE it also generates 99 token strings seeded from the
    * provision code on the user's session, and sets an identity with an empty fingerprint.
    * Failures in that local step are only logged, and the call still returns true.
    */
   @Override
   public boolean quickProvision(String source, Hashtable<String, String> thirdPartyData, boolean sendUrlByTranport) {
      PINsafeUser userData = null;
      PINsafePolicy.Result res;
      ArrayList<String> warnings;
      boolean alert = true;
      boolean localMode = false;

      try {
         error = "";
         userData = getUserData();
         if (userData == null) {
            // Error done in getUserData()
            return false;
         }
         else {
            // Check provision policies
            res = policyChecker.checkProvisionCode(userData);
            if (res == PINsafePolicy.Result.ERROR) {
               error = policyChecker.getError();
               logger.warn("PROVISION_FAILURE " + error);
               return false;
            }
            else if (res == PINsafePolicy.Result.WARN) {
               warnings = policyChecker.getWarnings();
               for (int c = 0; c < warnings.size(); c++) {
                  if (warnings.get(c).equals("AGENT_WARN_SEND_PROVISION_AS_STRING")) {
                     alert = false;
                  }
                  else if (warnings.get(c).equals("AGENT_WARN_CLIENT_LOCAL_MODE")) {
                     localMode = true;
                  }
               }
            }

            if (!thirdPartyChecker.checkThirdParty(source, username, AuthenticationAction.PROVISION_CODE, thirdPartyData)) {
               error = thirdPartyChecker.getError();
               logger.warn("PROVISION_FAILURE " + error);
               return false;
            }
            else {
               userData.reprovision();

               if (sendUrlByTranport) {
                  if (!MessageDispatcher.sendProvisionCode(userData, alert)) {
                     return false;
                  }
                  else if (localMode) {
                     try {
                        // The cast expects sendProvisionCode to have left a ProvisionSession for
                        // the user. Any exception here is caught, logged as
                        // CANNOT_CREATE_LOCAL_STRINGS, and does not change the result.
                        ProvisionSession session = (ProvisionSession) SessionQueue.getSessionByUsername(username);
                        String provisionCode = session.getProvisionCode();
                        OathBasedSecurityStringsGenerator oathBasedSecurityStringsGenerator = new OathBasedSecurityStringsGenerator(provisionCode);
                        // 99 strings are generated, the same count that securityStrings and the
                        // shared final step use.
                        int num = 99;
                        String[] tokenStrings = oathBasedSecurityStringsGenerator.create(num, userData);
                        userData.setTokenStrings(tokenStrings);

                        String identity = IdGenerator.shortId(username); // Generate a shortId for the username  
                        userData.setIdentity(identity, ""); // Set the users identity
                        userData.addActivity(Activity.PROVISION, source, null); // Activity log
                        userData.setAttribute("platformandpushid", "");  // no push id to track here

                        logger.info("CREATED_LOCAL_STRINGS for user " + username);
                     }
                     catch (Exception e) {
                        logger.warn("CANNOT_CREATE_LOCAL_STRINGS for user " + username + " " + e.getLocalizedMessage());
                     }

                  }

               }

               return true;
            }
         }
      }
      finally {
         if (userData != null) {
            userData.close();
         }
      }
   }

   /**
    * With no agent or NAS set, every channel is allowed.
    */
   private boolean canUseMode(AuthenticationChannel authChannel) {
      if (agentName == null)
         return true;
      else if (isRadius)
         return RadiusManager.getInstance().canUseMode(agentName, authChannel);
      else
         return AgentManager.getInstance().canUseMode(agentName, authChannel);
   }

   /**
    * Runs the login policy first and the agent channel rule second, and stores the error key of
    * whichever refuses.
    */
   private boolean requestPassesServerPolicies(PINsafeUser userData, AuthenticationChannel authChannel) {
      // Check other policies
      if (policyChecker.checkLogin(userData, authChannel) == PINsafePolicy.Result.ERROR) {
         error = policyChecker.getError();
         return false;
      }

      // Check channel against available agent channels
      if (!canUseMode(authChannel)) {
         // Not allowed to authenticate using this channel
         error = AGENT_ERROR_AUTH_METHOD_UNSUPPORTED;
         return false;
      }

      return true;

   }

   /**
    * Reset a user's account.
    * 
    * @param source
    *           The source of this request
    * @param resetCode
    *           The reset code provided by the user
    * @return TRUE if the user's account was reset, FALSE otherwise
    */
   @Override
   public boolean reset(String source, String resetCode, boolean resetPassword, Hashtable<String, String> thirdPartyData) {
      // Resets the account after the reset policy and third-party checks pass and a ResetSession
      // is found. The session is removed as soon as it is found, before the code is compared, so a
      // wrong code ends it and raises the reset count. A correct code unlocks the account, logs a
      // self-reset and sends new credentials, with resetPassword passed on to
      // setAndSendCredentials.
      PINsafeUser userData = null;
      PINsafePolicy.Result res;
      ArrayList<String> warnings;

      try {
         error = "";
         userData = getUserData();
         if (userData == null) {
            return false;
         }

         // Check policies
         res = policyChecker.checkReset(userData);
         if (res == PINsafePolicy.Result.ERROR) {
            error = policyChecker.getError();
            return false;
         }
         else if (res == PINsafePolicy.Result.WARN) {
            warnings = policyChecker.getWarnings();
            for (int c = 0; c < warnings.size(); c++) {
               if (warnings.get(c).equals("AGENT_WARN_RESET_SENT_AS_SECURITY_STRING")) {
                  // do nothing
               }
            }
         }

         // Third-party
         if (!thirdPartyChecker.checkThirdParty(source, username, AuthenticationAction.RESET, thirdPartyData)) {
            error = thirdPartyChecker.getError();
            return false;
         }

         // Check the reset session
         Session session = SessionQueue.getSessionByUsername(userData.getUsername());
         if (session == null || !(session instanceof ResetSession)) {
            error = AGENT_ERROR_SESSION;
            return false;
         }
         else {
            SessionQueue.removeSession(username);
         }

         // Check the reset code
         if (resetCode.equals(((ResetSession) session).getResetCode())) {
            // Correct reset code
            userData.unlockAccount(source);

            // send pin, password or both depending on config and user.
            userData.addActivity(Activity.SELF_RESET, source, null);
            MessageDispatcher.setAndSendCredentials(userData, resetPassword);
            return true;

         }
         else {
            // Authentication failed
            userData.incResetCount();
            return false;
         }
      }
      finally {
         if (userData != null) {
            userData.close();
         }
      }
   }

   /**
    * Send a reset code to a user.
    * @return TRUE if the reset code was sent, FALSE otherwise
    */
   @Override
   public boolean resetCode(String source, Hashtable<String, String> thirdPartyData) {
      // Sends a reset code after the policy and third-party checks pass. The warning
      // AGENT_WARN_RESET_SENT_AS_SECURITY_STRING turns the alert flag off.
      PINsafeUser userData = null;
      PINsafePolicy.Result res;
      ArrayList<String> warnings;
      boolean alert = true;

      try {
         error = "";

         userData = getUserData();
         if (userData == null) {
            // Error done in getUserData()
            return false;
         }
         else {
            // Check reset code policies
            res = policyChecker.checkResetCode(userData);
            if (res == PINsafePolicy.Result.ERROR) {
               error = policyChecker.getError();
               return false;
            }
            else if (res == PINsafePolicy.Result.WARN) {
               warnings = policyChecker.getWarnings();
               for (int c = 0; c < warnings.size(); c++) {
                  if (warnings.get(c).equals("AGENT_WARN_RESET_SENT_AS_SECURITY_STRING")) {
                     alert = false;
                  }
               }
            }

            if (!thirdPartyChecker.checkThirdParty(source, username, AuthenticationAction.RESET_CODE, thirdPartyData)) {
               error = thirdPartyChecker.getError();
               return false;
            }
            else {
               return MessageDispatcher.sendResetCode(userData, alert);
            }
         }
      }
      finally {
         if (userData != null) {
            userData.close();
         }
      }
   }

   /**
    * Issues a fresh set of 99 token strings to a device, with ';' after each one, for example
    * 'S1;S2;...;S99;'. Every failure returns an empty string with error set.
    */
   @Override
   public String securityStrings(String source, Hashtable<String, String> thirdPartyData, HttpServletRequest request) {
      PINsafeUser userData = null;
      try {
         error = "";
         userData = getUserData();
         if (userData == null) {
            // Error done in getUserData()
            return "";
         }
         else {
            // Check if this is a new device
            String f = fingerprint(request);
            if (f == null) {
               return "";
            }

            // Compares against the fingerprint held by this instance. A mismatch is refused only
            // when header checking is enforced and a fingerprint exists; when the held fingerprint
            // is empty, the request's fingerprint is stored on the user record instead.
            if (AgentManager.getInstance().enforceHeaderChecking() && fingerprint.length() > 0 && !f.equals(fingerprint)) {
               error = FINGERPRINTS_DONT_MATCH;
               return "";
            }
            else {
               if (fingerprint.length() == 0) {
                  userData.setFingerprint(f);
               }
            }

            if (policyChecker.checkSecurityStrings(userData) == PINsafePolicy.Result.ERROR) {
               error = policyChecker.getError();
               return "";
            }
            else if (!thirdPartyChecker.checkThirdParty(source, username, AuthenticationAction.SECURITY_STRINGS, thirdPartyData)) {
               error = thirdPartyChecker.getError();
               return "";
            }
            else {
               // Create security strings
               int num = 99; // force full number of strings otherwise users might get low on strings over a digit limit
               String[] tokenStrings = Config.getSsg().create(num, userData);
               userData.setTokenStrings(tokenStrings);
               StringBuffer securityStrings = new StringBuffer();
               for (int i = 0; i < tokenStrings.length; i++) {
                  securityStrings.append(tokenStrings[i]);
                  securityStrings.append(';');
               }
               return securityStrings.toString();
            }
         }
      }
      finally {
         if (userData != null) {
            userData.close();
         }
      }
   }

   /**
    * Final step shared by login and changePIN. Unless on-demand authentication is on, a dual or
    * token attempt consumes the current transport string when it failed, then sends new strings
    * when policy passes. After a successful token login the string at tokenIndex is read to record
    * its use, and in local mode an exhausted supply is regenerated.
    */
   private void sendDualChannelStringAndUpdateMobileClientIndexIfRequired(PINsafeUser userData, AuthenticationChannel authChannel, boolean authenticationSucceeded) {

      if (userData == null) {
         return; // Don't attempt to clear if there was no user
      }

      if (!MessageDispatcher.onDemandAuthentication() && (authChannel == AuthenticationChannel.DUAL || authChannel == AuthenticationChannel.TOKEN)) {
         // If the login failed - consume the current transport string
         if (!authenticationSucceeded) {
            // get the index for this connection
            int index = userData.getTransportIndex();
            if (index >= 0) {
               // The returned string is ignored, because the call is made only to use up the
               // transport string at the current index.
               userData.getTransportString(index);
            }
         }

         // Send a new DUAL security string
         if (policyChecker.checkSendSecurityString(userData) == PINsafePolicy.Result.PASS) {
            MessageDispatcher.sendSecurityStrings(userData);
         }
      }

      if (authChannel == AuthenticationChannel.TOKEN && authenticationSucceeded) {
         // Make sure we update last used index for next time
         String securityString = userData.getTokenString(tokenIndex);

         // IF all security strings are now used up, and it is configured, get 
         // more security strings based on the last OTC used to log in with
         if (userData.getUnusedTokenStrings() == 0 && ProvisionEnabled.isLocalMode()) {
            // The new set of strings is seeded with the token string that was just used to log in.
            OathBasedSecurityStringsGenerator oathBasedSecurityStringsGenerator = new OathBasedSecurityStringsGenerator(
                  securityString);
            int num = 99; // force full number of strings otherwise users might get low on strings over a digit limit
            String[] tokenStrings = oathBasedSecurityStringsGenerator.create(num, userData);
            userData.setTokenStrings(tokenStrings);
            userData.addActivity(Activity.PROVISION, "", null); // Activity log - no source available here
            logger.warn("CREATE_LOCAL_STRINGS for user " + username);
         }
      }


   }

   /**
    * Only authentication sessions that have been delivered count, and provision and reset sessions
    * are ignored.
    */
   private boolean sessionIsDelivered(Session session) {
      return session != null && session instanceof AuthenticationSession && session.isDelivered();
   }
   
   @Override
   public AuthenticationSession sessionStart(String source, Hashtable<String, String> thirdPartyData) {
      return sessionStart(source,  thirdPartyData, false);
   }

   @Override
   public AuthenticationSession pinpadSessionStart(String source, Hashtable<String, String> thirdPartyData) {
      return sessionStart(source,  thirdPartyData, true);
   }

   
   /**
    * For an unknown user a fake session is returned instead of null, while error still holds the
    * key set by getUserData. A known user must pass the session-start policy and the third-party
    * check, and pinpad selects which kind of session is created.
    */
   private AuthenticationSession sessionStart(String source, Hashtable<String, String> thirdPartyData, boolean pinpad) {
      PINsafeUser userData = null;
      try {
         error = "";
         AuthenticationSession sesh = null;
         // Check the username is sensible
         userData = getUserData();
         if (userData == null) {
            // Unknown user: hand out a fake session
            sesh = SessionQueue.createFakeSession(username);
         }
         else {
            if (policyChecker.checkSessionStart(userData) == PINsafePolicy.Result.ERROR) {
               error = policyChecker.getError();
               return null;
            }
            else if (!thirdPartyChecker.checkThirdParty(source, username, AuthenticationAction.SESSION_START, thirdPartyData)) {
               error = thirdPartyChecker.getError();
               return null;
            }
            else {
               
               if (!pinpad) {
                  sesh = SessionQueue.createAuthenticationSession(username, userData);
               }
               else {
                  sesh = SessionQueue.createPinpadAuthenticationSession(username, userData);
               }
               
            }
         }

         // Session creation can still return null, which is reported as AGENT_ERROR_SESSION.
         if (sesh == null) {
            error = AGENT_ERROR_SESSION;
            return null;
         }
         return sesh;
      }
      finally {
         if (userData != null) {
            userData.close();
         }
      }
   }

   @Override
   public void setAgent(String name) {
      agentName = name;
      isRadius = false;
   }

   /**
    * Marks the caller as a RADIUS NAS, so channel and username-attribute lookups go to the RADIUS
    * manager.
    */
   public void setNas(String name) {
      agentName = name;
      isRadius = true;
   }

   /**
    * Returns the current transport index as two digits; for example 7 becomes '07'. An unknown
    * user gets a mock index from Utility.getMockIndex, formatted the same way. A negative index or
    * a third-party refusal gives an empty string.
    */
   @Override
   public String transportIndex(String source, Hashtable<String, String> thirdPartyData) {

      PINsafeUser userData = null;
      try {
         error = "";
         userData = getUserData();
         if (userData == null) {
            // Error done in getUserData()
            return String.format("%02d", Utility.getMockIndex(username));
         }
         else {
            // Third-party
            if (!thirdPartyChecker.checkThirdParty(source, username, AuthenticationAction.TRANSPORT_INDEX, thirdPartyData)) {
               error = thirdPartyChecker.getError();
               return "";
            }
            else {
               int index = userData.getTransportIndex();
               if (index >= 0) {
                  return String.format("%02d", index);
               }
               else {
                  return "";
               }
            }
         }
      }
      finally {
         if (userData != null) {
            userData.close();
         }
      }
   }

   /**
    * Checks an OCRA response with the user's OATH token after setting the configured OCRA suite on
    * it. A missing token or an OathException gives false, and no lock count or activity is
    * recorded here.
    */
   @Override
   public boolean verifyOcraResponse(String challenge, String response) {
      OathToken token;

      token = _mode.getOathTokenForUser(username);
      if (token == null) {
         return false;
      }
      token.setOcraSuite(ConfigXmlOathManager.getInstance().getOcraSuite());

      boolean result;
      try {
         result = token.responseValidForChallenge(challenge, response);
      }
      catch (OathException e) {
         logger.warn("OCRA_EXCEPTION " + e.getMessage());
         result = false;
      }

      return result;
   }

   /**
    * The mode captured by the constructors. When it is null, getUserData reports
    * AGENT_ERROR_NO_USER_REPOSITORY.
    */
   protected Mode _mode = null;

}
