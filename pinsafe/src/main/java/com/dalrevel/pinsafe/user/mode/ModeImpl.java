package com.dalrevel.pinsafe.user.mode;

import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.Mode;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.database.DatabaseManager;

import java.util.Set;

/**
 * Abstract class that wraps all database methods.
 * 
 */
public abstract class ModeImpl implements Mode
{
    /** Configuration section: mode. */
    protected static ConfigurationSection modeSection = ConfigurationStore.getSection("mode");

    /**
     * Base constructor.
     */
    protected ModeImpl()
    {

    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#addUser(java.lang.String, java.lang.String, int)
     */
    public PINsafeUser addUser(String username, String password, int status)
    {
        // Delegates straight to the database with no checks of its own, so argument rules are
        // those of Database.addUser.
        return getDatabase().addUser(username, password, status);
    }

    /**
     * Close the mode, no closing work required by default.
     */
    public void close()
    {

    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#containsUser(java.lang.String)
     */
    public boolean containsUser(String username)
    {
        return getDatabase().containsUser(username);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getAdminUsers(int)
     */
    public Set<String> getAdminUsers(int sortOrder)
    {
        // The sort order passes through unchanged, as in every list method in this class.
        return getDatabase().getAdminUsers(sortOrder);
    }

    /**
     * @return the database for the mode
     */
    protected Database getDatabase()
    {
        // Looked up on every call rather than cached, so each operation uses whichever database is
        // active at that moment. Subclasses can override this to use another one.
        return DatabaseManager.getDatabase();
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getDisabledUserCount()
     */
    public int getDisabledUserCount()
    {
        return getDatabase().getDisabledUserCount();
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getDisabledUsers(int)
     */
    public Set<String> getDisabledUsers(int sortOrder)
    {
        return getDatabase().getDisabledUsers(sortOrder);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getDualChannelUsers(int)
     */
    public Set<String> getDualChannelUsers(int sortOrder)
    {
        return getDatabase().getDualChannelUsers(sortOrder);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getHelpdeskUsers(int)
     */
    public Set<String> getHelpdeskUsers(int sortOrder)
    {
        return getDatabase().getHelpdeskUsers(sortOrder);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getLockedUserCount()
     */
    public int getLockedUserCount()
    {
        return getDatabase().getLockedUserCount();
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getLockedUsers(int)
     */
    public Set<String> getLockedUsers(int sortOrder)
    {
        return getDatabase().getLockedUsers(sortOrder);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getPinlessUsers(int)
     */
    public Set<String> getPinlessUsers(int sortOrder)
    {
        return getDatabase().getPinlessUsers(sortOrder);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getSingleChannelUsers(int)
     */
    public Set<String> getSingleChannelUsers(int sortOrder)
    {
        return getDatabase().getSingleChannelUsers(sortOrder);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getTokenUsers(int)
     */
    public Set<String> getTokenUsers(int sortOrder)
    {
        return getDatabase().getTokenUsers(sortOrder);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getTotalUserCount()
     */
    public int getTotalUserCount()
    {
        return getDatabase().getTotalUserCount();
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getUser(java.lang.String)
     */
    public PINsafeUser getUser(String username)
    {
        return getDatabase().getUser(username);
    }

    /**
     * Retrieve the number of users in the repository.
     * 
     * @param status The status of users that should be returned.
     * 
     * @return The number of users in the repository.
     */
    public int getUserCount(int status)
    {
        // Unlike getTotalUserCount, this counts only users with the given status.
        return getDatabase().getUserCount(status);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getUsers(int)
     */
    public Set<String> getUsers(int sortOrder)
    {
        return getDatabase().getUsers(sortOrder);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getUsers(int, int, int)
     */
    public Set<String> getUsers(int sortOrder, int userOffset, int userCount)
    {
        // Offset and count are passed on without range checks, so paging limits are those of the
        // database.
        return getDatabase().getUsers(sortOrder, userOffset, userCount);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#getUsers(int, java.lang.String)
     */
    public Set<String> getUsers(int sortOrder, String reposName)
    {
        return getDatabase().getUsers(sortOrder, reposName);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#hasRepository()
     */
    public boolean hasRepository()
    {
        // Modes have a repository unless they override this. SlaveMode returns false.
        return true;
    }

    /**
     * Open the mode.
     *
     * @throws ModeException Thrown if the mode cannot be started.
     */
    public void open() throws ModeException
    {

    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.user.Mode#removeUser(java.lang.String)
     */
    public void removeUser(String username)
    {
        // Does not check containsUser first, so the result for an unknown name depends on the
        // database.
        getDatabase().removeUser(username);
    }
}
