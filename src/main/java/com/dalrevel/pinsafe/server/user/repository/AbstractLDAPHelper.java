package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.LDAPRepository;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Shared LDAP logic that works through a repository, whose logger is cached at construction.
 */
abstract class AbstractLDAPHelper {

  /**
   * General logger.
   */
  private final PINsafeLogger logger;

  /**
   * Base repository.
   */
  private final LDAPRepository repository;

  protected AbstractLDAPHelper(final LDAPRepository repos) {
    repository = repos;
    logger = repos.getLogger();
  }

  /**
   * Attempt to verify a username and password pair. This method executes a simple bind operation
   * against the directory server using the given credentials, returning true if it succeeds.
   * <p>
   * @param username The username to bind with
   * @param password The password to bind with
   * @return If the given credentials can be used to bind a connection to the directory.
   */
  public boolean checkPassword(final String username, final String password) {
    /*
     * The password can't be zero length since otherwise it defaults back
     * to an anonymous bind!
     */
    if (password.length() < 2) { return false; }

    DirContext context = null;
    try {
      // Pooling is off, so this verification bind uses a separate connection.
      context = getRepository().getLdapContext(username, password, false);
      return true;
    } catch (final NamingException x) {
      getLogger().warn("FAILED_TO_GET_LDAP_CONTEXT", username);
      return false;
    } finally {
      /* Close a valid context if we got one, but really we don't need it. */
      if (context != null) {
        try {
          context.close();
        } catch (final NamingException x) {
          // A failure to close is only logged and does not change the result.
          getLogger().warn("FAILED_CLOSING_USER_CONTEXT", x);
        }
      }
    }
  }

  /**
   * Load any configuration details for the repository from the configuration
   * group.
   * <p>
   * @param configGroup The configuration group to load from.
   */
  public abstract void configure(ConfigurationGroup configGroup);

  protected AbstractRepositoryBase getBaseRepository() {
    // Throws ClassCastException if the repository is not an AbstractRepositoryBase.
    return (AbstractRepositoryBase) getRepository();
  }

  protected PINsafeLogger getLogger() { return logger; }

  protected LDAPRepository getRepository() { return repository; }

  /**
   * Register the default configuration values for the LDAP repositories.
   * Implementations should pass in any additional requirements.
   * <p>
   * @param configGroup
   *          The configuration group to load registered default from.
   */
  public abstract void registerConfiguration(ConfigurationGroup configGroup);

}
