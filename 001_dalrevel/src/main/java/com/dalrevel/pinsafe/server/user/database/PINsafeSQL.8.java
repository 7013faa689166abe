package com.dalrevel.pinsafe.server.user.database;

import static com.dalrevel.pinsafe.server.user.database.AbstractStorage.*;

import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.PolicyFlag;

/**
 * SQL query and statement string constants that build their text from
 * AbstractStorage table and column names, covering user, identity, group,
 * activity, version and OATH token lookups and updates.
 */
public class PINsafeSQL {

    // Select Strings *********************************************************/
    public static final String SQL_SELECT_USER_ID_IGNORING_CASE_GIVEN_USER_NAME
        = "SELECT " + USERS_USER_ID + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_LOW_USER_NAME + " = ?";
    /**
     * Matches the stored name exactly, unlike the lookup that ignores case.
     */
    public static final String SQL_SELECT_USER_NAME_GIVEN_USER_ID
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    /**
     * Inner join: no row is returned when the identity has no matching user.
     */
    public static final String SQL_SELECT_USER_NAME_AND_FINGERPRINT_GIVEN_UNIQUE
        = "SELECT " + USERS + "." + USERS_USER_NAME
            + ", "  + IDENTITY + "." + IDENTITY_FINGERPRINT + " "
        + "FROM " + USERS + ", " + IDENTITY + " "
            + "WHERE " + IDENTITY + "." + IDENTITY_IDENTITY  + " = ? "
            + "AND "   + USERS    + "." + USERS_USER_ID       + " = "
                + IDENTITY + "." + IDENTITY_USER_ID;
    /**
     * A name repeats for each of the user's transport rows with that destination.
     */
    public static final String SQL_SELECT_USERNAME_BY_DEST
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS
            + ", " + TRANSPORT + " "
                + "WHERE " + USERS     + "." + USERS_USER_ID
                    + " = " + TRANSPORT + "." + TRANSPORT_USER_ID + " "
                + "AND "   + TRANSPORT + "." + TRANSPORT_DESTINATION + " = ? "
                + "ORDER BY " + USERS + "." + USERS_LOW_USER_NAME;
    public static final String SQL_SELECT_USER_NAME_GIVEN_GROUP_ID
        = "SELECT " + USERS       + "." + USERS_USER_NAME + " "
        + "FROM " + USERS
            + ", " + MEMBERSHIP + " "
                + "WHERE " + MEMBERSHIP + "." + MEMBERSHIP_USER_ID + " = "
                    + USERS     + "." + USERS_USER_ID + " "
                + "AND " + MEMBERSHIP + "." + MEMBERSHIP_GROUP_ID  + " = ?";
    /**
     * Bind the group id first, then the server id.
     */
    public static final String SQL_SELECT_USER_NAME_GIVEN_GROUP_ID_AND_SERVER_ID
        = "SELECT " + USERS      + "." + USERS_USER_NAME + " "
        + "FROM " + USERS
            + ", " + MEMBERSHIP + " "
                + "WHERE " + MEMBERSHIP + "." + MEMBERSHIP_USER_ID + " = "
                    + USERS     + "." + USERS_USER_ID + " "
                + "AND " + MEMBERSHIP + "." + MEMBERSHIP_GROUP_ID  + " = ? "
                + "AND " + USERS_SERVER_ID + " = ?";
    /**
     * LIKE runs against the lowercase column. The caller supplies the wildcards and should
     * lowercase the pattern.
     */
    public static final String SQL_SELECT_USER_NAME_GIVEN_PATTERN
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_LOW_USER_NAME + " LIKE ? "
            + "ORDER BY " + USERS_LOW_USER_NAME;
    /**
     * Bind the pattern first, then the server id.
     */
    public static final String SQL_SELECT_USER_NAME_GIVEN_PATTERN_AND_SERVER_ID
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_LOW_USER_NAME + " LIKE ? "
            + "AND "   + USERS_SERVER_ID     + " = ? "
            + "ORDER BY " + USERS_LOW_USER_NAME;
    public static final String SQL_SELECT_USER_NAME_GIVEN_SERVER_ID
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_SERVER_ID + " = ? "
            + "ORDER BY " + USERS_LOW_USER_NAME;
    /**
     * The bound applies to the activity code column, not to the time. Every activity row at or
     * below it gives its own result row, so a name repeats once per matching activity.
     */
    public static final String SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS
        = "SELECT " + USERS    + "." + USERS_USER_NAME
            + ", " + ACTIVITY + "." + ACTIVITY_ACTIVITY
            + ", " + ACTIVITY + "." + ACTIVITY_TIME + " "
        + "FROM " + USERS
            + ", " + ACTIVITY + " "
                + "WHERE " + ACTIVITY + "." + ACTIVITY_USER_ID
                    + " = " + USERS    + "." + USERS_USER_ID + " "
                + "AND "   + ACTIVITY + "." + ACTIVITY_ACTIVITY + " <= ? "
                + "ORDER BY " + USERS + "." + USERS_USER_NAME;
    /**
     * Bind the activity bound first, then the server id.
     */
    public static final String SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS_GIVEN_SERVER_ID
        = "SELECT " + USERS    + "." + USERS_USER_NAME
            + ", " + ACTIVITY + "." + ACTIVITY_ACTIVITY
            + ", " + ACTIVITY + "." + ACTIVITY_TIME + " "
        + "FROM " + USERS
            + ", " + ACTIVITY + " "
                + "WHERE " + ACTIVITY + "." + ACTIVITY_USER_ID + " = "
                    + USERS    + "." + USERS_USER_ID + " "
                + "AND " + ACTIVITY + "."  + ACTIVITY_ACTIVITY    + " <= ? "
                + "AND " + USERS    + "."  + USERS_SERVER_ID   + " = ? "
                + "ORDER BY " + USERS + "." + USERS_USER_NAME;
    public static final String SQL_SELECT_USERS
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS + " "
        + "ORDER BY " + USERS_LOW_USER_NAME;
    public static final String SQL_SELECT_USERS_CREDENTIALS_GIVEN_USER_ID
        = "SELECT " + USERS_CREDENTIALS + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    public static final String SQL_SELECT_USERS_LOCK_COUNT_GIVEN_USER_ID
        = "SELECT " + USERS_LOCK_COUNT + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    public static final String SQL_SELECT_USERS_MSG_COUNT_GIVEN_USER_ID
        = "SELECT " + USERS_MSG_COUNT + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    /**
     * Lists users whose last PIN change falls in the inclusive range bound to the two parameters,
     * low bound first. The outer joins keep users with no CHANGE_PIN row, no PIN_RESET row or no
     * PIN_NEVER_EXPIRES flag. The CASE takes the later of the two activity times, or the only one
     * present. A user with neither row yields NULL, so BETWEEN never matches them. A flag value
     * other than NULL or 0 drops the user.
     */
    public static final String SQL_SELECT_USERS_PENDING_EXPIRY
        = "SELECT "                     + USERS_USER_NAME
        + " FROM "                      + USERS + " U"
        + " LEFT OUTER JOIN "           + ACTIVITY + " A1"
            + " ON A1." + ACTIVITY_USER_ID     + " = U." + USERS_USER_ID
            + " AND A1." + ACTIVITY_ACTIVITY   + " = " + Activity.CHANGE_PIN.getCode()
        + " LEFT OUTER JOIN "           + ACTIVITY + " A2"
            + " ON A2." + ACTIVITY_USER_ID     + " = U." + USERS_USER_ID
            + " AND A2." + ACTIVITY_ACTIVITY   + " = " + Activity.PIN_RESET.getCode()
        + " LEFT OUTER JOIN "           + POLICY_FLAGS + " PX"
            + " ON PX." + POLICY_FLAGS_USER_ID  + " = U." + USERS_USER_ID
            + " AND PX." + POLICY_FLAGS_TYPE    + " = " + PolicyFlag.PIN_NEVER_EXPIRES.getCode()
        + " WHERE (PX." + POLICY_FLAGS_VALUE + " IS NULL"
            + " OR PX." + POLICY_FLAGS_VALUE + " = 0)"
        + " AND (CASE"
            + " WHEN A1." + ACTIVITY_TIME
                + " IS NULL THEN A2." + ACTIVITY_TIME
            + " WHEN A2." + ACTIVITY_TIME
                + " IS NULL THEN A1." + ACTIVITY_TIME
            + " WHEN A2." + ACTIVITY_TIME
                + " > A1." + ACTIVITY_TIME + " THEN A2." + ACTIVITY_TIME
            + " ELSE A1." + ACTIVITY_TIME
            + " END) BETWEEN ? AND ?";
    public static final String SQL_SELECT_USERS_REPOS_NAME_GIVEN_USER_ID
        = "SELECT " + USERS_REPOS_NAME + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    /**
     * Inner joins drop users with no server row or no ACCOUNT_CREATED activity. A user with
     * several such activity rows appears once per row.
     */
    public static final String SQL_SELECT_USERS_REPOS_NAME_USER_NAME_SERVER_ID_NAME_AND_CREATION_TIME
        = "SELECT " + USERS + "." + USERS_REPOS_NAME
            + ", "  + USERS + "." + USERS_USER_NAME
            + ", "  + USERS + "." + USERS_SERVER_ID
            + ", "  + SERVERS + "." + SERVERS_SERVER_NAME
            + ", "  + ACTIVITY + "." + ACTIVITY_TIME + " "
        + "FROM " + USERS
            + ", " + SERVERS
            + ", " + ACTIVITY + " "
                + "WHERE " + USERS   + "." + USERS_SERVER_ID
                    + " = " + SERVERS + "." + SERVERS_SERVER_ID + " "
                + "AND "   + USERS    + "." + USERS_USER_ID
                    + " = " + ACTIVITY + "." + ACTIVITY_USER_ID + " "
                + "AND "   + ACTIVITY + "." + ACTIVITY_ACTIVITY
                    + " = " + Activity.ACCOUNT_CREATED.getCode();
    public static final String SQL_SELECT_USERS_RESET_COUNT_GIVEN_USER_ID
        = "SELECT " + USERS_RESET_COUNT + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    public static final String SQL_SELECT_VERSION
        = "SELECT " + VERSION_VERSION + " "
        + "FROM " + VERSION;
    // Set Strings ************************************************************/
    public static final String SQL_SET_FINGERPRINT_GIVEN_USER_ID
        = "UPDATE " + IDENTITY + " "
        + "SET " + IDENTITY_FINGERPRINT + " = ? "
            + "WHERE " + IDENTITY_USER_ID + " = ?";
    /**
     * With no column list, the table must have exactly one column. Each run adds a row, and the
     * version select returns all rows.
     */
    public static final String SQL_SET_VERSION
        = "INSERT INTO " + VERSION + " "
        + "VALUES (" + 31140 + ")";
    // Update Strings *********************************************************/
    public static final String SQL_UPDATE_USERS_LOCK_COUNT_GIVEN_USER_ID
        = "UPDATE " + USERS + " "
            + "SET " + USERS_LOCK_COUNT + " = "
                + USERS_LOCK_COUNT + " + 1 "
            + "WHERE " + USERS_USER_ID + " = ? "
            + "AND " + USERS_LOCK_COUNT + " <= "
                + Short.MAX_VALUE;
    public static final String SQL_UPDATE_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME
        = "UPDATE " + ACTIVITY            + " "
        + "SET " + ACTIVITY_TIME          + " = ? "
            + "WHERE " + ACTIVITY_USER_ID + " = ? "
            + "AND "   + ACTIVITY_ACTIVITY + " = ?";
    public static final String SQL_UPDATE_ATTRIBUTE_VALUE
        = "UPDATE " + ATTRIBUTE                + " "
            + "SET " + ATTRIBUTE_VALUE          + " = ? "
                + "WHERE " + ATTRIBUTE_USER_ID  + " = ? "
                + "AND "   + ATTRIBUTE_ID       + " = ?";
    /**
     * Bind the transport id, then the destination, then the user id.
     */
    public static final String SQL_UPDATE_ALERT_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID
        = "UPDATE " + ALERT              + " "
        + "SET " + ALERT_TRANSPORT_ID    + " = ?, "
            + ALERT_DESTINATION          + " = ? "
        + "WHERE " + ALERT_USER_ID       + " = ?";
    public static final String SQL_UPDATE_IDENTITY_GIVEN_USER_ID
        = "UPDATE " + IDENTITY + " "
        + "SET " + IDENTITY_IDENTITY + " = ? "
            + "WHERE " + IDENTITY_USER_ID + " = ?";
    /**
     * Stores the given count outright rather than incrementing it.
     */
    public static final String SQL_UPDATE_OATH_EVENT_COUNT_GIVEN_SERIAL
        = "UPDATE " + OATH_TOKENS
        + " SET " + OATH_EVENT_COUNT + " = ? "
        + "WHERE " + OATH_TOKEN_SERIAL + " = ?";
    /**
     * Bind the user id, then the allocation date, then the serial.
     */
    public static final String SQL_UPDATE_OATH_SET_USER
        = "UPDATE " + OATH_TOKENS
        + " SET " + OATH_USER_ID + " = ?, "
            + OATH_TOKEN_ALLOC_DATE + " = ? "
        + "WHERE " + OATH_TOKEN_SERIAL + " = ?";
    /**
     * Bind the allocation date first, then the serial; the user id is always cleared to NULL.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_TOKEN
        = "UPDATE " + OATH_TOKENS
        + " SET " + OATH_USER_ID + " = NULL, "
            + OATH_TOKEN_ALLOC_DATE + " = ? "
        + "WHERE " + OATH_TOKEN_SERIAL + " = ?";
    /**
     * Clears every token held by the user, binding the date first, then the user id.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_ID
        = "UPDATE " + OATH_TOKENS
        + " SET " + OATH_USER_ID + " = NULL, "
            + OATH_TOKEN_ALLOC_DATE + " = ? "
        + "WHERE " + OATH_USER_ID + " = ?";
    public static final String SQL_UPDATE_OATH_USER_ID_GIVEN_SERIAL
        = "UPDATE " + OATH_TOKENS
        + " SET " + OATH_USER_ID + " = ? "
        + "WHERE " + OATH_TOKEN_SERIAL + " = ?";
    /**
     * UPDATE with JOIN is MySQL's multi-table syntax and other databases reject it. This matches
     * the lowercase name column, so the caller must pass a lowercased name. Unlike the other unset
     * statements, it leaves the allocation date unchanged.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_MYSQL
        = "UPDATE " + OATH_TOKENS + " "
        + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
        + "SET " + F_OATH_USER_ID + " = NULL "
        + "WHERE " + F_USERS_LOW_USER_NAME + " = ?";
    /**
     * Same MySQL-only form as above, but it compares the name exactly as stored, so case must
     * match.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_RESPECTING_CASE_MYSQL
        = "UPDATE " + OATH_TOKENS + " "
        + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
        + "SET " + F_OATH_USER_ID + " = NULL "
        + "WHERE " + F_USERS_USER_NAME + " = ?";
}
