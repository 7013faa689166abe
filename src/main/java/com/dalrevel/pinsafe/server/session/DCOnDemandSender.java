package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.UserTransportFacade;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.ContextOneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.ContextSecurityStringsMessage;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.PINsafeMessage;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.utility.tuple.StringTuple;

/**
 * Sends dual channel strings to users on demand.
 *
 */
public class DCOnDemandSender {

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(DCOnDemandSender.class);

	/**
	 * Sends the session's string without updating the session.
	 * 
	 * @param sesh
	 *            Existing session
	 * @param userData
	 *            The users data
	 * @return whether a message was queued.
	 */
	public boolean sendOnDemandCall(AuthenticationSession sesh, PINsafeUser userData) {
		return sendOnDemandString(sesh, userData, false);
	}

	/**
	 * Sends the session's string if not yet delivered and marks the session as
	 * delivered by dual channel.
	 * 
	 * @param sesh
	 *            Existing session
	 * @param userData
	 *            The users data
	 * @return whether a message was queued.
	 */
	public boolean sendOnDemandString(AuthenticationSession sesh, PINsafeUser userData) {
		return sendOnDemandString(sesh, userData, true);
	}

	/**
	 * When updateSession is true, only an undelivered session is used, and it is marked as dual
	 * and stored. When false, the string is read whatever the delivery state, and the session is
	 * left untouched.
	 */
	private boolean sendOnDemandString(AuthenticationSession sesh, PINsafeUser userData, boolean updateSession) {
		String securityString = null;
		boolean result = false;
		// userData must be non-null, because getUsername is called on it at once.
		String username = userData.getUsername();

		if (updateSession) {
			if (sesh != null && !sesh.isDelivered()) {
				securityString = sesh.getSecurityString();
				sesh.setDeliveryChannel(AuthenticationChannel.DUAL);
				SessionQueue.updateSession(sesh);
			}
		} else {
			if (sesh != null) {
				securityString = sesh.getSecurityString();
			}
		}

		// A null or empty string queues nothing, so the result stays false.
		if (securityString != null && securityString.length() > 0 && userData != null) {
			PINsafeMessage message = null;

			StringTuple transport = UserTransportFacade.getInstance().getStringTransportTuple(userData.getUsername(), userData.getServerName());
			if (transport != null) {
				String attribute = transport.b();
				String[] securityStrings = new String[1];
				securityStrings[0] = securityString;

				// Pinless sessions get one-time codes, others get security strings; a non-empty
				// session context adds that context to the message.
				if (sesh.isPinless()) {
					if (sesh.getSessionContext().length() > 0) {
						message = new ContextOneTimeCodesMessage(username, attribute, securityStrings, userData.incAndGetMsgCount(),
								sesh.getSessionContext());
					} else {
						message = new OneTimeCodesMessage(username, attribute, securityStrings, userData.incAndGetMsgCount());
					}
				} else {
					if (sesh.getSessionContext().length() > 0) {
						message = new ContextSecurityStringsMessage(username, attribute, securityStrings, userData.incAndGetMsgCount(),
								sesh.getSessionContext());
					} else {
						message = new SecurityStringsMessage(username, attribute, securityStrings, userData.incAndGetMsgCount());
					}
				}

				MessageDispatcher.queueStringsMessage(userData, message);
				result = true;
			} else {
				LOGGER.warn("LOG_NO_USER_TRANSPORT", username);
			}
		}
		return result;
	}

	/**
	 * Creates a new transport string for the user and sends it.
	 * 
	 * @param userData
	 *            the user data
	 * @return success.
	 */
	public boolean sendOnDemandTransportString(PINsafeUser userData) {
		boolean result = false;

		if (userData == null) {
			return false;
		}

		// A user with no configured transport gets no new string, and false is returned.
		StringTuple transport = UserTransportFacade.getInstance().getStringTransportTuple(userData.getUsername(), userData.getServerName());
		if (transport == null) {
			return false;
		}

		String username = userData.getUsername();
		String transportID = transport.a();
		String attribute = transport.b();
		String[] securityStrings;
		PINsafeMessage message;
		if (userData.getRights().contains(UserRight.PINLESS)) {

			// Pinless users get one string, with its second argument taken from the policy
			// "otclength" setting; others use 10.
			securityStrings = Config.getSsg().create(1, ConfigurationStore.getSection("policy").getGroup("pin")
					.getLong("otclength").longValue());

			message = new OneTimeCodesMessage(username, attribute, securityStrings, userData.incAndGetMsgCount());
		} else {
			securityStrings = Config.getSsg().create(1, 10L);

			message = new SecurityStringsMessage(username, attribute, securityStrings, userData.incAndGetMsgCount());
		}
		// The new string replaces the user's transport strings before the message is queued.
		userData.setTransportStrings(securityStrings);

		MessageDispatcher.queueStringsMessage(userData, message);
		result = true;

		return result;
	}
}
