package com.dalrevel.pinsafe.server.user.database;
import static com.dalrevel.pinsafe.server.user.database.AbstractStorage.*;

import com.dalrevel.pinsafe.server.user.PolicyFlag;

/**
 * SQL statement constants for creating tables (with MySQL, MSSQL, Oracle and other
 * dialect variants) and for deleting rows, built from the table and column names in
 * AbstractStorage.
 */
public class PINsafeSQL {
    /**
     * MySQL takes the foreign key as a separate clause with its own index, because it ignores a
     * REFERENCES written inline on a column. Unlike the other variants, (user id, index) here is
     * only indexed, not a primary key, so duplicate pairs are not rejected.
     */
    public final static String SQL_CREATE_TABLE_TOKEN_STRINGS_MYSQL =
        "CREATE TABLE " + TOKEN_STRINGS + " (" +
            TOKEN_STRINGS_USER_ID + " INT NOT NULL, " +
            TOKEN_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
            TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "INDEX (" + TOKEN_STRINGS_USER_ID + ", " + TOKEN_STRINGS_NDEX + "), " +
            "FOREIGN KEY (" + TOKEN_STRINGS_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ")" +
            " ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    /**
     * Same table without ON UPDATE RESTRICT, for dialects that do not accept that clause. The
     * primary key allows each index at most once per user.
     */
    public final static String SQL_CREATE_TABLE_TOKEN_STRINGS_NO_RESTRICT =
        "CREATE TABLE " + TOKEN_STRINGS + " (" +
            TOKEN_STRINGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
            TOKEN_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
            TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + TOKEN_STRINGS_TOKEN_STRINGS_PK + " PRIMARY KEY (" + TOKEN_STRINGS_USER_ID + ", " + TOKEN_STRINGS_NDEX + ")" +
        ")";


    /**
     * The primary key allows each index at most once per user. Deleting the user cascades to these
     * rows.
     */
    public final static String SQL_CREATE_TABLE_TRANS_STRINGS =
        "CREATE TABLE " + TRANS_STRINGS + " (" +
            TRANS_STRINGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            TRANS_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
            TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + TRANS_STRINGS_TRANS_STRINGS_PK + " PRIMARY KEY (" + TRANS_STRINGS_USER_ID + ", " + TRANS_STRINGS_NDEX + ")" +
        ")";


    /**
     * Separate FOREIGN KEY clause for MySQL, with a plain index and no primary key, as in the
     * token strings variant.
     */
    public final static String SQL_CREATE_TABLE_TRANS_STRINGS_MYSQL =
        "CREATE TABLE " + TRANS_STRINGS + " (" +
            TRANS_STRINGS_USER_ID + " INT NOT NULL, " +
            TRANS_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
            TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "INDEX (" + TRANS_STRINGS_USER_ID + ", " + TRANS_STRINGS_NDEX + "), " +
            "FOREIGN KEY (" + TRANS_STRINGS_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ")" +
            " ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    public final static String SQL_CREATE_TABLE_TRANS_STRINGS_NO_RESTRICT =
        "CREATE TABLE " + TRANS_STRINGS + " (" +
            TRANS_STRINGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
            TRANS_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
            TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + TRANS_STRINGS_TRANS_STRINGS_PK + " PRIMARY KEY (" + TRANS_STRINGS_USER_ID + ", " + TRANS_STRINGS_NDEX + ")" +
        ")";

    /**
     * Making the user id the primary key allows at most one transport row per user.
     */
    public final static String SQL_CREATE_TABLE_TRANSPORT =
        "CREATE TABLE " + TRANSPORT + " (" +
            TRANSPORT_USER_ID + " INT NOT NULL PRIMARY KEY REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            TRANSPORT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
            TRANSPORT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL" +
        ")";

    /**
     * The user id is only indexed here, so more than one transport row per user is possible.
     */
    public final static String SQL_CREATE_TABLE_TRANSPORT_MYSQL =
        "CREATE TABLE " + TRANSPORT + " (" +
            TRANSPORT_USER_ID + " INT NOT NULL, " +
            TRANSPORT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
            TRANSPORT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL, " +
            "INDEX (" + TRANSPORT_USER_ID +  "), " +
            "FOREIGN KEY (" + TRANSPORT_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ")" +
            " ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    public final static String SQL_CREATE_TABLE_TRANSPORT_NO_RESTRICT =
        "CREATE TABLE " + TRANSPORT + " (" +
            TRANSPORT_USER_ID + " INT NOT NULL PRIMARY KEY REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
            TRANSPORT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
            TRANSPORT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL" +
        ")";

    /**
     * There is no key on this table, so the same group name may be stored twice for one user.
     */
    public final static String SQL_CREATE_TABLE_USER_GROUP =
        "CREATE TABLE " + USER_GROUP + " (" +
            USER_GROUP_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            USER_GROUP_GROUP_NAME + " VARCHAR(" + 512 + ") NOT NULL" +
        ")";

    public final static String SQL_CREATE_TABLE_USER_GROUP_MYSQL =
        "CREATE TABLE " + USER_GROUP + " (" +
            USER_GROUP_USER_ID + " INT NOT NULL, " +
            USER_GROUP_GROUP_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            "INDEX (" + USER_GROUP_USER_ID + "), " +
            "FOREIGN KEY (" + USER_GROUP_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ")" +
            " ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    public final static String SQL_CREATE_TABLE_USER_GROUP_NO_RESTRICT =
        "CREATE TABLE " + USER_GROUP + " (" +
            USER_GROUP_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
            USER_GROUP_GROUP_NAME + " VARCHAR(" + 512 + ") NOT NULL" +
        ")";

    /**
     * Deleting a server cascades to its users, and from them to every table that references USERS
     * with ON DELETE CASCADE. Both the user name and the lowercase name must be unique, so two
     * names differing only in case cannot both be stored.
     */
    public final static String SQL_CREATE_TABLE_USERS =
        "CREATE TABLE " + USERS + " (" +
            USERS_USER_ID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
            USERS_REPOS_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            USERS_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_LOW_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_CREDENTIALS + " VARCHAR(" + 256 + ") NOT NULL DEFAULT '', " +
            USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " + SERVERS + " (" + SERVERS_SERVER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    /**
     * GENERATED ALWAYS means an insert must not supply the user id.
     */
    public final static String SQL_CREATE_TABLE_USERS_INTERNAL =
        "CREATE TABLE " + USERS + " (" +
            USERS_USER_ID + " INT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY, " +
            USERS_REPOS_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            USERS_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_LOW_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_CREDENTIALS + " VARCHAR(" + 256 + ") NOT NULL DEFAULT '', " +
            USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " + SERVERS + " (" + SERVERS_SERVER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    public final static String SQL_CREATE_TABLE_USERS_MYSQL =
        "CREATE TABLE " + USERS + " (" +
            USERS_USER_ID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
            USERS_REPOS_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            USERS_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_LOW_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_CREDENTIALS + " VARCHAR(" + 256 + ") NOT NULL DEFAULT '', " +
            USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_SERVER_ID + " SMALLINT NOT NULL, " +
            "FOREIGN KEY (" + USERS_SERVER_ID + ") REFERENCES " + SERVERS + " (" + SERVERS_SERVER_ID + ")" +
            " ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    /**
     * IDENTITY(1,1) numbers users from 1 upward in steps of 1. The ON UPDATE clause is left out on
     * the server reference.
     */
    public final static String SQL_CREATE_TABLE_USERS_MSSQL =
        "CREATE TABLE " + USERS + " (" +
            USERS_USER_ID + " INT IDENTITY(1,1) NOT NULL PRIMARY KEY CLUSTERED, " +
            USERS_REPOS_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            USERS_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_LOW_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_CREDENTIALS + " VARCHAR(" + 256 + ") NOT NULL DEFAULT '', " +
            USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " + SERVERS + " (" + SERVERS_SERVER_ID + ") ON DELETE CASCADE" +
        ")";

    /**
     * There is no generated key here, so every insert must supply the user id. Credentials has no
     * NOT NULL constraint, unlike the other variants.
     */
    public final static String SQL_CREATE_TABLE_USERS_ORACLE10G =
        "CREATE TABLE " + USERS + " (" +
            USERS_USER_ID + " INT NOT NULL PRIMARY KEY, " +
            USERS_REPOS_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            USERS_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_LOW_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_CREDENTIALS + " VARCHAR(" + 256 + ") DEFAULT '', " +
            USERS_MSG_COUNT + " INT DEFAULT 0 NOT NULL, " +
            USERS_LOCK_COUNT + " SMALLINT DEFAULT 0 NOT NULL, " +
            USERS_RESET_COUNT + " SMALLINT DEFAULT 0 NOT NULL, " +
            USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " + SERVERS + " (" + SERVERS_SERVER_ID + ") ON DELETE CASCADE" +
        ")";

    /**
     * A single nullable column with no key, so nothing limits this table to one row.
     */
    public final static String SQL_CREATE_TABLE_VERSION =
        "CREATE TABLE " + VERSION + " (" +
            VERSION_VERSION + " SMALLINT" +
        ")";

    public final static String SQL_DELETE_ALERT_GIVEN_USER_ID =
        "DELETE FROM " + ALERT + " " +
        "WHERE " + ALERT_USER_ID + " = ?";

    public final static String SQL_DELETE_ATTRIBUTES_GIVEN_USER_ID =
        "DELETE FROM " + ATTRIBUTE + " " +
        "WHERE " + ATTRIBUTE_USER_ID + " = ?";

    /**
     * Parameters are bound in order: user id, then attribute id.
     */
    public final static String SQL_DELETE_ATTRIBUTE_GIVEN_USER_ID_AND_ATT_ID =
        "DELETE FROM " + ATTRIBUTE + " " +
        "WHERE " + ATTRIBUTE_USER_ID + " = ? AND " + ATTRIBUTE_ID + " = ?";

    /**
     * Takes no parameters and empties the audit table.
     */
    public final static String SQL_DELETE_ALL_AUDIT_RECORDS =
        "DELETE FROM " + AUDIT;

    /**
     * The comparison is strict, so a record stamped exactly at the cutoff is kept.
     */
    public final static String SQL_DELETE_AUDIT_GIVEN_CUTOFF_TIME =
        "DELETE FROM " + AUDIT + " WHERE " + AUDIT_TIME + " < ?";

    /**
     * Deletes users of the server bound to the parameter whose DELETED policy flag has value 1. A
     * user with no such flag row gives NULL from the subquery and is kept. More than one DELETED
     * row for the same user makes the scalar subquery fail, so the whole statement fails.
     */
    public final static String SQL_DELETE_MARKED_USERS =
        "DELETE FROM " + USERS + " WHERE " + USERS_SERVER_ID + " = ?" +
        " AND (SELECT FLAGS." + POLICY_FLAGS_VALUE + " FROM " + POLICY_FLAGS + " FLAGS" +
        " WHERE FLAGS." + POLICY_FLAGS_USER_ID + "=" + USERS + "." + USERS_USER_ID +
        " AND FLAGS." + POLICY_FLAGS_TYPE + "=" + PolicyFlag.DELETED.getCode() + ")=1";

    public final static String SQL_DELETE_MEMBERSHIP_GIVEN_USER_ID =
        "DELETE FROM " + MEMBERSHIP + " WHERE " + MEMBERSHIP_USER_ID + " = ?";

    public final static String SQL_DELETE_OATH_TOKEN_FOR_SERIAL =
        "DELETE FROM " + OATH_TOKENS + " WHERE " + OATH_TOKEN_SERIAL + " = ?";

    /**
     * Parameters are bound in order: user id, then agent id.
     */
    public final static String SQL_DELETE_CACHED_PASSWORD =
        "DELETE FROM " + PASSWORD_CACHE + " WHERE " + PASSWORD_CACHE_USER_ID + " = ? " +
        "AND " + PASSWORD_CACHE_AGENT_ID + " = ?";

    /**
     * Removes activity rows whose user no longer exists. USERS_USER_ID is declared NOT NULL in
     * every USERS variant, so the NOT IN list never holds NULL and cannot silently match nothing.
     * Rows whose own user id is NULL are kept.
     */
    public final static String SQL_DELETE_ORPHANED_ACTIVITIES =
        "DELETE FROM " + ACTIVITY + " WHERE " + ACTIVITY_USER_ID + " NOT IN" +
        " (SELECT " + USERS_USER_ID + " FROM " + USERS + ")";

}
