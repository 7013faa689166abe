/*
 * Quartz job that copies users from configured repository servers into the user database and
 * deletes stored users the repository no longer returns. A run resolves a server and takes a
 * per-server running flag in a static map. It then collects group members into a UserInfoMap,
 * merges each group's rights, and passes every user through syncSingleUser, which creates or
 * updates records and removes each matched name from the set of stored names. What that set still
 * holds afterwards is deleted, unless a repository error occurred, and third parties are then
 * updated. Instance fields such as repository, server and attrMap are rewritten by every run, and
 * registerConfiguration must have run first.
 */
package com.dalrevel.pinsafe.server.user.mode;

import com.dalrevel.pinsafe.server.audit.AuditLogger;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.UserTransportFacade;
import com.dalrevel.pinsafe.server.license.LicenseStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.policy.AlwaysUsePinForSingleChannel;
import com.dalrevel.pinsafe.server.thirdparty.PinsafeThirdParty;
import com.dalrevel.pinsafe.server.thirdparty.ThirdPartyManager;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.GroupRightsService;
import com.dalrevel.pinsafe.server.user.LDAPRepository;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.server.user.repository.RepositoryState;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.tuple.Tuple;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * execute and executeSingleUser both write repository, server, attrMap and the import flags. A
 * second call running at the same time on one instance therefore overwrites the state of the
 * first.
 */
public class UserSyncJob implements Job
{
	/**
	 * Holds what the repository says about one user during a run: the name as the repository
	 * returned it, every configured group it was found in, and the union of those groups' rights.
	 */
	private static class UserInfo
	{
		private final String reposname;
		private final Set<String> groups = new HashSet<String>();
		/**
		 * Starts empty and only grows through addAllRights. Nothing in this class removes a right.
		 */
		private final Set<UserRight> rights = EnumSet.noneOf(UserRight.class);

		public UserInfo(String name)
		{
			this.reposname = name;
		}

		/**
		 * A null or empty group is not recorded. This lets executeSingleUser create an entry with
		 * no group and add groups one by one afterwards.
		 */
		public UserInfo(String name, String group)
		{
			this(name);
			if(group != null && !"".equals(group))
			{
				groups.add(group);
			}
		}

		/**
		 * Adds rather than replaces, so a user in two groups ends with the union of both groups'
		 * rights. A null set makes addAll throw NullPointerException.
		 */
		public void addAllRights(final Set<UserRight> rightsList)
		{
			this.rights.addAll(rightsList);
		}

		public void addGroup(String group)
		{
			groups.add(group);
		}

		public Set<String> getGroups()
		{
			return groups;
		}

		public String getReposName()
		{
			return reposname;
		}

		public Set<UserRight> getRights()
		{
			return rights;
		}
	}

	/**
	 * Users keyed by name, lowercased when the database is not case sensitive, so 'Bob' and 'bob'
	 * share one entry. That entry keeps the spelling that was added first.
	 */
	private class UserInfoMap implements Iterable<UserInfo>
	{
		private final Map<String, UserInfo> users = new HashMap<String, UserInfo>();
		private final boolean caseSensitive;

		public UserInfoMap(boolean caseSensitive)
		{
			this.caseSensitive = caseSensitive;
		}

		/**
		 * If the key is already present, the existing entry is returned unchanged and group is
		 * ignored. Callers that need the group recorded must call addGroup themselves, as addUsers
		 * does.
		 */
		public UserInfo add(String name, String group)
		{
			if(contains(name))
			{
				return get(name);
			}

			UserInfo ui = new UserInfo(name, group);
			users.put(getKey(name), ui);
			return ui;
		}

		public boolean contains(String name)
		{
			return users.containsKey(getKey(name));
		}

		public int count()
		{
			return users.size();
		}

		public UserInfo get(String name)
		{
			return users.get(getKey(name));
		}

		/**
		 * Null maps to the empty string. Example: with caseSensitive false, 'Alice' and 'ALICE'
		 * both give 'alice'. The outer class also uses this key for namesMap, and
		 * iterateThirdParties rebuilds the same key by hand when it looks names up.
		 */
		private String getKey(String name)
		{
			return (name == null) ? "" : (caseSensitive ? name : name.toLowerCase());
		}

		@Override
		public Iterator<UserInfo> iterator()
		{
			// Iteration follows HashMap order, not the order in which users were added.
			return users.values().iterator();
		}

		public UserInfo remove(String name)
		{
			return users.remove(getKey(name));
		}
	}

	/**
	 * Counts users against the licence for one run. userCount starts at the total the mode reports
	 * and grows by one for each new user; syncError records that a RepositoryException occurred.
	 */
	private class SyncState
	{
		private final int maxUserCount;
		private int userCount;
		private boolean syncError;

		public SyncState(int initialUserCount, int maxUserCount)
		{
			this.maxUserCount = maxUserCount;
			userCount = initialUserCount;
			syncError = false;
		}

		public int getUserCount()
		{
			return userCount;
		}

		public void incUserCount()
		{
			userCount++;
		}

		/**
		 * The comparison is strictly greater. With 10 licensed and 10 existing users, the first
		 * new user makes the count 11, so the limit is violated and that user is not created. The
		 * count never falls, so every later new user in the run is refused too.
		 */
		public boolean isViolated()
		{
			return (userCount > this.maxUserCount);
		}

		public boolean isSyncError()
		{
			return syncError;
		}

		public void setSyncError()
		{
			this.syncError = true;
		}

		/**
		 * The first element is the error flag and the second is the licence violation.
		 * executeServer uses the first to skip deletions and the second to report the licence
		 * error.
		 */
		public Tuple<Boolean, Boolean> getErrorState()
		{
			return new Tuple<Boolean, Boolean>(syncError, isViolated());
		}
	}

	/**
	 * Snapshot of repository and configuration settings for one run. Its constructor reads the
	 * outer repository field and the static config groups, so it must be built after repository is
	 * assigned and after registerConfiguration.
	 */
	private class SyncConfig
	{
		private final AuditLogger auditLogger;
		private final boolean ignoreNameChange;
		private final boolean markAsDeleted;
		private final boolean allowChangeRepos;
		private final boolean importInitialCredentials;
		private final boolean writeable;

		private final SimpleDateFormat format;
		private final Date today;
		private final String expiryDateAttr;

		public SyncConfig()
		{
			this.auditLogger = AuditLogger.getInstance();
			this.ignoreNameChange = repository.isIgnoreNameChange();
			this.markAsDeleted = repository.isMarkAsDeleted();
			this.allowChangeRepos = serversGroup.getBoolean("reposchangeable");
			this.importInitialCredentials = policyGroup.getBoolean("createcredentials");
			// Only a ReadWriteRepository supplies an expiry attribute. For any other repository
			// the date fields stay null and checkExpired always returns false.
			this.writeable = (repository instanceof ReadWriteRepository);

			if (isWriteable())
			{
				this.expiryDateAttr = ((ReadWriteRepository)repository).getExpiryDateAttribute();
				// Expiry values are parsed as a two-digit day, a two-digit month and a four-digit
				// year, separated by hyphens.
				this.format = new SimpleDateFormat("dd-MM-yyyy");
				this.today = Utility.today();
			}
			else
			{
				this.expiryDateAttr = null;
				this.format = null;
				this.today = null;
			}
		}

		public boolean isWriteable()
		{
			return writeable;
		}

		public AuditLogger getAuditLogger()
		{
			return auditLogger;
		}

		public boolean isIgnoreNameChange()
		{
			return ignoreNameChange;
		}

		public boolean isMarkAsDeleted()
		{
			return markAsDeleted;
		}

		public boolean isAllowChangeRepos()
		{
			return allowChangeRepos;
		}

		public boolean isImportInitialCredentials()
		{
			return importInitialCredentials;
		}

		/**
		 * Only the first value of the expiry attribute counts, and it must parse with format and
		 * fall strictly before today. A missing, null, empty or unparseable value counts as not
		 * expired.
		 */
		public boolean checkExpired(Map<String, String[]> userAttrs)
		{
			// If the repository is writeable check the expiry date
			boolean expired = false;
			if (isWriteable() && userAttrs != null && userAttrs.containsKey(expiryDateAttr))
			{
				String[] date = userAttrs.get(expiryDateAttr);
				if (date != null && date.length > 0 && date[0] != null && !"".equals(date[0]))
				{
					try
					{
						Date expires = format.parse(date[0]);
						if (expires.before(today))
						{
							expired = true;
						}
					}
					catch (ParseException x)
					{
						// Incorrectly formatted, do nothing
					}
				}
			}

			return expired;
		}
	}

	/**
	 * Clears the flag set by startSync. Both methods are synchronized on the class, so a
	 * check-and-set for one server cannot interleave with a release.
	 */
	private static synchronized void endSync(String serverName)
	{
		if(serverName != null && !"".equals(serverName))
		{
			reposSyncMap.put(serverName, Boolean.FALSE);
		}
	}

	/**
	 * Must run before any sync, because SyncConfig and syncSingleUser read policyGroup and
	 * serversGroup, which stay null until they are set here. Registers the three general policy
	 * booleans with their defaults; createcredentials defaults to true.
	 */
	public static void registerConfiguration()
	{
		policyGroup = ConfigurationStore.getSection("policy").registerGroup("general");
		policyGroup.registerBoolean("createcredentials", true);
		policyGroup.registerBoolean("sendprovisioncode", false);
		policyGroup.registerBoolean("showbulkprovision", false);

		serversGroup = ConfigurationStore.getSection("repository").registerGroup("servers");
	}

	/**
	 * Marks the server as running and returns true only when no run for that name holds the flag;
	 * a null or empty name is refused. The flag is per server name and shared by all instances.
	 * Jobs for different servers can run in parallel, but a second job for the same server is
	 * turned away.
	 */
	private static synchronized boolean startSync(String serverName)
	{
		if(serverName == null || "".equals(serverName))
		{
			return false;
		}

		Boolean syncRunning = reposSyncMap.get(serverName);
		if(syncRunning != null && syncRunning.booleanValue())
		{
			return false;
		}
		else
		{
			reposSyncMap.put(serverName, Boolean.TRUE);
			return true;
		}
	}

	/**
	 * When set, the next executeServer run only logs how many stored users would be deleted,
	 * without deleting them or updating third parties, and then resets this flag.
	 */
	private boolean showDeletedUserCountOnly = false;
	/**
	 * Number of stored users for the server at the start of the last executeServer run.
	 */
	private int existingUserCount = 0;
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(UserSyncJob.class);
	/**
	 * Per-server running flags keyed by server name. They are read and written only inside
	 * startSync and endSync.
	 */
	private static final Map<String, Boolean> reposSyncMap = new HashMap<String, Boolean>();
	private static ConfigurationGroup policyGroup;
	private static ConfigurationGroup serversGroup;
	/**
	 * Copied from the repository at the start of executeServer. When true, each user's repository
	 * disable state is mirrored onto the DISABLED flag.
	 */
	private boolean importDisabledState;
	/**
	 * When false, syncSingleUser skips users disabled in the repository entirely: they are neither
	 * created nor updated.
	 */
	private boolean importDisabledUsers;
	private ReadOnlyRepository repository;
	/**
	 * Target server; null makes execute sync every server. Overwritten whenever execute or
	 * executeSingleUser resolves a server by name.
	 */
	private RepositoryServer server;
	/**
	 * Maps each repository attribute name to the stored attribute names it feeds. Reloaded for the
	 * server at the start of each run and read by setAttributesOnUser.
	 */
	private Map<String, String[]> attrMap;

	/**
	 * With no server chosen, a call to execute whose context names no server syncs all servers.
	 */
	public UserSyncJob()
	{
		server = null;
		attrMap = new TreeMap<String, String[]>();
	}

	/**
	 * A name the manager does not know leaves server null, and execute then syncs all servers.
	 */
	public UserSyncJob(String serverName)
	{
		setup(serverName);
	}

	/**
	 * Adds each member of one group to swivelUsers, skipping null and empty names. A name already
	 * present under the same key and spelled identically only gains the group. A name matching an
	 * existing key but spelled differently is logged as a duplicate and dropped. Example: with a
	 * case-insensitive database, 'Bob' and then 'bob' leave one entry 'Bob', and 'bob' is
	 * reported.
	 */
	private void addUsers(UserInfoMap swivelUsers, Set<String> groupMembers, String groupName, Set<String> existingUsers) throws RepositoryException
	{
		for(String user : groupMembers)
		{
			if(user == null || "".equals(user)) continue;

			// If the user has been added already (e.g. exists in multiple groups) then add the new group
			// name to its list and continue to the next
			if(swivelUsers.contains(user))
			{
				UserInfo userInfo = swivelUsers.get(user);
				if(userInfo.getReposName().equals(user))
				{
					userInfo.addGroup(groupName);
					continue;
				}
				else
				{
					logger.error("USER_SYNC_DUPLICATE_USER", user);
					continue;
				}
			}

			swivelUsers.add(user, groupName);
		}
	}

	/**
	 * Brings an existing user's record in line with the repository. It undeletes the user,
	 * replaces rights and group membership with what this run collected, imports credentials, and
	 * sets or clears DISABLED. When importDisabledState is false, any DISABLED flag is cleared,
	 * whatever set it.
	 */
	private void checkGroups(UserInfo user, PINsafeUser userData, Set<String> transportGroups, Set<String> alertGroups, Map<String, String[]> attributes) throws RepositoryException
	{
		// Make sure he isn't deleted
		if(userData.getPolicyFlag(PolicyFlag.DELETED))
		{
			userData.setPolicyFlag(PolicyFlag.DELETED, false);
			userData.addActivity(Activity.ACCOUNT_UNDELETED);
		}

		// Change the groups that he's in
		Set<UserRight> rights = user.getRights();
		userData.setRights(rights);
		final Set<String> userGroups = user.getGroups();
		setGroupMembership(userData, userGroups);
		// A user whose rights need no PIN is pinless, and importCredentials then leaves the PIN
		// alone.
		boolean pinless = !AlwaysUsePinForSingleChannel.userNeedsAPin(rights);

		String reposName = user.getReposName();

		// Now check on any credentials
		importCredentials(userData, attributes, pinless);

		// Now check if he's disabled
		if(importDisabledState)
		{
			if(repository.isDisabled(reposName))
			{
				if(!userData.getPolicyFlag(PolicyFlag.DISABLED))
				{
					userData.setPolicyFlag(PolicyFlag.DISABLED, true);
					userData.addActivity(Activity.ACCOUNT_DISABLED);
					logger.info("LOG_USER_DISABLED_REPOS", reposName);
				}
			}
			else
			{
				if(userData.getPolicyFlag(PolicyFlag.DISABLED))
				{
					userData.setPolicyFlag(PolicyFlag.DISABLED, false);
					userData.addActivity(Activity.ACCOUNT_ENABLED);
					logger.info("LOG_USER_ENABLED_REPOS", reposName);
				}
			}
		}
		else
		{
			if(userData.getPolicyFlag(PolicyFlag.DISABLED))
			{
				userData.setPolicyFlag(PolicyFlag.DISABLED, false);
				userData.addActivity(Activity.ACCOUNT_ENABLED);
				logger.info("LOG_USER_ENABLED_REPOS", reposName);
			}
		}

	}

	/**
	 * Looks up the repository that owns the user, which may differ from the one being synced. Only
	 * for a writeable repository with dirty checking enabled does it clear the dirty mark and
	 * commit. A user that repository cannot find is left alone.
	 */
	private void clearDirtyFlagOnUser(String user) throws RepositoryException
	{
		RepositoryManager repMgr = RepositoryManager.getInstance();
		ReadOnlyRepository repositoryForUser = repMgr.getRepositoryForUser(user);
		if (repositoryForUser instanceof ReadWriteRepository)
		{
			ReadWriteRepository writeableRepositoryForUser = (ReadWriteRepository) repositoryForUser;
			if(writeableRepositoryForUser.checkForDirty())
			{
				WriteableRepositoryUser userDetails = null;
				userDetails = writeableRepositoryForUser.getUser(user);
				if(userDetails!=null)
				{
					userDetails.setDirty(false);
					writeableRepositoryForUser.commitUser(userDetails);
				}
			}
		}
	}

	/**
	 * Quartz entry point. The error list built here is discarded, so failures show only in the
	 * log.
	 */
	public void execute(JobExecutionContext context)
	{
		List<String> errors = new LinkedList<String>();
		execute(context, errors);
	}

	/**
	 * Picks the server in this order: the SERVER_NAME job data entry, then the job name after the
	 * 'USER_SYNC.' prefix (a job named 'USER_SYNC.main' syncs 'main'), then the server given at
	 * construction, or every server when none was given. A name resolved here also replaces the
	 * server field, and later calls reuse it.
	 */
	public void execute(JobExecutionContext context, List<String> errors)
	{
		String serverName = null;
		if(context != null)
		{
			serverName = context.getMergedJobDataMap().getString("SERVER_NAME");
			if(serverName == null)
			{
				String jobName = context.getJobDetail().getName();
				String prefix = "USER_SYNC.";
				if(jobName.startsWith(prefix))
				{
					serverName = jobName.substring(prefix.length());
				}
			}
		}
		if(serverName != null)
		{
			server = RepositoryManager.getInstance().getServer(serverName);
			if(server == null)
			{
				logger.error("USER_SYNC_INVALID_SERVER", serverName);
				errors.add(LanguageStore.getPhrase("USER_SYNC_INVALID_SERVER", serverName));
			}
			else
			{
				executeServer(server, errors);
			}
		}
		else if(server == null)
		{
			// Servers run one after another and share the same error list.
			for(RepositoryServer repos : RepositoryManager.getInstance().getServers())
			{
				executeServer(repos, errors);
			}
		}
		else
		{
			executeServer(server, errors);
		}
	}

	/**
	 * Syncs one server. The checks before startSync return without touching the running flag. Once
	 * the flag is taken, the finally block always releases it, including on the early return when
	 * stored users cannot be read.
	 */
	private void executeServer(RepositoryServer repositoryServer, List<String> errors)
	{
		if(repositoryServer == null)
		{
			logger.error("USER_SYNC_NO_SERVER");
			errors.add(LanguageStore.getPhrase("USER_SYNC_NO_SERVER"));
			return;
		}

		String serverName = repositoryServer.getServerName();
		if(serverName == null || "".equals(serverName))
		{
			logger.error("USER_SYNC_NO_SERVER");
			errors.add(LanguageStore.getPhrase("USER_SYNC_NO_SERVER"));
			return;
		}

		int serverID = repositoryServer.getServerID();
		// serverID was read before the reload. An unloaded server with a positive ID is reloaded
		// and synced; a server whose ID is zero or less is reloaded, but this run still stops.
		if(!repositoryServer.isLoaded() || serverID <= 0)
		{
			repositoryServer.reloadRepository(errors);
			if(serverID <= 0)
			{
				logger.error("USER_SYNC_INVALID_SERVER", serverName);
				return;
			}
		}

		Mode mode = ModeManager.getMode();
		// A mode without a repository has nothing to sync, and this returns without adding an
		// error.
		if(!mode.hasRepository()) return;

		Database database = DatabaseManager.getDatabase();
		// A missing or read-only database cannot take changes, so the run stops before any
		// repository work.
		if(database == null || database.isReadOnly())
		{
			errors.add(LanguageStore.getPhrase("USER_SYNC_DATABASE_ERROR"));
			return;
		}

		repository = repositoryServer.getRepository();
		if(repository == null)
		{
			errors.add(LanguageStore.getPhrase("USER_SYNC_REPOSITORY_ERROR", repositoryServer.getServerName()));
			logger.error("USER_SYNC_NO_REPOSITORY", repositoryServer.getServerName());
			return;
		}
		if(repository.getState() != RepositoryState.OK)
		{
			errors.add(LanguageStore.getPhrase(repository.getState().getError(), repositoryServer.getServerName()));
			logger.error(repository.getState().getError(), repositoryServer.getServerName());
			return;
		}

		// Another run for this server name, from any instance, still holds the flag.
		if(!startSync(serverName))
		{
			logger.warn("USER_SYNC_RUNNING", serverName);
			errors.add(LanguageStore.getPhrase("USER_SYNC_RUNNING", serverName));
			return;
		}

		try
		{
			logger.info("LOG_USER_SYNC_STARTED", serverName);

			attrMap = RepositoryManager.getInstance().getAttributesForRepository(serverName);
			importDisabledState = repository.isImportDisabledState();
			importDisabledUsers = repository.isImportDisabledUsers();

			// Names currently stored for this server. syncSingleUser removes each name it matches,
			// so after the pass this set holds only users the repository no longer returns. It
			// then becomes the deletion list.
			Set<String> existingUsers = database.getUsers(serverID);
			if(existingUsers == null)
			{
				logger.error("LOG_PINSAFE_DATA_ERROR", serverName);
				errors.add(LanguageStore.getPhrase("LOG_PINSAFE_DATA_ERROR", serverName));
				return;
			}
			existingUserCount = existingUsers.size();
			setExistingUserCount(existingUserCount);
			Map<String, String> repositoryGroups = repositoryServer.getRepositoryGroups();

			// Map of all users in the repository
			UserInfoMap allUsers = new UserInfoMap(database.isCaseSensitive());
			Map<String, Set<UserRight>> groupUserRightsSetMap = new HashMap<String, Set<UserRight>>();
			try
			{
				logger.info("USER_SYNC_GET_GROUP_MEMBERS", serverName);
				getUsersAndRights(repositoryGroups, allUsers, groupUserRightsSetMap, serverName, errors, existingUsers);
				// Must follow getUsersAndRights, which fills both the users' groups and the rights
				// map merged here.
				setRightsOnUsersAccordingToGroupMembership(allUsers, groupUserRightsSetMap);

				// Map of repository names and their Swivel name
				Hashtable<String, String> usernamesRepositoryNamesMap = new Hashtable<String, String>();

				// List of deleted users
				Set<String> deletedUsers = new HashSet<String>();

				// Now iterate over the users
				PinsafeTransportManager transportMgr = PinsafeTransportManager.getInstance();
				Set<String> alertGroups = transportMgr.getAlertGroups();
				Set<String> transportGroups = transportMgr.getTransportGroups();
				String nameOfUserAttrInRepo = repository.getUserAttribute();
				String[] attrNamesInRepo = getUserAttributeNames(serverName);

				// Iterate through the existing users
				logger.info("LOG_PROCESSING_EXISTING_USERS", serverName);
				// Every collected user is processed with one shared SyncState, so the licence
				// count and error flag cover the whole run.
				Tuple<Boolean, Boolean> problems = iterateRepositoryUsers(mode, allUsers, usernamesRepositoryNamesMap, nameOfUserAttrInRepo, attrNamesInRepo, transportGroups, alertGroups, existingUsers, deletedUsers, errors);

				if(problems.b().booleanValue())
				{
					errors.add(LanguageStore.getPhrase("LOG_LICENSE_USER_VIOLATION"));
				}
				if(!showDeletedUserCountOnly)
				{
					// If there were no problems then we can process the deleted users
					if(!problems.a().booleanValue())
					{
						// Deletions run only when no repository error interrupted a user. An
						// interrupted user may never have been removed from existingUsers and
						// would otherwise be deleted. A licence violation alone does not block
						// deletions.
						logger.info("LOG_PROCESSING_DELETED_USERS", serverName);
						// Gathered so that third parties can drop the deleted users too.
						deletedUsers.addAll(existingUsers);
						iterateHitList(mode, existingUsers);
					}

					// And update any third parties
					logger.info("LOG_PROCESSING_THIRD_PARTIES", serverName);
					// Runs even when the deletion phase was skipped because of a repository error.
					iterateThirdParties(repositoryGroups, usernamesRepositoryNamesMap, deletedUsers, serverName);

					logger.info("LOG_USER_SYNC_FINISHED", serverName);
				}
				else
				{
					// Count-only mode: existingUsers at this point lists the users a full run
					// would delete. Resetting the flag makes the next run delete normally.
					logger.info("The number of users to delete is:" + existingUsers.size());
					logger.info("The number of current users is: " + getExistingUserCount());
					showDeletedUserCountOnly = false;
				}
			}
			catch(RepositoryException x)
			{
				// A RepositoryException from group collection, such as the socket or timeout
				// failures thrown by getUsersAndRights, or from the third-party update, abandons
				// the rest of the run.
				logger.info("LOG_USER_SYNC_ABANDONED", serverName);
				errors.add(LanguageStore.getPhrase("LOG_USER_SYNC_ABANDONED", serverName));
			}
		}
		finally
		{
			endSync(serverName);
		}
	}

	/**
	 * Syncs one named user from one server. It takes no running flag and deletes no one. Groups
	 * come from the user's own repository memberships, translated through the configured group
	 * definitions, rather than from group member lists. Each matching group's rights are merged
	 * straight into the entry. A null reposName leaves the server field in use.
	 */
	public void executeSingleUser(String reposName, String username, List<String> errors)
	{
		if(reposName != null)
		{
			server = RepositoryManager.getInstance().getServer(reposName);
			if(server == null)
			{
				logger.error("USER_SYNC_INVALID_SERVER", reposName);
				errors.add(LanguageStore.getPhrase("USER_SYNC_INVALID_SERVER", reposName));
				return;
			}
		}
		if(server == null)
		{
			logger.error("USER_SYNC_NO_SERVER");
			errors.add(LanguageStore.getPhrase("USER_SYNC_NO_SERVER"));
			return;
		}
		String serverName = server.getServerName();
		if(serverName == null || "".equals(serverName))
		{
			logger.error("USER_SYNC_NO_SERVER");
			errors.add(LanguageStore.getPhrase("USER_SYNC_NO_SERVER"));
			return;
		}

		int serverID = server.getServerID();
		if(!server.isLoaded() || serverID <= 0)
		{
			server.reloadRepository(errors);
			if(serverID <= 0)
			{
				logger.error("USER_SYNC_INVALID_SERVER", serverName);
				return;
			}
		}

		// don't synchronise if there is no repository
		Mode mode = ModeManager.getMode();
		if(!mode.hasRepository()) return;

		Database database = DatabaseManager.getDatabase();
		if(database == null || database.isReadOnly())
		{
			errors.add(LanguageStore.getPhrase("USER_SYNC_DATABASE_ERROR"));
			return;
		}

		repository = server.getRepository();
		if(repository == null)
		{
			errors.add(LanguageStore.getPhrase("USER_SYNC_REPOSITORY_ERROR", server.getServerName()));
			logger.error("USER_SYNC_NO_REPOSITORY", server.getServerName());
			return;
		}
		if(repository.getState() != RepositoryState.OK)
		{
			errors.add(LanguageStore.getPhrase(repository.getState().getError(), server.getServerName()));
			logger.error(repository.getState().getError(), server.getServerName());
			return;
		}

		attrMap = RepositoryManager.getInstance().getAttributesForRepository(serverName);

		UserInfoMap reposUsers = new UserInfoMap(database.isCaseSensitive());
		Map<String, String> namesMap = new Hashtable<String, String>();

		String userAttr = repository.getUserAttribute();
		String[] attrs = getUserAttributeNames(serverName);

		PinsafeTransportManager transportMgr = PinsafeTransportManager.getInstance();
		Set<String> alertGroups = transportMgr.getAlertGroups();
		Set<String> transportGroups = transportMgr.getTransportGroups();

		SyncConfig config = new SyncConfig();

		// Fresh licence count for this single user, so a new user is refused if the licence is
		// already full.
		SyncState syncState = new SyncState(mode.getTotalUserCount(), (int) LicenseStore.getInstance().getNumberOfCoreUsers());

		// A matched name is removed from this set, but here the set is never used for deletions.
		Set<String> existingUsers = database.getUsers(serverID);
		Set<String> deletedUsers = new HashSet<String>();

		// Add the reposUser onto the list of users to process
		UserInfo userInfo = reposUsers.add(username, null);

		// Add the groups
		Map<String, String> groupMap = RepositoryManager.getRepositoryGroupDefinitions(reposName);
		Set<String> reposGroups = repository.getGroups(username);
		if(reposGroups != null)
		{
			for(String reposGroup : reposGroups)
			{
				// Repository groups are compared by their invariant definitions, which are the
				// keys of groupMap. Groups not configured for this server are ignored.
				String reposDef = repository.getInvariantGroupDefinition(reposGroup);
				if(groupMap.containsKey(reposDef))
				{
					String groupName = groupMap.get(reposDef);
					userInfo.addGroup(groupName);
					Set<UserRight> rights = GroupRightsService.getInstance().getGroupRights(groupName);
					userInfo.addAllRights(rights);
				}
			}
		}

		// Sync the user
		syncSingleUser(mode, reposUsers, namesMap, userInfo, userAttr, attrs, transportGroups, alertGroups, existingUsers, deletedUsers, config, syncState);
		// and remove any dirty flag
		try
		{
			// A failure here only logs a warning, because the user has already been synced.
			clearDirtyFlagOnUser(username);
		}
		catch (RepositoryException e)
		{
			logger.warn("USER_SYNC_DIRTY_FLAG_ERROR", username);
		}
	}

	/**
	 * Reads one credential. A null or empty attribute name gives the empty string. A name starting
	 * with '#' is a literal, so '#abc' yields 'abc' for every user. Otherwise the first value of
	 * that attribute is used, and a missing or empty attribute gives the empty string. The result
	 * is never null.
	 */
	private String getCredential(Map<String, String[]> userAttrs, String attrName)
	{
		String cred;
		if ((attrName == null) || ("".equals(attrName)))
		{
			cred = "";
		}
		else
		{
			if(attrName.startsWith("#"))
			{
				cred = attrName.substring(1);
			}
			else
			{
				String[] attrs = userAttrs.get(attrName);
				cred = ((attrs == null) || (attrs.length == 0)) ? "" : attrs[0];
			}
		}

		if (cred == null)
		{
			cred = "";
		}

		return cred;
	}

	public int getExistingUserCount()
	{
		return this.existingUserCount;
	}

	/**
	 * The first element is the password and the second the PIN. Both are read through
	 * getCredential from the repository's configured attribute names.
	 */
	private StringTuple getRepositoryCredentials(Map<String, String[]> userAttrs)
	{
		return new StringTuple(getCredential(userAttrs, repository.getPwdAttribute()), getCredential(userAttrs, repository.getPinAttribute()));
	}

	/**
	 * Attribute names requested from the repository for each user. syncSingleUser skips any user
	 * whose returned attributes lack the username attribute.
	 */
	private String[] getUserAttributeNames(String serverName)
	{
		List<String> attrList = repository.getRequiredUserAttributes(serverName);
		return attrList.toArray(new String[0]);
	}

	/**
	 * Collects the members of every configured group into allUsers and records each group's rights
	 * in gRights. groups maps group names to repository definitions, and empty definitions are
	 * skipped. For LDAP, one context serves all group checks and is closed in finally. A
	 * definition that is not a group is reported, but its members are still read. A naming error
	 * skips the group, or throws to abandon the run when its message mentions a socket or a
	 * timeout.
	 */
	private void getUsersAndRights(Map<String, String> groups, UserInfoMap allUsers,
			Map<String, Set<UserRight>> gRights, String serverName, List<String> errors, Set<String> existingUsers)
			throws RepositoryException
	{
		boolean hasGroups = false;
		LDAPRepository ldapRep = null;
		LdapContext ldapContext = null;

		if(repository instanceof LDAPRepository)
		{
			ldapRep = (LDAPRepository)repository;
			try
			{
				ldapContext = ldapRep.getLdapContext();
			}
			catch(NamingException e)
			{
				logger.error("LDAP_CONTEXT_ERROR", e);
				ldapContext = null;
			}
		}

		try
		{
			for(String groupName : groups.keySet())
			{
				String groupDef = groups.get(groupName);
				if(groupDef == null || groupDef.equals("")) continue;
				hasGroups = true;
				if(ldapContext != null)
				{
					try
					{
						if(!ldapRep.isGroup(ldapContext, groupDef))
						{
							errors.add(LanguageStore.getPhrase("USER_SYNC_NOT_GROUP", serverName, groupDef));
							logger.warn("USER_SYNC_NOT_GROUP", serverName, groupDef);
						}
					}
					catch(NamingException e)
					{
						errors.add(LanguageStore.getPhrase("USER_SYNC_NOT_GROUP", serverName, groupDef));
						logger.warn("USER_SYNC_NOT_GROUP", serverName, groupDef);
						String causeOfException = e.getLocalizedMessage();
						logger.externalError("naming exception thrown ", e);
						if (causeOfException != null && causeOfException.contains("socket"))
						{
							throw new RepositoryException("Socket Closed ");
						}
						if (causeOfException != null && causeOfException.contains("timed out"))
						{
							throw new RepositoryException("Network Timeout ");
						}
						continue;
					}
					catch(IllegalArgumentException e)
					{
						errors.add(LanguageStore.getPhrase("USER_SYNC_NOT_GROUP", serverName, groupDef));
						logger.warn("USER_SYNC_NOT_GROUP", serverName, groupDef);
						logger.externalError("illegal argument ",e);
						continue;
					}
				}
				Set<String> groupMembers = repository.getGroupMembers(groupDef);
				if(groupMembers != null && groupMembers.size() > 0)
				{
					addUsers(allUsers, groupMembers, groupName, existingUsers);
				}
				// Recorded for every group whose members were read, so each group a user carries
				// in allUsers has an entry here when rights are merged.
				gRights.put(groupName, GroupRightsService.getInstance().getGroupRights(groupName));
			}
		} finally
		{
			if(ldapRep != null)
			{
				ldapRep.closeContext(ldapContext);
			}
		}

		// Warns when no group had a definition, or when groups existed but produced no users.
		// Neither case throws, so the run continues. With no users collected, every stored user of
		// the server stays in existingUsers for the deletion phase.
		if(!hasGroups)
		{
			errors.add(LanguageStore.getPhrase("USER_SYNC_NO_GROUPS", serverName));
			logger.warn("USER_SYNC_NO_GROUPS", serverName);
		}
		else if(allUsers.count() == 0)
		{
			errors.add(LanguageStore.getPhrase("USER_SYNC_NO_USERS", serverName));
			logger.warn("USER_SYNC_NO_USERS", serverName);
		}
	}

	/**
	 * '*' in any case unions the members of every configured group. Any other name returns the
	 * member set of that group's definition.
	 */
	private Set<String> getUsersFromGroupName(String groupName, Map<String, String> groups) throws RepositoryException
	{
		Set<String> users = new HashSet<String>();
		if("*".equalsIgnoreCase(groupName))
		{
			// If the group name is '*', get the users from all groups.
			for(String eachGroupName : groups.keySet())
			{
				users.addAll(repository.getGroupMembers(groups.get(eachGroupName)));
			}
		}
		else // There is a named group so get the users for that.
		{
			String groupDef = groups.get(groupName);
			users = repository.getGroupMembers(groupDef);
		}
		return users;
	}

	/**
	 * Imports repository credentials only for users whose stored PIN is empty. A non-empty
	 * repository password that differs from the stored one replaces it, and the same holds for the
	 * PIN unless the user is pinless. Each change is logged and records a reset activity, and both
	 * values are written together once.
	 */
	private void importCredentials(PINsafeUser userData, Map<String, String[]> userAttrs, boolean pinless)
	{
		String oldPin = "";
		// create credential arrays

		StringTuple credentials = userData.getCredentials();
		StringTuple repcredentials = getRepositoryCredentials(userAttrs);

		boolean changed = false;

		// get the old credentials
		String oldPwd = credentials.a().toString();
		oldPin = credentials.b().toString();

		// With a stored PIN, repository values are ignored for both password and PIN.
		if(!"".equals(oldPin)) return;
		// get the new credentials
		String newPwd = repcredentials.a().toString();
		String newPin = repcredentials.b().toString();

		// compare the credentials, and note any change
		if(!newPwd.equals(oldPwd) && !newPwd.equals(""))
		{
			userData.addActivity(Activity.PASSWORD_RESET);
			oldPwd = newPwd;
			logger.info("LOG_IMPORT_USER_PASSWORD", userData.getUsername());
            changed = true;
		}
		if(!pinless && !newPin.equals(oldPin) && !newPin.equals(""))
		{
			userData.addActivity(Activity.PIN_RESET);
			oldPin = newPin;
            changed = true;
			logger.info("LOG_IMPORT_USER_PIN", userData.getUsername());
		}

		// if change update the credentials
		if(changed)
			userData.setCredentials(oldPwd, oldPin);
	}

	/**
	 * For a new user, returns the repository password and PIN unchanged and records a reset
	 * activity for each non-empty one. pinless is not checked here; the caller passes it on to
	 * setAndSendCredentials.
	 */
	private StringTuple importInitialCredentials(PINsafeUser userData, Map<String, String[]> userAttrs, boolean pinless)
	{
		StringTuple initialCredentials = getRepositoryCredentials(userAttrs);
		if(!initialCredentials.a().toString().equals(""))
		{
			logger.info("LOG_IMPORT_USER_PASSWORD", userData.getUsername());
			userData.addActivity(Activity.PASSWORD_RESET);
		}
		if(!initialCredentials.b().toString().equals(""))
		{
			logger.info("LOG_IMPORT_USER_PIN", userData.getUsername());
			userData.addActivity(Activity.PIN_RESET);
		}
		return initialCredentials;
	}

	/**
	 * Runs syncSingleUser over every collected user with one SyncConfig and one SyncState. Returns
	 * the error state: first whether any repository error occurred, second whether the licence
	 * limit was exceeded.
	 */
	private Tuple<Boolean, Boolean> iterateRepositoryUsers(Mode mode, UserInfoMap reposUsers, Map<String, String> namesMap,
			String userAttr, String[] attrs, Set<String> tGroups, Set<String> aGroups, Set<String> existingUsers, Set<String> deletedUsers, List<String> errors) throws RepositoryException
	{
		SyncConfig config = new SyncConfig();
		SyncState syncState = new SyncState(mode.getTotalUserCount(), (int) LicenseStore.getInstance().getNumberOfCoreUsers());

		for(UserInfo userInfo : reposUsers)
		{
			syncSingleUser(mode, reposUsers, namesMap, userInfo, userAttr, attrs, tGroups, aGroups, existingUsers, deletedUsers, config, syncState);
		}

		return syncState.getErrorState();
	}

	/**
	 * Creates or updates the record for one repository user. Users disabled in the repository are
	 * skipped unless importDisabledUsers is set, and users whose attributes lack the username
	 * attribute are skipped silently. New users are created only within the licence. Existing
	 * users are taken out of existingUsers so they survive the deletion phase, then updated. A
	 * RepositoryException is logged once per SyncState and marks the run as errored.
	 */
	private void syncSingleUser(Mode mode, UserInfoMap reposUsers, Map<String, String> namesMap, UserInfo userInfo,
			String userAttr, String[] attrs, Set<String> tGroups, Set<String> aGroups, Set<String> existingUsers, Set<String> deletedUsers,
			SyncConfig config, SyncState syncState)
	{
		try
		{
			String reposName = userInfo.getReposName();

			// The user is not sync'd if they are disabled while import disabled is false
			if(!importDisabledUsers && repository.isDisabled(reposName)) return;
			boolean deleted = false;


			Map<String, String[]> userAttrs = repository.getAttributes(reposName, attrs);

			if(userAttrs != null && userAttrs.containsKey(userAttr))
			{
				String invariantName = reposUsers.getKey(reposName);
				String[] usernames = userAttrs.get(userAttr);
				if(usernames != null && usernames.length > 0)
				{
					// The stored name is the first username value with the repository qualifier
					// added. namesMap later maps the invariant repository key to it.
					String username = repository.addQualifier(usernames[0]);

					PINsafeUser userData = null;
					try
					{
						userData = mode.getUser(username);
						// If the user is null then we have a new user
						if(userData == null)
						{
							// Counted before the licence check, so a refused user still raises the
							// count.
							syncState.incUserCount();

							if(!syncState.isViolated())
							{
								namesMap.put(invariantName, username);
								// Created under this run's server ID and name.
								userData = mode.addUser(reposName, username, server.getServerID(), server.getServerName());
								if(userData == null)
								{
									logger.error("LOG_CREATE_USER_PINSAFE_DATA_FAIL", username);
									return;
								}

								Set<String> userReposGroups = userInfo.getGroups();
								Set<UserRight> userRightList = userInfo.getRights();
								userData.setRights(userRightList);
								setGroupMembership(userData, userReposGroups);
								// true means initialisation, so attributes with the 'initialised'
								// rule are also set.
								setAttributesOnUser(userData, userAttrs, true);
								boolean pinless = !AlwaysUsePinForSingleChannel.userNeedsAPin(userRightList);

								StringTuple credentials = (config.isImportInitialCredentials()) ? importInitialCredentials(userData, userAttrs, pinless) : new StringTuple("", "");

								String password = credentials.a();
								String pin = credentials.b();

								// Generated values fill only empty credentials. A password is
								// generated only when the password policy enforces one. A PIN is
								// generated only for users who need one, with its size, repeats
								// and patterns taken from the PIN policy.
								if(policyGroup.getBoolean("createcredentials"))
								{
									if("".equals(password))
									{
										ConfigurationGroup passwordGroup = ConfigurationStore.getSection("policy").getGroup("password");
										if(passwordGroup.getBoolean("enforcepassword"))
										{
											password = Utility.getRandomPassword();
											logger.info("LOG_PASSWORD_CREATED", username);
										}
									}

									if("".equals(pin) && !pinless)
									{
										ConfigurationGroup pinGroup = ConfigurationStore.getSection("policy").getGroup("pin");
										pin = Utility.getCompliantPIN(pinGroup.getLong("pinsize").intValue(), pinGroup.getLong("maxrepeats").intValue(), pinGroup.getBoolean("patternsok"));
										logger.info("LOG_PIN_CREATED", username);
									}
								}

								// Only users holding the SWIVLET right are provisioned, and only
								// when a LocalAuth exists for them.
								if(policyGroup.getBoolean("sendprovisioncode") && userData.getRights().contains(UserRight.SWIVLET))
								{
									LocalAuth auth = LocalAuth.authForUser(username);
									if(auth != null)
									{
										userData.reprovision();
										auth.quickProvision("sendprovisioncode", null, true);
									}
								}

								// A new user copies the repository disable state only when
								// importDisabledState is set; otherwise it starts enabled.
								if(importDisabledState)
								{
									if(repository.isDisabled(reposName))
									{
										userData.setPolicyFlag(PolicyFlag.DISABLED, true);
										userData.addActivity(Activity.ACCOUNT_DISABLED);
										logger.info("LOG_USER_DISABLED_REPOS", username);
									}
								}

								// Get the delivery destination so we can audit this
								StringTuple transport = UserTransportFacade.getInstance().getAlertTransportTuple(userData.getUsername(), userData.getServerName());
								// The audit records the alert destination, or the empty string
								// when the user has none.
								String transDest = (transport == null) ? "" : transport.b();
								config.getAuditLogger().auditCreate(userData, transDest);
								// Receives the final password and PIN after the audit, with
								// pinless passed through.
								MessageDispatcher.setAndSendCredentials(userData, password, pin, pinless);

								// DUAL users get security strings at creation unless
								// authentication is on demand, and only when a string transport
								// destination is set.
								if(userRightList.contains(UserRight.DUAL))
								{
									if(!MessageDispatcher.onDemandAuthentication())
									{
										transport = UserTransportFacade.getInstance().getStringTransportTuple(userData.getUsername(), userData.getServerName());
										if(transport != null && transport.b() != null && !"".equals(transport.b()))
										{
											MessageDispatcher.sendSecurityStrings(userData);
										}
									}
								}
							}
						}
						else // the user is not null - we are updating a user
						{
							// Switches to the stored spelling of the name, so the removal below
							// matches what the database returned.
							username = userData.getUsername();

							// Removing the name keeps this user out of the deletion list built
							// from existingUsers.
							if(existingUsers.contains(username))
							{
								existingUsers.remove(username);
							}

							// The repository name differs from the stored one. With
							// ignoreNameChange, the record takes the new name and is updated.
							// Otherwise the method returns without updating the user, and because
							// its name was already removed above, it is not deleted either.
							if(reposName.compareTo(userData.getRepositoryName()) != 0)
							{
								if(config.isIgnoreNameChange())
								{
									namesMap.put(invariantName, username);
									userData.setRepositoryName(reposName);
									checkGroups(userInfo, userData, tGroups, aGroups, userAttrs);
									return;
								}
								else
								{
									deleted = true;
									return;
								}
							}
							else // user exists and has not changed repositoryName
							{
								// Same repository name but stored under another server. The user
								// moves here only when repositories are changeable; otherwise a
								// warning is logged and the update continues on the existing
								// record.
								if(userData.getServerID() != server.getServerID())
								{
									if(config.isAllowChangeRepos())
									{
										userData.changeRepository(server.getServerID());
										userData.setRepositoryName(reposName);
										checkGroups(userInfo, userData, tGroups, aGroups, userAttrs);
									}
									else
									{
										logger.warn("USER_SYNC_CANT_CHANGE_REPOS", username);
									}
								}
							}

							// update the users group based on the groups
							checkGroups(userInfo, userData, tGroups, aGroups, userAttrs);
							// false means initialisation is over, so attributes with the
							// 'initialised' rule keep their stored value on updates.
							setAttributesOnUser(userData, userAttrs, false);
							boolean expired = config.checkExpired(userAttrs);

							if(!deleted)
							{
								if(userData.getPolicyFlag(PolicyFlag.DELETED) && !expired) logger.info("LOG_USER_UNDELETED", username);

								Set<PolicyFlag> policies = userData.getPolicyFlags();
								// Active means none of DELETED, DISABLED, INACTIVE or LOCKED is
								// set. Only active DUAL users with no unused strings get a new
								// batch, and only when authentication is not on demand and a
								// string transport is set.
								boolean userIsActive = !policies.contains(PolicyFlag.DELETED) && !policies.contains(PolicyFlag.DISABLED) && !policies.contains(PolicyFlag.INACTIVE) && !policies.contains(PolicyFlag.LOCKED);

								if(userData.getRights().contains(UserRight.DUAL))
								{
									if(!MessageDispatcher.onDemandAuthentication())
									{
										if(userData.getUnusedTransportStrings() <= 0 && userIsActive)
										{
											StringTuple transport = UserTransportFacade.getInstance().getStringTransportTuple(userData.getUsername(), userData.getServerName());
											if(transport != null && transport.b() != null && !"".equals(transport.b()))
											{
												MessageDispatcher.sendSecurityStrings(userData);
											}
										}
									}
								}

								// Kept users also have any repository dirty flag cleared.
								clearDirtyFlagOnUser(username);
								// Recorded so that iterateThirdParties can translate repository
								// names into stored names.
								namesMap.put(invariantName, username);
								checkGroups(userInfo, userData, tGroups, aGroups, userAttrs);
							}
							else
							{
								deletedUsers.add(username);
								StringTuple transport = UserTransportFacade.getInstance().getAlertTransportTuple(userData.getUsername(), userData.getServerName());
								String transDest = (transport == null) ? "" : transport.b();

								if(config.isMarkAsDeleted()) // Mark the user as deleted when syncing and skip to next
								{
									if(!userData.getPolicyFlag(PolicyFlag.DELETED))
									{
										userData.setPolicyFlag(PolicyFlag.DELETED, true);
										userData.addActivity(Activity.ACCOUNT_DELETED);
										logger.info("MARKED_AS_DELETED", username);
									}
								}
								else
								{
									userData.close();
									userData = null;
									mode.removeUser(username);

									config.getAuditLogger().auditDelete(username, transDest);

									if (expired)
									{
										reposUsers.remove(reposName);
										((ReadWriteRepository)repository).removeUser(username);
									}
								}
								return;
							}
						}
					}
					finally
					{
						// Closes whatever record was fetched or created, on every return path
						// through this block.
						if(userData != null) userData.close();
					}
				}
			}
		}
		catch (RepositoryException e)
		{
			// Only the first error of a SyncState is logged and later ones are swallowed. The flag
			// set here is what makes executeServer skip the deletion phase.
			if (!syncState.isSyncError())
			{
				logger.error("USER_SYNC_DATA_ERROR", e);
				syncState.setSyncError();
			}
		}

		// Checked after every user, so once the limit is passed the violation is logged again for
		// each later user.
		if(syncState.isViolated())
		{
			logger.error("LOG_LICENSE_USER_VIOLATION");
		}
	}

	/**
	 * Deletes stored users the repository no longer returns. With mark-as-deleted, each user is
	 * only flagged DELETED and kept. Otherwise each is closed, removed from mode, and the removal
	 * is audited with its string transport destination.
	 */
	private void iterateHitList(Mode mode, Set<String> hitList)
	{
		AuditLogger auditLogger = AuditLogger.getInstance();

		for(String deleteUser : hitList)
		{
			PINsafeUser userData = mode.getUser(deleteUser);
			String transDest = null;
			try
			{
				StringTuple transport = UserTransportFacade.getInstance().getStringTransportTuple(userData.getUsername(), userData.getServerName());
				transDest = (transport == null) ? "" : transport.b();

				if(repository.isMarkAsDeleted())
				{
					if(!userData.getPolicyFlag(PolicyFlag.DELETED))
					{
						userData.setPolicyFlag(PolicyFlag.DELETED, true);
						userData.addActivity(Activity.ACCOUNT_DELETED);
					}
				}
			}
			finally
			{
				userData.close();
			}
			if(!repository.isMarkAsDeleted())
			{
				mode.removeUser(deleteUser);
				auditLogger.auditDelete(deleteUser, transDest);
			}
		}
	}

	/**
	 * For every third party: unless users are only marked deleted, it is first told which users
	 * were deleted. It then receives the stored names of the repository members of its group,
	 * translated through uNames. Finally it is told to delete every user synced in this run whose
	 * stored name is not among those group members.
	 */
	private void iterateThirdParties(Map<String, String> groups, Map<String, String> uNames, Set<String> hitList, String serverName) throws RepositoryException
	{
		ThirdPartyManager thirdPartyMgr = ThirdPartyManager.getInstance();
		Map<String, PinsafeThirdParty> thirdParties = thirdPartyMgr.getThirdParties();
		for(String ID : thirdParties.keySet())
		{
			String groupName = thirdPartyMgr.getThirdPartyGroup(ID);

			PinsafeThirdParty thirdParty = thirdParties.get(ID);
			if(!repository.isMarkAsDeleted()) // If mark as deleted, we don't delete from third parties
			{
				//notify the third party which users have been deleted
				thirdParty.deleteUsers(serverName, hitList);
			}

			//get the users from the repository for the new group
			Set<String> tpReposUsers = getUsersFromGroupName(groupName, groups);
			HashSet<String> tpUsers = new HashSet<String>(tpReposUsers.size());
			if(tpReposUsers != null && tpReposUsers.size() > 0)
			{
				for(String reposUser : tpReposUsers)
				{
					// The keys of uNames come from UserInfoMap.getKey, so lowercasing here only
					// when the database ignores case reproduces the same key.
					String tpUser = uNames.get(DatabaseManager.getDatabase().isCaseSensitive() ? reposUser : reposUser.toLowerCase());
					if(tpUser != null) tpUsers.add(tpUser);
				}
				// setUsers is skipped when the group has no members, yet the deletion below still
				// removes every user synced in this run from that third party.
				thirdParty.setUsers(serverName, tpUsers);
			}

			Set<String> oldUsers = new HashSet<String>(uNames.values());
			oldUsers.removeAll(tpUsers);
			thirdParty.deleteUsers(serverName, oldUsers);
		}
	}

	/**
	 * @param initialise
	 *            sets attributes for both new and updated users; values
	 *            are not set for updated users if they are already set.
	 */
	protected void setAttributesOnUser(PINsafeUser userData, Map<String, String[]> attributesFromRepository, boolean initialise)
	{
		// Builds the full attribute map and writes it in one call. Attributes with the
		// 'synchronised' rule are copied every time, 'initialised' ones only when initialise is
		// true, and any other rule keeps the stored value. Local attributes override repository
		// values. Synchronised attributes not given a value this time are then cleared.
		RepositoryManager repositoryManager = RepositoryManager.getInstance();
		// Starts as every defined attribute. Each name given a value below is removed, and
		// whatever remains is cleared if its rule is synchronised.
		Set<String> allAttributes = repositoryManager.getDefinedAttributes();
		Map<String, String> userAtt = new HashMap<String, String>();

		// allAttributes holds the attribute names that may need clearing.
		// If we detect the attribute later on in this method, we will remove it from allAttributes.

		// For each defined attribute in the repository
		for(String attributeName : attributesFromRepository.keySet())
		{
			// Get the PINsafe attribute name(s)
			String[] attrNames = attrMap.get(attributeName);
			// Repository attributes with no mapping in attrMap are ignored.
			if(attrNames == null || attrNames.length == 0) continue;

			// Loop through each PINsafe attribute name
			for(String attrName : attrNames)
			{
				String syncRule = repositoryManager.getSyncRule(attrName);

				// If the sync rule is synchronised or if only setting during initialisation and we are initialising the user
				if(syncRule.equals("synchronised") || (syncRule.equals("initialised") && initialise))
				{
					String[] attrs = attributesFromRepository.get(attributeName);
					if(attrs != null && attrs.length > 0 && attrName != null)
					{
						// Make a note of the new values
						String attrValue = attrs[0];
						if(repositoryManager.isPhoneAttribute(attrName))
						{
							attrValue = repository.reformatPhoneNumber(attrValue);
						}
						// Example: with qualifier 'X', a prefixed attribute value 'abc' becomes
						// 'Xabc' and a suffixed one becomes 'abcX'.
						String domainQualifier = repository.getDomainQualifier();
						if(domainQualifier != null)
						{
							if(repositoryManager.isPrefixedAttribute(attrName))
							{
								attrValue = domainQualifier + attrValue;
							}
							else if(repositoryManager.isSuffixedAttribute(attrName))
							{
								attrValue = attrValue + domainQualifier;
							}
						}
						// The token is reallocated only when the user has none, or when its serial
						// differs from the repository value ignoring case.
						if(attrName.equalsIgnoreCase("allocatedtoken"))
						{
							boolean allocateToken = true;
							String currentToken = userData.getOathSerialNumber();
							if(null != currentToken)
							{
								// Compare the existing serials with those in the repository
								if(userData.getOathSerialNumber().equalsIgnoreCase(attrValue))
								{
									allocateToken = false;
								}
							}
							// Only reallocate if changed
							if(allocateToken)
							{
								userData.allocateToken(attrValue);
							}
						}
						userAtt.put(attrName, attrValue);

						// Stop it from being cleared.
						allAttributes.remove(attrName);

					}
				}
				else
				{
					// User attributes that are not synchronised or initialised
					if(attrName != null)
					{
						// The stored value is carried into the map and protected from clearing. A
						// null stored value is neither carried over nor protected.
						String attValue = userData.getAttribute(attrName);
						if(attValue != null)
						{
							userAtt.put(attrName, attValue);
							// Do not allow to be cleared
							allAttributes.remove(attrName);
						}
					}
				}
			}
		}

		// Applied last, so a local attribute replaces a repository value of the same name.
		userAtt.putAll(userData.getLocalAttributes());
		userData.setAttributes(userAtt);

		// Clear any synchronised attributes that are now empty
		Iterator<String> attributesToBeClearedIterator = allAttributes.iterator();
		while(attributesToBeClearedIterator.hasNext())
		{
			String attrName = attributesToBeClearedIterator.next();
			String syncRule = repositoryManager.getSyncRule(attrName);
			// Only synchronised attributes are cleared; an unseen 'initialised' or other attribute
			// keeps its value.
			if(syncRule.equals("synchronised"))
			{
				userData.setAttribute(attrName, null);
			}
		}
	}

	/**
	 * Also set by executeServer at the start of each run.
	 */
	public void setExistingUserCount(int existingusercount)
	{
		this.existingUserCount = existingusercount;
	}

	/**
	 * Group membership is stored as the user's agents.
	 */
	private void setGroupMembership(PINsafeUser userData, Set<String> userGroups)
	{
		userData.setAgents(userGroups);
	}

	/**
	 * Gives each user the union of the rights of every group it was found in. Each such group has
	 * an entry in groupRights, put there by getUsersAndRights.
	 */
	private void setRightsOnUsersAccordingToGroupMembership(UserInfoMap swivelUsers,
			Map<String, Set<UserRight>> groupRights)
	{
		for(UserInfo swivelUser : swivelUsers)
		{
			for(String group : swivelUser.getGroups())
			{
				swivelUser.addAllRights(groupRights.get(group));
			}
		}
	}

	/**
	 * The setShowDeletionCountOnly is to allow for the checking the
	 * deleted users without actually deleting them. The purpose is to make sure that
	 * the deleting is right: for logging (logger.info("The number of users to delete is:" +
	  * existingUsers.size()); */
	public void setShowDeletionCountOnly(boolean showdeletedusercountonly)
	{
		// Read and reset by executeServer after its user pass.
		this.showDeletedUserCountOnly = showdeletedusercountonly;
	}

	private void setup(String serverName)
	{
		// A name the manager does not know leaves server null.
		this.server = RepositoryManager.getInstance().getServer(serverName);
	}
}
