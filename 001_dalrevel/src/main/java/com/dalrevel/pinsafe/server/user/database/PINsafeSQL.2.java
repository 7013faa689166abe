package com.dalrevel.pinsafe.server.user.database;

import static com.dalrevel.pinsafe.server.user.database.AbstractStorage.*;

/**
 * SQL statement constants for altering, indexing, creating and counting
 * tables in the user database.
 */
public class PINsafeSQL {
    /**
     * This adds a 16-character token type column using MySQL's ADD COLUMN form.
     */
    public static final String SQL_ALTER_TABLE_OATH_ADD_TYPE_MYSQL =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD COLUMN " + OATH_TOKEN_TYPE + " " +
        "VARCHAR(" + 16 + ")";

    /* Alterations adding the import and allocation date columns. */
    public static final String SQL_ALTER_TABLE_OATH_ADD_DATES =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD " + OATH_TOKEN_IMPORT_DATE + " DATETIME, " +
        OATH_TOKEN_ALLOC_DATE + " DATETIME NULL";
    /**
     * NOT NULL needs a default to be added to a table that already has rows. Every existing token
     * gets the time of this alteration as its import date.
     */
    public static final String SQL_ALTER_TABLE_OATH_ADD_IMPORT_DATE_INTERNAL =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD COLUMN " + OATH_TOKEN_IMPORT_DATE + " TIMESTAMP " +
        "NOT NULL DEFAULT CURRENT_TIMESTAMP";
    /**
     * This is kept separate from the import date alteration, so both statements must run to match
     * the combined variants.
     */
    public static final String SQL_ALTER_TABLE_OATH_ADD_ALLOC_DATE_INTERNAL =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD COLUMN " + OATH_TOKEN_ALLOC_DATE + " TIMESTAMP";
    /**
     * TIMESTAMP NULL is stated explicitly so the allocation date may stay empty.
     */
    public static final String SQL_ALTER_TABLE_OATH_ADD_DATES_MYSQL =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD COLUMN " + OATH_TOKEN_IMPORT_DATE + " " +
        "TIMESTAMP, " +
        "ADD COLUMN " + OATH_TOKEN_ALLOC_DATE + " " +
        "TIMESTAMP NULL";
    /**
     * Oracle adds several columns in one statement through a parenthesised list.
     */
    public static final String SQL_ALTER_TABLE_OATH_ADD_DATES_ORACLE =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD (" + OATH_TOKEN_IMPORT_DATE + " " +
        "TIMESTAMP, " +
        OATH_TOKEN_ALLOC_DATE + " " +
        "TIMESTAMP NULL)";

    /* SQL to extend the size of the ATTRIBUTE_VALUE column. This is
       implemented either through the alteration below, the alteration at
       #SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE_INTERNAL (in the case
       of the internal database), or the alteration at
       #SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE_MSSQL (in the case of
       MS-SQL). */
    public static final String SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE =
        "ALTER TABLE " + ATTRIBUTE + " " +
        "MODIFY " + ATTRIBUTE_VALUE + " " +
        "VARCHAR(" + 256 + ")";

    /**
     * The SET DATA TYPE form is used for the internal database; 256 must match ATTRIBUTE_VALUE in
     * the create statements.
     */
    public static final String SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE_INTERNAL =
        "ALTER TABLE " + ATTRIBUTE + " " +
        "ALTER COLUMN " + ATTRIBUTE_VALUE + " " +
        "SET DATA TYPE VARCHAR(" + 256 + ")";

    /**
     * SQL Server changes a column type with ALTER COLUMN and no SET DATA TYPE.
     */
    public static final String SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE_MSSQL =
        "ALTER TABLE " + ATTRIBUTE + " " +
        "ALTER COLUMN " + ATTRIBUTE_VALUE + " " +
        "VARCHAR(" + 256 + ")";

    /**
     * SQL used to count disabled users.
     */
    public static final String SQL_COUNT_DISABLED_USERS = "SELECT COUNT(*) FROM " +
        USERS + ", " + POLICY_FLAGS + " " +
        "WHERE " + USERS + "." + USERS_USER_ID + " = " + POLICY_FLAGS + "." + POLICY_FLAGS_USER_ID + " " +
        "AND " + POLICY_FLAGS + "." + POLICY_FLAGS_TYPE + " = ? " +
        "AND " + POLICY_FLAGS + "." + POLICY_FLAGS_VALUE + " = ?";

    /**
     * SQL used to count total locked users if MAX_LOGINS are honoured.
     */
    public static final String SQL_COUNT_LOCKED_USERS_HONOURING_MAX_LOGINS =
        "SELECT DISTINCT " + USERS + "." + USERS_USER_ID + " " +
        "FROM " + USERS + " " +
        "LEFT OUTER JOIN " + POLICY_FLAGS + " " +
        "ON " + USERS + "." + USERS_USER_ID + " = " + POLICY_FLAGS + "." + POLICY_FLAGS_USER_ID + " " +
        "WHERE (" + POLICY_FLAGS + "." + POLICY_FLAGS_TYPE + " = ? AND " + POLICY_FLAGS + "." + POLICY_FLAGS_VALUE + " = ?) " +
        "OR (" + USERS + "." + USERS_LOCK_COUNT + " >= ?)";

    /**
     * SQL used to count total locked users if MAX_LOGINS are ignored.
     */
    public static final String SQL_COUNT_LOCKED_USERS_IGNORING_MAX_LOGINS =
        "SELECT DISTINCT " + USERS + "." + USERS_USER_ID + " " +
        "FROM " + USERS + " " +
        "LEFT OUTER JOIN " + POLICY_FLAGS + " " +
        "ON " + USERS + "." + USERS_USER_ID + " = " + POLICY_FLAGS + "." + POLICY_FLAGS_USER_ID + " " +
        "WHERE (" + POLICY_FLAGS + "." + POLICY_FLAGS_TYPE + " = ? AND " + POLICY_FLAGS + "." + POLICY_FLAGS_VALUE + " = ?)";

    /**
     * SQL used to count unused security strings given a user.
     */
    public static final String SQL_COUNT_UNUSED_TOKEN_STRINGS_GIVEN_USER_ID =
        "SELECT COUNT(*) FROM " + TOKEN_STRINGS + " " +
        "WHERE " + TOKEN_STRINGS_USER_ID + " = ?";

    /**
     * SQL used to count unused transport strings given a user.
     */
    public static final String SQL_COUNT_UNUSED_TRANSPORT_STRINGS_GIVEN_USER_ID =
        "SELECT COUNT(*) FROM " + TRANS_STRINGS + " " +
        "WHERE " + TRANS_STRINGS_USER_ID + " = ?";

    /**
     * This counts every user on all servers; use the server-ID variant for one server.
     */
    public static final String SQL_COUNT_USERS =
        "SELECT COUNT(*) FROM " + USERS;

    /**
     * SQL used to count users according to their server
     */
    public static final String SQL_COUNT_USERS_GIVEN_SERVER_ID =
        "SELECT COUNT(*) FROM " + USERS + " " +
        "WHERE " + USERS_SERVER_ID + " = ?";

    /**
     * Index used to access attributes in an N-to-1 relationship to users,
     * indexing also on the attribute ID.
     */
    public static final String SQL_CREATE_INDEX_ATTR_ID_NAME =
        "CREATE INDEX " + ATTRIBUTE_ID_NAME_IDX + " " +
        "ON " + ATTRIBUTE + " (" + ATTRIBUTE_USER_ID + ", " + ATTRIBUTE_ID + ")";

    /**
     * Index on attribute values.
     */
    public static final String SQL_CREATE_INDEX_ATTR_VALUE =
        "CREATE INDEX " + ATTRIBUTE_VALUE_IDX + " " +
        "ON " + ATTRIBUTE + " (" + ATTRIBUTE_VALUE + ")";

    /**
     * Ordering index on the audit time.
     */
    public static final String SQL_CREATE_INDEX_AUDIT_TIME =
        "CREATE INDEX " + AUDIT_TIME_IDX + " " +
        "ON " + AUDIT + " (" + AUDIT_TIME + ")";

    /**
     * Index on the audit user ID.
     */
    public static final String SQL_CREATE_INDEX_AUDIT_USER_ID =
        "CREATE INDEX " + AUDIT_USER_ID_IDX + " " +
        "ON " + AUDIT + " (" + AUDIT_USER_ID + ")";

    /**
     * Index that is useful in performing, with some efficiency, a mapping
     * from token numbers to users.
     */
     public static final String SQL_CREATE_INDEX_OATH_SERIAL =
         "CREATE INDEX " + OATH_SERIAL_IDX + " " +
         "ON " + OATH_TOKENS + " (" + OATH_TOKEN_SERIAL + ")";

    /**
     * Index that is used to match users to their tokens.
     */
    public static final String SQL_CREATE_INDEX_OATH_USER_ID =
        "CREATE INDEX " + OATH_USER_IDX + " " +
        "ON " + OATH_TOKENS + " (" + OATH_USER_ID + ")";

    /**
     * Index that is used to retrieve user group membership.
     */
    public static final String SQL_CREATE_INDEX_USER_GROUP_USER_ID = "CREATE INDEX " +
                                                                   USER_GROUP_USER_IDX
                                                                   + " " +
                                                                   "ON "
                                                                   + USER_GROUP
                                                                   + " (" +
                                                                   USER_GROUP_USER_ID
                                                                   +
                                                                   ")";

    /**
     * SQL that starts a sequence at 1, and increases by 1 in order to
     * generate keys across the active entities.
     */
    public static final String SQL_CREATE_SEQUENCE =
        "CREATE SEQUENCE " + SEQUENCE + " " +
        "INCREMENT BY 1 START WITH 1";

    /**
     * The composite primary key allows at most one row per user and activity code, so inserting
     * the same pair twice fails. Deleting a user removes its rows.
     */
    public static final String SQL_CREATE_TABLE_ACTIVITY =
        "CREATE TABLE " + ACTIVITY + " (" +
        ACTIVITY_USER_ID + " INT " +
        "NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE " +
        "ON UPDATE RESTRICT, " +
        ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
        ACTIVITY_TIME + " TIMESTAMP NOT NULL, " +
        "CONSTRAINT " + ACTIVITY_ACTIVITY_PK + " " +
        "PRIMARY KEY (" + ACTIVITY_USER_ID + ", " + ACTIVITY_ACTIVITY + ")" +
        ")";

    /**
     * SQL Server's TIMESTAMP is a row version, not a date, so DATETIME is used here. ON UPDATE
     * RESTRICT is left out, since SQL Server does not accept RESTRICT.
     */
    public static final String SQL_CREATE_TABLE_ACTIVITY_MSSQL =
        "CREATE TABLE " + ACTIVITY + " (" +
        ACTIVITY_USER_ID + " INT " +
        "NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE, " +
        ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
        ACTIVITY_TIME + " DATETIME NOT NULL, " +
        "CONSTRAINT " + ACTIVITY_ACTIVITY_PK + " " +
        "PRIMARY KEY (" + ACTIVITY_USER_ID + ", " + ACTIVITY_ACTIVITY + ")" +
        ")";

    /**
     * Unlike the other activity variants, this one has a plain INDEX instead of a primary key, so
     * MySQL does not reject a repeated user and activity pair. The foreign key is a table-level
     * clause because MySQL ignores a REFERENCES written inline on a column.
     */
    public static final String SQL_CREATE_TABLE_ACTIVITY_MYSQL =
        "CREATE TABLE " + ACTIVITY + " (" +
        ACTIVITY_USER_ID + " INT " +
        "NOT NULL, " +
        ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
        ACTIVITY_TIME + " TIMESTAMP NOT NULL, " +
        "INDEX (" + ACTIVITY_USER_ID + ", " + ACTIVITY_ACTIVITY + "), " +
        "FOREIGN KEY ("+ ACTIVITY_USER_ID +") REFERENCES " + USERS +
        " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    /**
     * Oracle accepts no ON UPDATE clause, so only ON DELETE CASCADE is declared.
     */
    public static final String SQL_CREATE_TABLE_ACTIVITY_ORACLE10G =
        "CREATE TABLE " + ACTIVITY + " (" +
        ACTIVITY_USER_ID + " INT " +
        "NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE, " +
        ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
        ACTIVITY_TIME + " TIMESTAMP NOT NULL, " +
        "CONSTRAINT " + ACTIVITY_ACTIVITY_PK + " " +
        "PRIMARY KEY (" + ACTIVITY_USER_ID + ", " + ACTIVITY_ACTIVITY + ")" +
        ")";

    /**
     * There is no primary key, so the database allows the same attribute ID twice for one user.
     * The value width of 256 must stay in step with the widening alterations.
     */
    public static final String SQL_CREATE_TABLE_ATTRIBUTE =
        "CREATE TABLE " + ATTRIBUTE + " (" +
        ATTRIBUTE_USER_ID + " INT NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE " +
        "ON UPDATE RESTRICT, " +
        ATTRIBUTE_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ATTRIBUTE_VALUE + " VARCHAR(" + 256 + ") NOT NULL" +
        ")";

    /**
     * The foreign key is declared at table level with an explicit index on the user column,
     * because MySQL ignores inline column REFERENCES.
     */
    public static final String SQL_CREATE_TABLE_ATTRIBUTE_MYSQL =
        "CREATE TABLE " + ATTRIBUTE + " (" +
        ATTRIBUTE_USER_ID + " INT " +
        "NOT NULL, " +
        ATTRIBUTE_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ATTRIBUTE_VALUE + " VARCHAR(" + 256 + ") NOT NULL, " +
        "INDEX (" + ATTRIBUTE_USER_ID + "), " +
        "FOREIGN KEY ("+ ATTRIBUTE_USER_ID +") REFERENCES " + USERS +
        " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    /**
     * This is the SQL Server variant, which drops ON UPDATE RESTRICT because RESTRICT is not
     * accepted.
     */
    public static final String SQL_CREATE_TABLE_ATTRIBUTE_MSSQL =
        "CREATE TABLE " + ATTRIBUTE + " (" +
        ATTRIBUTE_USER_ID + " INT NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE, " +
        ATTRIBUTE_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ATTRIBUTE_VALUE + " VARCHAR(" + 256 + ") NOT NULL" +
        ")";

    /**
     * ATTRIBUTE_VALUE has no NOT NULL here, unlike the other variants. Oracle stores an empty
     * string as NULL, so an empty value can still be inserted.
     */
    public static final String SQL_CREATE_TABLE_ATTRIBUTE_ORACLE =
        "CREATE TABLE " + ATTRIBUTE + " (" +
        ATTRIBUTE_USER_ID + " INT NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE, " +
        ATTRIBUTE_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ATTRIBUTE_VALUE + " VARCHAR(" + 256 + ")" +
        ")";

    /**
     * Because the user ID is the primary key, each user holds at most one alert transport and
     * destination.
     */
    public static final String SQL_CREATE_TABLE_ALERT =
        "CREATE TABLE " + ALERT + " (" +
        ALERT_USER_ID + " INT " +
        "NOT NULL PRIMARY KEY " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE " +
        "ON UPDATE RESTRICT, " +
        ALERT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ALERT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL" +
        ")";

    /**
     * Here uniqueness per user is not enforced by the database, since a plain INDEX takes the
     * place of the primary key.
     */
    public static final String SQL_CREATE_TABLE_ALERT_MYSQL =
        "CREATE TABLE " + ALERT + " (" +
        ALERT_USER_ID + " INT " +
        "NOT NULL, " +
        ALERT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ALERT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL, " +
        "INDEX (" + ALERT_USER_ID + "), " +
        "FOREIGN KEY ("+ ALERT_USER_ID +") REFERENCES " + USERS +
        " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    /**
     * This is the same as the standard alert table without ON UPDATE RESTRICT, for databases that
     * reject that clause.
     */
    public static final String SQL_CREATE_TABLE_ALERT_NO_RESTRICT =
        "CREATE TABLE " + ALERT + " (" +
        ALERT_USER_ID + " INT " +
        "NOT NULL PRIMARY KEY " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE, " +
        ALERT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ALERT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL" +
        ")";

    /**
     * There is no foreign key to the users table, so audit rows outlive deleted users. The user
     * name is stored next to the ID. Address, detail and repository default to '?' so that inserts
     * omitting them still meet NOT NULL.
     */
    public static final String SQL_CREATE_TABLE_AUDIT =
        "CREATE TABLE " + AUDIT + " (" +
        AUDIT_ACTIVITY + " SMALLINT NOT NULL, " +
        AUDIT_ADDRESS + " VARCHAR(" + 128 + ") NOT NULL DEFAULT '?', " +
        AUDIT_DETAIL + " VARCHAR(" + 128 + ") NOT NULL DEFAULT '?', " +
        AUDIT_REPOSITORY_NAME + " VARCHAR(" + 32
            + ") NOT NULL DEFAULT '?', " +
        AUDIT_TIME + " TIMESTAMP NOT NULL, " +
        AUDIT_USER_ID + " INT NOT NULL, " +
        AUDIT_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL" +
        ")";
}
