/*
 * Defines the table and column names shared by database storage classes, plus helpers that close
 * JDBC objects quietly. Each table name is PREFIX followed by one letter, while each column is a
 * single letter that only has meaning alongside its table constant. The tidy methods accept null
 * and catch close failures, reporting them through the logger that each subclass supplies. This
 * lets a caller clean up in a finally block without risking a second exception.
 */
package com.dalrevel.pinsafe.user.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Subclasses must implement getLogger, because every tidy variant reports close failures through
 * it.
 */
public abstract class AbstractStorage
{

    public static final int _PINSAFE_VERSION = 3400;
    private static final boolean _DEBUG = false;

    /**
     * Changing PREFIX renames every table, and also every key or index name that is built from a
     * table constant.
     */
    public static final String PREFIX = "PINSAFE";
    public static final String VERSION = PREFIX + "K";
    public static final String VERSION_VERSION = "A";
    public static final String ALERT = PREFIX + "A";
    public static final String ALERT_DESTINATION = "A";
    public static final String ALERT_TRANSPORT_ID = "B";
    public static final String ALERT_USER_ID = "C";
    public static final String MEMBERSHIP = PREFIX + "B";
    public static final String MEMBERSHIP_GROUP_ID = "A";
    /**
     * Key names like this one append a letter to the table name, giving "PINSAFEBC" here. Column
     * letters, by contrast, repeat across tables: "A" appears in most of them.
     */
    public static final String MEMBERSHIP_MEMBERSHIP_PK = MEMBERSHIP + "C";
    public static final String MEMBERSHIP_USER_ID = "B";
    public static final String POLICY_FLAGS = PREFIX + "C";
    public static final String POLICY_FLAGS_POLICY_FLAGS_PK = POLICY_FLAGS + "A";
    public static final String POLICY_FLAGS_TYPE = "B";
    public static final String POLICY_FLAGS_USER_ID = "C";
    public static final String POLICY_FLAGS_VALUE = "D";
    public static final String TIMESTAMPS = PREFIX + "D";
    /**
     * Letters are not assigned in declaration order within a table; TIMESTAMPS_USER_ID is "A"
     * while TIMESTAMPS_TIME is "D".
     */
    public static final String TIMESTAMPS_TIME = "D";
    public static final String TIMESTAMPS_TIMESTAMPS_PK = TIMESTAMPS + "B";
    public static final String TIMESTAMPS_TYPE = "C";
    public static final String TIMESTAMPS_USER_ID = "A";
    public static final String TOKEN_STRINGS = PREFIX + "E";
    public static final String TOKEN_STRINGS_NDEX = "A";
    public static final String TOKEN_STRINGS_STRING = "B";
    public static final String TOKEN_STRINGS_TOKEN_STRINGS_PK = TOKEN_STRINGS + "C";
    public static final String TOKEN_STRINGS_USER_ID = "D";
    public static final String TRANS_STRINGS = PREFIX + "F";
    public static final String TRANS_STRINGS_NDEX = "A";
    public static final String TRANS_STRINGS_STRING = "B";
    public static final String TRANS_STRINGS_TRANS_STRINGS_PK = TRANS_STRINGS + "C";
    public static final String TRANS_STRINGS_USER_ID = "D";
    public static final String SEQUENCE = PREFIX + "G";
    public static final String TRANSPORT = PREFIX + "H";
    public static final String TRANSPORT_DESTINATION = "C";
    public static final String TRANSPORT_TRANSPORT_ID = "B";
    public static final String TRANSPORT_USER_ID = "A";
    public static final String USER_GROUP = PREFIX + "I";
    public static final String USER_GROUP_GROUP_NAME = "A";
    public static final String USER_GROUP_USER_ID = "B";
    /**
     * Follows the same pattern, producing "PINSAFEIB" from USER_GROUP plus "B".
     */
    public static final String USER_GROUP_USER_IDX = USER_GROUP + "B";
    public static final String USERS = PREFIX + "J";
    public static final String USERS_CREDENTIALS = "A";
    public static final String USERS_LOCK_COUNT = "B";
    public static final String USERS_LOW_USER_NAME = "C";
    public static final String USERS_MSG_COUNT = "D";
    public static final String USERS_REPOS_NAME = "E";
    public static final String USERS_RESET_COUNT = "F";
    public static final String USERS_USER_ID = "G";
    public static final String USERS_USER_NAME = "H";
    public static final String USERS_SERVER_ID = "I";
    public static final String SERVERS = PREFIX + "L";
    public static final String SERVERS_SERVER_ID = "A";
    public static final String SERVERS_SERVER_NAME = "B";
    public static final String AUDIT = PREFIX + "M";
    public static final String AUDIT_ACTIVITY = "A";
    public static final String AUDIT_ADDRESS = "B";
    public static final String AUDIT_DETAIL = "C";
    public static final String AUDIT_REPOSITORY_NAME = "D";
    public static final String AUDIT_TIME = "E";
    /**
     * Unlike USER_GROUP_USER_IDX and the key constants, AUDIT_TIME_IDX and AUDIT_USER_ID_IDX are
     * bare letters without the table prefix.
     */
    public static final String AUDIT_TIME_IDX = "F";
    public static final String AUDIT_USER_ID = "G";
    public static final String AUDIT_USER_ID_IDX = "H";
    public static final String AUDIT_USER_NAME = "I";
    public static final String ACTIVITY = PREFIX + "N";
    public static final String ACTIVITY_TIME = "D";
    public static final String ACTIVITY_ACTIVITY_PK = ACTIVITY + "B";
    public static final String ACTIVITY_ACTIVITY = "C";
    public static final String ACTIVITY_USER_ID = "A";

    /**
     * Retrieve this class's logger.
     *
     * @return      the logger for this class
     */
    public abstract Logger getLogger();

    /**
     * Tidy up the supplied ResultSet.
     *
     * @param     set the ResultSet to be tidied
     */
    protected void tidy(ResultSet set)
    {
        // The null check lets callers pass a variable that was never assigned, for example when
        // executeQuery threw before returning.
        if(set != null)
        {
            try
            {
                set.close();
            }
            catch(SQLException ex)
            {
                // The failure is logged rather than rethrown, so cleanup cannot hide whatever
                // exception the caller is already propagating.
                getLogger().error("LOG_PINSAFEDATABASE_EXCEPTION", ex);
            }
        }
    }

    /**
     * Tidy up the supplied ResultSet and Statement.
     *
     * @param     set the ResultSet to be tidied
     *
     * @param     stmt the Statement to be tidied
     */
    protected void tidy(ResultSet set, Statement stmt)
    {
        // The ResultSet is closed before its Statement. Each close catches its own SQLException,
        // so a failure closing the set still lets the statement be closed.
        tidy(set);
        tidy(stmt);
    }

    /**
     * Tidy up the supplied Statement.
     *
     * @param     stmt the Statement to be tidied
     */
    protected void tidy(Statement stmt)
    {
        // As with the ResultSet variant, a null Statement is simply ignored.
        if(stmt != null)
        {
            try
            {
                stmt.close();
            }
            catch(SQLException ex)
            {
                // Uses the same message key as the ResultSet variant, so the two kinds of failure
                // appear identically in the log.
                getLogger().error("LOG_PINSAFEDATABASE_EXCEPTION", ex);
            }
        }
    }
}
