/*
 * Serves a help desk page that shows a user's policy flags and timestamps and changes them. GET
 * renders the page from the XML that policyXml builds, using the UserPolicyTemplateFile template.
 * POST updates the disabled, change-PIN-at-first-login and PIN-never-expires flags, then either
 * returns to the user list or shows the page again. Both handlers first require a non-null help
 * desk name, and otherwise send the browser to the application root. The session attribute
 * UserList gives the return address whenever the target user is missing or the action ends.
 */
package com.dalrevel.pinsafe.ui;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.XmlEncoder;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * UserPolicy servlet used to update policy flags relating to users
 * 
 */
public class UserPolicy extends InterfaceServlet {

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(UserPolicy.class);

	/**
	 * Repository configuration section, read once when the class loads. Each user's server name
	 * selects a group in it, and that group's importdisabled setting decides whether the disabled
	 * flag can be changed here.
	 */
	private static ConfigurationSection reposSection = ConfigurationStore.getSection("repository");

	/**
	 * Displays user policy page
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @param username
	 *            name of user whose policy is required
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void displayPolicy(final HttpServletRequest request, final HttpServletResponse response,
			final String username) throws IOException {
		logger.debugEntering(request, response, username);
		// A missing or unknown user falls back to the user list URL that the session holds under
		// UserList, so an empty policy page is never rendered.
		if (username != null && ModeManager.getMode().containsUser(username))
			displayXml(request, response, "UserPolicyTemplateFile", policyXml(username), null, null);
		else
			response.sendRedirect((String) request.getSession().getAttribute("UserList"));
		logger.debugLeaving();
	}

	@Override
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF8");
		// Tags this request's log lines with the client address, and later with the help desk
		// name. NDC.clear at the end removes both, so the next request on this thread does not
		// inherit them.
		NDC.push(request.getRemoteAddr());
		logger.debugEntering(request, response);
		// A null help desk name means the caller lacks help desk rights, so the request goes to
		// the application root.
		String helpDesk = getHelpDesk(request);
		if (helpDesk == null)
			response.sendRedirect(request.getContextPath());
		else {
			NDC.push(helpDesk);
			displayPolicy(request, response, getUsername(request));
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
		if (helpDesk == null) 
			response.sendRedirect(request.getContextPath());
		else {
			NDC.push(helpDesk);
			String username = getUsername(request);
			String userList = (String) request.getSession().getAttribute("UserList");
			// Cancel, or a URL with no username, returns to the user list. The early return
			// repeats the closing log and NDC.clear steps, because it skips the end of the method.
			if (request.getParameter("cancel") != null || username == null) {
				response.sendRedirect(userList);
				logger.debugLeaving();
				NDC.clear();
				return;
			} else {
				// Only OK and Apply change flags. Each flag is written and logged only when the
				// requested state differs from the stored one. An absent checkbox parameter means
				// the flag is cleared.
				if (request.getParameter("edit-ok") != null || request.getParameter("edit-apply") != null) {
					PINsafeUser user = ModeManager.getMode().getUser(username);
					if (user != null)
					try {
						// Only administrators may change admin or helpdesk users
						if (getAdmin(request) == null && (user.getGroups().contains(PINsafeUser.UserFunction.ADMIN) || user.getGroups().contains(PINsafeUser.UserFunction.HELPDESK))) {
							// A caller without admin rights who targets an admin or help desk
							// account gets the page back with nothing changed.
							displayPolicy(request, response, username);
							logger.debugLeaving();
							NDC.clear();
							return;
						}
						ConfigurationGroup repository = reposSection.getGroup(user.getServerName());
						String disabled = request.getParameter("disabled");
						// If the repository supplies the disabled state, the form's disabled field
						// is ignored. A missing importdisabled setting counts as false, which
						// matches how policyXml marks the flag.
						Boolean importDisabled = repository.getBoolean("importdisabled");
						if (importDisabled == null || !importDisabled) {
							if (disabled != null) {
								if (!user.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED)) {
									user.setPolicyFlag(PINsafeUser.PolicyFlag.DISABLED, true);
									logger.info("LOG_USER_DISABLED", username);
								}
							} else if (user.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED)) {
								user.setPolicyFlag(PINsafeUser.PolicyFlag.DISABLED, false);
								logger.info("LOG_USER_ENABLED", username);
							}
						}	
						if (request.getParameter("changepin-first-login") != null) {
							if (!user.getPolicyFlag(PINsafeUser.PolicyFlag.CHANGEPIN_FIRST_LOGIN)) {
								user.setPolicyFlag(PINsafeUser.PolicyFlag.CHANGEPIN_FIRST_LOGIN, true);
								logger.info("LOG_USER_CHANGEPIN_FIRST_LOGIN_SET", username);
							}
						} else if (user.getPolicyFlag(PINsafeUser.PolicyFlag.CHANGEPIN_FIRST_LOGIN)) {
							user.setPolicyFlag(PINsafeUser.PolicyFlag.CHANGEPIN_FIRST_LOGIN, false); 
							logger.info("LOG_USER_CHANGEPIN_FIRST_LOGIN_UNSET", username);
						}
						if (request.getParameter("pin-never-expires") != null) {
							if (!user.getPolicyFlag(PINsafeUser.PolicyFlag.PIN_NEVER_EXPIRES)) {
								user.setPolicyFlag(PINsafeUser.PolicyFlag.PIN_NEVER_EXPIRES, true);
								logger.info("LOG_USER_PIN_NEVER_EXPIRES_SET", username);
							}
						} else if (user.getPolicyFlag(PINsafeUser.PolicyFlag.PIN_NEVER_EXPIRES)) {
							user.setPolicyFlag(PINsafeUser.PolicyFlag.PIN_NEVER_EXPIRES, false); 
							logger.info("LOG_USER_PIN_NEVER_EXPIRES_UNSET", username);
						}
					} finally {
						// Releases the user opened by getUser even when one of the updates throws.
						user.close();
					}
				} 
				// OK returns to the user list, while Apply stays on the page and re-reads the
				// saved flags. For example, posting edit-apply with pin-never-expires present sets
				// that flag and then shows it checked.
				if (request.getParameter("edit-ok") != null)
					response.sendRedirect(userList);
				else 
					displayPolicy(request, response, username);
			}
		}
		logger.debugLeaving();
		NDC.clear();
	}
	
	/**
	 * Generates policy XML document for supplied user
	 * 
	 * @param username
	 *            name of user whose policy is required
	 * @return String containing XML document
	 */
	private String policyXml(final String username) {
		logger.debugEntering(username);
		// The timestamps and flags containers are attached to the root before they are filled. The
		// output order is therefore username, then timestamps, then flags.
		Element flagsElement = new Element("flags");
		Element timestampsElement = new Element("timestamps");
		Element policyElement = new Element("user-policy", new String[][] { { "xmlns",
				"http://dalrevel.com/user-policy" } }).addContent(
				new Element("username", XmlEncoder.encode(username))).addContent(timestampsElement).addContent(
				flagsElement);
		PINsafeUser user = ModeManager.getMode().getUser(username);
		try {
			Element timestampElement;
			// Each timestamp element is added even when the user has no such time, in which case
			// it stays empty. Otherwise it holds milliseconds since the epoch, taken from
			// Date.getTime.
			timestampsElement.addContent(timestampElement = new Element("timestamp", new String[][] { { "name", "creation-time" } }));
			Date date;
			if ((date = user.getTimestamp(PINsafeUser.TimestampType.CREATION)) != null)
				timestampElement.addContent(date.getTime());
			timestampsElement.addContent(timestampElement = new Element("timestamp", new String[][]{{"name", "last-login-time"}}));
			if ((date = user.getTimestamp(PINsafeUser.TimestampType.LOGIN)) != null)
				timestampElement.addContent(date.getTime());
			timestampsElement.addContent(timestampElement = new Element("timestamp", new String[][]{{"name", "last-changepin-time"}}));
			if ((date = user.getTimestamp(PINsafeUser.TimestampType.CHANGEPIN)) != null)
				timestampElement.addContent(date.getTime());
			timestampsElement.addContent(timestampElement = new Element("timestamp", new String[][]{{"name", "last-reset-time"}}));
			user.getTimestamp(PINsafeUser.TimestampType.SELF_RESET);
			if ((date = user.getTimestamp(PINsafeUser.TimestampType.SELF_RESET)) != null)
				timestampElement.addContent(date.getTime());
			String serverName = user.getServerName();

			Element flagElement = new Element("flag", user.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED),
					new String[][] { { "name", "disabled" } });
			ConfigurationGroup reposGroup = reposSection.getGroup(serverName);
			Boolean importDisabled = reposGroup.getBoolean("importdisabled");
			// Marks the disabled flag as not editable when the repository imports that state,
			// which matches doPost ignoring the field in that case.
			if (importDisabled != null && importDisabled)
				flagElement.addAttribute(new String[] {"editable", "false"});
			flagsElement.addContent(flagElement);
			flagsElement.addContent(flagElement = new Element("flag", user.getPolicyFlag(PINsafeUser.PolicyFlag.CHANGEPIN_FIRST_LOGIN),
					new String[][] { { "name", "changepin-first-login" } }));
			flagsElement.addContent(flagElement = new Element("flag", user.getPolicyFlag(PINsafeUser.PolicyFlag.PIN_NEVER_EXPIRES),
					new String[][]{{"name", "pin-never-expires"}}));
		} finally{
			// Any exception from close is swallowed, so the XML is still returned.
			try {
				user.close();
			} catch (Exception e) {
			}
		}
		String xml = policyElement.toXML("1.0", "UTF-8");
		logger.debugLeaving(xml);
		return xml;
	}
}
