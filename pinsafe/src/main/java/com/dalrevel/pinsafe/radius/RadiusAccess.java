package com.dalrevel.pinsafe.radius;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.policy.Policy;
import com.dalrevel.pinsafe.policy.PolicyChecker;
import com.dalrevel.pinsafe.session.LocalSession;
import com.dalrevel.pinsafe.session.SessionQueue;
import com.dalrevel.pinsafe.thirdParty.ThirdPartyChecker;
import com.dalrevel.pinsafe.user.LocalAuth;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.PinsafeCodec;
import com.dalrevel.pinsafe.utility.Tuple;
import com.dalrevel.pinsafe.utility.Utility;
import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPInfo;
import com.calvilin.radserver3.EAPPacket;
import com.calvilin.radserver3.LogImpl;
import com.calvilin.radserver3.RADIUSServerException;
import com.calvilin.radserver3.eap.EAPMD5Auth;
import com.calvilin.radserver3.eap.EAPMD5State;
import com.calvilin.radserver3.module.LEAP;
import com.calvilin.radserver3.radutil.Util;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;

import org.apache.log4j.NDC;

/**
 * Class for handling RADIUS authentication activities.
 */
public class RadiusAccess extends AccessImpl
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(RadiusAccess.class);
    private ConfigurationGroup dualChannelGroup;
    // radius configuration settings needed for radius authentication
    private ConfigurationGroup radiusGroup;
    private ConfigurationGroup pinGroup;

    /**
     * Creates a new instance of RadiusAccess.
     */
    public RadiusAccess()
    {
        logger.debugEntering();

        radiusGroup = ConfigurationStore.getSection("radius").getGroup("server");
        dualChannelGroup = ConfigurationStore.getSection("server").getGroup("dualchannel");
        pinGroup = ConfigurationStore.getSection("policy").getGroup("pin");

        logger.debugLeaving();
    }

    /**
     * Main authentication RADIUS routine.
     * @param info structure containing RADIUS authentication information
     * @throws AccessRejectException indicates refusal to authenticate
     * @throws AccessDropException indicates completion of authentication session
     */
    @Override
    public void authenticate(AuthInfo info) throws AccessRejectException, AccessDropException
    {
        String username;

        PINsafeUser user;

        user = null;
        // These start as "" and null so the catch blocks can log, and finally can test the user,
        // even when the failure comes before the lookup.
        username = "";

        try
        {
            // Each log line of the request carries the NAS address and identifier. The finally
            // block clears the whole NDC stack, so both entries are gone whatever path the request
            // takes.
            NDC.push(info.getNAS().NAS_Address);

            String radiusAgent = info.getNAS().NASIdentifier;
            NDC.push(radiusAgent);

            logger.debugEntering(info);

            AttributeList request;

            request = info.getRequestAttributeList();
            username = info.getUserName();
            LocalAuth auth;

            auth = new LocalAuth();

            user = auth.getUserData(username);

            if (user == null)
                throw new AccessRejectException(auth.getError());

            // From here on the stored form of the name is used. challengeMD5 compares the EAP
            // identity against this form byte for byte.
            username = user.getUsername();

            Set<PINsafeUser.UserFunction> functions;

            functions = user.getGroups();

            // check to see if user is in a valid group
            if (!user.canUseAgent(RadiusManager.getAgentGroup(radiusAgent)))
                throw new AccessRejectException("AGENT_ERROR_USER_NOT_IN_GROUP");

            // Is the user PINless?
            boolean pinless;

            pinless = functions.contains(PINsafeUser.UserFunction.PINLESS);

            EAPInfo eapInfo;

            eapInfo = info.getEAP();

            if (eapInfo != null)
            {
                if (!RadiusManager.doesAgentUseEAP(radiusAgent))
                    throw new AccessRejectException("AGENT_ERROR_METHOD_UNSUPPORTED");

                // handleStartPacket() "consumes" a good EAPOL-Start packet
                if (eapInfo.handleStartPacket(null))
                    return;

                // EAP method type numbers: 4 MD5, 13 TLS, 17 LEAP, 21 TTLS, 25 PEAP.
                switch (RadiusManager.getAgentAuthType(radiusAgent))
                {
                    case 4:
                        authenticateEAPMD5(pinless, info, username, user, functions, eapInfo);
                        break;
                    case 13:
                        authenticateEAPTLS(pinless, info, username, user, functions, eapInfo);
                        break;
                    case 17:
                        authenticateLEAP(pinless, info, username, user, functions, eapInfo);
                        break;
                    case 21:
                        authenticateEAPTTLS(pinless, info, username, user, functions, eapInfo);
                        break;
                    case 25:
                        authenticatePEAP(pinless, info, username, user, functions, eapInfo);
                        break;
                    default:
                        throw new AccessRejectException("AGENT_ERROR_METHOD_UNSUPPORTED");
                }
            }
            else
            {
                // attribute 2 is User-Password, attribute 3 is CHAP-Password
                if (request.exists(2))
                {
                    authenticatePAP(pinless, info, username, user);
                }
                else if (request.exists(3))
                {
                    authenticateCHAP(pinless, info, username, user, functions, false);
                }
                else
                {
                    if (info.testForMSCHAP() == 3)
                        throw new AccessRejectException("AGENT_ERROR_METHOD_UNSUPPORTED");

                    authenticateCHAP(pinless, info, username, user, functions, true);
                }
            }

            AttributeList response;
            String filterID;

            response = new AttributeList();

            filterID = username;

            // attribute 11 is Filter-Id
            if (radiusGroup.getBoolean("filterid"))
                response.addAttribute(11, filterID);

            // Radius-Group is added to the reply if requested
            if (radiusGroup.getBoolean("radiusgroups"))
            {
                String radiusGroupWord;

                radiusGroupWord = radiusGroup.getString("radiusgroupword");

                List<String> groupNames;

                groupNames = user.getGroupNames();

                if (groupNames != null && radiusGroupWord != null)
                {
                    String radiusGroupAtt = new String("");
                    int size = groupNames.size();

                    for (int i = 0; i < size; i++)
                    {
                        // Case-insensitive substring match, with each matching name followed by
                        // ";". For example, groups "VPN Users" and "Staff" with word "vpn" give
                        // Class "OU=VPN Users;".
                        if (groupNames.get(i).toUpperCase().contains(radiusGroupWord.toUpperCase()))
                        {
                            radiusGroupAtt = radiusGroupAtt.concat(groupNames.get(i)) + ";";
                        }
                    }

                    // attribute 25 is Class
                    if (radiusGroupAtt.length() > 1)
                        response.addAttribute(25, "OU=".concat(radiusGroupAtt));
                }

            }

            info.appendResponseAttributes(response);
        }
        catch (AccessRejectException ex)
        {
            int index;
            String message;

            index = 0;
            message = ex.getMessage();

            // Only messages containing an AGENT_ERROR key are translated and logged, using the
            // text from the key onward. Empty rejects are rethrown without this log line.
            if ((index = message.indexOf("AGENT_ERROR")) >= 0)
            {
                message = LanguageStore.getPhrase(message.substring(index));
                logger.info("LOG_LOGIN_ERROR", username, message);
            }

            // If a reject carries no reply attributes, a compare against a single zero byte is
            // made to fail on purpose. The attributes from that reject are then copied onto the
            // original exception. This is skipped when testForMSCHAP reports 3.
            if ((info.testForMSCHAP() != 3) &&
                ((ex.getAttributeList() == null) || (ex.getAttributeList().size() == 0)))
            {
                try
                {
                    info.cmpMSCHAP(new byte[] { 0 }); // force reject
                }
                catch (AccessRejectException ex2)
                {
                    ex.setAttributes(ex2.getAttributeList());
                }
            }

            throw ex;
        }
        catch (AccessDropException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other failure becomes a drop rather than a reject, logged against the name known
            // so far.
            logger.warn("LOG_LOGIN_EXCEPTION",
                        username,
                        ex);
            throw new AccessDropException("AGENT_ERROR_GENERAL");
        }
        finally
        {
            // The user is closed on every path once loaded, including the early EAP Start return.
            if (user != null)
                user.close();

            logger.debugLeaving();
            NDC.clear();
        }
    }

    /**
     * Common code for CHAP-based authentication.
     * @param pinless is the user configured for PINless authentication?
     * @param info structure containing RADIUS authentication information
     * @param username the user being authenticated
     * @param user user object associated with username
     * @param functions set of user functions associated with user object
     * @param mschap authenticating using MSCHAP?
     * @throws AccessRejectException indicates refusal to authenticate
     * @throws AccessDropException indicates completion of authentication session
     * @throws UnsupportedEncodingException indicates an error due to bad language encoding
     */
    private void authenticateCHAP(boolean pinless,
                                  AuthInfo info,
                                  String username,
                                  PINsafeUser user,
                                  Set<PINsafeUser.UserFunction> functions,
                                  boolean mschap) throws AccessRejectException,
                                                         AccessDropException,
                                                         UnsupportedEncodingException
    {
        logger.debugEntering(info, username, user, functions);

        try
        {
            CredentialData credData;

            // Building the credential removes any delivered session from the queue. This happens
            // before the policy check, so that string is spent even if the policy or the compare
            // then fails.
            credData = getCredentialData(pinless, username, user, functions);

            // determine the situation and behaviour
            int stringIndex;

            stringIndex = credData.getStringIndex();

            Auth.Channel channel;

            channel = credData.getChannel();

            // Check the login policies
            PolicyChecker policyChecker;

            policyChecker = new PolicyChecker();

            if (policyChecker.checkLogin(user, channel) == Policy.Result.ERROR)
                throw new AccessRejectException(policyChecker.getError());

            // Do we need to deliver a security string?
            if (channel == Auth.Channel.DUAL)
                MessageDispatcher.sendSecurityStrings(user);

            // 1. TOKEN or NORMAL : we have generate the string as the only CHAP string
            // 2. DUAL Position Specific : we expect a CHAP response to the specified index
            // 3. DUAL Position Agnostic : we have generated a hidden '00' string
            byte[] credential;

            credential = credData.getCredentialBytes();

            if (mschap)
            {
                try
                {
                    if ((stringIndex == -1) || (channel == Auth.Channel.TOKEN))
                    {
                        info.cmpMSCHAP(credential);
                    }
                    else
                    {
                        boolean mschapMatched;

                        mschapMatched = false;

                        // Index 0 (also the value used for session-delivered strings) gets two
                        // tries: first the plain credential, then with "00" appended and no dash.
                        // For example, "x1234" and then "x123400". A positive index is compared
                        // once, with its "-nn" already in the credential.
                        if (stringIndex == 0)
                        {
                            try
                            {
                                mschapMatched = info.cmpMSCHAP(credential);
                            }
                            catch(AccessRejectException ex)
                            {
                                String credentialString;

                                credentialString = credData.getCredentialString() + "00";
                                credential = credentialString.getBytes("UTF-8");
                            }
                        }

                        // if stringIndex is 0 then we tried the specific
                        // string first otherwise just try the agnostic
                        // string (and add to the filed counts if not).
                        if (!mschapMatched)
                            info.cmpMSCHAP(credential);
                    }
                }
                catch (AccessRejectException ex)
                {
                    // A failed login adds exactly one to the lock count, even when two compares
                    // were tried.
                    user.incLockCount();
                    logger.info("LOG_LOGIN_FAIL", username);

                    throw ex;
                }
            }
            else
            {
                // 1. TOKEN or NORMAL : we have generate the string as the only CHAP string
                // 2. DUAL Position Specific : we expect a CHAP response to the specified index
                // 3. DUAL Position Agnostic : we have generated the string we expect
                boolean chapMatched;

                chapMatched = false;

                if ((stringIndex == -1) || (channel == Auth.Channel.TOKEN))
                {
                    chapMatched = info.cmpCHAP(credential);
                }
                else
                {
                    if (stringIndex == 0)
                    {
                        chapMatched = info.cmpCHAP(credential);

                        if (!chapMatched)
                        {
                            // try over the hidden string
                            String credentialString;

                            credentialString = credData.getCredentialString() + "00";
                            credential = credentialString.getBytes("UTF-8");
                        }
                    }

                    // if stringIndex is 0 then drop through and try
                    // the hidden PASSCODE-00 or
                    // if stringIndex is not 0 then this is the agnostic string
                    if (!chapMatched)
                        chapMatched = info.cmpCHAP(credential);
                }

                if (!chapMatched)
                {
                    user.incLockCount();
                    logger.info("LOG_LOGIN_FAIL", username);

                    // The empty message makes the outer catch skip its phrase lookup.
                    // LOG_LOGIN_FAIL has already been written just above.
                    throw new AccessRejectException("");
                }
            }

            ThirdPartyChecker thirdPartyChecker;

            thirdPartyChecker = new ThirdPartyChecker();

            // The third-party check runs only after the credential matched. Failing it still adds
            // to the lock count.
            if (!thirdPartyChecker.checkThirdParty("", username, Auth.Action.LOGIN, null))
            {
                user.incLockCount();

                throw new AccessRejectException("AGENT_ERROR_THIRDPARTY");
            }

            logger.info("LOG_LOGIN_PASS", username);

            // The lock count is cleared and the login time stamped before the accept is set.
            user.resetLockCount();
            user.updateTimestamp(PINsafeUser.TimestampType.LOGIN);
            info.setAccessAccept();
        }
        finally
        {
            logger.debugLeaving(null);
        }
    }

    /**
     * Perform EAP-MD5 authentication.
     * @param pinless is the user configured for PINless authentication?
     * @param info structure containing RADIUS authentication information
     * @param username the user being authenticated
     * @param user user object associated with username
     * @param functions set of user functions associated with user object
     * @param eapInfo structure containing EAP-specific RADIUS authentication information
     * @throws AccessRejectException indicates refusal to authenticate
     * @throws AccessDropException indicates completion of authentication session
     * @throws UnsupportedEncodingException indicates an error due to bad language encoding
     */
    private void authenticateEAPMD5(boolean pinless,
                                    AuthInfo info,
                                    String username,
                                    PINsafeUser user,
                                    Set<PINsafeUser.UserFunction> functions,
                                    EAPInfo eapInfo) throws AccessRejectException,
                                                                     AccessDropException,
                                                                     UnsupportedEncodingException
    {
        EAPPacket eapPkt;

        eapPkt = eapInfo.getPacket();

        // type 1 is an EAP Identity packet
        if (eapPkt.getType() == 1)
        {
            challengeMD5(info, username, eapInfo, eapPkt);
        }
        else
        {
            EAPMD5Auth eapMD5Auth;

            eapMD5Auth = new EAPMD5Auth(info, eapPkt);

            CredentialData credentialData;

            credentialData = getCredentialData(pinless, username, user, functions);

            if (!eapMD5Auth.MD5(credentialData.getCredentialBytes()))
            {
                boolean success;

                success = false;

                // The same "00" fallback as CHAP. It applies only at index 0 on a channel other
                // than TOKEN.
                if ((credentialData.getStringIndex() == 0) &&
                    (credentialData.getChannel() != Auth.Channel.TOKEN))
                {
                    success = eapMD5Auth.MD5((credentialData.getCredentialString() + "00").getBytes("UTF-8"));
                }

                if (!success)
                {
                    AccessRejectException accessRejectException;

                    accessRejectException = new AccessRejectException("TODO");
                    // The reject carries an EAP-Failure echoing the response's packet identifier.
                    accessRejectException.setAttributes(eapPkt.createFailure(eapPkt.getPacketIdentifier()));

                    throw accessRejectException;
                }
            }
        }
    }

    /**
     * EAP-TLS authentication; not implemented, does nothing.
     * @param pinless is the user configured for PINless authentication?
     * @param info structure containing RADIUS authentication information
     * @param username the user being authenticated
     * @param user user object associated with username
     * @param functions set of user functions associated with user object
     * @param eapInfo structure containing EAP-specific RADIUS authentication information
     * @throws AccessRejectException indicates refusal to authenticate
     * @throws AccessDropException indicates completion of authentication session
     * @throws UnsupportedEncodingException indicates an error due to bad language encoding
     */
    private void authenticateEAPTLS(boolean pinless,
                                    AuthInfo info,
                                    String username,
                                    PINsafeUser user,
                                    Set<PINsafeUser.UserFunction> functions,
                                    EAPInfo eapInfo) throws AccessRejectException,
                                                            AccessDropException,
                                                            UnsupportedEncodingException
    {

    }

    /**
     * PEAP (protected EAP) authentication; not implemented, does nothing.
     * @param pinless is the user configured for PINless authentication?
     * @param info structure containing RADIUS authentication information
     * @param username the user being authenticated
     * @param user user object associated with username
     * @param functions set of user functions associated with user object
     * @param eapInfo structure containing EAP-specific RADIUS authentication information
     * @throws AccessRejectException indicates refusal to authenticate
     * @throws AccessDropException indicates completion of authentication session
     * @throws UnsupportedEncodingException indicates an error due to bad language encoding
     */
    private void authenticatePEAP(boolean pinless,
                                  AuthInfo info,
                                  String username,
                                  PINsafeUser user,
                                  Set<PINsafeUser.UserFunction> functions,
                                  EAPInfo eapInfo) throws AccessRejectException,
                                                          AccessDropException,
                                                          UnsupportedEncodingException
    {

    }

    /**
     * EAP-TTLS (Tunneled Transport Layer Security) authentication; not
     * implemented, does nothing.
     * @param pinless is the user configured for PINless authentication?
     * @param info structure containing RADIUS authentication information
     * @param username the user being authenticated
     * @param user user object associated with username
     * @param functions set of user functions associated with user object
     * @param eapInfo structure containing EAP-specific RADIUS authentication information
     * @throws AccessRejectException indicates refusal to authenticate
     * @throws AccessDropException indicates completion of authentication session
     * @throws UnsupportedEncodingException indicates an error due to bad language encoding
     */
    private void authenticateEAPTTLS(boolean pinless,
                                     AuthInfo info,
                                     String username,
                                     PINsafeUser user,
                                     Set<PINsafeUser.UserFunction> functions,
                                     EAPInfo eapInfo) throws AccessRejectException,
                                                             AccessDropException,
                                                             UnsupportedEncodingException
    {

    }

    /**
     * Perform LEAP (Cisco Lightweight Extensible Authentication Protocol)
     * authentication using the RADIUS server's LEAP module.
     * @param pinless is the user configured for PINless authentication?
     * @param info structure containing RADIUS authentication information
     * @param username the user being authenticated
     * @param user user object associated with username
     * @param functions set of user functions associated with user object
     * @param eapInfo structure containing EAP-specific RADIUS authentication information
     * @throws AccessRejectException indicates refusal to authenticate
     * @throws AccessDropException indicates completion of authentication session
     * @throws UnsupportedEncodingException indicates an error due to bad language encoding
     */
    private void authenticateLEAP(boolean pinless,
                                  AuthInfo info,
                                  String username,
                                  PINsafeUser user,
                                  Set<PINsafeUser.UserFunction> functions,
                                  EAPInfo eapInfo) throws AccessRejectException,
                                                          AccessDropException,
                                                          UnsupportedEncodingException
    {
        LEAP leap;

        leap = null;

        try
        {
            leap = (LEAP) info.getModule("LEAP", info);
        }
        catch (RADIUSServerException ex)
        {
            logger.error("RadiusServerException: " + ex.getMessage());

            throw new AccessRejectException("Error in RADIUS authentication");
        }

        // A lookup error rejects, while a null module drops the session.
        if (leap == null)
            throw new AccessDropException("Can't create LEAP session.");

        // state 1: no LEAP exchange in progress yet
        if (leap.getState() == 1)
        {
            // user == null indicates that we are processing a LEAP identity reply
            if (user == null)
            {
                try
                {
                    leap.createIdentityFailure(info.getRequestAttributeList(), username);
                }
                catch (EAPException ex)
                {
                    throw new AccessRejectException(ex.getMessage());
                }
            }

            byte[] credentialData;

            // The built credential bytes are handed to the module together with the username.
            credentialData = getCredentialData(pinless, username, user, functions).getCredentialBytes();

            try
            {
                leap.setParameters(username, (String) null, credentialData);
            }
            catch (EAPException ex)
            {
                throw new AccessRejectException(ex.getMessage());
            }
        }

        try
        {
            leap.process(info);

            // state 3: LEAP exchange completed
            if (leap.getState() == 3)
            {
                AttributeList responseAttributes;

                responseAttributes = new AttributeList();
                // attribute 18 is Reply-Message
                responseAttributes.addAttribute(18, "Got your session key.");

                info.appendResponseAttributes(responseAttributes);
            }
        }
        catch (EAPException ex)
        {
            throw new AccessRejectException(ex.getMessage());
        }
    }

    /**
     * Perform PAP authentication. Simple clear-text method of password
     * authentication.
     * @param pinless is the user configured for PINless authentication?
     * @param info structure containing RADIUS authentication information
     * @param username the user being authenticated
     * @param user user object associated with username
     * @throws AccessRejectException indicates refusal to authenticate
     * @throws AccessDropException indicates completion of authentication session
     * @throws UnsupportedEncodingException indicates an error due to bad language encoding
     */
    private void authenticatePAP(boolean pinless,
                                 AuthInfo info,
                                 String username,
                                 PINsafeUser user) throws AccessRejectException,
                                                           AccessDropException,
                                                           UnsupportedEncodingException
    {
        logger.debugEntering("authenticatePAP", info, username, user);

        try
        {
            String password;
            String passcode;

            password = new String(info.trim(info.getDecodedUserPassword()), "UTF-8");

            Tuple<String, String> credentials;
            int oldPINlength;

            credentials = user.getCredentials();

            // This length is where the entered text is split by extractPassword and extractOTC.
            // PINless users use the configured otclength, and everyone else uses the stored
            // credentials.b() length.
            if (pinless)
                oldPINlength = pinGroup.getLong("otclength").intValue();
            else
                oldPINlength = credentials.b().length();

            // check for special password change block indicated by the
            // "cp1" & "cp2" tags at the beginning of the password string;
            // if found, process as change PIN request
            if (password.regionMatches(true, 0, "cp1=", 0, 4))
            {
                String oldPassword;
                String newPassword;
                String secondPart;
                int delimiterPos;

                oldPassword = null;
                newPassword = null;

                secondPart = password.substring(4);

                if ((delimiterPos = secondPart.toLowerCase().lastIndexOf("cp2=")) == -1)
                {
                    // A missing cp2 tag rejects without throwing, so no log line is written.
                    info.setAccessReject();

                    return;
                }

                oldPassword = secondPart.substring(0, delimiterPos).trim();
                newPassword = secondPart.substring(delimiterPos + 4).trim();

                String oldPIN;
                String oldPasscode;
                String newPIN;
                String newPasscode;

                oldPIN = Utility.extractPassword(oldPassword, oldPINlength);
                oldPasscode = Utility.extractOTC(oldPassword, oldPINlength);

                // The new value is split at the length of the old PIN, not at any new length.
                newPIN = Utility.extractPassword(newPassword, oldPINlength);
                newPasscode = Utility.extractOTC(newPassword, oldPINlength);

                LocalAuth auth;

                auth = new LocalAuth();

                if (!auth.changePIN("",
                                    username,
                                    oldPIN,
                                    newPIN,
                                    oldPasscode,
                                    newPasscode,
                                    null))
                {
                    String authError;

                    authError = auth.getError();

                    // A non-empty error is logged by authenticate's catch block through its
                    // AGENT_ERROR lookup.
                    if (authError.length() == 0)
                        logger.info("LOG_CHANGE_PIN_FAIL", username);

                    throw new AccessRejectException(authError);
                }

                logger.info("LOG_CHANGE_PIN_PASS", username);

                info.setAccessAccept();
            }
            else
            {
                // otherwise just do the login
                passcode = Utility.extractOTC(password, oldPINlength);
                password = Utility.extractPassword(password, oldPINlength);

                LocalAuth auth;

                auth = new LocalAuth();

                if (!auth.login("", username, password, passcode, null))
                {
                    String authError;

                    authError = auth.getError();

                    if (authError.length() == 0)
                        logger.info("LOG_LOGIN_FAIL", username);

                    throw new AccessRejectException(authError);
                }

                logger.info("LOG_LOGIN_PASS", username);

                info.setAccessAccept();
            }
        }
        catch (AccessRejectException ex)
        {
            throw ex;
        }
        finally
        {
            logger.debugLeaving(null);
        }
    }

    /**
     * Called during EAP authentication to send challenge and setup required
     * objects.
     * @param info structure containing RADIUS authentication information
     * @param username name of the user being authenticated
     * @param eapInfo structure containing EAP-specific RADIUS authentication information
     * @param eapPkt structure containing EAP message parameters
     * @throws AccessDropException indicates completion of authentication session
     */
    private void challengeMD5(AuthInfo info,
                              String username,
                              EAPInfo eapInfo,
                              EAPPacket eapPkt) throws AccessDropException
    {
        // Sent in response to an Identity EAP packet the RADIUS server will post
        // its challenge into the packet created here
        byte[] identityArray;

        identityArray = eapPkt.getData();

        byte[] usernameArray;

        usernameArray = Util.toUTF8(username);

        // The EAP identity must equal the UTF-8 bytes of the stored username exactly, or the
        // session is dropped.
        if (!Util.cmp(identityArray, usernameArray))
        {
            throw new AccessDropException("EAP Packet reply to EAP-Identity " +
                                          "response packet Identity doesn't match " +
                                          "User-Name attribute");
        }

        EAPMD5State eapMD5State;

        eapMD5State = new EAPMD5State();
        eapMD5State.identifier = eapPkt.getPacketIdentifier() + 1;
        eapMD5State.state = 4;
        eapMD5State.name = usernameArray;
        // A fresh 16-byte challenge is made for each Identity packet. It is kept on info together
        // with the identifier for the response that follows.
        eapMD5State.challenge = EAPPacket.createChallenge16();

        EAPPacket responseEapPacket;

        responseEapPacket = new EAPPacket();

        AttributeList responseAttributes;

        responseAttributes = responseEapPacket.createMD5Request(eapMD5State.identifier, eapMD5State.challenge);

        info.setStateObject(eapMD5State);
        info.setResponseAttributes(responseAttributes);
        // response type 11 is an Access-Challenge
        info.setResponseType(11);
    }

    /**
     * Retrieve information about the user's credential.
     * @param pinless is the user configured for PINless authentication?
     * @param username name of the user being authenticated
     * @param user user object associated with username
     * @param functions set of user functions associated with user object
     * @return a CredentialData object with constructed data
     * @throws AccessRejectException indicates refusal to authenticate
     */
    private CredentialData getCredentialData(boolean pinless,
                                             String username,
                                             PINsafeUser user,
                                             Set<PINsafeUser.UserFunction> functions) throws AccessRejectException
    {
        CredentialData credentialData;

        credentialData = new CredentialData();
        credentialData.setData(pinless, username, user, functions);

        return credentialData;
    }

    /** {@inheritDoc} */
    @Override
    public void logs(LogImpl svr, LogImpl dbg)
    {
        logger.debugEntering(svr, dbg);
        logger.debugLeaving();
    }

    /* local class used for dataIO
     */
    private class CredentialData
    {
        /**
         * A new CredentialData is made for each request. When a delivered session supplies the
         * string, stringIndex stays at its default of 0 and channel comes from the session.
         */
        private Auth.Channel channel;
        private String credentialString;
        private int stringIndex;

        /**
         * @return the channel over which security strings were sent during login
         */
        public Auth.Channel getChannel()
        {
            return channel;
        }

        /**
         * Convert the credential string to a byte array.
         * @return the byte array form of the credential string for the credential
         * @throws UnsupportedEncodingException indicates an error due to bad language encoding
         */
        public byte[] getCredentialBytes() throws UnsupportedEncodingException
        {
            // These UTF-8 bytes are what the CHAP, MS-CHAP, EAP-MD5 and LEAP compares are checked
            // against.
            return credentialString.getBytes("UTF-8");
        }

        /**
         * @return the credential
         */
        public String getCredentialString()
        {
            return credentialString;
        }

        /**
         * Constructs the credential string for verification based on the configured
         * authentication settings.
         * @param pinless is the user configured for PINless authentication?
         * @param credentials a tuple of the credentials of a user
         * @param securityString the security string sent to the user
         */
        private void getCredentialString(boolean pinless,
                                         Tuple<String, String> credentials,
                                         String securityString)
        {
            String credential;

            // Example with credentials.a() "x" and code "1234": TOKEN at index 7 gives "x1234,07",
            // DUAL at index 3 gives "x1234-03", and index 0 gives "x1234". %02d only pads, so
            // index 123 gives "-123".
            credential = credentials.a();

            if (!pinless)
                credential += PinsafeCodec.encode(credentials.b(), securityString);
            else
                credential += securityString;

            // PASSCODE,nn or PASSCODE-nn
            if (channel == Auth.Channel.TOKEN)
                credential += String.format(",%02d", stringIndex);
            else if (stringIndex > 0)
                credential += String.format("-%02d", stringIndex);

            credentialString = credential;
        }

        /**
         * @return the stringIndex
         */
        public int getStringIndex()
        {
            return stringIndex;
        }

        /**
         * Load the security strings. Determine desired channel from session/user
         * configuration. Also get an appropriate string to form the credential.
         * @param pinless is the user configured for PINless authentication?
         * @param username the user being authenticated
         * @param user user object associated with username
         * @param functions set of user functions associated with user object
         * @throws AccessRejectException indicates refusal to authenticate
         */
        public void setData(boolean pinless,
                            String username,
                            PINsafeUser user,
                            Set<PINsafeUser.UserFunction> functions) throws AccessRejectException
        {
            LocalSession localSession;

            localSession = null;

            try
            {
                localSession = (LocalSession) SessionQueue.getSession(username);
            }
            catch (Exception ex)
            {
                // Any failure looking up the session counts as "no session", and the request falls
                // through to the DUAL and TOKEN branches.
                localSession = null;
            }

            String securityString;

            securityString = null;

            // Order of precedence: a session whose string was delivered, then DUAL (skipped when
            // "ondemand" is set), then TOKEN. If none applies, securityString stays null and the
            // request is rejected.
            if ((localSession != null) && localSession.getStringDelivered())
            {
                // Session on file and string delivered
                channel = localSession.getDeliveredChannel();
                securityString = localSession.getSecurityString();

                // remove the session from the queue
                SessionQueue.removeSession(username);
            }
            else if (functions.contains(PINsafeUser.UserFunction.DUAL) &&
                     !dualChannelGroup.getBoolean("ondemand"))
            {
                // load transport string and index
                channel = Auth.Channel.DUAL;
                stringIndex = user.getTransportIndex();

                // A negative index loads no string, which leads to the
                // AGENT_ERROR_NO_SECURITY_STRINGS reject below.
                if (stringIndex >= 0)
                    securityString = user.getTransportString(stringIndex);
            }
            else if (functions.contains(PINsafeUser.UserFunction.TOKEN))
            {
                // load token string and index
                channel = Auth.Channel.TOKEN;
                stringIndex = user.getTokenIndex();

                if (stringIndex >= 0)
                    securityString = user.getTokenString(stringIndex);
            }

            if (securityString == null)
                throw new AccessRejectException("AGENT_ERROR_NO_SECURITY_STRINGS");

            getCredentialString(pinless, user.getCredentials(), securityString);
        }
    }
}
