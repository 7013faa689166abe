/*
 * Serves a web page for browsing an LDAP repository so that a user can pick a group, a container,
 * an import location or a place to create or move a user. GET requests copy their parameters into
 * the HTTP session and redirect back to the same URL. The redirected request, like a POST, reaches
 * process2, which merges request values with those saved in the session and either performs a
 * selection or create action and redirects, or builds an XML document. That XML, plus a table of
 * template parameters, is rendered through the LDAP browser template. Session attributes such as
 * repos, path, group, reason, start, show and displaycount carry the browsing state between
 * requests.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.user.LDAPRepository;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.WriteableLDAPRepository;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;
import com.dalrevel.pinsafe.server.user.repository.LdapEntry;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.utility.LdapEncoding;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet whose GET handler only stages state in the session, while all reading of the repository
 * and all page building happen in the POST path.
 */
public class LDAPViewer extends InterfaceServlet {

	
	/**
	 * Paging modes for group members, read from the "show" parameter by exact enum name, kept in
	 * the session and echoed to the template. PAGE and SINGLE fetch one page of immediate members,
	 * COUNT fetches only the total, and ALL lists users from the start of the group.
	 */
	private enum GroupDisplay {
		PAGE,
		SINGLE,
		COUNT,
		ALL
	}
	
	/**
	 * Escapes only double quotes, which is enough to place the value inside a double-quoted
	 * attribute and does nothing to other markup characters.
	 */
	private static String asAttribute(final String str) {
		return str.replace("\"", "&quot;");
	}
	
	/**
	 * A null entry gives an empty attribute value, so callers need no null check.
	 */
	private static String asLinkAttribute(final LdapEntry name) {
		return (name == null)? "" : asAttribute(name.forLink());
	}
	
	/**
	 * Strips single backslash escapes and turns a doubled backslash into one literal backslash.
	 * For example, "Smith\, John" gives "Smith, John" and "a\\b" gives "a\b". A trailing lone
	 * backslash is dropped, and the result is trimmed.
	 */
	private static String getDisplayFullName(final String ldapString) {
		StringBuilder	sb = new StringBuilder();
		int				pos1 = 0;
		int				slen = ldapString.length();

		// The loop ends when pos1 is set to -1 after the last segment, or when it reaches the end
		// of the string. Because a backslash at index 0 still leaves pos1 at 1 or more, the test
		// pos1 > 0 does not stop the scan early.
		do {
			int pos2 = ldapString.indexOf("\\", pos1);
			if (pos2 >= 0) {
				sb.append(ldapString, pos1, pos2);
				if ((++pos2 < slen) && (ldapString.charAt(pos2) == '\\')) {
					sb.append('\\');
					++pos2;
				}
				pos1 = pos2;
			} else {
				sb.append(ldapString.substring(pos1));
				pos1 = -1;
			}
		} while ((pos1 > 0) && (pos1 < slen));
		
		return sb.toString().trim();
	}

	/**
	 * Turns an LDAP name into text for display. It removes surrounding double quotes, keeps
	 * everything after the first '=', and unescapes the result. For example, "cn=Smith\, John"
	 * becomes "Smith, John". A string with no '=' is returned trimmed but not unescaped.
	 */
	private static String getDisplayName(final String ldapString) {
		if ((ldapString == null) || "".equals(ldapString)) {
			return "";
		}
		
		String	workStr = ldapString.trim();
		int		slen = workStr.length();
		if ((slen > 1) && (workStr.charAt(0) == '"') && workStr.endsWith("\"")) {
			workStr = workStr.substring(1, workStr.length() - 1);
			slen -= 2;
		}
		int		pos1 = workStr.indexOf('=');
		if (pos1 < 0) {
			return workStr;
		}
		++pos1;

		return getDisplayFullName(workStr.substring(pos1));
	}

	/**
	 * Returns null when the named repository is missing or is not LDAP-backed, which process2
	 * reports as LDAP_INVALID_REPOSITORY.
	 */
	private static LDAPRepository getLDAPBrowser(final String reposName) {
		ReadOnlyRepository repos = RepositoryManager.getInstance().getRepositoryInstance(reposName);
		if (repos instanceof LDAPRepository) {
			return (LDAPRepository) repos;
		}
		return null;		
	}

	/**
	 * Builds the listing XML for a container. Each section is written only when it has entries or
	 * when its require flag forces an empty section for the template. Note that requireUsers
	 * forces both the subContainers and users sections. Each entry carries its link form as the
	 * name attribute and its display name as CDATA.
	 */
	private String browserXml(final LdapEntry[] subContainers, final LdapEntry[] groups, final LdapEntry[] users,
			final String message,
			final boolean requireGroups, final boolean requireUsers) {
		Element	xml = new Element("repository", new String[][] { { "xmlns", "http://dalrevel.com/ldapbrowser" } });
		
		// A non-empty message, such as the "user exists" phrase from an addUser attempt, is shown
		// as an error above the listing.
		if ((message != null) && !"".equals(message)) {
			Element messageElem = new Element("message", message, new String[][] { { "class", "error" } });
			xml.addContent(messageElem);
		}

		if (requireUsers || ((subContainers != null) && (subContainers.length > 0))) {
			Element containers = new Element("subContainers");
			if ((subContainers != null) && (subContainers.length > 0)) {
			    for (LdapEntry child : subContainers) {
					Element container = new Element("subContainer");
					container.addAttribute("name", LDAPViewer.asLinkAttribute(child));
					container.addCData(LDAPViewer.getDisplayName(child.getNameString()));
					containers.addContent(container);
			    }
			}
			xml.addContent(containers);
		}

		if (requireGroups || ((groups != null) && (groups.length > 0))) {
			Element groupElems = new Element("groups");
			if ((groups != null) && (groups.length > 0)) {
			    for (LdapEntry child : groups) {
				    Element groupElem = new Element("group");
				    groupElem.addAttribute("name", LDAPViewer.asLinkAttribute(child));
				    groupElem.addCData(LDAPViewer.getDisplayName(child.getNameString()));
	
				    groupElems.addContent(groupElem);
			    }
			}

			xml.addContent(groupElems);
		}

		if (requireUsers || ((users != null) && (users.length > 0))) {
			Element userElems = new Element("users");
			if ((users != null) && (users.length > 0)) {
			    for (LdapEntry child : users) {
				    Element userElem = new Element("user");
				    userElem.addAttribute("name", LDAPViewer.asLinkAttribute(child));
				    userElem.addCData(LDAPViewer.getDisplayName(child.getNameString()));
	
				    userElems.addContent(userElem);
			    }
			}

			xml.addContent(userElems);
		}

		return xml.toXML("1.0", "UTF-8");
	}

	/**
	 * Builds one member element per non-null entry. Error entries carry error="1" and the message
	 * text. Users carry their full name from the FQDN and their username. Groups carry their
	 * display name. An entry of neither class still produces a bare member element with no type.
	 */
	private Element createSubgroupMembers(final LDAPRepository browser, final List<LdapEntry> members) throws RepositoryException {
		Element			membersElem = new Element("members");

		if ((members != null) && (members.size() > 0)) {
			// The class names are read once, before the loop, instead of once for each member.
			String groupClass = browser.getGroupClassName();
			String userClass = browser.getUserClassName();
			for (LdapEntry child : members) {
				if (child != null) {
					Element	memberElem = new Element("member");
					if (child.isError()) {
						memberElem.addAttribute(new String[] { "error", "1" });
						Element errorElem = new Element("message");
						errorElem.addCData(Element.filterText(child.getError().getMessage()));
						memberElem.addContent(errorElem);							
					} else if (child.hasType(userClass)) {
						memberElem.addAttribute(new String[] { "type", "user" });
						memberElem.addAttribute(new String[] { "name", LDAPViewer.asLinkAttribute(child) });
		
						Element	nameElem = new Element("fullname");
						nameElem.addCData(LDAPViewer.getDisplayFullName(child.getFqdn()));
						memberElem.addContent(nameElem);
		
						Element usernameElem = new Element("username");
						usernameElem.addContent(child.getUsername());
						memberElem.addContent(usernameElem);
					} else if (child.hasType(groupClass)) {
						Element	nameElem = new Element("fullname");
						nameElem.addCData(LDAPViewer.getDisplayName(child.getNameString()));
						memberElem.addContent(nameElem);
		
						memberElem.addAttribute(new String[] { "type", "group" });
						memberElem.addAttribute(new String[] { "name", LDAPViewer.asLinkAttribute(child) });
					}
					membersElem.addContent(memberElem);
				}
			}
		}

		return membersElem;
	}

	/**
	 * Chooses an error overload from the entry. A null entry is reported through a
	 * NullPointerException with no path. An entry in error state is reported through its exception
	 * with its FQDN as the path. Otherwise the FQDN itself is passed as the phrase key.
	 */
	private String errorXml(final LdapEntry entry) {
		if (entry == null) {
			return errorXml(new java.lang.NullPointerException(), null);
		} else if (entry.isError()) {
			return errorXml(entry.getError(), entry.getFqdn());
		}  else {
			return errorXml(entry.getFqdn());
		}
	}
	
	/**
	 * Looks the message key up in LanguageStore, filling in params, and wraps the filtered text as
	 * the only content of the error element.
	 */
	private String errorXml(final String message, final Object... params) {
		Element	xml = new Element("repository", new String[][] { { "xmlns", "http://dalrevel.com/ldapbrowser" } });

		Element	errorElem = new Element("error");
		Element	messageElem = new Element("message");
		messageElem.addCData(Element.filterText(LanguageStore.getPhrase(message, params)));
		errorElem.addContent(messageElem);
		xml.addContent(errorElem);

		return xml.toXML("1.0", "UTF-8");
	}

	/**
	 * With no path, the exception's own message is shown. With a path, a localised phrase naming
	 * the path is shown instead.
	 */
	private String errorXml(Throwable except, final String path) {
		Element	xml = new Element("repository", new String[][] { { "xmlns", "http://dalrevel.com/ldapbrowser" } });

		Element	errorElem = new Element("error");
		Element	messageElem = new Element("message");
		if ((path == null) || "".equals(path)) {
			messageElem.addContent(Element.filterText(except.getMessage()));
		} else {
			// Repository exceptions are unwrapped one level so that the underlying JNDI naming
			// exception decides which phrase is used.
			if (except instanceof RepositoryException) {
				Throwable cause = except.getCause();
				if (cause != null) {
					except = cause;
				}
			}
			if (except instanceof NameNotFoundException) {
				messageElem.addContent(LanguageStore.getPhrase("REPOS_NAME_NOT_FOUND", path));
			} else if (except instanceof InvalidNameException) {
				messageElem.addContent(LanguageStore.getPhrase("REPOS_INVALID_CONTAINER", path));
			} else {
				messageElem.addContent(LanguageStore.getPhrase("REPOS_BROWSER_ERROR", path));
			}
		}
		errorElem.addContent(messageElem);
		

		Element	stackElem = new Element("stackTrace");
		// The stack trace is captured into a string through a PrintWriter over a StringWriter.
		StringWriter sWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(sWriter);
		except.printStackTrace(writer);
		String stackTrace = sWriter.getBuffer().toString();
		stackElem.addCData(stackTrace);

		xml.addContent(errorElem);
		
		return xml.toXML("1.0", "UTF-8");
	}

	/**
	 * <p>Zero-arg constructor</p>
	 * 
	 * <p>No initialization actions are performed at this time</p>
	 */
	public LDAPViewer() {
		super();
	}
	
	/**
	 * <p>Execute an HTTP GET request.</p>
	 * 
	 * <p>Stores the request parameters in the session and redirects back to this
	 *    page, or hands the request on to the POST handler when there are none.
	 * </p>
	 * 
	 * @param req the HTTPServletRequest object
	 * @param resp the HTTPServletResponse object
	 * @param admin the authenticated administrator, null for a helpdesk user
	 * @param helpdesk the helpdesk user, passed on to the POST handler
	 */
	@Override
	protected void executeGet(HttpServletRequest req, HttpServletResponse resp, String admin, String helpdesk) throws ServletException, IOException {
		// The group and user parameters arrive LDAP-encoded and are decoded here. The path arrives
		// in script form and is parsed into an entry.
		String		reposName = req.getParameter("repos");
		LdapEntry	path = LdapEntry.getScriptEntry(req.getParameter("path"));
		String		group = getEscapedParameter(req, "group");
		String		user = getEscapedParameter(req, "user");
		String		doReset = req.getParameter("reset");
		String		reason = req.getParameter("reason");
		boolean		reset = false;
		if ((doReset != null) && !"".equals(doReset)) {
			// Any non-empty value other than a case-insensitive "true" means no reset.
			reset = Boolean.valueOf(doReset);
		}
		
		HttpSession	ses = req.getSession(true);
		
		// hasParams records whether anything was staged in the session. The redirect it triggers
		// reaches this method again with no query string, so the second pass falls through to
		// executePost and renders from the session.
		boolean hasParams = false;
		if ((reposName != null) && !"".equals(reposName)) {
			ses.setAttribute("repos", reposName);
			hasParams = true;
		}
		if ((reason != null) && !"".equals(reason)) {
			ses.setAttribute("reason", reason);
			hasParams = true;
		}
		
		RepositoryServer reposServer = (reposName == null)? null : RepositoryManager.getInstance().getServer(reposName);
		// A starting path is only worked out when the request names an LDAP repository and a
		// reason.
		if ((reposServer != null) && (reason != null) && (reposServer.getRepository() instanceof LDAPRepository)) {
			LDAPRepository ldapRepos = (LDAPRepository) reposServer.getRepository();
			// With no explicit path, the start point comes from the reason. For "group" it is the
			// parent of the group's configured definition, or the group container if the group has
			// none. For "newuser" it is the user container. For "moveuser" it is the parent of the
			// user's current id.
			if ((path == null) || (path == LdapEntry.getEmptyEntry())) {
				if (reposServer != null) {
					if ((group != null) && reason.equalsIgnoreCase("group")) {
						String pathValue = reposServer.getRepositoryGroups().get(group);
						if ((pathValue == null) || "".equals(pathValue)) {
							path = LdapEntry.getScriptEntry(ldapRepos.getGroupContainer());
						} else {
							path = LdapEntry.getParentEntry(pathValue);
						}
					} else if (ldapRepos instanceof WriteableLDAPRepository) {
						WriteableLDAPRepository wlRepos = (WriteableLDAPRepository) ldapRepos;
						if (reason.equalsIgnoreCase("newuser")) {
							path = LdapEntry.getScriptEntry(wlRepos.getUserContainer());
						} else if (reason.equalsIgnoreCase("moveuser") && (user != null) && !"".equals(user)) {
							WriteableRepositoryUser	userData = wlRepos.getUser(user);
							if (userData != null) {
								path = LdapEntry.getParentEntry(userData.getUserId());
							}
						}
					}
				}
			} else {
				// An explicit path is clamped into the container that fits the reason. Otherwise a
				// request could open the browser outside the group or user container.
				if (reason.equalsIgnoreCase("group")) {
					if (!path.isChildOf(ldapRepos.getGroupContainer())) {
						path = LdapEntry.getScriptEntry(ldapRepos.getGroupContainer());
					}
				} else if (reason.equalsIgnoreCase("newuser") || reason.equalsIgnoreCase("moveuser")) {
					// Creating or moving users needs a writeable repository, so a read-only one
					// sends the user back to the users page.
					if (!(ldapRepos instanceof WriteableLDAPRepository)) {
						resp.sendRedirect(req.getContextPath() + "/users");
						return;
					}
					WriteableLDAPRepository wlRepos = (WriteableLDAPRepository) ldapRepos;
					if (!path.isChildOf(wlRepos.getUserContainer())) {
						path = LdapEntry.getScriptEntry(wlRepos.getUserContainer());
					}
				}
			}
		}
		
		// A usable path is always kept. A reset only clears the browsing state when no path was
		// given, and that state is the path, paging offset, show mode and reason.
		if ((path != null) && (path != LdapEntry.getEmptyEntry())) {
			ses.setAttribute("path", path);
			hasParams = true;
		} else if (reset) {
			ses.removeAttribute("path");
			ses.removeAttribute("start");
			ses.removeAttribute("show");
			ses.removeAttribute("reason");
		}
		if ((group != null) && !"".equals(group)) {
			ses.setAttribute("group", group);
			hasParams = true;
		}
		if ((user != null) && !"".equals(user)) {
			ses.setAttribute("user", user);
			hasParams = true;
		}
		
		// getRequestURL excludes the query string, so the redirect drops the parameters that were
		// just saved in the session.
		if (hasParams) {
			resp.sendRedirect(req.getRequestURL().toString());
		} else {
			executePost(req, resp, admin, helpdesk);
		}
	}

	/**
	 * <p>Execute an HTTP POST request.</p>
	 * 
	 * <p>Process an HTTP POST request. The response from this method is sent
	 *    back to the client's browser to be displayed for the user.
	 * </p>
	 * 
	 * @param req the HTTPServletRequest object
	 * @param resp the HTTPServletResponse object
	 * @param admin the authenticated administrator, null for a helpdesk user
	 * @param helpdesk the helpdesk user
	 */
	@Override
	protected void executePost(HttpServletRequest req, HttpServletResponse resp, String admin, String helpdesk) throws IOException {
		// The parameters table is filled by process2 and then handed to the template together with
		// the XML.
		HttpSession 			ses = req.getSession();
		Hashtable<String, Object>	parameters = new Hashtable<String, Object>();

		// Get the process result
		String	result = process2(req, resp, ses, parameters, (admin == null));
		// A null result means process2 has already sent a redirect, so nothing is rendered.
		if (result != null) {
			// Display the page
			displayXml(req, resp, PathStore.Paths.LDAPBrowserTemplateFile, result, parameters, null);
		}
	}
	
	/**
	 * Returns null only when the parameter is absent. A present value is decoded from LDAP-escaped
	 * form.
	 */
	private String getEscapedParameter(final HttpServletRequest req, final String name) {
		String param = req.getParameter(name);
		if (param == null) {
			return null;
		}
		return LdapEncoding.decodeLdapString(param);
	}
	
	/**
	 * Fetches up to count users of the group at path, starting at offset start. It is used by the
	 * ALL display mode.
	 */
	private List<LdapEntry> getGroupMembers(final LDAPRepository browser, final String path, 
			final int start, final int count) throws RepositoryException {
		return browser.getUsers(path, start, count);
	}

	/**
	 * Wraps the members element in a repository root. The group argument is not written into the
	 * XML.
	 */
	private String groupsXml(final LDAPRepository browser, final String group, 
			final List<LdapEntry> members) throws RepositoryException {
		Element	xml = new Element("repository", new String[][] { { "xmlns", "http://dalrevel.com/ldapbrowser" } });
		Element memberElems = createSubgroupMembers(browser, members);
		xml.addContent(memberElems);
		return xml.toXML("1.0", "UTF-8");
	}

	/**
	 * process2 handles the LDAP browser actions and returns a String containing the XML
	 * from which the browser page is generated, or null if a redirect has been sent.
	 * 
	 * @param HttpServletRequest req - the request object
	 * @param HttpServletResponse resp - the response object
	 * @param HttpSession ses - the session object
	 * @param Hashtable parameters - values needed by the template to render the page
	 * @param boolean isHelpdesk - true if the request comes from a helpdesk user
	 * @returns String fragment of XML containing data from which the current page is generated
	 */
	private String process2(final HttpServletRequest req, final HttpServletResponse resp, final HttpSession ses, final Hashtable<String, Object> parameters, final boolean isHelpdesk) throws IOException {
		// Each value is resolved as request first, then session. A request value is also written
		// back to the session so that later page views keep it.
		String		reposName = req.getParameter("repos");
		if ((reposName != null) && !"".equals(reposName)) {
			ses.setAttribute("repos", reposName);
		} else {
			reposName = (String) ses.getAttribute("repos");
		}
		
		if ((reposName == null) || "".equals(reposName)) {
			return errorXml("LDAP_MISSING_REPOSITORY");
		}
			
		LDAPRepository browser = getLDAPBrowser(reposName);
		if (browser == null) {
			return errorXml("LDAP_INVALID_REPOSITORY", reposName);
		}
		String		result = null;
		
		LdapEntry path;
		// Path order of precedence is: a root request resets to the empty entry, then an explicit
		// path, then the session value (either an LdapEntry or its string form), and finally the
		// empty entry.
		String		root = req.getParameter("root");
		if ((root != null) && !"".equals(root)) {
			path = LdapEntry.getEmptyEntry();
			ses.setAttribute("path", path);
		} else {
			path = LdapEntry.getScriptEntry(req.getParameter("path"));
			if ((path != null) && (path != LdapEntry.getEmptyEntry())) {
				ses.setAttribute("path", path);
			} else {
				Object oPath = ses.getAttribute("path");
				if (oPath != null) {
					if (oPath instanceof LdapEntry) {
						path = (LdapEntry) oPath;
					} else {
						path = LdapEntry.getLdapEntry(oPath.toString());
					}
				} else {
					path = LdapEntry.getEmptyEntry();
				}
			}
		}
		// An unparseable path stops processing before any repository call is made.
		if (path.isError()) {
			return errorXml("LDAP_INVALID_PATH", path.getNameString());
		}

		
		String group = getEscapedParameter(req, "group");
		if ((group != null) && !"".equals(group)) {
			ses.setAttribute("group", group);
		} else {
			group = (String)ses.getAttribute("group");
		}
		if (group == null) {
			group = "";
		}

		// The user comes only from the request here. The session copy is consulted later, and only
		// for a moveuser selection.
		String user = getEscapedParameter(req, "user");
		if (user == null) {
			user = "";
		}
		
		String		reason = req.getParameter("reason");
		if ((reason != null) && !"".equals(reason)) {
			ses.setAttribute("reason", reason);
		} else {
			reason = (String)ses.getAttribute("reason");
		}
		if ((reason == null) || "".equals(reason)) {
			reason = "";
		}

		// Helpdesk users may only pick a location for creating or moving users. Any other reason
		// sends them back to the users page.
		if (isHelpdesk && !(reason.equalsIgnoreCase("newuser") || reason.equalsIgnoreCase("moveuser"))) {
			resp.sendRedirect(req.getContextPath() + "/users");
			return null;
		}
	
		parameters.put("reason", reason);
		
		String field = "";
		String title = "";
		// wlRepos is null for read-only repositories. Every action that changes the directory is
		// gated on it.
		WriteableLDAPRepository wlRepos = (browser instanceof WriteableLDAPRepository)? (WriteableLDAPRepository) browser : null;
		if (reason.equalsIgnoreCase("group")) { // Select group
			// Group selection is kept inside the repository's group container. The clamped path is
			// saved so that later views start there.
			if (!path.isChildOf(browser.getGroupContainer())) {
				path = LdapEntry.getScriptEntry(browser.getGroupContainer());
				ses.setAttribute("path", path);
			}
			
			title = "browser_select_group";
		} else if (reason.equalsIgnoreCase("container")) { // Select container
			// The configuration field being chosen is read from the session, not from the request.
			// Only userContainer and groupContainer get a title; any other field leaves the title
			// empty.
			Object oField = ses.getAttribute("field");
			field = (oField == null)? "" : oField.toString();
			if (field.equalsIgnoreCase("userContainer")) {
				title = "browser_set_user_container";
			} else if (field.equalsIgnoreCase("groupContainer")) {
				title = "browser_set_group_container";
			}
		} else if (reason.equalsIgnoreCase("newuser") || reason.equalsIgnoreCase("moveuser")) { // Create User / Move User
			if (wlRepos == null) {
				resp.sendRedirect(req.getContextPath() + "/users");
				return null;
			}
			if (!path.isChildOf(wlRepos.getUserContainer())) {
				path = LdapEntry.getScriptEntry(wlRepos.getUserContainer());
				ses.setAttribute("path", path);
			}

			if (reason.equalsIgnoreCase("newuser")) {
				title = "browser_create_user";
			} else {
				title = "browser_move_user";
			}
		} else if (reason.equalsIgnoreCase("import")) { // Choose Import Location
			if (wlRepos == null) {
				resp.sendRedirect(req.getContextPath() + "/users");
				return null;
			}
			title = "browser_import_location";
		}
		parameters.put("field", field);
		parameters.put("title", title);

    	// The configuration groups list is loaded up front because both the select branch and the
    	// addGroup branch write group definitions into it.
    	String select = req.getParameter("select");
    	String pathFqdn = path.getFqdn();
		ConfigurationSection configSection = ConfigurationStore.getSection("repository");
    	ConfigurationGroup configGroup = configSection.getGroup("groups");
    	ConfigurationList groupsList = configGroup.getList("groups");
		List<String> errors = new LinkedList<String>();
		String message = null;
    	// A "select" parameter confirms the current path as the user's choice. Every branch under
    	// it returns null, so no page is built.
    	if ((select != null) && !"".equals(select)) {
	    	// We have a "select" parameter
	    	if (reason.equalsIgnoreCase("group")) {
		    	// Finds the configured group whose name matches the session or request group. It
		    	// stores the current path as that group's definition for this repository, then
		    	// lets listeners reload before redirecting to the groups configuration page.
		    	for (int groupIdx = 0; groupIdx < groupsList.length(); ++groupIdx) {
		    		if (groupsList.getString(groupIdx, "name").equals(group)) {
		    			groupsList.setMapString(groupIdx, "definition", reposName, pathFqdn);

		    			for (ConfigurationListener listener : configGroup.getListeners()) {
		    				listener.reloadConfiguration(configGroup, errors, null);
		    			}

		    			resp.sendRedirect(req.getContextPath() + "/config/repository/groups");
		    			return null;
		    		}
		    	}
	    	} else if (wlRepos != null) {
	    		// For a container choice, the chosen field in this repository's configuration
	    		// group is set to the current path, listeners reload, and the browser redirects to
	    		// the repository's settings.
	    		if (reason.equalsIgnoreCase("container")) {
	    			if (!"".equals(field)) {
		    			ConfigurationGroup grp = configSection.getGroup(reposName);
		    			grp.setString(field, pathFqdn);
		
		    			for (ConfigurationListener listener : grp.getListeners()) {
		    				listener.reloadConfiguration(grp, errors, null);
		    			}
		    			
		    			resp.sendRedirect(req.getContextPath() + "/config/repository/" + reposName);
	    			}
	    		} else if (reason.equalsIgnoreCase("import")) {
	    			// Both values are URL-encoded because DNs contain '=' and ',' characters.
	    			resp.sendRedirect(req.getContextPath() + "/import?repository_server=" + URLEncoder.encode(reposName, "UTF-8") + "&user_container=" + URLEncoder.encode(pathFqdn, "UTF-8"));
	    		} else if (reason.equalsIgnoreCase("moveuser")) {
	    			// A moveuser selection falls back to the user staged in the session by
	    			// executeGet when the request has none.
	    			if ("".equals(user) && (ses.getAttribute("user") != null)) {
	    				user = ses.getAttribute("user").toString();
	    			}
	    			WriteableRepositoryUser userData = wlRepos.getUser(user);
	    			if (userData == null) {
	    				// An unknown user is reported as a name-not-found error with the user name
	    				// as the path.
	    				return errorXml(new NameNotFoundException(user), user);
	    			}
	    			try {
						userData.moveUser(pathFqdn);
		    			resp.sendRedirect(req.getContextPath() + "/edit/" + user);
					} catch (RepositoryException ex) {
						return errorXml("LDAP_MOVE_USER_ERROR", user, pathFqdn, ex);
					}
	    		}
	    	}
			
			return null;
    	}
		
		// Creating a group requires the group reason and a writeable repository. The new group's
		// FQDN is built under the current path and recorded as the selected group's definition. A
		// redirect to the groups configuration follows whether or not a configured group matched.
		String		addGroup = req.getParameter("addGroup");
		if ((addGroup != null) && !"".equals(addGroup)) {
			if (reason.equalsIgnoreCase("group")) { // Create Group
				if (wlRepos != null) {
					String 		groupName = req.getParameter("newGroup");
					if ((groupName == null) || "".equals(groupName)) {
						return errorXml("LDAP_GROUP_NAME_MISSING");
					}
					// addGroup returning false is reported as an invalid name, and no
					// configuration is changed.
					if (!wlRepos.addGroup(groupName)) {
						return errorXml("LDAP_GROUP_NAME_INVALID", groupName);
					}
	
					String groupFqdn = ((WriteableLDAPRepository) browser).getGroupFQDN(groupName, pathFqdn);
	
					for (int groupIdx = 0; groupIdx < groupsList.length(); ++groupIdx) {
			    		if (groupsList.getString(groupIdx, "name").equals(group)) {
			    			groupsList.setMapString(groupIdx, "definition", reposName, groupFqdn);

			    			for (ConfigurationListener listener : configGroup.getListeners()) {
			    				listener.reloadConfiguration(configGroup, errors, null);
			    			}

			    			resp.sendRedirect(req.getContextPath() + "/config/repository/groups");
			    			return null;
			    		}
			    	}
					resp.sendRedirect(req.getContextPath() + "/config/repository/groups");
					return null;
				}
			}
		}
		
		String		addUser = req.getParameter("addUser");
		// Creating a user only checks that the id is free, then passes the fully qualified id and
		// the bare username to the edit page. If the id exists, the browser page is shown again
		// with a message.
		if ((addUser != null) && !"".equals(addUser)) {
			if (wlRepos != null) {
				String userid = req.getParameter("newUser");
				if ((userid == null) || "".equals(userid)) {
					return errorXml("LDAP_USER_NAME_MISSING");
				}
				
				String fqUserId = ((WriteableLDAPRepository) browser).getUserFQDN(userid, pathFqdn);
				WriteableRepositoryUser existingUser = wlRepos.getUser(userid);
				if (existingUser == null) {
					resp.sendRedirect(req.getContextPath() + "/edit?userid=" + URLEncoder.encode(fqUserId, "UTF-8") + "&username=" + URLEncoder.encode(userid, "UTF-8"));
					return null;
				}
				message = LanguageStore.getPhrase("LDAP_ERROR_USER_EXISTS", userid);
			}
		}
		
		String oldPath = (String) ses.getAttribute("oldPath");
		if ((oldPath != null) && !oldPath.equals(path)) {
			ses.removeAttribute("start");
			ses.removeAttribute("show");
		}
		
		// A new container is created under the current path. When a container is being chosen for
		// configuration, the new one becomes the chosen value immediately. That branch returns
		// null even when no field is set, so other reasons continue to the normal listing.
		String		addCtr = req.getParameter("addContainer");
		if ((addCtr != null) && !"".equals(addCtr)) {
			if (browser instanceof WriteableLDAPRepository) {
				String		newContainer = req.getParameter("newContainer");

				String		ctrFqdn = ((WriteableLDAPRepository) browser).addContainer(newContainer, pathFqdn);
				if (ctrFqdn == null) {
					return errorXml("LDAP_ERROR_ADD_CONTAINER");
				}
				if (reason.equalsIgnoreCase("container")) {
	    			if (!"".equals(field)) {
		    			ConfigurationGroup grp = configSection.getGroup(reposName);
		    			grp.setString(field, ctrFqdn);

		    			for (ConfigurationListener listener : grp.getListeners()) {
		    				listener.reloadConfiguration(grp, errors, null);
		    			}

		    			resp.sendRedirect(req.getContextPath() + "/config/repository/" + reposName);
	    			}
	    			return null;
	    		}
			}
		}

		try {
			// An empty path opens at the repository's default naming context. A path above that
			// context is clamped down to it, so browsing cannot go higher than the naming context.
			String		topPath = browser.getDefaultNamingContext();
			if ((path == null) || (path == LdapEntry.getEmptyEntry())) {
				path = LdapEntry.getLdapEntry(topPath);
				pathFqdn = path.getFqdn();
			}
			if ((path != null) && !LdapEntry.isEmpty(path) && path.isParentOf(topPath)) {
				path = LdapEntry.getLdapEntry(topPath);
				pathFqdn = path.getFqdn();
			}
	
			String		groupClassName = browser.getGroupClassName();
			String		userClassName = browser.getUserClassName();
			String		memberAttributeName = browser.getMemberAttributeName();
	
			try {
				String objectType = null;
				LdapEntry details;
				// The entry's object classes decide how it is shown. For a group it is the member
				// list, for a user it is the attributes, and for anything else only the child
				// listing.
				if ((path != null) && (path != LdapEntry.getEmptyEntry())) {
					details = browser.getEntry(pathFqdn);
					if (details.hasType(groupClassName)) {
						objectType = groupClassName;
					} else if (details.hasType(userClassName)) {
						objectType = userClassName;
					}
				} else {
					details = LdapEntry.getEmptyEntry();
				}
				if (details.isError()) {
					return errorXml(details);
				}
		
				if (groupClassName.equals(objectType)) {
					// With a user named inside a group view, that user's attributes are shown with
					// the group as the container.
					if ((user != null) && !"".equals(user)) {
						String[] attrNames = browser.getDisplayedUserAttributes(reposName).toArray(new String[] { });
						Map<String, String[]> attrs = browser.getAttributes(user, attrNames);
						return userXml(pathFqdn, user, attrs, attrNames, browser.getRequiredUserAttributes(reposName));
					} else {
						int 		userCount = -1;
					    // The page size defaults to 50. A positive request value replaces it and
					    // is remembered, while zero, negative or non-numeric input is ignored in
					    // favour of the default.
					    int displayCount = 50;
					    String sCount = req.getParameter("displaycount");
					    if ((sCount != null) && !"".equals(sCount)) {
					    	try {
					    		int iCount = Integer.parseInt(sCount);
					    		if (iCount > 0) {
					    			displayCount = iCount;
					    			ses.setAttribute("displaycount", displayCount);
					    		}
					    	} catch (NumberFormatException ex) {
					    		// Do nothing, just go on to fault in old value
						    }
					    } else {
					    	Integer iDisplayCount = (Integer)ses.getAttribute("displaycount");
					    	if (iDisplayCount != null) {
					    		displayCount = iDisplayCount.intValue();
					    	}
					    }
					    // The offset is remembered in the session so that paging survives
					    // redirects. A non-numeric value falls back to 0.
					    int start = 0;
					    String sStart = req.getParameter("start");
					    if ((sStart != null) && !"".equals(sStart)) {
					    	try {
					    		start = Integer.parseInt(sStart);
					    		ses.setAttribute("start", start);
					    	} catch (NumberFormatException ex) {
					    		// Do nothing, just go on to fault in old value
					    	}
					    } else {
					    	Integer iStart = (Integer) ses.getAttribute("start");
					    	if (iStart != null) {
					    		start = iStart.intValue();
					    	}
					    }
					    List<LdapEntry> memberEntries;
					    boolean more = false;
					    GroupDisplay show = GroupDisplay.PAGE;
					    String sShow = req.getParameter("show");
					    // The show mode must match an enum name exactly. A bad value leaves PAGE,
					    // and that value is what is stored.
					    if ((sShow != null) && !"".equals(sShow)) {
					    	try {
					    		show = GroupDisplay.valueOf(sShow);
					    	} catch (IllegalArgumentException ex) {
					    		// Do nothing, just go on to fault in old value
					    	}
					    	ses.setAttribute("show", show);
					    } else {
					    	GroupDisplay sessionShow = (GroupDisplay) ses.getAttribute("show");
					    	if (sessionShow != null) {
					    		show = sessionShow;
					    	}
					    }
						switch (show) {
							case PAGE: // Only display current page, unless nothing to display
							case SINGLE:
									// One extra member is requested so that a full page plus one
									// proves a further page exists without counting. For example,
									// with displayCount 50, receiving 51 entries means more is
									// true.
									memberEntries = browser.getImmediateMembers(pathFqdn, start, displayCount + 1);
									
									// If the saved offset is now past the end, this steps back a
									// page at a time. For example, with 30 members, start 100 and
									// displayCount 50, it tries 100, then 50, then 0, which
									// returns 30 entries.
									while ((memberEntries.size() == 0) && (start > 0)) {
										// If no members displayed, then page back until we have some
										start = Math.max(start - displayCount, 0);
										memberEntries = browser.getImmediateMembers(pathFqdn, start, displayCount + 1);
									}
									// When everything remaining fits on this page, the count is
									// exact: start plus the number returned. Any subgroup switches
									// to SINGLE. A first page with only users switches to ALL,
									// since the whole group is already shown.
									if (memberEntries.size() <= displayCount) {
										// Only a page of members to display.
										userCount = start + memberEntries.size();
										boolean hasGroups = false;
										for (LdapEntry member : memberEntries) {
											if (member.hasType(groupClassName)) {
												hasGroups = true;
												break;
											}
										}
										if (hasGroups) {
											show = GroupDisplay.SINGLE;
										} else if (start == 0) {
											show = GroupDisplay.ALL;
										}
										// We got to the end, no more pages
										more = false;
									} else {
										// SINGLE asks the repository for the exact immediate
										// member count. PAGE only knows that more exist.
										if (show == GroupDisplay.SINGLE) {
											userCount = browser.getImmediateMemberCount(pathFqdn);
											more = ((start + displayCount) < userCount);
										} else {
											// We got back the max page + 1, we know there is more.
											more = true;
										}
									}
									break;

							case COUNT: // Only display member count
									userCount = browser.getUserCount(pathFqdn);
									memberEntries = new LinkedList<LdapEntry>();
									break;
									
							case ALL: // Display all
									start = 0;
									// ALL always starts from offset 0 and uses the user list
									// rather than immediate members. It takes the total from
									// getUserCount to decide whether more exist.
									memberEntries = getGroupMembers(browser, pathFqdn, start, displayCount + 1);
									userCount = browser.getUserCount(pathFqdn);
									more = ((start + displayCount) < userCount);
									break;

							default:
									memberEntries = new LinkedList<LdapEntry>();
									break;
						}

						// Removes the look-ahead entry at index displayCount, leaving exactly one
						// page.
						if (memberEntries.size() > displayCount) {
							// Drop last or unnecessary entry from page
							memberEntries.remove(displayCount);
						}
					    
					    // These values drive the template's paging controls. more is "1" or an
					    // empty string, and usercount stays -1 when it was never worked out.
					    parameters.put("displaycount", displayCount);
						parameters.put("start", start);
						parameters.put("more", more? "1" : "");
						parameters.put("usercount", userCount);
						parameters.put("show", show.toString());
						
						result = groupsXml(browser, pathFqdn, memberEntries);
					}
				}
				// A user entry shows its own attributes with no container element. Children are
				// still listed below, but the listing is only used when no result was set.
				if (userClassName.equals(objectType)) {
		            String[] attrNames = browser.getDisplayedUserAttributes(reposName).toArray(new String[] { });
		            Map<String, String[]> attrs = browser.getAttributes(pathFqdn, attrNames);
		            result = userXml(null, pathFqdn, attrs, attrNames, browser.getRequiredUserAttributes(reposName));
				}
				
				LdapEntry[] children = browser.getChildEntries(pathFqdn);
				ArrayList<LdapEntry> lContainers = new ArrayList<LdapEntry>();
				ArrayList<LdapEntry> lGroups = new ArrayList<LdapEntry>();
				ArrayList<LdapEntry> lUsers = new ArrayList<LdapEntry>();
				
				// Each child goes to groups or users by object class. Everything else is treated
				// as a sub-container.
				for (LdapEntry entry : children) {
					if (entry.hasType(groupClassName)) {
						lGroups.add(entry);
					} else if (entry.hasType(userClassName)) {
						lUsers.add(entry);
					} else {
						lContainers.add(entry);
					}
				}
				
				LdapEntry[] subContainers = lContainers.toArray(new LdapEntry[] { });
				LdapEntry[] groups = lGroups.toArray(new LdapEntry[] { });
				LdapEntry[] users = lUsers.toArray(new LdapEntry[] { });
			
				if (result == null) {
					// The require flags keep an empty groups section on screen when choosing a
					// group, and empty containers and users sections when creating a user.
					result = browserXml(subContainers, groups, users, message, 
							reason.equalsIgnoreCase("group"),
							reason.equalsIgnoreCase("newuser"));
				}
			} catch (RepositoryException ex) {
				// Errors while reading entries are reported against the path being viewed.
				return errorXml(ex, pathFqdn);
			}
			
			// The servlet path without its leading slash is passed to the template as the servlet
			// name, for building links back to this page.
			String base = req.getServletPath();
			if (base.startsWith("/")) {
				base = base.substring(1);
			}
			parameters.put("reposName", reposName);
			parameters.put("path", path);
			parameters.put("displayPath", LDAPViewer.getDisplayFullName(pathFqdn));
			parameters.put("group", group);
			parameters.put("user", user);
			parameters.put("servletName", base);
			
			// At the naming context there is no parent link. Elsewhere the parent is looked up,
			// and an error entry also gives an empty link.
			if (path.getFqdn().equalsIgnoreCase(topPath)) {
				parameters.put("parent", "");
			} else {
				Name parent = path.getParentName();
				LdapEntry		parentEntry = browser.getEntry(parent);
				if (parentEntry.isError()) {
					parameters.put("parent", "");
				} else {
					parameters.put("parent", parentEntry.forLink());
				}
			}
			
			parameters.put("memberAttributeName", memberAttributeName);
			
			// The capability flags are "true" or an empty string, which the template tests as set
			// or unset. Each one needs both a matching reason and a writeable repository.
			if (reason.equalsIgnoreCase("group") && (browser instanceof WriteableLDAPRepository)) {
				parameters.put("canCreateGroup", "true");
			} else {
				parameters.put("canCreateGroup", "");
			}

			if (reason.equalsIgnoreCase("newuser") && (browser instanceof WriteableLDAPRepository)) {
				parameters.put("canCreateUser", "true");
			} else {
				parameters.put("canCreateUser", "");
			}
			
			if ((reason.equalsIgnoreCase("newuser") || reason.equalsIgnoreCase("moveuser") || reason.equalsIgnoreCase("container")) && (browser instanceof WriteableLDAPRepository)) {
				parameters.put("canCreateContainer", "true");
			} else {
				parameters.put("canCreateContainer", "");
			}
			
			return result;
		} catch (RepositoryException ex) {
			// Failures outside entry reading, such as reading the naming context, have no path, so
			// the raw exception message is shown.
			return errorXml(ex, null);
		}
	}

	/**
	 * Builds the XML for one user's details. A non-null container adds a container element. Each
	 * attribute is written in the order given by attrNames, is flagged required when listed in
	 * reqAttrs, and holds one value element per stored value.
	 */
	private String userXml(final String container, final String userName, 
			final Map<String, String[]> attrs, final String[] attrNames,
			final List<String> reqAttrs) {
		Element xml = new Element("repository", new String[][] { { "xmlns", "http://dalrevel.com/ldapbrowser" } });

		if (container != null) {
			Element containerElem = new Element("container");
			containerElem.addCData(container);
			xml.addContent(containerElem);
		}
		
		Element	user = new Element("user-details");
		Element userNameElem = new Element("name");
		userNameElem.addCData(getDisplayName(userName));
		user.addContent(userNameElem);
		for (String attrName : attrNames) {
			Element	attr = new Element("attribute");
			attr.addAttribute("name", attrName);
			if (reqAttrs.contains(attrName)) {
				attr.addAttribute("required", "1");
			}
			// An attribute with no stored values still produces an element, so the template can
			// offer an empty field for it.
			if (attrs.containsKey(attrName)) {
				for (String attrValue : attrs.get(attrName)) {
					Element attrValElem = new Element("value");
					attrValElem.addCData(attrValue);
					attr.addContent(attrValElem);
				}
			}
			user.addContent(attr);
		}
		xml.addContent(user);
		
		return xml.toXML("1.0", "UTF-8");
	}

}
