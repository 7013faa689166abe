/*
 * Defines the short, letter-coded names of the database tables, columns, keys and indexes used by
 * the user storage classes, and gives subclasses helpers that roll back and close JDBC resources
 * without throwing. Each table name is PREFIX plus one letter, and each column is a single letter
 * that only needs to be unique inside its own table. A static initializer builds every name once
 * at class load: first the table and column names, then the "table.column" forms, which depend on
 * them. The cleanup helpers log close failures through the Logger that each subclass supplies with
 * getLogger, and they let rollback failures pass silently.
 */
package com.dalrevel.pinsafe.server.user.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Abstract base for storage implementations: it holds no instance state, so subclasses share only
 * the static name constants and the null-tolerant cleanup methods, which they can call from
 * finally blocks without adding a second exception path.
 */
public abstract class AbstractStorage
{

    //~--- static fields --------------------------------------------------------

    private final static boolean _DEBUG = false;

    /**
     * A literal int, so unlike the name fields below it is a compile-time constant, and classes
     * that read it get the value copied into them when they are compiled.
     */
    public static final int _PINSAFE_VERSION = 31140;

    /**
     * The name fields have no initializer here and are assigned in the static block, so they are
     * not constant variables; other classes read them at run time, and each may be assigned only
     * once in that block.
     */
    public final static String ACTIVITY;

    public final static String ACTIVITY_ACTIVITY;

    public final static String ACTIVITY_ACTIVITY_PK;

    public final static String ACTIVITY_TIME;

    public final static String ACTIVITY_USER_ID;

    public final static String F_ACTIVITY_ACTIVITY;

    public final static String F_ACTIVITY_ACTIVITY_PK;

    public final static String F_ACTIVITY_TIME;

    public final static String F_ACTIVITY_USER_ID;

    public final static String ALERT;

    public final static String ALERT_DESTINATION;

    public final static String ALERT_TRANSPORT_ID;

    public final static String ALERT_USER_ID;

    public final static String F_ALERT_DESTINATION;

    public final static String F_ALERT_TRANSPORT_ID;

    public final static String F_ALERT_USER_ID;

    public final static String ATTRIBUTE;

    public final static String ATTRIBUTE_ID;

    public final static String ATTRIBUTE_VALUE;

    public final static String ATTRIBUTE_USER_ID;

    /**
     * Index names are built from the table name plus a letter, so ATTRIBUTE_ID_NAME_IDX comes out
     * as "PINSAFEPD", not a bare column letter.
     */
    public final static String ATTRIBUTE_ID_NAME_IDX;

    public final static String ATTRIBUTE_VALUE_IDX;

    public final static String F_ATTRIBUTE_ID;

    public final static String F_ATTRIBUTE_VALUE;

    public final static String F_ATTRIBUTE_USER_ID;

    public final static String AUDIT;

    public final static String AUDIT_ACTIVITY;

    public final static String AUDIT_ADDRESS;

    public final static String AUDIT_DETAIL;

    public final static String AUDIT_REPOSITORY_NAME;

    public final static String AUDIT_TIME;

    /**
     * Unlike the attribute and oath index names, the audit index names are plain letters with no
     * table prefix, "F" and "H", and sit in the same letter range as the audit columns.
     */
    public final static String AUDIT_TIME_IDX;

    public final static String AUDIT_USER_ID;

    public final static String AUDIT_USER_ID_IDX;

    public final static String AUDIT_USER_NAME;

    public final static String F_AUDIT_ACTIVITY;

    public final static String F_AUDIT_ADDRESS;

    public final static String F_AUDIT_DETAIL;

    public final static String F_AUDIT_REPOSITORY_NAME;

    public final static String F_AUDIT_TIME;

    public final static String F_AUDIT_TIME_IDX;

    public final static String F_AUDIT_USER_ID;

    public final static String F_AUDIT_USER_ID_IDX;

    public final static String F_AUDIT_USER_NAME;

    /**
     * The password cache table is keyed by both a user id and an agent id column, and it gets its
     * own letter, R, after PREFIX.
     */
    public final static String PASSWORD_CACHE;

    public final static String PASSWORD_CACHE_USER_ID;

    public final static String PASSWORD_CACHE_AGENT_ID;

    public final static String PASSWORD_CACHE_PASSWORD;

    public final static String F_PASSWORD_CACHE_USER_ID;

    public final static String F_PASSWORD_CACHE_AGENT_ID;

    public final static String F_PASSWORD_CACHE_PASSWORD;

    public final static String IDENTITY;

    public final static String IDENTITY_FINGERPRINT;

    public final static String IDENTITY_IDENTITY;

    public final static String IDENTITY_USER_ID;

    public final static String F_IDENTITY_FINGERPRINT;

    public final static String F_IDENTITY_IDENTITY;

    public final static String F_IDENTITY_USER_ID;

    public final static String MEMBERSHIP;

    public final static String MEMBERSHIP_GROUP_ID;

    public final static String MEMBERSHIP_MEMBERSHIP_PK;

    public final static String MEMBERSHIP_USER_ID;

    public final static String F_MEMBERSHIP_GROUP_ID;

    public final static String F_MEMBERSHIP_MEMBERSHIP_PK;

    public final static String F_MEMBERSHIP_USER_ID;

    /**
     * The oath table uses the column letters A to E and H to J, and F and G go to the two index
     * names built from the table name, so no letter is used twice for this table.
     */
    public final static String OATH_TOKENS;

    public final static String OATH_TOKEN_ID;

    public final static String OATH_TOKEN_SERIAL;

    public final static String OATH_USER_ID;

    public final static String OATH_TOKEN_SEED;

    public final static String OATH_EVENT_COUNT;

    public final static String OATH_TOKEN_TYPE;

    public final static String OATH_TOKEN_IMPORT_DATE;

    public final static String OATH_TOKEN_ALLOC_DATE;

    public final static String OATH_SERIAL_IDX;

    public final static String OATH_USER_IDX;

    public final static String F_OATH_TOKEN_ID;

    public final static String F_OATH_TOKEN_SERIAL;

    public final static String F_OATH_USER_ID;

    public final static String F_OATH_TOKEN_SEED;

    public final static String F_OATH_EVENT_COUNT;

    public final static String F_OATH_TOKEN_TYPE;

    public final static String F_OATH_TOKEN_IMPORT_DATE;

    public final static String F_OATH_TOKEN_ALLOC_DATE;

    public final static String POLICY_FLAGS;

    public final static String POLICY_FLAGS_POLICY_FLAGS_PK;

    public final static String POLICY_FLAGS_TYPE;

    public final static String POLICY_FLAGS_USER_ID;

    public final static String POLICY_FLAGS_VALUE;

    public final static String F_POLICY_FLAGS_POLICY_FLAGS_PK;

    public final static String F_POLICY_FLAGS_TYPE;

    public final static String F_POLICY_FLAGS_USER_ID;

    public final static String F_POLICY_FLAGS_VALUE;

    /**
     * Every table, key and index name is built on this value. For example, ALERT becomes
     * "PINSAFEA" and F_ALERT_DESTINATION becomes "PINSAFEA.A", so changing it renames every object
     * in the schema.
     */
    public final static String PREFIX = "PINSAFE";

    /**
     * Only a table name is defined for SEQUENCE; no column names for it are declared in this
     * class.
     */
    public final static String SEQUENCE;

    public final static String SERVERS;

    public final static String SERVERS_SERVER_ID;

    public final static String SERVERS_SERVER_NAME;

    public final static String F_SERVERS_SERVER_ID;

    public final static String F_SERVERS_SERVER_NAME;

    public final static String TIMESTAMPS;

    public final static String TIMESTAMPS_TIME;

    public final static String TIMESTAMPS_TIMESTAMPS_PK;

    public final static String TIMESTAMPS_TYPE;

    public final static String TIMESTAMPS_USER_ID;

    public final static String F_TIMESTAMPS_TIME;

    public final static String F_TIMESTAMPS_TIMESTAMPS_PK;

    public final static String F_TIMESTAMPS_TYPE;

    public final static String F_TIMESTAMPS_USER_ID;

    public final static String TOKEN_STRINGS;

    public final static String TOKEN_STRINGS_NDEX;

    public final static String TOKEN_STRINGS_STRING;

    public final static String TOKEN_STRINGS_TOKEN_STRINGS_PK;

    public final static String TOKEN_STRINGS_USER_ID;

    public final static String F_TOKEN_STRINGS_NDEX;

    public final static String F_TOKEN_STRINGS_STRING;

    public final static String F_TOKEN_STRINGS_TOKEN_STRINGS_PK;

    public final static String F_TOKEN_STRINGS_USER_ID;

    public final static String TRANS_STRINGS;

    public final static String TRANS_STRINGS_NDEX;

    public final static String TRANS_STRINGS_STRING;

    public final static String TRANS_STRINGS_TRANS_STRINGS_PK;

    public final static String TRANS_STRINGS_USER_ID;

    public final static String F_TRANS_STRINGS_NDEX;

    public final static String F_TRANS_STRINGS_STRING;

    public final static String F_TRANS_STRINGS_TRANS_STRINGS_PK;

    public final static String F_TRANS_STRINGS_USER_ID;

    public final static String TRANSPORT;

    public final static String TRANSPORT_DESTINATION;

    public final static String TRANSPORT_TRANSPORT_ID;

    public final static String TRANSPORT_USER_ID;

    public final static String F_TRANSPORT_DESTINATION;

    public final static String F_TRANSPORT_TRANSPORT_ID;

    public final static String F_TRANSPORT_USER_ID;

    public final static String USER_GROUP;

    public final static String USER_GROUP_GROUP_NAME;

    public final static String USER_GROUP_USER_ID;

    public final static String USER_GROUP_USER_IDX;

    public final static String F_USER_GROUP_GROUP_NAME;

    public final static String F_USER_GROUP_USER_ID;

    public final static String F_USER_GROUP_USER_IDX;

    public final static String USERS;

    public final static String USERS_CREDENTIALS;

    public final static String USERS_LOCK_COUNT;

    public final static String USERS_LOW_USER_NAME;

    public final static String USERS_MSG_COUNT;

    public final static String USERS_REPOS_NAME;

    public final static String USERS_RESET_COUNT;

    public final static String USERS_SERVER_ID;

    public final static String USERS_USER_ID;

    public final static String USERS_USER_NAME;

    public final static String F_USERS_CREDENTIALS;

    public final static String F_USERS_LOCK_COUNT;

    public final static String F_USERS_LOW_USER_NAME;

    public final static String F_USERS_MSG_COUNT;

    public final static String F_USERS_REPOS_NAME;

    public final static String F_USERS_RESET_COUNT;

    public final static String F_USERS_SERVER_ID;

    public final static String F_USERS_USER_ID;

    public final static String F_USERS_USER_NAME;

    /**
     * The version table has the single column VERSION_VERSION, letter A, with its qualified form
     * "PINSAFEK.A".
     */
    public final static String VERSION;

    public final static String VERSION_VERSION;

    public final static String F_VERSION_VERSION;



    /**
     * Order inside this block matters: Java rejects reading a blank static final by its simple
     * name before it is assigned, so each name that uses another, such as a primary key built on
     * its table name or a qualified column, must come after the names it uses.
     */
    static
    {
        // Table letters after PREFIX are all different (A to R), while column letters restart at A
        // for each table, so the same letter, for example "A", names different columns in
        // different tables.
        ALERT = PREFIX + "A";
        ALERT_DESTINATION = "A";
        ALERT_TRANSPORT_ID = "B";
        ALERT_USER_ID = "C";
        ATTRIBUTE = PREFIX + "P";
        ATTRIBUTE_ID = "B";
        ATTRIBUTE_VALUE = "C";
        ATTRIBUTE_USER_ID = "A";
        // ATTRIBUTE is "PINSAFEP", so these two index names are "PINSAFEPD" and "PINSAFEPE".
        ATTRIBUTE_ID_NAME_IDX = ATTRIBUTE+"D";
        ATTRIBUTE_VALUE_IDX = ATTRIBUTE+"E";
        MEMBERSHIP = PREFIX + "B";
        MEMBERSHIP_GROUP_ID = "A";
        // Primary key names embed the table name, so MEMBERSHIP_MEMBERSHIP_PK is "PINSAFEB" + "C"
        // = "PINSAFEBC", which differs from every other table's key name even though the trailing
        // letters repeat.
        MEMBERSHIP_MEMBERSHIP_PK = MEMBERSHIP+"C";
        MEMBERSHIP_USER_ID = "B";
        OATH_TOKENS = PREFIX + "Q";
        OATH_TOKEN_ID = "A";
        OATH_TOKEN_SERIAL = "B";
        OATH_USER_ID = "C";
        OATH_TOKEN_SEED = "D";
        OATH_EVENT_COUNT = "E";
        OATH_TOKEN_TYPE = "H";
        OATH_TOKEN_IMPORT_DATE = "I";
        OATH_TOKEN_ALLOC_DATE = "J";
        OATH_SERIAL_IDX = OATH_TOKENS+"F";
        OATH_USER_IDX = OATH_TOKENS+"G";
        POLICY_FLAGS = PREFIX + "C";
        POLICY_FLAGS_POLICY_FLAGS_PK = POLICY_FLAGS+"A";
        POLICY_FLAGS_TYPE = "B";
        POLICY_FLAGS_USER_ID = "C";
        POLICY_FLAGS_VALUE = "D";
        TIMESTAMPS = PREFIX + "D";
        TIMESTAMPS_TIME = "D";
        TIMESTAMPS_TIMESTAMPS_PK = TIMESTAMPS+"B";
        TIMESTAMPS_TYPE = "C";
        TIMESTAMPS_USER_ID = "A";
        TOKEN_STRINGS = PREFIX + "E";
        TOKEN_STRINGS_NDEX = "A";
        TOKEN_STRINGS_STRING = "B";
        TOKEN_STRINGS_TOKEN_STRINGS_PK = TOKEN_STRINGS+"C";
        TOKEN_STRINGS_USER_ID = "D";
        TRANS_STRINGS = PREFIX + "F";
        TRANS_STRINGS_NDEX = "A";
        TRANS_STRINGS_STRING = "B";
        TRANS_STRINGS_TRANS_STRINGS_PK = TRANS_STRINGS+"C";
        TRANS_STRINGS_USER_ID = "D";
        SEQUENCE = PREFIX + "G";
        TRANSPORT = PREFIX + "H";
        TRANSPORT_DESTINATION = "C";
        TRANSPORT_TRANSPORT_ID = "B";
        TRANSPORT_USER_ID = "A";
        USER_GROUP = PREFIX + "I";
        USER_GROUP_GROUP_NAME = "A";
        USER_GROUP_USER_ID = "B";
        // This index name embeds the table name, giving "PINSAFEIB", while the column
        // USER_GROUP_USER_ID is the bare "B".
        USER_GROUP_USER_IDX = USER_GROUP+"B";
        USERS = PREFIX + "J";
        USERS_CREDENTIALS = "A";
        USERS_LOCK_COUNT = "B";
        USERS_LOW_USER_NAME = "C";
        USERS_MSG_COUNT = "D";
        USERS_REPOS_NAME = "E";
        USERS_RESET_COUNT = "F";
        USERS_USER_ID = "G";
        USERS_USER_NAME = "H";
        USERS_SERVER_ID = "I";
        VERSION = PREFIX + "K";
        VERSION_VERSION = "A";
        SERVERS  = PREFIX + "L";
        SERVERS_SERVER_ID = "A";
        SERVERS_SERVER_NAME = "B";

        //
        // Audit literals
        //
        AUDIT = PREFIX + "M";
        AUDIT_ACTIVITY = "A";
        AUDIT_ADDRESS = "B";
        AUDIT_DETAIL = "C";
        AUDIT_REPOSITORY_NAME = "D";
        AUDIT_TIME = "E";
        AUDIT_TIME_IDX = "F";
        AUDIT_USER_ID = "G";
        AUDIT_USER_ID_IDX = "H";
        AUDIT_USER_NAME = "I";

        //
        // Activity
        ACTIVITY = PREFIX + "N";
        // The activity table follows the same layout as timestamps: user id A, key built on the
        // table name with B, the payload column C and time D.
        ACTIVITY_TIME = "D";
        ACTIVITY_ACTIVITY_PK  = ACTIVITY + "B";
        ACTIVITY_ACTIVITY = "C";
        ACTIVITY_USER_ID = "A";

        //
        // Identity
        IDENTITY = PREFIX + "O";
        IDENTITY_FINGERPRINT = "A";
        IDENTITY_IDENTITY = "B";
        IDENTITY_USER_ID = "C";

        //
        // Password Cache
        PASSWORD_CACHE = PREFIX + "R";
        PASSWORD_CACHE_USER_ID = "A";
        PASSWORD_CACHE_AGENT_ID = "B";
        PASSWORD_CACHE_PASSWORD = "C";
        //
        // Fully qualified column names
        //
        F_ACTIVITY_ACTIVITY = ACTIVITY + "." + ACTIVITY_ACTIVITY;
        // Qualified forms are table + "." + name. Key and index names that already embed the table
        // name get it twice, for example "PINSAFEN" + "." + "PINSAFENB" = "PINSAFEN.PINSAFENB".
        // Columns that share a letter across tables stay apart in joined queries only in these F_
        // forms.
        F_ACTIVITY_ACTIVITY_PK = ACTIVITY + "." + ACTIVITY_ACTIVITY_PK;
        F_ACTIVITY_TIME = ACTIVITY + "." + ACTIVITY_TIME;
        F_ACTIVITY_USER_ID = ACTIVITY + "." + ACTIVITY_USER_ID;
        F_ALERT_DESTINATION = ALERT + "." + ALERT_DESTINATION;
        F_ALERT_TRANSPORT_ID = ALERT + "." + ALERT_TRANSPORT_ID;
        F_ALERT_USER_ID = ALERT + "." + ALERT_USER_ID;
        F_ATTRIBUTE_ID = ATTRIBUTE + "." + ATTRIBUTE_ID;
        F_ATTRIBUTE_USER_ID = ATTRIBUTE + "." + ATTRIBUTE_USER_ID;
        F_ATTRIBUTE_VALUE = ATTRIBUTE + "." + ATTRIBUTE_VALUE;
        F_AUDIT_ACTIVITY = AUDIT + "." + AUDIT_ACTIVITY;
        F_AUDIT_ADDRESS = AUDIT + "." + AUDIT_ADDRESS;
        F_AUDIT_DETAIL = AUDIT + "." + AUDIT_DETAIL;
        F_AUDIT_REPOSITORY_NAME = AUDIT + "." + AUDIT_REPOSITORY_NAME;
        F_AUDIT_TIME = AUDIT + "." + AUDIT_TIME;
        F_AUDIT_TIME_IDX = AUDIT + "." + AUDIT_TIME_IDX;
        F_AUDIT_USER_ID = AUDIT + "." + AUDIT_USER_ID;
        F_AUDIT_USER_ID_IDX = AUDIT + "." + AUDIT_USER_ID_IDX;
        F_AUDIT_USER_NAME = AUDIT + "." + AUDIT_USER_NAME;
        F_PASSWORD_CACHE_USER_ID = PASSWORD_CACHE + "." + PASSWORD_CACHE_USER_ID;
        F_PASSWORD_CACHE_AGENT_ID = PASSWORD_CACHE + "." + PASSWORD_CACHE_AGENT_ID;
        F_PASSWORD_CACHE_PASSWORD = PASSWORD_CACHE + "." + PASSWORD_CACHE_PASSWORD;
        F_IDENTITY_FINGERPRINT = IDENTITY + "." + IDENTITY_FINGERPRINT;
        F_IDENTITY_IDENTITY = IDENTITY + "." + IDENTITY_IDENTITY;
        F_IDENTITY_USER_ID = IDENTITY + "." + IDENTITY_USER_ID;
        F_MEMBERSHIP_GROUP_ID = MEMBERSHIP + "." + MEMBERSHIP_GROUP_ID;
        F_MEMBERSHIP_MEMBERSHIP_PK = MEMBERSHIP + "." + MEMBERSHIP_MEMBERSHIP_PK;
        F_MEMBERSHIP_USER_ID = MEMBERSHIP + "." + MEMBERSHIP_USER_ID;
        F_OATH_TOKEN_ID = OATH_TOKENS + "." + OATH_TOKEN_ID;
        F_OATH_TOKEN_SERIAL = OATH_TOKENS + "." + OATH_TOKEN_SERIAL;
        F_OATH_USER_ID = OATH_TOKENS + "." + OATH_USER_ID;
        F_OATH_TOKEN_SEED = OATH_TOKENS + "." + OATH_TOKEN_SEED;
        F_OATH_TOKEN_TYPE = OATH_TOKENS + "." + OATH_TOKEN_TYPE;
        F_OATH_EVENT_COUNT = OATH_TOKENS + "." + OATH_EVENT_COUNT;
        F_OATH_TOKEN_IMPORT_DATE = OATH_TOKENS + "." + OATH_TOKEN_IMPORT_DATE;
        F_OATH_TOKEN_ALLOC_DATE = OATH_TOKENS + "." + OATH_TOKEN_ALLOC_DATE;
        F_POLICY_FLAGS_POLICY_FLAGS_PK = POLICY_FLAGS + "." + POLICY_FLAGS_POLICY_FLAGS_PK;
        F_POLICY_FLAGS_TYPE = POLICY_FLAGS + "." + POLICY_FLAGS_TYPE;
        F_POLICY_FLAGS_USER_ID = POLICY_FLAGS + "." + POLICY_FLAGS_USER_ID;
        F_POLICY_FLAGS_VALUE = POLICY_FLAGS + "." + POLICY_FLAGS_VALUE;
        F_SERVERS_SERVER_ID = SERVERS + "." + SERVERS_SERVER_ID;
        F_SERVERS_SERVER_NAME = SERVERS + "." + SERVERS_SERVER_NAME;
        F_TIMESTAMPS_TIME = TIMESTAMPS + "." + TIMESTAMPS_TIME;
        F_TIMESTAMPS_TIMESTAMPS_PK = TIMESTAMPS + "." + TIMESTAMPS_TIMESTAMPS_PK;
        F_TIMESTAMPS_TYPE = TIMESTAMPS + "." + TIMESTAMPS_TYPE;
        F_TIMESTAMPS_USER_ID = TIMESTAMPS + "." + TIMESTAMPS_USER_ID;
        F_TOKEN_STRINGS_NDEX = TOKEN_STRINGS + "." + TOKEN_STRINGS_NDEX;
        F_TOKEN_STRINGS_STRING = TOKEN_STRINGS + "." + TOKEN_STRINGS_STRING;
        F_TOKEN_STRINGS_TOKEN_STRINGS_PK = TOKEN_STRINGS + "." + TOKEN_STRINGS_TOKEN_STRINGS_PK;
        F_TOKEN_STRINGS_USER_ID = TOKEN_STRINGS + "." + TOKEN_STRINGS_USER_ID;
        F_TRANS_STRINGS_NDEX = TRANS_STRINGS + "." + TRANS_STRINGS_NDEX;
        F_TRANS_STRINGS_STRING = TRANS_STRINGS + "." + TRANS_STRINGS_STRING;
        F_TRANS_STRINGS_TRANS_STRINGS_PK = TRANS_STRINGS + "." + TRANS_STRINGS_TRANS_STRINGS_PK;
        F_TRANS_STRINGS_USER_ID = TRANS_STRINGS + "." + TRANS_STRINGS_USER_ID;
        F_TRANSPORT_DESTINATION = TRANSPORT + "." + TRANSPORT_DESTINATION;
        F_TRANSPORT_TRANSPORT_ID = TRANSPORT + "." + TRANSPORT_TRANSPORT_ID;
        F_TRANSPORT_USER_ID = TRANSPORT + "." + TRANSPORT_USER_ID;
        F_USER_GROUP_GROUP_NAME = USER_GROUP + "." + USER_GROUP_GROUP_NAME;
        F_USER_GROUP_USER_ID = USER_GROUP + "." + USER_GROUP_USER_ID;
        // USER_GROUP_USER_IDX already holds "PINSAFEIB", so this comes out as
        // "PINSAFEI.PINSAFEIB".
        F_USER_GROUP_USER_IDX = USER_GROUP + "." + USER_GROUP_USER_IDX;
        F_USERS_CREDENTIALS = USERS + "." + USERS_CREDENTIALS;
        F_USERS_LOCK_COUNT = USERS + "." + USERS_LOCK_COUNT;
        F_USERS_LOW_USER_NAME = USERS + "." + USERS_LOW_USER_NAME;
        F_USERS_MSG_COUNT = USERS + "." + USERS_MSG_COUNT;
        F_USERS_REPOS_NAME = USERS + "." + USERS_REPOS_NAME;
        F_USERS_RESET_COUNT = USERS + "." + USERS_RESET_COUNT;
        F_USERS_SERVER_ID = USERS + "." + USERS_SERVER_ID;
        F_USERS_USER_ID = USERS + "." + USERS_USER_ID;
        F_USERS_USER_NAME = USERS + "." + USERS_USER_NAME;
        // The last name assigned gives "PINSAFEK.A"; any name added later must be assigned here
        // after its table and column names.
        F_VERSION_VERSION = VERSION + "." + VERSION_VERSION;

    }

    //~--- methods --------------------------------------------------------------

    public abstract Logger getLogger();
    /**
     * Rollback if necessary, will not throw an exception.
     *
     * @param connection The connection to be rolled back.
     */
    protected void rollback(Connection connection)
    {
        // Any SQLException from the rollback is caught and dropped without logging, unlike the
        // close helpers below, so a caller's own exception is the one that propagates.
        try
        {
            // A null connection is skipped, so this can run in a finally or catch block even when
            // getting the connection failed.
            if (connection != null)
            {
                connection.rollback();
            }
        }
        catch (SQLException x)
        {
            // DO NOTHING
        }
    }

    /**
     * Closes a result set and logs instead of throwing, so a close failure cannot hide an
     * exception already in flight; null is ignored.
     */
    protected void tidy(ResultSet resultSet)
    {
        if (resultSet != null)
        {
            try
            {
                // Closing releases the result set's resources; callers should not read from it
                // after this call.
                resultSet.close();
            }
            catch (SQLException x)
            {
                // The log message is the literal key "LOG_PINSAFEDATABASE_EXCEPTION" with the
                // exception attached, and it needs the subclass's getLogger to return a usable
                // logger.
                getLogger().error("LOG_PINSAFEDATABASE_EXCEPTION", x);
            }
        }
    }

    /**
     * @param resultSet The result set to close
     * @param statement The statement to close
     */
    protected void tidy(ResultSet resultSet, Statement statement)
    {
        // The result set is closed before its statement, and each call catches its own
        // SQLException, so a failed result set close still lets the statement close run.
        tidy(resultSet);
        // Runs last, after the result set close has either finished or logged its failure.
        tidy(statement);
    }

    /**
     * @param statement The statement to close
     */
    protected void tidy(Statement statement)
    {
        // Null is skipped, so callers may pass a statement that was never created.
        if (statement != null)
        {
            try
            {
                // A statement may be a PreparedStatement or CallableStatement as well, since both
                // extend Statement and are closed the same way.
                statement.close();
            }
            catch (SQLException x)
            {
                // Same log key as the result set close, so failures from either close appear under
                // one message.
                getLogger().error("LOG_PINSAFEDATABASE_EXCEPTION", x);
            }
        }
    }
}
