/*
 * Base class for Mode implementations that forwards nearly every user, token, count and lookup
 * call unchanged to the database returned by getDatabase(). That method asks DatabaseManager for
 * the current database on each call rather than keeping a reference. Subclasses such as SlaveMode
 * and SynchronizedMode reuse the shared modeSection to register their configuration groups. The
 * defaults are that open and close do nothing, while hasRepository and isConfigured report true,
 * so a subclass overrides only what differs. getCachedPassword and getUsernameByDest each chain
 * two lookups.
 */
package com.dalrevel.pinsafe.server.user.mode;

import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.oath.token.OathUser;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.utility.tuple.StringTuple;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

/**
 * The class <CODE>AbstractModeImpl</CODE> provides the convenience base class
 * for all classes which implement the <CODE>Mode</CODE> interface, such that
 * <CODE>AbstractModeImpl</CODE> sub-type implementions implement operational
 * modes of the PINsafe server.
 * <p>
 * All user and token operations are delegated to the currently active
 * database.</p>
 * 
 * @see Mode
 * @see ModeManager
 */
public abstract class AbstractModeImpl implements Mode {
  /** Configuration section used by all modes. */
  protected static final ConfigurationSection modeSection;

  static {
    // Runs once when the class loads, so every subclass instance shares this one section object.
    // SlaveMode and SynchronizedMode register their own groups inside it.
    modeSection = ConfigurationStore.getSection("mode");
  }

  /**
   * Default constructor
   *
   */
  protected AbstractModeImpl() {
    // Protected, so instances come only from concrete subclasses such as SlaveMode. ModeManager
    // creates them through their no-argument constructors by reflection.
    super();
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#addOathToken(java.lang.String,
   *     java.lang.String, int, java.lang.String)
   */
  @Override
  public OathToken addOathToken(final String serialId, final String seed,
      final int eventNum, final String tokenType) {
    // Arguments pass through unvalidated. The database alone decides how a repeated serial or an
    // unusable seed is handled and what token comes back.
    return getDatabase().addOathToken(serialId, seed, eventNum, tokenType);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#addUser(java.lang.String,
   *     java.lang.String, int, java.lang.String)
   */
  @Override
  public PINsafeUser addUser(final String repositoryName, final String username,
      final int serverID, final String serverName) {
    // The user is added to whichever database is current at the moment of the call. The repository
    // name, server ID and server name are passed exactly as given.
    return getDatabase().addUser(repositoryName, username, serverID, serverName);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#assignOathTokenToUser(java.lang.String,
   *     java.lang.String)
   */
  @Override
  public boolean assignOathTokenToUser(final String serialId, final String username) {
    // The boolean comes straight from the database. This layer gives true or false no meaning of
    // its own.
    return getDatabase().assignOathTokenToUser(serialId, username);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#close()
   */
  @Override
  public void close() {
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#deleteOathToken(java.lang.String)
   */
  @Override
  public boolean deleteOathToken(final String serialId) {
    return getDatabase().deleteOathToken(serialId);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getAdminUsers(int)
   */
  @Override
  public Set<String> getAdminUsers(final int serverID) {
    // The database decides, as for the other sets keyed by server ID here, what the set holds and
    // what an unknown ID yields.
    return getDatabase().getAdminUsers(serverID);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getAllOathTokens()
   */
  @Override
  public List<OathToken> getAllOathTokens() {
    return getDatabase().getAllOathTokens();
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getAllOathUsers()
   */
  @Override
  public List<OathUser> getAllOathUsers() {
    return getDatabase().getAllOathUsers();
  }

  /*
   * (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getNotAssignedOathUsers()
   */
  @Override
  public List<String> getNotAssignedOathUsers() {
    return getDatabase().getNotAssignedOathUsers();
  }

  /*
   * (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getNotAssignedOathTokens()
   */
  @Override
  public List<String> getNotAssignedOathTokens() {
    return getDatabase().getNotAssignedOathTokens();
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getAttributeNameByAttributeValue(java.lang.String)
   */
  @Override
  public String getAttributeNameByAttributeValue(final String attributeValue) {
    // Reverse lookup that getUsernameByDest below relies on. A subclass overriding this method
    // also changes that one.
    return getDatabase().getAttributeNameByAttributeValue(attributeValue);
  }

  @Override
  public String getCachedPassword(final String username, final String agentId) {
    // Turns the name into the numeric ID that the password lookup is keyed by. The ID is not
    // checked, so whatever getUserId yields for an unknown name goes straight into the next call.
    int userID = getDatabase().getUserId(username);
    // getDatabase() is asked again here, so each of the two steps uses whatever DatabaseManager
    // reports as current at that moment.
    return getDatabase().getCachedPassword(userID, agentId);
  }

  /**
   * Convenience getter method for the internal database instance.
   * 
   * @return the <CODE>Database</CODE> instance to use for all database
   *         operations.
   */
  protected Database getDatabase() {
    // Every forwarding method in this class goes through this call, so a subclass that overrides
    // it redirects all of them at once. Nothing is kept here, so a database switch made in
    // DatabaseManager applies from the next call on.
    return DatabaseManager.getDatabase();
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getDeletedUserCount()
   */
  @Override
  public int getDeletedUserCount() {
    // These counts take no server ID and cover the whole database. This differs from the
    // per-server set methods such as getDeletedUsers.
    return getDatabase().getDeletedUserCount();
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getDeletedUsers(int)
   */
  @Override
  public Set<String> getDeletedUsers(final int serverID) {
    return getDatabase().getDeletedUsers(serverID);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getDisabledUserCount()
   */
  @Override
  public int getDisabledUserCount() {
    return getDatabase().getDisabledUserCount();
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getDisabledUsers(int)
   */
  @Override
  public Set<String> getDisabledUsers(final int serverID) {
    return getDatabase().getDisabledUsers(serverID);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getDualChannelUsers(int)
   */
  @Override
  public Set<String> getDualChannelUsers(final int serverID) {
    return getDatabase().getDualChannelUsers(serverID);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getFingerprintGivenUnique(java.lang.String)
   */
  @Override
  public StringTuple getFingerprintGivenUnique(final String unique) {
    return getDatabase().getFingerprintGivenUnique(unique);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getHelpdeskUsers(int)
   */
  @Override
  public Set<String> getHelpdeskUsers(final int serverID) {
    return getDatabase().getHelpdeskUsers(serverID);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getIdleUsers(int, java.sql.Timestamp)
   */
  @Override
  public List<Database.UserIdleActivity> getIdleUsers(final int serverId, final Timestamp since) {
    // The cut-off timestamp is passed unchanged. Whether activity at exactly that time counts as
    // idle is decided by the database.
    return getDatabase().getIdleUsers(serverId, since);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getInactiveUserCount()
   */
  @Override
  public int getInactiveUserCount() {
    return getDatabase().getInactiveUserCount();
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getLockedUserCount()
   */
  @Override
  public int getLockedUserCount() {
    return getDatabase().getLockedUserCount();
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getLockedUsers(int)
   */
  @Override
  public Set<String> getLockedUsers(final int serverID) {
    return getDatabase().getLockedUsers(serverID);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getOathTokenCount()
   */
  @Override
  public int getOathTokenCount() {
    return getDatabase().getOathTokenCount();
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getOathTokenForSerialId(java.lang.String)
   */
  @Override
  public OathToken getOathTokenForSerialId(final String serialId) {
    // Finds the token by its serial. The variant below reaches the token through the username
    // instead.
    return getDatabase().getOathTokenForSerialId(serialId);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getOathTokenForUser(java.lang.String)
   */
  @Override
  public OathToken getOathTokenForUser(final String username) {
    return getDatabase().getOathTokenForUser(username);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getPinlessUsers(int)
   */
  @Override
  public Set<String> getPinlessUsers(final int serverID) {
    return getDatabase().getPinlessUsers(serverID);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getSingleChannelUsers(int)
   */
  @Override
  public Set<String> getSingleChannelUsers(final int serverID) {
    return getDatabase().getSingleChannelUsers(serverID);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getTokenUsers(int)
   */
  @Override
  public Set<String> getTokenUsers(final int serverID) {
    return getDatabase().getTokenUsers(serverID);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getTotalUserCount()
   */
  @Override
  public int getTotalUserCount() {
    return getDatabase().getTotalUserCount();
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getUser(java.lang.String)
   */
  @Override
  public PINsafeUser getUser(final String username) {
    // This overload has no server ID. The two-argument form below limits the lookup to one server.
    return getDatabase().getUser(username);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getUser(java.lang.String,
   *     int)
   */
  @Override
  public PINsafeUser getUser(final String username, final int serverId) {
    return getDatabase().getUser(username, serverId);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getUserCount(int)
   */
  @Override
  public int getUserCount(final int serverID) {
    return getDatabase().getUserCount(serverID);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getUserId(java.lang.String)
   */
  @Override
  public int getUserId(final String username) {
    // Also used inside getCachedPassword to obtain the ID that the cached password is stored
    // under.
    return getDatabase().getUserId(username);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getUserIdByAttributes(java.lang.String, java.util.Set)
   */
  @Override
  public int getUserIdByAttributes(final String username, final Set<String> attrs) {
    return getDatabase().getUserIdByAttributes(username, attrs);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.dalrevel.pinsafe.server.user.Mode#getUsername(int)
   */
  @Override
  public String getUsername(final int userid) {
    // Inverse of getUserId: maps a numeric ID back to a name.
    return getDatabase().getUsername(userid);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getUsernameByAttribute(java.lang.String,
   *     java.lang.String)
   */
  @Override
  public String getUsernameByAttribute(final String attname,
      final String attValue) {
    return getDatabase().getUsernameByAttribute(attname, attValue);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getUsernameByDest(java.lang.String)
   */
  @Override
  public String getUsernameByDest(final String dest) {
    // Two steps through this class's own overridable methods. First it finds which attribute holds
    // dest, then it searches users by that attribute and value. For example, if
    // getAttributeNameByAttributeValue("X") returns "mobile", the result is
    // getUsernameByAttribute("mobile", "X"). A null attribute name is passed on without a check.
    return getUsernameByAttribute(getAttributeNameByAttributeValue(dest), dest);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#getUsers(int)
   */
  @Override
  public Set<String> getUsers(final int serverID) {
    return getDatabase().getUsers(serverID);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getUsers(int, int, int)
   */
  @Override
  public Set<String> getUsers(final int serverID, final int offset, final int limit) {
    // offset and limit are forwarded without range checks. Their exact meaning, including the
    // effect of zero or negative values, belongs to the database.
    return getDatabase().getUsers(serverID, offset, limit);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.user.Mode#getUsers(int, java.lang.String)
   */
  @Override
  public Set<String> getUsers(final int serverID, final String pattern) {
    // The pattern syntax is whatever the database's matching accepts, and no escaping is done
    // here.
    return getDatabase().getUsers(serverID, pattern);
  }

  @Override
  public List<String> getUnprovisionedUsers(final int reposId) {
    // Keyed by a repository ID rather than a server ID, and returns a list instead of a set.
    return getDatabase().getUnprovisionedUsers(reposId);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#hasRepository()
   */
  @Override
  public boolean hasRepository() {
    // Default for modes backed by a repository. SlaveMode overrides this and returns false.
    return true;
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#invalidateFingerprints()
   */
  @Override
  public void invalidateFingerprints() {
    // Returns nothing, so a caller cannot tell from here how many fingerprints, if any, were
    // affected.
    getDatabase().invalidateFingerprints();
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#isConfigured()
   */
  @Override
  public boolean isConfigured() {
    // No configuration is inspected. Every subclass that does not override this method reports
    // itself as configured.
    return true;
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#open()
   */
  @Override
  public void open() throws ModeException {
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#removeUser(java.lang.String)
   */
  @Override
  public boolean removeUser(final String username) {
    // Removes by name alone. The overload below also takes a server ID to pick the user within one
    // server.
    return getDatabase().removeUser(username);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#removeUser(java.lang.String,
   *     int)
   */
  @Override
  public boolean removeUser(final String username, final int serverId) {
    return getDatabase().removeUser(username, serverId);
  }

  /*
   * @see com.dalrevel.pinsafe.server.user.Mode#updateOathTokenEventCount(java.lang.String,
   *	 int)
   */
  @Override
  public boolean updateOathTokenEventCount(final String serialId, final int eventCount) {
    // The new count is forwarded as given, and the boolean is the database's own report of the
    // outcome.
    return getDatabase().updateOathTokenEventCount(serialId, eventCount);
  }
}
