/*
 * Handles a dual-channel message request for a user or session, driven by the dual channel
 * "ondemand" and "messageondemand" settings. With neither set nothing is sent, and with only
 * "messageondemand" a fresh transport string is created and sent if policy allows. With "ondemand"
 * the session's string is sent once and the session is marked as delivered by dual channel. Peer
 * variants pass the request on to a peer server, and a confirmation image can be returned whatever
 * happened.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.UserTransportFacade;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.ContextOneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.ContextSecurityStringsMessage;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.PINsafeMessage;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;
import com.dalrevel.pinsafe.server.peer.Peer;
import com.dalrevel.pinsafe.server.peer.PeerManager;
import com.dalrevel.pinsafe.server.policy.PINsafePolicy;
import com.dalrevel.pinsafe.server.policy.PolicyChecker;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.tuple.StringTuple;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DCMessage extends AbstractSessionServlet {
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(DCMessage.class);

	protected ConfigurationGroup getConfigGroup() {
		return dualChannelGroup;
	}

	protected String getSessionStartDisabledMessage() {
		return "LOG_USERNAME_DC_REQUEST_DISABLED";
	}

	/**
	 * A session must exist first only when "ondemand" is set, matching the writeLocal branch that
	 * reads the session.
	 */
	protected boolean isSessionStartRequired() {
		return dualChannelGroup.getBoolean("ondemand");
	}

	protected void writeLocal(HttpServletRequest request, HttpServletResponse response,
		String username, AuthenticationSession sesh) throws IOException {

		String securityString = null;
		PINsafeUser userData = null;
		PolicyChecker policyChecker = new PolicyChecker();

		try {
			// if neither on-demand option is enabled then don't send any string
			if (!dualChannelGroup.getBoolean("ondemand") && !dualChannelGroup.getBoolean("messageondemand")) {
				LOGGER.info("LOG_ONDEMAND_DUAL_NOT_ENABLED");
			} else {
				// Without on-demand sessions there is no session, so send the
				// user a new transport string if the policy allows it;
				// otherwise send the session's string
				if (!dualChannelGroup.getBoolean("ondemand")) {

					userData = ModeManager.getMode().getUser(username);
					if (userData != null) {
						// Sending happens only when the policy check returns PASS, and any other
						// result is logged with nothing sent.
						if (policyChecker.checkSendSecurityString(userData) == PINsafePolicy.Result.PASS) {
							DCOnDemandSender sender = new DCOnDemandSender();
							sender.sendOnDemandTransportString(userData);
						} else {
							LOGGER.info("LOG_MESSAGE_REQUEST_DISALLOWED", username);
						}
					} else {
						LOGGER.info("LOG_MESSAGE_REQUEST_FAILED_FOR_UNKNOWN_USER", username);
					}
				} else {
					// Only an undelivered session supplies a string, so a second request for the
					// same session finds it delivered and sends nothing.
					if (sesh != null && !sesh.isDelivered()) {
						securityString = sesh.getSecurityString();
						sesh.setDeliveryChannel(AuthenticationChannel.DUAL);
						SessionQueue.updateSession(sesh);
					}

					// A non-null string implies sesh is non-null, so the sesh calls below never
					// see null.
					if (securityString != null && securityString.length() > 0) {
						PINsafeMessage message = null;

						userData = ModeManager.getMode().getUser(username);
						if (userData != null) {
							// The second element of the transport tuple is passed as the message's
							// attribute. Without a tuple the user has no transport, and only a
							// warning is logged.
							StringTuple transport = UserTransportFacade.getInstance().getStringTransportTuple(userData.getUsername(), userData.getServerName());
							if (transport != null) {
								String attribute = transport.b();
								String[] securityStrings = new String[1];
								securityStrings[0] = securityString;

								// Four message types are possible: pinless sessions get
								// one-time-code messages and others get security-string messages,
								// each in the context variant when the session context is
								// non-empty.
								if (sesh.isPinless()) {
									if (sesh.getSessionContext().length() > 0) {
										message = new ContextOneTimeCodesMessage(username, attribute, securityStrings,
												userData.incAndGetMsgCount(), sesh.getSessionContext());
									} else {
										message = new OneTimeCodesMessage(username, attribute, securityStrings, userData.incAndGetMsgCount());
									}
								} else {
									if (sesh.getSessionContext().length() > 0) {
										message = new ContextSecurityStringsMessage(username, attribute, securityStrings,
												userData.incAndGetMsgCount(), sesh.getSessionContext());
									} else {
										message = new SecurityStringsMessage(username, attribute, securityStrings,
												userData.incAndGetMsgCount());
									}
								}

								MessageDispatcher.queueStringsMessage(userData, message);
							} else {
								LOGGER.warn("LOG_NO_USER_TRANSPORT", username);
							}
						}
					}
				}
			}
		} finally {
			if (userData != null) {
				userData.close();
			}

			// Written from finally, so the image goes out whenever "dcimage" is set, even if
			// nothing was sent or an exception is propagating.
			if (dualChannelGroup.getBoolean("dcimage")) {
				// write back the DC confirmation image
				this.returnImage(response, LanguageStore.getPhrase("DC_CONFIRMATION_IMG_TEXT"), true);
			}
		}
	}

	protected void writePeer(HttpServletRequest request, HttpServletResponse response,
		String username) throws IOException {

		Peer p = PeerManager.getUserPeer(username);
		if (p != null) {
			// Addressed by username with no session ID, unlike the session variant below.
			p.dcMessage(null, username);
		}
	}

	protected void writePeer(HttpServletRequest request, HttpServletResponse response,
		String username, PeerSession sesh) throws IOException {

		Peer p = PeerManager.getPeer(sesh.getPeerName());
		if (p != null) {
			p.dcMessage(sesh.getSessionID(), null);
		}
	}

	protected AuthenticationSession setDelivered(Session session) {
		session.setDeliveryChannel(AuthenticationChannel.DUAL);

		// The cast throws ClassCastException if the session is not an AuthenticationSession.
		return (AuthenticationSession) session;

	}

}
