/*
 * Serves an XML protocol over HTTP: processRequest parses the posted XML with AgentRequestParser,
 * turns the action name into an AgentAction constant, and that constant calls back into one of the
 * ActionDispatch handlers here, whose returned string becomes the response body. Most handlers
 * first resolve the caller with getAgentName from its remote address and shared secret, and answer
 * AGENT_ERROR_UNAUTHORIZED when neither an agent nor a peer matches. They then build an Auth for
 * the named user with getAuthByUsername, ask it to do the work, and report its result, warnings,
 * third-party data and channel. Every reply is an SASResponse built by failXML or passXML with a
 * fixed version, the caller's request ID and a PASS or FAIL result. ping, provision, oathSync,
 * securityStrings, checkLicense and hasCachedPassword answer without the agent lookup.
 */
package com.dalrevel.pinsafe.server.agent;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.license.LicenseStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.oath.token.OathException;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.peer.PeerAuth;
import com.dalrevel.pinsafe.server.peer.PeerManager;
import com.dalrevel.pinsafe.server.policy.MobilePinEntry;
import com.dalrevel.pinsafe.server.session.ContextSession;
import com.dalrevel.pinsafe.server.session.ProvisionSession;
import com.dalrevel.pinsafe.server.session.Session;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.database.PINsafeUserImpl;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.server.utility.AbstractXmlServlet;
import com.dalrevel.pinsafe.server.utility.ProvisioningUtil;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.NDC;
import org.xml.sax.SAXException;

/**
 * This is the entry point for the Agent's XML protocol. It provides
 * functionality to check a username/password combined, check username, change
 * PIN, provision a user, reset a user's security, and queries about the
 * products licence status.
 */
public final class AgentXML extends AbstractXmlServlet implements ActionDispatch {
    private static final PINsafeLogger LOGGER = PINsafeLogger
            .getLogger(AgentXML.class);

    /**
     * Looks up the local auth by a device's unique id. An empty id returns null without a lookup,
     * so securityStrings treats it like an unknown device and replies AGENT_ERROR_REPROVISION.
     */
    private LocalAuth authByUnique(final String unique) {
        if (unique.length() > 0) {
            return LocalAuth.authForUnique(unique);
        } else {
            return null;
        }
    }

    /**
     * Dispatch to change the PIN
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String changePin(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        // The agent check comes first, so an unknown caller gets AGENT_ERROR_UNAUTHORIZED before
        // any user data is read or logged.
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }

        // Starts as the name the caller sent and is replaced below by the Auth's own username, so
        // log lines show the resolved account even when the user was found through an alternate
        // attribute.
        String username = agentParser.getUsername();
        try {
            Auth auth = getAuthByUsername(username, agent);
            if (auth != null) {
                username = auth.getUsername();
                String password = agentParser.getPassword();
                String newPassword = agentParser.getNewPassword();
                String otc = agentParser.getOTC();
                String newOTC = agentParser.getNewOTC();
                final Hashtable<String, String> thirdPartyData = agentParser
                        .getThirdPartyData();
                // Whether the PIN change also checks the password against the user repository is a
                // per-agent setting, read fresh on each request.
                final boolean checkRepositoryPassword = AgentManager
                        .getInstance().checkPasswordWithRepository(agent);
                // changePIN reports success as a boolean; on failure the reason is read afterwards
                // from auth.getError().
                if (auth.changePIN(agentParser.getSource(), password,
                        newPassword, otc, newOTC,
                        checkRepositoryPassword, thirdPartyData)) {
                    LOGGER.info("LOG_CHANGE_PIN_PASS", username);
                    return passXML(agentParser.getRequestID(),
                            auth.getWarnings(), (List<Element>) null,
                            auth.getThirdPartyReturn(),
                            auth.getChannel());
                } else {
                    // An empty error means a plain failure: it is logged as LOG_CHANGE_PIN_FAIL
                    // and, because failXML skips empty errors, the reply has no Error element. A
                    // non-empty error is logged with its translated phrase and returned to the
                    // caller as the Error value.
                    final String error = auth.getError();
                    if (error.length() == 0) {
                        LOGGER.info("LOG_CHANGE_PIN_FAIL", username);
                    } else {
                        LOGGER.info("LOG_CHANGE_PIN_ERROR", username,
                                LanguageStore.getPhrase(error));
                    }
                    return failXML(agentParser.getRequestID(), error);
                }
            } else {
                // A null Auth means an empty username or a name that neither local users,
                // alternate attributes nor peers recognise.
                LOGGER.info("AGENT_ERROR_NO_AUTH", username);
                return failXML(agentParser.getRequestID(),
                        "AGENT_ERROR_NO_AUTH");
            }
        } catch (final AgentAccessException x) {
            // Raised by getAuthByUsername when the local user is outside the agent's group; the
            // user is not told whether the password was right.
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }
    }

    /**
     * Dispatch to check username/password
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String checkPassword(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }

        final String username = agentParser.getUsername();
        try {
            // Read before the user lookup because it applies to both the Auth path and is not
            // needed by the non-user fallback.
            final boolean checkRepositoryPassword = AgentManager.getInstance()
                    .checkPasswordWithRepository(agent);
            Auth auth = getAuthByUsername(username, agent);
            if (auth != null) {
                // Only the password is checked here, with no one-time code; the reply carries no
                // warnings, data or channel.
                if (auth.checkPassword(agentParser.getSource(),
                        agentParser.getPassword(),
                        checkRepositoryPassword)) {
                    LOGGER.info("LOG_CHECK_PASSWORD_PASS", username);
                    return passXML(agentParser.getRequestID(), null,
                            (List<Element>) null, null, null);
                } else {
                    LOGGER.info("LOG_CHECK_PASSWORD_FAIL", username);
                    return failXML(agentParser.getRequestID(),
                            "AGENT_ERROR_PASSWORD_FAIL");
                }
            } else if (AgentManager.getInstance()
                    .checkPasswordForNonUsers(agent)) {
                RepositoryManager rm = RepositoryManager.getInstance();
                RepositoryServer nonUserServer = rm.getNonUserServer();
                // With no non-user server configured the request fails as a wrong password rather
                // than as an access error.
                if (nonUserServer == null) {
                    LOGGER.info("LOG_CHECK_PASSWORD_FAIL", username);
                    return failXML(agentParser.getRequestID(),
                            "AGENT_ERROR_PASSWORD_FAIL");
                }
                final ReadOnlyRepository rs = nonUserServer
                        .getRepository();
                final String password = agentParser.getPassword();
                // The repository entry is found by matching its user attribute against the sent
                // username, and the agent's own configured attribute is read from that entry to
                // give the name used for the password check.
                final String usernameAttr = rs.getUserAttribute();
                final String repUsernameAttr = AgentManager.getInstance()
                        .getUsernameAttrForRepository(agent);
                final String[] repUsername = rs.getAttribute(
                        usernameAttr, username, repUsernameAttr);
                // Only the first value returned is used. A null or empty result skips the check
                // and falls through to the access error below.
                if (repUsername != null && repUsername.length > 0) {
                    if (rs.checkPassword(repUsername[0], password)) {
                        LOGGER.info("LOG_CHECK_PASSWORD_PASS", username);
                        return passXML(agentParser.getRequestID(), null,
                                (List<Element>) null, null, null);
                    } else {
                        LOGGER.info("LOG_CHECK_PASSWORD_FAIL", username);
                        return failXML(agentParser.getRequestID(),
                                "AGENT_ERROR_PASSWORD_FAIL");
                    }
                }
            }
            // Reached when no Auth was found and either the agent does not allow non-user checks
            // or the repository had no matching entry.
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        } catch (final AgentAccessException x) {
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }catch (final RepositoryException x) {
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }
    }

    /**
     * Dispatch to check that the user exists.
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String exists(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }

        final String username = agentParser.getUsername();
        // A user counts as existing if either the local store, scoped to this agent, or a peer
        // server claims the name.
        if (LocalAuth.handlesUser(username, agent, false)
                || PeerAuth.handlesUser(username)) {
            return passXML(agentParser.getRequestID(), null,
                    (List<Element>) null, null, null);
        } else {
            // A null error makes failXML omit the Error element, so a missing user is a bare FAIL.
            return failXML(agentParser.getRequestID(), null);
        }
    }

    /**
     * Dispatch to check that the user exists with a given attribute value.
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String existsByAttribute(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }

        String username = agentParser.getUsername();
        // The request's username value is passed as the attribute value to look up; on a match the
        // name of the attribute that matched comes back and is returned in an AttributeName
        // element.
        String res = LocalAuth.handlesAttribute(username);
        if (res == null) {
            return failXML(agentParser.getRequestID(), null);
        } else {
            return passXML(agentParser.getRequestID(), null, new Element(
                    "AttributeName", res), (Hashtable<String, String>) null,
                            null);
        }
    }

    /**
     * Responds to an identifiable XML request that failed.
     * 
     * @param requestID
     *            the source's identifier for the request
     * @param error
     *            the error to report, or null
     * @return an XML response
     */
    private String failXML(final String requestID, final String error) {
        // Same header as passXML: SASResponse with Version 3.6, the echoed RequestID and Result
        // FAIL.
        Element e = new Element("SASResponse")
        .addContent(new Element("Version", "3.6"))
        .addContent(new Element("RequestID", requestID))
        .addContent(new Element("Result", "FAIL"));
        // A null or empty error adds nothing, so failXML("7", "") yields only Version, RequestID 7
        // and Result FAIL.
        if (error != null && error.length() > 0) {
            e.addContent(new Element("Error", error));
        }
        return e.toXML();
    }

    /**
     * Returns the agent name configured in PINsafe based on its source address
     * and secret.
     * 
     * @param source
     *            the source address
     * @param secret
     *            the shared secret
     * @return the agent name, or null
     */
    private String getAgentName(final String source, final String secret) {
        // Configured agents are tried before peers, so when one address and secret match both, the
        // agent name is used.
        String name = AgentManager.getInstance()
                .getAgentName(source, secret);
        if (name != null) {
            // The resolved name is pushed onto the log4j nested diagnostic context so later log
            // lines from this thread carry it.
            NDC.push(name);
            return name;
        } else {
            name = PeerManager.getInstance().getPeerName(source, secret);
            if (name != null) {
                NDC.push(name);
                return name;
            }
        }
        return null;
    }

    /**
     * Construct an appropriate Auth for the user.
     * 
     * @param username
     *            the username
     * @param agent
     *            the agent to which to restrict the auth
     * @return the Auth, or null if no user
     * @throws AgentAccessException
     *             if the user is not permitted to use the agent
     */
    private Auth getAuthByUsername(final String username, final String agent)
            throws AgentAccessException {
        Auth auth = null;
        // An empty username skips every lookup and returns null, which callers report as
        // AGENT_ERROR_NO_AUTH or let fall through to their own failure path.
        if (username.length() > 0) {
            final AgentManager agentMgr = AgentManager.getInstance();
            // check if user belongs to PINsafe
            auth = LocalAuth.authForUser(username);
            if (auth == null) {
                // check using alternate usernames
                boolean allowAltUsernames = agentMgr
                        .allowAltUsernames(agent);
                Set<String> attrs = null;
                if (allowAltUsernames) {
                    attrs = agentMgr.getAlternateUsernames(agent);
                    if (attrs == null || attrs.size() == 0) {
                        allowAltUsernames = false;
                    }
                }
                if (allowAltUsernames) {
                    auth = LocalAuth.authForUserByAttributes(username, attrs);
                }
            }
            // Auths found through LocalAuth are checked against the agent's group before use;
            // refusal throws AgentAccessException, and every caller in this class turns that into
            // AGENT_ERROR_AGENT_ACCESS.
            if (auth != null) {
                if (!PINsafeUserImpl.canUseAgent(((LocalAuth)auth).getUserId(),
                        agentMgr.getAgentGroup(agent))) {
                    throw new AgentAccessException();
                } else {
                    // Binds the agent to the Auth so later calls on it act for this agent.
                    auth.setAgent(agent);
                }
            } else {
                // Only when no local user matched is a peer server asked; peer Auths skip the
                // group check and setAgent above.
                auth = PeerAuth.authForUser(username);
            }
        }
        return auth;
    }

    /**
     * Builds the Policies element sent to mobile clients after provisioning or a security-strings
     * request. Each flag starts as OFF and is switched to ON only when the mobile PIN-entry policy
     * allows it.
     */
    private Element getMobileClientPolicies(boolean pinless){
        MobilePinEntry pinPolicy = MobilePinEntry.getInstance();
        String pinEntry = "OFF";
        String userChoose = "OFF";
        String userBrowse = "OFF";
        String keypadNumber = "OFF";
        String showSettings = "OFF";
        String syncIndex = "OFF";

        String supportEmailAddress = pinPolicy.getSupportEmailAddress();
        String supportPhoneNumber = pinPolicy.getSupportPhoneNumber();
        String supportVpnScheme = pinPolicy.getVpnUrlScheme();

        // For a pinless user both PIN entry and the choice of PIN entry method stay OFF whatever
        // the policy says; the other flags ignore pinless.
        if (pinPolicy.canEnterPin() && !pinless){
            pinEntry = "ON";
        }
        if (pinPolicy.canChoosePinEntryMethod() && !pinless){
            userChoose = "ON";
        }
        if (pinPolicy.canBrowseStrings()){
            userBrowse = "ON";
        }
        if (pinPolicy.isProvisionCodeTypeNumber()){
            keypadNumber = "ON";
        }
        if (pinPolicy.canShowSettings()){
            showSettings = "ON";
        }
        if (pinPolicy.canSyncIndex()){
            syncIndex = "ON";
        }

        supportEmailAddress = pinPolicy.getSupportEmailAddress();
        supportPhoneNumber = pinPolicy.getSupportPhoneNumber();
        supportVpnScheme = pinPolicy.getVpnUrlScheme();

        // Each array holds name/value pairs used as XML attributes of one Policy element: its id,
        // its section, and a TRUE/FALSE show flag.
        String[][] pinEntryPolicyAttributes = new String[][]{
                {"id", "promptForPinOTCExtraction"},
                {"section", "SEC_POL"},
                {"show", "TRUE"}
        };

        String[][] pinEntryChoiceAttributes = new String[][]{
                {"id", "allowToSetPromptForPin"},
                {"section", "SEC_POL"},
                {"show", "TRUE"}
        };

        String[][] browseStringChoiceAttributes = new String[][]{
                {"id", "allowUserToBrowseStrings"},
                {"section", "UX_POL"},
                {"show", "FALSE"}
        };

        String[][] keypadNumberAttributes = new String[][]{
                {"id", "provisionCodeNumber"},
                {"section", "SEC_POL"},
                {"show", "FALSE"}
        };

        String[][] showSettingsAttributes = new String[][]{
                {"id", "showSettings"},
                {"section", "SEC_POL"},
                {"show", "FALSE"}
        };

        String[][] showSyncIndexAttributes = new String[][]{
                {"id", "syncIndex"},
                {"section", "SEC_POL"},
                {"show", "FALSE"}
        };

        String[][] supportEmailAddressAttributes = new String[][]{
                {"id", "supportEmailAddress"},
                {"section", "SEC_POL"},
                {"show", "TRUE"}
        };

        String[][] supportPhoneNumberAttributes = new String[][]{
                {"id", "supportPhoneNumber"},
                {"section", "SEC_POL"},
                {"show", "TRUE"}
        };

        String[][] customerVpnClientAttributes = new String[][]{
                {"id", "vpnUrlScheme"},
                {"section", "SEC_POL"},
                {"show", "TRUE"}
        };

        // Policy elements carry the ON/OFF flag or the support text as their content; the support
        // values go in as read from the policy.
        Element policies = new Element("Policies");
        Element pinEntryElelement = new Element("Policy", pinEntry, pinEntryPolicyAttributes);
        Element pinEntryChoiceElement = new Element("Policy", userChoose, pinEntryChoiceAttributes);
        Element stringBrowseElement = new Element("Policy", userBrowse, browseStringChoiceAttributes);
        Element keypadNumberElement = new Element("Policy", keypadNumber, keypadNumberAttributes);
        Element showSettingsElement = new Element("Policy", showSettings, showSettingsAttributes);
        Element syncIndexElement = new Element("Policy", syncIndex, showSyncIndexAttributes);
        Element supportEmailElement = new Element("Policy", supportEmailAddress, supportEmailAddressAttributes);
        Element supportPhoneElement = new Element("Policy", supportPhoneNumber, supportPhoneNumberAttributes);
        Element customerVpnElement = new Element("Policy", supportVpnScheme, customerVpnClientAttributes);

        // The children are added in this fixed order: pin entry, pin entry choice, string
        // browsing, keypad number, support email, support phone, VPN scheme, show settings, sync
        // index.
        policies.addContent(pinEntryElelement);
        policies.addContent(pinEntryChoiceElement);
        policies.addContent(stringBrowseElement);
        policies.addContent(keypadNumberElement);
        policies.addContent(supportEmailElement);
        policies.addContent(supportPhoneElement);
        policies.addContent(customerVpnElement);
        policies.addContent(showSettingsElement);
        policies.addContent(syncIndexElement);

        return policies;
    }
    
    @Override
    public String getUserAttribute(final HttpServletRequest request,
							        final AgentRequestParser agentParser) {
       final String agent = getAgentName(request.getRemoteAddr(),
                                         agentParser.getSecret());
       if (agent == null) {
          LOGGER.warn("LOG_AGENT_XML_ERROR",
                      LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
          return failXML(agentParser.getRequestID(),
                         "AGENT_ERROR_UNAUTHORIZED");
       }
       final String userName = agentParser.getUsername();
       final String attributeName = agentParser.getUserAttributeName();
       // An empty or missing attribute name fails with AGENT_ERROR_NO_ATTRIBUTE before any user
       // lookup.
       if (attributeName != null && !"".equals(attributeName)) {
		   Mode mode = ModeManager.getMode();
		   // The user is read through the current mode; an unknown name fails with
		   // AGENT_ERROR_NOT_FOUND.
		   final PINsafeUser user = mode.getUser(userName);
		   if (user == null) {
				LOGGER.warn("LOG_AGENT_XML_ERROR",
							LanguageStore.getPhrase("AGENT_ERROR_NOT_FOUND"));
				return failXML(agentParser.getRequestID(), "AGENT_ERROR_NOT_FOUND");
			}
			try {
				String attributeValue;
				// The request name telephone is read from the stored phone attribute; email and
				// any other name are read as given.
				if (attributeName.equals("telephone")) {
					attributeValue = user.getAttribute("phone");
				} else if (attributeName.equals("email")) {
					attributeValue = user.getAttribute("email");
				} else {
					attributeValue = user.getAttribute(attributeName);
				}
				// A missing or empty value is reported as INVALID_ATTRIBUTE_NAME, so a valid
				// attribute with no value gives the same reply as an unknown one.
				if (null == attributeValue || attributeValue.equals("")) {
					LOGGER.info("NO_VALUE_FOUND", attributeName);
		            return failXML(agentParser.getRequestID(), "INVALID_ATTRIBUTE_NAME");
		         }
				return passXML(agentParser.getRequestID(), null,
					new Element("AttributeValue", attributeValue),
					(Hashtable<String, String>)null, null);
			}finally{
				// Runs on both the pass and fail returns above, so the user is closed whichever
				// way the lookup ends.
				user.close();
			}
		} else {
			return failXML(agentParser.getRequestID(), "AGENT_ERROR_NO_ATTRIBUTE");
		}

    }

    @Override
    public String getUsernameByAttribute(final HttpServletRequest request,
							        final AgentRequestParser agentParser) {
       final String agent = getAgentName(request.getRemoteAddr(),
                                         agentParser.getSecret());
       if (agent == null) {
          LOGGER.warn("LOG_AGENT_XML_ERROR",
                      LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
          return failXML(agentParser.getRequestID(),
                                    "AGENT_ERROR_UNAUTHORIZED");
       }

       String attribute = agentParser.getUserAttributeName();
       String userattr = agentParser.getUserAttributeValue();
       // With no attribute name, the mode is asked which attribute holds the given value, and that
       // name is used for the lookup.
       if (attribute == null || "".equals(attribute)) {
          attribute = ModeManager.getMode().
                         getAttributeNameByAttributeValue(userattr);
       }
       String res = ModeManager.getMode().getUsernameByAttribute(attribute,
                                                                 userattr);
       // No matching user gives a bare FAIL with no Error element.
       if (res == null) {
          return failXML(agentParser.getRequestID(), null);
       } else {
          return passXML(agentParser.getRequestID(), null,
                         new Element("Username", res),
	                       (Hashtable<String, String>)null,
                         null);
       }
    }

    /**
     * Dispatch to check username/password and return a claim
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String generateClaim(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String username = agentParser.getUsername();

        // Same flow as login, but a successful login also starts a claim and returns it; the agent
        // check happens inside login.
        return login(request, agentParser, username, true);
    }

    /**
     * Dispatch to start a session and return an SSO claim for the user
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String generateSSOClaim(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }

        String username = agentParser.getUsername();
        try {
            Auth auth = getAuthByUsername(username, agent);
            if (auth != null) {
                username = auth.getUsername();
                final Hashtable<String, String> thirdPartyData = agentParser
                        .getThirdPartyData();
                // Unlike login, this creates the claim without checking a password or one-time
                // code; the agent check and the group check in getAuthByUsername come before it.
                String claim = auth.claimSessionStartAndReturnClaim(
                        agentParser.getSource(),
                        agentParser.getClaimEndpoint(), thirdPartyData);
                Element claimElement = new Element("Claim", claim);
                ArrayList<Element> resultData = new java.util.ArrayList<Element>();
                resultData.add(claimElement);
                LOGGER.info("SSO_CLAIM_CREATED_FOR_USER", username);
                return passXML(agentParser.getRequestID(),
                        auth.getWarnings(), resultData, auth.getThirdPartyReturn(),
                        auth.getChannel());
            }
        } catch (final AgentAccessException x) {
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }
        // Reached when no Auth was found; no log line is written for this case.
        return failXML(agentParser.getRequestID(), "AGENT_ERROR_NO_AUTH");
    }

    /**
     * Dispatch to check username/password
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String login(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String username = agentParser.getUsername();
        // Plain login without a claim in the reply.
        return login(request, agentParser, username, false);
    }

    // Shared login method, also called from generateClaim, where the claim is
    // also returned
    private String login(final HttpServletRequest request,
            final AgentRequestParser agentParser, String username,
            final boolean returnClaim) {
        // Each public entry point reaches here with the username it chose, so the agent check is
        // shared by login, generateClaim and loginbyattribute.
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR",
                    LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }
        try {
            final Auth auth = getAuthByUsername(username, agent);
            if (auth != null) {
                username = auth.getUsername();
                final String combined = agentParser.getCombined();
                final Hashtable<String, String> thirdPartyData = agentParser
                        .getThirdPartyData();
                final boolean checkRepositoryPassword = AgentManager
                        .getInstance().checkPasswordWithRepository(agent);
                boolean result;
                if ("" != combined) {
                    // Combined mode passes an empty password and the whole combined value as the
                    // credential, with the flag true so the Auth splits it.
                    result = auth.login(agentParser.getSource(), true,
                            "", combined, checkRepositoryPassword, thirdPartyData);
                } else {
                    // Separate mode passes the password and the one-time code as given, with the
                    // flag false.
                    final String password = agentParser.getPassword();
                    final String credential = agentParser.getOTC();
                    result = auth.login(agentParser.getSource(), false,
                            password, credential, checkRepositoryPassword,
                            thirdPartyData);
                }

                if (result) {
                    LOGGER.info("LOG_LOGIN_PASS", username);
                    // The claim is started only after a successful login, using the same
                    // third-party data, and is returned in a Claim element alongside the login's
                    // warnings and channel.
                    if (returnClaim) {
                        String claim;

                        claim = auth.claimSessionStartAndReturnClaim(
                                agentParser.getSource(),
                                agentParser.getClaimEndpoint(),
                                thirdPartyData);

                        Element claimElement = new Element("Claim", claim);
                        ArrayList<Element> resultData = new java.util.ArrayList<Element>();
                        resultData.add(claimElement);
                        LOGGER.info("CLAIM_CREATED_FOR_USER", username);
                        return passXML(agentParser.getRequestID(),
                                auth.getWarnings(), resultData,
                                auth.getThirdPartyReturn(), auth.getChannel());
                    } else {
                        return passXML(agentParser.getRequestID(),
                                auth.getWarnings(), (List<Element>) null,
                                auth.getThirdPartyReturn(), auth.getChannel());
                    }
                } else {
                    // As in the other handlers, an empty error is logged as a plain failure and
                    // sent as a FAIL with no Error element.
                    final String error = auth.getError();
                    if (error.length() == 0) {
                        LOGGER.warn("LOG_LOGIN_FAIL", username);
                    } else {
                        LOGGER.warn("LOG_LOGIN_ERROR", username,
                                LanguageStore.getPhrase(error));
                    }
                    return failXML(agentParser.getRequestID(), error);
                }
            } else {
                LOGGER.info("AGENT_ERROR_NO_AUTH", username);
                return failXML(agentParser.getRequestID(),
                        "AGENT_ERROR_NO_AUTH");
            }
        } catch (final AgentAccessException x) {
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }
    }

    /**
     * Dispatch to log in a user identified by an attribute value
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String loginbyattribute(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        // The username field carries the attribute value and the attribute name comes separately;
        // the resolved username then goes through the normal login flow, agent check included.
        final String attValue  = agentParser.getUsername();
	final String attName   = agentParser.getAttribute();
	final String username = LocalAuth.getUsernameByAttribute(attName, attValue);
      return login(request,agentParser,username, false);
    }
    
    /**
     * Resynchronise the user's OATH token
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String oathSync(final HttpServletRequest request,
							final AgentRequestParser agentParser) {
			final String otp1 = agentParser.getOTP1();
			final String otp2 = agentParser.getOTP2();
			final String username = agentParser.getUsername();
			int event;
			// The token is found by username through the current mode; no agent check is made
			// before the resync.
			final OathToken token = ModeManager.getMode()
							.getOathTokenForUser(username);
			String error;
			if (token != null) {
				try {
					// Two consecutive codes are used to find the token's position; the code treats
					// -99 as no match, and any other result is the new event count stored against
					// the token's serial number.
					event = token.manualSynchToken(otp1, otp2);
					if (event != -99) {
						ModeManager.getMode()
									.updateOathTokenEventCount(token
											      .getSerialNumber(),
									event);
						return passXML(agentParser.getRequestID(), null,
									(List<Element>) null, null, null);
					} else {
						error = "OATH_SYNC_FAILURE";
					}
				} catch (final OathException e) {
						// A token that cannot be read raises OathException, reported as
						// OATH_SEED_ERROR rather than a sync failure.
						error = "OATH_SEED_ERROR";
				}
			} else {
				error = "OATH_TOKEN_NOT_FOUND_FOR_USER";
			}
			return failXML(agentParser.getRequestID(),
								error);
		   }

		   @Override
		   public String oathVerify(final HttpServletRequest request,
							    final AgentRequestParser agentParser) {
			final String ocraChallenge = agentParser.getOcraChallenge();
			final String ocraResponse = agentParser.getOcraResponse();
			final String username = agentParser.getUsername();
			// Stays empty only if no branch sets it; every path below either returns or sets a
			// specific error.
			String error = "";

			final String agent = getAgentName(request.getRemoteAddr(),
							  agentParser.getSecret());
			if (agent == null) {
				LOGGER.warn("LOG_AGENT_XML_ERROR",
							LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
				return failXML(agentParser.getRequestID(),
							       "AGENT_ERROR_UNAUTHORIZED");
			}
			try {
			final Auth auth = getAuthByUsername(username, agent);
			if (auth != null) {
				// The agent check and getAuthByUsername run first, so an OCRA response is only
				// verified for a user the agent may serve.
				final boolean responseValid = auth.verifyOcraResponse(
								     ocraChallenge, ocraResponse);
					if (responseValid) {
						LOGGER.info("AGENT_OCRA_VERIFIED", username);
						return passXML(agentParser.getRequestID(), null,
									 (List<Element>) null, null, null);
				} else {
					LOGGER.info("AGENT_OCRA_FAILED", username);
					error = "OCRA_RESPONSE_FAILURE";
				}
			} else {
				// No Auth (unknown or empty username) is reported as USER_ERROR.
				error = "USER_ERROR";
			}
			} catch (final AgentAccessException e) {
			LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
			return failXML(agentParser.getRequestID(),
						"AGENT_ERROR_AGENT_ACCESS");
			}
			return failXML(agentParser.getRequestID(),
				           error);
		   }

    
    /**
     * Responds to an identifiable XML request that passed.
     * 
     * @param requestID
     *            the ID of the original XML request
     * @return an XMl response
     */
    private String passXML(final String requestID,
            final ArrayList<String> warnings, final Element resultData, final Hashtable<String, String> thirdPartyReturn,
            final AuthenticationChannel authChannel) {
        // Wraps a single result element in a list so both overloads share one builder.
        final List<Element> results = new LinkedList<Element>();
        results.add(resultData);
        return passXML(requestID, warnings, results,
                thirdPartyReturn, authChannel);
    }

    private String passXML(final String requestID,
            final ArrayList<String> warnings, final List<Element> resultData,
            final Hashtable<String, String> thirdPartyReturn,
            final AuthenticationChannel authChannel) {
        // The reply layout is fixed: the header, then one Warning per warning, then the result
        // elements, then one ThirdParty element per entry, then the Channel.
        final Element e = new Element("SASResponse")
        .addContent(new Element("Version", "3.6"))
        .addContent(new Element("RequestID", requestID))
        .addContent(new Element("Result", "PASS"));
        if (warnings != null) {
            for (final String warning : warnings) {
                e.addContent(new Element("Warning", warning));
            }
        }
        if (resultData != null) {
            for (final Element res : resultData) {
                e.addContent(res);
            }
        }
        if (thirdPartyReturn != null) {
            for (final Map.Entry<String, String> entry : thirdPartyReturn
                    .entrySet()) {
                // Each entry becomes a ThirdParty element with a Name child and a Data child; the
                // value goes in through addRaw while the name goes in as ordinary element text.
                e.addContent(new Element("ThirdParty")
                .addContent(new Element("Name", entry.getKey()))
                .addContent(
                        new Element("Data").addRaw(entry.getValue())));
            }
        }
        if (authChannel != null) {
            // The channel is written using its toString form; handlers that pass null leave the
            // element out.
            e.addContent(new Element("Channel", authChannel.toString()));
        }
        return e.toXML();
    }

    /**
     * Returns a successful response.
     * 
     * @param request
     *            the HttpServletRequest
     * @param agentParser
     *            the parsed request data
     * @return an XML response string
     */
    @Override
    public String ping(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        // Answers PASS with the echoed request ID to any caller, with no agent check, so it can be
        // used to see whether the server is up.
        return passXML(agentParser.getRequestID(), null,
                (List<Element>) null, null, null);
    }

    /**
     * Dispatches the request and writes the XML response.
     * 
     * @param request
     *            the request
     * @param response
     *            the response
     */
    @Override
    protected void processRequest(final HttpServletRequest request,
            final HttpServletResponse response) throws IOException,
            ServletException {
        final AgentRequestParser parser = new AgentRequestParser();
        try {
            // Parsing fills the parser before dispatch; getRequestID is used by the fallback reply
            // below even when parsing failed part way.
            parser.parse(getRequestXML(request));
            // AgentAction.valueOf throws IllegalArgumentException for an action name with no
            // constant, which lands in the first catch below and produces AGENT_ERROR_XML. An
            // IllegalArgumentException raised inside a handler is caught the same way.
            writeResponseXML(response, AgentAction.valueOf(parser.getAction()).dispatch(
                    this, request, parser));
            // Returning here keeps the fallback failure reply below from being written as a second
            // response.
            return;
        } catch (final IllegalArgumentException x) {
            // Bad XML and unknown actions are logged with the translated phrase only, while a
            // parser configuration failure logs the exception itself.
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_XML"));
        } catch (final ParserConfigurationException x) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", x);
        } catch (final SAXException x) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_XML"));
        }
        // if we got here, the data received was not parsable XML, or the action
        // was unknown
        writeResponseXML(response, failXML(parser.getRequestID(),
                "AGENT_ERROR_XML"));
    }

    /**
     * Dispatch to provision a user with a code
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String provision(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        String username = agentParser.getUsername();
        try {
            // Passes the wildcard "*" instead of a resolved agent name, so this request works
            // without an agent check and the group check and alternate usernames use that value.
            Auth auth = getAuthByUsername(username, "*");
            if (auth != null) {
                username = auth.getUsername();
                final String provisionCode = agentParser.getProvisionCode();
                final String devicePlatformPushId = agentParser
                        .getDevicePlatformAndPushId();
                final Hashtable<String, String> thirdPartyData = agentParser
                        .getThirdPartyData();
                String unique;
                // provision returns the device's unique id on success and null on failure, with
                // the reason left in auth.getError().
                if ((unique = auth.provision(agentParser.getSource(),
                        provisionCode, devicePlatformPushId, thirdPartyData, request)) != null) {
                    LOGGER.info("LOG_PROVISION_PASS", username);
                    final List<Element> results = new LinkedList<Element>();
                    // The reply carries the unique id in an Id element and the mobile policies,
                    // adjusted for pinless users, but no channel.
                    results.add(new Element("Id", unique));
                    results.add(this.getMobileClientPolicies(auth.isPinless()));
                    return passXML(agentParser.getRequestID(),
                            auth.getWarnings(), results,
                            auth.getThirdPartyReturn(), null);
                } else {
                    final String error = auth.getError();
                    if (error.length() == 0) {
                        LOGGER.info("LOG_PROVISION_FAIL", username);
                    } else {
                        LOGGER.info("LOG_PROVISION_ERROR", username,
                                LanguageStore.getPhrase(error));
                    }
                    return failXML(agentParser.getRequestID(), error);
                }
            } else {
                LOGGER.info("AGENT_ERROR_NO_AUTH", username);
                return failXML(agentParser.getRequestID(),
                        "AGENT_ERROR_NO_AUTH");
            }
        } catch (final AgentAccessException x) {
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }
    }

    /**
     * Dispatch to provision a user with a code
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String quickProvision(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }

        String username = agentParser.getUsername();
        try {
            Auth auth = getAuthByUsername(username, agent);
            if (auth != null) {
                username = auth.getUsername();
                final Hashtable<String, String> thirdPartyData = agentParser
                        .getThirdPartyData();
                // The third argument is true here and false in getProvisionURL; in both cases
                // success is a boolean and failure leaves its reason in auth.getError().
                if (auth.quickProvision(agentParser.getSource(), thirdPartyData,
                        true)) {
                    LOGGER.info("LOG_PROVISIONCODE_PASS", username);
                    return passXML(agentParser.getRequestID(),
                            auth.getWarnings(), (List<Element>) null,
                            auth.getThirdPartyReturn(), null);
                } else {
                    final String error = auth.getError();
                    if (error.length() == 0) {
                        LOGGER.info("LOG_PROVISIONCODE_FAIL", username);
                    } else {
                        LOGGER.info("LOG_PROVISIONCODE_ERROR", username,
                                LanguageStore.getPhrase(error));
                    }
                    return failXML(agentParser.getRequestID(), error);
                }
            } else {
                LOGGER.info("AGENT_ERROR_NO_AUTH", username);
                return failXML(agentParser.getRequestID(),
                        "AGENT_ERROR_NO_AUTH");
            }
        } catch (final AgentAccessException x) {
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }
    }

    /**
     * Change the security of a user
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String reset(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }

        String username = agentParser.getUsername();
        try {
            Auth auth = getAuthByUsername(username, agent);
            if (auth != null) {
                username = auth.getUsername();
                final String resetCode = agentParser.getResetCode();
                final Hashtable<String, String> thirdPartyData = agentParser
                        .getThirdPartyData();
                // The reset flag comes from the request and is passed through with the reset code;
                // the reply on success carries warnings and third-party data but no channel.
                final boolean resetPassword = agentParser.getResetPassword();
                if (auth.reset(agentParser.getSource(), resetCode,
                        resetPassword, thirdPartyData)) {
                    LOGGER.info("LOG_RESET_PASS", username);
                    return passXML(agentParser.getRequestID(),
                            auth.getWarnings(), (List<Element>) null,
                            auth.getThirdPartyReturn(), null);
                } else {
                    final String error = auth.getError();
                    if (error.length() == 0) {
                        LOGGER.info("LOG_RESET_FAIL", username);
                    } else {
                        LOGGER.info("LOG_RESET_ERROR", username,
                                LanguageStore.getPhrase(error));
                    }
                    return failXML(agentParser.getRequestID(), error);
                }
            } else {
                LOGGER.info("AGENT_ERROR_NO_AUTH", username);
                return failXML(agentParser.getRequestID(),
                        "AGENT_ERROR_NO_AUTH");
            }
        } catch (final AgentAccessException x) {
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }
    }

    /**
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String resetCode(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }

        String username = agentParser.getUsername();
        try {
            Auth auth = getAuthByUsername(username, agent);
            if (auth != null) {
                username = auth.getUsername();
                final Hashtable<String, String> thirdPartyData = agentParser
                        .getThirdPartyData();
                // Only the source and third-party data are needed; any code is generated and
                // delivered by the Auth, and the reply says only whether it succeeded.
                if (auth.resetCode(agentParser.getSource(), thirdPartyData)) {
                    LOGGER.info("LOG_RESETCODE_PASS", username);
                    return passXML(agentParser.getRequestID(),
                            auth.getWarnings(), (List<Element>) null,
                            auth.getThirdPartyReturn(), null);
                } else {
                    final String error = auth.getError();
                    if (error.length() == 0) {
                        LOGGER.info("LOG_RESETCODE_FAIL", username);
                    } else {
                        LOGGER.info("LOG_RESETCODE_ERROR", username,
                                LanguageStore.getPhrase(error));
                    }
                    return failXML(agentParser.getRequestID(), error);
                }
            } else {
                LOGGER.info("AGENT_ERROR_NO_AUTH", username);
                return failXML(agentParser.getRequestID(),
                        "AGENT_ERROR_NO_AUTH");
            }
        } catch (final AgentAccessException x) {
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }
    }

    /**
     * Get the security strings for a phone
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String securityStrings(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        // The device is identified by its unique id rather than by agent or username, so no agent
        // check is made; the username is used only for logging when the id is unknown.
        final LocalAuth auth = authByUnique(agentParser.getId());
        if (auth != null) {
            final Hashtable<String, String> thirdPartyData = agentParser
                    .getThirdPartyData();
            final String strings = auth.securityStrings(agentParser.getSource(),
                    thirdPartyData, request);
            // An empty string means failure; success returns the strings in a SecurityStrings
            // element together with the mobile policies.
            if (strings.length() > 0) {
                LOGGER.info("LOG_SECURITY_STRINGS_PASS", auth.getUsername());
                final List<Element> results = new LinkedList<Element>();
                results.add(new Element("SecurityStrings", strings));
                results.add(this.getMobileClientPolicies(auth.isPinless()));
                return passXML(agentParser.getRequestID(),
                        auth.getWarnings(), results,
                        auth.getThirdPartyReturn(), null);
            } else {
                LOGGER.info("LOG_SECURITY_STRINGS_ERROR", auth.getUsername(),
                        LanguageStore.getPhrase(auth.getError()));
            }
        } else {
            LOGGER.info("AGENT_ERROR_REPROVISION", agentParser.getUsername());
        }
        // Every failure, whether an unknown id or an error from the Auth, is reported to the
        // caller as AGENT_ERROR_REPROVISION; the real error only reaches the log.
        return failXML(agentParser.getRequestID(), "AGENT_ERROR_REPROVISION");
    }

    /**
     * Dispatch to start a session with the user
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String sessionStart(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }

        String username = agentParser.getUsername();
        try {
            final Auth auth = getAuthByUsername(username, agent);
            if (auth != null) {
                username = auth.getUsername();
                final Hashtable<String, String> thirdPartyData = agentParser
                        .getThirdPartyData();
                Session s;
                // sessionStart returns the new session, or null on failure with the reason in
                // auth.getError().
                if ((s = auth.sessionStart(agentParser.getSource(),
                        thirdPartyData)) != null) {
                    LOGGER.info("LOG_SESSION_START_PASS", username);
                    final String context = agentParser.getSessionContext();
                    // An empty session context leaves the session unchanged. A non-empty one is
                    // set on it, which relies on the returned session being a ContextSession.
                    if (context.length() > 0) {
                        ((ContextSession) s).setSessionContext(context);
                    }
                    // The session ID goes back in a SessionID element with the Auth's warnings,
                    // third-party return and channel.
                    return passXML(agentParser.getRequestID(),
                            auth.getWarnings(), new Element("SessionID",
                                    s.getSessionID()), auth.getThirdPartyReturn(),
                                    auth.getChannel());
                } else {
                    LOGGER.info("LOG_SESSION_START_ERROR", username,
                            LanguageStore.getPhrase(auth.getError()));
                    return failXML(agentParser.getRequestID(), auth.getError());
                }
            } else {
                LOGGER.info("AGENT_ERROR_NO_AUTH", username);
                return failXML(agentParser.getRequestID(),
                        "AGENT_ERROR_NO_AUTH");
            }
        } catch (final AgentAccessException x) {
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }
    }

    /**
     * Dispatch to provide the transport index for the user
     * 
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String transportIndex(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }

        String username = agentParser.getUsername();
        try {
            final Auth auth = getAuthByUsername(username, agent);
            if (auth != null) {
                username = auth.getUsername();
                final Hashtable<String, String> thirdPartyData = agentParser
                        .getThirdPartyData();
                String index;
                if ((index = auth.transportIndex(agentParser.getSource(),
                        thirdPartyData)) != "") {
                    // On success the index goes back in a TransportIndex element with the Auth's
                    // warnings, third-party return and channel.
                    LOGGER.info("LOG_INDEX_RETRIEVED", username);
                    return passXML(agentParser.getRequestID(),
                            auth.getWarnings(), new Element(
                                    "TransportIndex", index),
                                    auth.getThirdPartyReturn(),
                                    auth.getChannel());
                } else {
                    // On failure, an empty error is logged as a plain retrieval failure and the
                    // reply carries no Error element.
                    final String error = auth.getError();
                    if (error.length() == 0) {
                        LOGGER.info("LOG_INDEX_RETRIEVE_FAIL", username);
                    } else {
                        LOGGER.info("LOG_INDEX_RETRIEVE_ERROR", username,
                                LanguageStore.getPhrase(error));
                    }
                    return failXML(agentParser.getRequestID(), error);
                }
            } else {
                LOGGER.info("AGENT_ERROR_NO_AUTH", username);
                return failXML(agentParser.getRequestID(),
                        "AGENT_ERROR_NO_AUTH");
            }
        } catch (final AgentAccessException x) {
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }
    }

    /**
     * Construct a provisioning URL that can be used to call the provision
     * servlet to get a provisioning message.
     * 
     * @param request
     * @param agentParser
     * @return
     */
    @Override
    public String getProvisionURL(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String agent = getAgentName(request.getRemoteAddr(),
                agentParser.getSecret());
        if (agent == null) {
            LOGGER.warn("LOG_AGENT_XML_ERROR", LanguageStore.getPhrase("AGENT_ERROR_UNAUTHORIZED"));
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_UNAUTHORIZED");
        }

        String username = agentParser.getUsername();
        try {
            final Auth auth = getAuthByUsername(username, agent);
            if (auth != null) {
                username = auth.getUsername();
                final Hashtable<String, String> thirdPartyData = agentParser
                        .getThirdPartyData();
                // quickProvision runs first with false as its third argument; only if it succeeds
                // is a provision session created.
                if (auth.quickProvision(agentParser.getSource(), thirdPartyData,
                        false)) {
                    LOGGER.info("LOG_PROVISIONCODE_PASS", username);

                    // A new provision session is created for the user, and its provision code is
                    // encoded together with the username into the returned URL.
                    final ProvisionSession newSession = ProvisioningUtil
                            .createProvisionSessionAndUpdate(username);
                    final String encodedProvisionURL = ProvisioningUtil
                            .getEncodedURLForProvision(username,
                                    newSession.getProvisionCode());

                    final List<Element> results = new LinkedList<Element>();
                    results.add(new Element("ProvisionURL",
                            encodedProvisionURL));
                    // Unlike the other provisioning replies, this one returns only the
                    // ProvisionURL element, without warnings or third-party data.
                    return passXML(agentParser.getRequestID(), null, results,
                            null, null);

                } else {
                    final String error = auth.getError();
                    if (error.length() == 0) {
                        LOGGER.info("LOG_PROVISIONCODE_FAIL", username);
                    } else {
                        LOGGER.info("LOG_PROVISIONCODE_ERROR", username,
                                LanguageStore.getPhrase(error));
                    }
                    return failXML(agentParser.getRequestID(), error);
                }
            } else {
                LOGGER.info("AGENT_ERROR_NO_AUTH", username);
                return failXML(agentParser.getRequestID(),
                        "AGENT_ERROR_NO_AUTH");
            }
        } catch (final AgentAccessException x) {
            LOGGER.info("AGENT_ERROR_AGENT_ACCESS", username);
            return failXML(agentParser.getRequestID(),
                    "AGENT_ERROR_AGENT_ACCESS");
        }
    }

    /**
     * Answers if we have a license for the requested product.
     * 
     * @param request
     *            the request
     * @param agentParser
     *            the parser
     * @return an XML response string
     */
    @Override
    public String checkLicense(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        final String productName = agentParser.getProduct();
        // No agent check: any caller can ask whether the named product is licensed; the answer is
        // a bare PASS or FAIL with NOT_LICENSED.
        if (LicenseStore.getInstance().productIsLicensed(
                agentParser.getProduct())) {
            LOGGER.info("LICENSE VALID", productName);
            return passXML(agentParser.getRequestID(), null,
                    (List<Element>) null, null, null);
        } else {
            LOGGER.info("LICENSE INVALID", productName);
            return failXML(agentParser.getRequestID(), "NOT_LICENSED");
        }
    }

    /**
     * used by password sync, checks if the user has a cached password
     * 
     * @param request
     *            the request
     * @param agentParser
     *            the parser
     * @return an XML response string
     */
    @Override
    public String hasCachedPassword(final HttpServletRequest request,
            final AgentRequestParser agentParser) {
        // The request's Id is used as the agent identifier under which the cached password is
        // stored.
        final String agentId = agentParser.getId();
        final String username = agentParser.getUsername();
        // An empty username skips every lookup and answers PASS.
        if (!"".equals(username)) {
            final Mode mode = ModeManager.getMode();
            // The user is loaded only to confirm the account exists; the cached password is read
            // from the mode by username and agent id, and the user is closed in finally even if
            // that read throws.
            final PINsafeUser user = mode.getUser(username);
            if (user != null) {
                final String password;
                try {
                    password = mode.getCachedPassword(
                            username, agentId);
                } finally {
                    user.close();
                }
                // A cached password gives PASS and none gives a bare FAIL, while an unknown user
                // fails with USER_NOT_FOUND.
                if (password != null) {
                    return passXML(agentParser.getRequestID(), null,
                            (List<Element>) null, null, null);
                } else {
                    return failXML(agentParser.getRequestID(), null);
                }
            }
            return failXML(agentParser.getRequestID(), "USER_NOT_FOUND");
        } else {
            return passXML(agentParser.getRequestID(), null,
                    (List<Element>) null, null, null);
        }
    }
}
