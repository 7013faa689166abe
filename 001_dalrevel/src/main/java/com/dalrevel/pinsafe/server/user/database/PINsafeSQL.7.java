package com.dalrevel.pinsafe.server.user.database;

// Public constants that build SQL query strings from AbstractStorage table and
// column names, covering selects on users, locks, tokens, OATH tokens, policy
// flags, servers, timestamps, transports and user groups.
public class PINsafeSQL {

    // Ordered set of user names for a given server_id that either hold the
    // given policy flag or whose lock count has reached the given threshold.

    public static final String SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.USERS_USER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + " " + "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS
                    + " ON " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + " = " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_USER_ID
                    + " " + "WHERE ((" + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_TYPE
                    + " = ? AND " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_VALUE
                    + " = ?) " + "OR (" + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_LOCK_COUNT
                    + " >= ?)) " + "AND (" + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " = ?) " + "ORDER BY " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_LOW_USER_NAME;

    // Ordered set of user names that hold the given policy flag, without
    // looking at the lock count.

    public static final String SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS =
            "SELECT " + AbstractStorage.USERS_USER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + " " + "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS
                    + " ON " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + " = " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_USER_ID
                    + " " + "WHERE (" + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_TYPE
                    + " = ? AND " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_VALUE
                    + " = ?) " + "ORDER BY " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_LOW_USER_NAME;

    // Ordered set of user names for a given server_id that hold the given
    // policy flag, without looking at the lock count.


    public static final String SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.USERS_USER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + " " + "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS
                    + " ON " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + " = " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_USER_ID
                    + " " + "WHERE (" + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_TYPE
                    + " = ? AND " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_VALUE
                    + " = ?) " + "AND (" + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " = ?) " + "ORDER BY " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_LOW_USER_NAME;


    /**
     * This returns one row per group the user belongs to, or none.
     */
    public static final String SQL_SELECT_MEMBERSHIP_GROUP_ID_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.MEMBERSHIP_GROUP_ID
                    + " " + "FROM " + AbstractStorage.MEMBERSHIP
                    + " " + "WHERE " + AbstractStorage.MEMBERSHIP_USER_ID
                    + " = ?";

    /**
     * Despite the name, no MIN is applied. Rows come back in ascending index order, so the caller
     * must read only the first row to get the lowest index. A user with no token strings yields an
     * empty result, not a null row.
     */
    public static final String SQL_SELECT_MIN_TOKEN_STRINGS_INDEX_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.TOKEN_STRINGS_NDEX
                    + " " + "FROM " + AbstractStorage.TOKEN_STRINGS
                    + " " + "WHERE " + AbstractStorage.TOKEN_STRINGS_USER_ID
                    + " = ? ORDER BY " + AbstractStorage.TOKEN_STRINGS_NDEX;

    /**
     * As with the token query, the minimum is the first row of an ascending ORDER BY, not an
     * aggregate. Reading further rows returns higher indexes, and an empty result means the user
     * has no transaction strings.
     */
    public static final String SQL_SELECT_MIN_TRANS_STRINGS_INDEX_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.TRANS_STRINGS_NDEX
                    + " " + "FROM " + AbstractStorage.TRANS_STRINGS
                    + " " + "WHERE " + AbstractStorage.TRANS_STRINGS_USER_ID
                    + " = ? ORDER BY " + AbstractStorage.TRANS_STRINGS_NDEX;

    /**
     * COUNT(*) always returns exactly one row, holding 0 when the table is empty.
     */
    public static final String SQL_SELECT_OATH_TOKEN_COUNT =
            "SELECT COUNT(*) FROM " + AbstractStorage.OATH_TOKENS;

    /**
     * The LEFT OUTER JOIN keeps tokens that have no user, so the user name column is null for
     * them. Callers read the seven columns in this order, so reordering the select list breaks
     * them. The only parameter is the serial.
     */
    public static final String SQL_SELECT_OATH_TOKEN_FROM_SERIAL =
            "SELECT "
                    + AbstractStorage.F_OATH_TOKEN_SERIAL
                    + ", "
                    + AbstractStorage.F_USERS_USER_NAME
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_SEED
                    + ", "
                    + AbstractStorage.F_OATH_EVENT_COUNT
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_TYPE
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_IMPORT_DATE
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_ALLOC_DATE
                    + " " + "FROM " + AbstractStorage.OATH_TOKENS
                    + " " + "LEFT OUTER JOIN " + AbstractStorage.USERS
                    + " " + "ON " + AbstractStorage.F_OATH_USER_ID
                    + " = " + AbstractStorage.F_USERS_USER_ID
                    + " " + "WHERE " + AbstractStorage.F_OATH_TOKEN_SERIAL + " = ?";

    /**
     * This is an inner JOIN, unlike the serial lookup, so only tokens linked to a user are
     * returned. The name compares against USERS_USER_NAME with no case folding. The column order
     * is the same as the serial lookup, so both can share one row reader.
     */
    public static final String SQL_SELECT_OATH_TOKEN_FOR_USER_NAME =
            "SELECT "
                    + AbstractStorage.F_OATH_TOKEN_SERIAL
                    + ", "
                    + AbstractStorage.F_USERS_USER_NAME
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_SEED
                    + ", "
                    + AbstractStorage.F_OATH_EVENT_COUNT
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_TYPE
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_IMPORT_DATE
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_ALLOC_DATE
                    + " " + "FROM " + AbstractStorage.OATH_TOKENS
                    + " " + "JOIN " + AbstractStorage.USERS
                    + " ON " + AbstractStorage.F_OATH_USER_ID
                    + " = " + AbstractStorage.F_USERS_USER_ID
                    + " " + "WHERE " + AbstractStorage.F_USERS_USER_NAME + " = ?";

    /**
     * This returns one row per flag held by the user, with value in column 1 and type in column 2.
     */
    public static final String SQL_SELECT_POLICY_FLAGS_VALUE_AND_TYPE_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.POLICY_FLAGS_VALUE
                    + ", " + AbstractStorage.POLICY_FLAGS_TYPE
                    + " " + "FROM " + AbstractStorage.POLICY_FLAGS
                    + " " + "WHERE " + AbstractStorage.POLICY_FLAGS_USER_ID
                    + " = ?";


    /**
     * No WHERE or ORDER BY is applied, so every server is returned in unspecified order.
     */
    public static final String SQL_SELECT_SERVER_ID_AND_SERVER_NAME =
            "SELECT " + AbstractStorage.SERVERS_SERVER_ID + ", " + AbstractStorage.SERVERS_SERVER_NAME
                    + " " + "FROM " + AbstractStorage.SERVERS;

    /**
     * This returns no row when no server has the name.
     */
    public static final String SQL_SELECT_SERVER_ID_GIVEN_SERVER_NAME =
            "SELECT " + AbstractStorage.SERVERS_SERVER_ID
                    + " " + "FROM " + AbstractStorage.SERVERS
                    + " " + "WHERE " + AbstractStorage.SERVERS_SERVER_NAME
                    + " = ?";

    /**
     * This returns no row when the id is unknown.
     */
    public static final String SQL_SELECT_SERVER_NAME_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.SERVERS_SERVER_NAME
                    + " " + "FROM " + AbstractStorage.SERVERS
                    + " " + "WHERE " + AbstractStorage.SERVERS_SERVER_ID
                    + " = ?";


    /**
     * The whole table is returned with no filter and no ordering.
     */
    public static final String SQL_SELECT_TIMESTAMPS =
            "SELECT " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_USER_ID
                    + ", " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_TYPE
                    + ", " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_TIME
                    + " " + "FROM " + AbstractStorage.TIMESTAMPS;

    /**
     * Parameters are user id, then index. An index the user does not hold gives an empty result.
     */
    public static final String SQL_SELECT_TOKEN_STRING_GIVEN_USER_ID_AND_INDEX =
            "SELECT " + AbstractStorage.TOKEN_STRINGS_STRING
                    + " " + "FROM " + AbstractStorage.TOKEN_STRINGS
                    + " " + "WHERE " + AbstractStorage.TOKEN_STRINGS_USER_ID
                    + " = ? " + "AND " + AbstractStorage.TOKEN_STRINGS_NDEX
                    + " = ?";

    /**
     * Parameters are user id, then index. An index the user does not hold gives an empty result.
     */
    public static final String SQL_SELECT_TRANS_STRINGS_STRING_GIVEN_USER_ID_AND_INDEX =
            "SELECT " + AbstractStorage.TRANS_STRINGS_STRING
                    + " " + "FROM " + AbstractStorage.TRANS_STRINGS
                    + " " + "WHERE " + AbstractStorage.TRANS_STRINGS_USER_ID
                    + " = ? " + "AND " + AbstractStorage.TRANS_STRINGS_NDEX
                    + " = ?";

    /**
     * This returns one row per transport entry, with the id before the destination.
     */
    public static final String SQL_SELECT_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.TRANSPORT_TRANSPORT_ID
                    + ", " + AbstractStorage.TRANSPORT_DESTINATION
                    + " " + "FROM " + AbstractStorage.TRANSPORT
                    + " " + "WHERE " + AbstractStorage.TRANSPORT_USER_ID + " = ?";

    /**
     * Users, servers and activity are joined through WHERE equalities. A user with no activity row
     * of the requested type therefore returns nothing, even though the user exists. Parameters are
     * bound in order: user name, server id, activity type.
     */
    public static final String SQL_SELECT_USER_DETAILS_FOR_SERVER_HONOURING_CASE =
            "SELECT " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + ", " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_NAME
                    + ", " + AbstractStorage.ACTIVITY
                    + "." + AbstractStorage.ACTIVITY_TIME
                    + ", " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + ", " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + ", " + AbstractStorage.SERVERS
                    + ", " + AbstractStorage.ACTIVITY
                    + " " + "WHERE " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_NAME
                    + " = ? " + "AND " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " = ? " + "AND " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " " + "AND " + AbstractStorage.ACTIVITY
                    + "." + AbstractStorage.ACTIVITY_USER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + " " + "AND " + AbstractStorage.ACTIVITY
                    + "." + AbstractStorage.ACTIVITY_ACTIVITY
                    + " = ?";


    /**
     * This matches the same rows as the case-honouring form but compares against
     * USERS_LOW_USER_NAME. The first parameter must be in the form that column stores. Parameters
     * are user name, server id, activity type, in that order.
     */
    public static final String SQL_SELECT_USER_DETAILS_FOR_SERVER_IGNORING_CASE =
            "SELECT " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + ", " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_NAME
                    + ", " + AbstractStorage.ACTIVITY
                    + "." + AbstractStorage.ACTIVITY_TIME
                    + ", " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + ", " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + ", " + AbstractStorage.SERVERS
                    + ", " + AbstractStorage.ACTIVITY
                    + " " + "WHERE " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_LOW_USER_NAME
                    + " = ? " + "AND " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " = ? " + "AND " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " " + "AND " + AbstractStorage.ACTIVITY
                    + "." + AbstractStorage.ACTIVITY_USER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID + " " + "AND "
                    + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY + " = ?";


    /**
     * This has no server filter, so a name present on more than one server returns one row per
     * server. Each row needs an activity row of the given type. Parameters are user name, then
     * activity type.
     */
    public static final String SQL_SELECT_USER_DETAILS_HONOURING_CASE = "SELECT "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + ", "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", "
            + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_TIME + ", "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + ", "
            + AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_NAME + " "
            + "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.SERVERS + ", "
            + AbstractStorage.ACTIVITY + " "
            + "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME
            + " = ? " + "AND " + AbstractStorage.SERVERS + "."
            + AbstractStorage.SERVERS_SERVER_ID + " = "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " " + "AND "
            + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_USER_ID
            + " = " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " "
            + "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY
            + " = ?";


    /**
     * This is the case-ignoring form without a server filter. It compares against
     * USERS_LOW_USER_NAME and can return several rows, one per server holding the name. Parameters
     * are user name, then activity type.
     */
    public static final String SQL_SELECT_USER_DETAILS_IGNORING_CASE = "SELECT "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + ", "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", "
            + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_TIME + ", "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID  + ", "
            + AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_NAME + " "
            + "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.SERVERS + ", "
            + AbstractStorage.ACTIVITY + " "
            + "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME
            + " = ? " + "AND " + AbstractStorage.SERVERS + "."
            + AbstractStorage.SERVERS_SERVER_ID + " = "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " " + "AND "
            + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_USER_ID
            + " = " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " "
            + "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY
            + " = ?";


    /**
     * Inner joins produce one row per timestamp, so a user appears once for each timestamp type
     * held. Users with no timestamps are omitted. There is no ORDER BY, so row order is
     * unspecified.
     */
    public static final String SQL_SELECT_USER_DETAILS_WITH_TIMESTAMPS =
            "SELECT " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + ", " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_NAME
                    + ", " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_TYPE
                    + ", " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_TIME
                    + ", " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + ", " + AbstractStorage.TIMESTAMPS
                    + ", " + AbstractStorage.SERVERS
                    + " " + "WHERE " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_USER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + " " + "AND " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID;

    /**
     * ROWID is an Oracle pseudo-column, so this statement only runs against Oracle. The parameter
     * must be a ROWID value, not a user id.
     */
    public static final String SQL_SELECT_USER_ID_GIVEN_ROWID_ORACLE10G =
            "SELECT " + AbstractStorage.USERS_USER_ID
                    + " " + "FROM " + AbstractStorage.USERS
                    + " " + "WHERE ROWID = ?";

    /**
     * This selects back the user id that was passed in, so it works as an existence check. Any row
     * means the user belongs to the named group, and no row means it does not. Parameters are user
     * id, then group name.
     */
    public static final String SQL_SELECT_USER_ID_GIVEN_USER_ID_AND_GROUP_NAME =
            "SELECT " + AbstractStorage.USER_GROUP_USER_ID
                    + " " + "FROM " + AbstractStorage.USER_GROUP
                    + " " + "WHERE " + AbstractStorage.USER_GROUP_USER_ID
                    + " = ? " + "AND " + AbstractStorage.USER_GROUP_GROUP_NAME
                    + " = ?";

    /**
     * The name must match exactly. No server filter applies, so a name stored under several
     * servers can yield more than one id.
     */
    public static final String SQL_SELECT_USER_ID_HONOURING_CASE_GIVEN_USER_NAME =
            "SELECT " + AbstractStorage.USERS_USER_ID
                    + " " + "FROM " + AbstractStorage.USERS
                    + " " + "WHERE " + AbstractStorage.USERS_USER_NAME
                    + " = ?";

}
