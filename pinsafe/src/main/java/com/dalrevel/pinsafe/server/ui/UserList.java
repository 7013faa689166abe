package com.dalrevel.pinsafe.server.ui;

import com.pelnotor.pid.PidConfiguration;
import com.dalrevel.pinsafe.server.audit.AuditLogger;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.policy.HelpdeskPolicy;
import com.dalrevel.pinsafe.server.policy.LoginTries;
import com.dalrevel.pinsafe.server.session.DCOnDemandSender;
import com.dalrevel.pinsafe.server.thirdparty.PinsafeThirdParty;
import com.dalrevel.pinsafe.server.thirdparty.ThirdPartyManager;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.UserProfile;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.mode.UserSyncJob;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryState;
import com.dalrevel.pinsafe.server.utility.UserFilter;
import com.dalrevel.pinsafe.utility.CaseInsensitiveStringComparator;
import com.dalrevel.pinsafe.utility.JSEncoder;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.xml.Element;
import com.dalrevel.utility.xml.EmptyElement;
import com.dalrevel.utility.xml.XmlEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Servlet to display user information to administrators.
 * 
 */
public class UserList extends InterfaceServlet {
	
    private enum UserSet { database, repository };
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(UserList.class);
	
	private static final String REPOSITORY_ALL_SERVERS = "repository_all";
	private static final String REPOSITORY_SERVER_NAME = "repository_server";
	
	/**
	 * Activates the specified user.
	 * 
	 * @param username The name of the user to activate
	 */
	private void activateUser(final String username,
			                  final String remoteAddr) {
		
		PINsafeUser user = null;
		
		try {
			user = DatabaseManager.getDatabase().getUser(username);
			if (user != null && user.getPolicyFlag(PolicyFlag.INACTIVE)) {
				user.resetLockCount();
				user.resetResetCount();
				user.setPolicyFlag(PolicyFlag.INACTIVE, false);
				user.addActivity(Activity.ACCOUNT_ACTIVATED, remoteAddr, null);
				logger.info("LOG_USER_ACTIVATED", username);
				// User is now 'activated', so send new security strings for dual username/password
				if (user.getRights().contains(UserRight.DUAL)) {
					MessageDispatcher.sendSecurityStrings(user);
				}
			}
		} finally {
			if (user != null) {
				user.close();
			}
		}
		
	}

	private boolean canSync(final String repositoryName) {
		
		final RepositoryManager repositoryManager = RepositoryManager.getInstance();
		boolean canSync;
		
		if ("*".equals(repositoryName)){
			// Can't sync all repositories at once needs to be individual
			canSync = false;
		} else {						
			canSync = repositoryManager.getServer(repositoryName) != null;
		}
		
		return canSync;
	}
	
	/**
	 * Deletes (removes) the specified user from the specified repository.
	 * 
	 * @param repository The repository to delete the user from
	 * @param username The name of the user to delete
	 */
	private void deleteUser(ReadWriteRepository repository, 
			                final String username) {
		
		if (repository != null) {
			repository.removeUser(username);
			logger.info("LOG_USER_DELETE", username);
		}
		
	}
	
	/**
	 * Create the HTML content page
	 * 
	 * @param request the HttpServletRequest
	 * @param response the HttpservletResponse
	 * @param repository the repository
	 * @param repositoryName the repository name
	 * @param repositoryID the repository ID
	 * @param username the username
	 * @param availableRepositories the available Repositories
	 * @param messages the messages
	 */
	@SuppressWarnings("unchecked")
	private void displayUsers(final HttpServletRequest request,
			                  final HttpServletResponse response,
			                  final ReadWriteRepository repository,
			                  final String repositoryName,
			                  final int repositoryID,
			                  final String username,
			                  final Map<String, Integer> availableRepositories,
			                  final List<String> messages,
			                  final boolean repositoryNotSelected) throws IOException {
		
		SortedSet<String> users = null;
		SortedMap<String, UserProfile> displayedUsers, dbUsers = null;
		Database db;
		String[] repositoryGroups = null;
		String filter;
		UserSet userSet;
		int page = 1;
		int pages, count, userCount, maxUsers, usersPerPage;
		boolean offset0;
		UserProfile.View view;
		String userGroup = null;
		final ConfigurationGroup general = ConfigurationStore.
		                                          getSection("users").
		                                            getGroup("general");
		Collection<String> bannedGroups = null;
		
		usersPerPage = (int)general.getLong("usersperpage").longValue();
		maxUsers = (int)general.getLong("maxusers").longValue();
		
		offset0 = true;
		
		final String admin = getAdmin(request);
		
		String filterType = request.getParameter("filterType");
		if (filterType == null || "".equals(filterType)) filterType = "contains";
		request.getSession(true).setAttribute("filterType", filterType);

		// Page number for display
		if (request.getParameter("page") != null) {
			try {
				page = Integer.valueOf(request.getParameter("page")).intValue();
			} catch (final NumberFormatException nfeDontCare) {
				logger.warn("INVALID_PAGE_NUMBER", nfeDontCare);
				messages.add(LanguageStore.getPhrase("INVALID_PAGE_NUMBER"));
			}
		}
		
		// Search parameters
		
		String searchField = request.getParameter("searchField");
		if (searchField == null || "".equals(searchField)) searchField = "username";
		
		final String userNameFilter;
		String search = request.getParameter("search");
		
		if (search != null && search.length() == 0) search = null;
		
		if (search != null && "username".equals(searchField)) {
			if (!filterType.equals("contains")) {
				userNameFilter = search + '%';
			} else {
				userNameFilter = '%' + search + '%';
			}	
		} else {
			userNameFilter = null;
		}
		
		// Filter
		
		filter = request.getParameter("filter");
		if (filter != null && filter.length() == 0) {
			filter = null;
		}
		
		try {
			final String viewParam = request.getParameter("view");
			if (viewParam == null || "".equals(viewParam)) {
				view = UserProfile.View.rights;
			} else {
				view = UserProfile.View.valueOf(viewParam);
			}
		} catch (final IllegalArgumentException ieaDontCare) {
			view = UserProfile.View.rights;
		}
			
		userGroup = request.getParameter("group");
		if (userGroup != null && userGroup.length() == 0) {
			userGroup = null;
		}
		
		offset0 = offset0 & userGroup == null;		
		
        if (repository == null) {
            userSet = UserSet.database;
        } else {
        	// Select the users to display
            userSet = UserSet.repository;
            final String userSetParam = request.getParameter("user_set");
            if (userSetParam != null && ! "".equals(userSetParam)) {
            	userSet = Enum.valueOf(UserSet.class, userSetParam);
            }
        }

        // Go get users
        db = DatabaseManager.getDatabase();

        count = 0;
        
        UserFilter modeFilter = UserFilter.all;      
        if (filter != null) {
            try {
               modeFilter = Enum.valueOf(UserFilter.class, filter);
            }  catch (final IllegalArgumentException ieaDontCare) {
                modeFilter = UserFilter.all;
            }
    	    offset0 = modeFilter == UserFilter.all;
        }
        
        
        final int usersOffSet = (page - 1) * usersPerPage;
        
        repositoryGroups = RepositoryManager.getRepositoryGroups(null).keySet().toArray(new String[]{});               	
		
		if (admin == null) {
			bannedGroups = RepositoryManager.getInstance().getBannedGroups(username, null);
		} else {
			bannedGroups = new LinkedList<String>();
		}    
    
		final int offset = usersOffSet;
		// If user set from database then need to get database entries otherwise don't
		final int dbOffset = userSet == UserSet.repository ? 0 : offset;     
		switch (view) {
			case rights:
				dbUsers = db.getUsersAndRights(repositoryID, userGroup, dbOffset, maxUsers - dbOffset, userNameFilter, modeFilter, bannedGroups);
				break;
			case transport:
				dbUsers = db.getUsersAndTransport(repositoryID, userGroup, dbOffset, maxUsers - dbOffset, userNameFilter, modeFilter, bannedGroups);
				break;	
			case groups:
				dbUsers = db.getUsersAndGroups(repositoryID, userGroup, dbOffset, maxUsers - dbOffset, userNameFilter, modeFilter, repositoryGroups, bannedGroups);
				break;	
			default:
				dbUsers = new TreeMap<String, UserProfile>();
				break;
		}
		
        count += dbUsers.size();

        count += dbOffset;
        if (userSet == UserSet.repository) {
            if (repository != null) {
                
         		final RepositoryState repositoryState = repository.getState();
                // Are there limitations on what groups the user can view
        		
        		if (admin == null){
        			bannedGroups = RepositoryManager.getInstance().getBannedGroups(username, repositoryName);
        		} else {
        			bannedGroups = new LinkedList<String>();
        		}
                if (repositoryState == RepositoryState.OK) {
                	
                	userCount = repository.getUserCount();

                    if (search == null) {
                    	// Get the subset (page) of users being displayed

                    	users = repository.getUsers(usersOffSet, usersPerPage, bannedGroups);
 		  
                    	count = repository.getUserCount();
        
                    	displayedUsers = getSubset(dbUsers, users, offset0);

                    } else {
                    	
                    	final boolean startsWith = "starts".equalsIgnoreCase(filterType);
                    	
                    	if ("surname".equals(searchField)){
                    		users = repository.searchUsersBySurname(search, startsWith, bannedGroups);
                    	} else {
                    		users = repository.searchUsersByUsername(search, startsWith, bannedGroups);
                    	}
                    	
                        count = users.size();
                   
                        displayedUsers = getSubset(dbUsers, users, offset, usersPerPage, offset0);
                    }
                } else {
                    messages.add(LanguageStore.getPhrase("REPOSITORY_STATE_" + repositoryState));
                    userCount = 0;
                    displayedUsers = new TreeMap<String, UserProfile>();
                }
            } else {
                userCount = 0;
                displayedUsers = new TreeMap<String, UserProfile>();
            }
        } else {
           	userCount = db == null ? 0 : db.getUserCount(repositoryID);
           	displayedUsers = getSubset(dbUsers, 0, usersPerPage);
        }
        
        pages = ((count - 1) / usersPerPage) + 1;
        
        final Hashtable<String, Object> parameters = new Hashtable<String, Object>();	
		parameters.put("page", Integer.valueOf(page));						// Pass the page
		parameters.put("pages", Integer.valueOf(pages));						// and the number of pages
		if (search == null) {
				parameters.put("search", "");						
		} else{
				parameters.put("search", search);    
        }
        
		if (filter == null) {
				parameters.put("filter", "");								// Pass any search filter
        } else {
				parameters.put("filter", filter);
        }
		parameters.put("searchField", searchField);
		
		if (repositoryName != null) {
			parameters.put("repository", repositoryName);				// Repository to use
		} else {
			parameters.put("repository", "");	
		}
		
		parameters.put("maxUsers", Integer.valueOf(maxUsers)); 		// Max users set in config
		parameters.put("usersPerPage", Integer.valueOf(usersPerPage));	// Users per page set in config
		parameters.put("filterType", filterType);					// Whether contains starts with etc
		parameters.put("userCount", Integer.valueOf(userCount));			// Count of users in the selected repository

		parameters.put("view", view.toString());
		parameters.put("xmlHelpDesk", admin == null && !HelpdeskPolicy.canAdministerXml() ? "false" : "true");
		
		parameters.put("canPurge", admin != null ? "true" : "false");
		if (userGroup != null) {
			parameters.put("userGroup", userGroup);
		} else {
			parameters.put("userGroup", "");
		}
		
		if (repository != null) {
			parameters.put("editable", "true");
		} else {
			parameters.put("editable", "");
		}
		
		parameters.put("userSet", userSet.toString());
		
		parameters.put("noReset", HelpdeskPolicy.cannotResetPin());
		
		displayXml(request,
					   response,
					   "UserAdminTemplateFile",
					   usersXml(displayedUsers,
								dbUsers,
								repositoryName,
								repositoryID,
								availableRepositories,
								repository != null,
								admin == null,
								repositoryNotSelected,
								HelpdeskPolicy.isLocal(),
								repositoryGroups),
					   parameters,
					   messages);
		
		final String returnPath = request.getContextPath()+"/users";
		String queryString = request.getQueryString();
		
		if (queryString != null) {
			queryString = returnPath+'?'+queryString;
		} else {
			queryString = returnPath;
		}
		
		request.getSession().setAttribute("UserList", queryString);
	}
	
	@Override
	protected void executeGet(final HttpServletRequest request,
			                  final HttpServletResponse response,
			                  final String realm,
			                  final String username) throws IOException {
		
		// If there's a hit on the page, really can't settle for a stale value
		updateUserCounts(request);
		
		final Map<String, Integer> availableRepositories = new HashMap<String, Integer>();
		final String repositoryName = getServerName(request,
				                                     username,
				                                     availableRepositories);
		
		PINsafeUser user;
		String repositoryForUser = repositoryName;
		if (getAdmin(request) == null) {
			user = DatabaseManager.getDatabase().getUser(username);
			if (user != null) {
				try {
					if (HelpdeskPolicy.isLocal()) {
						repositoryForUser = user.getServerName();
					}
				} finally {
					user.close();
				}
			}
		}
		
		final List<String> messages = new LinkedList<String>();
		
		final ReadWriteRepository repository = getRepositoryAdmin(username,
				                                                  repositoryForUser);
		
		displayUsers(request,
				     response,
				     repository,
				     repositoryForUser,
				     getServerID(repositoryForUser, availableRepositories),
				     username,
				     availableRepositories,
				     messages,
				     canSync(repositoryForUser));
		
	}
	
	@Override
	protected void executePost(final HttpServletRequest request,
			                   final HttpServletResponse response,
			                   final String admin,
			                   final String username) throws IOException {
		
		PINsafeUser user;		
		final List<String> messages = new LinkedList<String>();
        
        final Map<String, Integer> availableRepositories = new HashMap<String, Integer>();
        
        final String repositoryName = getServerName(request,
                                                    username,
                                                    availableRepositories);
		
		final Database database = DatabaseManager.getDatabase();
		
		String repositoryForUser = repositoryName;
		
		if (admin == null) {
			user = database.getUser(username);
			if (user != null) {
				try {
					if (HelpdeskPolicy.isLocal()) {
						repositoryForUser = user.getServerName();
					}
				} finally {
					user.close();
				}
			}
		}
		
		final ReadWriteRepository repository = getRepositoryAdmin(username,
                 repositoryForUser);
		
		final int repositoryID = getServerID(repositoryForUser, availableRepositories);
		
		if (request.getParameter("synchronise") != null) {			// Synchronise the selected repository
			logger.info("LOG_USER_SYNC", repositoryForUser);
			new UserSyncJob(repositoryForUser).execute(null, messages);
			
		} else if (request.getParameter("undelete") != null) {		// Undelete the users marked as deleted
			final int undeleted = database.undeleteMarkedUsers(repositoryID);
			logger.info("LOG_USERS_UNDELETED", Integer.valueOf(undeleted), repositoryForUser);
			
		} else if (request.getParameter("purge") != null) {			// Purge the deleted users (i.e. remove them from the swivel user database)
			final Set<String> deleted = database.getMarkedUsers(repositoryID);
			final Map<String, String> oldTransports = new HashMap<String, String>();
			for (final String oldUsername : deleted) {
				user = null;
				try {
					user = database.getUser(oldUsername);
					if (user != null) {
						final StringTuple oldTransport = user.getTransport();
						oldTransports.put(oldUsername, oldTransport == null ? "" : oldTransport.b());
					}
				} finally {
					if (user != null) {
						user.close();
					}
				}
			}
			final int purged = database.purgeMarkedUsers(repositoryID);
			final AuditLogger auditLogger = AuditLogger.getInstance();
			for (final Map.Entry<String, String> old : oldTransports.entrySet()) {
				auditLogger.auditDelete(old.getKey(), old.getValue());
			}
			for (final PinsafeThirdParty thirdParty : ThirdPartyManager.getInstance().getThirdParties().values()) {
				thirdParty.deleteUsers(repositoryForUser, deleted);
			}
			logger.info("LOG_USERS_PURGED", Integer.valueOf(purged), repositoryForUser);
			
		} else {
			
		    final Map<String, String[]> parameters = request.getParameterMap();
			for (final String key : parameters.keySet()) {
			
				if (getParameter(parameters, key) == null) continue;
				
				final int userEnd = key.lastIndexOf(".delete"); 
				final int rePurge = key.lastIndexOf(".purge"); 
				final int reSend = key.lastIndexOf(".resend"); 
				final int reUnlock = key.lastIndexOf(".unlock");
				final int rePrive = key.lastIndexOf(".reprovision");
				final int reUndelete = key.lastIndexOf(".undelete");
				final int reStrings = key.lastIndexOf(".strings");
				final int reLock = key.lastIndexOf(".lock");
				if (userEnd > 0) {
					
					if (getAdmin(request) == null && !HelpdeskPolicy.canAdministerXml()) {
						break;
					}
					
					final String targetUsername = JSEncoder.decode(key.substring(0, userEnd));
					if (getAdmin(request) == null) {
						user = null;
						try {
							user = ModeManager.getMode().getUser(targetUsername);
							if (user == null) {
								break;
							} else {
								final Set<UserRight> rights = user.getRights();
								if (rights.contains(UserRight.ADMIN) ||
								    rights.contains(UserRight.HELPDESK)) {
									break;
								}
							}
						} finally {
							if (user != null) {
								user.close();
							}
						}
					}

					deleteUser(repository, targetUsername);
					break;
				} else if (rePurge > 0) {
					
					if (getAdmin(request) == null && !HelpdeskPolicy.canAdministerXml()) {
						break;
					}
					
					final String targetUsername = JSEncoder.decode(key.substring(0, rePurge));
					if (getAdmin(request) == null) {
						user = null;
						try {
							user = ModeManager.getMode().getUser(targetUsername);
							if (user == null) {
								break;
							} else {
								final Set<UserRight> rights = user.getRights();
								if (rights.contains(UserRight.ADMIN) ||
								    rights.contains(UserRight.HELPDESK)) {
									break;
								}
							}
						} finally {
							if (user != null) {
								user.close();
							}
						}
					}

					purgeUser(targetUsername);
					break;
				} else if (reSend > 0) {
					resendUser(JSEncoder.decode(key.substring(0, reSend)));
					break;
				} else if (reUnlock > 0) {
					final String unlockUserName = JSEncoder.decode(key.substring(0, reUnlock));
					final String remoteAddress = request.getRemoteAddr();
					unlockUser(unlockUserName, remoteAddress);
					activateUser(unlockUserName, remoteAddress);
					break;
				} else if (reLock > 0) {
					final String lockUserName = JSEncoder.decode(key.substring(0, reLock));
					lockUser(lockUserName,
							 request.getRemoteAddr(),
							 admin != null);
				} else if (rePrive > 0) {
					reprovisionUser(key.substring(0, rePrive));
					break;
				} else if (reUndelete > 0) {
					undeleteUser(key.substring(0, reUndelete));
				} else if (reStrings > 0) {
					sendStrings(JSEncoder.decode(key.substring(0, reStrings)));
					break;
				}
			}
		}
		
		updateUserCounts(request);
		displayUsers(request,
				     response,
				     repository,
				     repositoryForUser,
				     repositoryID,
				     username,
				     availableRepositories,
				     messages,
				     canSync(repositoryForUser));
			
	}
	
	/**
	 * Returns the ID of the specified repository.
	 * 
	 * @param repository The name of the repository ("*" for all repositories)
	 * @param availableRepositories The map of all repository names (and related ids)
	 * @return The repository ID, 0 for all repositories or -1 if unknown
	 */
	private int getServerID(final String repository,
			final Map<String, Integer> availableRepositories) {
		
		int id;
		
		if ("*".equals(repository)) {
			// ID for all users
			id = 0;
		}  else {
			final Integer repositoryID = availableRepositories.get(repository);
			id = repositoryID == null ? -1 : repositoryID.intValue();
		}
		
		return id;
		
	}
	
	/**
	 * Retrieves the name of the repository. A parameter of "*" indicates all
	 * repositories.
	 * 
	 * @param request The request for the servlet
	 * @param username The name of the authenticated administrator
	 * @param availableRepositories The map of all repository names (and related ids)
	 * @return The name of the repository
	 */
	private String getServerName(final HttpServletRequest request,
			              final String username,
			              final Map<String, Integer> availableRepositories) {
		
		availableRepositories.putAll(DatabaseManager.getDatabase().getUsedServers());
		
		String repositoryName = null;
		
		final String parameter = request.getParameter(REPOSITORY_SERVER_NAME);
		
		final RepositoryManager repositoryManager = RepositoryManager.getInstance();
		if (parameter != null &&
		    parameter != null &&
		    !"".equals(parameter) &&
		    ("*".equals(parameter) ||
		     availableRepositories.containsKey(parameter))) {
			repositoryName = parameter;
		}
		
		if (repositoryName == null) {
			final Object attributeParameter = request.getSession().getAttribute(REPOSITORY_SERVER_NAME);
			if (attributeParameter != null && !"".equals(attributeParameter.toString())) {
				if ("*".equals(attributeParameter.toString())) {
					repositoryName = "*";
				} else if (availableRepositories.containsKey(attributeParameter.toString())) {
					repositoryName = attributeParameter.toString();
				} else {
					request.getSession().removeAttribute(REPOSITORY_SERVER_NAME);
				}
			}
		}
		
		if (repositoryName == null) {
			final ReadOnlyRepository readOnlyRepository = repositoryManager.getRepositoryForUser(username);
			if (readOnlyRepository != null) {
				repositoryName = readOnlyRepository.getName();
			} else {
				if (repositoryManager.getServerCount() > 0) {
					repositoryName = repositoryManager.getServerNames().get(0);
				}
			}
		}
		
		request.getSession().setAttribute(REPOSITORY_SERVER_NAME, repositoryName);
		
		return repositoryName;
		
	}
	
	/**
	 * Returns a subset of users (based on the specified offset and maximum count).
	 * 
	 * @param users The set of users to obtain the subset from
	 * @param offset The offset of the first user to add to the subset
	 * @param max The maximum number of users to add to the subset
	 * @return The subset of users (based on the specified offset and maximum count)
	 */
	private SortedMap<String, UserProfile> getSubset(final SortedMap<String, UserProfile> users,
			                                         final int offset,
			                                         final int max) {
		
		SortedMap<String, UserProfile> dbUsers;
		
		if (offset <= 0 && users.size() <= max) {
			dbUsers = users;
		} else {
			final List<String> usernames = new ArrayList<String>(users.keySet());
			dbUsers = new TreeMap<String, UserProfile>(new CaseInsensitiveStringComparator());
			for (int i = offset, j = 0; i < usernames.size() && j < max; i++, j++) {
				final String username = usernames.get(i);
				dbUsers.put(username, users.get(username));
			}
		}
		
		return dbUsers;
		
	}
	
	/**
	 * Returns the subset of users from the specified <code>dbUsers</code> that have usernames from the
	 * specified set of <code>usernames</code>.
	 * 
	 * @param dbUsers The user profiles to retrieve the subset from
	 * @param usernames The usernames included in the subset
	 * @param createDefault True if default (empty) UserProfile objects should be created for any usernames
	 *                      without an entry in the specified dbUsers; false otherwise
	 * @return the subset of users from the specified <code>dbUsers</code> that have usernames from the
	 *         specified set of <code>usernames</code>
	 */
	private SortedMap<String, UserProfile> getSubset(final SortedMap<String, UserProfile> dbUsers,
			                                         final Set<String> usernames,
			                                         final boolean createDefault) {
		SortedMap<String, UserProfile> subset;
		
		subset = new TreeMap<String, UserProfile>(new CaseInsensitiveStringComparator());
		for (final String username : usernames) {
			final String key = username.toLowerCase();
			if (dbUsers.containsKey(key)) {
				final UserProfile userProfile = dbUsers.get(key);
				if (userProfile != null) {
					if (!username.equals(userProfile.getName())){
						userProfile.setName(username);
					}
					subset.put(key, userProfile);
				}
			} else if (createDefault) {
				subset.put(key, new UserProfile(username));
			}
		}
		
		return subset;
		
	}
	
	/**
	 * Returns the subset of users from the specified <code>dbUsers</code> that have usernames from the
	 * specified set of <code>usernames</code> (based on the specified offset and count).
	 * 
	 * @param dbUsers The user profiles to retrieve the subset from
	 * @param usernames The usernames included in the subset
	 * @param offset The offset of the first user to add to the subset
	 * @param max The maximum number of users to add to the subset
	 * @param createDefault True if default (empty) UserProfile objects should be created for any usernames
	 *                      without an entry in the specified dbUsers; false otherwise 
	 * @return the subset of users from the specified <code>dbUsers</code> that have usernames from the
	 *         specified set of <code>usernames</code> (based on the specified offset and count)
	 */
	private SortedMap<String, UserProfile> getSubset(final SortedMap<String, UserProfile> dbUsers,
			                                         final Set<String> usernames,
			                                         final int offset,
			                                         final int max,
			                                         final boolean createDefault) {
		
		SortedMap<String, UserProfile> subset;
		final List<String> usernameList = new ArrayList<String>(usernames);
		subset = new TreeMap<String, UserProfile>(new CaseInsensitiveStringComparator());
		for (int i = offset, j = 0; i < usernameList.size() && j < max; i++, j++) {
			final String username = usernameList.get(i);
			final String key = username.toLowerCase();
			if (dbUsers.containsKey(key)) {
				final UserProfile userProfile = dbUsers.get(key);
				if (userProfile != null){
					if (!username.equals(userProfile.getName())) {
						userProfile.setName(username);
					}
					subset.put(key, userProfile);
				}
			} else if (createDefault) {
				subset.put(key, new UserProfile(username));
			}
			
		}
		
		return subset;
		
	}

	/**
	 * Locks the specified user.
	 * 
	 * @param username The name of the user
	 * @param remoteAddr The address of the remote host
	 * @param force True is the administrator wishes to lock the user regardless of whether
	 *              they have admin/helpdesk privileges; fale otherwise
	 */
	private void lockUser(final String username,
			              final String remoteAddr,
			              final boolean force) {
				
		PINsafeUser user = null;
		
		try {
			user = DatabaseManager.getDatabase().getUser(username);
			if (user == null) return;
			
			if (!force && (user.getRights().contains(UserRight.ADMIN) ||
                           user.getRights().contains(UserRight.HELPDESK))) {
				// can't lock admin user
				return;
			}
			
			if (!user.getPolicyFlag(PolicyFlag.LOCKED)) {
				user.setPolicyFlag(PolicyFlag.LOCKED, true);
				user.addActivity(Activity.ACCOUNT_LOCKED,
                                 remoteAddr,
                                 null);
				MessageDispatcher.sendAccountLocked(user);
				logger.info("LOG_USER_LOCKED", username, LanguageStore.getPhrase("LOCKED_BY_ADMIN"));
			}
			
		} finally {
			if (user != null) {
				user.close();
			}
		}
		
	}

	/**
	 * Purges the specified user from the Swivel user database.
	 * 
	 * @param username The name of the user to purge
	 */
	private void purgeUser(final String username) {

		PINsafeUser user = null;
		
		try {
			user = DatabaseManager.getDatabase().getUser(username);
			if (user != null && user.getPolicyFlag(PolicyFlag.DELETED)) {
				final StringTuple oldTransport = user.getTransport();
				final String transport = oldTransport == null ? "" : oldTransport.b();
				user.close();
				user = null;
				
				ModeManager.getMode().removeUser(username);
				
				final AuditLogger auditLogger = AuditLogger.getInstance();
				auditLogger.auditDelete(username, transport);
				logger.info("LOG_USER_DELETED", username);
			}
		} finally {
			if (user != null) {
				user.close();
			}
		}
		
	}
	
	/**
	 * Reprovisions the specified user.
	 * 
	 * @param username The name of the user to re-provision
	 */
	private void reprovisionUser(final String username) {
		
		PINsafeUser user = null;
		
		try {
			user = DatabaseManager.getDatabase().getUser(username);
			if (user != null) {
				user.reprovision();
				MessageDispatcher.sendProvisionCode(user);
				logger.info("LOG_USER_REPROVISIONED", username);
			}
		} finally {
			if (user != null) {
				user.close();
			}
		}
		
	}
	
	/**
	 * Sets and resends the credentials of the specified user.
	 * 
	 * @param username The name of the user to send the credentials to
	 */
	private void resendUser(final String username) {
		
		PINsafeUser user = null;
		
		try {
			user = DatabaseManager.getDatabase().getUser(username);
			if (user != null) {
				MessageDispatcher.setAndSendCredentials(user);
			}
		} finally {
			if (user != null) {
				user.close();
			}
		}
		
	}
	
	/**
	 * Sends the "security strings" to the specified user.
	 * 
	 * @param username The name of the user to send the strings to
	 */
	private void sendStrings(final String username) {
		
		PINsafeUser user = null;
		
		try {
			user = DatabaseManager.getDatabase().getUser(username);
			if (user != null) {
				if (MessageDispatcher.onDemandAuthentication()) {
					new DCOnDemandSender().sendOnDemandString(LocalAuth.authForUser(username).sessionStart("console", null), user);
				} else {
					MessageDispatcher.sendSecurityStrings(user, true);
				}
			}
		} finally {
			if (user != null) {
				user.close();
			}
		}
		
	}
	
	/**
	 * Removes the "deleted" flag from the specified user.
	 * 
	 * @param username The name of the user 
	 */
	private void undeleteUser(final String username) {
		
		PINsafeUser user = null;
		
		try {
			user = DatabaseManager.getDatabase().getUser(username);
			if (user != null && user.getPolicyFlag(PolicyFlag.DELETED)) {
				user.setPolicyFlag(PolicyFlag.DELETED, false);
				user.addActivity(Activity.ACCOUNT_UNDELETED);
				logger.info("LOG_USER_UNDELETED", username);
			}
		} finally {
			if (user != null) {
				user.close();
			}
		}
		
	}

	/**
	 * Unlocks the specified user. A user is deemed to be locked if the "locked" flag is set
	 * for the user or if an attempt to validate their credentials indicates that the account
	 * is locked.
	 * 
	 * @param username The name of the user to unlock
	 * @param remoteAddr The address of the remote host
	 */
	private void unlockUser(final String username,
			                final String remoteAddr) {
		
		PINsafeUser user = null;

		try {
			user = DatabaseManager.getDatabase().getUser(username);
			if (user != null) {
				
				boolean unlock = user.getPolicyFlag(PolicyFlag.LOCKED);
				
				if (!unlock) {
					unlock = !new LoginTries().getLoginTriesOK(user);
				}
				
				if (unlock) {
					user.resetLockCount();
					user.resetResetCount();
					user.setPolicyFlag(PolicyFlag.LOCKED, false);
					user.removeActivity(Activity.LOCKED_UNTIL);
					user.addActivity(Activity.ACCOUNT_UNLOCKED,
                                     remoteAddr,
                                     null);
					MessageDispatcher.sendAccountUnlocked(user);
					logger.info("LOG_USER_UNLOCKED", username);
					// User is now 'unlocked', so send new security strings for dual username/password
					if (user.getRights().contains(UserRight.DUAL)) {
						MessageDispatcher.sendSecurityStrings(user);
					}
				}
			}
		} finally {
			if (user != null) {
				user.close();
			}
		}
	
	}
	
	/**
	 * Updates the current users-per-page and maximum-users settings.
	 * 
	 * @param request The request being processed (which may contain the updated values
	 *                in request parameters)
	 */
	private void updateUserCounts(final HttpServletRequest request) {
		
		final ConfigurationGroup general = ConfigurationStore.getSection("users").
		                                           getGroup("general");
		
		final int usersPerPage = (int)general.getLong("usersperpage").longValue();
		final int maxUsers = (int)general.getLong("maxusers").longValue();
		
		// Max users
		final String sMax = request.getParameter("max_users");
		if (sMax != null && !"".equals(sMax)) {
			try {
				final int iMax = Integer.parseInt(sMax);
				if (iMax != maxUsers) {
					general.setLong("maxusers", iMax);
				}
			} catch (final NumberFormatException nfe) {
				logger.warn("SUPPLIED_MAX_USERS_INVALID", nfe);
			}
		}
		
		// Users per page
		final String sUPP = request.getParameter("users_per_page");
		if (sUPP != null && !"".equals(sUPP)) {
			try {
				final int iUsersPerPage = Integer.parseInt(sUPP);
				if (iUsersPerPage > 0 && iUsersPerPage != usersPerPage) {
					general.setLong("usersperpage", iUsersPerPage);
				}
			} catch (final NumberFormatException nfe) {
				logger.warn("INVALID_PAGE_SIZE", nfe);
			}
		}
		
	}
	
	private String usersXml(final SortedMap<String, UserProfile> dbUsers,
			final SortedMap<String, UserProfile> swivelUsers,
			final String selectedRepositoryName,
			final int selectedRepositoryID,
			final Map<String, Integer> availableServers,
			final boolean editable,
			final boolean radiusEnabled,
			final boolean requiresSync,
			final boolean onlyCurrent,
			final String[] repositoryGroups
	) {
		
		Set<String> pids = null;
		Element xml, element, subElement;
		final Element groups = new Element("groups");
		Element alertTransport, deliveryTransport, serverElement, elements;
		
		final PidConfiguration pidConfiguration = PidConfiguration.getInstance();
		if (pidConfiguration.isEnabled()) {
			pids = pidConfiguration.createPidDatabase().getUsernames();
		}
		
        final Set<String> pidLookup;
		if (pids == null) {
		    pidLookup = new HashSet<String>();
		} else {
		    pidLookup = new HashSet<String>();
		    for (final String pid : pids) {
		    	pidLookup.add(pid.toLowerCase());
		    }
		}
		
		xml = new Element("users", new String[][]{{"xmlns", "http://vendor.example/users"}});
		
		if (editable) {
			xml.addAttribute(new String[]{"editable", "true"});
		}
		
		if (ModeManager.getMode().hasRepository() && requiresSync && selectedRepositoryName != null && !"".equals(selectedRepositoryName)) {
			xml.addAttribute(new String[]{"master", "true"});
		}
		
		// Available Servers
		
		elements = new Element("servers");
		if (radiusEnabled && onlyCurrent) {
			// Only connected to a given repository here so display just that repository
			serverElement = new Element("server",
					selectedRepositoryName);
			serverElement.addAttribute(new String[]{"selected", "true"});
			elements.addContent(serverElement);
		} else {
			
 			final String[] serverNames = availableServers.keySet().toArray(new String[availableServers.size()]);
 			
 			Arrays.sort(serverNames, new Comparator<String>() {
 				
 				public int compare(final String o1, final String o2) {
 					
 					int ret;
 					
 				    if (o1 == null) {
 			    		if (o2 == null) {
 			    			ret = 0;
 			    		} else {
 			    			ret = - 1;
 			    		}
 			    	} else {
 			    		ret = o1.compareToIgnoreCase(o2);
 			    	}
 			    	
 			    	return ret;
 				
 				}
 			
 			});
 			
			for (final String currentServerName : serverNames) {
				serverElement = new Element("server", 
						currentServerName);
				serverElement.addAttribute(new String[]{"serverID", currentServerName});
				
				if (currentServerName.equals(selectedRepositoryName)) {
					serverElement.addAttribute(new String[]{"selected", "true"});
				}
				elements.addContent(serverElement);			
			}
			
			serverElement = new Element("server", "repository_all");
			serverElement.addAttribute(new String[]{"serverID", "*"});
			
			if ("*".equals(selectedRepositoryName)) {
				serverElement.addAttribute(new String[]{"selected", "true"});
			}
			elements.addContent(serverElement);
		
		}
		
		xml.addContent(elements);
		
		if (repositoryGroups != null && repositoryGroups.length > 0) {
			for (final String group : repositoryGroups) {
				subElement = new Element("group");
				subElement.addContent(group);
				groups.addContent(subElement);
			}
			xml.addContent(groups);
		}
		
		if (dbUsers.entrySet() != null) {
			
			String lowerCaseUserName;
			
			for (final UserProfile profile : dbUsers.values()) {
				
				final String username = profile.getName();
				lowerCaseUserName = username.toLowerCase();
				
				xml.addContent(element = new Element("user"));
				element.addContent(subElement = new Element("username"));
				subElement.addContent(XmlEncoder.encode(username));								// This should be a valid but encoded for XML as it occurs in XML 
				element.addContent(subElement = new Element("userid"));
				subElement.addContent(JSEncoder.encode(username));								// Username suitable for javascript
				
				if (swivelUsers.containsKey(lowerCaseUserName)) {
					element.addContent(new EmptyElement("swivel"));
				}
				
				element.addContent(subElement = new Element("rights"));
				
				if (profile.hasRight(UserRight.SINGLE)) {
					subElement.addContent(new EmptyElement("single"));
				}

				if (profile.hasRight(UserRight.DUAL)) {
					subElement.addContent(new EmptyElement("dual"));
				}
				
				if (profile.hasRight(UserRight.TELEPHONY)) {
					subElement.addContent(new EmptyElement("telephony"));
				}
				
				if (profile.hasRight(UserRight.SWIVLET)) {
					subElement.addContent(new EmptyElement("token"));
				}
            	
				if (profile.hasRight(UserRight.PINLESS)) {
					subElement.addContent(new EmptyElement("pinless"));
				}
            	
				if (profile.hasRight(UserRight.ADMIN)) {
					subElement.addContent(new EmptyElement("admin"));
				}
            	
				if (profile.hasRight(UserRight.HELPDESK)) {
					subElement.addContent(new EmptyElement("helpdesk"));
				}
				
				if (radiusEnabled && (profile.hasRight(UserRight.ADMIN)||
						         profile.hasRight(UserRight.HELPDESK))) {
					element.addAttribute(new String[]{"editable", "false"});
				} else {
					if (!radiusEnabled) {
						element.addAttribute(new String[]{"editable", "admin"});
					} else {
						if (profile.hasRight(UserRight.ADMIN)||
								   profile.hasRight(UserRight.HELPDESK)) {
							element.addAttribute(new String[]{"editable", "true"});
						} else {
							element.addAttribute(new String[]{"editable", "user"});
						}
					}
				}
				element.addContent(deliveryTransport = new Element("transport"));
				deliveryTransport.addContent(profile.getTransport());
				element.addContent(deliveryTransport = new Element("transport-destination"));
				deliveryTransport.addContent(profile.getTransportDestination());
				element.addContent(alertTransport = new Element("alert-transport"));
				alertTransport.addContent(profile.getAlertTransport());
				element.addContent(alertTransport = new Element("alert-transport-destination"));
				alertTransport.addContent(profile.getAlertTransportDestination());
				element.addContent(elements = new Element("groups"));
				for (final String repositoryGroup : repositoryGroups) {
					subElement = new Element("group");
					subElement.addAttribute(new String[]{"name", repositoryGroup});
					if (profile.memberOf(repositoryGroup)){
						subElement.addAttribute(new String[]{"member", "1"});
					}
					elements.addContent(subElement);
				}	
				if (pidLookup.contains(lowerCaseUserName)) {
					element.addContent(new EmptyElement("pid"));
				}

				if (profile.isLocked()) {
					element.addContent(new EmptyElement("locked"));
				}
				
				if (profile.isDisabled()) {
					element.addContent(new EmptyElement("disabled"));
				}
				
				if (profile.isDeleted()) {
					element.addContent(new EmptyElement("deleted"));
				}
				
				if (profile.isInactive()) {
					element.addContent(new EmptyElement("inactive"));
				}
			
			}
		}
		
		return xml.toXML("1.0", "UTF-8");
	}
	
}
