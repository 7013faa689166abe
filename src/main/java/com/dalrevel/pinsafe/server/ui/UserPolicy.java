/*
 * Admin page for viewing and editing one user's policy flags (disabled, change-PIN-at-first-login
 * and PIN-never-expires), along with timestamps of key activities. A GET checks that the user
 * exists and that the requester can administer them, then renders an XML document through the
 * policy template. A POST with edit-ok or edit-apply compares each checkbox against the stored
 * flag and changes only those that differ, logging each change, then either returns to the user
 * list or re-renders. The disabled flag is editable only when the user's repository server group
 * exists and does not set importdisabled, and the same rule drives the editable attribute in the
 * rendered XML. Errors reach the user list page through the session.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

public class UserPolicy extends InterfaceServlet
{
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(UserPolicy.class);

	/**
	 * Repository configuration section, read once at class load. Its groups are looked up by the
	 * server name each user is stored under.
	 */
	private static ConfigurationSection reposSection = ConfigurationStore.getSection("repository");

	/**
	 * Returns whether the requester may administer this user, adding a localised
	 * CANNOT_ADMINISTER_USER message to errors when not.
	 */
	private boolean canEditUserPolicy(HttpServletRequest request, PINsafeUser userData, List<String> errors)
	{
	  boolean canAdminister = canAdministerUser(request, userData);

		if (!canAdminister)
		{
			errors.add(LanguageStore.getPhrase("CANNOT_ADMINISTER_USER", userData.getUsername()));
		}

		return canAdminister;
	}

	/**
	 * Refuses users flagged as deleted by redirecting with a USER_DELETED error, and otherwise
	 * renders the policy page. The given user object is closed here after the flag check either
	 * way, and policyXml loads the user again by name for the data it shows.
	 */
	private void displayPolicy(HttpServletRequest request, HttpServletResponse response, PINsafeUser userData, List<String> errors) throws IOException
	{
		try
		{
			if (userData.getPolicyFlag(PolicyFlag.DELETED))
			{
				errors.add(LanguageStore.getPhrase("USER_DELETED", userData.getUsername()));
				redirectToUserList(request, response, errors);
				return;
			}
		}
		finally
		{
			userData.close();
		}

		String xml = policyXml(userData.getUsername());
		displayXml(request, response, PathStore.Paths.UserPolicyTemplateFile, xml, null, errors);
	}

	protected void executeGet(HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk) throws IOException
	{
		String username = getUsername(request);
		PINsafeUser user = ModeManager.getMode().getUser(username);
		List<String> errors = new LinkedList<String>();

		// An unknown user redirects with USER_NOT_FOUND before anything needs closing.
		if (user == null)
		{
			errors.add(LanguageStore.getPhrase("USER_NOT_FOUND", username));
			redirectToUserList(request, response, errors);
			return;
		}

		try
		{
			if (!canEditUserPolicy(request, user, errors))
			{
				redirectToUserList(request, response, errors);
				return;
			}
			else
			{
			  displayPolicy(request, response, user, errors);
			}
		}
		finally
		{
			user.close();
		}
	}

	protected void executePost(HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk) throws IOException
	{
		String username = getUsername(request);
		String source = request.getRemoteAddr();
		List<String> errors = new LinkedList<String>();

		// Cancel or a missing username returns to the list with an empty error list.
		if (request.getParameter("cancel") != null || username == null)
		{
			redirectToUserList(request, response, errors);
			NDC.clear();
		}
		else
		{
			String editOk = request.getParameter("edit-ok");
			String editApply = request.getParameter("edit-apply");

			if (editOk != null || editApply != null)
			{
				PINsafeUser userData = ModeManager.getMode().getUser(username);

				if (userData == null)
				{
					errors.add(LanguageStore.getPhrase("USER_NOT_FOUND", username));
					redirectToUserList(request, response, errors);
					return;
				}

				try
				{
          // The permission check is repeated on POST because it does not depend on a GET having
          // run first. A failure is logged and redirects with an empty error list.
          if (!canAdministerUser(request, userData))
          {
            logger.error("LOG_NON_ADMIN_POLICY_ATTEMPT");
            redirectToUserList(request, response, errors);
            NDC.clear();
            return;
          }

					Boolean importDisabled;
					ConfigurationGroup serverGroup = reposSection.getGroup(userData.getServerName());

					String disabledParam = request.getParameter("disabled");

					// The disabled flag can be edited here only when the server group exists and
					// importdisabled is not true, matching the page. A user whose
					// server has no group counts as imported, so the flag stays locked.
					if (serverGroup != null)
					{
						// getBoolean yields a Boolean that may be null. Null is treated like false
						// below, so the flag stays editable.
						importDisabled = serverGroup.getBoolean("importdisabled");
					}
					else
					{
						importDisabled = Boolean.TRUE;
					}

					// The disabled flag may only be changed here when it is not imported from the repository
					if (importDisabled == null || !importDisabled)
					{
						// Checkboxes submit a parameter only when ticked, so absence means the
						// flag should be cleared. Each branch writes the flag, records an activity
						// with the request's remote address and logs, but only when the stored
						// value actually differs.
						if (disabledParam != null)
						{
							if (!userData.getPolicyFlag(PolicyFlag.DISABLED))
							{
								userData.setPolicyFlag(PolicyFlag.DISABLED, true);
								userData.addActivity(Activity.ACCOUNT_DISABLED, source, null);
								logger.info("LOG_USER_DISABLED", username);
							}
						}
						else
						{
							if (userData.getPolicyFlag(PolicyFlag.DISABLED))
							{
								userData.setPolicyFlag(PolicyFlag.DISABLED, false);
								userData.addActivity(Activity.ACCOUNT_ENABLED, source, null);
								logger.info("LOG_USER_ENABLED", username);
							}
						}
					}


					// Same checkbox pattern as above. Setting this flag records a
					// CHANGE_PIN_REQUIRED activity, while clearing it only logs.
					String changePin = request.getParameter("changepin-first-login");

					if (changePin != null)
					{
						if (!userData.getPolicyFlag(PolicyFlag.CHANGEPIN_FIRST_LOGIN))
						{
							userData.setPolicyFlag(PolicyFlag.CHANGEPIN_FIRST_LOGIN, true);
							userData.addActivity(Activity.CHANGE_PIN_REQUIRED);
							logger.info("LOG_USER_CHANGEPIN_FIRST_LOGIN_SET", username);
						}
					}
					else
					{
						if (userData.getPolicyFlag(PolicyFlag.CHANGEPIN_FIRST_LOGIN))
						{
							userData.setPolicyFlag(PolicyFlag.CHANGEPIN_FIRST_LOGIN, false);
							logger.info("LOG_USER_CHANGEPIN_FIRST_LOGIN_UNSET", username);
						}
					}

					// Changes to this flag are logged but record no activity.
					if (request.getParameter("pin-never-expires") != null)
					{
						if (!userData.getPolicyFlag(PolicyFlag.PIN_NEVER_EXPIRES))
						{
							userData.setPolicyFlag(PolicyFlag.PIN_NEVER_EXPIRES, true);
							logger.info("LOG_USER_PIN_NEVER_EXPIRES_SET", username);
						}
					}
					else
					{
						if (userData.getPolicyFlag(PolicyFlag.PIN_NEVER_EXPIRES))
						{
							userData.setPolicyFlag(PolicyFlag.PIN_NEVER_EXPIRES, false);
							logger.info("LOG_USER_PIN_NEVER_EXPIRES_UNSET", username);
						}
					}

					// edit-ok returns to the list, while edit-apply stays on the page and
					// re-renders it with the saved values.
					if (editOk != null)
					{
						redirectToUserList(request, response, errors);
					}
					else
					{
						displayPolicy(request, response, userData, errors);
					}
				}
				finally
				{
					userData.close();
				}
			}
		}
	}

	/**
	 * Builds the user-policy document. The timestamps and flags containers are attached to the
	 * root first and filled afterwards.
	 */
	private String policyXml(String username)
	{
    Element flagsElement = new Element("flags");
  	Element timestampsElement = new Element("timestamps");

		Element xml = new Element("user-policy", new String[][] {new String[] {"xmlns", "http://dalrevel.com/user-policy"}})
			.addContent(
				new Element("username", username)
			)
			.addContent(
				timestampsElement
			)
			.addContent(
				flagsElement
			);

		// The user is fetched again here by name and closed in the finally block below.
		PINsafeUser userData = ModeManager.getMode().getUser(username);

		try
		{
			Date date;
			Element element;

			// All four timestamp elements are always emitted: creation-time, last-login-time,
			// last-changepin-time and last-reset-time. Each holds the latest matching activity as
			// milliseconds since the epoch from Date.getTime, or stays empty when that activity
			// has no record.
			timestampsElement.addContent(
				element = new Element("timestamp", new String[][] {new String[] {"name", "creation-time"}})
			);

			if ((date = userData.getLastActivity(Activity.ACCOUNT_CREATED)) != null)
			{
				element.addContent(String.valueOf(date.getTime()));
			}

			timestampsElement.addContent(
				element = new Element("timestamp", new String[][] {new String[] {"name", "last-login-time"}})
			);

			if ((date = userData.getLastActivity(Activity.USER_LOGIN)) != null)
			{
				element.addContent(String.valueOf(date.getTime()));
			}

			timestampsElement.addContent(
				element = new Element("timestamp", new String[][] {new String[] {"name", "last-changepin-time"}})
			);

			if ((date = userData.getLastActivity(Activity.CHANGE_PIN)) != null)
			{
				element.addContent(String.valueOf(date.getTime()));
			}

			timestampsElement.addContent(
				element = new Element("timestamp", new String[][] {new String[] {"name", "last-reset-time"}})
			);

			if ((date = userData.getLastActivity(Activity.SELF_RESET)) != null)
			{
				element.addContent(String.valueOf(date.getTime()));
			}

			String serverName = userData.getServerName();

			// Each flag element carries the flag's value as "true" or "false" text, plus its form
			// name as the name attribute.
			element = new Element("flag", String.valueOf(userData.getPolicyFlag(PolicyFlag.DISABLED)), new String[][] {new String[] {"name", "disabled"}});

			ConfigurationGroup serverGroup = reposSection.getGroup(serverName);

			// Mirrors the edit rule in executePost. A missing server group, or importdisabled set
			// to true, marks the disabled flag as not editable, while a null setting leaves it
			// editable.
			Boolean importDisabled = (serverGroup == null) ? Boolean.TRUE : serverGroup.getBoolean("importdisabled");

			if (importDisabled != null && importDisabled)
			{
				element.addAttribute(new String[] {"editable", "false"});
			}

			flagsElement.addContent(element);

			flagsElement.addContent(
				new Element("flag", String.valueOf(userData.getPolicyFlag(PolicyFlag.CHANGEPIN_FIRST_LOGIN)), new String[][] {new String[] {"name", "changepin-first-login"}})
			);

			flagsElement.addContent(
				new Element("flag", String.valueOf(userData.getPolicyFlag(PolicyFlag.PIN_NEVER_EXPIRES)), new String[][] {new String[] {"name", "pin-never-expires"}})
			);
		}
		finally
		{
			userData.close();
		}

		return xml.toXML("1.0", "UTF-8");
	}

	/**
	 * Stores the errors through setSessionErrors before redirecting to the UserList URL kept in
	 * the session.
	 */
	private void redirectToUserList(HttpServletRequest request, HttpServletResponse response, List<String> errors) throws IOException
	{
	  setSessionErrors(request, errors);
		response.sendRedirect( (String) request.getSession().getAttribute("UserList") );
	}
}
