package com.dalrevel.pinsafe.server.user.database;

import static com.dalrevel.pinsafe.server.user.database.AbstractStorage.*;

/**
 * CREATE TABLE and ALTER statements, one variant per database dialect where syntax differs. Table
 * and column names come from the AbstractStorage constants. Every per-user table refers to the
 * users table, so that table must exist before any of these are run.
 */
public class PINsafeSQL {

	// Audit table
	public static final String SQL_CREATE_TABLE_AUDIT_MSSQL = "CREATE TABLE " + AUDIT + " (" + 
	                                                          AUDIT_ACTIVITY + " SMALLINT NOT NULL, " +
	                                                          AUDIT_ADDRESS + " VARCHAR(" + 128 + ") NOT NULL DEFAULT \'?\', " +
	                                                          AUDIT_DETAIL + " VARCHAR(" + 128 + ") NOT NULL DEFAULT \'?\', " +
	                                                          AUDIT_REPOSITORY_NAME + " VARCHAR(" + 32 + ") NOT NULL DEFAULT \'?\', " +
	                                                          AUDIT_TIME + " DATETIME NOT NULL, " + 
	                                                          AUDIT_USER_ID + " INT NOT NULL, " + 
	                                                          AUDIT_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL" + 
	                                                          ")";
	/**
	 * Oracle requires DEFAULT to come before NOT NULL in a column definition, and it has no
	 * DATETIME type, so this variant differs from the SQL Server one in both respects.
	 */
	public static final String SQL_CREATE_TABLE_AUDIT_ORACLE10G = "CREATE TABLE " + AUDIT + " (" + 
	                                                              AUDIT_ACTIVITY + " SMALLINT NOT NULL, " +
	                                                              AUDIT_ADDRESS + " VARCHAR(" + 128 + ") DEFAULT \'?\' NOT NULL, " +
	                                                              AUDIT_DETAIL + " VARCHAR(" + 128 + ") DEFAULT \'?\' NOT NULL, " +
	                                                              AUDIT_REPOSITORY_NAME + " VARCHAR(" + 32 + ") DEFAULT \'?\' NOT NULL, " +
	                                                              AUDIT_TIME + " TIMESTAMP NOT NULL, " + 
	                                                              AUDIT_USER_ID + " INT NOT NULL, " + 
	                                                              AUDIT_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL" + 
	                                                              ")";

	// Identity table
	public static final String SQL_CREATE_TABLE_IDENTITY = "CREATE TABLE " + IDENTITY + " (" +
	                                                       IDENTITY_FINGERPRINT + " VARCHAR(" + 32 + ") NOT NULL DEFAULT \'\', " +
	                                                       IDENTITY_IDENTITY + " VARCHAR(" + 32 + ") NOT NULL UNIQUE, " +
	                                                       IDENTITY_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE" + 
	                                                       ")";
	/**
	 * MySQL parses an inline REFERENCES clause on a column but does not enforce it, so the foreign
	 * key must be a separate table-level FOREIGN KEY clause for the cascade on user deletion to
	 * take effect.
	 */
	public static final String SQL_CREATE_TABLE_IDENTITY_MYSQL = "CREATE TABLE " + IDENTITY + " (" +
	                                                             IDENTITY_FINGERPRINT + " VARCHAR(" + 32 + ") NOT NULL DEFAULT \'\', " +
	                                                             IDENTITY_IDENTITY + " VARCHAR(" + 32 + ") NOT NULL UNIQUE, " +
	                                                             IDENTITY_USER_ID + " INT NOT NULL, " +
	                                                             "FOREIGN KEY (" + IDENTITY_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
	                                                             ")";
	/**
	 * Oracle stores an empty string as NULL, so the fingerprint here is nullable with no default.
	 * A NOT NULL DEFAULT '' column as in the other variants would reject rows that omit it. Oracle
	 * has no ON UPDATE action for foreign keys, so only ON DELETE CASCADE is given.
	 */
	public static final String SQL_CREATE_TABLE_IDENTITY_ORACLE10G = "CREATE TABLE " + IDENTITY + " (" +
	                                                                 IDENTITY_FINGERPRINT + " VARCHAR(" + 32 + "), " +
	                                                                 IDENTITY_IDENTITY + " VARCHAR(" + 32 + ") UNIQUE NOT NULL, " +
	                                                                 IDENTITY_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE" +
	                                                                 ")";
	
	// Membership table
	public static final String SQL_CREATE_TABLE_MEMBERSHIP = "CREATE TABLE " + MEMBERSHIP + " (" +
	                                                         MEMBERSHIP_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
	                                                         MEMBERSHIP_GROUP_ID + " INT NOT NULL, " +
	                                                         "CONSTRAINT " + MEMBERSHIP_MEMBERSHIP_PK + " PRIMARY KEY (" + MEMBERSHIP_USER_ID + ", " + MEMBERSHIP_GROUP_ID + ")" + 
	                                                         ")";

	/**
	 * The INDEX here is not unique and there is no primary key. Unlike the other membership
	 * variants, the database itself does not reject a repeated (user, group) pair. The group id
	 * has no foreign key in any variant.
	 */
	public static final String SQL_CREATE_TABLE_MEMBERSHIP_MYSQL = "CREATE TABLE " + MEMBERSHIP + " (" +
	                                                               MEMBERSHIP_USER_ID + " INT NOT NULL, " +
	                                                               MEMBERSHIP_GROUP_ID + " INT NOT NULL, " +
	                                                               "INDEX (" + MEMBERSHIP_USER_ID + ", " + MEMBERSHIP_GROUP_ID + "), " +
	                                                               "FOREIGN KEY (" + MEMBERSHIP_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
	                                                               ")";

	/**
	 * Same table as the membership default but without ON UPDATE RESTRICT, for dialects that
	 * reject that clause. The composite primary key still makes each (user, group) pair unique.
	 */
	public static final String SQL_CREATE_TABLE_MEMBERSHIP_NO_RESTRICT = "CREATE TABLE " + MEMBERSHIP + " (" +
	                                                                     MEMBERSHIP_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
	                                                                     MEMBERSHIP_GROUP_ID + " INT NOT NULL, " +
	                                                                     "CONSTRAINT " + MEMBERSHIP_MEMBERSHIP_PK + " PRIMARY KEY (" + MEMBERSHIP_USER_ID + ", " + MEMBERSHIP_GROUP_ID + ")" + 
	                                                                     ")";
	
	// Oath Tokens Table
	public static final String SQL_CREATE_TABLE_OATH_TOKENS_MYSQL = "CREATE TABLE " + OATH_TOKENS + "("
	                                                                + OATH_TOKEN_ID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
	                                                                + OATH_TOKEN_SERIAL + " VARCHAR(" + 64 + ") NOT NULL UNIQUE, "
	                                                                + OATH_USER_ID + " INT REFERENCES " + USERS + " (" + USERS_USER_ID + "), "
	                                                                + OATH_TOKEN_SEED + " VARCHAR(" + 255 + ") NOT NULL UNIQUE, "
	                                                                + OATH_EVENT_COUNT + " INT NOT NULL, "
	                                                                + OATH_TOKEN_TYPE + " VARCHAR(" + 16 + "), "
	                                                                + OATH_TOKEN_IMPORT_DATE + " TIMESTAMP, "
	                                                                + OATH_TOKEN_ALLOC_DATE + " TIMESTAMP NULL"
	                                                                + ")";
	/**
	 * GENERATED ALWAYS AS IDENTITY lets the database assign every id and rejects an explicit one
	 * on insert. Only this variant makes the import date NOT NULL and fills it with the current
	 * time when omitted. Serial and seed are both unique, so importing a repeated serial or seed
	 * fails. The user id is nullable, which leaves a token unallocated. With no ON DELETE action,
	 * deleting a user who still holds a token is refused.
	 */
	public static final String SQL_CREATE_TABLE_OATH_TOKENS_INTERNAL = "CREATE TABLE " + OATH_TOKENS + "("
	                                                                   + OATH_TOKEN_ID + " INT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY, "
	                                                                   + OATH_TOKEN_SERIAL + " VARCHAR(" + 64 + ") NOT NULL UNIQUE, "
	                                                                   + OATH_USER_ID + " INT REFERENCES " + USERS + " (" + USERS_USER_ID + "), "
	                                                                   + OATH_TOKEN_SEED + " VARCHAR(" + 255 + ") NOT NULL UNIQUE, "
	                                                                   + OATH_EVENT_COUNT + " INT NOT NULL, "
	                                                                   + OATH_TOKEN_TYPE + " VARCHAR(" + 16 + "), "
	                                                                   + OATH_TOKEN_IMPORT_DATE + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, "
	                                                                   + OATH_TOKEN_ALLOC_DATE + " TIMESTAMP"
	                                                                   + ")";
	/**
	 * SQL Server's TIMESTAMP type is a row-version counter, not a date, so both date columns use
	 * DATETIME here. IDENTITY(1,1) starts at 1 and steps by 1, so the first three imported tokens
	 * get ids 1, 2 and 3, and inserts must not supply the id.
	 */
	public static final String SQL_CREATE_TABLE_OATH_TOKENS_MSSQL = "CREATE TABLE " + OATH_TOKENS + "("
	                                                                + OATH_TOKEN_ID + " INT NOT NULL IDENTITY(1,1) PRIMARY KEY CLUSTERED, "
	                                                                + OATH_TOKEN_SERIAL + " VARCHAR(" + 64 + ") NOT NULL UNIQUE, "
	                                                                + OATH_USER_ID + " INT REFERENCES " + USERS + " (" + USERS_USER_ID + "), "
	                                                                + OATH_TOKEN_SEED + " VARCHAR(" + 255 + ") NOT NULL UNIQUE, "
	                                                                + OATH_EVENT_COUNT + " INT NOT NULL, "
	                                                                + OATH_TOKEN_TYPE + " VARCHAR(" + 16 + "), "
	                                                                + OATH_TOKEN_IMPORT_DATE + " DATETIME, "
	                                                                + OATH_TOKEN_ALLOC_DATE + " DATETIME NULL"
	                                                                + ")";

	/**
	 * No id is generated here, so every insert must supply a unique token id itself. The event
	 * count is nullable in this variant only.
	 */
	public static final String SQL_CREATE_TABLE_OATH_TOKENS_ORACLE = "CREATE TABLE " + OATH_TOKENS + "("
	                                                                 + OATH_TOKEN_ID + " INT NOT NULL PRIMARY KEY, "
	                                                                 + OATH_TOKEN_SERIAL + " VARCHAR(" + 64 + ") NOT NULL UNIQUE, "
	                                                                 + OATH_USER_ID + " INT REFERENCES " + USERS + " (" + USERS_USER_ID + "), "                        
	                                                                 + OATH_TOKEN_SEED + " VARCHAR(" + 255 + ") NOT NULL UNIQUE, "
	                                                                 + OATH_EVENT_COUNT + " INT, "
	                                                                 + OATH_TOKEN_TYPE + " VARCHAR(" + 16 + "), "
	                                                                 + OATH_TOKEN_IMPORT_DATE + " TIMESTAMP, "
	                                                                 + OATH_TOKEN_ALLOC_DATE + " TIMESTAMP NULL"
	                                                                 + ")";
	
	/**
	 * AFTER is MySQL column-placement syntax, so this statement suits only a MySQL tokens table.
	 * It adds the type column to a table created without it. Running it when the column already
	 * exists fails.
	 */
	public static final String SQL_ADD_TOKEN_TYPE_COLUMN = "ALTER TABLE " + OATH_TOKENS
	                                                       + " ADD "
	                                                       + OATH_TOKEN_TYPE + " VARCHAR(" + 16 + ") "
	                                                       +"AFTER " + OATH_EVENT_COUNT 
	                                                       + ";";
	
	// Password Cache table
	public static final String SQL_CREATE_TABLE_PASSWORD_CACHE = "CREATE TABLE " + PASSWORD_CACHE + "(" +
	                                                             PASSWORD_CACHE_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
	                                                             PASSWORD_CACHE_AGENT_ID + " VARCHAR(" + 128 + "), " +
	                                                             PASSWORD_CACHE_PASSWORD + " VARCHAR(" + 128 + ")" +
	                                                             ")";
	/**
	 * Oracle accepts no ON UPDATE action, so only the cascade on delete is kept. The password
	 * cache has no primary key in any variant, so one user may hold several rows, even for the
	 * same agent id.
	 */
	public static final String SQL_CREATE_TABLE_PASSWORD_CACHE_ORACLE = "CREATE TABLE " + PASSWORD_CACHE + "(" +
	                                                                     PASSWORD_CACHE_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
	                                                                     PASSWORD_CACHE_AGENT_ID + " VARCHAR(" + 128 + "), " +
	                                                                     PASSWORD_CACHE_PASSWORD + " VARCHAR(" + 128 + ")" +
	                                                                     ")";
	
	/**
	 * Text identical to the Oracle variant, kept under its own name for dialects that reject ON
	 * UPDATE RESTRICT.
	 */
	public static final String SQL_CREATE_TABLE_PASSWORD_CACHE_NO_RESTRICT = "CREATE TABLE " + PASSWORD_CACHE + "(" +
                                                                             PASSWORD_CACHE_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
                                                                             PASSWORD_CACHE_AGENT_ID + " VARCHAR(" + 128 + "), " +
                                                                             PASSWORD_CACHE_PASSWORD + " VARCHAR(" + 128 + ")" +
                                                                             ")";
	
	// Policy Flags table
	public static final String SQL_CREATE_TABLE_POLICY_FLAGS = "CREATE TABLE " + POLICY_FLAGS + " (" +
	                                                           POLICY_FLAGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
	                                                           POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, " +
	                                                           POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, " +
	                                                           "CONSTRAINT " + POLICY_FLAGS_POLICY_FLAGS_PK + " PRIMARY KEY (" + POLICY_FLAGS_USER_ID + ", " + POLICY_FLAGS_TYPE + ")" + 
	                                                           ")";

	/**
	 * As with membership, the MySQL form uses a non-unique INDEX rather than a primary key, so a
	 * second flag of the same type for one user is not rejected. The table-level FOREIGN KEY is
	 * needed because MySQL ignores an inline REFERENCES.
	 */
	public static final String SQL_CREATE_TABLE_POLICY_FLAGS_MYSQL = "CREATE TABLE " + POLICY_FLAGS + " (" +
	                                                                 POLICY_FLAGS_USER_ID + " INT NOT NULL, " +
	                                                                 POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, " +
	                                                                 POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, " +
	                                                                 "INDEX (" + POLICY_FLAGS_USER_ID + ", " + POLICY_FLAGS_TYPE + "), " +
	                                                                 "FOREIGN KEY (" + POLICY_FLAGS_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
	                                                                 ")";

	/**
	 * Policy flags without ON UPDATE RESTRICT for dialects that reject it. The primary key still
	 * allows at most one value per user and flag type.
	 */
	public static final String SQL_CREATE_TABLE_POLICY_FLAGS_NO_RESTRICT = "CREATE TABLE " + POLICY_FLAGS + " (" +
                                                                           POLICY_FLAGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
                                                                           POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, " +
                                                                           POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, " +
                                                                           "CONSTRAINT " + POLICY_FLAGS_POLICY_FLAGS_PK + " PRIMARY KEY (" + POLICY_FLAGS_USER_ID + ", " + POLICY_FLAGS_TYPE + ")" + 
                                                                           ")";
	
	// Servers table
	public static final String SQL_CREATE_TABLE_SERVERS = "CREATE TABLE " + SERVERS + " (" +
	                                                      SERVERS_SERVER_ID + " SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
	                                                      SERVERS_SERVER_NAME + " VARCHAR(" + 32 + ") NOT NULL UNIQUE" +
	                                                      ")";
	/**
	 * The server id is SMALLINT, so generated ids stop at 32767.
	 */
	public static final String SQL_CREATE_TABLE_SERVERS_INTERNAL = "CREATE TABLE " + SERVERS + " (" +
	                                                               SERVERS_SERVER_ID + " SMALLINT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY, " +
	                                                               SERVERS_SERVER_NAME + " VARCHAR(" + 32 + ") NOT NULL UNIQUE" +
	                                                               ")";
	/**
	 * IDENTITY(1,1) numbers servers from 1 upward. CLUSTERED orders the table's storage by that
	 * id.
	 */
	public static final String SQL_CREATE_TABLE_SERVERS_MSSQL = "CREATE TABLE " + SERVERS + " (" +
                                                                SERVERS_SERVER_ID + " SMALLINT IDENTITY(1,1) NOT NULL PRIMARY KEY CLUSTERED, " +
                                                                SERVERS_SERVER_NAME + " VARCHAR(" + 32 + ") NOT NULL UNIQUE" +
                                                                ")";
	/**
	 * Text identical to SQL_CREATE_TABLE_SERVERS.
	 */
	public static final String SQL_CREATE_TABLE_SERVERS_MYSQL = "CREATE TABLE " + SERVERS + " (" +
	                                                             SERVERS_SERVER_ID + " SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
	                                                             SERVERS_SERVER_NAME + " VARCHAR(" + 32 + ") NOT NULL UNIQUE" +
	                                                             ")";

	/**
	 * No id is generated here, so inserts must supply the server id.
	 */
	public static final String SQL_CREATE_TABLE_SERVERS_ORACLE10G = "CREATE TABLE " + SERVERS + " (" +
	                                                                SERVERS_SERVER_ID + " SMALLINT NOT NULL PRIMARY KEY, " +
	                                                                SERVERS_SERVER_NAME + " VARCHAR(" + 32 + ") NOT NULL UNIQUE" +
	                                                                ")";
	
	// Token Strings table
	public static final String SQL_CREATE_TABLE_TOKEN_STRINGS = "CREATE TABLE " + TOKEN_STRINGS + " (" +
	                                                            TOKEN_STRINGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
	                                                            TOKEN_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
	                                                            TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, " +
	                                                            "CONSTRAINT " + TOKEN_STRINGS_TOKEN_STRINGS_PK + " PRIMARY KEY (" + TOKEN_STRINGS_USER_ID + ", " + TOKEN_STRINGS_NDEX + ")" + 
	                                                            ")";

}
