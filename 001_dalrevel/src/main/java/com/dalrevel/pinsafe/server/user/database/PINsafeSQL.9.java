package com.dalrevel.pinsafe.server.user.database;

import static com.dalrevel.pinsafe.server.user.database.AbstractStorage.*;

import com.dalrevel.pinsafe.server.user.PolicyFlag;

/**
 * SQL text built from table and column names in AbstractStorage. MySQL and SQL Server get their
 * own JOIN syntax, and the unsuffixed forms use subqueries.
 */
public class PINsafeSQL {

    /**
     * MySQL UPDATE ... JOIN form. It matches on the lower-case name column, while the
     * RESPECTING_CASE variant matches the name column as stored. Parameters are the user name,
     * then the server id.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_MYSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON "
            + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_USERS_LOW_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?";

    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_RESPECTING_CASE_MYSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON "
            + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_USERS_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?";

    /**
     * The DELETED flag code is concatenated into the statement when the class loads. Tokens lose
     * their user only where that flag has value 1; the parameter is the server id.
     */
    public static final String SQL_UDPATE_REMOVE_MARKED_TOKENS_MYSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON "
            + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "JOIN " + POLICY_FLAGS + " ON "
            + F_OATH_USER_ID + " = " + F_POLICY_FLAGS_USER_ID + " "
            + "AND " + F_POLICY_FLAGS_TYPE + " = " + PolicyFlag.DELETED.getCode() + " "
            + "AND " + F_POLICY_FLAGS_VALUE + " = 1 "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_USERS_SERVER_ID + " = ?";

    /**
     * The subquery is compared with "=", so if the name matches several users the database raises
     * an error, and if it matches none no token row is changed. Variants with a server id narrow
     * the subquery.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME
            = "UPDATE " + OATH_TOKENS + " SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_OATH_USER_ID + " = " + "(SELECT " + F_USERS_USER_ID + " "
            + "FROM " + USERS + " "
            + "WHERE " + F_USERS_LOW_USER_NAME + " = ?)";

    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_RESPECTING_CASE
            = "UPDATE " + OATH_TOKENS + " SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_OATH_USER_ID + " = " + "(SELECT " + F_USERS_USER_ID + " "
            + "FROM " + USERS + " "
            + "WHERE " + F_USERS_USER_NAME + " = ?)";

    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID
            = "UPDATE " + OATH_TOKENS + " SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_OATH_USER_ID + " = " + "(SELECT " + F_USERS_USER_ID + " "
            + "FROM " + USERS + " "
            + "WHERE " + F_USERS_LOW_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?)";

    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_RESPECTING_CASE
            = "UPDATE " + OATH_TOKENS + " SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_OATH_USER_ID + " = " + "(SELECT " + F_USERS_USER_ID + " "
            + "FROM " + USERS + " "
            + "WHERE " + F_USERS_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?)";

    /**
     * IN is used here because many users in one server can carry the DELETED flag. Only flags of
     * type DELETED with value 1 count; the single parameter is the server id.
     */
    public static final String SQL_UDPATE_REMOVE_MARKED_TOKENS
            = "UPDATE " + OATH_TOKENS + " SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_OATH_USER_ID + " IN "
            + "(SELECT " + F_USERS_USER_ID + " "
            + "FROM " + USERS + " "
            + "JOIN " + POLICY_FLAGS + " ON "
            + F_USERS_USER_ID + " = " + F_POLICY_FLAGS_USER_ID + " "
            + "AND " + F_POLICY_FLAGS_TYPE + " = " + PolicyFlag.DELETED.getCode() + " "
            + "AND " + F_POLICY_FLAGS_VALUE + " = 1 "
            + "WHERE " + F_USERS_SERVER_ID + " = ?)";

    /**
     * SQL Server UPDATE ... FROM ... JOIN form; unlike the subquery form, it does not fail when
     * the name matches several users.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_MSSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "FROM " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "WHERE " + F_USERS_LOW_USER_NAME + " = ?";

    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_RESPECTING_CASE_MSSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "FROM " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "WHERE " + F_USERS_USER_NAME + " = ?";

    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_MSSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "FROM " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "WHERE " + F_USERS_LOW_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?";

    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_RESPECTING_CASE_MSSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "FROM " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "WHERE " + F_USERS_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?";

    /**
     * Null dates and dates before 2000-01-01 are both treated as missing and set to the one
     * parameter.
     */
    public static final String SQL_UPDATE_OATH_SET_MISSING_IMPORT_DATE
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_TOKEN_IMPORT_DATE + " = ? "
            + "WHERE " + F_OATH_TOKEN_IMPORT_DATE + " IS NULL "
            + "OR " + F_OATH_TOKEN_IMPORT_DATE + " < '2000-01-01'";

    /**
     * Only tokens that are assigned to a user get an allocation date.
     */
    public static final String SQL_UPDATE_OATH_SET_MISSING_ALLOC_DATE
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_TOKEN_ALLOC_DATE + " = ? "
            + "WHERE (" + F_OATH_TOKEN_ALLOC_DATE + " IS NULL "
            + "OR " + F_OATH_TOKEN_ALLOC_DATE + " < '2000-01-01') "
            + "AND " + F_OATH_USER_ID + " IS NOT NULL";

    public static final String SQL_UDPATE_REMOVE_MARKED_TOKENS_MSSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "FROM " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "JOIN " + POLICY_FLAGS + " ON "
            + F_OATH_USER_ID + " = " + F_POLICY_FLAGS_USER_ID + " "
            + "AND " + F_POLICY_FLAGS_TYPE + " = " + PolicyFlag.DELETED.getCode() + " "
            + "AND " + F_POLICY_FLAGS_VALUE + " = 1 "
            + "WHERE " + F_USERS_SERVER_ID + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_CACHED_PASSWORD
            = "UPDATE " + PASSWORD_CACHE
            + " SET " + PASSWORD_CACHE_PASSWORD + " = ?"
            + " WHERE " + PASSWORD_CACHE_USER_ID + " = ? AND " + PASSWORD_CACHE_AGENT_ID + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_POLICY_FLAG_VALUE_GIVEN_USER_ID_AND_FLAG_TYPE
            = "UPDATE " + POLICY_FLAGS + " "
            + "SET " + POLICY_FLAGS_VALUE + " = ? "
            + "WHERE " + POLICY_FLAGS_USER_ID + " = ? "
            + "AND " + POLICY_FLAGS_TYPE + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_REPOSITORY_GIVEN_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_SERVER_ID + " = ? "
            + "WHERE " + USERS_USER_ID + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_SERVER_NAME_GIVEN_SERVER_ID
            = "UPDATE " + SERVERS + " "
            + "SET " + SERVERS_SERVER_NAME + " = ? "
            + "WHERE " + SERVERS_SERVER_ID + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_TIME_GIVEN_USER_ID_AND_ACTIVITY
            = "UPDATE " + ACTIVITY + " "
            + "SET " + ACTIVITY_TIME + " = CURRENT_TIMESTAMP "
            + "WHERE " + ACTIVITY_USER_ID + " = ? "
            + "AND " + ACTIVITY_ACTIVITY + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID
            = "UPDATE " + TRANSPORT + " "
            + "SET " + TRANSPORT_TRANSPORT_ID + " = ?, " + TRANSPORT_DESTINATION + " = ? "
            + "WHERE " + TRANSPORT_USER_ID + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_CREDENTIALS_GIVEN_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_CREDENTIALS + " = ? "
            + "WHERE " + USERS_USER_ID + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_GIVEN_MSG_LOCK_RESET_COUNTS_AND_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_MSG_COUNT + " = ?, " + USERS_LOCK_COUNT + " = ?, " + USERS_RESET_COUNT + " = ? "
            + "WHERE " + USERS_USER_ID + " = ?";

    /**
     * The increment happens inside the database in a single statement, so no read and write round
     * trip through Java is needed.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_MSG_COUNT_GIVEN_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_MSG_COUNT + " = " + USERS_MSG_COUNT + " + 1 "
            + "WHERE " + USERS_USER_ID + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_REPOS_NAME_GIVEN_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_REPOS_NAME + " = ? "
            + "WHERE " + USERS_USER_ID + " = ?";

    /**
     * The increment runs only while the count is at most Short.MAX_VALUE (32767), so the count can
     * reach 32768 and then stays there; further calls update zero rows.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_RESET_COUNT_GIVEN_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_RESET_COUNT + " = " + USERS_RESET_COUNT + " + 1 "
            + "WHERE " + USERS_USER_ID + " = ? "
            + "AND " + USERS_RESET_COUNT + " <= " + Short.MAX_VALUE;

    /**
     * The correlated subquery picks the server id of each flag's user, so only DELETED flags with
     * value 1 belonging to users of the given server are reset to 0.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_UNDELETE
            = "UPDATE " + POLICY_FLAGS + " "
            + "SET " + POLICY_FLAGS_VALUE + "=0 "
            + "WHERE " + POLICY_FLAGS_TYPE + "=" + PolicyFlag.DELETED.getCode() + " "
            + "AND " + POLICY_FLAGS_VALUE + "=1 "
            + "AND (SELECT " + USERS + "." + USERS_SERVER_ID + " FROM " + USERS + " "
            + "WHERE " + USERS + "." + USERS_USER_ID + "=" + POLICY_FLAGS + "." + POLICY_FLAGS_USER_ID + ")"
            + " = ?";

    /**
     * There is no WHERE clause, so every row of the version table receives the literal 31140.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_VERSION
            = "UPDATE " + VERSION + " "
            + "SET " + VERSION_VERSION + " = " + 31140;

    /**
     * MySQL session setting; it stays off until SQL_KEY_CHECK_ON runs on the same connection.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_KEY_CHECK_OFF = "SET FOREIGN_KEY_CHECKS=0";
    @SuppressWarnings("PublicField")
    public static final String SQL_KEY_CHECK_ON = "SET FOREIGN_KEY_CHECKS=1";

    /**
     * Adds an attribute that can be conditioned on.
     *
     * @param sql the query so far.
     * @param idx the index number of the attribute.
     * @param attrName the name of the attribute that should be added.
     */
    public static final void addAttributeJoin(StringBuilder sql, int idx, String attrName) {
        // With idx 3 the alias is ATTR3, which is the alias addAttributeToFieldList expects for
        // the same idx.
        addAttributeJoin(sql, "ATTR" + idx, attrName);
    }

    /**
     * Adds an attribute that can be conditioned on.
     *
     * @param sql the query so far.
     * @param alias the aliased name of the joined attribute table.
     * @param attrName the name of the attribute that should be added.
     */
    public static final void addAttributeJoin(StringBuilder sql, String alias,
            String attrName) {
        // LEFT OUTER JOIN keeps users who lack the attribute, with nulls in the joined columns.
        // The surrounding query must alias the users table as U.
        sql.append(" LEFT OUTER JOIN " + ATTRIBUTE + " ");
        sql.append(alias);
        sql.append(" ON U." + USERS_USER_ID + " = ");
        sql.append(alias);
        sql.append("." + ATTRIBUTE_USER_ID + " AND ");
        sql.append(alias);
        sql.append("." + ATTRIBUTE_ID + " = '");
        // Doubling single quotes keeps the name inside the SQL literal, for example a'b becomes
        // 'a''b'. The alias is appended unescaped.
        sql.append(attrName.replace("'", "''"));
        sql.append("'");
    }

    /**
     * Adds some required fields that result from a
     * {@link #addAttributeJoin(java.lang.StringBuilder, int, java.lang.String)}
     *
     * @param sql the query so far.
     * @param idx the index number of the attribute.
     * @param attrName the name of the attribute; not used here.
     */
    public static final void addAttributeToFieldList(StringBuilder sql,
            int idx, String attrName) {
        // With idx 2 this appends ", ATTR2.<id> ATTR_NAME2, ATTR2.<value> ATTR_VALUE2"; idx must
        // match the one passed to addAttributeJoin.
        sql.append(", ");
        sql.append("ATTR");
        sql.append(idx);
        sql.append("." + ATTRIBUTE_ID + " ");
        sql.append("ATTR_NAME");
        sql.append(idx);
        sql.append(", ");
        sql.append("ATTR");
        sql.append(idx);
        sql.append("." + ATTRIBUTE_VALUE + " ");
        sql.append("ATTR_VALUE");
        sql.append(idx);
    }

    /**
     * Adds a group that can be conditioned on.
     *
     * @param sql the query so far.
     * @param idx the index number of the group.
     * @param group the group that should be added.
     */
    public static final void addGroupJoin(StringBuilder sql, int idx,
            String group) {
        // Alias G plus idx, for example G1, is what addGroupToFieldList selects from; the users
        // table must be aliased U.
        sql.append(" LEFT OUTER JOIN " + USER_GROUP + " G");
        sql.append(idx);
        sql.append(" ON U." + USERS_USER_ID + "=G");
        sql.append(idx);
        sql.append("." + USER_GROUP_USER_ID + " AND G");
        sql.append(idx);
        sql.append("." + USER_GROUP_GROUP_NAME + "= '");
        // Quotes are doubled so the group name stays one SQL literal; a'b becomes 'a''b'.
        sql.append(group.replace("'", "''"));
        sql.append("'");
    }

    /**
     * Adds some required fields that result from a
     * {@link #addGroupJoin(java.lang.StringBuilder, int, java.lang.String)}
     *
     * @param sql the query so far.
     * @param idx the index number of the group.
     * @param group the group; not used here.
     */
    public static final void addGroupToFieldList(StringBuilder sql, int idx,
            String group) {
        // With idx 1 this appends ", G1.<group name> GROUP1".
        sql.append(", G");
        sql.append(idx);
        sql.append("." + USER_GROUP_GROUP_NAME + " ");
        sql.append("GROUP");
        sql.append(idx);
    }
}
