/*
 * Synchronises the local user database with the users of one repository server, or of every
 * server, and also offers a count-only run that reports how many local users no longer match.
 * executeServer drives one server in a fixed order: it collects each configured group's members
 * and rights, matches every existing local user against the repository, creates local users for
 * the unmatched repository entries within the licence limit, removes or flags the leftovers, and
 * then updates third parties. The per-run state lives in instance fields: repository, attrMap, the
 * import flags, the name maps and the count-only flag. executeServer sets them first and the
 * private helpers read them, so the helpers only work inside a run. A static map, reached only
 * through the synchronized startSync and endSync, stops two runs for the same server from
 * overlapping. The last-built repository-name and local-name maps can be read through the
 * UserSyncService getters.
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
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.server.user.repository.RepositoryState;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.utility.tuple.StringTuple;

import java.net.UnknownHostException;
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

import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * The Class UserSyncCountJob.
 *
 */
public class UserSyncCountJob implements Job, UserSyncService
{

    /** The Class UserInfo. */
    private static class UserInfo
    {

        /** The groups. */
        private final Set<String> groups = new HashSet<>();

        /** The reposname. */
        private final String reposname;

        /** The rights. */
        private final Set<UserRight> rights = EnumSet.noneOf(UserRight.class);

        /**
         * Instantiates a new user info.
         *
         * @param name the name
         * @param group the group
         */
        public UserInfo(final String name, final String group)
        {
            // The repository name is stored exactly as spelled, even when the owning map folds
            // keys to lower case, so addUsers can tell a second spelling of the same key apart
            // from a true repeat.
            this.reposname = name;
            // The first group is recorded at construction; groups is a set, so adding the same
            // group again later changes nothing.
            this.groups.add(group);
        }

        /**
         * Adds the all rights.
         *
         * @param rightsList the rights list
         */
        public void addAllRights(final Set<UserRight> rightsList)
        {
            // Rights only accumulate as a union across calls; nothing in this class removes a
            // right once it has been added.
            this.rights.addAll(rightsList);
        }

        /**
         * Adds the group.
         *
         * @param group the group
         */
        public void addGroup(final String group)
        {
            // Called by addUsers when a member already seen in one group turns up in another, so
            // one entry ends up listing every group it belongs to.
            this.groups.add(group);
        }

        /**
         * Gets the groups.
         *
         * @return the groups
         */
        public Set<String> getGroups()
        {
            // Returns the live set rather than a copy, so callers such as setGroupMembership
            // receive the very set this entry keeps.
            return groups;
        }

        /**
         * Gets the repos name.
         *
         * @return the repos name
         */
        public String getReposName()
        {
            return reposname;
        }

        /**
         * Gets the rights.
         *
         * @return the rights
         */
        public Set<UserRight> getRights()
        {
            // Returns the live EnumSet; checkGroups and iterateNewUsers hand it straight to the
            // user record and use it to decide whether a PIN is needed.
            return rights;
        }
    }

    /** The Class UserInfoMap. */
    private class UserInfoMap implements Iterable<UserInfo>
    {

        /** The case sensitive. */
        private final boolean caseSensitive;

        /** The users. */
        private final Map<String, UserInfo> users = new HashMap<>();

        /**
         * Instantiates a new user info map.
         *
         * @param caseSensitive the case sensitive
         */
        public UserInfoMap(final boolean caseSensitive)
        {
            // Fixed for the map's lifetime: when false, every lookup, insert and removal goes
            // through a lower-cased key, so entries differing only in case collide.
            this.caseSensitive = caseSensitive;
        }

        /**
         * Adds the.
         *
         * @param name the name
         * @param group the group
         * @return the user info
         */
        public UserInfo add(final String name, final String group)
        {
            // When the key already exists, the stored entry is returned unchanged and the given
            // group is not added; addUsers adds the group itself after checking the spelling.
            if (this.contains(name))
            {
                return this.get(name);
            }
            else
            {
                // A fresh entry keeps the caller's spelling as its repository name, while the map
                // key is the folded form from getKey.
                final UserInfo ui = new UserInfo(name, group);
                this.users.put(this.getKey(name), ui);
                return ui;
            }
        }

        /**
         * Contains.
         *
         * @param name the name
         * @return true, if successful
         */
        public boolean contains(final String name)
        {
            // Lookup is by folded key, so in a case-insensitive map contains("CN=Ann") is true
            // after add("cn=ann", ...).
            return this.users.containsKey(this.getKey(name));
        }

        /**
         * Count.
         *
         * @return the int
         */
        public int count()
        {
            // Counts distinct keys, that is distinct repository names after case folding, not
            // group memberships.
            return this.users.size();
        }

        /**
         * Gets the.
         *
         * @param name the name
         * @return the user info
         */
        public UserInfo get(final String name)
        {
            // Returns null when no entry exists under the folded key; callers either check
            // contains first or rely on the name having been added.
            return this.users.get(this.getKey(name));
        }

        /**
         * Gets the key.
         *
         * @param name the name
         * @return the key
         */
        private String getKey(final String name)
        {
            // A null name maps to the empty key, so all null names share one slot; otherwise the
            // name is lower-cased unless the map is case sensitive, e.g. "CN=Bob" becomes
            // "cn=bob".
            return name == null ? ""
                    : this.caseSensitive ? name : name.toLowerCase();
        }

        /**
         * Iterator.
         *
         * @return the iterator
         */
        @Override
        public Iterator<UserInfo> iterator()
        {
            // Iterates the live values in HashMap order, which is unspecified; structural changes
            // to this map while iterating would make the iterator fail.
            return this.users.values().iterator();
        }

        /**
         * Removes the.
         *
         * @param name the name
         * @return the user info
         */
        public UserInfo remove(final String name)
        {
            // Removes by folded key and returns the removed entry, or null if there was none.
            return this.users.remove(this.getKey(name));
        }

    }

    /**
     * End sync.
     *
     * @param serverName the server name
     */
    private static synchronized void endSync(final String serverName)
    {
        // Blank names are ignored here just as startSync refuses them, so only a name that
        // startSync marked can be cleared; the class-level lock keeps this in step with startSync.
        if (serverName != null && !"".equals(serverName))
        {
            UserSyncCountJob.reposSyncMap.put(serverName, Boolean.FALSE);
        }
    }

    /**
     * Register configuration.
     */
    public static void registerConfiguration()
    {
        // These two static groups are assigned only here, and iterateNewUsers reads both, so this
        // registration has to happen before a full sync reaches new users.
        UserSyncCountJob.policyGroup = ConfigurationStore.getSection("policy").registerGroup("general");
        // Registers createcredentials with a default of true, which lets iterateNewUsers generate
        // missing passwords and PINs for new accounts unless configured otherwise.
        UserSyncCountJob.policyGroup.registerBoolean("createcredentials", true);
        // The servers group is read later for reposchangeable, which decides whether an existing
        // local account may be moved to this server.
        UserSyncCountJob.serversGroup = ConfigurationStore.getSection("repository").registerGroup("servers");
    }

    /**
     * Start sync.
     *
     * @param serverName the server name
     * @return true, if successful
     */
    private static synchronized boolean startSync(final String serverName)
    {
        // A null or empty name is refused outright, so such a server can never be marked as
        // running.
        if (serverName != null && !"".equals(serverName))
        {
            // The check and the update run under one class-level lock, so two runs for the same
            // server cannot both see it idle; different servers do not block each other.
            final Boolean syncRunning = UserSyncCountJob.reposSyncMap.get(serverName);
            if (syncRunning != null && syncRunning)
            {
                // Already marked TRUE means another run for this server is in progress and has not
                // yet reached endSync.
                return false;
            }
            else
            {
                // First run for "ldap1" finds no entry or FALSE, stores TRUE and proceeds; a
                // second run for "ldap1" before endSync then gets false.
                UserSyncCountJob.reposSyncMap.put(serverName, Boolean.TRUE);
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * When true, executeServer stops after matching existing users, routes every unmatched user to
     * the hit list instead of deleting it, and logs the hit list size; the count-only branch
     * resets it to false, so each count run needs setShowCountOnly(true) again.
     */
    private boolean showUserCountOnly = false;

    /**
     * Set to true when executeServer finds a run already in progress for the same server; nothing
     * in this class sets it back to false.
     */
    boolean userSyncRunning = false;

    /** The existing users. */
    private Set<String> existingUsers;

    /** The temp user names. */
    private String[] tempUserNames;

    /** The remote user map. */
    public Map<String, String> remoteUserMap;

    /** The current user map. */
    public Map<String, String> currentUserMap;

    /** The case sensitive database. */
    private boolean caseSensitiveDatabase;

    /** The logger. */
    private static final PINsafeLogger logger = PINsafeLogger
            .getLogger(UserSyncJob.class);

    /** The repos sync map. */
    private static final Map<String, Boolean> reposSyncMap = new HashMap<>();

    /** The policy group. */
    private static ConfigurationGroup policyGroup;

    /** The servers group. */
    private static ConfigurationGroup serversGroup;

    /** The import disabled state. */
    private boolean importDisabledState;

    /** The import disabled users. */
    private boolean importDisabledUsers;

    /** The repository. */
    private ReadOnlyRepository repository;

    /** The server. */
    private RepositoryServer server;

    /** The attr map. */
    private Map<String, String[]> attrMap;

    /**
     * Filled only by count-only runs with the repository users that no existing local user
     * matched, since matched entries are removed from that map while existing users are processed.
     */
    private UserInfoMap listOfLDAPNames;

    /**
     * Instantiates a new user sync count job.
     */
    public UserSyncCountJob()
    {
        // With no bound server, execute without a server name in the job data syncs every server
        // known to RepositoryManager.
        this.server = null;
    }

    /**
     * Instantiates a new user sync count job.
     *
     * @param serverName
     *            the server name
     */
    public UserSyncCountJob(final String serverName)
    {
        // Binds the job to the named server; if the name is unknown, server stays null and execute
        // falls back to syncing all servers.
        this.setup(serverName);
    }

    /**
     * Adds the users.
     *
     * @param swivelUsers
     *            the swivel users
     * @param groupMembers
     *            the group members
     * @param groupName
     *            the group name
     */
    private void addUsers(final UserInfoMap swivelUsers,
            final Set<String> groupMembers, final String groupName)
    {
        // groupMembers holds repository names, such as directory entry names, as returned by the
        // repository for one group.
        for (final String user : groupMembers)
        {
            // Null or empty member names are skipped, so they never reach the map and never become
            // local users.
            if (user != null && !"".equals(user))
            {
                // In a case-insensitive map this also matches a name already stored under another
                // spelling.
                if (swivelUsers.contains(user))
                {
                    final UserInfo userInfo = swivelUsers.get(user);
                    // Only an exact spelling match counts as the same member; e.g. "CN=Ann" stored
                    // first and "cn=Ann" arriving in a later group share a key but fail equals, so
                    // the later one is reported as a duplicate and its group is not added.
                    if (userInfo.getReposName().equals(user))
                    {
                        userInfo.addGroup(groupName);
                    }
                    else
                    {
                        // The first spelling seen keeps its entry; the later spelling is dropped
                        // from this run apart from this log entry.
                        UserSyncCountJob.logger.error(
                                "USER_SYNC_DUPLICATE_USER", user);
                    }
                }
                else
                {
                    // A new entry starts with this group; rights are added later by
                    // setRightsOnUsersAccordingToGroupMembership.
                    swivelUsers.add(user, groupName);
                }
            }
        }
    }

    /**
     * Check groups.
     *
     * @param user
     *            the user
     * @param userData
     *            the user data
     * @param transportGroups
     *            the transport groups
     * @param alertGroups
     *            the alert groups
     * @param attributes
     *            the attributes
     * @throws RepositoryException
     *             the repository exception
     */
    private void checkGroups(final UserInfo user, final PINsafeUser userData,
            final Set<String> transportGroups, final Set<String> alertGroups,
            final Map<String, String[]> attributes) throws RepositoryException
    {
        // A user matched in the repository is by definition still present, so an earlier soft
        // deletion is undone and recorded as an activity.
        if (userData.getPolicyFlag(PolicyFlag.DELETED))
        {
            userData.setPolicyFlag(PolicyFlag.DELETED, false);
            userData.addActivity(Activity.ACCOUNT_UNDELETED);
        }

        /* Set the user's rights ........................................... */
        final Set<UserRight> rights = user.getRights();
        // Rights are replaced wholesale with the union derived from the user's current groups, so
        // rights held only through groups the user has left disappear.
        userData.setRights(rights);

        /* Set the user's group memberships................................. */
        final Set<String> userGroups = user.getGroups();
        // Group memberships are likewise replaced with the groups found in this run.
        this.setGroupMembership(userData, userGroups);

        // Whether a PIN is needed depends only on the rights just set, so rights must be settled
        // before credentials are imported.
        final boolean pinless = !AlwaysUsePinForSingleChannel
                .userNeedsAPin(rights);
        // The repository name, not the local username, is what the repository needs for the
        // disabled-state lookup.
        final String reposName = user.getReposName();

        /* Process credentials ............................................. */
        this.importCredentials(userData, attributes, pinless);

        /* Check for disabled state ........................................ */
        if (this.importDisabledState)
        {
            // Runs only when the repository is set to import disabled state; the local DISABLED
            // flag then follows the repository both ways, and activity and log entries are written
            // only when the flag actually changes.
            if (this.repository.isDisabled(reposName))
            {
                if (!userData.getPolicyFlag(PolicyFlag.DISABLED))
                {
                    userData.setPolicyFlag(PolicyFlag.DISABLED, true);
                    userData.addActivity(Activity.ACCOUNT_DISABLED);
                    UserSyncCountJob.logger.info(
                            "LOG_USER_DISABLED_REPOS", reposName);
                }
            }
            else if (userData.getPolicyFlag(PolicyFlag.DISABLED))
            {
                // A user re-enabled in the repository gets the local flag cleared and an
                // ACCOUNT_ENABLED activity.
                userData.setPolicyFlag(PolicyFlag.DISABLED, false);
                userData.addActivity(Activity.ACCOUNT_ENABLED);
                UserSyncCountJob.logger.info("LOG_USER_ENABLED_REPOS",
                        reposName);
            }
        }
    }

    private void clearDirtyFlagOnUser(final String user)
            throws RepositoryException
    {
    }

    /**
     * Execute.
     *
     * @param context
     *            the context
     */
    @Override
    public void execute(final JobExecutionContext context)
    {
        // The Quartz entry point collects messages into a local list that is not returned, so
        // callers that need the messages use the two-argument overload.
        final List<String> errors = new LinkedList<>();
        this.execute(context, errors);
    }

    /**
     *
     * @param context: the context parameter from the Quartz Job
     * @param errors: a list of errors
     */
    public void execute(final JobExecutionContext context,
            final List<String> errors)
    {
        // Stays null unless the job data or the job name supplies a server, which selects the
        // bound-server or all-servers path below.
        String serverName = null;
        // Read here because getKey depends on it and getUsersAndRights calls getKey; a direct call
        // to executeServer without execute leaves the field at its default false, which
        // lower-cases keys.
        this.caseSensitiveDatabase = DatabaseManager.getDatabase()
                .isCaseSensitive();

        if (context != null)
        {
            // The merged map combines trigger and job data, so either one can name the server.
            serverName = context.getMergedJobDataMap()
                    .getString("SERVER_NAME");
            // Without SERVER_NAME the job name is consulted instead.
            if (serverName == null)
            {
                /* If SERVER_NAME is not present as job data, extract it
                 * from a job name of the form "USER_SYNC.<server>".
                 */
                final String jobName = context.getJobDetail().getName();
                // The prefix length decides where the server name begins in the job name.
                final String prefix = "USER_SYNC.";

                // A job name without the prefix leaves serverName null, so the job falls back to
                // the bound server or to all servers.
                if (jobName.startsWith(prefix))
                {
                    // E.g. a job named "USER_SYNC.ldap1" yields the server name "ldap1".
                    serverName = jobName.substring(prefix.length());
                }
            }
        }

        // A name from the job data or job name takes precedence over the server bound at
        // construction.
        if (serverName != null)
        {
            // The looked-up server is stored in the field, so it also replaces any server bound at
            // construction for later calls on this instance.
            this.server = RepositoryManager.getInstance().getServer(serverName);
            if (this.server == null)
            {
                // An unknown name stops the run without falling back to other servers.
                UserSyncCountJob.logger.error("USER_SYNC_INVALID_SERVER",
                        serverName);
                // The same key is used for the log entry and for the user-facing phrase.
                errors.add(LanguageStore.getPhrase("USER_SYNC_INVALID_SERVER",
                        serverName));
            }
            else
            {
                // Only the named server is synced.
                this.executeServer(this.server, errors);
            }
        }
        else if (this.server == null)
        {
            // Each server runs in turn on this same instance; executeServer resets the per-run
            // fields at its start, so state from one server does not carry into the checks of the
            // next.
            for (final RepositoryServer repos : RepositoryManager.getInstance()
                    .getServers())
            {
                // Errors from every server go into the same list.
                this.executeServer(repos, errors);
            }
        }
        else
        {
            // Uses the server bound at construction through setup.
            this.executeServer(this.server, errors);
        }
    }

    /**
     * Execute server.
     *
     * @param repositoryServer
     *            the repository server
     * @param errors
     *            the errors
     */
    public void executeServer(final RepositoryServer repositoryServer,
            final List<String> errors)
    {
        // Null and blank-named servers give the same error, and both return before startSync, so
        // no server is marked running.
        if (repositoryServer == null)
        {
            UserSyncCountJob.logger.error("USER_SYNC_NO_SERVER");
            errors.add(LanguageStore.getPhrase("USER_SYNC_NO_SERVER"));
            return;
        }
        // The server name is the key for the running-sync map, for the attribute mapping and for
        // every log entry.
        final String serverName = repositoryServer.getServerName();

        // A blank name could never pass startSync, so it is rejected here with a clear error
        // instead.
        if (serverName == null || "".equals(serverName))
        {
            UserSyncCountJob.logger.error("USER_SYNC_NO_SERVER");
            errors.add(LanguageStore.getPhrase("USER_SYNC_NO_SERVER"));
            return;
        }

        // The ID is read once, before any reload, and the later check uses this value.
        final int serverID = repositoryServer.getServerID();

        // An unloaded server, or one without a positive ID, is reloaded first; a reload error goes
        // into errors.
        if (!repositoryServer.isLoaded() || serverID <= 0)
        {
            // Reload messages are added to the caller's list.
            repositoryServer.reloadRepository(errors);

            // The ID test uses the value read before the reload, so a server whose ID was not
            // positive ends this run here, with a log entry but no message in errors.
            if (serverID <= 0)
            {
                // Logged only; this return adds nothing to errors.
                UserSyncCountJob.logger.error("USER_SYNC_INVALID_SERVER",
                        serverName);
                // Returns before startSync, so nothing needs releasing.
                return;
            }
        }

        /*
         * Nothing to do if the mode has no repository...................... */
        final Mode mode = ModeManager.getMode();

        // A mode without a repository has nothing to sync, so this returns silently with no error.
        if (!mode.hasRepository())
        {
            return;
        }

        /* We can't write to a Database that isn't writable................. */
        final Database database = DatabaseManager.getDatabase();

        // All later passes create, update and remove users, so a missing or read-only database
        // ends the run with an error.
        if (database == null || database.isReadOnly())
        {
            // Only the user-facing message is added here; nothing is logged.
            errors.add(LanguageStore.getPhrase("USER_SYNC_DATABASE_ERROR"));
            return;
        }

        /*
         * Set up a reference to the server's repository.................... */
        this.repository = repositoryServer.getRepository();

        // Without a repository object no group or user can be read, so the run stops before the
        // sync lock is taken.
        if (this.repository == null)
        {
            // The error reaches both the caller's list and the log, naming the server.
            errors.add(LanguageStore.getPhrase("USER_SYNC_REPOSITORY_ERROR",
                    repositoryServer.getServerName()));
            UserSyncCountJob.logger.error("USER_SYNC_NO_REPOSITORY",
                    repositoryServer.getServerName());
            return;
        }

        // Any state other than OK stops the run; the state supplies its own phrase key, which is
        // used for both the message and the log.
        if (this.repository.getState() != RepositoryState.OK)
        {
            // getState is called again for each use; the same key feeds both the message and the
            // log entry.
            errors.add(LanguageStore.getPhrase(
                    this.repository.getState().getError(),
                    repositoryServer.getServerName()));
            UserSyncCountJob.logger.error(
                    this.repository.getState().getError(),
                    repositoryServer.getServerName());
            // Still before startSync, so returning leaves no server marked as running.
            return;
        }

        // Every early return above happens before this point, so the finally block below only ever
        // releases a server that this run actually marked.
        if (!UserSyncCountJob.startSync(serverName))
        {
            // A run already in progress is reported as a warning and an error message; this run
            // does nothing further.
            UserSyncCountJob.logger.warn("USER_SYNC_RUNNING", serverName);
            errors.add(
                    LanguageStore.getPhrase("USER_SYNC_RUNNING", serverName));
            // Lets callers of this instance see that the run was refused because another was in
            // progress.
            userSyncRunning = true;
            // Also writes a note to standard output.
            System.out.println("sync running");
            // Returns before the try block, so the other run's marker is not cleared.
            return;
        }

        // From here on the finally block runs endSync on every path, including early returns and
        // unchecked exceptions, so the server is never left marked as running.
        try
        {
            // Marks the start of the synchronised section in the log.
            UserSyncCountJob.logger.info("LOG_USER_SYNC_STARTED", serverName);

            // Maps repository attribute names to local attribute names; setAttributesOnUser reads
            // this field for every user updated in this run.
            this.attrMap = RepositoryManager.getInstance()
                    .getAttributesForRepository(serverName);

            /* Determine whether we should be handling disabled accounts ....... */
            this.importDisabledState = this.repository.isImportDisabledState();
            // When false, disabled repository users are left out of the remote map, not looked up
            // for existing users and never created as new ones.
            this.importDisabledUsers = this.repository.isImportDisabledUsers();

            /* Get the PINsafe user list from the database ..................... */
            this.existingUsers = database.getUsers(serverID);

            // A null list means the database could not be read; returning here avoids treating
            // every repository user as new.
            if (this.existingUsers == null)
            {
                // Logged as well as reported, naming the server.
                UserSyncCountJob.logger.error("LOG_PINSAFE_DATA_ERROR",
                        serverName);
                errors.add(LanguageStore.getPhrase("LOG_PINSAFE_DATA_ERROR",
                        serverName));
                return;
            }

            /*
             * Get the groups................................................... */
            final Map<String, String> respositoryGroups = repositoryServer
                    .getRepositoryGroups();

            /*
             * Loop through the groups adding all users to allUsers............. */
            final UserInfoMap allUsers = new UserInfoMap(
                    database.isCaseSensitive());
            // Filled by getUsersAndRights with one rights set per group it processes; the rights
            // pass below reads it to give each user the union for its groups.
            final Map<String, Set<UserRight>> groupUserRightsSetMap = new HashMap<>();
            // A RepositoryException from any pass below abandons the rest of the run, while
            // changes already made by earlier passes stay in place.
            try
            {
                /*
                 * Get users for the server and their rights corresponding to its respective
                 * repository group.
                 */
                this.getUsersAndRights(respositoryGroups, allUsers,
                        groupUserRightsSetMap, serverName, errors);

                /*
                 * Set each user's rights depending on the groups he/she is in...... */
                this.setRightsOnUsersAccordingToGroupMembership(allUsers,
                        groupUserRightsSetMap);

                /* Set up a hash table for user names....................... */

                final Hashtable<String, String> usernamesRepoositoryNamesMap = new Hashtable<>();

                /* Create a hit list and a set of deleted users ............... */
                final Set<String> hitList = new HashSet<>();
                // Local names deleted or soft-deleted during the existing-user pass;
                // iterateNewUsers uses this set to avoid recreating them in the same run.
                final Set<String> deletedUsers = new HashSet<>();

                // Only used here to read the alert and transport group sets.
                final PinsafeTransportManager transportMgr = PinsafeTransportManager
                        .getInstance();
                // Read once per run and passed down to checkGroups with every matched user.
                final Set<String> alertGroups = transportMgr.getAlertGroups();
                // Read once per run and passed down with the alert groups.
                final Set<String> transportGroups = transportMgr
                        .getTransportGroups();

                // The attribute whose first value is a user's local username, e.g. a uid
                // attribute.
                final String nameOfUserAttrInRepo = this.repository
                        .getUserAttribute();
                // The attribute names fetched for every user; they must include the username
                // attribute and the password, PIN and expiry attributes for those features to
                // work.
                final String[] attrNamesInRepo = this
                        .getUserAttributeNames(serverName);
                // Logs the start of the existing-user pass.
                UserSyncCountJob.logger.info("LOG_PROCESSING_EXISTING_USERS",
                        serverName);
                // Runs first because it removes matched users from allUsers and fills hitList and
                // deletedUsers, which tell the new-user pass which repository users are really new
                // and which are renames.
                this.iterateExistingUsers(mode, hitList, allUsers,
                        usernamesRepoositoryNamesMap, nameOfUserAttrInRepo,
                        attrNamesInRepo, transportGroups, alertGroups,
                        this.existingUsers, deletedUsers, errors);

                // A full run creates users, processes deletions and informs third parties; a
                // count-only run stops after the existing-user pass.
                if (!this.showUserCountOnly)
                {
                    // Logs the start of the new-user pass.
                    UserSyncCountJob.logger.info("LOG_PROCESSING_NEW_USERS",
                            serverName);
                    // iterateNewUsers returns true when at least one local account could not be
                    // created; it also adds its own messages to errors.
                    if (this.iterateNewUsers(mode, hitList, allUsers,
                            usernamesRepoositoryNamesMap, deletedUsers,
                            nameOfUserAttrInRepo, attrNamesInRepo,
                            transportGroups, alertGroups, repositoryServer,
                            errors))
                    {
                        // Added on top of the messages iterateNewUsers has already added.
                        errors.add(
                                LanguageStore.getPhrase("LOG_LICENSE_USER_VIOLATION"));
                    }

                    // Logs the start of deletion processing.
                    UserSyncCountJob.logger.info(
                            "LOG_PROCESSING_DELETED_USERS", serverName);

                    // By now renamed or moved users have been taken off hitList by
                    // iterateNewUsers, so what remains, plus the deletions made earlier, is what
                    // third parties are told to drop.
                    deletedUsers.addAll(hitList);
                    // Entries left on the hit list are removed or soft-deleted now, after
                    // iterateNewUsers had its chance to claim them as renames.
                    this.iterateHitList(mode, hitList);

                    /* Process third parties data ................................ */
                    UserSyncCountJob.logger.info(
                            "LOG_PROCESSING_THIRD_PARTIES", serverName);
                    // Runs last so the name map holds every user matched or created in this run.
                    this.iterateThirdParties(respositoryGroups,
                            usernamesRepoositoryNamesMap, deletedUsers,
                            serverName);

                    // Logged only when every pass completed without a RepositoryException.
                    UserSyncCountJob.logger.info("LOG_USER_SYNC_FINISHED",
                            serverName);

                } // for showing only the user count - only goes through
                  // the
                  // existing users and compares.
                else
                {
                    // Count-only path: no new users are created and nothing on the hit list is
                    // deleted, but matched users were still updated by the existing-user pass.
                    if (this.existingUsers != null)
                    {
                        // allUsers now holds only repository users that no existing local user
                        // matched; they are kept for getCurrentUsersDn.
                        this.setCurrentUsersDn(allUsers);
                    }
                    else
                    {
                        System.out.println("userList is empty");
                    }
                    // The hit list here holds every existing local user that failed the match,
                    // that is users that a full run would move or delete.
                    UserSyncCountJob.logger.info(
                            "The number of users that are either moved or deleted:"
                                    + hitList.size());
                    // Reset so the next run on this instance is a full sync unless
                    // setShowCountOnly is called again.
                    this.showUserCountOnly = false;
                }
            }
            catch (final RepositoryException x)
            {
                // Logged at info level; changes made before the failure are not rolled back.
                UserSyncCountJob.logger.info("LOG_USER_SYNC_ABANDONED",
                        serverName);
                // The caller is told the run was abandoned for this server.
                errors.add(LanguageStore.getPhrase("LOG_USER_SYNC_ABANDONED",
                        serverName));
                // The finally block still releases the server after this return.
                return;
            }
        }
        finally
        {
            // Releases the per-server marker however the try block ends.
            UserSyncCountJob.endSync(serverName);
        }
    }

    /**
     * Gets the credential.
     *
     * @param userAttrs
     *            the user attrs
     * @param attrName
     *            the attr name
     * @return the credential
     */
    private String getCredential(final Map<String, String[]> userAttrs,
            final String attrName)
    {
        // Resolves one credential for one user from the configured attribute name.
        String cred;

        // No attribute configured means no credential of that kind is imported.
        if (attrName == null || "".equals(attrName))
        {
            cred = "";
        }
        else if (attrName.startsWith("#"))
        {
            // A name starting with '#' is a literal value rather than an attribute, e.g. "#Start1"
            // gives every user "Start1".
            cred = attrName.substring(1);
        }
        else
        {
            // Otherwise only the first value of a multi-valued attribute is used.
            final String[] attrs = userAttrs.get(attrName);
            // A missing or empty attribute yields "" rather than null.
            cred = attrs == null || attrs.length == 0 ? "" : attrs[0];
        }

        // A null first value is also turned into "", so callers can compare the result with ""
        // without a null check.
        if (cred == null)
        {
            cred = "";
        }

        // The result is never null.
        return cred;
    }

    /**
     * Local username to repository name, as recorded by the latest existing-user pass; null until
     * a run has reached that pass.
     */
    @Override
    public Map<String, String> getCurrentUserMap() {
        return currentUserMap;
    }

    /**
     * Holds a value only after a count-only run; a full run leaves whatever value was there
     * before.
     */
    public UserInfoMap getCurrentUsersDn()
    {
        return this.listOfLDAPNames;
    }

    /**
     * Gets the key.
     *
     * @param name the name
     * @return the key
     */
    private String getKey(final String name)
    {
        // Same folding as UserInfoMap.getKey, but driven by the flag read in execute rather than
        // by the database at map construction.
        return name == null ? ""
                : this.caseSensitiveDatabase ? name : name.toLowerCase();
    }

    @Override
    public Map<String, String>
                            getRemoteUserMap() {
        // Folded local username to repository name, built by getUsersAndRights; each run replaces
        // the map with a new one.
        return remoteUserMap;
    }

    /**
     * Gets the repository credentials.
     *
     * @param userAttrs the user attrs
     * @return the repository credentials
     */
    private StringTuple getRepositoryCredentials(
            final Map<String, String[]> userAttrs)
    {
        // The tuple holds the password first and the PIN second; either side is "" when the
        // repository supplies no value.
        return new StringTuple(
                this.getCredential(userAttrs,
                        this.repository.getPwdAttribute()),
                this.getCredential(userAttrs, this.repository.getPinAttribute()));
    }

    /**
     * Gets the user attribute names.
     *
     * @param serverName
     *            the server name
     * @return the user attribute names
     */
    private String[] getUserAttributeNames(final String serverName)
    {
        // The repository decides which attributes this server needs.
        final List<String> attrList = this.repository
                .getRequiredUserAttributes(serverName);
        // The list becomes an array because getAttributes takes one.
        return attrList.toArray(new String[0]);
    }

    /**
     * Gets the users and rights.
     *
     * @param groups the groups
     * @param allUsers the all users
     * @param gRights the g rights
     * @param serverName the server name
     * @param errors the errors
     * @throws RepositoryException the repository exception
     */
    private void getUsersAndRights(final Map<String, String> groups,
            final UserInfoMap allUsers,
            final Map<String, Set<UserRight>> gRights, final String serverName,
            final List<String> errors) throws RepositoryException
    {
        // Becomes true only once a group with a non-empty definition is seen; it decides between
        // the "no groups" and "no users" warnings below.
        boolean hasGroups = false;
        // Stays null for non-LDAP repositories, which also turns off the group checks and the
        // context close below.
        LDAPRepository ldapRep = null;
        // Stays null if the context cannot be opened.
        LdapContext ldapContext = null;
        // Only LDAP repositories get the check that each group definition really names a group;
        // other repository types skip it.
        if (this.repository instanceof LDAPRepository)
        {
            ldapRep = (LDAPRepository) this.repository;
            try
            {
                // The context is shared across all the group checks and closed in the finally
                // block below.
                ldapContext = ldapRep.getLdapContext();
            }
            catch (final NamingException e)
            {
                // A context failure is logged and the check is skipped, but group members are
                // still fetched through the repository.
                UserSyncCountJob.logger.error("LDAP_CONTEXT_ERROR", e);
                // A null context skips the per-group check for the rest of the run.
                ldapContext = null;
            }
        }

        try
        {
            // Replaced at the start of each run, so it reflects only the groups read now.
            this.remoteUserMap = new HashMap<>();

            // Keys are the group names used for rights and memberships; values are the repository
            // definitions, e.g. an LDAP group name.
            for (final String groupName : groups.keySet())
            {
                // The definition is what the repository is asked about; the key is used for rights
                // and memberships.
                final String groupDef = groups.get(groupName);
                // Groups with an empty definition are ignored; if every group is empty, the "no
                // groups" warning is raised.
                if (groupDef != null && !groupDef.equals(""))
                {
                    // At least one group is defined, so an empty result later counts as "no users"
                    // rather than "no groups".
                    hasGroups = true;
                    // The group check runs only while an LDAP context is open.
                    if (ldapContext != null)
                    {
                        // Checks and recovery happen per group, so one failing group does not stop
                        // the others.
                        try
                        {
                            // A definition that is not a group is only warned about; the code
                            // carries on and still asks for its members.
                            if (!ldapRep.isGroup(ldapContext, groupDef))
                            {
                                // The warning goes to the caller's messages as well as the log.
                                errors.add(LanguageStore.getPhrase(
                                        "USER_SYNC_NOT_GROUP", serverName,
                                        groupDef));
                                // Logged with the same key as the message.
                                UserSyncCountJob.logger.warn(
                                        "USER_SYNC_NOT_GROUP", serverName,
                                        groupDef);
                            }
                        }
                        catch (final NamingException e)
                        {
                            // A naming failure skips this group entirely: no members are added and
                            // no rights are recorded for it.
                            errors.add(LanguageStore.getPhrase(
                                    "USER_SYNC_NOT_GROUP", serverName, groupDef));
                            // Logged with the same key as the message.
                            UserSyncCountJob.logger.warn("USER_SYNC_NOT_GROUP",
                                    serverName, groupDef);

                            // The message text decides between skipping this group and abandoning
                            // the run.
                            final String causeOfException = e
                                    .getLocalizedMessage();
                            // The exception is logged in full before the decision.
                            UserSyncCountJob.logger
                                    .externalError("naming exception thrown ", e);
                            // A message mentioning "socket" is treated as a lost connection, and
                            // the whole sync is abandoned rather than carrying on with a partial
                            // member list.
                            if (causeOfException != null && causeOfException.contains("socket"))
                            {
                                // Propagates to executeServer, which reports the run as abandoned;
                                // the finally block here still closes the context.
                                throw new RepositoryException("Socket Closed ");
                            }
                            // Any other naming failure only skips this group.
                            continue;
                        }
                        catch (final java.lang.IllegalArgumentException e)
                        {
                            // An unusable group definition skips this group, like a naming failure
                            // without a lost connection.
                            errors.add(LanguageStore.getPhrase(
                                    "USER_SYNC_NOT_GROUP", serverName, groupDef));
                            // Logged with the same key as the message.
                            UserSyncCountJob.logger.warn("USER_SYNC_NOT_GROUP",
                                    serverName, groupDef);
                            // The exception itself goes to the external error log.
                            UserSyncCountJob.logger.externalError("illegal argument ", e);
                            // Moves on to the next group.
                            continue;

                        }
                    }

                    // Returns repository names of the members, which become the keys of allUsers.
                    final Set<String> groupMembers = this.repository
                            .getGroupMembers(groupDef);

                    // An empty or missing member set adds no users, but the group's rights are
                    // still recorded below.
                    if (groupMembers != null && groupMembers.size() > 0)
                    {
                        // Members and the group are recorded before their usernames are looked up.
                        this.addUsers(allUsers, groupMembers, groupName);
                        // The attribute whose first value is the local username.
                        String uidAttribute = this.repository.getUserAttribute();
                        for (final String remoteLdapName : groupMembers)
                        {
                            // One repository lookup per member of each group, so a member of
                            // several groups is looked up once per group.
                            this.tempUserNames = this.repository
                                    .getAttribute(remoteLdapName, uidAttribute);
                            // Members without a username value are left out of the remote map,
                            // though addUsers has already added them to allUsers.
                            if ((this.tempUserNames != null)
                                    && (this.tempUserNames.length > 0))
                            {
                                // The first value is folded the same way as other keys, e.g.
                                // "JSmith" becomes "jsmith" when the database is case-insensitive.
                                String remoteUserName = this.getKey(this.tempUserNames[0]);
                                // Disabled members are left out unless disabled users are
                                // imported.
                                if (this.importDisabledUsers || !this.repository
                                        .isDisabled(remoteLdapName))
                                {
                                    // When two members yield the same folded username, the later
                                    // one overwrites the earlier.
                                    remoteUserMap.put(remoteUserName,
                                            remoteLdapName);
                                    // Stores the map in the remoteUserMap field.
                                    this.setRemoteUserMap(remoteUserMap);
                                }
                            }

                        }
                    }
                    // The rights are looked up by group name, not by definition, and stored for
                    // every group that was not skipped.
                    gRights.put(groupName, GroupRightsService.getInstance()
                            .getGroupRights(groupName));
                }
            }
        }
        finally
        {
            // The context is closed even when the loop ends with an exception.
            if (ldapRep != null)
            {
                // Also called with a null context when opening it failed.
                ldapRep.closeContext(ldapContext);
            }
        }

        // Both warnings leave the run going, so with no repository users every existing local user
        // fails the match in the existing-user pass.
        if (!hasGroups)
        {
            // Reported to the caller as well as logged.
            errors.add(
                    LanguageStore.getPhrase("USER_SYNC_NO_GROUPS",
                            serverName));
            // Logged with the same key as the message.
            UserSyncCountJob.logger.warn("USER_SYNC_NO_GROUPS",
                    serverName);
        }

        else if (allUsers.count() == 0)
        {
            // Only checked when groups were defined; it counts distinct repository names after
            // case folding.
            errors.add(
                    LanguageStore.getPhrase("USER_SYNC_NO_USERS",
                            serverName));
            // Logged with the same key as the message.
            UserSyncCountJob.logger.warn("USER_SYNC_NO_USERS",
                    serverName);
        }
    }

    /**
     * Import credentials.
     *
     * @param userData
     *            the user data
     * @param userAttrs
     *            the user attrs
     * @param pinless
     *            whether the user needs no PIN
     */
    private void importCredentials(final PINsafeUser userData,
            final Map<String, String[]> userAttrs, final boolean pinless)
    {
        /* Import passwords and PINs ....................................... */
        String oldPin = "";
        // The user's current credentials: password first, PIN second.
        final StringTuple credentials = userData.getCredentials();
        // What the repository supplies now; an empty side means nothing to import.
        final StringTuple repcredentials = this
                .getRepositoryCredentials(userAttrs);

        /*
         * Check for password/PIN changes from the repository............... */

        boolean changed = false;

        // Each credential is compared with its repository value below.
        String oldPwd = credentials.a().toString();
        // The stored PIN controls whether anything is imported at all.
        oldPin = credentials.b().toString();

        // A user who already has a PIN is left alone: neither the password nor the PIN is
        // imported, even if the repository values changed.
        if (!"".equals(oldPin))
        {
            // Returns before the repository values are even read.
            return;
        }

        // Compared with the stored password below.
        String newPwd = repcredentials.a().toString();
        // Only considered when the user needs a PIN.
        String newPin = repcredentials.b().toString();

        // A password is imported only when the repository offers a non-empty value different from
        // the stored one; e.g. stored "" with repository "abc" imports "abc", and repository ""
        // changes nothing.
        if (!newPwd.equals(oldPwd) && !newPwd.equals(""))
        {
            // A password import is recorded as a reset activity.
            userData.addActivity(Activity.PASSWORD_RESET);
            // The new password is held here until the single write below.
            oldPwd = newPwd;
            // Logged with the local username, not the repository name.
            UserSyncCountJob.logger.info("LOG_IMPORT_USER_PASSWORD",
                    userData.getUsername());
            // Makes sure the single setCredentials call below happens.
            changed = true;
        }

        // At this point the stored PIN is always "", so any non-empty repository PIN is imported,
        // but only for users whose rights need a PIN.
        if (!pinless && !newPin.equals(oldPin) && !newPin.equals(""))
        {
            // A PIN import is recorded as a reset activity.
            userData.addActivity(Activity.PIN_RESET);
            // Held until the single write below.
            oldPin = newPin;
            // Makes sure the write below happens.
            changed = true;

            // Logged with the local username.
            UserSyncCountJob.logger.info("LOG_IMPORT_USER_PIN",
                    userData.getUsername());
        }

        // Both values are written in one call only when something changed, so an unchanged user
        // gets no write.
        if (changed)
        {
            // Writes the new value for any credential that changed, together with the stored value
            // for the other.
            userData.setCredentials(oldPwd, oldPin);
        }
    }

    /**
     * Import initial credentials.
     *
     * @param userData
     *            the user data
     * @param userAttrs
     *            the user attrs
     * @param pinless
     *            whether the user needs no PIN
     * @return the initial credentials
     */
    private StringTuple importInitialCredentials(final PINsafeUser userData,
            final Map<String, String[]> userAttrs, final boolean pinless)
    {
        /* Import password and PIN ......................................... */
        final StringTuple initialCredentials = this
                .getRepositoryCredentials(userAttrs);

        /* Check whether credentials have been reset ........................ */
        if (!initialCredentials.a().toString().equals(""))
        {
            // A non-empty repository password is logged and recorded as a reset.
            UserSyncCountJob.logger.info("LOG_IMPORT_USER_PASSWORD",
                    userData.getUsername());
            // Recorded as an activity on the new user.
            userData.addActivity(Activity.PASSWORD_RESET);
        }

        // A non-empty repository PIN is recorded whatever the user's rights.
        if (!initialCredentials.b().toString().equals(""))
        {
            // Logged with the local username.
            UserSyncCountJob.logger.info("LOG_IMPORT_USER_PIN",
                    userData.getUsername());
            // Recorded alongside any password reset.
            userData.addActivity(Activity.PIN_RESET);
        }
        // Empty sides tell iterateNewUsers that a credential may still need to be generated.
        return initialCredentials;
    }

    /**
     * Iterate existing users.
     *
     * @param mode
     *            the mode
     * @param hitList
     *            the hit list
     * @param reposUsers
     *            the repos users
     * @param namesMap
     *            the names map
     * @param userAttr
     *            the user attr
     * @param attrs
     *            the attrs
     * @param tGroups
     *            the t groups
     * @param aGroups
     *            the a groups
     * @param existingUsers
     *            the existing users
     * @param deletedUsers
     *            the deleted users
     * @param errors
     *            the errors
     * @throws RepositoryException
     *             the repository exception
     */
    private void iterateExistingUsers(final Mode mode,
            final Set<String> hitList, final UserInfoMap reposUsers,
            final Map<String, String> namesMap, final String userAttr,
            final String[] attrs, final Set<String> tGroups,
            final Set<String> aGroups, final Set<String> existingUsers,
            final Set<String> deletedUsers, final List<String> errors)
            throws RepositoryException
    {
        // Used to audit accounts removed by this pass.
        final AuditLogger auditLogger = AuditLogger.getInstance();
        // When true, an unmatched user that has not expired goes to the hit list rather than being
        // deleted at once, so the new-user pass can claim it as a rename.
        final boolean ignoreNameChange = this.repository.isIgnoreNameChange();
        // When true, deletions only set the DELETED flag and keep the local account.
        final boolean markAsDeleted = this.repository.isMarkAsDeleted();
        // Only writable repositories carry an expiry date and can have expired users removed.
        final boolean writeable = this.repository instanceof ReadWriteRepository;

        // Stays null for read-only repositories, and then no expiry check runs.
        final String expiryDateAttr;
        // Only needed to parse expiry dates.
        final SimpleDateFormat format;
        // Reference date for the expiry comparison.
        final Date today;

        // Expiry settings are prepared only for writable repositories; otherwise all three stay
        // null and the expiry check below is skipped.
        if (writeable)
        {
            // The repository names the attribute that holds the expiry date.
            expiryDateAttr = ((ReadWriteRepository) this.repository)
                    .getExpiryDateAttribute();
            // Expiry dates are parsed as day-month-year, e.g. "05-03-2030".
            format = new SimpleDateFormat("dd-MM-yyyy");
            // Compared with each parsed expiry date.
            today = Utility.today();
        }
        else
        {
            // With no expiry attribute, no user counts as expired.
            expiryDateAttr = null;
            // Not used, since the expiry check is skipped.
            format = null;
            // Not used, since the expiry check is skipped.
            today = null;
        }
        // Rebuilt on each run with one entry per existing local user.
        this.currentUserMap = new HashMap<>();
        // Iterate over PINsafe DB users.
        for (final String user : existingUsers)
        {

            // Opened per user and closed in the finally block unless set to null after removal.
            PINsafeUser userData = null;

            // The finally block closes the record however this user's processing ends.
            try
            {
                // Get user data for the existing User
                userData = mode.getUser(user);

                // Get the repository Name from the database
                final String reposName = userData.getRepositoryName();

                // Filled for every existing user before its repository lookup, matched or not.
                this.currentUserMap.put(user, reposName);
                // Stores the map in the currentUserMap field.
                this.setCurrentUserMap(currentUserMap);

                // Get user named user from the repository
                Map<String, String[]> userAttrs = null;
                // Stays null when the user is not found or has no username attribute.
                String[] newUser = null;
                // True only when the repository returned the username attribute.
                boolean found = false;

                // A lookup failure caused by missing names or the network counts as not found.
                try
                {
                    /*
                     * Disabled users are not looked up unless configured to
                     * import them, so they are treated as not found
                     */
                    if (this.importDisabledUsers
                            || !this.repository.isDisabled(reposName))
                    {
                        // Looked up by the stored repository name, which is what a renamed or
                        // moved entry no longer matches.
                        userAttrs = this.repository.getAttributes(reposName, attrs);
                        // An entry without the username attribute counts as not found.
                        if (userAttrs != null && userAttrs.containsKey(userAttr))
                        {
                            // The same array the repository returned is kept here.
                            newUser = userAttrs.get(userAttr);
                            // The qualifier is written into that array, so userAttrs also carries
                            // the qualified username when it is later passed to
                            // setAttributesOnUser.
                            newUser[0] = this.repository.addQualifier(newUser[0]);
                            // The user may still fail the match below.
                            found = true;
                        }
                    }
                }
                catch (final RepositoryException x)
                {
                    // Only the cause decides whether this counts as not found.
                    final Throwable cause = x.getCause();

                    // These causes, including an unreachable host or a communication failure, make
                    // the user count as not found, so it goes down the unmatched path.
                    if (cause instanceof NameNotFoundException
                            || cause instanceof UnknownHostException
                            || cause instanceof InvalidNameException
                            || cause instanceof CommunicationException)
                    {
                        // The run carries on with this user unmatched.
                        found = false;
                    }
                    else
                    {
                        // Any other repository failure abandons the whole run through
                        // executeServer.
                        throw x;
                    }
                }

                /* Check whether the user's expired */
                boolean expired = false;

                // Expiry only applies to writable repositories.
                if (writeable)
                {
                    // A user without the expiry attribute never expires.
                    if (userAttrs != null
                            && userAttrs.containsKey(expiryDateAttr))
                    {
                        // Only the first value is read.
                        final String[] date = userAttrs.get(expiryDateAttr);

                        // A missing or empty first value means no expiry.
                        if (date != null && date.length > 0
                                && date[0] != null && !"".equals(date[0]))
                        {
                            // A date that does not parse is ignored, so the user is not treated as
                            // expired.
                            try
                            {
                                // Uses the day-month-year format prepared above.
                                final Date expires = format.parse(date[0]);

                                // An expiry date before today marks the user as expired; e.g. an
                                // expiry of "01-01-2020" checked on a later date gives true.
                                if (expires.before(today))
                                {
                                    // Expired users skip both the match and the hit list and go to
                                    // deletion.
                                    expired = true;
                                }
                            }
                            catch (final ParseException x)
                            {
                            }
                        }
                    }
                }

                // Following condition decides whether the user exists on db
                // and
                // LDAP is also the same user
                if (found && !expired && newUser != null && newUser.length > 0
                        && reposUsers.contains(reposName)
                        && newUser[0].compareToIgnoreCase(user) == 0)
                {
                    /*
                     * Name has not changed in the repository. * Checking the
                     * DN as opposed to Swivel ID
                     */
                    namesMap.put(reposUsers.getKey(reposName), user);
                    // Reached when the user was found, has not expired, its repository name is
                    // among this run's group members and the qualified username equals the local
                    // name ignoring case; removing the entry stops the new-user pass from treating
                    // it as new.
                    final UserInfo ui = reposUsers.remove(reposName);

                    /* Process changes to user information */
                    this.checkGroups(ui, userData, tGroups, aGroups, userAttrs);
                    /* Set custom attributes */
                    this.setAttributesOnUser(userData, userAttrs);

                }
                else if ((ignoreNameChange && !expired) || this.showUserCountOnly)
                {
                    /* Add user to hit list */
                    hitList.add(reposUsers.getKey(user));

                }
                else
                {
                    /* We need to delete this user from the database */
                    deletedUsers.add(user);
                    // The alert destination is only needed for the audit entry.
                    final StringTuple transport = UserTransportFacade
                            .getInstance().getAlertTransportTuple(
                                    userData.getUsername(),
                                    userData.getServerName());
                    // An empty string stands in when the user has no alert transport.
                    final String transDest = transport == null ? ""
                            : transport.b();
                    // Soft deletion keeps the account, and the remaining steps for this user still
                    // run.
                    if (markAsDeleted)
                    {
                        /* If we've not yet logged the deletion, log it */
                        if (!userData.getPolicyFlag(PolicyFlag.DELETED))
                        {
                            // The flag and the activity are set only once, so later runs do not
                            // log the deletion again.
                            userData.setPolicyFlag(PolicyFlag.DELETED, true);
                            // Recorded as an activity on the account.
                            userData.addActivity(Activity.ACCOUNT_DELETED);

                            // Logged with the local username.
                            UserSyncCountJob.logger
                                    .info("MARKED_AS_DELETED", user);
                        }
                    }
                    else
                    {
                        /*
                         * First close the existing user, otherwise attempted
                         * removal will fail
                         */
                        userData.close();
                        // Clearing the reference stops the finally block from closing the record
                        // twice and skips the remaining steps for this user.
                        userData = null;
                        // The local account is removed from the mode.
                        mode.removeUser(user);

                        /*
                         * Log the deletion in the Audit Log
                         */
                        auditLogger.auditDelete(user, transDest);

                        /*
                         * Remove expired users from the writable repository
                         */
                        if (expired)
                        {
                            // Dropping the entry from reposUsers also stops the new-user pass from
                            // recreating the expired user, and the repository removal uses the
                            // local username.
                            reposUsers.remove(reposName);
                            ((ReadWriteRepository) this.repository)
                                    .removeUser(user);
                        }
                    }
                }

                // Only users that still have a record reach the security-string check.
                if (userData == null)
                {
                    // Nothing more to do for a removed user.
                    continue;
                }

                // The flags are read after any changes made above.
                final Set<PolicyFlag> policies = userData.getPolicyFlags();
                // A user counts as active only when none of DELETED, DISABLED, INACTIVE or LOCKED
                // is set, so a user soft-deleted just now gets no strings.
                final boolean userIsActive = !policies
                        .contains(PolicyFlag.DELETED)
                        && !policies.contains(PolicyFlag.DISABLED)
                        && !policies.contains(PolicyFlag.INACTIVE)
                        && !policies.contains(PolicyFlag.LOCKED);

                // Users with DUAL rights get new security strings only when authentication does
                // not send them on demand.
                if (userData.getRights().contains(UserRight.DUAL)
                        && !MessageDispatcher.onDemandAuthentication())
                {
                    // Strings are sent only when none are left unused and the user is active.
                    if (userData.getUnusedTransportStrings() <= 0
                            && userIsActive)
                    {
                        // The string transport, not the alert transport, decides where strings go.
                        final StringTuple transport = UserTransportFacade
                                .getInstance().getStringTransportTuple(
                                        userData.getUsername(),
                                        userData.getServerName());
                        // A missing or empty destination means there is nowhere to send strings.
                        if (transport != null && transport.b() != null
                                && !"".equals(transport.b()))
                        {
                            // Sends a new set of strings to the user.
                            MessageDispatcher.sendSecurityStrings(userData);
                        }
                    }
                }
                this.clearDirtyFlagOnUser(user);
            }
            finally
            {
                // Closes every record still open, whether matched, soft-deleted or left on the hit
                // list.
                if (userData != null)
                {
                    // Only this finally block closes records that are still open.
                    userData.close();
                }
            }
        }
    }

    /**
     * Iterate hit list.
     *
     * @param mode
     *            the mode
     * @param hitList
     *            the hit list
     */
    private void iterateHitList(final Mode mode, final Set<String> hitList)
    {
        // Used to audit each hard deletion.
        final AuditLogger auditLogger = AuditLogger.getInstance();

        // Process the hitlist for deletions
        for (final String deleteUser : hitList)
        {
            // Hit list entries are folded local names, so this lookup relies on the mode finding
            // the user under that key.
            final PINsafeUser userData = mode.getUser(deleteUser);
            // Assigned inside the try block and read only after it ends normally.
            final String transDest;

            // The record is closed in the finally block before any removal.
            try
            {
                // The destination recorded in the audit entry comes from the string transport.
                final StringTuple transport = UserTransportFacade
                        .getInstance().getStringTransportTuple(
                                userData.getUsername(),
                                userData.getServerName());

                // An empty string stands in when the user has no string transport.
                transDest = transport == null ? ""
                        : transport.b();

                // Soft deletion sets the flag once and records the activity only the first time.
                if (this.repository.isMarkAsDeleted())
                {
                    // A user already flagged is left unchanged.
                    if (!userData.getPolicyFlag(PolicyFlag.DELETED))
                    {
                        // Marks the user deleted without removing it.
                        userData.setPolicyFlag(PolicyFlag.DELETED, true);
                        // Recorded as an activity on the account.
                        userData.addActivity(Activity.ACCOUNT_DELETED);
                    }
                }
            }
            finally
            {
                // The record is closed before any removal below, in the same order as hard
                // deletion in the existing-user pass.
                userData.close();
            }

            // Hard deletion happens only after the record is closed.
            if (!this.repository.isMarkAsDeleted())
            {
                // Removes the account by the hit list key.
                mode.removeUser(deleteUser);
                // The audit entry uses the destination read before the record was closed.
                auditLogger.auditDelete(deleteUser, transDest);
            }
        }
    }

    /**
     * Iterate new users.
     *
     * @param mode
     *            the mode
     * @param hitList
     *            the hit list
     * @param allUsers
     *            the all users
     * @param namesMap
     *            the names map
     * @param deletedUsers
     *            the deleted users
     * @param userAttr
     *            the user attr
     * @param attrs
     *            the attrs
     * @param tGroups
     *            the t groups
     * @param aGroups
     *            the a groups
     * @param repos
     *            the repos
     * @param errors
     *            the errors
     * @return true, if adding a user failed
     * @throws RepositoryException
     *             the repository exception
     */
    private boolean iterateNewUsers(final Mode mode, final Set<String> hitList,
            final UserInfoMap allUsers,
            final Map<String, String> namesMap, final Set<String> deletedUsers,
            final String userAttr, final String[] attrs,
            final Set<String> tGroups, final Set<String> aGroups,
            final RepositoryServer repos, final List<String> errors)
            throws RepositoryException
    {
        // Used to audit each account created.
        final AuditLogger auditLogger = AuditLogger.getInstance();
        // The running total starts from the mode's current count and goes up with each creation,
        // so the licence check covers users added earlier in this loop.
        long userCount = mode.getTotalUserCount();
        // Licence ceiling: with maxUsers 100 and 100 users, no account is created and each skipped
        // user sets the violation flag.
        final long maxUsers = LicenseStore.getInstance().getNumberOfCoreUsers();
        // Decides whether a local account found under this username but not matched to this server
        // may be moved here.
        final Boolean allowChangeRepos = UserSyncCountJob.serversGroup
                .getBoolean("reposchangeable");
        // Only writable repositories provide an expiry date for deleted users.
        final boolean reposWriteable = this.repository instanceof ReadWriteRepository;
        // Null for read-only repositories, which turns off the expiry check below.
        final String expiryDateAttribute = reposWriteable
                ? ((ReadWriteRepository) this.repository)
                        .getExpiryDateAttribute()
                : null;
        // Expiry dates use the same day-month-year format as the existing-user pass.
        final SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        // Reference date for the expiry check.
        final Date today = Utility.today();
        // Each flag adds its own message after the loop.
        boolean duplicateUsers = false;
        // Set when a user is skipped because of the licence limit.
        boolean violated = false;
        // This is also the method's return value.
        boolean addUserFailed = false;

        // allUsers now holds only repository users that no existing local user matched, expired
        // users already having been removed.
        for (final UserInfo userInfo : allUsers)
        {
            String user = null;
            PINsafeUser userData = null;
            // Also used to fetch this user's attributes.
            final String reposName = userInfo.getReposName();

            // A RepositoryException here only affects this user; the loop carries on.
            try
            {
                // Attributes are fetched by repository name for every candidate.
                final Map<String, String[]> userAttrs = this.repository
                        .getAttributes(reposName, attrs);
                // An entry without the username attribute is only warned about.
                if (userAttrs != null && userAttrs.containsKey(userAttr))
                {
                    // The first username value becomes the local name.
                    user = (userAttrs.get(userAttr))[0];
                    // Folded first and then qualified, e.g. "JSmith" in a case-insensitive
                    // database becomes "jsmith" before the qualifier is added.
                    user = this.repository.addQualifier(allUsers.getKey(user));

                    /*
                     * Ignore disabled users if we've been configured to do
                     * so........
                     */
                    if (this.importDisabledUsers
                            || !this.repository.isDisabled(reposName))
                    {
                        /*
                         * Check for users who have been renamed to be existing,
                         * and carry over
                         */
                        if (hitList.contains(user))
                        {
                            /*
                             * If the swivel user has been renamed it will be on
                             * the hit list.
                             */
                            namesMap.put(allUsers.getKey(reposName), user);
                            // A hit list entry under this username is an existing account whose
                            // repository name changed; it gets the new repository name instead of
                            // a new account.
                            userData = mode.getUser(user);
                            // The new repository name is stored on the account.
                            userData.setRepositoryName(reposName);
                            // Taken off the hit list so it is not deleted later in this run.
                            hitList.remove(allUsers.getKey(user));

                            /*
                             * Rights assignment and Group Membership
                             */
                            this.checkGroups(userInfo, userData, tGroups,
                                    aGroups, userAttrs);
                            /* Set custom attributes */
                            this.setAttributesOnUser(userData, userAttrs);
                            // Logged with the local username.
                            UserSyncCountJob.logger.info(
                                    "LOG_CHANGE_USER_PINSAFE_DATA", user);

                        }
                        else if (deletedUsers.contains(user))
                        {
                            /*
                             * Found a deleted user. We can add them back in as
                             * long as their account isn't expired (ReadWrite
                             * repositories only).
                             */
                            boolean expired = false;

                            // Only writable repositories can show that a deleted user has since
                            // expired.
                            if (reposWriteable)
                            {
                                // An empty or missing attribute name means no expiry check.
                                if (expiryDateAttribute != null
                                        && !"".equals(expiryDateAttribute))
                                {
                                    // A user without the expiry attribute counts as not expired.
                                    if (userAttrs
                                            .containsKey(expiryDateAttribute))
                                    {
                                        // Only the first value is read.
                                        final String[] expiryDate = userAttrs
                                                .get(expiryDateAttribute);
                                        // Empty values mean no expiry.
                                        if (expiryDate != null
                                                && expiryDate.length > 0
                                                && expiryDate[0] != null
                                                && !"".equals(expiryDate[0]))
                                        {
                                            // A date that does not parse leaves the user not
                                            // expired.
                                            try
                                            {
                                                // Parsed with the day-month-year format.
                                                final Date expires = format
                                                        .parse(expiryDate[0]);

                                                // A date before today means expired.
                                                if (expires.before(today))
                                                {
                                                    // An expired deleted user is simply not recreated.
                                                    expired = true;
                                                }
                                            }
                                            catch (final ParseException x)
                                            {
                                            }
                                        }
                                    }
                                }
                            }

                            // A deleted user is never recreated in the same run; if it has not
                            // expired it is reported as blocked, otherwise it is skipped quietly.
                            if (!expired)
                            {
                                // Adds the existing-users message once after the loop.
                                duplicateUsers = true;
                                // Logged as a warning with the local username.
                                UserSyncCountJob.logger.warn(
                                        "USER_BLOCKED_BY_DELETED", user);
                            }
                        }
                        else
                        {
                            /*
                             * Brand new user to database, but test to see if
                             * they exist in current mode
                             */
                            userData = mode.getUser(user);

                            // A local account with this username exists but was not matched to
                            // this repository entry by the existing-user pass.
                            if (userData != null)
                            {
                                // Moving is allowed only when reposchangeable is set; otherwise
                                // the username is reported as blocked.
                                if (allowChangeRepos)
                                {
                                    /*
                                     * We can move existing users to a different
                                     * repository
                                     */
                                    userData.changeRepository(repos
                                            .getServerID());
                                    // The move also records the new repository name.
                                    userData.setRepositoryName(reposName);
                                    // Taken off the hit list so the moved account is not deleted
                                    // later.
                                    hitList.remove(user);
                                    /*
                                     * Rights assignment and Group Membership
                                     */
                                    this.checkGroups(userInfo, userData,
                                            tGroups, aGroups, userAttrs);
                                    /* Set custom attributes */
                                    this.setAttributesOnUser(userData,
                                            userAttrs);
                                }
                                else
                                {
                                    // Without permission to move, the entry is skipped and
                                    // reported.
                                    duplicateUsers = true;
                                    // Logged with the local username.
                                    UserSyncCountJob.logger.error(
                                            "USER_BLOCKED_BY_EXISTING", user);
                                }
                            }
                            else
                            {
                                /*
                                 * We're good to add a user to the database now
                                 * but must be mindful of the license
                                 */

                                if (userCount >= maxUsers)
                                {
                                    // Further users are still checked and skipped in the same way,
                                    // and the violation is reported once after the loop.
                                    violated = true;

                                }
                                else
                                {
                                    // The name map is filled before the account is created.
                                    namesMap.put(allUsers.getKey(reposName),
                                            user);
                                    // The account is created with the repository name, local
                                    // username and this server's ID and name.
                                    userData = mode.addUser(reposName, user,
                                            repos.getServerID(),
                                            repos.getServerName());

                                    // A null result means creation failed; the loop moves on and
                                    // the method will return true.
                                    if (userData == null)
                                    {
                                        // Logged with the local username.
                                        UserSyncCountJob.logger.error(
                                                "LOG_CREATE_USER_PINSAFE_DATA_FAIL",
                                                user);
                                        // Makes the method return true.
                                        addUserFailed = true;
                                        // The finally block still runs, with nothing to close.
                                        continue;
                                    }

                                    /*
                                     * Set groups and rights
                                     */
                                    final Set<String> userReposGroups = allUsers
                                            .get(reposName).getGroups();
                                    // The rights are those worked out from the user's groups
                                    // before any pass began.
                                    final Set<UserRight> userRightList = userInfo
                                            .getRights();
                                    // Rights are set before the PIN decision below, which depends
                                    // on them.
                                    userData.setRights(userRightList);
                                    // Group memberships come from the same entry.
                                    this.setGroupMembership(userData,
                                            userReposGroups);

                                    /* Set custom attributes */
                                    this.setAttributesOnUser(userData,
                                            userAttrs);

                                    /* Import credentials */
                                    final boolean pinless = !AlwaysUsePinForSingleChannel
                                            .userNeedsAPin(userRightList);
                                    // Credentials are read from the repository attributes.
                                    final StringTuple credentials = this
                                            .importInitialCredentials(userData,
                                                    userAttrs, pinless);

                                    // An empty password may be filled in below.
                                    String password = credentials.a();
                                    // An empty PIN may be filled in below.
                                    String pin = credentials.b();

                                    /*
                                     * If so configured, randomly generate an
                                     * initial password or PIN for this user
                                     */
                                    if (UserSyncCountJob.policyGroup
                                            .getBoolean("createcredentials"))
                                    {
                                        // A password is generated only when the repository gave
                                        // none and the password policy enforces one.
                                        if ("".equals(password))
                                        {
                                            // The password policy section of the configuration.
                                            final ConfigurationGroup passwordGroup = ConfigurationStore
                                                    .getSection("policy").getGroup("password");
                                            // Without enforcepassword the new user gets no
                                            // password.
                                            if (passwordGroup
                                                    .getBoolean("enforcepassword"))
                                            {
                                                // A random password is generated for the user.
                                                password = Utility
                                                        .getRandomPassword();
                                                // Logged with the local username.
                                                UserSyncCountJob.logger
                                                        .info("LOG_PASSWORD_CREATED", user);
                                            }
                                        }

                                        // A PIN is generated only when none was imported and the
                                        // user's rights need one.
                                        if ("".equals(pin) && !pinless)
                                        {
                                            // The PIN policy section of the configuration.
                                            final ConfigurationGroup pinGroup = ConfigurationStore
                                                    .getSection("policy").getGroup("pin");

                                            // The generated PIN follows the configured size, the
                                            // maximum number of repeated digits and whether
                                            // patterns are allowed.
                                            pin = Utility.getCompliantPIN(
                                                    pinGroup.getLong("pinsize")
                                                            .intValue(),
                                                    pinGroup.getLong(
                                                            "maxrepeats")
                                                            .intValue(),
                                                    pinGroup.getBoolean(
                                                            "patternsok"));
                                            // Logged with the local username.
                                            UserSyncCountJob.logger.info("LOG_PIN_CREATED", user);
                                        }
                                    }

                                    /*
                                     * Import additional flags
                                     */
                                    if (this.importDisabledState)
                                    {
                                        // Reachable for a disabled entry only when disabled users
                                        // are imported, since otherwise the earlier check skips
                                        // such users.
                                        if (this.repository.isDisabled(reposName))
                                        {
                                            // The new account starts disabled.
                                            userData.setPolicyFlag(
                                                    PolicyFlag.DISABLED,
                                                    true);
                                            // Recorded as an activity on the account.
                                            userData.addActivity(Activity.ACCOUNT_DISABLED);
                                            // Logged with the local username.
                                            UserSyncCountJob.logger.info(
                                                    "LOG_USER_DISABLED_REPOS",
                                                    user);
                                        }
                                    }

                                    /*
                                     * We always log user creation
                                     */
                                    final StringTuple transport = UserTransportFacade
                                            .getInstance()
                                            .getAlertTransportTuple(
                                                    userData.getUsername(),
                                                    userData.getServerName());
                                    // An empty string stands in when the user has no alert
                                    // transport.
                                    final String transDest = transport == null
                                            ? "" : transport.b();
                                    // The audit entry uses the alert destination.
                                    auditLogger.auditCreate(userData, transDest);

                                    /*
                                     * Send initial credentials
                                     */
                                    MessageDispatcher.setAndSendCredentials(
                                            userData, password, pin, pinless);
                                    // Counted only after a successful creation, so failures and
                                    // skipped users do not use up licence places.
                                    userCount++;

                                    /*
                                     * Send Security Strings
                                     */
                                    if (userRightList.contains(UserRight.DUAL)
                                            && !MessageDispatcher
                                                    .onDemandAuthentication())
                                    {
                                        // Strings go to the string transport destination.
                                        final StringTuple transport2 = UserTransportFacade
                                                .getInstance()
                                                .getStringTransportTuple(
                                                        userData.getUsername(),
                                                        userData.getServerName());
                                        // Strings are sent only when that destination is
                                        // non-empty.
                                        if (transport2 != null
                                                && transport2.b() != null
                                                && !"".equals(
                                                        transport2.b()))
                                        {
                                            // Sends the first security strings to the new user.
                                            MessageDispatcher
                                                    .sendSecurityStrings(
                                                            userData);
                                        }
                                    }
                                }
                            }
                        }

                        this.clearDirtyFlagOnUser(userInfo.getReposName());
                    }
                }
                else
                {
                    // The entry is skipped; the warning names both the repository name and the
                    // missing attribute.
                    UserSyncCountJob.logger.warn("ERROR_USERNAME_ATTRIBUTE",
                            reposName, userAttr);
                }
            }
            catch (final RepositoryException x)
            {
                // Only a resolved username can be removed.
                if (user != null)
                {
                    // The record is closed before removal, since an open record cannot be removed.
                    if (userData != null)
                    {
                        // Closes the open record.
                        userData.close();
                        // Stops the finally block from closing it again.
                        userData = null;
                    }

                    // The account under this username is removed from the mode.
                    mode.removeUser(user);
                }

                // Logged with the repository name; the loop goes on with the next user.
                UserSyncCountJob.logger.externalError("ADD_USER_FAILED",
                        x, userInfo.reposname);
            }
            finally
            {
                if (userData != null)
                {
                    // Closes records that are still open, whether updated, moved or newly created.
                    userData.close();
                }
            }
        }

        // Called once after every candidate has been processed.
        repos.clearInitialCredentials();

        // Reported once, however many users the licence limit blocked.
        if (violated)
        {
            UserSyncCountJob.logger.error("LOG_LICENSE_USER_VIOLATION");
            errors.add(
                    LanguageStore.getPhrase("LOG_LICENSE_USER_VIOLATION"));
        }
        if (addUserFailed)
        {
            // Reported when any account could not be created.
            errors.add(LanguageStore.getPhrase("ADD_USERS_FAILED"));
        }

        if (duplicateUsers)
        {
            // Covers users blocked by a deleted or an existing account with the same username.
            errors.add(
                    LanguageStore.getPhrase("USER_SYNC_EXISTING_USERS"));
        }

        // Only failed creations make this true; licence and duplicate problems are reported
        // through errors alone.
        return addUserFailed;
    }

    /**
     * Iterate third parties.
     *
     * @param groups
     *            the groups
     * @param uNames
     *            the u names
     * @param hitList
     *            the hit list
     * @param serverName
     *            the server name
     * @throws RepositoryException
     *             the repository exception
     */
    private void iterateThirdParties(final Map<String, String> groups,
            final Map<String, String> uNames, final Set<String> hitList,
            final String serverName) throws RepositoryException
    {
        // Third parties are handled in the order of their IDs in the map.
        final ThirdPartyManager thirdPartyMgr = ThirdPartyManager.getInstance();
        // Every third party is looked at; those without a usable group are skipped.
        final Map<String, PinsafeThirdParty> thirdParties = thirdPartyMgr
                .getThirdParties();

        for (final String ID : thirdParties.keySet())
        {
            // Each third party is tied to at most one repository group name.
            final String groupName = thirdPartyMgr
                    .getThirdPartyGroup(ID);
            // An empty name or "-" means no group is linked, so the third party is skipped.
            if (groupName.length() == 0 || groupName.equals("-"))
            {
                continue;
            }

            // Looked up in this server's groups, so a third party whose group is not configured
            // here is skipped.
            final String groupDef = groups.get(groupName);
            if (groupDef == null || groupDef.length() == 0)
            {
                continue;
            }

            // The third party object receives the deletions and the new member list.
            final PinsafeThirdParty thirdParty = thirdParties.get(ID);

            /* Inform the third party of deleted or moved users ............. */
            if (!this.repository.isMarkAsDeleted())
            {
                // With hard deletion, third parties drop every local name deleted or still on the
                // hit list; with soft deletion they are not told.
                thirdParty.deleteUsers(serverName, hitList);
            }

            /* Inform third party of changes to the membership list ......... */
            final Set<String> tpReposUsers = this.repository
                    .getGroupMembers(groupDef);

            if (tpReposUsers != null)
            {
                // Sized for the member count to avoid rehashing.
                final HashSet<String> tpUsers = new HashSet<>(tpReposUsers.size());

                for (final String reposUser : tpReposUsers)
                {
                    // Converting a repository user name into a swivel username

                    final String tpUser = uNames.get(reposUser.toLowerCase());

                    // Members without a matched or created local account are left out.
                    if (tpUser != null)
                    {
                        tpUsers.add(tpUser);
                    }
                }

                // Every local name matched or created in this run that is not in this group is
                // removed, e.g. names {a, b, c} with members {a} deletes {b, c}.
                final Set<String> oldUsers = new HashSet<>(uNames.values());
                oldUsers.removeAll(tpUsers);
                // Removes the users that are not members of this group.
                thirdParty.deleteUsers(serverName, oldUsers);

                // Sets the full member list after the deletions.
                thirdParty.setUsers(serverName, tpUsers);
            }
        }
    }

    /**
     * Sets the mapped repository attributes on the user, keeping the user's
     * local attributes.
     *
     * @param userData
     *            the user data
     * @param attributes
     *            the attributes
     */
    protected void setAttributesOnUser(final PINsafeUser userData,
            final Map<String, String[]> attributes)
    {
        // Keys are repository attribute names as returned by getAttributes.
        final Set<String> attributeNames = attributes.keySet();
        final Map<String, String> userAtt = new HashMap<>();
        for (final String attributeName : attributeNames)
        {
            final String[] attrs = attributes.get(attributeName);
            if (attrs != null && attrs.length > 0)
            {
                // One repository attribute can feed several local attributes; a repository
                // attribute with no mapping is dropped.
                final String[] attrNames = this.attrMap.get(attributeName);
                if (attrNames != null && attrNames.length != 0)
                {
                    for (final String attrName : attrNames)
                    {
                        if (attrName != null)
                        {
                            // Only the first value of a multi-valued attribute is copied.
                            String attrValue = attrs[0];
                            // Phone attributes are reformatted by the repository before being
                            // stored.
                            if (RepositoryManager.getInstance()
                                    .isPhoneAttribute(attrName))
                            {
                                attrValue = this.repository
                                        .reformatPhoneNumber(attrValue);
                            }
                            // When two repository attributes map to the same local name, the one
                            // handled last wins, in HashMap order.
                            userAtt.put(attrName, attrValue);
                        }
                    }
                }
            }
        }
        // Local attributes are added last, so they override repository values with the same name;
        // e.g. a local "mobile" replaces the repository one.
        userAtt.putAll(userData.getLocalAttributes());
        // The merged map replaces the user's attributes as one set.
        userData.setAttributes(userAtt);
    }

    /**
     * Set the current user map to current DN and db.
     *
     * @param currentusermap the current user map
     */
    @Override
    public void setCurrentUserMap(final Map<String, String> currentusermap) {
        // Stores the given map as is.
        this.currentUserMap = currentusermap;
    }

    public void setCurrentUsersDn(final UserInfoMap allUsers)
    {
        // Stores the given map as is, with no copy.
        this.listOfLDAPNames = allUsers;
    }

    /**
     * Sets the group membership.
     *
     * @param userData
     *            the user data
     * @param userGroups
     *            the user groups
     */
    private void setGroupMembership(final PINsafeUser userData,
            final Set<String> userGroups)
    {
        // The user's agents are set to exactly the groups in this set.
        userData.setAgents(userGroups);
    }

    /**
     * Set the remote user map to remoteDN and db.
     *
     * @param remoteusermap the remote user map
     */
    @Override
    public void setRemoteUserMap(final Map<String, String> remoteusermap) {
        // Stores the given map as is.
        this.remoteUserMap = remoteusermap;

    }

    /**
     * Sets the rights on users according to group membership.
     *
     * @param swivelUsers
     *            the swivel users
     * @param groupRights
     *            the group rights
     */
    private void setRightsOnUsersAccordingToGroupMembership(
            final UserInfoMap swivelUsers,
            final Map<String, Set<UserRight>> groupRights)
    {
        // Runs after every group has been read, so each user gets the union of rights for all of
        // its groups.
        for (final UserInfo swivelUser : swivelUsers)
        {
            for (final String group : swivelUser.getGroups())
            {
                // E.g. a user in groups "staff" and "remote" gets the rights of both; the lookup
                // relies on getUsersAndRights having stored a rights set for each group a user was
                // added under.
                swivelUser.addAllRights(groupRights.get(group));
            }
        }
    }

    public void setShowCountOnly(final boolean showusercountonly)
    {

        // Affects only the next executeServer run, which resets it when the count-only branch
        // ends.
        this.showUserCountOnly = showusercountonly;
    }

    /**
     * Setup.
     *
     * @param serverName
     *            the server name
     */
    private void setup(final String serverName)
    {
        // Stores null when the name is unknown, which sends execute down the all-servers path.
        this.server = RepositoryManager.getInstance().getServer(serverName);
    }
}
