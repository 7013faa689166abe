/*
 * Forwards authentication operations for a user whose account lives on a peer server, sending them
 * to that peer as XML agent requests. Login, PIN change, reset, reset-code, session-start and
 * transport-index calls each look up the user's Peer through PeerManager. Each then builds a
 * SASRequest with requestXML, sends it with agentXml and reads the reply with one shared
 * AgentResponseParser. Results are kept in fields, so getError, getChannel, getWarnings and
 * getThirdPartyReturn describe the most recent forwarded call. Provisioning and security strings
 * are refused with an error code, and the other unsupported operations return false or null.
 */
package com.dalrevel.pinsafe.server.peer;

import com.dalrevel.pinsafe.server.agent.AgentResponseParser;
import com.dalrevel.pinsafe.server.agent.Auth;
import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.session.Session;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.utility.xml.Element;
import com.dalrevel.utility.xml.XmlEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * PINsafe peer authentication handler
 */
public class PeerAuth implements Auth {

	public static final String PEER_AUTH_ERROR_GENERAL = "PEER_AUTH_ERROR_GENERAL";

	public static final String PEER_AUTH_ERROR_PROVISION_UNSUPPORTED = "PEER_AUTH_ERROR_PROVISION_UNSUPPORTED";

	public static final String PEER_AUTH_ERROR_SECURITYSTRINGS_NOT_SUPPORTED = "PEER_AUTH_ERROR_SECURITYSTRINGS_NOT_SUPPORTED";

	public static final String PEER_AUTH_ERROR_XML = "PEER_AUTH_ERROR_XML";

	/**
	 * The constructor is private, so this is the only way to obtain an instance; it returns null
	 * when PeerManager lists no peer holding this username.
	 */
	public static PeerAuth authForUser(String username) {
		if (PeerManager.hasUserPeer(username)) {
			return new PeerAuth(username);
		}
		return null;
	}

	public static boolean handlesUser(String username) {
		return PeerManager.hasUserPeer(username);
	}

	/**
	 * Set only by login and changePIN after a reply parses, so after other calls it still holds
	 * the channel from an earlier one.
	 */
	private AuthenticationChannel _channel;

	/**
	 * A null reply copies the peer's own error and a parse exception stores PEER_AUTH_ERROR_XML;
	 * otherwise the parser's error is stored. transportIndex leaves this unchanged when its reply
	 * parses.
	 */
	private String _error;

	/**
	 * Reused for every call, so getWarnings, getThirdPartyReturn and pinChangeWarning read
	 * whatever reply was parsed last.
	 */
	private final AgentResponseParser agentParser = new AgentResponseParser();

	private final String username;

	private PeerAuth(String username) {
		this.username = username;
	}

	@Override
	public boolean changePIN(String source, String password, String newPassword, String OTC, String newOTC,
			boolean checkRepositoryPassword, Hashtable<String, String> thirdPartyData) {
		boolean result = false;
		// Each value is encoded with XmlEncoder before it becomes element text, because the
		// elements are joined into a raw string that requestXML inserts without further encoding.
		Element pwd = new Element("Password", XmlEncoder.encode(password));
		Element newPwd = new Element("NewPassword", XmlEncoder.encode(newPassword));
		Element otc = new Element("OTC", XmlEncoder.encode(OTC));
		Element newOtc = new Element("NewOTC", XmlEncoder.encode(newOTC));
		Peer userPeer = PeerManager.getUserPeer(username);
		// The action data is sent in the order Password, NewPassword, OTC, NewOTC, as one
		// concatenated fragment.
		StringBuffer changePINData = new StringBuffer().append(pwd).append(newPwd).append(otc).append(newOtc);
		String agentRequest = requestXML(userPeer.getSecret(), source, "ChangePIN", username, changePINData.toString(),
				thirdPartyData);
		// A null reply means the peer could not be reached or answered with an error, so there is
		// nothing to parse.
		String agentResponse = userPeer.agentXml(agentRequest);

		if (agentResponse == null) {
			_error = userPeer.getError();
		} else {
			try {
				agentParser.parse(agentResponse);
				// Success needs the parsed result to be PASS, ignoring case, so "pass" also
				// succeeds; any other value gives false while still recording the error and
				// channel.
				result = agentParser.getResult().equalsIgnoreCase("PASS");
				_error = agentParser.getError();
				_channel = agentParser.getChannel();
			} catch (ParserConfigurationException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (SAXException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (IOException x) {
				_error = PEER_AUTH_ERROR_XML;
			}
		}
		return result;
	}

	@Override
	public boolean checkPassword(final String source, final String password, final boolean checkRepositoryPassword) {
		// Password checks are not forwarded to the peer.
		return false;
	}

	@Override
	public String claimSessionStartAndReturnClaim(final String source, final String endpoint,
			final Hashtable<String, String> thirdPartyData) {
		return null;
	}

	@Override
	public AuthenticationChannel getChannel() {
		return _channel;
	}

	@Override
	public String getError() {
		return _error;
	}

	@Override
	public Hashtable<String, String> getThirdPartyReturn() {
		return agentParser.getThirdPartyReturn();
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public ArrayList<String> getWarnings() {
		return agentParser.getWarnings();
	}

	@Override
	public boolean isPinless() {
		// Peer users are always treated as having a PIN.
		return false;
	}

	@Override
	public boolean login(String source, boolean combined, String password, String OTC, boolean checkRepositoryPassword,
			Hashtable<String, String> thirdPartyData) {
		boolean result = false;
		Element pwd = new Element("Password", XmlEncoder.encode(password));
		Element otc = new Element("OTC", XmlEncoder.encode(OTC));

		Peer userPeer = PeerManager.getUserPeer(username);
		// Login sends only the Password and OTC elements. The combined flag and the
		// checkRepositoryPassword flag are not sent.
		StringBuffer loginData = new StringBuffer().append(pwd).append(otc);
		String agentRequest = requestXML(userPeer.getSecret(), source, "Login", username, loginData.toString(),
				thirdPartyData);
		String agentResponse = userPeer.agentXml(agentRequest);

		if (agentResponse == null) {
			_error = userPeer.getError();
		} else {
			try {
				agentParser.parse(agentResponse);
				result = agentParser.getResult().equalsIgnoreCase("PASS");
				_error = agentParser.getError();
				_channel = agentParser.getChannel();
			} catch (ParserConfigurationException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (SAXException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (IOException x) {
				_error = PEER_AUTH_ERROR_XML;
			}
		}
		return result;
	}

	/**
	 * Scans the warnings from the last parsed reply and stops at the first AGENT_WARN_CHANGE_PIN
	 * or AGENT_WARN_PIN_EXPIRY. It returns false when there are no warnings.
	 */
	public boolean pinChangeWarning() {
		ArrayList<String> warnings = agentParser.getWarnings();
		boolean warn = false;
		int c = 0;
		while (c < warnings.size() && !warn) {
			String warning = warnings.get(c);
			if ("AGENT_WARN_CHANGE_PIN".equals(warning) || "AGENT_WARN_PIN_EXPIRY".equals(warning)) {
				warn = true;
			}
			c++;
		}
		return warn;
	}

	@Override
	public Session pinpadSessionStart(final String source, final Hashtable<String, String> thirdPartyData) {
		return null;
	}

	@Override
	public String provision(final String source, final String provisionCode, final String devicePlatformAndPushId,
			final Hashtable<String, String> thirdPartyData, final HttpServletRequest request) {
		// The error is set so callers can report why provisioning returned null.
		_error = PEER_AUTH_ERROR_PROVISION_UNSUPPORTED;
		return null;
	}

	@Override
	public boolean quickProvision(final String source, final Hashtable<String, String> thirdPartyData,
			final boolean urlSendByTransport) {
		_error = PEER_AUTH_ERROR_PROVISION_UNSUPPORTED;
		return false;
	}

	/**
	 * The result is SASRequest containing Version 3.6, Secret, Source, Action and Username, then
	 * the raw actionData, then one ThirdParty element per map entry. For example, an entry
	 * radius→abc adds ThirdParty holding Name radius and Data abc; Hashtable gives these entries
	 * no fixed order.
	 */
	private String requestXML(String secret, String source, String action, String username, String actionData,
			Hashtable<String, String> thirdPartyData) {
		// Prepare the request.
		Element agentRequest = new Element("SASRequest").addContent(new Element("Version", "3.6"))
				.addContent(new Element("Secret", XmlEncoder.encode(secret)))
				.addContent(new Element("Source", XmlEncoder.encode(source)))
				.addContent(new Element("Action", XmlEncoder.encode(action)))
				.addContent(new Element("Username", XmlEncoder.encode(username)));
		// actionData is a fragment that is already encoded, so it is added raw. ResetCode,
		// SessionStart and transportindex pass null and send no action data.
		if (actionData != null) {
			agentRequest.addRaw(actionData);
		}

		// Send the third party extension data, if any, to the peer.
		if (thirdPartyData != null) {
			// Iterate though all the third party integrations
			for (Map.Entry<String, String> thirdPartyEntry : thirdPartyData.entrySet()) {
				final String thirdParty = thirdPartyEntry.getKey();
				agentRequest.addContent(new Element("ThirdParty")
						.addContent(new Element("Name", XmlEncoder.encode(thirdParty)))
						.addContent(new Element("Data", XmlEncoder.encode(thirdPartyEntry.getValue()))));
			}
		}

		return agentRequest.toXML("1.0", "UTF-8");
	}

	@Override
	public boolean reset(String source, String resetCode, boolean resetPassword,
			Hashtable<String, String> thirdPartyData) {
		boolean result = false;
		// Reset sends only the encoded ResetCode element and ignores resetPassword. Unlike login,
		// it never updates the channel.
		Element resetData = new Element("ResetCode", XmlEncoder.encode(resetCode));
		Peer userPeer = PeerManager.getUserPeer(username);
		String agentRequest = requestXML(userPeer.getSecret(), source, "Reset", username, resetData.toString(),
				thirdPartyData);
		String agentResponse = userPeer.agentXml(agentRequest);

		if (agentResponse == null) {
			_error = userPeer.getError();
		} else {
			try {
				agentParser.parse(agentResponse);
				result = agentParser.getResult().equalsIgnoreCase("PASS");
				_error = agentParser.getError();
			} catch (ParserConfigurationException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (SAXException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (IOException x) {
				_error = PEER_AUTH_ERROR_XML;
			}
		}
		return result;
	}

	@Override
	public boolean resetCode(String source, Hashtable<String, String> thirdPartyData) {
		boolean result = false;
		Peer userPeer = PeerManager.getUserPeer(username);
		// A reset-code request carries no action data beyond the common header and the third-party
		// entries.
		String agentRequest = requestXML(userPeer.getSecret(), source, "ResetCode", username, null, thirdPartyData);
		String agentResponse = userPeer.agentXml(agentRequest);

		if (agentResponse == null) {
			_error = userPeer.getError();
		} else {
			try {
				agentParser.parse(agentResponse);
				result = agentParser.getResult().equalsIgnoreCase("PASS");
				_error = agentParser.getError();
			} catch (ParserConfigurationException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (SAXException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (IOException x) {
				_error = PEER_AUTH_ERROR_XML;
			}
		}
		return result;
	}

	@Override
	public String securityStrings(String source, Hashtable<String, String> thirdPartyData,
			HttpServletRequest httpServletRequest) {
		_error = PEER_AUTH_ERROR_SECURITYSTRINGS_NOT_SUPPORTED;
		// Returns an empty string rather than null, together with the not-supported error.
		return "";
	}

	@Override
	public Session sessionStart(String source, Hashtable<String, String> thirdPartyData) {
		Session session = null;
		Peer userPeer = PeerManager.getUserPeer(username);
		String agentRequest = requestXML(userPeer.getSecret(), source, "SessionStart", username, null, thirdPartyData);
		String agentResponse = userPeer.agentXml(agentRequest);

		if (agentResponse == null) {
			_error = userPeer.getError();
		} else {
			try {
				agentParser.parse(agentResponse);
				String sessionID = agentParser.getSessionId();
				_error = agentParser.getError();
				// A session is created only when the reply carries a non-empty session id. An
				// empty id yields null, and the parsed error explains why.
				if (sessionID.length() > 0) {
					// The local session records the peer's name so later steps on it can be tied
					// to that peer.
					session = SessionQueue.createPeerSession(username, sessionID, userPeer.getName());
				}
			} catch (ParserConfigurationException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (SAXException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (IOException x) {
				_error = PEER_AUTH_ERROR_XML;
			}
		}
		return session;
	}

	/**
	 * The agent value is ignored because requests are always sent to the user's peer.
	 */
	@Override
	public void setAgent(final String agent) {

	}

	@Override
	public String transportIndex(final String source, final Hashtable<String, String> thirdPartyData) {
		Peer userPeer = PeerManager.getUserPeer(username);
		String agentRequest = requestXML(userPeer.getSecret(), source, "transportindex", username, null, thirdPartyData);
		// "00" is returned whenever the peer gives no reply or the reply fails to parse.
		String sindex = "00";
		String agentResponse = userPeer.agentXml(agentRequest);

		if (agentResponse == null) {
			_error = userPeer.getError();
		} else {
			try {
				agentParser.parse(agentResponse);
				// A parsed reply replaces the default with the parser's string index and does not
				// update _error.
				sindex = agentParser.getStringIndex();
			} catch (ParserConfigurationException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (SAXException x) {
				_error = PEER_AUTH_ERROR_XML;
			} catch (IOException x) {
				_error = PEER_AUTH_ERROR_XML;
			}
		}
		return sindex;
	}

	@Override
	public boolean verifyOcraResponse(String challenge, String response) {
		// OCRA responses are never verified through a peer.
		return false;
	}
}
