package com.dalrevel.pinsafe.server.user.database;
import static com.dalrevel.pinsafe.server.user.database.AbstractStorage.*;

import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.UserRight;

// SQL fragment and statement constants for user, policy flag, membership and transport queries,
// plus column length limits.
public class PINsafeSQL {
    public static final String _SQL_LIKE = " LIKE ?";
    /**
     * Outer-select column list for queries that wrap the joined query in a subquery. The names
     * must match the aliases in _SQL_USER_RIGHTS_SUBLIST, in the same order.
     */
    private static final String _SQL_SELECT_RIGHTS_SUBQUERY = "SC, DC,PINLESS, SWIVLET, ADMIN, HELPDESK, TELEPHONY, OATH, ";
    public static final String _SQL_AND = " AND ";
    /**
     * These aliases (ISLOCKED through LOCKCOUNT) are repeated by name in
     * _SQL_SELECT_SUBQUERY_COMMON. Renaming one here means renaming it there.
     */
    public static final String _SQL_FIELD_LIST_COMMON =
            "P1." + POLICY_FLAGS_VALUE + " ISLOCKED, "
            + "P2." + POLICY_FLAGS_VALUE + " ISDISABLED, "
            + "P3." + POLICY_FLAGS_VALUE + " ISDELETED, "
            + "P4." + POLICY_FLAGS_VALUE + " ISINACTIVE, "
            + "U." + USERS_LOCK_COUNT + " LOCKCOUNT ";
    public static final String _SQL_FROM_USERS = " FROM " + USERS + " U";
    /**
     * Each flag type gets its own outer join, so users with no flag row still appear, with a null
     * value for that flag. The filters below depend on P1 being LOCKED, P2 DISABLED, P3 DELETED
     * and P4 INACTIVE.
     */
    public static final String _SQL_JOIN_COMMON = " LEFT OUTER JOIN " + POLICY_FLAGS + " P1 ON U." + USERS_USER_ID + "=P1." + POLICY_FLAGS_USER_ID + " AND P1." + POLICY_FLAGS_TYPE + "=" + PolicyFlag.LOCKED.getCode()
            + " LEFT OUTER JOIN " + POLICY_FLAGS + " P2 ON U." + USERS_USER_ID + "=P2." + POLICY_FLAGS_USER_ID + " AND P2." + POLICY_FLAGS_TYPE + "=" + PolicyFlag.DISABLED.getCode()
            + " LEFT OUTER JOIN " + POLICY_FLAGS + " P3 ON U." + USERS_USER_ID + "=P3." + POLICY_FLAGS_USER_ID + " AND P3." + POLICY_FLAGS_TYPE + "=" + PolicyFlag.DELETED.getCode()
            + " LEFT OUTER JOIN " + POLICY_FLAGS + " P4 ON U." + USERS_USER_ID + "=P4." + POLICY_FLAGS_USER_ID + " AND P4." + POLICY_FLAGS_TYPE + "=" + PolicyFlag.INACTIVE.getCode();
    /**
     * One outer join per right. A user without that membership gets a null column rather than
     * being dropped. R1 to R8 line up with the SC to OATH aliases in _SQL_USER_RIGHTS_SUBLIST.
     */
    public static final String _SQL_JOIN_USER_NAMES_AND_RIGHTS = _SQL_FROM_USERS
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R1 ON U." + USERS_USER_ID + "=R1." + MEMBERSHIP_USER_ID + " AND R1." + MEMBERSHIP_GROUP_ID + "=" + UserRight.SINGLE.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R2 ON U." + USERS_USER_ID + "=R2." + MEMBERSHIP_USER_ID + " AND R2." + MEMBERSHIP_GROUP_ID + "=" + UserRight.DUAL.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R3 ON U." + USERS_USER_ID + "=R3." + MEMBERSHIP_USER_ID + " AND R3." + MEMBERSHIP_GROUP_ID + "=" + UserRight.PINLESS.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R4 ON U." + USERS_USER_ID + "=R4." + MEMBERSHIP_USER_ID + " AND R4." + MEMBERSHIP_GROUP_ID + "=" + UserRight.SWIVLET.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R5 ON U." + USERS_USER_ID + "=R5." + MEMBERSHIP_USER_ID + " AND R5." + MEMBERSHIP_GROUP_ID + "=" + UserRight.ADMIN.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R6 ON U." + USERS_USER_ID + "=R6." + MEMBERSHIP_USER_ID + " AND R6." + MEMBERSHIP_GROUP_ID + "=" + UserRight.HELPDESK.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R7 ON U." + USERS_USER_ID + "=R7." + MEMBERSHIP_USER_ID + " AND R7." + MEMBERSHIP_GROUP_ID + "=" + UserRight.TELEPHONY.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R8 ON U." + USERS_USER_ID + "=R8." + MEMBERSHIP_USER_ID + " AND R8." + MEMBERSHIP_GROUP_ID + "=" + UserRight.OATH.getCode()
            + PINsafeSQL._SQL_JOIN_COMMON;
    /**
     * The transport and alert joins match on user id only, so each matching transport or alert row
     * produces its own result row. Users with neither still appear, with null columns.
     */
    private static final String _SQL_JOIN_USER_NAMES_AND_TRANSPORT = _SQL_JOIN_USER_NAMES_AND_RIGHTS
            + " LEFT OUTER JOIN " + TRANSPORT + " T ON U." + USERS_USER_ID + "=T." + TRANSPORT_USER_ID
            + " LEFT OUTER JOIN " + AbstractStorage.ALERT + " A ON U." + USERS_USER_ID + "=A." + ALERT_USER_ID;
    public static final String _SQL_OR = " OR ";
    public static final String _SQL_ORDER_BY_LOW_USER_NAME = " ORDER BY U." + USERS_LOW_USER_NAME;
    /**
     * A flag counts as set only when its value is exactly 1. An absent flag row gives null and
     * does not match.
     */
    public static final String _SQL_QRY_DELETED_FLAG_SET = "P3." + POLICY_FLAGS_VALUE + "=1";
    public static final String _SQL_QRY_DISABLED_FLAG_SET = "P2." + POLICY_FLAGS_VALUE + "=1";
    public static final String _SQL_QRY_INACTIVE_FLAG_SET = "P4." + POLICY_FLAGS_VALUE + "=1";
    public static final String _SQL_QRY_LIMIT = " LIMIT ?";
    /**
     * Two parameters, bound in order as offset then row count.
     */
    public static final String _SQL_QRY_LIMIT_2 = " LIMIT ?, ?";
    /**
     * Complement of _SQL_QRY_LOCK_COUNT_OK. With the same bound value, a user with a non-null lock
     * count matches exactly one of the two. For example, with threshold 3, a count of 3 fails and
     * a count of 2 passes.
     */
    public static final String _SQL_QRY_LOCK_COUNT_FAIL = "U." + USERS_LOCK_COUNT + ">=?";
    public static final String _SQL_QRY_LOCK_COUNT_OK = "U." + USERS_LOCK_COUNT + "<?";
    public static final String _SQL_QRY_LOCKED_FLAG_SET = "P1." + POLICY_FLAGS_VALUE + "=1";
    public static final String _SQL_QRY_LOW_USER_NAME_LIKE = "U." + USERS_LOW_USER_NAME + _SQL_LIKE;
    /**
     * Closes the subquery opened by _SQL_SELECT_SUBQUERY_COMMON and caps the outer result at the
     * bound row count.
     */
    public static final String _SQL_QRY_ROWNUM = ") WHERE ROWNUM <= ?";
    /**
     * A user is active only when every flag is either absent (null from the outer join) or 0. A
     * flag set to any other value excludes the user.
     */
    public static final String _SQL_QRY_USER_ACTIVE = "(P1." + POLICY_FLAGS_VALUE + " IS NULL OR P1." + POLICY_FLAGS_VALUE + " = 0)"
                                      + " AND (P2." + POLICY_FLAGS_VALUE + " IS NULL OR P2." + POLICY_FLAGS_VALUE + " = 0)"
                                      + " AND (P3." + POLICY_FLAGS_VALUE + " IS NULL OR P3." + POLICY_FLAGS_VALUE + " = 0)"
                                      + " AND (P4." + POLICY_FLAGS_VALUE + " IS NULL OR P4." + POLICY_FLAGS_VALUE + " = 0)";
    public static final String _SQL_QRY_USER_NAME_LIKE = "U." + USERS_USER_NAME + _SQL_LIKE;
    /**
     * Refers to alias G, so _SQL_USER_GROUP_AS_G must be appended to the FROM list. Binds one
     * group name.
     */
    public static final String _SQL_QRY_USERS_GROUP = "G." + USER_GROUP_USER_ID + " = U." + USERS_USER_ID +
            " AND " + "G." + USER_GROUP_GROUP_NAME + " = ? ";
    public static final String _SQL_QRY_USERS_SERVER_ID = "U." + USERS_SERVER_ID + "=?";
    public static final String _SQL_SELECT_NAME = "SELECT U." + USERS_USER_NAME + " NAME, ";
    public static final String _SQL_SELECT_NAME_SUBQUERY = "SELECT NAME, ";
    /**
     * Ends by opening "FROM (". The parenthesis is closed by _SQL_QRY_ROWNUM, so the two must be
     * used together.
     */
    public static final String _SQL_SELECT_SUBQUERY_COMMON = "ISLOCKED, ISDISABLED, ISDELETED, ISINACTIVE, LOCKCOUNT FROM (";
    public static final String _SQL_SELECT_TOP_NAME = "SELECT TOP (?) U." + USERS_USER_NAME + " NAME, ";
    /**
     * Holds a %d placeholder, so it must go through String.format with the row count before it is
     * prepared. The variant above binds the count as a parameter instead.
     */
    public static final String _SQL_SELECT_TOP_NAME_2000 = "SELECT TOP %d U." + USERS_USER_NAME + " NAME, ";
    /**
     * Correlated on the outer alias U, so it only works nested inside a query over users. It ends
     * with " IN " and the caller must append a parenthesised list of group names.
     */
    public static final String _SQL_SELECT_USER_GROUP_COUNT = "SELECT COUNT(*) FROM " + USER_GROUP + " UG" +
            " WHERE " + "UG." + USER_GROUP_USER_ID + " = U." + USERS_USER_ID +
            " AND " + "UG." + USER_GROUP_GROUP_NAME + " IN ";
    public static final String _SQL_USER_GROUP_AS_G = ", " + USER_GROUP + " G";
    private static final String _SQL_USER_RIGHTS_SUBLIST =
            "R1." + MEMBERSHIP_GROUP_ID + " SC, "
            + "R2." + MEMBERSHIP_GROUP_ID + " DC, "
            + "R3." + MEMBERSHIP_GROUP_ID + " PINLESS, "
            + "R4." + MEMBERSHIP_GROUP_ID + " SWIVLET, "
            + "R5." + MEMBERSHIP_GROUP_ID + " ADMIN, "
            + "R6." + MEMBERSHIP_GROUP_ID + " HELPDESK, "
            + "R7." + MEMBERSHIP_GROUP_ID + " TELEPHONY, "
            + "R8." + MEMBERSHIP_GROUP_ID + " OATH, ";
    private static final String _SQL_USER_RIGHTS_LIST = _SQL_USER_RIGHTS_SUBLIST
            + _SQL_FIELD_LIST_COMMON;
    private static final String _SQL_USER_TRANSPORT_LIST = _SQL_USER_RIGHTS_SUBLIST
            + "T." + TRANSPORT_TRANSPORT_ID + " TRANSPORT, "
            + "T." + TRANSPORT_DESTINATION + " TRANSDEST, "
            + "A." + ALERT_TRANSPORT_ID + " ALERTTRANSPORT, "
            + "A." + ALERT_DESTINATION + " ALERTTRANSDEST, "
            + _SQL_FIELD_LIST_COMMON;
    public static final String _SQL_WHERE = " WHERE ";
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_LIST = _SQL_SELECT_TOP_NAME
            + _SQL_USER_RIGHTS_LIST;
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS = _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_LIST
            + _SQL_JOIN_USER_NAMES_AND_RIGHTS;
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_2000_LIST = _SQL_SELECT_TOP_NAME_2000
            + _SQL_USER_RIGHTS_LIST;
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_2000 = _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_2000_LIST
            + _SQL_JOIN_USER_NAMES_AND_RIGHTS;
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_TRANSPORT = _SQL_SELECT_TOP_NAME
            + _SQL_USER_RIGHTS_SUBLIST + _SQL_USER_TRANSPORT_LIST
            + _SQL_JOIN_USER_NAMES_AND_TRANSPORT;
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_TRANSPORT_2000 = _SQL_SELECT_TOP_NAME_2000
            + _SQL_USER_RIGHTS_SUBLIST + _SQL_USER_TRANSPORT_LIST
            + _SQL_JOIN_USER_NAMES_AND_TRANSPORT;
    public static final String _SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST = _SQL_SELECT_NAME
            + _SQL_USER_RIGHTS_LIST;
    public static final String _SQL_SELECT_USER_NAMES_AND_RIGHTS = _SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST
            + _SQL_JOIN_USER_NAMES_AND_RIGHTS;
    public static final String _SQL_SELECT_USER_NAMES_AND_RIGHTS_FROM_SUBQUERY = _SQL_SELECT_NAME_SUBQUERY
            + _SQL_SELECT_RIGHTS_SUBQUERY;
    public static final String _SQL_SELECT_USER_NAMES_AND_TRANSPORT = _SQL_SELECT_NAME
            + _SQL_USER_TRANSPORT_LIST
            + _SQL_JOIN_USER_NAMES_AND_TRANSPORT;
    public static final String _SQL_SELECT_USER_NAMES_AND_TRANSPORT_FROM_SUBQUERY = _SQL_SELECT_NAME_SUBQUERY
            + _SQL_SELECT_RIGHTS_SUBQUERY + "TRANSPORT, TRANSDEST,"
            + " ALERTTRANSPORT, ALERTTRANSDEST, " + _SQL_SELECT_SUBQUERY_COMMON;
    /**
     * This is an inner join, unlike the outer joins above. Users whose server id has no row in the
     * servers table are left out of the result.
     */
    public static final String _SQL_SELECT_USER_REPOSITORY_DETAILS = _SQL_SELECT_NAME
            + _SQL_USER_RIGHTS_SUBLIST
            + "R." + SERVERS_SERVER_NAME + " REPOS, "
            + "U." + USERS_REPOS_NAME + " REPOSNAME, "
            + _SQL_FIELD_LIST_COMMON
            + _SQL_JOIN_USER_NAMES_AND_RIGHTS +
            " JOIN " + SERVERS + " R ON U." + USERS_SERVER_ID + " = R." + SERVERS_SERVER_ID;
    public static final String _SQL_SELECT_USER_REPOSITORY_DETAILS_FROM_SUBQUERY = _SQL_SELECT_NAME_SUBQUERY
            + _SQL_SELECT_RIGHTS_SUBQUERY + "R." + SERVERS_SERVER_NAME + " REPOS, "
            + "U." + USERS_REPOS_NAME + " REPOSNAME, "
            + _SQL_SELECT_SUBQUERY_COMMON;
    /**
     * Column sizes in characters. LEN_AUDIT_ADDRESS and LEN_OATH_TYPE are also used to build the
     * ALTER statements below.
     */
    public static final int LEN_ALERT_DESTINATION = 128;
    public static final int LEN_ATTRIBUTE_VALUE = 256;
    public static final int LEN_ALERT_TRANSPORT_ID = 32;
    public static final int LEN_AUDIT_ADDRESS = 128;
    public static final int LEN_AUDIT_DETAIL = 128;
    public static final int LEN_IDENTITY_DIGEST = 32;
    public static final int LEN_IDENTITY_IDENTITY = 32;
    public static final int LEN_OATH_SERIAL = 64;
    public static final int LEN_OATH_TYPE = 16;
    public static final int LEN_OATH_SEED = 255;
    public static final int LEN_PASSWORD_CACHE_IP_ADDR = 128;
    public static final int LEN_PASSWORD_CACHE_PASSWORD = 128;
    public static final int LEN_SERVERS_SERVER_NAME = 32;
    public static final int LEN_TOKEN_STRINGS_STRING = 10;
    public static final int LEN_TRANS_STRINGS_STRING = 10;
    public static final int LEN_TRANSPORT_DESTINATION = 128;
    public static final int LEN_TRANSPORT_TRANSPORT_ID = 32;
    public static final int LEN_USER_GROUP_GROUP_NAME = 512;
    public static final int LEN_USERS_CREDENTIALS = 256;
    public static final int LEN_USERS_LOW_USER_NAME = 128;
    public static final int LEN_USERS_REPOS_NAME = 512;
    public static final int LEN_USERS_USER_NAME = 128;

    // Add FK constraint for activity table.
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_ACTIVITY_ADD_USER_REFERENCE = "ALTER TABLE " + ACTIVITY +
            " ADD FOREIGN KEY (" + ACTIVITY_USER_ID + ") REFERENCES " + USERS + " (" +
            USERS_USER_ID + ") ON DELETE CASCADE";

    // Add FK constraint for activity table. MSSQL version
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_ACTIVITY_ADD_USER_REFERENCE_MSSQL = "ALTER TABLE " + ACTIVITY +
            " ADD FOREIGN KEY (" + ACTIVITY_USER_ID + ") REFERENCES " + USERS + " (" +
            USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE NO ACTION";

    /* SQL for altering audit table and expanding address column */

    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_AUDIT_SET_ADDRESS_LENGTH = "ALTER TABLE " + AUDIT + " " +
            "MODIFY " + AUDIT_ADDRESS + " VARCHAR(" + LEN_AUDIT_ADDRESS + ")";

    /**
     * Same change as the statement above, written in the ALTER COLUMN ... SET DATA TYPE form.
     */
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_AUDIT_SET_ADDRESS_LENGTH_INTERNAL = "ALTER TABLE " + AUDIT + " " +
            "ALTER COLUMN " + AUDIT_ADDRESS + " SET DATA TYPE VARCHAR(" + LEN_AUDIT_ADDRESS + ")";

    /**
     * Same change again, in the ALTER COLUMN form without SET DATA TYPE.
     */
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_AUDIT_SET_ADDRESS_LENGTH_MSSQL = "ALTER TABLE " + AUDIT + " " +
            "ALTER COLUMN " + AUDIT_ADDRESS + " VARCHAR(" + LEN_AUDIT_ADDRESS + ")";

    /**
     * Ends with "DEFAULT ", so the caller must append the default value before executing.
     */
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_TABLE_USERS_ADD_SERVER_ID = "ALTER TABLE " + USERS + " " +
            "ADD " + USERS_SERVER_ID + " SMALLINT NOT NULL " +
            "DEFAULT ";

    /**
     * Unlike the generic variant there is no default, and the column references the servers table
     * with cascade on delete.
     */
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_TABLE_USERS_ADD_SERVER_ID_MYSQL = "ALTER TABLE " + USERS + " " +
            "ADD COLUMN " + USERS_SERVER_ID +
            " INTEGER NOT NULL REFERENCES " + SERVERS +
            " (" + SERVERS_SERVER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT";

    /** SQL for adding the token type column to the OATH tokens table. */
    public static final String SQL_ALTER_TABLE_OATH_ADD_TYPE = "ALTER TABLE " + OATH_TOKENS + " " +
            "ADD " + OATH_TOKEN_TYPE + " VARCHAR(" + LEN_OATH_TYPE + ")";
}
