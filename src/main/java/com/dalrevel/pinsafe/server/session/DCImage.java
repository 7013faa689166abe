/*
 * Serves a security string as an image to admin or helpdesk callers. Given a sessionid, it renders
 * that session's string and marks the session as delivered by dual channel. Given a username, it
 * renders the next transport string of a user with the DUAL right, requesting new strings first
 * when none are unused. Every failure is rendered as an image of a LanguageStore phrase. The
 * caller's address and then the admin name are pushed onto the log4j NDC, which is cleared on
 * exit.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.SingleChannelStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.ui.InterfaceServlet;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

public class DCImage extends InterfaceServlet {
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(DCImage.class);

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException {

		// The try/finally makes NDC.clear run on every exit, so the address and admin name pushed
		// below never outlive this request.
		try {
			request.setCharacterEncoding("UTF8");
			// Push the current IP to the nested diagnostic context
			NDC.push(request.getRemoteAddr());
	
			// Check whether the user is an admin
			String admin = this.getAdmin(request);
	
			// If the user is not an admin then check whether they are a helpdesk user.
			if (admin == null) {
				admin = this.getHelpDesk(request);
			}
			// Only admin or helpdesk callers get past this point, and everyone else receives an
			// error image rather than an HTTP error status.
			if (admin == null) {
				DCImage.LOGGER.warn("DCIMAGE_NON_ADMIN");
				this.returnErrorImage(response, "IMG_ERR_UNAUTHORISED"); // send a response but don't give any clues
				return;
			}
	
			// At this point we know that the user is an admin.
			// Push the admins username to the nested diagnostic context.
			NDC.push(admin);
	
			String sessionid = request.getParameter("sessionid");
			String username = request.getParameter("username");
	
			// A non-empty sessionid takes precedence, and the username branch runs only when no
			// sessionid is given.
			if ((sessionid != null) && (!"".equals(sessionid))) {
				AuthenticationSession session = (AuthenticationSession) SessionQueue.getSessionById(sessionid);
	
				if (session != null) {
					String secString = session.getSecurityString();
	
					// Only the first request marks the session as delivered by dual channel and
					// stores it, while later requests still get the same string image.
					if (!session.isDelivered()) {
						session.setDeliveryChannel(AuthenticationChannel.DUAL);
						SessionQueue.updateSession(session);
					}
					this.returnStringImage(response, secString, session.isPinless());
				} else {
					this.returnErrorImage(response, "IMG_ERR_NO_STRINGS");
				}
			} else if (username == null || "".equals(username)) {
					DCImage.LOGGER.warn("DCIMAGE_NO_USER");
					this.returnErrorImage(response, "IMG_ERR_NO_USERNAME");
	
			} else {
				PINsafeUser user = null;
	
				try {
					user = ModeManager.getMode().getUser(username);
					if (user != null) {
						if (user.getRights().contains(UserRight.DUAL)) {
							this.returnImage(response, user);
						} else { // Send a response but don't offer any clues
							DCImage.LOGGER.warn("DCIMAGE_NOT_DUAL_CHANNEL", username);
							this.returnErrorImage(response, "IMG_ERR_NOT_DUAL");
						}
					} else { // Send a response but don't offer any clues
						DCImage.LOGGER.warn("DCIMAGE_USER_NOT_FOUND", username);
						this.returnErrorImage(response, "IMG_ERR_NOT_FOUND");
					}
				} finally {
					// Closing in finally releases the user even when rendering throws.
					if (user != null) {
						user.close();
					}
				}
			}
		} finally {
			NDC.clear();
		}
	}

	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.ui.InterfaceServlet#executeGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, java.lang.String)
	 */
	protected void executeGet(HttpServletRequest req, HttpServletResponse resp, String admin, String helpdesk) throws ServletException, IOException {

	}

	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.ui.InterfaceServlet#executePost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, java.lang.String)
	 */
	protected void executePost(HttpServletRequest req, HttpServletResponse resp, String admin, String helpdesk) throws ServletException, IOException {

	}

	private void returnErrorImage(HttpServletResponse response, String message) throws IOException {
		this.returnStringImage(response, LanguageStore.getPhrase(message), false);
	}

	private void returnImage(HttpServletResponse response, PINsafeUser user) throws IOException {
	
		int count = user.getUnusedTransportStrings();
		String securityString;
	
		// With no unused transport strings left, new ones are requested first. If that request
		// fails, the caller gets the no-strings error image instead.
		if (count == 0) {
			if (!MessageDispatcher.sendSecurityStrings(user, true, true)) {
				this.returnErrorImage(response, "IMG_ERR_NO_STRINGS");
				return;
			}
		}
	
		securityString = user.peekNextTransportString();
	
		boolean pinless = user.getRights().contains(UserRight.PINLESS);
	
		// The content type follows the pinless right, matching the captcha style rendered next.
		this.setHeaders(response, SingleChannelStore.getInstance().getMimeType(pinless));
		this.returnStringImage(response, securityString, pinless);
	}

	private void returnStringImage(HttpServletResponse response, String message, boolean pinless) throws IOException {
		OutputStream outputStream = response.getOutputStream();
		// The stream is closed once the captcha is written, so nothing more can be added to this
		// response.
		try {
			SingleChannelStore.getCaptcha(outputStream, message, pinless);
		} finally {
			outputStream.close();
		}
	}

	private void setHeaders(HttpServletResponse response, String contentType) {
		// Stop the image from being cached
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
		response.setContentType(contentType);
	}
}
