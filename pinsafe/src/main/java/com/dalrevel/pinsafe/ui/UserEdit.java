package com.dalrevel.pinsafe.ui;

import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.ReadWriteRepository;
import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.pinsafe.user.repository.RepositoryException;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.XmlEncoder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * Responsible for displaying attributes from the PINsafe database and
 * applications, changing attributes and adding a user.
 *
 *
 * @see javax.servlet.http.HttpServlet
 * @see javax.servlet.http.HttpServletRequest
 * @see javax.servlet.http.HttpServletResponse
 * @see javax.servlet.http.HttpSession
 * 
 */
public class UserEdit extends InterfaceServlet {
	/**
	 * The logger.
	 */
	private static final PINsafeLogger logger = 
		PINsafeLogger.getLogger(UserEdit.class);
        
    /**
     * The HTTP request parameter for the repository server name.
     */
    private static final String REPOSITORY_SERVER_NAME = "repository_server";

    private String serverName;

	/**
	 * Create an XML for serialisation and output as text/html.
	 *
	 * @param request
	 *            The ServletRequest object. Must be an HttpServletRequest.
	 * @param response
	 *            The ServletResponse object. Must be an HttpServletResponse.
	 * @param repository
	 *            The ReadWriteRepository object.
	 * @param username
	 *            The username.
	 * @param serverName
	 *            The name of the repository server.
	 * @throws IOException
	 *             An I/O exception is being thrown.
	 */
	private void displayEdit(
		final HttpServletRequest request,
		final HttpServletResponse response,
		final ReadWriteRepository repository,
		final String username,
		final String serverName
	) throws IOException {
		// Debug message
		logger.debugEntering(request, response);

		if (repository == null)
			// No repository is available, so return to the user list
			response.sendRedirect(
				(String) request.getSession().getAttribute("UserList")
			);

		else
            // Display the user edit page
			displayXml(
				request,
				response,
				"UserEditTemplateFile",
				editXml(repository, username, serverName),
				null,
				null
			);

		// Debug message
		logger.debugLeaving();
	}

	/**
	 * View an existing user or a new user of the application.
	 *
	 * @param request
	 *            The ServletRequest object. Must be an HttpServletRequest.
	 * @param response
	 *            The ServletResponse object. Must be an HttpServletResponse.
	 * @throws IOException
	 *             An I/O exception is being thrown.
	 */
	public void doGet(
		final HttpServletRequest request,
		final HttpServletResponse response
	) throws IOException {

        request.setCharacterEncoding("UTF8");

        NDC.push(request.getRemoteAddr());

		// Debug message
		logger.debugEntering(request, response);

		// Check for valid credentials
		final String helpDesk = getHelpDesk(request);

		if (helpDesk == null)
			// No credentials, so redirect to the welcome page
			response.sendRedirect(request.getContextPath());

		else {

            NDC.push(helpDesk);

            // Check whether an existing user is being displayed
            String username = getUsername(request);

            final String serverName;

            if (username != null && !username.equals(""))
                // Retrieve the repository server name
                serverName = resolveServerName(request, username);
            else
                serverName = resolveServerName(request, helpDesk);

			// Display the edit page
			displayEdit(
				request,
				response,
				getRepositoryAdmin(helpDesk, serverName),
				getUsername(request),
                serverName
			);
        }

		// Debug message
		logger.debugLeaving();

        NDC.clear();
    }

	/**
	 * Add a new user or update an existing user of the application.
	 *
	 * @param request
	 *            The ServletRequest object. Must be an HttpServletRequest.
	 * @param response
	 *            The ServletResponse object. Must be an HttpServletResponse.
	 * @throws IOException
	 *             An I/O exception is being thrown.
	 */
	public void doPost(
		final HttpServletRequest request,
		final HttpServletResponse response
	) throws IOException {

        request.setCharacterEncoding("UTF8");

        NDC.push(request.getRemoteAddr());

		// Debug message
		logger.debugEntering(request, response);

		// Check for valid credentials
		final String helpDesk = getHelpDesk(request);

		if (helpDesk == null)
			// No credentials, so redirect to the welcome page
			response.sendRedirect(request.getContextPath());

		else {

            NDC.push(helpDesk);

            // Check whether an existing user is being edited
            String username = getUsername(request);

            final String serverName;

            if (username != null && !username.equals(""))
                // Retrieve the repository server name
                serverName = resolveServerName(request, username);
            else
                serverName = resolveServerName(request, helpDesk);

			// Get the repository with edit access
			final ReadWriteRepository repository = getRepositoryAdmin(helpDesk, serverName);

			// Get the prior page
			final String userList =
                    (String) request.getSession().getAttribute("UserList");

			// Check for the Cancel button or no edit access
			if (
				(request.getParameter("cancel") != null)
				|| (repository == null)
			) {

				// Redirect to the user list page
				response.sendRedirect(userList);

				logger.debugLeaving();
                NDC.clear();
				return;
			}

			else {

				// Flag as to whether adding a new user
				boolean addUser = false;

				if (username == null) {
					// This is a new user

					// Get the username
					username = request.getParameter("username");

					if (username != null && username.length() > 0 && repository.addUser(username)) {
						// Add this user but return to the edit page for
						// subsequent modifications
						addUser = true;

						logger.info("LOG_USER_ADD", username);

					} else {
						// A username was not specified or could not be added
						// so redirect back to the User Edit page
						response.sendRedirect(request.getContextPath() + "/edit");

						logger.debugLeaving();
                        NDC.clear();
						return;
					}

				} else {
					// This is an existing user

					// Get the user
					PINsafeUser user = null;

					try {
						user =
							DatabaseManager.getDatabase().getUser(username);

						if (
							(user != null)
							&& (getAdmin(request) == null)
							&& (
								user.getGroups().contains(
									PINsafeUser.UserFunction.ADMIN
								)
								|| user.getGroups().contains(
									PINsafeUser.UserFunction.HELPDESK
								)
							)
						) {

							// A non-admin user is trying to modify an admin
							// or HelpDesk user so redisplay the user edit
							// page without applying changes
							displayEdit(
								request,
								response,
								getRepositoryAdmin(helpDesk, null),
								username,
                                serverName
							);

							logger.debugLeaving();
                            NDC.clear();
							return;
						}

					} finally {
						if (user != null) user.close();
					}
				}

				// Check for the Ok or Apply button

				final String ok = request.getParameter("edit-ok");
				final String apply = request.getParameter("edit-apply");

				if (ok != null || apply != null) {

                    for (final String attributeName : repository.getAttributeList()) {

                        String oldValue = "";
                        try {
                            final String values[] =
                                repository.getAttribute(username, attributeName);

                            if (values != null && values.length > 0)
                                oldValue = values[0];

                        } catch (RepositoryException e) {
                            // Ignore
                        }

                        final String newValue = request.getParameter(attributeName);
    
                        // Set the repository attributes
                        if (newValue != null && !oldValue.equals(newValue)) {
                            repository.setAttribute(username, attributeName, newValue);

                            logger.info("LOG_USER_ATTRIBUTE_CHANGE", username, oldValue, newValue);
                        }
                    }
    
                    final Set<String> userGroups = repository.getGroups(username);
                    final Set<String> agentGroups = repository.getAgents(username);

                    userGroups.removeAll(agentGroups);

                    final Map parameters = request.getParameterMap();
                    final Set names = parameters.keySet();

                    final HashSet<String> groups = new HashSet<String>();
                    final Set<String> agents = new HashSet<String>();

                    for (final Object next: names) {
                        final String name = (String) next;

                        final String value = getParameter(parameters, name);

                        if (value != null) {
                            final String[] parts = name.split("\\.");

                            if (parts.length == 2) {
                                // A group or agent membership parameter

                                if( parts[0].equals("group") ) groups.add(parts[1]);
                                else if( parts[0].equals("agent") ) agents.add(parts[1]);
                            }
                        }
                    }

                    // Add the transport and alert membership
                    String param = request.getParameter("transport");

                    if( param != null && param.length() > 0 ) groups.add(param);

                    param = request.getParameter("alert");

                    if( param != null && param.length() > 0 ) groups.add(param);

                    // Only administrators may grant groups with admin or helpdesk rights
                    if (getAdmin(request) == null) {
                        final ConfigurationList groupList = ConfigurationStore.getSection("repository").getGroup("groups").getList("groups");

                        for (int i = 0; i < groupList.length(); i++)
                            if (groupList.getBoolean(i, "admin") || groupList.getBoolean(i, "helpdesk"))
                                groups.remove(groupList.getMapString(i, "definition", serverName));
                    }

                    // Logging
                    for( String group: userGroups ) if( !groups.contains(group) )
                        logger.info("LOG_USER_GROUP_REMOVE", username, group);

                    for( String group: groups ) if( !userGroups.contains(group) )
                        logger.info("LOG_USER_GROUP_ADD", username, group);

                    for( String group: agentGroups ) if( !agents.contains(group) )
                        logger.info("LOG_AGENT_GROUP_REMOVE", username, group);

                    for( String group: agents ) if( !agentGroups.contains(group) )
                        logger.info("LOG_AGENT_GROUP_ADD", username, group);

                    // Update the user and agent groups
                    repository.setGroups(username, groups);
                    repository.setAgents(username, agents);

					// Flush any changes
					repository.flush();
				}

				if (ok != null) {
					// Return to the user list page

					response.sendRedirect(userList);

				} else if (addUser) {
					// Return to the user attributes page

					response.sendRedirect(
						request.getContextPath()
						+ "/edit/"
						+ URLEncoder.encode(username, "UTF8")
					);

				} else
					// Redisplay the user edit page
					displayEdit(
						request,
						response,
						repository,
						username,
                        serverName
					);
			}
		}

		// Debug message
		logger.debugLeaving();

        NDC.clear();
	}

	/**
	 * Create an XML user document.
	 *
	 * @param repository
	 *            The ReadWriteRepository object.
	 * @param username
	 *            The username.
	 * @param serverName
	 *            The name of the repository server.
	 * @return The user document.
	 */
	private String editXml(
		final ReadWriteRepository repository,
		final String username,
        final String serverName
	) {
		// Debug message
		logger.debugEntering(repository, username);

		// Create the user edit element
		final Element element = new Element(
			"user-edit",
			new String[][]
				{{"xmlns", "http://dalrevel.com/user-edit"}}
		);

		if (username != null)
			// Create the user element
			element.addContent(new Element("username", XmlEncoder.encode(username)));

		if (repository != null) {
			// Create the attributes element
			Element attributesElement;

			element.addContent(attributesElement = new Element("attributes"));

			for (final String attributeName : repository.getAttributeList()) {
				// Create the attribute element
				Element attributeElement;

				attributesElement.addContent(
					attributeElement = new Element(attributeName)
				);

				if (username != null) {
    				try {
                        final String[] attribute =
                            repository.getAttribute(username, attributeName);

                        // Add the attribute value if it exists
                        if (attribute != null && attribute.length > 0) 
                            attributeElement.addContent(XmlEncoder.encode(attribute[0]));

                    } catch (RepositoryException e) {
                        // Ignore missing attributes
                    }
				}
			}

			// Create the groups element
			Element groupsElement;

			// The set of user groups
			final Set groups;

			if (username != null) groups = repository.getGroups(username);
			else groups = new HashSet(0);

			// Create the set of group keys
			final LinkedHashSet<String> groupKeys = new LinkedHashSet<String>();
			final Map repositoryGroups = RepositoryManager.getRepositoryGroups(serverName);

			groupKeys.addAll(repositoryGroups.keySet());

			element.addContent(groupsElement = new Element("groups"));

			final String[] memberAttribute = new String[] {"member", "true"};

			for (final String key: groupKeys) {
				// Create the group element
				Element groupElement;

				if (key.length() > 0) {
					final String attribute = (String) repositoryGroups.get(key);

					if (attribute != null && attribute.length() > 0) {
						// Create the group element
						groupsElement.addContent(
							groupElement = new Element(
								"group",
								XmlEncoder.encode(key)
							)
						);

						// Add the definition attribute
						groupElement.addAttribute(
							new String[]
								{"definition", XmlEncoder.encode(attribute)}
						);

						// Add the membership attribute if the user is a member
						// of this group
						if (groups.contains(attribute))
							groupElement.addAttribute(memberAttribute);
                    }
                }
            }
		}

		final String xml = element.toXML("1.0", "UTF-8");

		logger.debugLeaving(xml);

		return xml;
    }

    private void getServerName(final HttpServletRequest request,
                               final String userName) {
        // Retrieve the repository server name
        serverName = resolveServerName(request, userName);
    }

    private String resolveServerName(final HttpServletRequest request,
                                     final String userName) {
        // Retrieve the repository server name

        String serverName = request.getParameter(REPOSITORY_SERVER_NAME);
        if (serverName == null) {
            // No request parameter so check the current session

            final Object attribute =
                request.getSession().getAttribute(REPOSITORY_SERVER_NAME);

            if (attribute == null || "".equals(attribute.toString())) {
                // Retrieve the repository server for this user

                final RepositoryManager manager =
                    RepositoryManager.getInstance();

                RepositoryServer server =
                    manager.getServerForUser(userName);

                if (server != null)
                    // Get the current user's repository server
                    serverName = server.getServerName();

                else if (manager.getServerCount() > 0)
                    // The user doesn't exist so show the first repository
                    serverName = (String) manager.getServerNames().get(0);

            } else
                // Use the current session
                serverName = attribute.toString();

        } else
            // Cache the repository server name in a session
            request.getSession().setAttribute(
                REPOSITORY_SERVER_NAME,
                serverName
            );

        return serverName;
    }
}
