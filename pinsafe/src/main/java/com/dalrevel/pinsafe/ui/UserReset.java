/*
 * Lets help desk users reset another user's PIN or password. The username and the credential type
 * come from the request path. GET renders a form from resetXml through the UserResetTemplateFile
 * template. POST checks that the two entries match and meet the policy. It then stores the new
 * credential, keeping the other one from getCredentials, records the reset time, and may set the
 * change-PIN flag and send the credentials by message. Invalid input shows the form again, and
 * success returns to the user list held in the session.
 */
package com.dalrevel.pinsafe.ui;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.Tuple;
import com.dalrevel.pinsafe.utility.XmlEncoder;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * UserReset servlet used by administrators and helpdesk users to reset PINs and Passwords
 * 
 */
public class UserReset extends InterfaceServlet {

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(UserReset.class);

	/**
	 * Configuration groups looked up once at class load. The alerts group decides whether changed
	 * credentials are sent to the user. The pin group gives the minimum length and the
	 * change-after-reset rule, and the password group says whether an empty password is refused.
	 */
	private static ConfigurationGroup alertsGroup = ConfigurationStore.getSection("transport").getGroup("alerts");

	private static ConfigurationGroup passwordGroup = ConfigurationStore.getSection("policy").getGroup("password");

	private static ConfigurationGroup pinGroup = ConfigurationStore.getSection("policy").getGroup("pin");

	private void displayReset(final HttpServletRequest request, final HttpServletResponse response,
			final String username, final String credential) throws IOException {
		logger.debugEntering();
		// The username and the credential type must both be present and the user must exist;
		// otherwise the session's user list is shown.
		if (username != null && credential != null && ModeManager.getMode().containsUser(username))
			displayXml(request, response, "UserResetTemplateFile", resetXml(username, credential), null, null);
		else
			response.sendRedirect((String) request.getSession().getAttribute("UserList"));
		logger.debugLeaving();
	}

	@Override
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF8");
		NDC.push(request.getRemoteAddr());
		logger.debugEntering(request, response);
		String helpDesk = getHelpDesk(request);
		if (helpDesk == null)
			response.sendRedirect(request.getContextPath());
		else {
			NDC.push(helpDesk);
			displayReset(request, response, getUsername(request), getCredential(request));
		}
		logger.debugLeaving();
		NDC.clear();
	}

	@Override
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF8");
		NDC.push(request.getRemoteAddr());
		logger.debugEntering(request, response);
		String helpDesk = getHelpDesk(request);
		if (helpDesk != null) {
			NDC.push(helpDesk);
			String username = getUsername(request);
			String credential = getCredential(request);
			String userList = (String) request.getSession().getAttribute("UserList");
			// A missing credential type, from a path with too few segments, is handled like
			// cancel.
			if (request.getParameter("cancel") != null || username == null || credential == null) {
				response.sendRedirect(userList);
				logger.debugLeaving();
				NDC.clear();
				return;
			}
			PINsafeUser user = null;
			try {
				user = ModeManager.getMode().getUser(username);
				if (user == null) {
					response.sendRedirect(userList);
					logger.debugLeaving();
					NDC.clear();
					return;
				}
				// Only administrators may reset admin or helpdesk users
				if (getAdmin(request) == null && (user.getGroups().contains(PINsafeUser.UserFunction.ADMIN) || user.getGroups().contains(PINsafeUser.UserFunction.HELPDESK))) {
					displayReset(request, response, username, credential);
					logger.debugLeaving();
					NDC.clear();
					return;
				}
				// Each branch hands one part of this pair back unchanged: a() goes alongside a new
				// PIN and b() alongside a new password. A reset therefore replaces one credential
				// and keeps the other.
				Tuple credentials = user.getCredentials();
				if (credential.equals("pin")) {
					String pin = request.getParameter("pin");
					String pin2 = request.getParameter("pin2");
					// The two PIN entries must match and be at least pinsize characters long. With
					// pinsize 4, entering 123 twice shows the form again.
					if (pin == null || pin == null || !pin.equals(pin2) || pin.length() < pinGroup.getLong("pinsize"))
						displayReset(request, response, username, credential);
					else {
						logger.info("LOG_USER_PIN_RESET", username);
						user.setCredentials((String) credentials.a(), pin);
						user.updateTimestamp(PINsafeUser.TimestampType.PIN_RESET);
						// When changeafterreset is set, the user must choose a new PIN at their
						// next login.
						if (pinGroup.getBoolean("changeafterreset"))
							user.setPolicyFlag(PINsafeUser.PolicyFlag.CHANGEPIN_FIRST_LOGIN, true);
						if (alertsGroup.getBoolean("sendpinchanged"))
							MessageDispatcher.sendCredentials(user, (String) credentials.a(), pin);
						response.sendRedirect(userList);
					}
				} else if (credential.equals("password")) {
					String password = request.getParameter("password");
					String password2 = request.getParameter("password2");
					// Because && binds tighter than ||, an empty password is refused only when
					// enforcepassword is on. Missing or mismatched entries are always refused.
					if (password == null || password2 == null || !password.equals(password2)
							|| password.length() <= 0 && passwordGroup.getBoolean("enforcepassword"))
						displayReset(request, response, username, credential);
					else {
						logger.info("LOG_USER_PASSWORD_RESET", username);
						user.setCredentials(password, (String) credentials.b());
						user.updateTimestamp(PINsafeUser.TimestampType.PASSWORD_RESET);
						if (alertsGroup.getBoolean("sendpinchanged"))
							MessageDispatcher.sendCredentials(user, password, (String) credentials.b());
						response.sendRedirect(userList);
					}
				}
			} finally {
				// user is still null if getUser returned nothing or threw, so close runs only on a
				// user that was opened.
				if (user != null)
					user.close();
			}
		} else
			response.sendRedirect(request.getContextPath());
		logger.debugLeaving();
		NDC.clear();
	}

	private String getCredential(final HttpServletRequest request) {
		String credential = null;
		logger.debugEntering(request);
		try {
			// Takes the path after the context path and its slash and picks the third segment. For
			// context /pinsafe and URI /pinsafe/reset/alice/pin, the segments are reset, alice and
			// pin, which gives pin. A URI shorter than the context path makes substring throw, and
			// the result is null.
			String path = request.getRequestURI().substring(request.getContextPath().length() + 1);
			if (path != null) {
				String[] segments = path.split("/");
				if (segments.length >= 3)
					credential = segments[2];
			}
		} catch (Exception e) {
			credential = null;
		}
		logger.debugLeaving(credential);
		return credential;
	}

	private String resetXml(final String username, final String credential) {
		logger.debugEntering(username, credential);
		// Produces a root holding the credential type and the encoded username, which the reset
		// template turns into the form.
		String xml = new Element("user-reset", new String[][] { { "xmlns", "http://dalrevel.com/user-reset" } }).addContent(
				new Element("credential", credential)).addContent(new Element("username", XmlEncoder.encode(username))).toXML("1.0", "UTF-8");
		logger.debugLeaving(xml);
		return xml;
	}

}
