/*
 * Serves the user edit page: GET picks a repository server and shows the form, and POST either
 * creates a user or writes the submitted attributes, disabled flag, password and group choices to
 * the repository user and commits it. Both requests finish in displayEdit, which builds a
 * user-edit XML document with editXml and passes it to displayXml, or redirects to the list URL
 * kept in the session under "UserList". getServerName chooses the repository, and its choice is
 * remembered in the session between requests. Groups are shown and saved as invariant group
 * definitions keyed by display names, with permitted and banned groups limiting what a non-super
 * user sees and assigns.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.policy.HelpdeskPolicy;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.WriteableLDAPRepository;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.UserSyncJob;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * This is the servlet implementation for editing users from the web interface
 * 
 */
@Controller
@RequestMapping({"/edit/*","/edit"})
public class UserEdit extends InterfaceServlet {

	// Messages are logged by key, with the values for that key passed as separate arguments.
	private static final PINsafeLogger logger = PINsafeLogger
			.getLogger(UserEdit.class);

	// The same key is used for the request parameter and for the session attribute, so
	// getServerName reads and writes one name.
	private static final String REPOSITORY_SERVER_NAME = "repository_server";

	/**
	 * Handle the editing of a user ID
	 * 
	 * @param request
	 * @param response
	 * @param repos -
	 * @param username
	 *            the username to edit
	 * @param adminUser
	 *            The administrator that is editing the user record.
	 * @param serverName
	 *            The repository server being edited
	 * @param userid
	 *            -
	 * @param isNew
	 * @throws IOException
	 */
	private void displayEdit(final HttpServletRequest request,
			final HttpServletResponse response,
			final ReadWriteRepository repos, final String username, 
			final String adminUser, final String serverName, 
			final String userid, final boolean isNew, 
			final List<String> errors) throws IOException {

		// A null repository means nothing writable is available for this server; the list URL is
		// read from the session attribute "UserList".
		if (repos == null) {
			// if no suitable repositories are available send the user back to
			// the browse list
			response.sendRedirect((String) request.getSession().getAttribute(
					"UserList"));
		} else {
			// editXml treats a non-null value from getAdmin as the super user, who gets every
			// defined group and no banned ones.
			String currentAdmin = getAdmin(request);
			// editXml returns null when the edited user belongs to a banned group, which sends the
			// browser back to the list.
			String xml = editXml(repos, username, userid, adminUser, currentAdmin, 
					serverName, isNew);
			
			if (xml !=null) {
				Hashtable<String, Object> params = new Hashtable<String, Object>(1);
				// The template gets "ldap" as the string "true" only for WriteableLDAPRepository
				// instances, and "false" for every other repository.
				params.put("ldap", repos instanceof WriteableLDAPRepository ? "true" : "false");
				displayXml(request, response, PathStore.Paths.UserEditTemplateFile,
						xml, params, errors);
			} else {
				// if xml is null, then we failed to generate it, and we should
				// redirect back to the list page.
				response.sendRedirect((String) request.getSession().getAttribute(
						"UserList"));
			}
		}
	}

	/**
	 * Produce the Xml to represent the current user's records on the repository
	 * 
	 * @param repos
	 *            the repository
	 * @param username
	 *            the username of the user to edit
	 * @return
	 */
	private String editXml(final ReadWriteRepository repos, 
			final String username, final String userid, 
			final String uiUser, final String admin,
			final String serverName, final boolean isNew) {
		// The attributes added to this root element act as flags that the edit template reads.
		Element xml = new Element("user-edit", new String[][] { { "xmlns",
			"http://dalrevel.com/user-edit" } });

		if (isNew) {
			// indicate if a new user is being created
			xml.addAttribute(new String[] { "newuser", "true" });
		}

		if (repos != null && repos.showPasswordField()) {
			// only show the password field if the repository asks for it
			xml.addAttribute(new String[] { "show-password", "true" });
		}
		
		// The disabled checkbox is offered only when the LDAP repository reports a disabled
		// attribute.
		if (repos != null && repos instanceof WriteableLDAPRepository) {
			if ( ((WriteableLDAPRepository)repos).getDisabledAttribute() != null) {
				xml.addAttribute(new String[] { "show-disabled", "true" });
			}
		}

		WriteableRepositoryUser user = null;
		if (username != null) {
			xml.addContent(new Element("username", username));
			user = repos.getUser(username);
		}

		if (repos != null) {
			if (user != null) {
				// A failure reading the disabled or dirty state is swallowed, so the page still
				// renders without those flags.
				try {
					if (repos.isDisabled(user.getUserId())) {
						xml.addAttribute(
								new String[] { "disabled", "true" });
					}
					
					if (repos.isDirty(user.getUserId())) {
						xml.addAttribute(new String[] { "dirty", "true" });
					}
					
				}
				catch (RepositoryException re) { /* ignored */ }
				
				xml.addContent(new Element("userid", user.getUserId()));
			} else if (userid != null) {
				xml.addContent(new Element("userid", userid));
			}
		
			Element section;
			// general section
			xml.addContent(section = new Element("attributes"));

			String pinAttr = repos.getPinAttribute();
			String pwdAttr = repos.getPwdAttribute();
			String userAttr = repos.getUserAttribute();

			try {
				// PIN and password attributes appear only for new users, marked password="true",
				// and the user attribute is always skipped. Example: with the list [uid, mail,
				// pin], userAttr uid and pinAttr pin, an existing user gets only mail, while a new
				// user gets mail plus pin flagged as a password.
				for (String attribute : repos.getAttributeList()) {
					boolean isPwd = false;

					if (attribute.equals(pinAttr)
							|| attribute.equals(pwdAttr)) {

						if (isNew) {
							// we display the PIN field if this is a new user
							// otherwise we ignore it
							isPwd = true;
						} else {
							continue;
						}
					}

					if (attribute.equals(userAttr)) {
						continue;
					}

					Element attributeElement;
					section.addContent(attributeElement = new Element(attribute));

					if (isPwd) {
						attributeElement.addAttribute("password", "true");
					}

					try {
						// open is tried for each attribute and close runs once after the loop.
						// Only the first value of a multi-valued attribute is shown.
						if (user != null && repos.open()) {
							// get current value of the attribute
							String[] attributeValue = user
									.getAttribute(attribute);

							if (attributeValue != null
								&& attributeValue.length > 0) {

								attributeElement.addContent(attributeValue[0]);
							}
						}
					} catch (RepositoryException e1) {
						// ignored should be trace though
					}

				}
			} finally {
				// Runs even if getAttributeList or the loop throws.
				repos.close();
			}

			// get the user's current groups
			Set<String> userGroups = new TreeSet<String>();

			if (user != null) {
				Set<String> groups = user.getGroups();
				if (groups != null) {
					for (String group : groups) {
						userGroups.add(repos
								.getInvariantGroupDefinition(group));
					}
				}
			}

			// Get the permitted groups for the administrator and the current
			// repository
			LinkedHashSet<String> serverGroups = new LinkedHashSet<String>();
			Map<String, String> groupMap;
			Collection<String> bannedGroups;
			
			// Maps each configured group name to whether it grants admin or helpdesk rights; used
			// for the isAdmin flag below.
			Map<String,Boolean> groupRights = getGroupRights();
			
			// A null admin means the caller is not the super user, so access is limited to groups
			// permitted to the interface user.
			if (admin == null) {
				// Not the super user, so use the repository's permitted
				// group access rights for the interface user.
				
				groupMap = RepositoryManager.getInstance().getPermittedGroups(uiUser,
						serverName);

				bannedGroups = RepositoryManager.getInstance().getBannedGroups(uiUser,
						serverName);
				
			} else {
				// The super user so given access to all groups for this
				// repository
				
				groupMap = RepositoryManager.getInstance().getDefinedGroups(serverName);
				// An empty list means the banned check below never rejects the super user.
				bannedGroups = new LinkedList<String>();
			}
			
			// LinkedHashSet keeps the key order of groupMap for the group elements.
			serverGroups.addAll(groupMap.keySet());
			
			// Membership in any banned group refuses the whole page: the error is logged and null
			// is returned.
			for (String userGroup: userGroups) {
				if (bannedGroups.contains(userGroup)) {
					logger.error("EDIT_USER_GROUP_ERROR",username,uiUser);
					return null;
				}
			}
			
			Element groupElement;
			// This one attribute array is reused on every group element the user belongs to.
			String[] member = new String[] { "member", "true" };

			// build xml for list of username's groups on the current
			// repository
			xml.addContent(section = new Element("groups"));

			// Empty names and groups without a definition are skipped. Each remaining group
			// carries its display name as content and its normalized definition as an attribute,
			// and member="true" is added when the user's normalized groups contain it.
			for (String groupname : serverGroups) {
				if (groupname.length() > 0) {
					String groupDef = groupMap.get(groupname);

					if (groupDef != null && groupDef.length() > 0) {
						groupDef = repos.getInvariantGroupDefinition(groupDef);
						section.addContent(groupElement = new Element("group", groupname));
						groupElement.addAttribute(new String[] { "definition", groupDef });

						if (userGroups.contains(groupDef)) {
							groupElement.addAttribute(member);
						}
						if (groupRights.get(groupname)==true) {
							groupElement.addAttribute(new String[] { "isAdmin", "true" });
						}
					}
				}
			}
		}

		return xml.toXML("1.0", "UTF-8");
	}

	@Override
	protected void executeGet(HttpServletRequest request,
			HttpServletResponse response, String admin, String helpdesk)
			throws IOException {
		// With no username, the server is resolved from the helpdesk name (creating a new user);
		// otherwise it is resolved from the username.
		String serverName;
		String username = getUsername(request);
		
		// A null or empty username means the server is resolved from the helpdesk name instead.
		if (username == null || username.equals("")) {
			// Then this is a request in the super helpdesk to create a new
			// user.
			serverName = getServerName(request, helpdesk);
		}
		else {
			serverName = getServerName(request, username);
		}
		
		String userid = request.getParameter("userid");
		
		ReadOnlyRepository repos = RepositoryManager.getInstance()
			.getRepositoryInstance(serverName);
		// An LDAP repository with neither a username nor a userid gets no empty form; the request
		// is redirected to browse with reason=newuser.
		if (repos != null && 
			(WriteableLDAPRepository.class.isAssignableFrom(repos.getClass())) &&
			username == null && (userid == null || "".equals(userid))) {
			
			response.sendRedirect("./browse?reset=true&repos="+ serverName+"&reason=newuser");
			return;
		}
		
		// isNew is decided before username is replaced by the typed "username" parameter, so a
		// typed name still counts as new.
		boolean isNew = (username == null);
		
		if (isNew) {
			username = request.getParameter("username");
		}

		displayEdit(request, response, 
				getRepositoryAdmin(helpdesk, serverName), username, helpdesk, serverName, 
				userid, isNew, null);
	}

	@Override
	protected void executePost(HttpServletRequest request,
			HttpServletResponse response, String admin, final String helpdesk)
			throws IOException {
		
		boolean isHelpdesk = admin == null; 
				
		if (isHelpdesk && HelpdeskPolicy.canAdministerXml()) {
			
			admin = helpdesk;
		}
		
		
		String serverName;
		String username = getUsername(request);
		
		if (username == null || username.equals("")) {
			// Then this is a request from the super helpdesk to create a new
			// user.
			serverName = getServerName(request, admin);
		}
		else {
			serverName = getServerName(request, username);
		}
		
		ReadWriteRepository repos = getRepositoryAdmin(username, serverName);
		String userList = (String) request.getSession().getAttribute("UserList");
		// Cancelling, or having no writable repository, redirects before any change is made.
		if (request.getParameter("cancel") != null || repos == null) {
			// user has cancelled editing or we can't save any changes, either way go back to
			// the list page.
			response.sendRedirect(userList);
			return;
		}
		
		String moveUser = request.getParameter("moveuser");
		
		// A move request takes precedence over saving and goes to browse with the username
		// URL-encoded.
		if (moveUser != null && !"".equals(moveUser)) {
			response.sendRedirect(
					request.getContextPath() + "/browse?reset=true&repos=" 
					+ serverName +"&reason=moveuser&user=" + URLEncoder.encode(username, "UTF8"));
			return;
		}

		boolean newUser = false;
		List<String> errors = new LinkedList<String>();
		WriteableRepositoryUser userDetails = null;
		String userid = request.getParameter("userid");
		
		if (username != null) {
			// user is updating details
			
			
			PINsafeUser userData = null;
			
			try {
				userDetails = repos.getUser(username);

				if (userDetails == null) {
					logger.error("EDIT_USER_NOT_FOUND", username);

					response.sendRedirect((String) request.getSession().getAttribute("UserList"));
					NDC.clear();
					return;
				}
				
				userData = DatabaseManager.getDatabase().getUser(username);
				if (userData != null) {
					userid = userData.getRepositoryName();
					
					Set<UserRight> rights = userData.getRights();
					
					if (isHelpdesk && (rights.contains(UserRight.ADMIN) || rights.contains(UserRight.HELPDESK))) {
						
						errors.add(
								LanguageStore.getPhrase("XML_EDIT_PERMISSIONS"));
						
						displayEdit(request, response, getRepositoryAdmin(username, null), 
								username, admin, serverName, 
								userDetails.getUserId(), false, errors);
						
						return;
					}
					
				}
			}
			finally {
				// The database record is closed on every exit from the try block, including the
				// early returns.
				if (userData != null) {
					userData.close();
				}
			}
		} else {
			// user is creating a new account
			username = request.getParameter("username");
			String container = "";
			String newUserId = username;
			
			// For LDAP the userid is a DN. For "cn=alice,ou=staff,dc=ex,dc=com", size is 4.
			// getPrefix(3) gives the container "ou=staff,dc=ex,dc=com", because LdapName indexes
			// RDNs from the right. getSuffix(3) gives "cn=alice", and the substring after '='
			// leaves "alice".
			if (repos instanceof WriteableLDAPRepository) {
				if (userid != null && !"".equals(userid)) {
					try {
						LdapName ldapUsername = new LdapName(userid);
						container = ldapUsername.getPrefix(
								ldapUsername.size() - 1).toString();
						newUserId = ldapUsername.getSuffix(
							ldapUsername.size() - 1).toString();
						
						newUserId = newUserId.substring(newUserId.indexOf('=')+1);
						
					} catch (InvalidNameException e) {
						logger.warn("LDAP_USERID_INVALID", userid);
					}
				}
				
				if ("".equals(container)) {
					container = ((WriteableLDAPRepository)repos).getUserContainer();
				}
				
			}
			else {
				// For other repositories the userid is the username and the container stays empty.
				userid = username;
			}

			boolean success = false;
			
			if (username != null && username.length() != 0) {

				// addUser returns null when the name already exists. newUser is set either way, so
				// the redisplay still treats the form as new.
				userDetails = repos.addUser(username, newUserId, container);
				newUser = true;
				if (userDetails == null) {
					// cannot save username since it already exists as a user
					// on the repository
					logger.error("XML_EDIT_DUPLICATE_USER", username);
					errors.add(LanguageStore.getPhrase("XML_EDIT_DUPLICATE_USER", username));
				}
				else {
					logger.info("LOG_USER_ADD", username);

					success = true;
					
				}

			} else {
				logger.error("XML_EDIT_NO_USERNAME");

				errors.add(LanguageStore.getPhrase("XML_EDIT_NO_USERNAME"));
			}
			
			// On failure the form is shown again with a null username, keeping the userid that was
			// submitted.
			if (!success) {
				displayEdit(request, response, repos, 
						null, admin, serverName, userid, newUser, 
						errors);
				return;
			}
		}

		// These are the OK and Apply buttons. With neither pressed, nothing is saved and success
		// stays true.
		String editOk = request.getParameter("edit-ok");
		String editApply = request.getParameter("edit-apply");

		boolean success = true;

		if (editOk != null || editApply != null) {
			Set<String> oldGroups;

			try {
				// update the attributes in the POST request on the repository
				for (String attribute : repos.getAttributeList()) {
					String oldValue = "";

					try {
						String oldValues[] = userDetails.getAttribute(
								attribute);

						if (oldValues != null && oldValues.length > 0) {
							oldValue = oldValues[0];
						}
					} catch (RepositoryException e) {
					}

					String newValue = request.getParameter(attribute);

					if (newValue != null && !oldValue.equals(newValue)) {
						try {
							if (repos.open()) {
								userDetails.setAttribute(attribute, 
										new String[] { newValue });
								logger.info(
										"LOG_USER_ATTRIBUTE_CHANGE",
										username, attribute, oldValue, newValue);
							}
						} catch (RepositoryException e) {
							logger.error(
									"USER_ATTRIBUTE_CHANGE_ERROR",username, attribute, e);
						}
					}

				}

				// The old groups are read before close, and null becomes an empty set so the audit
				// comparison below works.
				oldGroups = userDetails
						.getGroups();
				if (oldGroups == null) {
					oldGroups = new HashSet<String>();
				}
			}
			finally {
				repos.close();
			}
			// Now we need to update the group settings on the repository
			Map<String, String[]> paramMap = request
					.getParameterMap();
			Set<String> paramKeys = paramMap.keySet();

			// get server group keys
			RepositoryManager.getInstance();
			Map<String, String> groupDefs = RepositoryManager
					.getRepositoryGroups(serverName);

			// A helpdesk user may only assign the groups offered to it on the form.
			if (isHelpdesk) {
				// The TreeMap copy means retainAll trims only this map. A helpdesk caller's
				// checkboxes for groups outside the permitted set are dropped.
				groupDefs = new TreeMap<String, String>(groupDefs);
				groupDefs.keySet().retainAll(RepositoryManager.getInstance()
						.getPermittedGroups(helpdesk, serverName).keySet());
			}

			// Build a set of the group definitions from the check box
			// selections.
			HashSet<String> newGroups = new HashSet<String>();

			// Checkbox parameters are named "group.<name>", so "group.sms" resolves through
			// groupDefs.get("sms"). Names with more or fewer dots, and unknown names, are ignored.
			for (String name : paramKeys) {
				String value = getParameter(paramMap, name);

				if (value != null) {
					String[] nameParts = name.split("\\.");

					if (nameParts.length == 2 && nameParts[0].equals("group")) {
						String groupDefinition = groupDefs.get(nameParts[1]);

						if (groupDefinition != null) {
							newGroups.add(groupDefinition);
						}
					}
				}
			}
			
			// process the special group select fields
			String transportGroup = request.getParameter("transport");
			
			if (transportGroup != null && transportGroup.length() > 0) {
				String groupDefinition = groupDefs.get(transportGroup);
				
				if (groupDefinition != null) {
					newGroups.add(groupDefinition);
				}
			}
			
			String alertTransportGroup = request.getParameter("alert");
			if (alertTransportGroup != null && alertTransportGroup.length() > 0) {
				String groupDefinition = groupDefs.get(alertTransportGroup);
				
				if (groupDefinition != null) {
					newGroups.add(groupDefinition);
				}
			}

			// output audit messages for groups being added or removed
			for (String group : oldGroups) {
				if (!newGroups.contains(group)) {
					logger.info("LOG_USER_GROUP_REMOVE", username,
							group);
				}
			}

			for (String group : newGroups) {
				if (!oldGroups.contains(group)) {
					logger.info("LOG_USER_GROUP_ADD", username,
							group);
				}
			}
			
			try {
				String sDisabled = request.getParameter("disabled");
				
				// A missing or empty "disabled" enables the account. Boolean.valueOf yields true
				// only for "true", in any case.
				if (sDisabled == null || "".equals(sDisabled)) {
					
					userDetails.setDisabled(false);
				}
				else {
					
					try {
						userDetails.setDisabled(Boolean.valueOf(sDisabled).booleanValue());
					}
					catch (IllegalArgumentException iae) {
						userDetails.setDisabled(false);
					}
					
				}
			}
			catch (RepositoryException re) {
				logger.error("USER_ATTRIBUTE_CHANGE_ERROR", username,"disabled", re);
			}
			
			String resetPwd = request.getParameter("change-password");
			// The password changes only when change-password is non-empty; a missing password
			// becomes the empty string.
			if (resetPwd != null && !"".equals(resetPwd)) {
				String newPassword = request.getParameter("password");
				if (newPassword == null) {
					newPassword = "";
				}
				try {
					
					userDetails.setPassword(newPassword);
				} catch (RepositoryException re) {
					logger.error("USER_ATTRIBUTE_CHANGE_ERROR", username, "password", re);
				}
			}
			
			try {
				// Groups and the dirty flag are set before commitUser. A false result adds an
				// error without throwing, while an exception also marks failure.
				userDetails.setGroups(newGroups);
				userDetails.setDirty(true);
				


				success = repos.commitUser(userDetails);

				if (!success) {
					errors.add(LanguageStore.getPhrase("USER_EDIT_COMMIT_ERROR", username));
				}

			} catch (RepositoryException e) {
				logger.error("USER_SET_GROUPS_ERROR", e);
				errors.add(LanguageStore.getPhrase("USER_SET_GROUPS_ERROR"));
				success = false;
			}
			
			// flush runs whether or not the commit succeeded.
			repos.flush();
			
			if (success) {
				// The sync uses userid, which is the DN parameter for new LDAP users, the username
				// for other new users, and the database repository name for existing users that
				// have a record. Sync messages are added to errors.
				UserSyncJob sync = new UserSyncJob();
				
				sync.executeSingleUser(serverName, userid, errors);
			}
			
		}

		// OK with success returns to the list. A new user is redirected to its own edit page by
		// GET. Any other case, including Apply, redisplays the form with the errors.
		if (success && editOk != null) {
			// user has clicked the OK button
			response.sendRedirect(userList);
		} else if (newUser) {

			response.sendRedirect(request.getContextPath() + "/edit/" +
					URLEncoder.encode(username,"UTF8"));
		} else {
			displayEdit(request, response, repos, 
					username, admin, serverName, userid, false, errors);
		}
	}

	private Map<String,Boolean> getGroupRights() {
		Map<String,Boolean> rightsMap = new TreeMap<String,Boolean>();
		// Reads the "groups" list from the repository section. A group is marked true when either
		// its admin or helpdesk flag is set, and a later entry with the same name overwrites an
		// earlier one.
		ConfigurationList confRights = ConfigurationStore.getSection("repository").getGroup("groups").getList("groups");
		
		for (int index=0; index<confRights.length(); index++) {
			String groupName = confRights.getString(index, "name");
			Boolean isAdmin = confRights.getBoolean(index, "admin") || confRights.getBoolean(index, "helpdesk");
			rightsMap.put(groupName,isAdmin);
		}
		
		return rightsMap;
	}
	
	private String getServerName(HttpServletRequest request, String user) {
		String serverName;
		// The order is: request parameter (saved to the session), then a non-empty session value,
		// then the user's repository, then the first configured server. The result is null when no
		// server exists.
		serverName = request.getParameter(REPOSITORY_SERVER_NAME);
		
		if (serverName == null) {
			Object oServerName = request.getSession().getAttribute(REPOSITORY_SERVER_NAME);
			
			if (oServerName != null && !"".equals(oServerName.toString())) {
				serverName = oServerName.toString();
			}
			else {
				ReadOnlyRepository repSrv = RepositoryManager.getInstance().getRepositoryForUser(user);
				
				if (repSrv != null) {
					serverName = repSrv.getName();
				}
				else {
					if (RepositoryManager.getInstance().getServerCount() > 0) {
						serverName = RepositoryManager.getInstance().getServerNames().get(0);
					}
				}
			}
		}
		else {
			request.getSession().setAttribute(REPOSITORY_SERVER_NAME, serverName);
		}
		
		return serverName;
	}

	@Override
	protected boolean requiresAdmin() {
		
		// Helpdesk sessions are admitted when policy allows XML administration, and executePost
		// then applies the helpdesk limits.
		return !HelpdeskPolicy.canAdministerXml();
	}

}
