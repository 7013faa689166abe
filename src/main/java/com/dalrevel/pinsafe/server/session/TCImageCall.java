package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TCImageCall returns a security string image for a session and, where
 * possible, places a voice call to the user.
 * 
 */

public class TCImageCall extends SCImage {

	/**
	 * Default serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The PINsafe logger.
	 */
	private static final PINsafeLogger LOGGER = PINsafeLogger
			.getLogger(TCImageCall.class);

	/**
	 * Process the request.
	 * 
	 * @param request
	 *            the servlet request
	 * @param response
	 *            the servlet response
	 * @throws ServletException
	 *             if there was a servlet exception
	 * @throws IOException
	 *             if there was an IO exception
	 */

	@Override
	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Depending on the parameters, we either look up an existing session
		// or start a new one
		if (!Config.isPinsafeValid()) {
			// Stop here when the server configuration is not valid: only the error response is
			// written, with no session and no call.
			writeError(request, response);
			return;
		}
		// With inbound verification off, no call can be checked, so only a dummy image is returned
		// and no session is looked up or started.
		if ("inboundnone".equals(MessageDispatcher.getInstance().getInboundRule())){
			LOGGER.info("CALL_REQUEST_FAILED_INBOUND_NOT_ENABLED");
			writeLocal(request, response, null,null);
			return;
		}
		String sessionID = request.getParameter("sessionid");
		String username = request.getParameter("username");
		AuthenticationSession newSession = null;

		// A session ID takes precedence over a username when both are sent.
		if (sessionID != null && !"".equals(sessionID)) {
			// A session ID has been provided, so we're going to find it and
			// return its
			// image.
			Session sesh = getSessionById(request, sessionID);
			if (sesh != null) {
				if (sesh instanceof AuthenticationSession) {
					// The image is written before the call is queued. writeLocal also marks an
					// undelivered session as ONETOUCH, which the call-gap check below depends on.
					writeLocal(request, response, sesh.getUsername(),
							(AuthenticationSession) sesh);
					makeCall(sesh.getUsername(),
							(AuthenticationSession) sesh);
				} else {
					// A session that is not an authentication session has no security string to
					// show, so a dummy one is drawn for its user.
					writeLocal(request, response, sesh.getUsername(), (AuthenticationSession) null);
				}
			} else {
				// An unknown session ID still gets a dummy image, drawn for an empty username.
				writeLocal(request, response, "", null);
			}
		} else if (username != null && !"".equals(username)) {
			// A username has been provided, so we're going to find if a session
			// already exists under that username, or create a new one.
			Session sessionByUsername = getSessionByUsername(username);
			// A ONETOUCH session younger than the call gap gets its existing image back, with no
			// new session and no new call, so repeated requests do not trigger repeated calls.
			if (sessionByUsername instanceof AuthenticationSession
					&& sessionByUsername.getDeliveryChannel() == AuthenticationChannel.ONETOUCH
					&& sessionByUsername.getSessionAgeInSeconds() < MessageDispatcher
							.getInstance().getCallGap()) {
				LOGGER.info("CALL_DELAYED_FOR", username);
				AuthenticationSession as = (AuthenticationSession) sessionByUsername;
				returnImage(response, as.getSecurityString(),
						as.isPinless());
			} else {
				// startSession may return null. writeLocal then falls back to a dummy string, and
				// no call is made.
				newSession = startSession(request, username);
				writeLocal(request, response, username, newSession);
				if(newSession != null)
					makeCall(username, newSession);
			}
		} else {
			writeLocal(request, response, null, null);
		}
	}

	/**
	 * Make a call.
	 * 
	 * @param username
	 *            the name of the user to call
	 * @param sesh
	 *            Details of the authentication session for this call
	 * @throws IOException
	 *             when an IO exception occurs
	 */

	private void makeCall(final String username,
			final AuthenticationSession sesh) throws IOException {
		// Get the user's details
		final PINsafeUser userData = ModeManager.getMode().getUser(
				username);
		// Create a sender object to handle the call
		if (userData != null) {
			try {
				// The result is not checked here. On failure the sender sets the session's OTC to
				// "-ERROR-".
				TCOnDemandSender sender = new TCOnDemandSender();
				sender.sendOnDemandCall(sesh, userData);
			} finally {
				userData.close();
			}
		}
	}

	/**
	 * Write the return value, i.e. the image of the security string. A dummy
	 * security string is used when the session supplies none.
	 * 
	 * @param request
	 *            the servlet request
	 * @param response
	 *            the servlet response
	 * @param username
	 *            the name of the user to write the security string for
	 * @param sesh
	 *            the details of the session to get the security string from
	 * @throws IOException
	 *             when an IO error occurs
	 */

	@Override
	protected void writeLocal(HttpServletRequest request,
			HttpServletResponse response, String username, AuthenticationSession sesh)
			throws IOException {
		boolean pinless = false;
		String securityString = null;
		// Only a session that has not been delivered yet supplies its own
		// security string.
		if (sesh != null && !sesh.isDelivered()) {
			// Setting ONETOUCH and saving the session lets processRequest recognise it within the
			// call gap.
			securityString = sesh.getSecurityString();
			sesh.setDeliveryChannel(AuthenticationChannel.ONETOUCH);
			SessionQueue.updateSession(sesh);
			pinless = sesh.isPinless();
			LOGGER.debug("TCImage: Security string created");
		}
		// Fallback for no session, a delivered session, or a null or empty string. The dummy
		// string is drawn in the same pinless form the user would get.
		if (securityString == null || securityString.length() == 0) {
			final PINsafeUser d = ModeManager.getMode().getUser(
					username);
			if (d != null) {
				try {
					pinless = d.getRights().contains(
							UserRight.PINLESS);
				} finally {
					// Closed in finally so the user is released even if reading rights throws.
					d.close();
				}
			} else {
				// Users that do not exist get their pinless flag from Utility.isPinless(username).
				pinless = Utility.isPinless(username);
			}
			securityString = Config.getSsg().create(pinless);
			LOGGER.debug("TCImage: Dummy security string created: "
					+ securityString);
		}
		returnImage(response, securityString, pinless);
	}

	/**
	 * Returns whether or not a session needs to be started to retrieve the
	 * appropriate security string. This depends on the on-demand setting.
	 * 
	 * @return whether or not a session is required.
	 */

	@Override
	protected boolean isSessionStartRequired() {
		// The "ondemand" setting of the dual channel group decides whether a session is started.
		return dualChannelGroup.getBoolean("ondemand");
	}
}
