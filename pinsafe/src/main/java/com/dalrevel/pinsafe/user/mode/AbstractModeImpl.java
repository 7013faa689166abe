/*
 * Base implementation of the Mode interface that answers every user lookup, count, add and remove
 * call by forwarding its arguments unchanged to the database that DatabaseManager returns. Each
 * forwarding method calls getDatabase() afresh, so the instance keeps no database reference of its
 * own. The open and close methods do nothing here and hasRepository always reports true.
 * Subclasses can override any of these, and overriding getDatabase redirects all the forwarding
 * methods at once.
 */
package com.dalrevel.pinsafe.user.mode;

import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.Mode;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.database.DatabaseManager;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

/**
 * Declared abstract although it defines every method it declares, so only a concrete subclass can
 * be instantiated as a mode.
 */
public abstract class AbstractModeImpl implements Mode {

	/**
	 * Section of the system configuration that contains the mode configuration settings
	 */
	protected static final ConfigurationSection modeSection = ConfigurationStore.getSection("mode");

	/**
	 * Protected and empty, because the class holds no per-instance state to set up.
	 */
	protected AbstractModeImpl() {}

	/** @see com.dalrevel.pinsafe.user.Mode#addUser(String, String, int, String) */
	public PINsafeUser addUser(String username, String password, int authenticationType, String alias) {
		// Whatever the database returns, including null, is handed back as is; this class does no
		// check of its own on the username, password or alias.
		return getDatabase().addUser(username, password, authenticationType, alias);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#close() */
	public void close() {}

	/** @see com.dalrevel.pinsafe.user.Mode#getAdminUsers(int) */
	public Set<String> getAdminUsers(int authenticationType) {
		return getDatabase().getAdminUsers(authenticationType);
	}

	/**
	 * Provides access to database methods
	 *
	 * @return	the database currently in use
	 */
	protected Database getDatabase() {
		// The database is fetched from DatabaseManager on every call rather than stored, so each
		// request is served by whatever database DatabaseManager returns at that moment.
		return DatabaseManager.getDatabase();
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getDisabledUserCount() */
	public int getDisabledUserCount() {
		return getDatabase().getDisabledUserCount();
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getDisabledUsers(int) */
	public Set<String> getDisabledUsers(int authenticationType) {
		return getDatabase().getDisabledUsers(authenticationType);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getDualChannelUsers(int) */
	public Set<String> getDualChannelUsers(int authenticationType) {
		return getDatabase().getDualChannelUsers(authenticationType);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getHelpdeskUsers(int) */
	public Set<String> getHelpdeskUsers(int authenticationType) {
		return getDatabase().getHelpdeskUsers(authenticationType);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getLockedUserCount() */
	public int getLockedUserCount() {
		return getDatabase().getLockedUserCount();
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getLockedUsers(int) */
	public Set<String> getLockedUsers(int authenticationType) {
		return getDatabase().getLockedUsers(authenticationType);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getPinlessUsers(int) */
	public Set<String> getPinlessUsers(int authenticationType) {
		return getDatabase().getPinlessUsers(authenticationType);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getSingleChannelUsers(int) */
	public Set<String> getSingleChannelUsers(int authenticationType) {
		return getDatabase().getSingleChannelUsers(authenticationType);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getTokenUsers(int) */
	public Set<String> getTokenUsers(int authenticationType) {
		return getDatabase().getTokenUsers(authenticationType);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getTotalUserCount() */
	public int getTotalUserCount() {
		// The total comes straight from the database; the per-type counts from getUserCount are
		// separate database calls and are not summed here.
		return getDatabase().getTotalUserCount();
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getUser(String) */
	public PINsafeUser getUser(String username) {
		return getDatabase().getUser(username);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getUser(String, int) */
	public PINsafeUser getUser(String username, int authenticationType) {
		return getDatabase().getUser(username, authenticationType);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getUserCount(int) */
	public int getUserCount(int authenticationType) {
		return getDatabase().getUserCount(authenticationType);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getUserId(String) */
	public int getUserId(String username) {
		// The id returned by the database is passed through unchanged, including whatever value it
		// uses for an unknown username.
		return getDatabase().getUserId(username);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getUsers(int) */
	public Set<String> getUsers(int authenticationType) {
		return getDatabase().getUsers(authenticationType);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getUsers(int, int, int) */
	public Set<String> getUsers(int authenticationType, int offset, int count) {
		// The offset and count are not range-checked here, so paging with negative or oversized
		// values behaves however the database handles them.
		return getDatabase().getUsers(authenticationType, offset, count);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getUsers(int, String) */
	public Set<String> getUsers(int authenticationType, String filter) {
		return getDatabase().getUsers(authenticationType, filter);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#getIdleUsers(int, Timestamp) */
	public List<Database.UserIdleActivity> getIdleUsers(int authenticationType, Timestamp idleTimeThreshold) {
		// The threshold is passed on without a null check, and the list is returned without being
		// copied.
		return getDatabase().getIdleUsers(authenticationType, idleTimeThreshold);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#hasRepository() */
	public boolean hasRepository() {
		// This is a constant true, independent of the database state, so a subclass that should
		// report otherwise has to override it.
		return true;
	}

	/** @see com.dalrevel.pinsafe.user.Mode#open() */
	public void open() throws ModeException {}

	/** @see com.dalrevel.pinsafe.user.Mode#removeUser(String) */
	public boolean removeUser(String username) {
		// The boolean from the database is returned unchanged, so its meaning for an unknown user
		// is set by the database.
		return getDatabase().removeUser(username);
	}

	/** @see com.dalrevel.pinsafe.user.Mode#removeUser(String, int) */
	public boolean removeUser(String username, int authenticationType) {
		return getDatabase().removeUser(username, authenticationType);
	}
}
