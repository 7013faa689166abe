/*
 * Synchronises the PINsafe user database with each configured repository server, as a Quartz job.
 * execute picks one named server or all servers and hands each to executeServer. That method
 * checks that the mode has a repository, the database is writable and the repository is
 * configured, then builds user-to-group and group-to-rights maps. It then runs four passes in a
 * fixed order: existing users, new users, the deferred hit list, and third-party group links. The
 * helpers share the instance fields repository and importDisabled, which executeServer sets for
 * each server before the passes run.
 */
package com.dalrevel.pinsafe.user.mode;

import com.dalrevel.pinsafe.audit.AuditLogger;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.license.LicenseStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.thirdParty.PinsafeThirdParty;
import com.dalrevel.pinsafe.thirdParty.ThirdPartyManager;
import com.dalrevel.pinsafe.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.Mode;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.PINsafeUser.TimestampType;
import com.dalrevel.pinsafe.user.PINsafeUser.UserFunction;
import com.dalrevel.pinsafe.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.pinsafe.user.repository.RepositoryException;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.utility.Tuple;
import com.dalrevel.pinsafe.utility.Utility;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.NameNotFoundException;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Quartz creates the job through the no-argument constructor, which leaves server null, so execute
 * must find the server name in the job data or job name, or else sync every server.
 */
public class UserSyncJob implements Job {

  private static final PINsafeLogger logger;

  /**
   * Stays null until registerConfiguration runs; iterateNewUsers reads createcredentials from it
   * whenever it creates a user, so registration must happen before any sync that adds users.
   */
  private static ConfigurationGroup policyGroup;

  static {
    logger = PINsafeLogger.getLogger(UserSyncJob.class);
  }

  /**
   * Registers createcredentials under policy/general with a default of true, so new users get
   * generated credentials unless an administrator turns this off.
   */
  public static void registerConfiguration() {
    logger.debugEntering();
    policyGroup = ConfigurationStore.getSection("policy")
        .getGroup("general");
    policyGroup.registerBoolean("createcredentials", true);
    logger.debugLeaving();
  }

  /**
   * Copied from the current repository at the start of each server run; when true, the
   * repository's disabled state is copied onto PINsafe users in both directions.
   */
  private boolean importDisabled;

  /**
   * Overwritten by executeServer for each server, so when execute loops over several servers every
   * helper works against the server currently being processed.
   */
  private ReadOnlyRepository repository;

  /**
   * Set by setup, or by execute when a server name is found; while it is null and no name is
   * given, execute syncs all servers.
   */
  private RepositoryServer server;

  public UserSyncJob() {
    super();
    this.server = null;
  }

  /**
   * Binds the job to one repository server by name through setup.
   */
  public UserSyncJob(String name) {
    this();
    setup(name);
  }

  /**
   * Inverts group membership into a map from user to group names, creating each user's set the
   * first time the user is seen. Example: group A with members {u1, u2}, then group B with {u2},
   * gives u1 -> {A} and u2 -> {A, B}.
   */
  private void addUsers(
      Map<String, Set<String>> userGroupName,
      Set<String> userNames, String groupName
  ) {
    for (String user_name : userNames) {
      if (userGroupName.containsKey(user_name)) {
        Set<String> user_groups = userGroupName.get(user_name);
        user_groups.add(groupName);
      } else {
        Set<String> group_name_set = new HashSet<>();
        group_name_set.add(groupName);

        userGroupName.put(user_name, group_name_set);
      }
    }
  }

  /**
   * Brings a user that is already stored into line with the repository. Rights and agent groups
   * are always replaced. The dual transport is only touched for users with DUAL rights. Alerts are
   * handled for every user, and disabled state only when importDisabled is set. For both
   * transports, the number of the user's groups that map to a transport decides the result: none
   * clears the transport, one sets it, and more than one logs an error and leaves the current
   * value as it is.
   */
  private void checkGroups(
      String pinsafeName, String repositoryName, PINsafeUser pinsafeUser,
      Set<String> userGroups, Set<UserFunction> userRights,
      Set<String> transportGroups, Set<String> alertGroups
  ) throws RepositoryException {
    pinsafeUser.setGroups(userRights);
    setGroupMembership(pinsafeUser, userGroups);

    // Dual transports
    if (userRights.contains(UserFunction.DUAL)) {
      // Copies the set so that retainAll does not shrink the caller's userGroups, which the alert
      // step below still needs.
      HashSet<String> dualGroups = new HashSet<>(userGroups);
      dualGroups.retainAll(transportGroups);
      switch (dualGroups.size()) {
        case 0:
          pinsafeUser.clearTransport();
          break;
        case 1:
          if (setDualTransport(
              pinsafeName,
              repositoryName,
              pinsafeUser,
              dualGroups.iterator().next())) {
            // Security strings go out only when setDualTransport reports a changed address, so an
            // unchanged user is not sent them again on every sync.
            MessageDispatcher.sendSecurityStrings(pinsafeUser);
          }
          break;
        default:
          logger.error("LOG_USER_MULTIPLE_TRANSPORTS", pinsafeName);
          break;
      }
    }

    // Alerts
    HashSet<String> alertGroupSet = new HashSet<>(userGroups);
    // Alert groups are matched whatever the user's rights, unlike the dual transport above.
    alertGroupSet.retainAll(alertGroups);
    switch (alertGroupSet.size()) {
      case 0:
        pinsafeUser.clearAlert();
        break;
      case 1:
        setAlertTransport(
            pinsafeName,
            repositoryName,
            pinsafeUser,
            alertGroupSet.iterator().next());
        break;
      default:
        logger.error("LOG_USER_MULTIPLE_ALERT_TRANSPORTS", pinsafeName);
        break;
    }

    // Disablement
    if (importDisabled) {
      // The flag is written only when it differs from the repository, so the timestamp and log
      // entry mark real transitions rather than every run.
      if (repository.isDisabled(repositoryName)) {
        if (!pinsafeUser.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED)) {
          pinsafeUser.setPolicyFlag(PINsafeUser.PolicyFlag.DISABLED, true);
          pinsafeUser.updateTimestamp(TimestampType.DISABLED);
          logger.info("LOG_USER_DISABLED_REPOS", pinsafeName);
        }
      } else {
        if (pinsafeUser.getPolicyFlag(PINsafeUser.PolicyFlag.DISABLED)) {
          pinsafeUser.setPolicyFlag(PINsafeUser.PolicyFlag.DISABLED, false);
          pinsafeUser.updateTimestamp(TimestampType.ENABLED);
          logger.info("LOG_USER_ENABLED_REPOS", pinsafeName);
        }
      }
    }
  }

  @Override
  public void execute(JobExecutionContext jec) {
    // The server name comes from SERVER_NAME in the job data first, then from the job name after
    // the prefix. For example, the job name "USER_SYNC.corp" gives "corp". A job name without the
    // prefix leaves name null.
    String name = null;
    if (null != jec) {
      name = jec.getJobDetail().getJobDataMap().getString("SERVER_NAME");
      if (null == name) {
        String j_name = jec.getJobDetail().getName();
        String prefix = "USER_SYNC.";
        if (j_name.startsWith(prefix)) {
          name = j_name.substring(prefix.length());
        }
      }
    }

    if (null != name) {
      // Stores the resolved server in the field, so a later call with a null context reuses it
      // through the last branch.
      server = RepositoryManager.getInstance().getServer(name);
      executeServer(server);
    } else if (null == server) {
      // No name and no bound server: every known server is synced in turn, each run replacing
      // repository and importDisabled.
      Set<RepositoryServer> servers =
          RepositoryManager.getInstance().getServers();
      for (RepositoryServer repositoryServer : servers) {
        executeServer(repositoryServer);
      }
    } else {
      executeServer(server);
    }
  }

  /**
   * Runs a full sync of one server. Any precondition that fails returns early, before anything is
   * changed. A RepositoryException during the passes is logged as abandoned and not rethrown, so a
   * caller looping over servers goes on to the next one. Changes made before the exception are
   * kept.
   */
  private void executeServer(RepositoryServer s) {
    logger.debugEntering();

    int serverID = s.getServerID();
    String repositoryName = s.getServerName();

    // Locks on the runtime class, so two job instances cannot sync at the same time and interleave
    // changes to the shared user database.
    synchronized (getClass()) {
      Mode mode = ModeManager.getMode();

      if (!mode.hasRepository()) {
        // This isn't a repository model database.
        return;
      }

      Database pinsafeDatabase = DatabaseManager.getDatabase();
      // No changes can be written to a missing or read-only database, so the run stops here.
      if (pinsafeDatabase == null || pinsafeDatabase.isReadOnly()) {
        return;
      }

      repository = s.getRepository();
      if (repository == null) {
        return;
      }

      if (!repository.isConfigured()) {
        return;
      }

      logger.info("LOG_USER_SYNC_STARTED", repositoryName);

      // Get repository / PINsafe name mapping
      importDisabled = repository.isImportDisabled();
      // Only users already tied to this server's ID are considered for update or removal, so users
      // belonging to other servers are left alone.
      Set<String> pinsafeUserNames = pinsafeDatabase.getUsers(serverID);

      if (pinsafeUserNames == null) {
        logger.error("LOG_PINSAFE_DATA_ERROR", repositoryName);
        return;
      }

      // Get the user names : group names mapping for the repository
      // as well as the group names : roles mapping for the PINsafe groups
      Map<String, String> repositoryGroups = s.getRepositoryGroups();
      // Keyed by repository user name. iterateExistingUsers removes each matched user, which
      // leaves only the users that still need creating for iterateNewUsers; this is why the pass
      // order matters.
      Map<String, Set<String>> user_group_names = new HashMap<>();
      Map<String, Set<UserFunction>> group_name_rights = new HashMap<>();

      try {
        getUsersAndRights(repositoryGroups, user_group_names, group_name_rights);

        // When no members are found in any group, the run stops before the removal passes, so an
        // empty result never deletes every existing user.
        if (user_group_names.size() == 0) {
          logger.error("LOG_NO_PINSAFE_USERS", repositoryName);
          return;
        }

        // Same keys as user_group_names. Each value is the union of the rights of every group the
        // user belongs to.
        Map<String, Set<UserFunction>> user_names_rights =
            getUserRights(user_group_names, group_name_rights);

        // Create a hash for new users in the repository, pointing repository
        // names to PINsafe names.
        // This is used later for setting group memberships for 3rd parties.

        Hashtable<String, String> pinsafeHash =
            new Hashtable<>(user_group_names.size());

        // Make the hitlist of users to delete later.
        HashSet<String> hitList = new HashSet<>();

        // Collect group names for PINsafe Alerts, and PINsafe transports
        Set<String> alertGroups = PinsafeTransportManager.getAlertGroups();
        Set<String> transportGroups =
            PinsafeTransportManager.getTransportGroups();

        // Find out what repository attribute to use as the PINsafe name.
        String userAttribute = repository.getUserAttribute();

        // Must run before iterateNewUsers: it removes matched users from user_group_names and
        // fills the hit list that the new-user pass may take users back out of.
        iterateExistingUsers(
            mode,
            hitList,
            user_group_names,
            userAttribute,
            pinsafeHash,
            user_names_rights,
            transportGroups,
            alertGroups,
            pinsafeUserNames
        );

        iterateNewUsers(
            mode,
            hitList,
            user_group_names,
            userAttribute,
            pinsafeHash,
            user_names_rights,
            transportGroups,
            alertGroups,
            serverID
        );

        // Runs after new users so that renamed users who were merged back have already been
        // removed from the hit list; only those left are deleted.
        iterateHitList(mode, hitList);

        // Runs last because pinsafeHash holds the repository-to-PINsafe name pairs only after both
        // user passes have filled it.
        iterateThirdParties(
            repositoryGroups,
            pinsafeHash,

            repositoryName
        );

        logger.info("LOG_USER_SYNC_FINISHED", repositoryName);
      } catch (RepositoryException ex) {
        // The exception ends the remaining passes for this server only; users already updated,
        // created or removed stay as they are.
        logger.warn("LOG_USER_SYNC_ABANDONED", repositoryName);
      }
    }
    logger.debugLeaving();
  }

  /**
   * Searches the repository/groups configuration list for the first entry whose name equals
   * group_name and returns its flags as rights. A name that is not found gives an empty set.
   * Example: an entry with admin and dual true and the rest false gives {ADMIN, DUAL}.
   */
  private Set<UserFunction> getGroupRights(String group_name) {
    Set<UserFunction> group_rights = EnumSet.noneOf(UserFunction.class);
    ConfigurationList group_config =
        ConfigurationStore.getSection("repository").getGroup("groups")
            .getList("groups");

    int iLoop;
    for (iLoop = 0; iLoop < group_config.length(); iLoop++) {
      if (group_config.getString(iLoop, "name").equals(group_name)) {
        break;
      }
    }

    // iLoop equals the list length only when the loop ended without a match.
    if (iLoop < group_config.length()) {
      if (group_config.getBoolean(iLoop, "admin")) {
        group_rights.add(UserFunction.ADMIN);
      }
      if (group_config.getBoolean(iLoop, "dual")) {
        group_rights.add(UserFunction.DUAL);
      }
      if (group_config.getBoolean(iLoop, "helpdesk")) {
        group_rights.add(UserFunction.HELPDESK);
      }
      if (group_config.getBoolean(iLoop, "pinless")) {
        group_rights.add(UserFunction.PINLESS);
      }
      if (group_config.getBoolean(iLoop, "single")) {
        group_rights.add(UserFunction.SINGLE);
      }
      if (group_config.getBoolean(iLoop, "token")) {
        group_rights.add(UserFunction.TOKEN);
      }
    }

    return group_rights;
  }

  /**
   * Merges rights per user across groups. Every group name in a user's set has an entry in
   * group_name_rights, because getUsersAndRights records rights for every group that it adds
   * members from. Example: u2 in A {ADMIN} and B {DUAL} gets {ADMIN, DUAL}.
   */
  private Map<String, Set<UserFunction>> getUserRights(
      Map<String, Set<String>> user_group_names,
      Map<String, Set<UserFunction>> group_name_rights) {
    Map<String, Set<UserFunction>> user_names_rights = new HashMap<>();

    for (String pinsafeName : user_group_names.keySet()) {
      Set<UserFunction> intUserRights = EnumSet.noneOf(UserFunction.class);
      Set<String> groups = user_group_names.get(pinsafeName);

      for (String group_name : groups) {
        intUserRights.addAll(group_name_rights.get(group_name));
      }

      user_names_rights.put(pinsafeName, intUserRights);
    }
    return user_names_rights;
  }

  /**
   * repositoryGroups maps a PINsafe group name to a repository group ID. An entry whose ID is null
   * or empty is skipped fully, with no members and no rights. A group with an ID but no members
   * still gets its rights recorded.
   */
  private void getUsersAndRights(
      Map<String, String> repositoryGroups,
      Map<String, Set<String>> user_group_names,
      Map<String, Set<UserFunction>> group_name_rights
  ) throws RepositoryException {
    // Process the groups to be matched
    for (String group_name : repositoryGroups.keySet()) {
      String group_id = repositoryGroups.get(group_name);

      if (group_id != null && !group_id.equals("")) {
        Set<String> groupMembers = repository.getGroupMembers(group_id);

        if (groupMembers != null && groupMembers.size() > 0) {
          addUsers(user_group_names, groupMembers, group_name);
        }

        group_name_rights.put(group_name, getGroupRights(group_name));
      }
    }
  }

  /**
   * A stored user counts as matched only when four things hold: the attribute read succeeds, it
   * has values, the repository name is still in a synced group, and its first value equals the
   * stored PINsafe name. That last test catches a different entry that now occupies the old
   * repository name. Unmatched users are either put on the hit list or deleted at once, depending
   * on isIgnoreNameChange.
   */
  private void iterateExistingUsers(
      Mode mode,
      Set<String> hitList,
      Map<String, Set<String>> user_group_names,
      String userAttribute,
      Hashtable<String, String> pinsafeHash,
      Map<String, Set<UserFunction>> user_names_rights,
      Set<String> transportGroups,
      Set<String> alertGroups,
      Set<String> pinsafeUserNames
  ) throws RepositoryException {
    AuditLogger audit = AuditLogger.getInstance();
    boolean ignoreNameChange = repository.isIgnoreNameChange();

    // Go through all the PINsafe users and sync with repository
    for (String pinsafeName : pinsafeUserNames) {
      String[] attribute = null;
      PINsafeUser pinsafeUser = null;
      try {
        pinsafeUser = mode.getUser(pinsafeName);
        String repositoryName =
            pinsafeUser.getRepositoryName();

        boolean valid = false;
        try {
          attribute = repository.getAttribute(repositoryName, userAttribute);
          valid = true;
        } catch (RepositoryException ex) {
          // A cause of NameNotFoundException means the entry is gone, which is treated as no
          // match. Any other repository error propagates and abandons the whole server run.
          if (!(ex.getCause() instanceof NameNotFoundException)) {
            // Something else went wrong...
            throw ex;
          }
        }

        // If the user name has the correct attribute and is in the hash,
        // then it's probably a good match.
        // However!!! The user may have been renamed via. substitution and the
        // DN may have been updated, matching another user - just check their
        // name hasn't changed
        if (
            valid
            && (attribute != null)
            && (attribute.length > 0)
            && (user_group_names.containsKey(repositoryName))
            && attribute[0].equals(pinsafeName)
        ) {
          // It's a match, so we update the user details
          Set<String> user_groups = user_group_names.remove(repositoryName);

          // Add this name to the new user PINsafe hash
          // (needed for 3rd party links).
          pinsafeHash.put(repositoryName, pinsafeName);
          checkGroups(
              pinsafeName,
              repositoryName,
              pinsafeUser,
              user_groups,
              user_names_rights.get(repositoryName),
              transportGroups,
              alertGroups
          );
        } else {
          // No match: check the configuration to see what to do.
          if (ignoreNameChange) {
            // Deletion is put off so that iterateNewUsers can reattach this PINsafe name if
            // another repository entry now carries it.
            hitList.add(pinsafeName);
          } else {
            // The alert is read before close, because the audit record needs the alert address
            // after the user object is released.
            Tuple t = pinsafeUser.getAlert();
            pinsafeUser.close();
            // Set to null so the finally block does not close the user a second time.
            pinsafeUser = null;
            mode.removeUser(pinsafeName);
            audit.auditDelete(
                pinsafeName, t == null ? "" : (String) t.b()
            );
          }
        }

      } finally {
        if (pinsafeUser != null) {
          pinsafeUser.close();
        }
      }
    }
  }

  /**
   * Deletes every user still on the hit list, meaning users that no repository entry claimed in
   * iterateNewUsers, and writes an audit record for each one.
   */
  private void iterateHitList(Mode mode, Set<String> hitList) {
    AuditLogger audit = AuditLogger.getInstance();
    // Anything in the hit list has apparently been renamed and has been matched
    // via. alias substitution.
    // It needs to go because it's not "unique" within the repository search
    // results.
    // We could delete the repository name, but that's a can of worms, so delete
    // the whole lot.
    for (String user : hitList) {
      String alert;

      PINsafeUser pinsafeUser = mode.getUser(user);
      try {
        // The audit address is the second element of the transport tuple, or empty when no
        // transport is set. It is read before close because the user is removed afterwards.
        Tuple t = pinsafeUser.getTransport();
        alert = t == null ? "" : (String) t.b();
      } finally {
        pinsafeUser.close();
      }

      mode.removeUser(user);
      audit.auditDelete(user, alert);
    }
  }

  /**
   * Creates PINsafe users for the repository names left after iterateExistingUsers, or merges them
   * into a hit-list user with the same PINsafe name. max_user starts at the total user count and
   * grows by one for each creation. When it reaches the licence limit, the method logs and returns
   * without error. Example: 98 users with a limit of 100 lets two be created, and the rest are
   * skipped until a later run.
   */
  private void iterateNewUsers(
      Mode mode,
      Set<String> hitList,
      Map<String, Set<String>> user_group_names,
      String userAttribute,
      Hashtable<String, String> pinsafeHash,
      Map<String, Set<UserFunction>> user_names_rights,
      Set<String> transportGroups,
      Set<String> alertGroups, int serverID
  ) throws RepositoryException {
    // Now go through what's left in the repository user name hash.
    // Add details to PINsafe
    AuditLogger audit = AuditLogger.getInstance();
    int max_user = mode.getTotalUserCount();
    int license_max_clients = LicenseStore.getMaxClients();

    for (String repositoryName : user_group_names.keySet()) {
      String pinsafeName = null;
      PINsafeUser pinsafeUser = null;

      // Check the PINsafe license user limit
      try {

        if (max_user >= license_max_clients) {
          logger.error("LOG_LICENSE_USER_VIOLATION");
          return;
        }

        pinsafeName =
            repository.getAttribute(repositoryName, userAttribute)[0];
        // Recorded before the merge-or-create choice, so third-party links see this user in both
        // cases.
        pinsafeHash.put(repositoryName, pinsafeName);

        // If the user is in the hit list, move them to this repository,
        // otherwise create them
        if (hitList.contains(pinsafeName)) {
          // Merge
          pinsafeUser = mode.getUser(pinsafeName);
          // A merged user keeps its credentials but is repointed at the new repository entry and
          // taken off the hit list, so iterateHitList will not delete it.
          pinsafeUser.setRepositoryName(repositoryName);
          hitList.remove(pinsafeName);
          checkGroups(
              pinsafeName,
              repositoryName,
              pinsafeUser,
              user_group_names.get(repositoryName),
              user_names_rights.get(repositoryName),
              transportGroups,
              alertGroups
          );
          logger.info("LOG_CHANGE_USER_PINSAFE_DATA", pinsafeName);
        } else {
          // Create user
          pinsafeUser =
              mode.addUser(repositoryName, pinsafeName, serverID);

          // A null result from addUser means creation failed; this is logged and the loop moves on
          // without counting it against the licence.
          if (pinsafeUser != null) {
            // Add group membership
            Set<String> groups = user_group_names.get(repositoryName);
            Set<UserFunction> intUserRights =
                user_names_rights.get(repositoryName);
            pinsafeUser.setGroups(intUserRights);
            setGroupMembership(pinsafeUser, groups);

            // Dual transports
            boolean sendTransportCredentials = false;
            if (intUserRights.contains(UserFunction.DUAL)) {
              HashSet<String> dualGroups = new HashSet<>(groups);
              dualGroups.retainAll(transportGroups);

              if (dualGroups.size() == 1) {
                sendTransportCredentials =
                    setDualTransport(
                        pinsafeName,
                        repositoryName,
                        pinsafeUser,
                        dualGroups.iterator().next()
                    );
              } else if (dualGroups.size() > 1) {
                logger.error("LOG_USER_MULTIPLE_TRANSPORTS", pinsafeName);
              }
            }

            // Alerts
            HashSet<String> alertGroupSet = new HashSet<>(groups);
            alertGroupSet.retainAll(alertGroups);

            if (alertGroupSet.size() == 1) {
              setAlertTransport(
                  pinsafeName,
                  repositoryName,
                  pinsafeUser,
                  alertGroupSet.iterator().next());
            } else if (alertGroupSet.size() > 1) {
              logger.error(
                  "LOG_USER_MULTIPLE_ALERT_TRANSPORTS",
                  pinsafeName);
            }

            // Check if the repository has password and pin attributes defined.
            // If so, then retrieve their values and store them. They will be
            // used in the user creation.
            String pwd_attribute = repository.getPwdAttribute();
            String pin_attribute = repository.getPinAttribute();
            String[] pwd_attribute_value = null;

            // An empty attribute name means the repository has no password attribute configured,
            // so nothing is read.
            if (pwd_attribute.length() > 0) {
              pwd_attribute_value =
                  repository.getAttribute(repositoryName, pwd_attribute);
            }

            if (pwd_attribute_value != null
                && pwd_attribute_value.length > 0
                && pwd_attribute_value[0].length() > 0) {
              logger.info("LOG_IMPORT_USER_PASSWORD", pinsafeName);
            } else {
              // An empty value lets a password be generated later, if the
              // policy allows it.
              pwd_attribute_value = new String[]{""};
            }

            String pwd = pwd_attribute_value[0];

            String[] pin_attribute_value = null;

            // PINless users never have a PIN imported, even when a PIN attribute is configured.
            if (pin_attribute.length() > 0
                && !intUserRights.contains(UserFunction.PINLESS)) {
              pin_attribute_value =
                  repository.getAttribute(repositoryName, pin_attribute);
            }

            if (pin_attribute_value != null
                && pin_attribute_value.length > 0
                && pin_attribute_value[0].length() > 0) {
              logger.info("LOG_IMPORT_USER_PIN", pinsafeName);
            } else {
              // An empty value lets a PIN be generated later, if the policy
              // allows it.
              pin_attribute_value = new String[]{""};
            }

            String pin = pin_attribute_value[0];

            boolean pinless =
                pinsafeUser.getGroups().contains(UserFunction.PINLESS);

            // Support for auto-creating credentials
            if (policyGroup.getBoolean("createcredentials")) {
              if ("".equals(pwd)) {
                ConfigurationGroup policy = ConfigurationStore.getSection(
                    "policy").getGroup("password");

                if (policy.getBoolean("enforcepassword")) {
                  pwd = Utility.getRandomPassword(
                      policy.getString("passwordmask"));
                }
              }

              if ("".equals(pin) && !pinless) {
                ConfigurationGroup policy = ConfigurationStore.getSection(
                    "policy").getGroup("pin");

                pin = Utility.getCompliantPIN(
                    policy.getLong("pinsize").intValue(),
                    policy.getLong("maxrepeats").intValue(),
                    policy.getBoolean("patternsok")
                );
              }
            }
            // Runs even when pwd or pin is still blank, so the user record is always created with
            // whatever credentials were resolved.
            MessageDispatcher.setAndSendCredentials(pinsafeUser, pwd, pin,
                pinless);

            // Sent after the credentials so that the transport address stored by setDualTransport
            // is in place.
            if (sendTransportCredentials) {
              MessageDispatcher.sendSecurityStrings(pinsafeUser);
            }

            // Disablement
            if (importDisabled && repository.isDisabled(repositoryName)) {
              pinsafeUser.setPolicyFlag(PINsafeUser.PolicyFlag.DISABLED, true);
              pinsafeUser.updateTimestamp(TimestampType.DISABLED);
              logger.info("LOG_USER_DISABLED_REPOS", pinsafeName);
            }

            // Audit/log the operation
            Tuple t = pinsafeUser.getAlert();
            audit.auditCreate(
                pinsafeName, t == null ? "" : (String) t.b()
            );

            // Only successful creations count towards the licence limit; merges do not add users.
            max_user++;
          } else {
            logger.error("LOG_CREATE_USER_PINSAFE_DATA_FAIL", pinsafeName);
          }
        }
      } catch (RepositoryException ex) {
        // A failure after the PINsafe name was resolved removes that user, whether it was being
        // created or merged, so no half-configured record is left. The exception is then rethrown,
        // which abandons the rest of the server run.
        if (pinsafeName != null) {
          if (pinsafeUser != null) {
            pinsafeUser.close();
            pinsafeUser = null;
          }
          mode.removeUser(pinsafeName);
        }

        throw ex;
      } finally {
        if (pinsafeUser != null) {
          pinsafeUser.close();
        }
      }
    }
  }

  /**
   * Pushes membership to each third party that is linked to a group name other than empty or "-".
   * The group name is turned into a repository group ID, its members are read, and each member is
   * mapped to a PINsafe name through pinsafeHash. Members not synced in this run are left out. A
   * failure in one third party's setUsers is logged and the others still run. Repository errors
   * propagate.
   */
  private void iterateThirdParties(Map<String, String> repositoryGroups,
      Hashtable<String, String> pinsafeHash, String serverName)
      throws RepositoryException {
    // Hand over the third party user configuration
    Hashtable<String, PinsafeThirdParty> thirdParties =
        ThirdPartyManager.getThirdParties();
    for (String name : thirdParties.keySet()) {
      String groupName = ThirdPartyManager.getThirdPartyGroup(name);

      if (groupName.length() != 0 && !groupName.equals("-")) {
        String groupAlias = repositoryGroups.get(groupName);

        if (groupAlias != null && groupAlias.length() != 0) {
          Set<String> members = repository.getGroupMembers(groupAlias);

          // Skip groups without a member list
          if (members != null) {
            // Sized from the member count, since there is at most one PINsafe name per member.
            HashSet<String> pinsafeNames = new HashSet<>(members.size());
            for (String repositoryName : members) {
              String pinsafeName = pinsafeHash.get(repositoryName);

              if (pinsafeName != null) {
                pinsafeNames.add(pinsafeName);
              }
            }

            try {
              thirdParties.get(name).setUsers(serverName, pinsafeNames);
            } catch (Exception ex) {
              logger.error("LOG_THIRDPARTY_SYNC_FAILED", name, ex);
            }
          }
        }
      }
    }
  }

  /**
   * Looks up the alert transport ID for the group, then the repository attribute that holds the
   * address for that transport, and stores the first value as the user's alert.
   */
  private void setAlertTransport(
      String pinsafeName, String repositoryName, PINsafeUser pinsafeUser,
      String group_name
  ) throws RepositoryException {
    logger.debugEntering(pinsafeName, repositoryName, pinsafeUser, group_name);
    String transportID =
        PinsafeTransportManager.getAlertID(group_name);

    // An empty ID means the group is not linked to a transport. The user's alert is cleared.
    if (transportID.length() > 0) {
      String attributeName =
          PinsafeTransportManager.getAttributeName(transportID);

      String[] attribute =
          repository.getAttribute(repositoryName, attributeName);

      // A missing or empty attribute clears the alert rather than keeping an old address.
      if (attribute == null || attribute.length < 1) {
        logger.warn("LOG_NO_ALERT_ATTRIBUTE", pinsafeName);
        pinsafeUser.clearAlert();
      } else {
        pinsafeUser.setAlert(transportID, attribute[0]);
      }
    } else {
      // Badly configured object in repository
      logger.error("LOG_USER_BAD_TRANSPORT_GROUP", pinsafeName);
      pinsafeUser.clearAlert();
    }
    logger.debugLeaving();
  }

  /**
   * Sets the dual transport from the group's transport ID and the first value of the matching
   * attribute. It returns true only when the address differs from the stored one. Example: stored
   * ("sms", "123"), new ("email", "123") updates the transport but returns false; a new address
   * "456" returns true. An empty ID or a missing attribute clears the transport and returns false.
   */
  private boolean setDualTransport(
      String pinsafeName, String repositoryName, PINsafeUser pinsafeUser,
      String group_name) throws RepositoryException {
    boolean sendTransportCredential = false;
    logger.debugEntering(pinsafeName, repositoryName, pinsafeUser, group_name);
    String transportID =
        PinsafeTransportManager.getTransportID(group_name);

    if (transportID.length() > 0) {
      String attributeName =
          PinsafeTransportManager.getAttributeName(transportID);

      String[] attribute =
          repository.getAttribute(repositoryName, attributeName);

      if (attribute == null || attribute.length < 1) {
        logger.warn("LOG_NO_TRANSPORT_ATTRIBUTE", pinsafeName);
        pinsafeUser.clearTransport();
      } else {

        String currentTransportID = "";
        String currentAddress = "";
        Tuple t;
        t = pinsafeUser.getTransport();

        // With no stored transport, both current values stay empty, so any non-empty address
        // counts as changed.
        if (t != null) {
          currentTransportID = (String) t.a();
          currentAddress = (String) t.b();
        }

        String address = attribute[0];

        // If the address has changed, new transport credentials need to be
        // sent.
        if (!address.equals(currentAddress)) {
          sendTransportCredential = true;
        }

        // Only update the user if the transport or address is different.
        if (!transportID.equals(currentTransportID)
            || !address.equals(currentAddress)) {
          pinsafeUser.setTransport(transportID, address);
        }
      }
    } else {
      // Badly configured object in repository
      logger.error("LOG_USER_BAD_TRANSPORT_GROUP", pinsafeName);
      pinsafeUser.clearTransport();
    }
    logger.debugLeaving(sendTransportCredential);
    return sendTransportCredential;
  }

  /**
   * Stores the user's PINsafe group names as its agents, replacing the previous set.
   */
  private void setGroupMembership(
      PINsafeUser pinsafeUser,
      Set<String> groups
  ) {
    pinsafeUser.setAgents(groups);
  }

  /**
   * Resolves the named server through RepositoryManager and binds the job to it.
   */
  private void setup(String name) {
    logger.debugEntering();
    server = RepositoryManager.getInstance().getServer(name);
    logger.debugLeaving();
  }
}
