/*
 * Interface for one user record as the authentication code sees it. It exposes on/off policy flags
 * and per-event timestamps, both keyed by the enums declared here, plus the user's function groups
 * and stored PIN and password credentials. It also holds alert and transport settings, indexed
 * lists of token and transport strings with a current index and an unused count for each, and
 * lock, reset and message counters. Most setters return a boolean success result, while the
 * counter methods only increment or reset in place.
 */
package com.dalrevel.pinsafe.user;

import com.dalrevel.pinsafe.utility.Tuple;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface PINsafeUser
{
    /**
     * Independent flags, each read and written one at a time through getPolicyFlag and
     * setPolicyFlag.
     */
    enum PolicyFlag
    {
        DISABLED,
        LOCKED,
        CHANGEPIN_FIRST_LOGIN,
        PIN_NEVER_EXPIRES;
    }

    /**
     * The events that getTimestamp reads and updateTimestamp records, one timestamp per event.
     */
    enum TimestampType
    {
        CREATION,
        LOGIN,
        CHANGEPIN,
        SELF_RESET,
        PIN_RESET,
        PASSWORD_RESET,
        DISABLED,
        ENABLED,
        LOCKED,
        UNLOCKED;
    }

    /**
     * Functions a user can hold; getGroups and setGroups pass them as a set, so each one is
     * present at most once.
     */
    enum UserFunction
    {
        SINGLE,
        DUAL,
        TOKEN,
        RADIUS,
        ADMIN,
        HELPDESK,
        PINLESS;
    }

    /**
     * Rights shown in a user's profile, in the order of the stored function codes.
     */
    enum UserRight
    {
        SINGLE,
        DUAL,
        SWIVLET,
        RADIUS,
        ADMIN,
        HELPDESK,
        PINLESS;
    }

    boolean canUseAgent(String hostName);

    void clearAlert();

    void clearTransport();

    void close();

    Tuple getAlert();

    Tuple getCredentials();

    Set<UserFunction> getGroups();

    int getID();

    int getLockCount();

    boolean getPolicyFlag(final PolicyFlag policyFlag);

    String getRepositoryName();

    int getResetCount();

    int getServerID();

    String getServerName();

    Date getTimestamp(TimestampType type);

    int getTokenIndex();

    String getTokenString(int index);

    Tuple getTransport();

    int getTransportIndex();

    String getTransportString(int index);

    int getUnusedTokenStrings();

    int getUnusedTransportStrings();

    String getUsername();

    int incAndGetMsgCount();

    void incLockCount();

    void incResetCount();

    void resetLockCount();

    void resetResetCount();

    boolean setAgents(Set<String> agents);

    boolean setAlert(String alertType, String alertMessage);

    /**
     * The lock and reset counts are passed as short here, although getLockCount and getResetCount
     * return int.
     */
    void setCounts(int tokenIndex, short lockCount, short resetCount);

    boolean setCredentials(String pinStr, String passwdStr);

    List<String> getGroupNames();

    boolean setGroups(Set<UserFunction> groups);

    boolean setPolicyFlag(final PolicyFlag policyFlag, final boolean state);

    boolean setRepositoryName(String repository);

    boolean setTokenStrings(String[] tokenList);

    boolean setTransport(String transportType, String transportValue);

    boolean setTransportStrings(String[] transportList);

    boolean updateTimestamp(final TimestampType timestampType);
}
