package com.dalrevel.pinsafe.server.user.database;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.UserRight;

/**
 * Holds prepared-statement SQL built from the table and column names in AbstractStorage.
 * Parameters are bound by position, so adding or moving a "?" shifts every later index for its
 * callers.
 */
public class PINsafeSQL {

	/**
	 * The outer join keeps tokens with no user, returning their user name as NULL.
	 */
	public static final String SQL_SELECT_ALL_OATH_TOKENS = "SELECT "
			+ AbstractStorage.F_OATH_TOKEN_SERIAL + ", "
			+ AbstractStorage.F_USERS_USER_NAME + ", "
			+ AbstractStorage.F_OATH_TOKEN_SEED + ", "
			+ AbstractStorage.F_OATH_EVENT_COUNT + ","
			+ AbstractStorage.F_OATH_TOKEN_TYPE + ", "
			+ AbstractStorage.F_OATH_TOKEN_IMPORT_DATE + ", "
			+ AbstractStorage.F_OATH_TOKEN_ALLOC_DATE + " " + "FROM "
			+ AbstractStorage.OATH_TOKENS + " " + "LEFT OUTER JOIN "
			+ AbstractStorage.USERS + " " + "ON "
			+ AbstractStorage.F_OATH_USER_ID + " = "
			+ AbstractStorage.F_USERS_USER_ID;

	/**
	 * Members of the OATH group who have no token row at all.
	 */
	public static final String SQL_SELECT_ALL_NOT_ASSIGNED_OATH_USERS = "SELECT "
			+ AbstractStorage.USERS_USER_NAME + " FROM "
			+ AbstractStorage.USERS + " U INNER JOIN "
			+ AbstractStorage.MEMBERSHIP + " R8 ON U."
			+ AbstractStorage.USERS_USER_ID + "=R8."
			+ AbstractStorage.MEMBERSHIP_USER_ID + " AND R8."
			+ AbstractStorage.MEMBERSHIP_GROUP_ID + "="
			+ UserRight.OATH.getCode() + " WHERE NOT EXISTS (SELECT "
			+ AbstractStorage.OATH_USER_ID + " FROM "
			+ AbstractStorage.OATH_TOKENS + " O WHERE O."
			+ AbstractStorage.OATH_USER_ID + "= U."
			+ AbstractStorage.USERS_USER_ID + " )";

	/**
	 * A token counts as unassigned only when its user id is NULL.
	 */
	public static final String SQL_SELECT_ALL_NOT_ASSIGNED_OATH_TOKENS = "SELECT "
			+ AbstractStorage.F_OATH_TOKEN_SERIAL + " FROM "
			+ AbstractStorage.OATH_TOKENS + " WHERE "
			+ AbstractStorage.F_OATH_USER_ID + " IS NULL";

	/**
	 * One row per token held by each OATH group member. Members without a token appear once with
	 * NULL serial and event count.
	 */
	public static final String SQL_SELECT_ALL_OATH_USERS = "SELECT "
			+ AbstractStorage.F_USERS_USER_NAME + " ,"
			+ AbstractStorage.F_OATH_TOKEN_SERIAL + " ,"
			+ AbstractStorage.F_OATH_EVENT_COUNT + " FROM "
			+ AbstractStorage.USERS + " INNER JOIN "
			+ AbstractStorage.MEMBERSHIP + " R8 ON ("
			+ AbstractStorage.F_USERS_USER_ID + "=R8."
			+ AbstractStorage.MEMBERSHIP_USER_ID + " AND R8."
			+ AbstractStorage.MEMBERSHIP_GROUP_ID + "="
			+ UserRight.OATH.getCode() + ")" + " LEFT OUTER JOIN "
			+ AbstractStorage.OATH_TOKENS + " ON "
			+ AbstractStorage.F_USERS_USER_ID + "="
			+ AbstractStorage.F_OATH_USER_ID;

	/**
	 * Parameter 1 is the server id. Only users with SWIVLET membership, a group row and a
	 * non-empty attribute value are considered, and their identity must be missing or empty. The
	 * inner joins repeat a name once per matching group and attribute row.
	 */
	public static final String SQL_SELECT_UNPROVISIONED_USERS = "SELECT "
			+ AbstractStorage.F_USERS_USER_NAME + " FROM "
			+ AbstractStorage.USERS + " " + "LEFT OUTER JOIN "
			+ AbstractStorage.IDENTITY + " ON "
			+ AbstractStorage.F_USERS_USER_ID + " = "
			+ AbstractStorage.F_IDENTITY_USER_ID + " " + "JOIN "
			+ AbstractStorage.MEMBERSHIP + " ON "
			+ AbstractStorage.F_USERS_USER_ID + " = "
			+ AbstractStorage.F_MEMBERSHIP_USER_ID + " AND "
			+ AbstractStorage.F_MEMBERSHIP_GROUP_ID + " = "
			+ Integer.toString(UserRight.SWIVLET.ordinal()) + " " + "JOIN "
			+ AbstractStorage.USER_GROUP + " ON "
			+ AbstractStorage.F_USERS_USER_ID + " = "
			+ AbstractStorage.F_USER_GROUP_USER_ID + " " + "JOIN "
			+ AbstractStorage.ATTRIBUTE + " ON "
			+ AbstractStorage.F_USERS_USER_ID + " = "
			+ AbstractStorage.F_ATTRIBUTE_USER_ID + " " + "WHERE "
			+ AbstractStorage.USERS_SERVER_ID + " = ?" + " AND ("
			+ AbstractStorage.F_IDENTITY_IDENTITY + " IS NULL OR "
			+ AbstractStorage.F_IDENTITY_IDENTITY + " = '')"
			+ " AND "
			+ AbstractStorage.F_ATTRIBUTE_VALUE
			+ " IS NOT NULL AND "
			+ AbstractStorage.F_ATTRIBUTE_VALUE + " <> ''";

	/**
	 * Parameters are the user id, then the agent id.
	 */
	public static final String SQL_SELECT_CACHED_PASSWORD = "SELECT "
			+ AbstractStorage.PASSWORD_CACHE_PASSWORD + " FROM "
			+ AbstractStorage.PASSWORD_CACHE + " "
			+ "WHERE "
			+ AbstractStorage.PASSWORD_CACHE_USER_ID
			+ " = ? AND "
			+ AbstractStorage.PASSWORD_CACHE_AGENT_ID + " = ?";

	/**
	 * Returns every attribute id and value for the user id bound as parameter 1.
	 */
	public static final String SQL_SELECT_ATTRIBUTES_FOR_USER = "SELECT "
			+ AbstractStorage.ATTRIBUTE_ID + ", "
			+ AbstractStorage.ATTRIBUTE_VALUE + " " + "FROM "
			+ AbstractStorage.ATTRIBUTE
			+ " "
			+ "WHERE " + AbstractStorage.ATTRIBUTE_USER_ID + " = ?";

	/**
	 * Compared against the lower-case user name column, so parameter 1 must already be lower case.
	 * Parameter 2 is the attribute id.
	 */
	public static final String SQL_SELECT_ATTRIBUTE_VALUE_GIVEN_USER_NAME_AND_ATTRIBUTE_ID = "SELECT A." + AbstractStorage.ATTRIBUTE_VALUE +
			" FROM "+AbstractStorage.ATTRIBUTE+" A" +
			" INNER JOIN "+AbstractStorage.USERS+" U" +
			" ON A."+AbstractStorage.ATTRIBUTE_USER_ID+" = U."+AbstractStorage.USERS_USER_ID+
			" WHERE U."+AbstractStorage.USERS_LOW_USER_NAME+" = ? AND A."+AbstractStorage.ATTRIBUTE_ID+" = ?";

	/**
	 * The stored value is lowered before comparing, so the argument must be lower case. The search
	 * spans every attribute id.
	 */
	public static final String SQL_SELECT_USERID_AND_ATTRIBUTE_ID_GIVEN_ATTRIBUTE_VALUE = "SELECT "
			+ AbstractStorage.ATTRIBUTE_USER_ID
			+ ", "
			+ AbstractStorage.ATTRIBUTE_ID
			+ " "
			+ "FROM "
			+ AbstractStorage.ATTRIBUTE
			+ " "
			+ "WHERE LOWER("
			+ AbstractStorage.ATTRIBUTE_VALUE
			+ ") = ?";

	/**
	 * No LOWER is applied here, so matching follows the database collation.
	 */
	public static final String SQL_SELECT_USERID_GIVEN_ATTRIBUTE_ID_AND_ATTRIBUTE_VALUE = "SELECT "
			+ AbstractStorage.ATTRIBUTE_USER_ID
			+ " "
			+ "FROM "
			+ AbstractStorage.ATTRIBUTE
			+ " "
			+ "WHERE "
			+ AbstractStorage.ATTRIBUTE_ID
			+ " =? "
			+ "AND "
			+ AbstractStorage.ATTRIBUTE_VALUE + " = ?";

	/**
	 * Both the attribute id and the value are lowered, so both arguments must be passed in lower
	 * case.
	 */
	public static final String SQL_SELECT_USERNAME_GIVEN_ATTRIBUTE_ID_AND_ATTRIBUTE_VALUE = "SELECT "
			+ AbstractStorage.USERS_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.USERS
			+ " JOIN "
			+ AbstractStorage.ATTRIBUTE
			+ " ON  "
			+ AbstractStorage.USERS
			+ "."
			+ AbstractStorage.USERS_USER_ID
			+ " = "
			+ AbstractStorage.ATTRIBUTE
			+ "."
			+ AbstractStorage.ATTRIBUTE_USER_ID
			+ " "
			+ "WHERE LOWER("
			+ AbstractStorage.ATTRIBUTE
			+ "."
			+ AbstractStorage.ATTRIBUTE_ID
			+ ") = ? "
			+ "AND LOWER("
			+ AbstractStorage.ATTRIBUTE
			+ "."
			+ AbstractStorage.ATTRIBUTE_VALUE + ") = ?";

	/**
	 * Select audit records given a userId and Audit type.
	 */
	public static final String SQL_SELECT_AUDIT_BY_USER_AND_TYPE = "SELECT "
			+ AbstractStorage.AUDIT_ACTIVITY + ", "
			+ AbstractStorage.AUDIT_ADDRESS + ", "
			+ AbstractStorage.AUDIT_DETAIL + ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME + ", "
			+ AbstractStorage.AUDIT_TIME + ", "
			+ AbstractStorage.AUDIT_USER_ID + ", "
			+ AbstractStorage.AUDIT_USER_NAME + " " + "FROM "
			+ AbstractStorage.AUDIT + " " + "WHERE "
			+ AbstractStorage.AUDIT_USER_ID + " =? " + " AND "
			+ AbstractStorage.AUDIT_ACTIVITY + " =? " + "ORDER BY "
			+ AbstractStorage.AUDIT_TIME + " DESC";

	/**
	 * The count is bound as parameter 3, after user id and activity.
	 */
	public static final String SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT = "SELECT "
			+ AbstractStorage.AUDIT_ACTIVITY + ", "
			+ AbstractStorage.AUDIT_ADDRESS + ", "
			+ AbstractStorage.AUDIT_DETAIL + ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME + ", "
			+ AbstractStorage.AUDIT_TIME + ", "
			+ AbstractStorage.AUDIT_USER_ID + ", "
			+ AbstractStorage.AUDIT_USER_NAME + " " + "FROM "
			+ AbstractStorage.AUDIT + " " + "WHERE "
			+ AbstractStorage.AUDIT_USER_ID + " =? " + " AND "
			+ AbstractStorage.AUDIT_ACTIVITY + " =? " + "ORDER BY "
			+ AbstractStorage.AUDIT_TIME + " DESC LIMIT ?";

	/**
	 * TOP (?) comes first in the text, so the count is parameter 1, followed by user id and
	 * activity.
	 */
	public static final String SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT_MSSQL = "SELECT TOP (?) "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ ", "
			+ AbstractStorage.AUDIT_ADDRESS
			+ ", "
			+ AbstractStorage.AUDIT_DETAIL
			+ ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME
			+ ", "
			+ AbstractStorage.AUDIT_TIME
			+ ", "
			+ AbstractStorage.AUDIT_USER_ID
			+ ", "
			+ AbstractStorage.AUDIT_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.AUDIT
			+ " "
			+ "WHERE "
			+ AbstractStorage.AUDIT_USER_ID
			+ " =? "
			+ " AND "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ " =? "
			+ "ORDER BY " + AbstractStorage.AUDIT_TIME + " DESC";

	/**
	 * The row count is not a parameter here. It must be put into %d with String.format before
	 * preparing, leaving user id as parameter 1 and activity as parameter 2.
	 */
	public static final String SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT_MSSQL2000 = "SELECT TOP %d "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ ", "
			+ AbstractStorage.AUDIT_ADDRESS
			+ ", "
			+ AbstractStorage.AUDIT_DETAIL
			+ ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME
			+ ", "
			+ AbstractStorage.AUDIT_TIME
			+ ", "
			+ AbstractStorage.AUDIT_USER_ID
			+ ", "
			+ AbstractStorage.AUDIT_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.AUDIT
			+ " "
			+ "WHERE "
			+ AbstractStorage.AUDIT_USER_ID
			+ " =? "
			+ " AND "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ " =? "
			+ "ORDER BY " + AbstractStorage.AUDIT_TIME + " DESC";

	/**
	 * ROWNUM is applied to the already ordered inner result, so the outer filter keeps the newest
	 * rows. The count is parameter 3.
	 */
	public static final String SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT_ORACLE = "SELECT "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ ", "
			+ AbstractStorage.AUDIT_ADDRESS
			+ ", "
			+ AbstractStorage.AUDIT_DETAIL
			+ ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME
			+ ", "
			+ AbstractStorage.AUDIT_TIME
			+ ", "
			+ AbstractStorage.AUDIT_USER_ID
			+ ", "
			+ AbstractStorage.AUDIT_USER_NAME
			+ " "
			+ "FROM (" // Oracle wrapper for getting the most recent x events.
			+ "SELECT "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ ", "
			+ AbstractStorage.AUDIT_ADDRESS
			+ ", "
			+ AbstractStorage.AUDIT_DETAIL
			+ ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME
			+ ", "
			+ AbstractStorage.AUDIT_TIME
			+ ", "
			+ AbstractStorage.AUDIT_USER_ID
			+ ", "
			+ AbstractStorage.AUDIT_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.AUDIT
			+ " "
			+ "WHERE "
			+ AbstractStorage.AUDIT_USER_ID
			+ " =? "
			+ " AND "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ " =? "
			+ "ORDER BY "
			+ AbstractStorage.AUDIT_TIME
			+ " DESC" + ") " + "WHERE ROWNUM <= ?";

	/**
	 * Select disabled users, given a policy flag type and value, ordered by
	 * lower-case user name.
	 */
	public static final String SQL_SELECT_DISABLED_USERS = "SELECT "
			+ AbstractStorage.USERS_USER_NAME + " " + "FROM "
			+ AbstractStorage.USERS + ", " + AbstractStorage.POLICY_FLAGS
			+ " " + "WHERE " + AbstractStorage.USERS + "."
			+ AbstractStorage.USERS_USER_ID + " = "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_USER_ID + " " + "AND "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_TYPE + " = ? " + "AND "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_VALUE + " = ? "
			+ "ORDER BY " + AbstractStorage.USERS + "."
			+ AbstractStorage.USERS_LOW_USER_NAME;

	/**
	 * Select disabled users, given a policy flag type and value, restricted to
	 * one server id.
	 */
	public static final String SQL_SELECT_DISABLED_USERS_GIVEN_SERVER_ID = "SELECT "
			+ AbstractStorage.USERS_USER_NAME + " " + "FROM "
			+ AbstractStorage.USERS + ", " + AbstractStorage.POLICY_FLAGS
			+ " " + "WHERE " + AbstractStorage.USERS + "."
			+ AbstractStorage.USERS_USER_ID + " = "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_USER_ID + " " + "AND "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_TYPE + " = ? " + "AND "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_VALUE + " = ? " + "AND "
			+ AbstractStorage.USERS + "."
			+ AbstractStorage.USERS_SERVER_ID + " = ? " + "ORDER BY "
			+ AbstractStorage.USERS + "."
			+ AbstractStorage.USERS_LOW_USER_NAME;

	/**
	 * Parameters are the A1 activity type, the A2 activity type, then the cut-off time. Users with
	 * a LOCKED or PIN_NEVER_EXPIRES flag set to a non-zero value are skipped. Of the rest, a user
	 * is returned when neither activity is recorded, or when A1 is later than A2 (or A2 is absent)
	 * and A1 is at or before the cut-off. A user with only an A2 record is never returned. When
	 * several activity rows match, the name repeats once per combination.
	 */
	public static final String SQL_SELECT_EXPIRED_USERS = ""
			+ "SELECT "
			+ AbstractStorage.USERS_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.USERS
			+ " U"
			+ " LEFT OUTER JOIN "
			+ AbstractStorage.ACTIVITY
			+ " A1 ON "
			+ "A1."
			+ AbstractStorage.ACTIVITY_USER_ID
			+ " = "
			+ "U."
			+ AbstractStorage.USERS_USER_ID
			+ " AND "
			+ "A1."
			+ AbstractStorage.ACTIVITY_ACTIVITY
			+ " = ?"
			+ " LEFT OUTER JOIN "
			+ AbstractStorage.ACTIVITY
			+ " A2 ON "
			+ "A2."
			+ AbstractStorage.ACTIVITY_USER_ID
			+ " = "
			+ "U."
			+ AbstractStorage.USERS_USER_ID
			+ " AND "
			+ "A2."
			+ AbstractStorage.ACTIVITY_ACTIVITY
			+ " = ?"
			+ " LEFT OUTER JOIN "
			+ AbstractStorage.POLICY_FLAGS
			+ " P ON P."
			+ AbstractStorage.POLICY_FLAGS_USER_ID
			+ " = U."
			+ AbstractStorage.USERS_USER_ID
			+ " AND P."
			+ AbstractStorage.POLICY_FLAGS_TYPE + " = " + PolicyFlag.LOCKED.getCode()
			+ " LEFT OUTER JOIN "
			+ AbstractStorage.POLICY_FLAGS
			+ " PX ON PX."
			+ AbstractStorage.POLICY_FLAGS_USER_ID
			+ " = U."
			+ AbstractStorage.USERS_USER_ID
			+ " AND PX."
			+ AbstractStorage.POLICY_FLAGS_TYPE
			+ " = "
			+ PolicyFlag.PIN_NEVER_EXPIRES.getCode()
			+ " WHERE (P."
			+ AbstractStorage.POLICY_FLAGS_VALUE
			+ " IS NULL OR P."
			+ AbstractStorage.POLICY_FLAGS_VALUE
			+ " = 0)"
			+ " AND (PX."
			+ AbstractStorage.POLICY_FLAGS_VALUE
			+ " IS NULL OR PX."
			+ AbstractStorage.POLICY_FLAGS_VALUE
			+ " = 0)"
			+ " AND "
			+ "((A1."
			+ AbstractStorage.ACTIVITY_TIME
			+ " IS NULL AND A2."
			+ AbstractStorage.ACTIVITY_TIME
			+ " IS NULL) OR "
			+ "((A2."
			+ AbstractStorage.ACTIVITY_TIME
			+ " IS NULL OR A1."
			+ AbstractStorage.ACTIVITY_TIME
			+ " > A2."
			+ AbstractStorage.ACTIVITY_TIME
			+ ")"
			+ " AND A1."
			+ AbstractStorage.ACTIVITY_TIME
			+ " <= ?" + "))";

	/**
	 * Return the group name for the group membership a user belongs to.
	 */
	public static final String SQL_SELECT_GROUP_NAME_GIVEN_USER_ID = "SELECT "
			+ AbstractStorage.USER_GROUP_GROUP_NAME + " " + "FROM "
			+ AbstractStorage.USER_GROUP + " " + "WHERE "
			+ AbstractStorage.USER_GROUP_USER_ID + " = ?";

	/**
	 * Return the Identity for a user.
	 */
	public static final String SQL_SELECT_IDENTITY_GIVEN_USER_ID = "SELECT "
			+ AbstractStorage.IDENTITY_IDENTITY + " " + "FROM "
			+ AbstractStorage.IDENTITY + " " + "WHERE "
			+ AbstractStorage.IDENTITY_USER_ID + " = ?";

	/**
	 * Parameters are the flag type, the flag value, then the lock-count threshold. The outer join
	 * gives one row per policy flag, so a user over the threshold who has several flags is listed
	 * more than once. A user with no flags is still checked against the lock count.
	 */
	public static final String SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS = "SELECT "
			+ AbstractStorage.USERS_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.USERS
			+ " "
			+ "LEFT OUTER JOIN "
			+ AbstractStorage.POLICY_FLAGS
			+ " "
			+ "ON "
			+ AbstractStorage.USERS
			+ "."
			+ AbstractStorage.USERS_USER_ID
			+ " = "
			+ AbstractStorage.POLICY_FLAGS
			+ "."
			+ AbstractStorage.POLICY_FLAGS_USER_ID
			+ " "
			+ "WHERE ("
			+ "("
			+ AbstractStorage.POLICY_FLAGS
			+ "."
			+ AbstractStorage.POLICY_FLAGS_TYPE
			+ " = ? "
			+ "AND "
			+ AbstractStorage.POLICY_FLAGS
			+ "."
			+ AbstractStorage.POLICY_FLAGS_VALUE
			+ " = ?"
			+ ") "
			+ "OR ("
			+ AbstractStorage.USERS
			+ "."
			+ AbstractStorage.USERS_LOCK_COUNT
			+ " >= ?"
			+ ")"
			+ ") "
			+ "ORDER BY " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME;

}
