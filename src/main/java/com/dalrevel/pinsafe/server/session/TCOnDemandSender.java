/*
 * Queues on-demand deliveries for a user: a voice prompt through a two-way transport, or a single
 * generated string through a string transport. Both public call methods run the same private
 * checks (call gap, telephony right, transport lookup, verification mode) and mark the session's
 * one-time code as "-ERROR-" when anything fails. A static map shared by every instance records
 * the last session called per username, and checkCallGap reads it to space out repeated calls.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.UserTransportFacade;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.PINsafeMessage;
import com.dalrevel.pinsafe.server.message.PromptForResponseMessage;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.utility.tuple.StringTuple;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TCOnDemandSender {

	/**
	 * The PINsafe logger.
	 */
	private static final PINsafeLogger LOGGER = PINsafeLogger
			.getLogger(TCOnDemandSender.class);

	/**
	 * Keyed by username and shared across all instances and threads. An entry is replaced after
	 * each successfully queued prompt and is read by checkCallGap.
	 */
	private static Map<String, AuthenticationSession> sessionMap = Collections
			.synchronizedMap(new HashMap<String, AuthenticationSession>());

	private final String TELEPHONY_ERROR = "TELEPHONY_ERROR";

	public boolean sendOnDemandCall(AuthenticationSession sesh,
			PINsafeUser userData) {
		// Any failure, including the call-gap refusal, leaves "-ERROR-" as the session's one-time
		// code.
		boolean sent = sendOnDemandString(sesh, userData, false);
		if (!sent) {
			sesh.setOtc("-ERROR-");
		}
		return sent;
	}

	public boolean sendOnDemandString(AuthenticationSession sesh,
			PINsafeUser userData) {
		boolean sent = sendOnDemandString(sesh, userData, true);
		if (!sent) {
			sesh.setOtc("-ERROR-");
		}
		return sent;
	}

	private boolean sendOnDemandString(AuthenticationSession sesh,
			PINsafeUser userData, boolean updateSession) {
		final String username = userData.getUsername();

		// For example, with a call gap of 60 seconds and a recorded session aged 20 seconds, the
		// request is refused before any transport lookup.
		if (!checkCallGap(username)) {
			LOGGER.warn("CALL_INTERVAL_NOT_YET_REACHED", username);
			return false;
		}
		if (!userData.getRights().contains(UserRight.TELEPHONY)) {
			LOGGER.error("USER_DOES_NOT_HAVE_TELEPHONY_PRIVILAGES",
					username);
			return false;
		}
		StringTuple transport = UserTransportFacade.getInstance()
				.getTwowayTransportTuple(username,
						userData.getServerName());
		if (transport == null) {
			LOGGER.error(
					"VOICE_CHANNEL_NO_TRANSPORT_CONTAINING_PHONE_NUMBER",
					username);
			return false;
		}
		// The tuple's first element is the transport ID and its second is the phone number used as
		// the message destination.
		String phoneNumber = transport.b();
		String transportID = transport.a();
		if (phoneNumber != null && transportID != null) {
			sesh.setDeliveryChannel(AuthenticationChannel.ONETOUCH);
			MessageDispatcher despatcher = MessageDispatcher.getInstance();
			final String verficationMode = despatcher.getMode();
			PromptForResponseMessage message = new PromptForResponseMessage(
					username, phoneNumber);

			// depending on setting of inbound verification expect a pin,
			// security string or confirmation key to verify.
			if (verficationMode.equalsIgnoreCase("inboundnone")) {
				LOGGER.error("VOICE_CHANNEL_ERROR_INBOUND_VERFICATION_NOT_SET");
				return false;
			} else if (verficationMode.equalsIgnoreCase("inboundconfirm")) {
				// In confirm mode, the confirm key is sent as the message text and its length is
				// the number of digits expected, so a one-character key expects one digit.
				message.setMessageText(despatcher.getConfirmKey());
				message.setExpectedResponse(despatcher.getConfirmKey().length());
			} else {
				// Pinless users answer with the whole security string; others answer with a value
				// as long as their stored credential's second element.
				if (sesh.isPinless()) {
					message.setExpectedResponse(sesh.getSecurityString()
							.length());
				} else {
					message.setExpectedResponse(userData.getCredentials().b()
							.toString().length());
				}
			}

			if (message.getDestination() == null
					|| message.getDestination().isEmpty()) {
				LOGGER.warn("LOG_NO_2WAY_TRANSPORT_DESTINATION",
						userData.getUsername());
				return false;
			} else {
				// Queue the message
				PinsafeTransportManager.getInstance().queueMessage(transportID,
						message);
				// The session is recorded only after queueing, so a prompt that failed to queue
				// does not count toward the call gap.
				sessionMap.put(username, sesh);
				return true;
			}
		}

		return false;
	}

	public boolean sendOnDemandTransportString(PINsafeUser userData) {
		boolean result = false;
		if (userData == null)
			return false;

		StringTuple transport = UserTransportFacade.getInstance()
				.getStringTransportTuple(userData.getUsername(),
						userData.getServerName());
		if (transport == null)
			return false;

		String username = userData.getUsername();
		String transportID = transport.a();
		String attribute = transport.b();
		String[] securityStrings;
		PINsafeMessage message;
		// Pinless users get one-time codes sized by the policy's pin otclength value; other users
		// get a security string created with a fixed 10.
		if (userData.getRights().contains(UserRight.PINLESS)) {
			securityStrings = Config
					.getSsg()
					.create(1,
							ConfigurationStore.getSection("policy")
									.getGroup("pin").getLong("otclength").longValue());
			message = new OneTimeCodesMessage(username, attribute,
					securityStrings, 1);
		} else {
			securityStrings = Config.getSsg().create(1, 10L);
			message = new SecurityStringsMessage(username, attribute,
					securityStrings, 1);
		}
		// The generated strings are stored on the user before the message is queued.
		userData.setTransportStrings(securityStrings);
		PinsafeTransportManager.getInstance().queueMessage(transportID, message);
		result = true;
		return result;
	}

	/**
	 * Allows the call when no session is recorded for the user, or when the recorded session is at
	 * least as old as the dispatcher's call gap.
	 */
	private boolean checkCallGap(String username) {
		if (sessionMap.containsKey(username)) {
			AuthenticationSession session = sessionMap.get(username);
			if (session.getSessionAgeInSeconds() < MessageDispatcher
					.getInstance().getCallGap())
				return false;
			else
				return true;
		} else
			return true;

	}
}
