/*
 * Authenticates RADIUS access requests against the PINsafe user store. authenticate() resolves the
 * user, optionally by alternate username attributes. If the user is not local, it falls back to a
 * password check in a non-user repository. Otherwise it dispatches to a PAP, push, CHAP/MSCHAP,
 * EAP-MD5, EAP-MSCHAPv2 or LEAP handler, chosen by the NAS settings and the request attributes.
 * The inner CredentialData builds the expected credential from a delivered session, a dual-channel
 * transport string, an OATH token or a token string, and the handlers compare it with the client's
 * response. PAP challenge-response carries the first-stage password and client IP to the second
 * request in the RADIUS state object. Failures raise the lock count and record activity; for a
 * local user, a normal return may append vendor group attributes.
 */
package com.dalrevel.pinsafe.server.radius;

import com.dalrevel.pinsafe.server.agent.AuthenticationAction;
import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.audit.AuditLogger;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.oath.ConfigXmlOathManager;
import com.dalrevel.pinsafe.server.oath.token.OathException;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.oath.token.TotpToken;
import com.dalrevel.pinsafe.server.policy.AlwaysUsePinForSingleChannel;
import com.dalrevel.pinsafe.server.policy.PINsafePolicy;
import com.dalrevel.pinsafe.server.policy.PolicyChecker;
import com.dalrevel.pinsafe.server.radius.mschap.EAPMSChapChallenge;
import com.dalrevel.pinsafe.server.radius.mschap.EAPMSChapFinal;
import com.dalrevel.pinsafe.server.radius.mschap.EAPMSChapPacket;
import com.dalrevel.pinsafe.server.radius.mschap.EAPMSChapResponse;
import com.dalrevel.pinsafe.server.radius.mschap.EAPMSChapStatus;
import com.dalrevel.pinsafe.server.radius.mschap.EAPMSChapSuccess;
import com.dalrevel.pinsafe.server.radius.vendor.Vendor;
import com.dalrevel.pinsafe.server.session.AuthenticationSession;
import com.dalrevel.pinsafe.server.session.DCOnDemandSender;
import com.dalrevel.pinsafe.server.session.Session;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.session.TCOnDemandSender;
import com.dalrevel.pinsafe.server.thirdparty.ThirdPartyChecker;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.server.utility.CredentialUtility;
import com.dalrevel.pinsafe.server.utility.PinsafeCodec;
import com.dalrevel.utility.StringDecode;
import com.dalrevel.utility.tuple.StringTuple;
import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AttributeName;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPInfo;
import com.calvilin.radserver3.EAPPacket;
import com.calvilin.radserver3.LogImpl;
import com.calvilin.radserver3.NAS;
import com.calvilin.radserver3.RADIUSServerException;
import com.calvilin.radserver3.dictionary.DefaultDictionary;
import com.calvilin.radserver3.eap.EAPMD5Auth;
import com.calvilin.radserver3.eap.EAPMD5State;
import com.calvilin.radserver3.module.LEAP;
import com.calvilin.radserver3.radutil.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.NDC;

/**
 * This class handles the authentication requirements according to the user and
 * groups information received from the RADIUS server.
 * <p>
 * 
 * It handles authentication for various different types of RADIUS
 * authentication: PAP, CHAP, MSCHAP.
 * 
 * <p>
 * Specifically, this class can be configured as the recipient of the
 * authenticate() method in the access server.
 */

public class RadiusAccess extends AccessImpl {
  
  /**
   * One parsed line of the challenges file: a group name, the challenge text to send, and an
   * optional send-message override. The override is null when the line gave no flag or gave a flag
   * other than 0 or 1, and null means the per-NAS auto-send setting is kept.
   */
  private static class ChallengeBehaviour {
    private final String group;
    private final String challenge;
    private final Boolean sendMessage;
    
    ChallengeBehaviour(String group, String challenge, Boolean sendMessage) {
      this.group = group;
      this.challenge = challenge;
      this.sendMessage = sendMessage;
    }
    
    String getChallenge() {
      return challenge;
    }
    
    Boolean isSendMessage() {
      return sendMessage;
    }
    
    /**
     * A null group list matches no entry, not even the default one. An entry with a null or empty
     * group matches any non-null list, and any other entry needs exact membership. The PAP
     * challenge loop stops at the first match, so a default line placed early in the file hides
     * every group line after it.
     */
    boolean matches(List<String> groups) {
      // If no groups supplied, no match
      if (groups == null) { return false; }
      
      // Default matcher
      if (group == null || "".equals(group)) { return true; }
      
      // Normal matcher
      return groups.contains(group);
    }
  }

  /**
   * Holds the channel, the expected credential string and the string index for one authentication
   * attempt. It is an inner, non-static class because setData reads the enclosing instance's
   * dualChannelGroup. Instances come only from getPreferredCredentials or getAlternateCredentials,
   * so the fields are always filled by setData before use.
   */
  private class CredentialData {

    private AuthenticationChannel channel;
    private String credentialString;
    /**
     * Index of the transport or token string that was used. It stays 0 when the credential came
     * from a delivered session. It can keep a negative value from the dual branch when a later
     * branch supplies the string instead.
     */
    private int stringIndex;

    public AuthenticationChannel getChannel() {
      return channel;
    }

    /**
     * The CHAP, MSCHAP, EAP-MD5 and LEAP comparisons are given these UTF-8 bytes, so the encoding
     * must match what the client hashes.
     */
    public byte[] getCredentialBytes() throws UnsupportedEncodingException {
      return credentialString.getBytes("UTF-8");
    }

    public String getCredentialString() {
      return credentialString;
    }

    /**
     * Builds the password followed by the PIN-encoded security string, or by the raw security
     * string when the user is pinless. It then appends an index suffix. For example, password
     * "pw", pinless, string "ABCD" and a dual index of 3 give "pwABCD-03".
     */
    private void getCredentialString(boolean pinless, StringTuple userCredentials, String securityString) {
      
      String userPassword = userCredentials.a();
      String userPIN = userCredentials.b();
      
      String userCombined;
      if (!pinless) {
        userCombined = userPassword + PinsafeCodec.encode(userPIN, securityString);
      } else {
        userCombined = userPassword + securityString;
      }
      // TOKEN credentials always get a two-digit index with no dash (index 7 gives "07"). Other
      // channels get "-NN" only when the index is above zero, so index 0 adds nothing. The CHAP
      // and EAP-MD5 retries rely on this when they append "00" for index 0.
      if ( channel == AuthenticationChannel.TOKEN) {
        userCombined += String.format("%02d", stringIndex);
      } else if (stringIndex > 0) {
        userCombined += String.format("-%02d", stringIndex);
      } 
      credentialString = userCombined;
    }
    
    /**
     * Builds an OATH credential as the OTP at the given offset from the token's current position,
     * followed by the PIN. The PIN is added only when the OATH settings require one and the user
     * is not pinless. The stored password is not included here, unlike getCredentialString, and
     * stringIndex is left untouched.
     */
    private void getOathCredentialString(boolean pinless, StringTuple userCredentials, String username, int offset) {

      String userPIN = userCredentials.b();

      OathToken token = ModeManager.getMode().getOathTokenForUser(username);
      String securityString = "";
      try {
        securityString = token.getOffsetOtp(offset);
      } catch (OathException oe) {
        // Set security string to an OTP that will never match
        securityString = "999999";
      } catch (NullPointerException npe) {
        // Set security string to an OTP that will never match
        // This is normally caused by there being no OATH token
        securityString = "999999";
      }
      
      boolean appendPin = ConfigXmlOathManager.getInstance().requirePin() && !pinless;
      String userCombined;
      
      if (appendPin) { 
        userCombined = securityString.concat(userPIN);
      } else {
        userCombined = securityString;
      }
      credentialString = userCombined;
    }
    
    public int getStringIndex() {
      return stringIndex;
    }
    
    /*
     * These methods are simple containers for retrieving either the preferred
     * credentials, or alternate credentials. They call a unified
     * setData method.
     */
    
    public void setAlternateCredentials(boolean pinless, String username, PINsafeUser userData, Set<UserRight> userRights, AuthenticationChannel channel) throws AccessRejectException {
      setData(pinless, username, userData, userRights, channel);
    }

    /**
     * Chooses the security string source. An already delivered AuthenticationSession comes first;
     * otherwise the dual transport string, then OATH, then the token string. With a null
     * inputChannel, each later source is tried only while no string has been found. With an
     * explicit channel, only that channel's branch can run. The channel field ends on the last
     * branch entered, and if no string results the request is rejected.
     */
    private void setData(boolean pinless, String username, PINsafeUser userData, Set<UserRight> userRights, 
        AuthenticationChannel inputChannel) throws AccessRejectException {
      
      Session session = null;
      session = SessionQueue.getSessionByUsername(username);
      String securityString = null;
      boolean sessionIsPinless = pinless;
      
      // The delivered session is removed from the queue as soon as it is read, so its security
      // string serves one attempt. A second request for the same user falls through to the stored
      // strings.
      if (session != null && ((session instanceof AuthenticationSession) && session.isDelivered())) {
        channel = session.getDeliveryChannel();
        securityString = ((AuthenticationSession) session).getSecurityString();
        SessionQueue.removeSession(username);
        
        // A single-channel delivery overrides the pinless right when the policy says the user
        // needs a PIN, so the PIN-encoded form is built instead.
        if (channel == AuthenticationChannel.SINGLE && AlwaysUsePinForSingleChannel.userNeedsAPin(userRights)) {
          sessionIsPinless = false;
        }
        
      } else {
        // Dual-channel strings from the user record are used only when on-demand dual
        // authentication is off. In that mode the string arrives through a session instead. A
        // negative transport index leaves securityString null, so the OATH and token branches can
        // still take over.
        if ((inputChannel == null || inputChannel == AuthenticationChannel.DUAL) && 
             userRights.contains(UserRight.DUAL) && !dualChannelGroup.getBoolean("ondemand")) {
          channel = AuthenticationChannel.DUAL;
          stringIndex = userData.getTransportIndex();
          if (stringIndex >= 0) {
            securityString = userData.getTransportString(stringIndex);
          }
        }
        // The OTP fetched here only shows that an OATH token exists and produces a value. The
        // credential itself is rebuilt below by getOathCredentialString at offset -1, which does
        // not use this value.
        if (((securityString == null && inputChannel == null) || inputChannel == AuthenticationChannel.OATH) &&
            userRights.contains(UserRight.OATH)) { 
          
          channel = AuthenticationChannel.OATH;
          try {
            OathToken token = ModeManager.getMode().getOathTokenForUser(username);
            if (token != null) {
              securityString = token.getNextOtp();
            }
          } catch (OathException e) {
            securityString = null;
          }
        } 
        if (((securityString == null && inputChannel == null) ||
             inputChannel == AuthenticationChannel.TOKEN) && userRights.contains(UserRight.SWIVLET)) {
          channel = AuthenticationChannel.TOKEN;
          stringIndex = userData.getTokenIndex();
          if (stringIndex >= 0) {
            securityString = userData.getTokenString(stringIndex);
          }
        }
      }
      
      // Reached when no source produced a string, for example a user whose only right is DUAL with
      // on-demand enabled and no delivered session.
      if (securityString == null) {
        throw new AccessRejectException ("AGENT_ERROR_NO_SECURITY_STRINGS");
      }

      StringTuple userCredentials = userData.getCredentials();
      if (this.channel == AuthenticationChannel.OATH) {
       
        getOathCredentialString(sessionIsPinless, userCredentials, username, -1);
      } else {
        getCredentialString(sessionIsPinless, userCredentials, securityString);
      }
    }
    
    /**
     * A null input channel lets setData fall through every source in order: session, dual, OATH,
     * then token.
     */
    public void setPreferredCredentials(boolean pinless, String username, PINsafeUser userData, Set<UserRight> userRights) throws AccessRejectException {
      setData(pinless, username, userData, userRights, null);
    }
  }
  
  /**
   * Return a list of all the contents of the radius-challenges.txt file.
   * 
   * @return a list of ChallengeBehaviour objects; never null
   */
  private static synchronized List<ChallengeBehaviour> getChallenges() {
    
    // Loads the file once and caches the list in the static field, under the class lock. A missing
    // file or a read error still leaves a (possibly partial) cached list, and nothing in this
    // class resets it. Each line is "group,challenge[,flag]": "staff, Enter code ,1" gives group
    // "staff", challenge "Enter code" and sendMessage TRUE. Lines without a comma are skipped.
    if (_challenges == null) {
      _challenges = new LinkedList<ChallengeBehaviour>();
      
      // Read group list
      String listPath = PathStore.getPath(PathStore.Paths.ConfigurationPath) + GROUP_LIST_FILE;
      File listFile = new File(listPath);
      
      if (listFile.exists()) {
        BufferedReader reader = null;
        String line;
        
        try {
          reader = new BufferedReader(new FileReader(listFile));
          
          while ((line = reader.readLine()) != null) {
            int sepPos = line.indexOf(',');
            if (0 <= sepPos && sepPos < line.length()) {
              String group = line.substring(0, sepPos).trim();
              String challenge = line.substring(sepPos + 1).trim();
              
              // See if it has the optional send message field
              sepPos = challenge.lastIndexOf(',');
              Boolean sendMessage = null;
              // The check requires the comma after position 0, so a remainder that starts with a
              // comma keeps that comma in the challenge text.
              if (0 < sepPos && sepPos < challenge.length()) {
                String sSendMessage = challenge.substring(sepPos + 1).trim();
                challenge = challenge.substring(0, sepPos).trim();
                
                if ("0".equals(sSendMessage)) {
                  sendMessage = Boolean.FALSE;
                } else if ("1".equals(sSendMessage)) {
                  sendMessage = Boolean.TRUE;
                }
              }
              _challenges.add(new ChallengeBehaviour(group, challenge, sendMessage));
            }
          }
        } catch (IOException e) {
          // Entries read before the I/O error stay in the cached list.
          LOGGER.error(RADIUS_GROUP_LIST_ERROR, e);
        } finally {
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e) {
              LOGGER.error(RADIUS_GROUP_LIST_ERROR, e);
            }
          }
        }
      }
    }
    
    return _challenges;
  }
  
  private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(RadiusAccess.class);

  /**
   * Index key passed to setStateObject, together with an empty byte array, when EAP-MSCHAPv2
   * accepts a response.
   */
  private static final byte MSCHAP_STATUS_INDEX = -1;
  
  /**
   * Reply-Message text used when the challenges file gives no matching entry.
   */
  private static final String  DEFAULT_CHALLENGE = "One-Time Code";
  private static final String GROUP_LIST_FILE = "radius-challenges.txt";
  private static final String RADIUS_GROUP_LIST_ERROR = "RADIUS_GROUP_LIST_ERROR";
  
  /**
   * Shared by every instance and written only inside the synchronized getChallenges.
   */
  private static List<ChallengeBehaviour> _challenges = null;
  
  /**
   * Dual-channel settings: "ondemand" switches off stored transport strings in setData, and
   * together with "messageondemand" picks how PAP challenges send strings.
   */
  private final ConfigurationGroup dualChannelGroup;
  /**
   * Supplies "otclength", used as the PIN length in changePIN for pinless users.
   */
  private final ConfigurationGroup pinGroup;
  /**
   * Supplies "radiusgroups" and "radiusgroupword", which control the vendor group attributes added
   * after a local user's handler returns.
   */
  private final ConfigurationGroup radiusGroup;


  /*
   * constructor
   */

  /**
   * Default<br>
   * Constructs an instance of RadiusAccess.
   * 
   */
  public RadiusAccess() {
    // The three configuration groups are looked up once per instance here and read on each
    // request.
    radiusGroup = ConfigurationStore.getSection("radius").registerGroup("server");
    dualChannelGroup = ConfigurationStore.getSection("server").registerGroup("dualchannel");
    pinGroup = ConfigurationStore.getSection("policy").registerGroup("pin");
  }
  
  /**
   * Return true only if null passwords are allowed and are valid.
   */
  private boolean nullPasswordValid(RadiusManager radMgr, String nasID) {
    // True when challenge-response is on for the NAS and its first stage does not need a password.
    // authenticate uses this to send requests without User-Password to PAP rather than CHAP, and
    // the first-stage password check uses it to accept an empty password.
    return radMgr.challengeResponse(nasID) && !radMgr.challengeResponseRequiresPassword(nasID);
  }

  /*
   * authenticate
   */

  /**
   * Authenticates the user.
   * <p>
   * 
   * @param radAuth
   *          the RADIUS AuthInfo object. This is essentially a bean between the
   *          session and the network transaction. On return, the
   *          <code>access</code> field set defines if the user in question has
   *          been authenticated, and the <code>reason</code> field should be
   *          set to the reason. <p>
   * 
   * @exception AccessRejectException
   *              thrown to indicate that the user can't be authenticated.
   * @exception AccessDropException
   *              thrown to indicate that the session should be dropped.
   */
  public void authenticate(AuthInfo radAuth) throws AccessRejectException, AccessDropException {
    // Starts empty rather than null so the reject handler can log it even when the request fails
    // before the name is read.
    String username = "";
    PINsafeUser userData = null;  // Initialized later
    RadiusManager radMgr = RadiusManager.getInstance();
    // Computed before the try block because the reject handler checks it to decide whether to
    // attach MSCHAP failure attributes.
    int msChap = radAuth.testForMSCHAP();

    try {
      // push the nas address onto the ndc so that it get logged with every log entry.
      NAS nas = radAuth.getNAS();
      // The NAS address and identifier are pushed onto the log4j nested diagnostic context so
      // every log line for this request carries them. The finally block clears the context.
      NDC.push(nas.NAS_Address);
      String nasID = nas.NASIdentifier;
      NDC.push(nasID);
      AttributeList inList = radAuth.getRequestAttributeList();
      username = radAuth.getUserName();

      if(username == null || username.length() == 0) {
        throw new AccessRejectException("LOG_NO_USERNAME_SUPPLIED");
      }

      // Find user data
      LocalAuth auth = LocalAuth.authForUser(username);
      // Alternate username attributes are tried only when the NAS allows them and has a non-empty
      // attribute set configured. Otherwise a miss goes straight to the non-user path.
      if (auth == null) {
        Set<String> attrs = null;
        boolean allowAltUsernames = radMgr.allowAltUsernames(nasID);
        if (allowAltUsernames) {
          attrs = radMgr.getAlternateUsernames(nasID);
          if (attrs == null || attrs.size() == 0) {
            allowAltUsernames = false;
            }
          }
        if (allowAltUsernames) {
          auth = LocalAuth.authForUserByAttributes(username, attrs);
        }
      }

      
      // A found LocalAuth whose user data cannot be loaded rejects with that LocalAuth's own
      // error, instead of trying the non-user repository.
      if (auth != null) {
        auth.setNas(nasID);
        if ((userData = auth.getUserData()) == null) {
          throw new AccessRejectException(auth.getError());
        }
      }
      
      // Users absent from the main store can still log in with just their repository password, if
      // the NAS allows non-users.
      if (userData == null) {
        // User is not on this repository
        if (!radMgr.allownonusers(nasID)) { throw new AccessRejectException("LOG_USER_NOT_FOUND"); }

        // Check non-user repository
        RepositoryManager rm = RepositoryManager.getInstance();
        RepositoryServer nonUserServer = rm.getNonUserServer();
        int slashIndex = username.indexOf('\\');
        String fullUsername = username;

        // Look for domain chars and attempt to locate server
        if (0 <= slashIndex && slashIndex < (username.length() - 1)) {
          username = username.substring(slashIndex + 1);

          if (slashIndex > 0) {
            String domain = fullUsername.substring(0, slashIndex);
            RepositoryServer altServer = rm.getServerForDomain(domain);

            if (altServer != null) {
              nonUserServer = altServer;
            }
          }
        }
        if (nonUserServer == null) { throw new AccessRejectException("LOG_USER_NOT_FOUND"); }

        // Check non-user repository
        try {
          ReadOnlyRepository rs = nonUserServer.getRepository();
          // The decoded User-Password is trimmed and its pound sign fixed before UTF-8 conversion,
          // matching the PAP and push paths.
          String radiusPassword = new String(radAuth.trim(StringDecode.fixPoundSign(radAuth.getDecodedUserPassword())), "UTF-8");
          String usernameAttr = rs.getUserAttribute();
          String repUsernameAttr = RadiusManager.getInstance().getUsernameForRepository(nasID);
          // Maps the request name through the repository's user attribute to the attribute the NAS
          // asks for. Only the first returned value is used for the password check.
          String[] repUsername = rs.getAttribute(usernameAttr, username, repUsernameAttr);

          if (repUsername == null || repUsername.length == 0) { throw new AccessRejectException("NON_USER_UNKNOWN_USER"); }

          if (!rs.checkPassword(repUsername[0], radiusPassword)) { throw new AccessRejectException("NON_USER_PASSWORD_FAIL"); }

          // Return successful login
          radAuth.setAccessAccept();
          LOGGER.info("LOG_LOGIN_NON_USER_PASS", username);
        } catch (RepositoryException e) {
          throw new AccessRejectException(e.getMessage());
        }
      } else {
        // The user is on the main PINsafe repository
        username = userData.getUsername();
        Set<UserRight> userRights = userData.getRights();
        // If the user can't using the agent, don't let them authenticate.
        if (!userData.canUseAgent(radMgr.getAgentGroup(nasID))) { throw new AccessRejectException("AGENT_ERROR_USER_NOT_IN_GROUP"); }

        // The channel LocalAuth guesses for this user must be one the NAS permits; otherwise the
        // request is rejected before any credential is built.
        if (!radMgr.canUseMode(nasID, auth.guessChannel(username))) {
          throw new AccessRejectException("AGENT_ERROR_AUTH_METHOD_UNSUPPORTED");
        }

        boolean pinless = userRights.contains(UserRight.PINLESS);
        
        EAPInfo eapInfo = radAuth.getEAP();
        if (eapInfo != null) {
          // Check if EAP is allowed
          if (!radMgr.doesAgentUseEAP(nasID)) { throw new AccessRejectException("AGENT_ERROR_METHOD_UNSUPPORTED"); }
          
          // A start packet already answered by the EAP layer ends this request here, so no handler
          // runs and no group attributes are added.
          if (eapInfo.handleStartPacket(null)) { return; }

          // determine the Access method based on the settings
          int authType = radMgr.getAgentAuthType(nasID);
          // The method comes from the NAS configuration, not from the packet. The case labels are
          // EAP method type numbers, as noted on each case, and any unlisted type is rejected.
          switch (authType) {
            case 13: // EAP-TLS
              LOGGER.info("RADIUS_TLS");
              authenticateEAPTLS(pinless, radAuth, username, userData, userRights, eapInfo);
              break;
            case 21: // EAP-TTLS
              LOGGER.info("RADIUS_TTLS");
              authenticateEAPTTLS(pinless, radAuth, username, userData, userRights, eapInfo);
              break;
            case 17: // LEAP
              LOGGER.info("RADIUS_LEAP");
              authenticateLEAP(pinless, radAuth, username, userData, userRights, eapInfo);
              break;
            case 25: // PEAP
              LOGGER.info("RADIUS_PEAP");
              authenticatePEAP(pinless, radAuth, username, userData, userRights, eapInfo);
              break;
            case 4: // EAP-MD5
              LOGGER.info("RADIUS_EAP_MD5");
              authenticateEAPMD5(pinless, radAuth, username, userData, userRights, eapInfo);
              break;
            case EAPMSChapPacket.TYPE_EAP_MSCHAP_V2: // EAP-MSCHAPv2
              LOGGER.info("RADIUS_EAP_MSCHAP_V2");
              authenticateEAPMSChap(pinless, radAuth, username, userData, userRights, eapInfo);
              break;
            default:
              LOGGER.info("RADIUS_EAP_OTHER", authType);
              throw new AccessRejectException("AGENT_ERROR_METHOD_UNSUPPORTED");
          }
        } else {
          // Non-EAP

          // Without a User-Password attribute (2), and unless null passwords
          // are valid, use CHAP or MSCHAP.
          if (!inList.exists(2) && !nullPasswordValid(radMgr, nasID)) {
            if (inList.exists(3)) { // CHAP-Password
              // CHAP authentication
              LOGGER.info("RADIUS_CHAP");
              authenticateCHAP(pinless, radAuth, username, userData, userRights, false);
            } else {
              // MSCHAP errors are not supported
              if (msChap == 3) { throw new AccessRejectException("AGENT_ERROR_METHOD_UNSUPPORTED"); }

              if (msChap == 1) {
                LOGGER.info("RADIUS_MSCHAPV1");
              } else {
                LOGGER.info("RADIUS_MSCHAPV2");
              }
              authenticateCHAP(pinless, radAuth, username, userData, userRights, true);
            }
          }
          else {
            // One Touch
            //
            // If one touch is selected, this method will block until a response has been
            // received from the user's mobile device
            //
            if (radMgr.isOneTouchEnabled(nasID)) {
              LOGGER.info("RADIUS_ONETOUCH");
              authenticatePUSH(pinless, radAuth, username, auth, userData);
            } else {
              // PAP authentication
              LOGGER.info("RADIUS_PAP");
              authenticatePAP(pinless, radAuth, username, auth, userData);
            }
          }
        }

        // If the user authenticated using PAP/EAP etc, then we need to look for the radius groups
        new AttributeList();

        // Runs whenever the handler returned normally, which includes challenge responses as well
        // as accepts. The vendor object builds the group attributes from the user's data and the
        // configured group keyword.
        if (radiusGroup.getBoolean("radiusgroups")) {
          String groupKeyword = radiusGroup.getString("radiusgroupword");
          Vendor v = radMgr.getVendor(nasID);
          if (v != null) {
            DefaultDictionary dd = new DefaultDictionary();
            // Make sure our internal groups are loaded
            AttributeName.addDictionary(dd);
            // The vendor returns the AuthInfo to use from here on, which replaces the local
            // reference.
            radAuth = v.addVendorAttributeList(userData, groupKeyword, radAuth);
          }
        }
      }
    } catch (AccessRejectException are) {
      int psn = 0;
      String msg = are.getMessage();
      // Only messages containing an AGENT_ERROR key are translated and logged here. Other reject
      // reasons are passed on unlogged by this handler.
      if ((psn = msg.indexOf("AGENT_ERROR")) >= 0) {
        msg = LanguageStore.getPhrase(msg.substring(psn));
        LOGGER.info("LOG_LOGIN_ERROR", username, msg);
      }
      // If no attributes have been set for this response yet, take them
      // from a failed MSCHAP comparison.

      if(msChap != 3) { // MSCHAP errors get no MSCHAP attributes
        // When the reject carries no attributes, a comparison against a single zero byte is made.
        // If that comparison rejects, its attribute list is copied onto the outgoing reject, so
        // MSCHAP clients receive failure attributes built by the RADIUS library.
        if (are.getAttributeList() == null || are.getAttributeList().size() == 0) {
          try {
            byte[] byteCode = {
                0x00
            };
            radAuth.cmpMSCHAP(byteCode);
          } catch (AccessRejectException are2) {
            are.setAttributes(are2.getAttributeList());
          }
        }
      }
      throw are;
    } catch (AccessDropException ade) {
      LOGGER.warn("RADIUS_ACCESS_DROP_EXCEPTION", ade);
      throw ade;
    } catch (UnsupportedEncodingException e) {
      // An encoding failure while building credentials turns into a drop with a generic error, so
      // no reject is sent.
      LOGGER.warn("LOG_LOGIN_EXCEPTION", username, e);
      throw new AccessDropException("AGENT_ERROR_GENERAL");
    } finally {
      // The user record is closed on every exit, including challenges and rejects, so no handler
      // may keep userData beyond this call.
      if (userData != null) {
        userData.close();
      }
      NDC.clear();
    }
  }

  /**
   * Compares a CHAP or MSCHAP response with the preferred credential. It then tries fallbacks:
   * "00" appended for static index 0, an OATH window scan, and token credentials for DUAL or OATH
   * users. MSCHAP failures that throw are counted in the inner catch; other failures are counted
   * at the end. A successful match must still pass the third-party check before Access-Accept is
   * set.
   */
  private void authenticateCHAP(boolean pinless, AuthInfo auth, String username, PINsafeUser userData, Set<UserRight> userRights,
      boolean msCHAP) throws AccessRejectException, AccessDropException, UnsupportedEncodingException {
    
    // May consume a delivered session for this user, so this is the only preferred lookup per
    // request.
    CredentialData credData = getPreferredCredentials(pinless, username, userData, userRights);
    int index = credData.getStringIndex();
    AuthenticationChannel channel = credData.getChannel();

    PolicyChecker policyChecker = new PolicyChecker();
    if (policyChecker.checkLogin(userData, channel) == PINsafePolicy.Result.ERROR) {
      throw new AccessRejectException(policyChecker.getError());
    }

    // If the user needs to be dual challenged then do it.
    if (channel == AuthenticationChannel.DUAL) {
      MessageDispatcher.sendSecurityStrings(userData);
    }

    byte[] userCombined = credData.getCredentialBytes();
    boolean result = false;
    AccessRejectException tempAccessRejectExcpetion = null;
    if (msCHAP) {
      try {
        try {
          // Now test the security string from when we tested for MSCHAP again
          if (index != -1 && channel != AuthenticationChannel.TOKEN && channel != AuthenticationChannel.OATH) {
            result = false;
            if (index == 0) {
              // If static string entry, then our attempt is through.
              try {
                auth.cmpMSCHAP(userCombined);
                result = true;
              } catch(AccessRejectException are) {
                // Retry later with "00" appended to the credential
                userCombined = (credData.getCredentialString() + "00").getBytes("UTF-8");
                result = false;
              }
            }
          } else if (channel == AuthenticationChannel.OATH && ModeManager.getMode().getOathTokenForUser(username) != null) {
            // A configured window W becomes (W+1)/2 tries. For W=10 that is 5, so a TOTP token
            // scans offsets -2 to 2 and an event token scans 0 to 5. A match stores the token's
            // event number plus the matching offset, so later checks start from there.
            int errorWindowSize = (ConfigXmlOathManager.getInstance().getErrorWindowSize() + 1) / 2;
            OathToken token = ModeManager.getMode().getOathTokenForUser(username);
            int firstGuess;
            int lastGuess;
            if (token instanceof TotpToken) {
              firstGuess = -(errorWindowSize / 2);
              lastGuess  = (errorWindowSize / 2);
            } else {
              firstGuess = 0;
              lastGuess  = errorWindowSize;
            }
            for (int guess=firstGuess; guess<=lastGuess && !result; guess++) {
              // Try each OTP offset within the error window
              credData.getOathCredentialString(pinless, userData.getCredentials(), username, guess);
              userCombined = credData.getCredentialBytes();
              try {
                auth.cmpMSCHAP(userCombined);
                ModeManager.getMode().updateOathTokenEventCount(token.getSerialNumber(), token.getEventNumber() + guess);
                result = true;
              } catch (AccessRejectException are) {
                tempAccessRejectExcpetion = are;
              }
            }
            if(!result) {
              // Passes the last comparison's reject to the catch below, which retries and may fall
              // back to token credentials.
              throw tempAccessRejectExcpetion;
            }
          } else {
            // Now try token
            auth.cmpMSCHAP(userCombined);
            result = true;
          }
        } catch (AccessRejectException are) {
          // if not seen yet, see again
          if (!result) {
            // rethrow access reject for failed pin entry
            try {
              // Repeats the comparison with the current credential bytes: the "00" variant after a
              // static-string miss, or the last OATH guess.
              auth.cmpMSCHAP(userCombined);
              result = true;
            } catch (AccessRejectException are2) {
              // DUAL and OATH users get one more try with token credentials. If the token lookup
              // or its comparison rejects, the original reject is rethrown, not the token one.
              if (channel == AuthenticationChannel.DUAL || channel == AuthenticationChannel.OATH) {
                try {
                  credData = getAlternateCredentials(pinless, username, userData, userRights, AuthenticationChannel.TOKEN);

                  userCombined = credData.getCredentialBytes();
                  auth.cmpMSCHAP(userCombined);
                  result = true;
                } catch (AccessRejectException aree) {
                  throw are;
                }
              } else {
                throw are;
              }
            }
          }
        }
      } catch (AccessRejectException are) {
        // if there is a failure record it here
        userData.incLockCount();
        // Every reject from the MSCHAP branch is counted and logged here and then rethrown, so
        // those failures never reach the shared retry below.
        LOGGER.warn("LOG_LOGIN_FAIL", username);
        userData.addActivity(Activity.LOGIN_FAILED);
        throw are;
      }
    } else {

      // Plain CHAP follows the same order as MSCHAP but works with boolean results instead of
      // exceptions. A miss just leaves result false for the retry below.
      result = false;
      // Now test the security string from when we tested for MSCHAP again
      if (index != -1 && channel != AuthenticationChannel.TOKEN && channel != AuthenticationChannel.OATH) {
        if (index == 0) {
          // If static string entry, then our attempt is through.
          result = auth.cmpCHAP(userCombined);
          if (!result) {
            // Retry later with "00" appended to the credential
            userCombined = (credData.getCredentialString() + "00").getBytes("UTF-8");
          }
        }
      } else if (channel == AuthenticationChannel.OATH) {
        // Try each OTP offset within the error window
        int errorWindowSize = (ConfigXmlOathManager.getInstance().getErrorWindowSize() + 1) / 2;
        OathToken token = ModeManager.getMode().getOathTokenForUser(username);
        int firstGuess;
        int lastGuess;
        if (token instanceof TotpToken) {
          firstGuess = -(errorWindowSize / 2);
          lastGuess  = (errorWindowSize / 2);
        } else {
          firstGuess = 0;
          lastGuess  = errorWindowSize;
        }
        for (int guess=firstGuess; guess<=lastGuess && !result; guess++) {
          credData.getOathCredentialString(pinless, userData.getCredentials(), username, guess);
          userCombined = credData.getCredentialBytes();
          if (auth.cmpCHAP(userCombined)) {
            ModeManager.getMode().updateOathTokenEventCount(token.getSerialNumber(), token.getEventNumber() + guess);
            result = true;
          }
        }

      } else {
        // Now try token
        result = auth.cmpCHAP(userCombined);
      }
    }

    // If we are not sucessful, and we can try a token again, try token
    if (!result) {
      // Reached when no comparison above succeeded and none threw. It retries the last credential
      // built, for example the "00" variant.
      result = auth.cmpCHAP(userCombined);

      if (!result  && channel == AuthenticationChannel.DUAL || channel == AuthenticationChannel.OATH) {
        try {
          // A reject while building token credentials is treated as a failed comparison rather
          // than propagated, so the failure handling below still runs.
          credData = getAlternateCredentials(pinless, username, userData, userRights, AuthenticationChannel.TOKEN);

          userCombined = credData.getCredentialBytes();
          result = auth.cmpCHAP(userCombined);
        } catch (AccessRejectException aree) {
          result = false;
        }
      }
    }
    if (!result) {
      // if there is a failure record it
      userData.incLockCount();
      LOGGER.info("LOG_LOGIN_FAIL", username);
      userData.addActivity(Activity.LOGIN_FAILED);

      // The empty message contains no AGENT_ERROR key, so authenticate's handler rethrows it
      // without logging.
      throw new AccessRejectException("");
    } else {
      // Third party static password check
      ThirdPartyChecker thirdPartyChecker = new ThirdPartyChecker();
      // The third-party check receives an empty password and the LOGIN action. A false result
      // counts as a login failure even though the credential matched.
      if(thirdPartyChecker.checkThirdParty("",username,AuthenticationAction.LOGIN, null)){
        // if there is a success record it or clear a failure
        LOGGER.info("LOG_LOGIN_PASS", username);
        userData.resetLockCount();
        userData.addActivity(Activity.USER_LOGIN);
        // Create an audit log entry
        AuditLogger.getInstance().auditAuthenticated(userData);
        auth.setAccessAccept();
        return;
      }else{
        // if there is a failure record it
        LOGGER.info("LOG_LOGIN_FAIL", username);
        userData.incLockCount();
        userData.addActivity(Activity.LOGIN_FAILED);
        throw new AccessRejectException("AGENT_ERROR_THIRDPARTY");
      }
    }
  }

  /**
   * An EAP Identity packet (type 1) gets an MD5 challenge. Any other packet is taken as the MD5
   * response and checked against the preferred credential, then the "00" variant for a static
   * index-0 string, then token credentials for DUAL users. Rejects carry an EAP Failure built with
   * the response's packet identifier.
   */
  private void authenticateEAPMD5(boolean pinless, AuthInfo radAuth, String username, PINsafeUser userData,
      Set<UserRight> userRights, EAPInfo eapInfo) throws AccessRejectException, AccessDropException, UnsupportedEncodingException {
    EAPPacket ep = eapInfo.getPacket();
    if (ep.getType() != 1) {
      // Not an identity packet: check the response
      EAPMD5Auth md5Auth = new EAPMD5Auth(radAuth, ep);
      CredentialData credData = getPreferredCredentials(pinless, username, userData, userRights);
      
      AuthenticationChannel channel = credData.getChannel();
      PolicyChecker policyChecker = new PolicyChecker();
      if (policyChecker.checkLogin(userData, channel) == PINsafePolicy.Result.ERROR) {
         throw new AccessRejectException(policyChecker.getError());
      }
      byte[] passwordBytes = credData.getCredentialBytes();

      AttributeList attrs = new AttributeList();
      boolean result = md5Auth.MD5(passwordBytes, attrs);
      if (!result) {
        // The "00" retry applies only to a static index-0 string on a non-token channel, the same
        // rule as in the CHAP path.
        if (credData.getStringIndex() == 0 && credData.getChannel() != AuthenticationChannel.TOKEN) {
          result = md5Auth.MD5((credData.getCredentialString() + "00").getBytes("UTF-8"), attrs);
        }
        if (!result && credData.getChannel() == AuthenticationChannel.DUAL) {
          credData = getAlternateCredentials(pinless, username, userData, userRights, AuthenticationChannel.TOKEN);
          result = md5Auth.MD5(credData.getCredentialBytes(), attrs);
        }
      }

      if (!result) {
        // if there is a failure record it
        LOGGER.info("LOG_LOGIN_FAIL", username);
        userData.addActivity(Activity.LOGIN_FAILED);
        userData.incLockCount();
        AccessRejectException areeap = new AccessRejectException("TODO");
        areeap.setAttributes(ep.createFailure(ep.getPacketIdentifier()));
        throw areeap;
      }
      // Third party static password check
      ThirdPartyChecker thirdPartyChecker = new ThirdPartyChecker();
      if (thirdPartyChecker.checkThirdParty("", username, AuthenticationAction.LOGIN, null)) {
         LOGGER.info("LOG_LOGIN_PASS", username);
         userData.resetLockCount();
         userData.addActivity(Activity.USER_LOGIN);
      } else {
         LOGGER.info("LOG_LOGIN_FAIL", username);
         userData.addActivity(Activity.LOGIN_FAILED);
         userData.incLockCount();
         AccessRejectException areeap = new AccessRejectException("AGENT_ERROR_THIRDPARTY");
         areeap.setAttributes(ep.createFailure(ep.getPacketIdentifier()));
         throw areeap;
      }
    } else {
      challengeEAPMD5(radAuth, username, eapInfo, ep);
    }
  }
  
  /**
   * Drives a per-username EAP-MSCHAPv2 exchange stored in EAPMSChapStatus. An Identity packet
   * discards any status left from an earlier exchange before the status is fetched. After that,
   * Initialisation sends a challenge, Challenge checks the peer response, and Accepted sends the
   * final packet and drops the status.
   */
  private void authenticateEAPMSChap(boolean pinless, AuthInfo radAuth, String username, PINsafeUser userData,
      Set<UserRight> userRights, EAPInfo eapInfo) throws AccessRejectException, AccessDropException, UnsupportedEncodingException {
    
    EAPPacket ep = eapInfo.getPacket();
    if (ep.getType() == 1) EAPMSChapStatus.dropStatus(username);
    EAPMSChapStatus status = EAPMSChapStatus.getStatusForUser(username);
    
    switch(status.getState()) {
      case Initialisation:
        LOGGER.info("RADIUS_EAP_MSCHAP_INITIALISATION");
        challengeEAPMSChap(radAuth, status, username, eapInfo, ep);
        break;
      case Challenge:
        LOGGER.info("RADIUS_EAP_MSCHAP_CHALLENGE_RESPONSE");
        checkAuthEAPMSChap(pinless, radAuth, status, username, userData, userRights, eapInfo, ep);
        break;
      case Accepted:
        LOGGER.info("RADIUS_EAP_MSCHAP_ACCEPT_RESPONSE");
        confirmAuthEAPMSChap(radAuth, status, ep, userData);
        EAPMSChapStatus.dropStatus(username);
        break;
      default:
        break;
    }
  }
  
  private void authenticatePEAP(boolean pinless, AuthInfo radAuth, String username, PINsafeUser userData,
      Set<UserRight> userRights, EAPInfo eapInfo) throws AccessRejectException, AccessDropException, UnsupportedEncodingException {
  
  }
  
  private void authenticateEAPTLS(boolean pinless, AuthInfo radAuth, String username, PINsafeUser userData,
      Set<UserRight> userRights, EAPInfo eapInfo) throws AccessRejectException, AccessDropException, UnsupportedEncodingException {
  
  }
  
  private void authenticateEAPTTLS(boolean pinless, AuthInfo radAuth, String username, PINsafeUser userData,
      Set<UserRight> userRights, EAPInfo eapInfo) throws AccessRejectException, AccessDropException, UnsupportedEncodingException {
  
  }

  /**
   * Collects every failure into error, failed and exception instead of throwing at once, so one
   * block at the end logs, counts the failure, sends security strings and rejects. Credentials are
   * bound to the LEAP module only when its state is 1, and process() then runs on every request.
   */
  private void authenticateLEAP(boolean pinless, AuthInfo radAuth, String username, PINsafeUser userData, Set<UserRight> userRights, EAPInfo eapInfo) 
      throws AccessRejectException,
             AccessDropException, 
             UnsupportedEncodingException {

    LEAP leap = null;
    String error = null;
    AccessRejectException exception = null;
    boolean failed = false;
    boolean complete = false;
    AuthenticationChannel channel = null;

    // A library error while fetching the module becomes a reject, while a null module drops the
    // request.
    try {
      leap = (LEAP)radAuth.getModule("LEAP", radAuth);
    } catch (RADIUSServerException rse) {
      // Something went wrong whilst trying to create if a LEAP module was available to
      // this AuthInfo request
      LOGGER.error("RadiusServerException: " + rse.getMessage());
      throw new AccessRejectException("Error in RADIUS authentication");
    }
    if (leap == null) throw new AccessDropException("Can't create LEAP session.");

    try {
      // If this is new session, then authenticate user before continuing
      if (leap.getState() == 1) {

        // Try to create an identity failure if it failed before
        if (userData == null) {
          try {
            leap.createIdentityFailure(radAuth.getRequestAttributeList(), username);
          } catch (EAPException ee) {
            error = ee.getMessage();
            failed = true;
          }
        }   

        // Get credentials
        CredentialData credData = getPreferredCredentials(pinless, username, userData, userRights);        
        channel = credData.getChannel();
        PolicyChecker policyChecker = new PolicyChecker();
        if (policyChecker.checkLogin(userData, channel) == PINsafePolicy.Result.ERROR) {
          error = policyChecker.getError();
          failed = true;
        }
        byte[] passwordBytes = credData.getCredentialBytes();

        // Initialise authentication
        try {
          leap.setParameters(username, (String)null, passwordBytes);
        } catch (EAPException ee) {
          error = ee.getMessage();
          failed = true;
        }
      }

      // Parse message
      try {
        // process() runs even when an earlier step has already marked the attempt as failed.
        leap.process(radAuth);

        int state = leap.getState();

        // Handle successful authentication
        if (state == 3) {
          AttributeList r = new AttributeList();
          // Attribute 18 is Reply-Message; it is added only when the module reports state 3.
          r.addAttribute(18, "Got your session key.");
          radAuth.appendResponseAttributes(r);
          complete = true;
        }
      } catch (EAPException ee) {
        error = ee.getMessage();
        failed = true;
      }
    } catch (AccessRejectException e) {
      failed = true;
      exception = e;
    }

    // Handle events
    if (failed) {
      if (error != null && !"".equals(error)) {
        LOGGER.warn("LOG_LOGIN_FAILED", username, error);
      } else {
        LOGGER.warn("LOG_LOGIN_FAIL", username);
      }

      userData.addActivity(Activity.LOGIN_FAILED);
      userData.incLockCount();
      MessageDispatcher.sendSecurityStrings(userData);
      // Rethrows the captured exception when there is one; otherwise it builds a reject from the
      // collected message, which may be null.
      throw (exception == null ? new AccessRejectException(error) : exception);
    }

    if (complete) {
      MessageDispatcher.sendSecurityStrings(userData);
      LOGGER.info("LOG_LOGIN_PASS", username);
      userData.addActivity(Activity.USER_LOGIN);
    }
  }

  /**
   * Starts a push session for the user, sends the on-demand call and polls every 100 ms until the
   * session has a one-time code or the inbound timeout passes. The session ID is then appended to
   * the decoded password and normal login checks the result. With no session, login gets the
   * password alone.
   */
  private void authenticatePUSH(boolean pinless, AuthInfo radAuth, String username, LocalAuth auth,
      PINsafeUser userData) throws AccessRejectException, AccessDropException, UnsupportedEncodingException {
    String nasID = radAuth.getNAS().NASIdentifier;
    RadiusManager radMgr = RadiusManager.getInstance();
    
    // Timeout in nanoseconds
    Long timeoutns = MessageDispatcher.getInstance().getInboundTimeout()*1000000L;
    
    try {
      
      InetAddress clientAddr = null;
      // Calling-Station-Id
      String clientIp = radAuth.getRequestAttributeList().getStringAttribute(31);
      if (clientIp != null && !"".equals(clientIp)) {
        try {
          clientAddr = InetAddress.getByName(clientIp);
        } catch (UnknownHostException e) {
          LOGGER.warn("INVALID_RADIUS_CLIENT_ADDRESS");
          clientAddr = null;
        }
      } else {
        clientIp = radAuth.getNAS().NAS_Address;
      }
      
      if (clientAddr == null) {
        clientAddr = radAuth.getSourceAddress();
      }
      
      String credential = new String(radAuth.trim(StringDecode.fixPoundSign(radAuth.getDecodedUserPassword())), "UTF-8");
      
      username = auth.getUsername();
      AuthenticationSession newSession = auth.sessionStart(clientIp, null);
      TCOnDemandSender sender = new TCOnDemandSender();
      
      if (newSession != null) {
        sender.sendOnDemandCall(newSession, userData);
        
        // Wait for the One-Touch response or the timeout
        long now = System.nanoTime();
        while (true) {
          String sessionOTC = newSession.getOtc();
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          long delay = System.nanoTime() - now;
          // The code is read before the 100 ms sleep, so a timeout exits with whatever the last
          // read returned. An empty code on timeout raises no exception here, and login makes the
          // decision.
          if (!"".equalsIgnoreCase(sessionOTC) || delay >= timeoutns) {
            thownAccessExceptionWhenCancelledOrError(sessionOTC, username);
            
            credential = credential.concat(newSession.getSessionID());
            break;
          }
        }  
      }
      login(radAuth, username, auth, nasID, radMgr, clientAddr, clientIp, credential);
    } catch (AccessRejectException are) {
      throw are;
    }
  }

  /**
   * Rejects only on the two sentinel values. Any other code, including an empty one after a
   * timeout, returns normally.
   */
  private void thownAccessExceptionWhenCancelledOrError(String sessionOTC, String username) throws AccessRejectException {
    if (sessionOTC.equals("-AUTH_CANCELLED-")) {
      throw new AccessRejectException(LanguageStore.getPhrase("LOG_ONE_TOUCH_CANCEL",username));
    } else if (sessionOTC.equals("-ERROR-")) {
      throw new AccessRejectException(LanguageStore.getPhrase("LOG_ONE_TOUCH_ERROR",username));
    }
  }

  /**
   * Handles PAP both as a single request and as two-stage challenge-response. A first-stage
   * request checks the password, may accept at once if a recent login is on record, or else sends
   * an Access-Challenge that carries the password and client IP in the state. A later request
   * rebuilds the full credential from that state and either changes the PIN or logs in.
   */
  private void authenticatePAP(boolean pinless, AuthInfo radAuth, String username, LocalAuth auth,
      PINsafeUser userData) throws AccessRejectException, AccessDropException, UnsupportedEncodingException {
    
    String nasID = radAuth.getNAS().NASIdentifier;
    String stateObject = (String) radAuth.getStateObject();
    RadiusManager radMgr = RadiusManager.getInstance();
    
    try {
      
      InetAddress clientAddr = null;
      // Calling-Station-Id
      String clientIp = radAuth.getRequestAttributeList().getStringAttribute(31);
      if (clientIp != null && !"".equals(clientIp)) {
        try {
          clientAddr = InetAddress.getByName(clientIp);
        } catch (UnknownHostException e) {
          LOGGER.warn("INVALID_RADIUS_CLIENT_ADDRESS");
          clientAddr = null;
        }
      } else {
        clientIp = radAuth.getNAS().NAS_Address;
      }
      
      if (clientAddr == null) {
        clientAddr = radAuth.getSourceAddress();
      }
      
      // If challenge response is active, send the one time code challenge
      // The first challenge does not require the password to be set
      // if one isn't required
      if (this.isFirstStageOfTwoStageAuthentication(nasID, stateObject, radMgr)) {
        String radiusPassword = "";
        // A request without a decodable password leaves an empty string. The first-stage check
        // then fails unless the NAS accepts null passwords.
        try {
          radiusPassword = new String(radAuth.trim(StringDecode.fixPoundSign(radAuth.getDecodedUserPassword())), "UTF-8");
        } catch (NullPointerException e) {
          // does nothing - password check will be fail if it is required
        }
        if (!isPasswordCorrectForFirstage(userData, radiusPassword, radMgr, nasID, auth)) {
          radAuth.setAccessReject();
          throw new AccessRejectException("Two Stage Password Fail");
        }

        // Check if authentication can be bypassed because
        // 1) login has been seen recently, and
        // 2) time now is less than timeout in minutes since last login
        long timeout = 0;
        boolean authenticated = false;
        RadiusManager.LastRadAuthToken token = radMgr.getLastLogin(username, clientAddr);
        if (token != null) {
          timeout = radMgr.getOtcTimeout(nasID);
          timeout = timeout * 60 * 1000;
          Date now = new Date();
          if (now.getTime() - token.getLoginTime().getTime() < timeout) {
            authenticated = true;
          }
        }

        if (authenticated) {
          // Login was seen recently, so accept
          radAuth.setAccessAccept();
        } else {
          // Send challenge -- AccessChallenge RADIUS packet
          radAuth.setAccessChallenge();

          // Concat password value, discard state value, include source address for comparison
          radAuth.setStateObject(new String(radiusPassword).concat(";").concat(clientIp));

          // Add reply message > text containing challenge
          AttributeList aList = new AttributeList();
          // The first matching file entry sets the text and may override auto-send. With the
          // per-NAS username option, the text becomes "alice:One-Time Code", for example.
          String challenge = DEFAULT_CHALLENGE;
          boolean sendMessage = radMgr.challengeResponseAutoSend(nasID);
          List<ChallengeBehaviour> challenges = getChallenges();
          
          if (challenges != null && challenges.size() > 0) {
            // Try to find a specific entry
            List<String> userGroups = userData.getGroupNames();
            
            for (ChallengeBehaviour groupChallenge : challenges) {
              if (groupChallenge.matches(userGroups)) {
                challenge = groupChallenge.getChallenge();
                
                Boolean bSendMessage = groupChallenge.isSendMessage();
                if (bSendMessage != null) { sendMessage = bSendMessage.booleanValue(); }
                break;
              }
            }
          }
          if (radMgr.sendUsernameWithChallenge(nasID)) {
            challenge = username + ":" + challenge;
          }          
          aList.addAttribute(18, challenge);
          radAuth.appendResponseAttributes(aList);
          
          // Only send security strings if they have not already been sent
          if (sendMessage && (!radMgr.challengeResponseAlwaysSend(nasID))) {
            Session existingSession = SessionQueue.getSessionByUsername(userData.getUsername());
            if (existingSession != null && existingSession instanceof AuthenticationSession && existingSession.isDelivered()) {
              // Do not double deliver: if strings are already delivered, a challenge
              // has already been sent and the user should already have the security strings
              sendMessage = false;
            }
          }
          
          Boolean onDemandAuth = dualChannelGroup.getBoolean("ondemand");
          Boolean onDemandDelivery = dualChannelGroup.getBoolean("messageondemand");
          
          // With on-demand authentication, a session is started from the NAS address and its
          // string is sent. With only on-demand delivery, the transport string is sent. With
          // neither setting, this code sends nothing.
          if ((onDemandAuth || onDemandDelivery) && sendMessage) {
            DCOnDemandSender messageSender = new DCOnDemandSender();
            
            if (onDemandAuth) {
              // Generate session
              messageSender.sendOnDemandString(auth.sessionStart(radAuth.getNAS().NAS_Address, null), userData);
            } else {
              // Send transport string
              messageSender.sendOnDemandTransportString(userData);
            }
          }
        }
      } else {
        String credential = new String(radAuth.trim(StringDecode.fixPoundSign(radAuth.getDecodedUserPassword())), "UTF-8");
        
        // If this a challenge response attempt, where the response
        // includes the state variable in the state attribute?
        // If so, then use it.
        if (stateObject != null) {
          int split = stateObject.lastIndexOf(';');
          if (split >= 0) {
            if (split > 0) {
              credential = stateObject.substring(0, split).concat(credential);
            }
            if (split < (stateObject.length() - 1)) {
              clientIp = stateObject.substring(split + 1);
              try {
                clientAddr = InetAddress.getByName(clientIp);
              } catch (UnknownHostException e) {
                LOGGER.warn("INVALID_RADIUS_CLIENT_ADDRESS");
                clientAddr = radAuth.getSourceAddress();
              }
            }
          } else if (!"".equals(stateObject)) {
            credential = stateObject.concat(credential);
          }
        }
        
        // A credential starting with "cp1=" in any letter case is treated as a PIN change, not a
        // login.
        if (isChangePINEntry(credential)) {
          changePIN(radAuth, username, auth, nasID, radMgr, clientIp, credential, userData, pinless);
        } else {
          login(radAuth, username, auth, nasID, radMgr, clientAddr, clientIp, credential);
        }
      }
    } catch (AccessRejectException are) {
      throw are;
    }
  }

  /**
   * The EAP Identity data must equal the User-Name bytes exactly, with no domain stripping, or the
   * request is dropped. The stored MD5 state holds the next identifier, a fresh 16-byte challenge
   * and the name, and it returns as the state object with the client's response.
   */
  private void challengeEAPMD5(AuthInfo radAuth, String username, EAPInfo eapInfo, EAPPacket eapPacket) throws AccessDropException {
    byte[] expUsername = eapPacket.getData();
    byte[] usernameBytes = Util.toUTF8(username);
    if (!Util.cmp(expUsername, usernameBytes)) { throw new AccessDropException(
        "EAP Packet reply to EAP-Identity response packet " + "Identity doesn't match User-Name attribute"); }
    EAPMD5State esmd5 = new EAPMD5State();
    esmd5.identifier = eapPacket.getPacketIdentifier() + 1;
    esmd5.state = 4; // password challenge sent
    esmd5.name = usernameBytes;
    esmd5.challenge = EAPPacket.createChallenge16();

    EAPPacket eapOut = new EAPPacket();
    AttributeList outList = null;
    
    outList = eapOut.createMD5Request(esmd5.identifier, esmd5.challenge);
    radAuth.setStateObject(esmd5);
    radAuth.setResponseAttributes(outList);
    radAuth.setResponseType(11); // Access-Challenge
  }

  /**
   * Strips everything up to the first backslash from the identity before comparing it with the
   * User-Name, unlike the EAP-MD5 path. The identity bytes are decoded with the platform default
   * charset. The generated challenge is kept in the status for checkAuthEAPMSChap.
   */
  private void challengeEAPMSChap(AuthInfo radAuth, EAPMSChapStatus status, String username, EAPInfo eapInfo, EAPPacket eapPacket) throws AccessDropException {

    // Parse name
    String expUsername = new String(eapPacket.getData());
    int slashPos = expUsername.indexOf('\\');
    if (0 <= slashPos) { expUsername = expUsername.substring((slashPos + 1)); }

    // Check if the Identity response packet is the same as the user name
    if (!expUsername.equals(username)) { throw new AccessDropException("EAP Packet reply to EAP-Identity response packet Identity doesn't match User-Name attribute"); }
    
    // Otherwise generate challenge packet
    EAPMSChapChallenge packet = new EAPMSChapChallenge();
    packet.setRequestId(eapPacket.getPacketIdentifier());
    radAuth.setResponseAttributes(packet.toAttributeList());
    radAuth.setResponseType(11); // Access-Challenge
    
    // Store information
    status.setChallenge(packet.getChallenge());
    status.setState(EAPMSChapStatus.State.Challenge);
    LOGGER.info("EAP-MSCHAP_CHALLENGE");
  }

  /**
   * Parses "cp1=<current>cp2=<new>" and splits each half into password and code using the PIN and
   * token OTP lengths. For example, "CP1=pw1234cp2=pw5678" yields current "pw1234" and new
   * "pw5678". A missing "cp2=" sets Access-Reject and returns without an exception.
   */
  private void changePIN(AuthInfo radAuth, String username, LocalAuth auth, String nasID, RadiusManager radMgr, String clientIp, String credential, PINsafeUser userData, boolean pinless) throws AccessRejectException {
    StringTuple credentials = userData.getCredentials();
    // Pinless users have no stored PIN, so the configured code length stands in for the PIN length
    // when splitting. The OTP length stays 0 when the user has no OATH token.
    int pinLength = pinless == true ?  (int) pinGroup.getLong("otclength").longValue() : credentials.b().length();
    OathToken token = ModeManager.getMode().getOathTokenForUser(userData.getUsername());
    int tokenOTPLength = 0;
    if (token != null) {
      tokenOTPLength = token.getOtpLength();
    }
    // 
    // Getting current and new PIN credentials for length checking  
    //
    credential = credential.substring("cp1=".length());
    // The text is lowercased only for the search, so the last "cp2=" in any case marks the new
    // credential.
    int positionofNewPin =  credential.toLowerCase().lastIndexOf("cp2=");
    if(positionofNewPin == -1) {
      radAuth.setAccessReject();
      return;
    }
    
    String currentCredential = credential.substring(0, positionofNewPin).trim();
    String newCredential = credential.substring(positionofNewPin +4).trim();
    
    String currentPassword = CredentialUtility.extractPassword(currentCredential, pinLength, tokenOTPLength);
    String currentOTC = CredentialUtility.extractOTCOrOTP(currentCredential, pinLength, tokenOTPLength);
    String newPassword = CredentialUtility.extractPassword(newCredential, pinLength, tokenOTPLength);
    String newOTC =  CredentialUtility.extractOTCOrOTP(newCredential, pinLength, tokenOTPLength);
    
    if (auth.changePIN(clientIp, currentPassword, newPassword, currentOTC, newOTC, false, null)) {
      LOGGER.info("LOG_CHANGE_PIN_PASS", username);
      radAuth.setAccessAccept();
    }
    else {
      // Get the error before sending a challenge, as in a 2 shot auth, the challenge
      // will reset it.
      String error = auth.getError();
      LOGGER.info("LOG_CHANGE_PIN_FAIL", username);
      
      // When change-PIN signalling is off, the auth error is thrown as a reject. When it is on, a
      // plain Access-Reject carrying the Reply-Message "changepin" is set instead.
      if(!radMgr.signalChangePin(nasID)){
        // Let Pas change users pin where possible
        throw new AccessRejectException(error);
      }else{
        // send challenge
        radAuth.setAccessReject();
        AttributeList aList = new AttributeList();
        aList.addAttribute(18, "changepin");
        radAuth.appendResponseAttributes(aList);
      }
    }
  }
  
  /**
   * Requires the challenge stored by challengeEAPMSChap and checks the peer response against the
   * preferred credential only, with no "00" or token fallback. A failure counts the attempt, drops
   * the status and sets Access-Reject without throwing. A success builds the authenticator
   * response, answers with response type 2 (Access-Accept) and moves the status to Accepted.
   */
  private void checkAuthEAPMSChap(boolean pinless, AuthInfo radAuth, EAPMSChapStatus status, String username, PINsafeUser userData, Set<UserRight> userRights, EAPInfo eapInfo, EAPPacket eapPacket) throws AccessDropException, AccessRejectException {
    
    // Parse reponse
    EAPMSChapResponse eapResponse = new EAPMSChapResponse(eapPacket);
    
    byte[] eapChallenge = status.getChallenge();
    if (eapChallenge == null || eapChallenge.length == 0) {
      // We haven't seen this use before
      throw new AccessDropException("RADIUS_INVALID_REQUEST");
    }

    CredentialData creds = getPreferredCredentials(pinless, username, userData, userRights);
    try {
      byte[] password = creds.getCredentialBytes();

      // Check credentials with response
      if (!eapResponse.checkResponse(eapChallenge, password)) {
        LOGGER.info("LOG_LOGIN_FAILURE", username);
        userData.addActivity(Activity.LOGIN_FAILED);
        userData.incLockCount();
        // If authentication has failed then the status needs to be removed
        EAPMSChapStatus.dropStatus(username);
        radAuth.setAccessReject();
        return;
      }
      
      //  Store the new status
      status.setPassword(password);
      
      // Return success
      EAPMSChapSuccess resp = new EAPMSChapSuccess();
      resp.setRequestId(eapResponse.getRequestId());
      resp.setResponse(password, eapResponse.getResponse(), eapResponse.getPeerChallenge(), eapChallenge, eapResponse.getName());
      
      radAuth.setResponseType(2); // Access-Accept
      radAuth.setResponseAttributes(resp.toAttributeList());
      radAuth.setStateObject(MSCHAP_STATUS_INDEX, new byte[0]);
      status.setState(EAPMSChapStatus.State.Accepted);
      LOGGER.info("EAP-MSCHAP_SUCCESS_RESPONSE");
    } catch (UnsupportedEncodingException e) {
      // Should never happen
      throw new AccessDropException("RADIUS_INTERNAL_ERROR");
    }
  }

  


  
  /**
   * Answers the peer's acknowledgement of the success packet with the final packet and
   * Access-Accept. This path records the login but does not reset the lock count.
   */
  private void confirmAuthEAPMSChap(AuthInfo radAuth, EAPMSChapStatus status, EAPPacket eapPacket,
      PINsafeUser userData) throws AccessDropException {

    // Parse response
    EAPMSChapPacket peerResponse = new EAPMSChapPacket(eapPacket);
    
    // Generate final packet
    EAPMSChapFinal response = new EAPMSChapFinal();
    response.setRequestId(peerResponse.getRequestId());
    radAuth.setResponseAttributes(response.toAttributeList());
    radAuth.setAccessAccept();
    LOGGER.info("LOG_LOGIN_PASS", userData.getUsername());
    userData.addActivity(Activity.USER_LOGIN);
  }

  /**
   * A new instance per call keeps fields from an earlier attempt out of the fallback credential.
   */
  private CredentialData getAlternateCredentials(boolean pinless, String username, PINsafeUser userData, Set<UserRight> userRights, AuthenticationChannel channel) throws AccessRejectException {
    CredentialData data = new CredentialData();
    data.setAlternateCredentials(pinless, username, userData, userRights, channel);
    return data;
  }
  
  private CredentialData getPreferredCredentials(boolean pinless, String username, PINsafeUser userData, Set<UserRight> userRights) throws AccessRejectException {
    CredentialData data = new CredentialData();
    data.setPreferredCredentials(pinless, username, userData, userRights);
    return data;
  }
  
  /**
   * changePIN uses string literals with the same values as these delimiters.
   */
  private static final String NEW_PIN_EQUALS_DELIMITER = "cp2=";  // PIN+PW Credential
  private static final String CURRENT_PIN_EQUALS_DELIMITER = "cp1=";  // PIN+PW Credential 

  
  /**
   * Needs at least one character after the prefix, so "cp1=" alone is not treated as a PIN change.
   */
  private boolean isChangePINEntry(String combined) {
    return ((combined.length() > CURRENT_PIN_EQUALS_DELIMITER.length()) && 
        combined.substring(0, CURRENT_PIN_EQUALS_DELIMITER.length()).equalsIgnoreCase(CURRENT_PIN_EQUALS_DELIMITER));
  }
  
  /**
   * A request with challenge-response on and no state object is the first stage. Any returned
   * state, even an empty one, makes it the second stage.
   */
  private boolean isFirstStageOfTwoStageAuthentication(String nasID, String stateObject, RadiusManager radMgr) {
    return radMgr.challengeResponse(nasID) && (stateObject == null);
  }
  
  
  /**
   * An empty password fails unless the NAS accepts null passwords. Any other password, and an
   * empty one on such a NAS, is decided by LocalAuth.checkPassword, using the NAS's repository
   * setting.
   */
  private boolean isPasswordCorrectForFirstage(
      PINsafeUser userData,
      String radiusPassword, 
      RadiusManager radMgr, 
      String nasID, 
      LocalAuth auth) {
    
    if (!radMgr.challengeResponse(nasID)) {
      return false;
    }
    
    if (!this.nullPasswordValid(radMgr, nasID) && "".equalsIgnoreCase(radiusPassword)) {
      return false;
    }
    return auth.checkPassword(userData, radiusPassword, radMgr.checkPasswordWithRepository(nasID));
  }
  
  /**
   * Checks the full credential through LocalAuth. A NullPointerException from that call becomes a
   * reject with the login-fail phrase. On success with a pending PIN-change warning and signalling
   * enabled, it answers with an Access-Challenge carrying "changepin"; otherwise it accepts.
   */
  private void login(AuthInfo radAuth, String username, LocalAuth auth, String nasID, RadiusManager radMgr, InetAddress clientAddr, String clientIp, String credential) throws AccessRejectException {
    boolean authorised;
    try {
      authorised = auth.login(clientIp, true, "", credential, radMgr.checkPasswordWithRepository(nasID), null);
    } catch (NullPointerException are) {
      throw new AccessRejectException(LanguageStore.getPhrase("LOG_LOGIN_FAIL", username));
    }
    if (authorised) {
      // Allow change PIN to work via dynamic challenge response.
      if(auth.pinChangeWarning() && radMgr.signalChangePin(nasID)){
        LOGGER.info("LOG_RADIUS_CHANGEPIN",username);
        radAuth.setAccessChallenge();
        AttributeList aList = new AttributeList();
        aList.addAttribute(18, "changepin");
        radAuth.appendResponseAttributes(aList);
  } else {
  //  if there is a success record it or clear a failure
  radAuth.setAccessAccept();
  LOGGER.info("LOG_LOGIN_PASS", username);
      }
      // Recording happens for both outcomes of an authorised login, but only for internal client
      // addresses. These records let the PAP first stage skip the code within the NAS timeout.
      if (radMgr.isInternal(clientAddr, nasID)) {
        radMgr.setLastLogin(username, clientAddr, new Date());
      }
    } else {
      // Reject with the error reported by the authenticator
      throw new AccessRejectException(auth.getError());
    }
  }

  public void logs(LogImpl svrLog, LogImpl dbgLog) {
  }
}
