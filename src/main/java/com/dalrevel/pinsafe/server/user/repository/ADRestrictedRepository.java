package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;

import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * AD repository that hides a user's username attribute unless it matches the configured prefix and
 * suffix.
 */
public class ADRestrictedRepository extends ADRepository {

  private static final String T_REPOS_USER_PREFIX = "requiredprefix";
  private static final String T_REPOS_USER_SUFFIX = "requiredsuffix";

  private String usernamePrefix;
  private String usernameSuffix;

  @Override
  public Map<String, String[]> getAttributes(final DirContext userctx, final String username,
                                             final String[] attrNames)
      throws RepositoryException
  {
    final Map<String, String[]> attrs = super.getAttributes(userctx, username, attrNames);

    final String usernameAttr = getUserAttribute();

    // The prefix and suffix are stored lowercase, so matching ignores case, and only the first
    // value is checked. For example, with prefix "svc_", "SVC_Backup" is kept and "admin" loses
    // the attribute. An empty prefix turns the check off.
    if (!"".equals(usernamePrefix) && attrs.containsKey(usernameAttr)) {
      final String[] names = attrs.get(usernameAttr);
      if (names != null && names.length > 0) {
        final String name = names[0].toLowerCase();
        if (!name.startsWith(usernamePrefix)) {
          attrs.remove(usernameAttr);
        }
      }
    }

    if (usernameSuffix != null && !"".equals(usernameSuffix) && attrs.containsKey(usernameAttr)) {
      final String[] names = attrs.get(usernameAttr);
      if (names != null && names.length > 0) {
        final String name = names[0].toLowerCase();
        if (!name.endsWith(usernameSuffix)) {
          attrs.remove(usernameAttr);
        }
      }
    }

    return attrs;
  }

  @Override
  public void registerConfiguration(final String groupName) {
    super.registerConfiguration(groupName);
    final ConfigurationSection section =
      ConfigurationStore.getSection("repository");
    final ConfigurationGroup configGroup = section.getGroup(groupName);
    // Both default to "", so no filtering happens until they are set.
    configGroup.registerString(T_REPOS_USER_PREFIX, "");
    configGroup.registerString(T_REPOS_USER_SUFFIX, "");
  }

  @Override
  public void configure(final ConfigurationGroup configGroup) {
    super.configure(configGroup);
    // Stored lowercase to match the lowercased names compared in getAttributes.
    usernamePrefix = configGroup.getString(T_REPOS_USER_PREFIX).toLowerCase();
    usernameSuffix = configGroup.getString(T_REPOS_USER_SUFFIX).toLowerCase();
  }

  /**
   * Attempt to verify a username and password pair. This method executes a simple bind operation
   * against the directory server using the given credentials, returning true if it succeeds.
   * <p>
   * @param username The username to bind with
   * @param password The password to bind with
   * @return If the given credentials can be used to bind a connection to the directory.
   */
  @Override
  public boolean checkPassword(String username, final String password) {
    /*
     * The password can't be zero length since otherwise it defaults back
     * to an anonymous bind!
     */
    if (password.length() < 2) { return false; }

    /*
     * If there is no @ in the username, add the domain of the administrator
     * account before attempting the bind.
     */
    if (!username.contains("@")) {
      // For example, administrator "admin@domain" turns "jdoe" into "jdoe@domain". If the
      // administrator has no '@', the username is left unchanged.
      final String[] fullName = getAdministrator().split("@", 2);
      if (fullName.length > 1) {
        username = username.concat("@");
        username = username.concat(fullName[1]);
      }
    }

    DirContext context = null;
    try {
      // The context only proves that the bind worked. It is opened without pooling and closed in
      // the finally block.
      context = getLdapContext(username, password, false);
      return true;
    } catch (final NamingException x) {
      logger.warn("FAILED_TO_GET_LDAP_CONTEXT", username);
      return false;
    } finally {
      /* Close a valid context if we got one, but really we don't need it. */
      if (context != null) {
        try {
          context.close();
        } catch (final NamingException x) {
          logger.warn("FAILED_CLOSING_USER_CONTEXT", x);
        }
      }
    }
  }

}
