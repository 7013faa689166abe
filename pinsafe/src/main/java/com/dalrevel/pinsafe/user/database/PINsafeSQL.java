package com.dalrevel.pinsafe.user.database;

import com.dalrevel.pinsafe.user.Activity;
import com.dalrevel.pinsafe.user.PINsafeUser;

/**
 *
 * Class containing static sql strings for the supported databases, plus a few
 * static ints for column string lengths.
 *
 */
public class PINsafeSQL {

    /** Alert transport id string length. */
    final public static int LEN_ALERT_TRANSPORT_ID = 32;
    /** Alert destination string length. */
    final public static int LEN_ALERT_DESTINATION = 128;

    /** Audit address string length. */
    final public static int LEN_AUDIT_ADDRESS = 15;
    /** Audit detail string length. */
    final public static int LEN_AUDIT_DETAIL = 128;

    /** Server name string length. */
    final public static int LEN_SERVERS_SERVER_NAME = 32;

    /** Token string string length. */
    final public static int LEN_TOKEN_STRINGS_STRING = 10;

    /** Trans string string length. */
    final public static int LEN_TRANS_STRINGS_STRING = 10;

    /** Transport transport id string length. */
    final public static int LEN_TRANSPORT_TRANSPORT_ID = 32;
    /** Transport destination string length. */
    final public static int LEN_TRANSPORT_DESTINATION = 128;

    /** User group group name string length. */
    final public static int LEN_USER_GROUP_GROUP_NAME = 512;

    /** Users credentials string length. */
    final public static int LEN_USERS_CREDENTIALS = 256;
    /** Users user name string length. */
    final public static int LEN_USERS_USER_NAME = 128;
    /** Users low user name string length. */
    final public static int LEN_USERS_LOW_USER_NAME = 128;
    /** Users repository name string length. */
    final public static int LEN_USERS_REPOS_NAME = 512;

    /** String _SQL_AND. */
    final public static String _SQL_AND = " AND ";
    /** String _SQL_OR. */
    final public static String _SQL_OR = " OR ";
    /** String _SQL_WHERE. */
    final public static String _SQL_WHERE = " WHERE ";
    /** String _SQL_ORDER_BY_LOW_USER_NAME. */
    final public static String _SQL_ORDER_BY_LOW_USER_NAME = " ORDER BY U." + AbstractStorage.USERS_LOW_USER_NAME;
    /** String _SQL_POLICY_FLAGS_TABLE_AS_P. */
    final public static String _SQL_POLICY_FLAGS_TABLE_AS_P = ", " + AbstractStorage.POLICY_FLAGS + " P";
    /** String _SQL_QRY_LIMIT. */
    final public static String _SQL_QRY_LIMIT = " LIMIT ?";
    /** String _SQL_QRY_LIMIT_2. */
    final public static String _SQL_QRY_LIMIT_2 = " LIMIT ?, ?";
    /** String _SQL_QRY_ROWNUM. */
    final public static String _SQL_QRY_ROWNUM = ") WHERE ROWNUM <= ?";
    /** String _SQL_QRY_POLICY_FLAG_TYPE. */
    final public static String _SQL_QRY_POLICY_FLAG_TYPE = "P." + AbstractStorage.POLICY_FLAGS_TYPE + "=?";
    /** String _SQL_QRY_POLICY_FLAG_SET. */
    final public static String _SQL_QRY_POLICY_FLAG_SET =
            PINsafeSQL._SQL_QRY_POLICY_FLAG_TYPE + PINsafeSQL._SQL_AND + "P." + AbstractStorage.POLICY_FLAGS_VALUE + "=1";
    /** String _SQL_QRY_LOCK_COUNT. */
    final public static String _SQL_QRY_LOCK_COUNT = "U." + AbstractStorage.USERS_LOCK_COUNT + ">=?";
    /** String _SQL_QRY_POLICY_FLAG_SET_WITH_LOCK_COUNT. */
    final public static String _SQL_QRY_POLICY_FLAG_SET_WITH_LOCK_COUNT =
            "((" + PINsafeSQL._SQL_QRY_POLICY_FLAG_SET + ")" + PINsafeSQL._SQL_OR +
            "(" + PINsafeSQL._SQL_QRY_LOCK_COUNT + "))";
    /** String _SQL_QRY_USER_NAME_LIKE. */
    final public static String _SQL_QRY_USER_NAME_LIKE = "U." + AbstractStorage.USERS_USER_NAME + " LIKE ?";
    /** String _SQL_QRY_USERS_SERVER_ID. */
    final public static String _SQL_QRY_USERS_SERVER_ID = "U." + AbstractStorage.USERS_SERVER_ID + "=?";
    /** String _SQL_JOIN_USERS_POLICY_FLAGS. */
    final public static String _SQL_JOIN_USERS_POLICY_FLAGS =
            "U." + AbstractStorage.USERS_USER_ID + "=" +
            "P." + AbstractStorage.POLICY_FLAGS_USER_ID;

    /** String SQL_CREATE_TABLE_ACTIVITY. */
    final public static String SQL_CREATE_TABLE_ACTIVITY =
            "CREATE TABLE " + AbstractStorage.ACTIVITY + " (" +
            AbstractStorage.ACTIVITY_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            AbstractStorage.ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
            AbstractStorage.ACTIVITY_TIME + " TIMESTAMP NOT NULL, " +
            "CONSTRAINT " + AbstractStorage.ACTIVITY_ACTIVITY_PK + " PRIMARY KEY (" +
            AbstractStorage.ACTIVITY_USER_ID + ", " +
            AbstractStorage.ACTIVITY_ACTIVITY + ")" +
            ")";
    /** String SQL_CREATE_TABLE_ACTIVITY_MYSQL. */
    final public static String SQL_CREATE_TABLE_ACTIVITY_MYSQL =
            "CREATE TABLE " + AbstractStorage.ACTIVITY + " (" +
            AbstractStorage.ACTIVITY_USER_ID + " INT NOT NULL, " +
            AbstractStorage.ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
            AbstractStorage.ACTIVITY_TIME + " TIMESTAMP NOT NULL, " +
            "INDEX (" +
            AbstractStorage.ACTIVITY_USER_ID + ", " +
            AbstractStorage.ACTIVITY_ACTIVITY + "), " +
            "FOREIGN KEY (" +
            AbstractStorage.ACTIVITY_USER_ID + ") REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID +
            ") ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";
    /** String SQL_CREATE_TABLE_ACTIVITY_ORACLE10G. */
    final public static String SQL_CREATE_TABLE_ACTIVITY_ORACLE10G =
            "CREATE TABLE " + AbstractStorage.ACTIVITY + " (" +
            AbstractStorage.ACTIVITY_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE, " +
            AbstractStorage.ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
            AbstractStorage.ACTIVITY_TIME + " TIMESTAMP NOT NULL, " +
            "CONSTRAINT " + AbstractStorage.ACTIVITY_ACTIVITY_PK + " PRIMARY KEY (" +
            AbstractStorage.ACTIVITY_USER_ID + ", " +
            AbstractStorage.ACTIVITY_ACTIVITY + ")" +
            ")";
    /** String SQL_CREATE_TABLE_ACTIVITY_MSSQL. */
    final public static String SQL_CREATE_TABLE_ACTIVITY_MSSQL =
            "CREATE TABLE " + AbstractStorage.ACTIVITY + " (" +
            AbstractStorage.ACTIVITY_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE, " +
            AbstractStorage.ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
            AbstractStorage.ACTIVITY_TIME + " DATETIME NOT NULL, " +
            "CONSTRAINT " + AbstractStorage.ACTIVITY_ACTIVITY_PK + " PRIMARY KEY (" +
            AbstractStorage.ACTIVITY_USER_ID + ", " +
            AbstractStorage.ACTIVITY_ACTIVITY + ")" +
            ")";

    /** String SQL_CREATE_TABLE_ALERT. */
    final public static String SQL_CREATE_TABLE_ALERT =
            "CREATE TABLE " + AbstractStorage.ALERT + " (" +
            AbstractStorage.ALERT_USER_ID + " INT NOT NULL PRIMARY KEY REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            AbstractStorage.ALERT_TRANSPORT_ID + " VARCHAR(" + PINsafeSQL.LEN_ALERT_TRANSPORT_ID + ") NOT NULL, " +
            AbstractStorage.ALERT_DESTINATION + " VARCHAR(" + PINsafeSQL.LEN_ALERT_DESTINATION + ") NOT NULL" +
            ")";
    /** String SQL_CREATE_TABLE_ALERT_MYSQL. */
    final public static String SQL_CREATE_TABLE_ALERT_MYSQL =
            "CREATE TABLE " + AbstractStorage.ALERT + " (" +
            AbstractStorage.ALERT_USER_ID + " INT NOT NULL, " +
            AbstractStorage.ALERT_TRANSPORT_ID + " VARCHAR(" + PINsafeSQL.LEN_ALERT_TRANSPORT_ID + ") NOT NULL, " +
            AbstractStorage.ALERT_DESTINATION + " VARCHAR(" + PINsafeSQL.LEN_ALERT_DESTINATION + ") NOT NULL, " +
            "INDEX (" +
            AbstractStorage.ALERT_USER_ID + "), " +
            "FOREIGN KEY (" + AbstractStorage.ALERT_USER_ID + ") REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") " +
            "ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";
    /** String SQL_CREATE_TABLE_ALERT_NO_RESTRICT. */
    final public static String SQL_CREATE_TABLE_ALERT_NO_RESTRICT =
            "CREATE TABLE " + AbstractStorage.ALERT + " (" +
            AbstractStorage.ALERT_USER_ID + " INT NOT NULL PRIMARY KEY REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE, " +
            AbstractStorage.ALERT_TRANSPORT_ID + " VARCHAR(" + PINsafeSQL.LEN_ALERT_TRANSPORT_ID + ") NOT NULL, " +
            AbstractStorage.ALERT_DESTINATION + " VARCHAR(" + PINsafeSQL.LEN_ALERT_DESTINATION + ") NOT NULL" +
            ")";
    /** SQL to alter the USERS table to include a server id column. */
    final public static String SQL_ALTER_TABLE_USERS_ADD_SERVER_ID_MYSQL =
            "ALTER TABLE " + AbstractStorage.USERS + " " +
            "ADD COLUMN " + AbstractStorage.USERS_SERVER_ID + " INTEGER NOT NULL REFERENCES " +
            AbstractStorage.SERVERS + " (" + AbstractStorage.SERVERS_SERVER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT";

    /** String SQL_CREATE_TABLE_AUDIT. */
    final public static String SQL_CREATE_TABLE_AUDIT =
            "CREATE TABLE " + AbstractStorage.AUDIT + " (" +
            AbstractStorage.AUDIT_ACTIVITY + " SMALLINT NOT NULL, " +
            AbstractStorage.AUDIT_ADDRESS + " VARCHAR(" + PINsafeSQL.LEN_AUDIT_ADDRESS + ") NOT NULL DEFAULT '?', " +
            AbstractStorage.AUDIT_DETAIL + " VARCHAR(" + PINsafeSQL.LEN_AUDIT_DETAIL + ") NOT NULL DEFAULT '?', " +
            AbstractStorage.AUDIT_REPOSITORY_NAME + " VARCHAR(" + 32 + ") NOT NULL DEFAULT '?', " +
            AbstractStorage.AUDIT_TIME + " TIMESTAMP NOT NULL, " +
            AbstractStorage.AUDIT_USER_ID + " INT NOT NULL, " +
            AbstractStorage.AUDIT_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_USER_NAME + ") NOT NULL" +
            ")";
    /** String SQL_CREATE_TABLE_AUDIT_MSSQL. */
    final public static String SQL_CREATE_TABLE_AUDIT_MSSQL =
            "CREATE TABLE " + AbstractStorage.AUDIT + " (" +
            AbstractStorage.AUDIT_ACTIVITY + " SMALLINT NOT NULL, " +
            AbstractStorage.AUDIT_ADDRESS + " VARCHAR(" + PINsafeSQL.LEN_AUDIT_ADDRESS + ") NOT NULL DEFAULT '?', " +
            AbstractStorage.AUDIT_DETAIL + " VARCHAR(" + PINsafeSQL.LEN_AUDIT_DETAIL + ") NOT NULL DEFAULT '?', " +
            AbstractStorage.AUDIT_REPOSITORY_NAME + " VARCHAR(" + 32 + ") NOT NULL DEFAULT '?', " +
            AbstractStorage.AUDIT_TIME + " DATETIME NOT NULL, " +
            AbstractStorage.AUDIT_USER_ID + " INT NOT NULL, " +
            AbstractStorage.AUDIT_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_USER_NAME + ") NOT NULL" +
            ")";
    /** String SQL_CREATE_TABLE_AUDIT_ORACLE10G. */
    final public static String SQL_CREATE_TABLE_AUDIT_ORACLE10G =
            "CREATE TABLE " + AbstractStorage.AUDIT + " (" +
            AbstractStorage.AUDIT_ACTIVITY + " SMALLINT NOT NULL, " +
            AbstractStorage.AUDIT_ADDRESS + " VARCHAR(" + PINsafeSQL.LEN_AUDIT_ADDRESS + ") DEFAULT '?' NOT NULL, " +
            AbstractStorage.AUDIT_DETAIL + " VARCHAR(" + PINsafeSQL.LEN_AUDIT_DETAIL + ") DEFAULT '?' NOT NULL, " +
            AbstractStorage.AUDIT_REPOSITORY_NAME + " VARCHAR(" + 32 + ") DEFAULT '?' NOT NULL, " +
            AbstractStorage.AUDIT_TIME + " TIMESTAMP NOT NULL, " +
            AbstractStorage.AUDIT_USER_ID + " INT NOT NULL, " +
            AbstractStorage.AUDIT_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_USER_NAME + ") NOT NULL" +
            ")";

    /** String SQL_CREATE_TABLE_MEMBERSHIP. */
    final public static String SQL_CREATE_TABLE_MEMBERSHIP =
            "CREATE TABLE " + AbstractStorage.MEMBERSHIP + " (" +
            AbstractStorage.MEMBERSHIP_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            AbstractStorage.MEMBERSHIP_GROUP_ID + " INT NOT NULL, " +
            "CONSTRAINT " + AbstractStorage.MEMBERSHIP_MEMBERSHIP_PK + " PRIMARY KEY (" +
            AbstractStorage.MEMBERSHIP_USER_ID + ", " +
            AbstractStorage.MEMBERSHIP_GROUP_ID + ")" +
            ")";
    /** String SQL_CREATE_TABLE_MEMBERSHIP_MYSQL. */
    final public static String SQL_CREATE_TABLE_MEMBERSHIP_MYSQL =
            "CREATE TABLE " + AbstractStorage.MEMBERSHIP + " (" +
            AbstractStorage.MEMBERSHIP_USER_ID + " INT NOT NULL, " +
            AbstractStorage.MEMBERSHIP_GROUP_ID + " INT NOT NULL, " +
            "INDEX (" +
            AbstractStorage.MEMBERSHIP_USER_ID + ", " +
            AbstractStorage.MEMBERSHIP_GROUP_ID + "), " +
            "FOREIGN KEY (" +
            AbstractStorage.MEMBERSHIP_USER_ID + ") REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID +
            ") ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";
    /** String SQL_CREATE_TABLE_MEMBERSHIP_NO_RESTRICT. */
    final public static String SQL_CREATE_TABLE_MEMBERSHIP_NO_RESTRICT =
            "CREATE TABLE " + AbstractStorage.MEMBERSHIP + " (" +
            AbstractStorage.MEMBERSHIP_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE, " +
            AbstractStorage.MEMBERSHIP_GROUP_ID + " INT NOT NULL, " +
            "CONSTRAINT " + AbstractStorage.MEMBERSHIP_MEMBERSHIP_PK + " PRIMARY KEY (" +
            AbstractStorage.MEMBERSHIP_USER_ID + ", " +
            AbstractStorage.MEMBERSHIP_GROUP_ID + ")" +
            ")";

    /** String SQL_CREATE_TABLE_POLICY_FLAGS. */
    final public static String SQL_CREATE_TABLE_POLICY_FLAGS =
            "CREATE TABLE " + AbstractStorage.POLICY_FLAGS + " (" +
            AbstractStorage.POLICY_FLAGS_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            AbstractStorage.POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, " +
            AbstractStorage.POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + AbstractStorage.POLICY_FLAGS_POLICY_FLAGS_PK + " PRIMARY KEY (" +
            AbstractStorage.POLICY_FLAGS_USER_ID + ", " +
            AbstractStorage.POLICY_FLAGS_TYPE + ")" +
            ")";
    /** String SQL_CREATE_TABLE_POLICY_FLAGS_MYSQL. */
    final public static String SQL_CREATE_TABLE_POLICY_FLAGS_MYSQL =
            "CREATE TABLE " + AbstractStorage.POLICY_FLAGS + " (" +
            AbstractStorage.POLICY_FLAGS_USER_ID + " INT NOT NULL, " +
            AbstractStorage.POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, " +
            AbstractStorage.POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, " +
            "INDEX (" +
            AbstractStorage.POLICY_FLAGS_USER_ID + ", " +
            AbstractStorage.POLICY_FLAGS_TYPE + "), " +
            "FOREIGN KEY (" +
            AbstractStorage.POLICY_FLAGS_USER_ID + ") REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID +
            ") ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";
    /** String SQL_CREATE_TABLE_POLICY_FLAGS_NO_RESTRICT. */
    final public static String SQL_CREATE_TABLE_POLICY_FLAGS_NO_RESTRICT =
            "CREATE TABLE " + AbstractStorage.POLICY_FLAGS + " (" +
            AbstractStorage.POLICY_FLAGS_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE, " +
            AbstractStorage.POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, " +
            AbstractStorage.POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + AbstractStorage.POLICY_FLAGS_POLICY_FLAGS_PK + " PRIMARY KEY (" +
            AbstractStorage.POLICY_FLAGS_USER_ID + ", " +
            AbstractStorage.POLICY_FLAGS_TYPE + ")" +
            ")";

    /** String SQL_CREATE_TABLE_SERVERS. */
    final public static String SQL_CREATE_TABLE_SERVERS =
            "CREATE TABLE " + AbstractStorage.SERVERS + " (" +
            AbstractStorage.SERVERS_SERVER_ID + " SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
            AbstractStorage.SERVERS_SERVER_NAME + " VARCHAR(" + PINsafeSQL.LEN_SERVERS_SERVER_NAME + ") NOT NULL UNIQUE" +
            ")";
    /** String SQL_CREATE_TABLE_SERVERS_INTERNAL. */
    final public static String SQL_CREATE_TABLE_SERVERS_INTERNAL =
            "CREATE TABLE " + AbstractStorage.SERVERS + " (" +
            AbstractStorage.SERVERS_SERVER_ID + " SMALLINT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY, " +
            AbstractStorage.SERVERS_SERVER_NAME + " VARCHAR(" + PINsafeSQL.LEN_SERVERS_SERVER_NAME + ") NOT NULL UNIQUE" +
            ")";
    /** String SQL_CREATE_TABLE_SERVERS_MYSQL. */
    final public static String SQL_CREATE_TABLE_SERVERS_MYSQL =
            "CREATE TABLE " + AbstractStorage.SERVERS + " (" +
            AbstractStorage.SERVERS_SERVER_ID + " SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
            AbstractStorage.SERVERS_SERVER_NAME + " VARCHAR(" + PINsafeSQL.LEN_SERVERS_SERVER_NAME + ") NOT NULL UNIQUE" +
            ")";
    /** String SQL_CREATE_TABLE_SERVERS_ORACLE10G. */
    final public static String SQL_CREATE_TABLE_SERVERS_ORACLE10G =
            "CREATE TABLE " + AbstractStorage.SERVERS + " (" +
            AbstractStorage.SERVERS_SERVER_ID + " SMALLINT NOT NULL PRIMARY KEY, " +
            AbstractStorage.SERVERS_SERVER_NAME + " VARCHAR(" + PINsafeSQL.LEN_SERVERS_SERVER_NAME + ") NOT NULL UNIQUE" +
            ")";
    /** String SQL_CREATE_TABLE_SERVERS_MSSQL. */
    final public static String SQL_CREATE_TABLE_SERVERS_MSSQL =
            "CREATE TABLE " + AbstractStorage.SERVERS + " (" +
            AbstractStorage.SERVERS_SERVER_ID + " SMALLINT IDENTITY(1,1) NOT NULL PRIMARY KEY CLUSTERED, " +
            AbstractStorage.SERVERS_SERVER_NAME + " VARCHAR(" + PINsafeSQL.LEN_SERVERS_SERVER_NAME + ") NOT NULL UNIQUE" +
            ")";
    /** String SQL_CREATE_TABLE_SERVERS_POSTGRESQL74. */
    final public static String SQL_CREATE_TABLE_SERVERS_POSTGRESQL74 =
            "CREATE TABLE " + AbstractStorage.SERVERS + " (" +
            AbstractStorage.SERVERS_SERVER_ID + " SMALLINT NOT NULL PRIMARY KEY DEFAULT NEXTVAL('" + AbstractStorage.SEQUENCE + "'), " +
            AbstractStorage.SERVERS_SERVER_NAME + " VARCHAR(" + PINsafeSQL.LEN_SERVERS_SERVER_NAME + ") NOT NULL UNIQUE" +
            ")";

    /** String SQL_CREATE_TABLE_TOKEN_STRINGS. */
    final public static String SQL_CREATE_TABLE_TOKEN_STRINGS =
            "CREATE TABLE " + AbstractStorage.TOKEN_STRINGS + " (" +
            AbstractStorage.TOKEN_STRINGS_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            AbstractStorage.TOKEN_STRINGS_STRING + " CHAR(" + PINsafeSQL.LEN_TOKEN_STRINGS_STRING + ") NOT NULL, " +
            AbstractStorage.TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + AbstractStorage.TOKEN_STRINGS_TOKEN_STRINGS_PK + " PRIMARY KEY (" +
            AbstractStorage.TOKEN_STRINGS_USER_ID + ", " +
            AbstractStorage.TOKEN_STRINGS_NDEX + ")" +
            ")";
    /** String SQL_CREATE_TABLE_TOKEN_STRINGS_MYSQL. */
    final public static String SQL_CREATE_TABLE_TOKEN_STRINGS_MYSQL =
            "CREATE TABLE " + AbstractStorage.TOKEN_STRINGS + " (" +
            AbstractStorage.TOKEN_STRINGS_USER_ID + " INT NOT NULL, " +
            AbstractStorage.TOKEN_STRINGS_STRING + " CHAR(" + PINsafeSQL.LEN_TOKEN_STRINGS_STRING + ") NOT NULL, " +
            AbstractStorage.TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "INDEX (" +
            AbstractStorage.TOKEN_STRINGS_USER_ID + ", " +
            AbstractStorage.TOKEN_STRINGS_NDEX + "), " +
            "FOREIGN KEY (" +
            AbstractStorage.TOKEN_STRINGS_USER_ID + ") REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID +
            ") ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";
    /** String SQL_CREATE_TABLE_TOKEN_STRINGS_NO_RESTRICT. */
    final public static String SQL_CREATE_TABLE_TOKEN_STRINGS_NO_RESTRICT =
            "CREATE TABLE " + AbstractStorage.TOKEN_STRINGS + " (" +
            AbstractStorage.TOKEN_STRINGS_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE, " +
            AbstractStorage.TOKEN_STRINGS_STRING + " CHAR(" + PINsafeSQL.LEN_TOKEN_STRINGS_STRING + ") NOT NULL, " +
            AbstractStorage.TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + AbstractStorage.TOKEN_STRINGS_TOKEN_STRINGS_PK + " PRIMARY KEY (" +
            AbstractStorage.TOKEN_STRINGS_USER_ID + ", " +
            AbstractStorage.TOKEN_STRINGS_NDEX + ")" +
            ")";

    /** String SQL_CREATE_TABLE_TRANS_STRINGS. */
    final public static String SQL_CREATE_TABLE_TRANS_STRINGS =
            "CREATE TABLE " + AbstractStorage.TRANS_STRINGS + " (" +
            AbstractStorage.TRANS_STRINGS_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            AbstractStorage.TRANS_STRINGS_STRING + " CHAR(" + PINsafeSQL.LEN_TRANS_STRINGS_STRING + ") NOT NULL, " +
            AbstractStorage.TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + AbstractStorage.TRANS_STRINGS_TRANS_STRINGS_PK + " PRIMARY KEY (" +
            AbstractStorage.TRANS_STRINGS_USER_ID + ", " +
            AbstractStorage.TRANS_STRINGS_NDEX + ")" +
            ")";
    /** String SQL_CREATE_TABLE_TRANS_STRINGS_MYSQL. */
    final public static String SQL_CREATE_TABLE_TRANS_STRINGS_MYSQL =
            "CREATE TABLE " + AbstractStorage.TRANS_STRINGS + " (" +
            AbstractStorage.TRANS_STRINGS_USER_ID + " INT NOT NULL, " +
            AbstractStorage.TRANS_STRINGS_STRING + " CHAR(" + PINsafeSQL.LEN_TRANS_STRINGS_STRING + ") NOT NULL, " +
            AbstractStorage.TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "INDEX (" +
            AbstractStorage.TRANS_STRINGS_USER_ID + ", " +
            AbstractStorage.TRANS_STRINGS_NDEX + "), " +
            "FOREIGN KEY (" +
            AbstractStorage.TRANS_STRINGS_USER_ID + ") REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID +
            ") ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";
    /** String SQL_CREATE_TABLE_TRANS_STRINGS_NO_RESTRICT. */
    final public static String SQL_CREATE_TABLE_TRANS_STRINGS_NO_RESTRICT =
            "CREATE TABLE " + AbstractStorage.TRANS_STRINGS + " (" +
            AbstractStorage.TRANS_STRINGS_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE, " +
            AbstractStorage.TRANS_STRINGS_STRING + " CHAR(" + PINsafeSQL.LEN_TRANS_STRINGS_STRING + ") NOT NULL, " +
            AbstractStorage.TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + AbstractStorage.TRANS_STRINGS_TRANS_STRINGS_PK + " PRIMARY KEY (" +
            AbstractStorage.TRANS_STRINGS_USER_ID + ", " +
            AbstractStorage.TRANS_STRINGS_NDEX + ")" +
            ")";

    /** String SQL_CREATE_TABLE_TRANSPORT. */
    final public static String SQL_CREATE_TABLE_TRANSPORT =
            "CREATE TABLE " + AbstractStorage.TRANSPORT + " (" +
            AbstractStorage.TRANSPORT_USER_ID + " INT NOT NULL PRIMARY KEY REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            AbstractStorage.TRANSPORT_TRANSPORT_ID + " VARCHAR(" + PINsafeSQL.LEN_TRANSPORT_TRANSPORT_ID + ") NOT NULL, " +
            AbstractStorage.TRANSPORT_DESTINATION + " VARCHAR(" + PINsafeSQL.LEN_TRANSPORT_DESTINATION + ") NOT NULL" +
            ")";
    /** String SQL_CREATE_TABLE_TRANSPORT_MYSQL. */
    final public static String SQL_CREATE_TABLE_TRANSPORT_MYSQL =
            "CREATE TABLE " + AbstractStorage.TRANSPORT + " (" +
            AbstractStorage.TRANSPORT_USER_ID + " INT NOT NULL, " +
            AbstractStorage.TRANSPORT_TRANSPORT_ID + " VARCHAR(" + PINsafeSQL.LEN_TRANSPORT_TRANSPORT_ID + ") NOT NULL, " +
            AbstractStorage.TRANSPORT_DESTINATION + " VARCHAR(" + PINsafeSQL.LEN_TRANSPORT_DESTINATION + ") NOT NULL, " +
            "INDEX (" +
            AbstractStorage.TRANSPORT_USER_ID + "), " +
            "FOREIGN KEY (" +
            AbstractStorage.TRANSPORT_USER_ID + ") REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID +
            ") ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";
    /** String SQL_CREATE_TABLE_TRANSPORT_NO_RESTRICT. */
    final public static String SQL_CREATE_TABLE_TRANSPORT_NO_RESTRICT =
            "CREATE TABLE " + AbstractStorage.TRANSPORT + " (" +
            AbstractStorage.TRANSPORT_USER_ID + " INT NOT NULL PRIMARY KEY REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE, " +
            AbstractStorage.TRANSPORT_TRANSPORT_ID + " VARCHAR(" + PINsafeSQL.LEN_TRANSPORT_TRANSPORT_ID + ") NOT NULL, " +
            AbstractStorage.TRANSPORT_DESTINATION + " VARCHAR(" + PINsafeSQL.LEN_TRANSPORT_DESTINATION + ") NOT NULL" +
            ")";

    /** String SQL_CREATE_TABLE_USER_GROUP. */
    final public static String SQL_CREATE_TABLE_USER_GROUP =
            "CREATE TABLE " + AbstractStorage.USER_GROUP + " (" +
            AbstractStorage.USER_GROUP_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            AbstractStorage.USER_GROUP_GROUP_NAME + " VARCHAR(" + PINsafeSQL.LEN_USER_GROUP_GROUP_NAME + ") NOT NULL" +
            ")";
    /** String SQL_CREATE_TABLE_USER_GROUP_MYSQL. */
    final public static String SQL_CREATE_TABLE_USER_GROUP_MYSQL =
            "CREATE TABLE " + AbstractStorage.USER_GROUP + " (" +
            AbstractStorage.USER_GROUP_USER_ID + " INT NOT NULL, " +
            AbstractStorage.USER_GROUP_GROUP_NAME + " VARCHAR(" + PINsafeSQL.LEN_USER_GROUP_GROUP_NAME + ") NOT NULL, " +
            "INDEX (" +
            AbstractStorage.USER_GROUP_USER_ID + "), " +
            "FOREIGN KEY (" +
            AbstractStorage.USER_GROUP_USER_ID + ") REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID +
            ") ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";
    /** String SQL_CREATE_TABLE_USER_GROUP_NO_RESTRICT. */
    final public static String SQL_CREATE_TABLE_USER_GROUP_NO_RESTRICT =
            "CREATE TABLE " + AbstractStorage.USER_GROUP + " (" +
            AbstractStorage.USER_GROUP_USER_ID + " INT NOT NULL REFERENCES " +
            AbstractStorage.USERS + " (" + AbstractStorage.USERS_USER_ID + ") ON DELETE CASCADE, " +
            AbstractStorage.USER_GROUP_GROUP_NAME + " VARCHAR(" + PINsafeSQL.LEN_USER_GROUP_GROUP_NAME + ") NOT NULL" +
            ")";

    /** String SQL_CREATE_TABLE_USERS. */
    final public static String SQL_CREATE_TABLE_USERS =
            "CREATE TABLE " + AbstractStorage.USERS + " (" +
            AbstractStorage.USERS_USER_ID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
            AbstractStorage.USERS_REPOS_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_REPOS_NAME + ") NOT NULL, " +
            AbstractStorage.USERS_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_LOW_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_LOW_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_CREDENTIALS + " VARCHAR(" + PINsafeSQL.LEN_USERS_CREDENTIALS + ") NOT NULL DEFAULT '', " +
            AbstractStorage.USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " +
            AbstractStorage.SERVERS + " (" + AbstractStorage.SERVERS_SERVER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";
    /** String SQL_CREATE_TABLE_USERS_INTERNAL. */
    final public static String SQL_CREATE_TABLE_USERS_INTERNAL =
            "CREATE TABLE " + AbstractStorage.USERS + " (" +
            AbstractStorage.USERS_USER_ID + " INT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY, " +
            AbstractStorage.USERS_REPOS_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_REPOS_NAME + ") NOT NULL, " +
            AbstractStorage.USERS_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_LOW_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_LOW_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_CREDENTIALS + " VARCHAR(" + PINsafeSQL.LEN_USERS_CREDENTIALS + ") NOT NULL DEFAULT '', " +
            AbstractStorage.USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " +
            AbstractStorage.SERVERS + " (" + AbstractStorage.SERVERS_SERVER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";
    /** String SQL_CREATE_TABLE_USERS_MYSQL. */
    final public static String SQL_CREATE_TABLE_USERS_MYSQL =
            "CREATE TABLE " + AbstractStorage.USERS + " (" +
            AbstractStorage.USERS_USER_ID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
            AbstractStorage.USERS_REPOS_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_REPOS_NAME + ") NOT NULL, " +
            AbstractStorage.USERS_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_LOW_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_LOW_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_CREDENTIALS + " VARCHAR(" + PINsafeSQL.LEN_USERS_CREDENTIALS + ") NOT NULL DEFAULT '', " +
            AbstractStorage.USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_SERVER_ID + " SMALLINT NOT NULL, " +
            "FOREIGN KEY (" + AbstractStorage.USERS_SERVER_ID + ") REFERENCES " +
            AbstractStorage.SERVERS + " (" + AbstractStorage.SERVERS_SERVER_ID +
            ") ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";
    /** String SQL_CREATE_TABLE_USERS_ORACLE10G. */
    final public static String SQL_CREATE_TABLE_USERS_ORACLE10G =
            "CREATE TABLE " + AbstractStorage.USERS + " (" +
            AbstractStorage.USERS_USER_ID + " INT NOT NULL PRIMARY KEY, " +
            AbstractStorage.USERS_REPOS_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_REPOS_NAME + ") NOT NULL, " +
            AbstractStorage.USERS_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_LOW_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_LOW_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_CREDENTIALS + " VARCHAR(" + PINsafeSQL.LEN_USERS_CREDENTIALS + ") DEFAULT '', " +
            AbstractStorage.USERS_MSG_COUNT + " INT DEFAULT 0 NOT NULL, " +
            AbstractStorage.USERS_LOCK_COUNT + " SMALLINT DEFAULT 0 NOT NULL, " +
            AbstractStorage.USERS_RESET_COUNT + " SMALLINT DEFAULT 0 NOT NULL, " +
            AbstractStorage.USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " +
            AbstractStorage.SERVERS + " (" + AbstractStorage.SERVERS_SERVER_ID + ") ON DELETE CASCADE" +
            ")";
    /** String SQL_CREATE_TABLE_USERS_MSSQL. */
    final public static String SQL_CREATE_TABLE_USERS_MSSQL =
            "CREATE TABLE " + AbstractStorage.USERS + " (" +
            AbstractStorage.USERS_USER_ID + " INT IDENTITY(1,1) NOT NULL PRIMARY KEY CLUSTERED, " +
            AbstractStorage.USERS_REPOS_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_REPOS_NAME + ") NOT NULL, " +
            AbstractStorage.USERS_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_LOW_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_LOW_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_CREDENTIALS + " VARCHAR(" + PINsafeSQL.LEN_USERS_CREDENTIALS + ") NOT NULL DEFAULT '', " +
            AbstractStorage.USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " +
            AbstractStorage.SERVERS + " (" + AbstractStorage.SERVERS_SERVER_ID + ") ON DELETE CASCADE" +
            ")";
    /** String SQL_CREATE_TABLE_USERS_POSTGRESQL74. */
    final public static String SQL_CREATE_TABLE_USERS_POSTGRESQL74 =
            "CREATE TABLE " + AbstractStorage.USERS + " (" +
            AbstractStorage.USERS_USER_ID + " INT NOT NULL PRIMARY KEY DEFAULT NEXTVAL('" + AbstractStorage.SEQUENCE + "'), " +
            AbstractStorage.USERS_REPOS_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_REPOS_NAME + ") NOT NULL, " +
            AbstractStorage.USERS_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_LOW_USER_NAME + " VARCHAR(" + PINsafeSQL.LEN_USERS_LOW_USER_NAME + ") NOT NULL UNIQUE, " +
            AbstractStorage.USERS_CREDENTIALS + " VARCHAR(" + PINsafeSQL.LEN_USERS_CREDENTIALS + ") NOT NULL DEFAULT '', " +
            AbstractStorage.USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            AbstractStorage.USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " +
            AbstractStorage.SERVERS + " (" + AbstractStorage.SERVERS_SERVER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
            ")";

    /** String SQL_CREATE_TABLE_VERSION. */
    final public static String SQL_CREATE_TABLE_VERSION =
            "CREATE TABLE " + AbstractStorage.VERSION + " (" +
            AbstractStorage.VERSION_VERSION + " SMALLINT" +
            ")";

    /** String SQL_CREATE_SEQUENCE. */
    final public static String SQL_CREATE_SEQUENCE =
            "CREATE SEQUENCE " + AbstractStorage.SEQUENCE + " INCREMENT BY 1 START WITH 1";
    /** String SQL_CREATE_INDEX_AUDIT_TIME. */
    final public static String SQL_CREATE_INDEX_AUDIT_TIME =
            "CREATE INDEX " + AbstractStorage.AUDIT_TIME_IDX + " ON " +
            AbstractStorage.AUDIT + " (" + AbstractStorage.AUDIT_TIME + ")";
    /** String SQL_CREATE_INDEX_AUDIT_USER_ID. */
    final public static String SQL_CREATE_INDEX_AUDIT_USER_ID =
            "CREATE INDEX " + AbstractStorage.AUDIT_USER_ID_IDX + " ON " +
            AbstractStorage.AUDIT + " (" + AbstractStorage.AUDIT_USER_ID + ")";
    /** String SQL_CREATE_INDEX_USER_GROUP_USER_ID. */
    final public static String SQL_CREATE_INDEX_USER_GROUP_USER_ID =
            "CREATE INDEX " + AbstractStorage.USER_GROUP_USER_IDX + " ON " +
            AbstractStorage.USER_GROUP + " (" + AbstractStorage.USER_GROUP_USER_ID + ")";

    /** String SQL_DELETE_ALERT_GIVEN_USER_ID. */
    final public static String SQL_DELETE_ALERT_GIVEN_USER_ID =
            "DELETE FROM " + AbstractStorage.ALERT + " " +
            "WHERE " + AbstractStorage.ALERT_USER_ID + " = ?";
    /** String SQL_DELETE_AUDIT_GIVEN_CUTOFF_TIME. */
    final public static String SQL_DELETE_AUDIT_GIVEN_CUTOFF_TIME =
            "DELETE FROM " + AbstractStorage.AUDIT + " " +
            "WHERE " + AbstractStorage.AUDIT_TIME + " < ?";
    /** String SQL_DELETE_MEMBERSHIP_GIVEN_USER_ID. */
    final public static String SQL_DELETE_MEMBERSHIP_GIVEN_USER_ID =
            "DELETE FROM " + AbstractStorage.MEMBERSHIP + " " +
            "WHERE " + AbstractStorage.MEMBERSHIP_USER_ID + " = ?";
    /** String SQL_DELETE_SERVERS. */
    final public static String SQL_DELETE_SERVERS =
            "DELETE FROM " + AbstractStorage.SERVERS;
    /** String SQL_DELETE_SERVERS_GIVEN_SERVER_ID. */
    final public static String SQL_DELETE_SERVERS_GIVEN_SERVER_ID =
            "DELETE FROM " + AbstractStorage.SERVERS + " " +
            "WHERE " + AbstractStorage.SERVERS_SERVER_ID + " = ?";
    /** String SQL_DELETE_TOKEN_STRINGS_GIVEN_USER_ID. */
    final public static String SQL_DELETE_TOKEN_STRINGS_GIVEN_USER_ID =
            "DELETE FROM " + AbstractStorage.TOKEN_STRINGS + " " +
            "WHERE " + AbstractStorage.TOKEN_STRINGS_USER_ID + " = ?";
    /** String SQL_DELETE_TOKEN_STRINGS_GIVEN_USER_ID_AND_INDEX. */
    final public static String SQL_DELETE_TOKEN_STRINGS_GIVEN_USER_ID_AND_INDEX =
            "DELETE FROM " + AbstractStorage.TOKEN_STRINGS + " " +
            "WHERE " + AbstractStorage.TOKEN_STRINGS_USER_ID + " = ? " +
            "AND " + AbstractStorage.TOKEN_STRINGS_NDEX + " <= ?";
    /** String SQL_DELETE_TRANS_STRINGS_GIVEN_USER_ID. */
    final public static String SQL_DELETE_TRANS_STRINGS_GIVEN_USER_ID =
            "DELETE FROM " + AbstractStorage.TRANS_STRINGS + " " +
            "WHERE " + AbstractStorage.TRANS_STRINGS_USER_ID + " = ?";
    /** String SQL_DELETE_TRANS_STRINGS_GIVEN_USER_ID_AND_INDEX. */
    final public static String SQL_DELETE_TRANS_STRINGS_GIVEN_USER_ID_AND_INDEX =
            "DELETE FROM " + AbstractStorage.TRANS_STRINGS + " " +
            "WHERE " + AbstractStorage.TRANS_STRINGS_USER_ID + " = ? " +
            "AND " + AbstractStorage.TRANS_STRINGS_NDEX + " <= ?";
    /** String SQL_DELETE_TRANSPORT_GIVEN_USER_ID. */
    final public static String SQL_DELETE_TRANSPORT_GIVEN_USER_ID =
            "DELETE FROM " + AbstractStorage.TRANSPORT + " " +
            "WHERE " + AbstractStorage.TRANSPORT_USER_ID + " = ?";
    /** String SQL_DELETE_USER_GROUP_GIVEN_USER_ID. */
    final public static String SQL_DELETE_USER_GROUP_GIVEN_USER_ID =
            "DELETE FROM " + AbstractStorage.USER_GROUP + " " +
            "WHERE " + AbstractStorage.USER_GROUP_USER_ID + " = ?";
    /** String SQL_DELETE_USERS. */
    final public static String SQL_DELETE_USERS =
            "DELETE FROM " + AbstractStorage.USERS;
    /** String SQL_DELETE_USERS_GIVEN_SERVER_ID. */
    final public static String SQL_DELETE_USERS_GIVEN_SERVER_ID =
            "DELETE FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_SERVER_ID + " = ?";
    /** String SQL_DELETE_USERS_GIVEN_USER_NAME. */
    final public static String SQL_DELETE_USERS_GIVEN_USER_NAME =
            "DELETE FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_USER_NAME + " = ?";
    /** String SQL_DELETE_USERS_GIVEN_USER_NAME_AND_SERVER_ID. */
    final public static String SQL_DELETE_USERS_GIVEN_USER_NAME_AND_SERVER_ID =
            "DELETE FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_USER_NAME + " = ?" +
            "AND " + AbstractStorage.USERS_SERVER_ID + " = ?";

    /** String SQL_DROP_TABLE_TIMESTAMPS. */
    final public static String SQL_DROP_TABLE_TIMESTAMPS =
            "DROP TABLE " + AbstractStorage.TIMESTAMPS;

    /** String SQL_INSERT_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME. */
    final public static String SQL_INSERT_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME =
            "INSERT INTO " + AbstractStorage.ACTIVITY + " (" +
            AbstractStorage.ACTIVITY_USER_ID + ", " +
            AbstractStorage.ACTIVITY_ACTIVITY + ", " +
            AbstractStorage.ACTIVITY_TIME + ") " +
            "VALUES (?, ?, ?)";

    /** String SQL_INSERT_ALERT_USER_ID_TRANSPORT_ID_AND_DESTINATION. */
    final public static String SQL_INSERT_ALERT_USER_ID_TRANSPORT_ID_AND_DESTINATION =
            "INSERT INTO " + AbstractStorage.ALERT + " (" +
            AbstractStorage.ALERT_USER_ID + ", " +
            AbstractStorage.ALERT_TRANSPORT_ID + ", " +
            AbstractStorage.ALERT_DESTINATION + ") " +
            "VALUES (?, ?, ?)";

    /** String SQL_INSERT_AUDIT_GIVEN_USER_ID_USER_AND_REPOSITORY_NAME_AND_ACTIVITY. */
    final public static String SQL_INSERT_AUDIT_GIVEN_USER_ID_USER_AND_REPOSITORY_NAME_AND_ACTIVITY =
            "INSERT INTO " + AbstractStorage.AUDIT + " (" +
            AbstractStorage.AUDIT_USER_ID + ", " +
            AbstractStorage.AUDIT_USER_NAME + ", " +
            AbstractStorage.AUDIT_REPOSITORY_NAME + ", " +
            AbstractStorage.AUDIT_ACTIVITY + ", " +
            AbstractStorage.AUDIT_TIME + ") " +
            "VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)";
    /** String SQL_INSERT_AUDIT_GIVEN_USER_ID_USER_AND_REPOSITORY_NAME_ACTIVITY_AND_TIME. */
    final public static String SQL_INSERT_AUDIT_GIVEN_USER_ID_USER_AND_REPOSITORY_NAME_ACTIVITY_AND_TIME =
            "INSERT INTO " + AbstractStorage.AUDIT + " (" +
            AbstractStorage.AUDIT_USER_ID + ", " +
            AbstractStorage.AUDIT_USER_NAME + ", " +
            AbstractStorage.AUDIT_REPOSITORY_NAME + ", " +
            AbstractStorage.AUDIT_ACTIVITY + ", " +
            AbstractStorage.AUDIT_TIME + ") " +
            "VALUES (?, ?, ?, ?, ?)";

    /** String SQL_INSERT_MEMBERSHIP_USER_ID_AND_GROUP_ID. */
    final public static String SQL_INSERT_MEMBERSHIP_USER_ID_AND_GROUP_ID =
            "INSERT INTO " + AbstractStorage.MEMBERSHIP + " (" +
            AbstractStorage.MEMBERSHIP_USER_ID + ", " +
            AbstractStorage.MEMBERSHIP_GROUP_ID + ") " +
            "VALUES (?, ?)";

    /** String SQL_INSERT_POLICY_FLAGS_USER_ID_TYPE_AND_VALUE. */
    final public static String SQL_INSERT_POLICY_FLAGS_USER_ID_TYPE_AND_VALUE =
            "INSERT INTO " + AbstractStorage.POLICY_FLAGS + " (" +
            AbstractStorage.POLICY_FLAGS_USER_ID + ", " +
            AbstractStorage.POLICY_FLAGS_TYPE + ", " +
            AbstractStorage.POLICY_FLAGS_VALUE + ") " +
            "VALUES (?, ?, ?)";

    /** String SQL_INSERT_SERVER_GIVEN_NAME. */
    final public static String SQL_INSERT_SERVER_GIVEN_NAME =
            "INSERT INTO " + AbstractStorage.SERVERS + " (" +
            AbstractStorage.SERVERS_SERVER_NAME + ") " +
            "VALUES (?)";
    /** String SQL_INSERT_SERVER_GIVEN_NAME_ORACLE10G. */
    final public static String SQL_INSERT_SERVER_GIVEN_NAME_ORACLE10G =
            "INSERT INTO " + AbstractStorage.SERVERS + " (" +
            AbstractStorage.SERVERS_SERVER_ID + ", " +
            AbstractStorage.SERVERS_SERVER_NAME + ") " +
            "VALUES (" + AbstractStorage.SEQUENCE + ".NextVal, ?)";

    /** String SQL_INSERT_TOKEN_STRINGS_USER_ID_STRING_AND_INDEX. */
    final public static String SQL_INSERT_TOKEN_STRINGS_USER_ID_STRING_AND_INDEX =
            "INSERT INTO " + AbstractStorage.TOKEN_STRINGS + " (" +
            AbstractStorage.TOKEN_STRINGS_USER_ID + ", " +
            AbstractStorage.TOKEN_STRINGS_STRING + ", " +
            AbstractStorage.TOKEN_STRINGS_NDEX + ") " +
            "VALUES (?, ?, ?)";

    /** String SQL_INSERT_TRANS_STRINGS_USER_ID_STRING_AND_INDEX. */
    final public static String SQL_INSERT_TRANS_STRINGS_USER_ID_STRING_AND_INDEX =
            "INSERT INTO " + AbstractStorage.TRANS_STRINGS + " (" +
            AbstractStorage.TRANS_STRINGS_USER_ID + ", " +
            AbstractStorage.TRANS_STRINGS_STRING + ", " +
            AbstractStorage.TRANS_STRINGS_NDEX + ") " +
            "VALUES (?, ?, ?)";

    /** String SQL_INSERT_TRANSPORT_USER_ID_TRANSPORT_ID_AND_DESTINATION. */
    final public static String SQL_INSERT_TRANSPORT_USER_ID_TRANSPORT_ID_AND_DESTINATION =
            "INSERT INTO " + AbstractStorage.TRANSPORT + " (" +
            AbstractStorage.TRANSPORT_USER_ID + ", " +
            AbstractStorage.TRANSPORT_TRANSPORT_ID + ", " +
            AbstractStorage.TRANSPORT_DESTINATION + ") " +
            "VALUES (?, ?, ?)";

    /** String SQL_INSERT_USER. */
    final public static String SQL_INSERT_USER =
            "INSERT INTO " + AbstractStorage.USERS + " (" +
            AbstractStorage.USERS_REPOS_NAME + ", " +
            AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.USERS_LOW_USER_NAME + ", " +
            AbstractStorage.USERS_SERVER_ID + ") " +
            "VALUES (?, ?, ?, ?)";
    /** String SQL_INSERT_USER_MSSQL. */
    final public static String SQL_INSERT_USER_MSSQL =
            "INSERT INTO " + AbstractStorage.USERS + " (" +
            AbstractStorage.USERS_REPOS_NAME + ", " +
            AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.USERS_LOW_USER_NAME + ", " +
            AbstractStorage.USERS_SERVER_ID + ") " +
            "VALUES (?, ?, ?, ?); " +
            "SELECT SCOPE_IDENTITY()";
    /** String SQL_INSERT_USER_ORACLE10G. */
    final public static String SQL_INSERT_USER_ORACLE10G =
            "INSERT INTO " + AbstractStorage.USERS + " (" +
            AbstractStorage.USERS_USER_ID + ", " +
            AbstractStorage.USERS_REPOS_NAME + ", " +
            AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.USERS_LOW_USER_NAME + ", " +
            AbstractStorage.USERS_SERVER_ID + ") " +
            "VALUES (" + AbstractStorage.SEQUENCE + ".NextVal, ?, ?, ?, ?)";
    /** String SQL_INSERT_USER_POSTGRESQL74. */
    final public static String SQL_INSERT_USER_POSTGRESQL74 =
            "INSERT INTO " + AbstractStorage.USERS + " (" +
            AbstractStorage.USERS_REPOS_NAME + ", " +
            AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.USERS_LOW_USER_NAME + ", " +
            AbstractStorage.USERS_SERVER_ID + ") " +
            "VALUES (?, ?, ?, ?); " +
            "SELECT CURRVAL('" + AbstractStorage.SEQUENCE + "')";

    /** String SQL_INSERT_USER_GROUP_GIVEN_USER_ID_AND_GROUP_NAME. */
    final public static String SQL_INSERT_USER_GROUP_GIVEN_USER_ID_AND_GROUP_NAME =
            "INSERT INTO " + AbstractStorage.USER_GROUP + " (" +
            AbstractStorage.USER_GROUP_USER_ID + ", " +
            AbstractStorage.USER_GROUP_GROUP_NAME + ") " +
            "VALUES (?, ?)";

    /** String SQL_INSERT_USER_ID_AND_ACTIVITY. */
    final public static String SQL_INSERT_USER_ID_AND_ACTIVITY =
            "INSERT INTO " + AbstractStorage.ACTIVITY + " (" +
            AbstractStorage.ACTIVITY_USER_ID + ", " +
            AbstractStorage.ACTIVITY_ACTIVITY + ", " +
            AbstractStorage.ACTIVITY_TIME + ") " +
            "VALUES (?, ?, CURRENT_TIMESTAMP)";

    /** String SQL_RESET_USERS_LOCK_COUNT_GIVEN_USER_ID. */
    final public static String SQL_RESET_USERS_LOCK_COUNT_GIVEN_USER_ID =
            "UPDATE " + AbstractStorage.USERS + " " +
            "SET " + AbstractStorage.USERS_LOCK_COUNT + " = 0 " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";
    /** String SQL_RESET_USERS_RESET_COUNT_GIVEN_USER_ID. */
    final public static String SQL_RESET_USERS_RESET_COUNT_GIVEN_USER_ID =
            "UPDATE " + AbstractStorage.USERS + " " +
            "SET " + AbstractStorage.USERS_RESET_COUNT + " = 0 " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";

    /** String SQL_SELECT_ACTIVITY_AND_TIME_GIVEN_USER_ID. */
    final public static String SQL_SELECT_ACTIVITY_AND_TIME_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.ACTIVITY_ACTIVITY + ", " +
            AbstractStorage.ACTIVITY_TIME + " " +
            "FROM " + AbstractStorage.ACTIVITY + " " +
            "WHERE " + AbstractStorage.ACTIVITY_USER_ID + " = ?";

    /** String SQL_SELECT_ALERT_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID. */
    final public static String SQL_SELECT_ALERT_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.ALERT_TRANSPORT_ID + ", " +
            AbstractStorage.ALERT_DESTINATION + " " +
            "FROM " + AbstractStorage.ALERT + " " +
            "WHERE " + AbstractStorage.ALERT_USER_ID + " = ?";

    /** String SQL_COUNT_DISABLED_USERS. */
    final public static String SQL_COUNT_DISABLED_USERS =
            "SELECT COUNT(*) FROM " + AbstractStorage.USERS + ", " + AbstractStorage.POLICY_FLAGS + " " +
            "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " = " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_USER_ID + " " +
            "AND " + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_TYPE + " = ? " +
            "AND " + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_VALUE + " = ?";
    /** String SQL_COUNT_LOCKED_USERS_HONOURING_MAX_LOGINS. */
    final public static String SQL_COUNT_LOCKED_USERS_HONOURING_MAX_LOGINS =
            "SELECT DISTINCT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " ON " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " = " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_USER_ID + " " +
            "WHERE (" + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_TYPE + " = ? AND " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_VALUE + " = ?) " +
            "OR (" + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOCK_COUNT + " >= ?)";
    /** String SQL_COUNT_LOCKED_USERS_IGNORING_MAX_LOGINS. */
    final public static String SQL_COUNT_LOCKED_USERS_IGNORING_MAX_LOGINS =
            "SELECT DISTINCT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " ON " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " = " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_USER_ID + " " +
            "WHERE (" + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_TYPE + " = ? AND " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_VALUE + " = ?)";
    /** String SQL_COUNT_UNUSED_TOKEN_STRINGS_GIVEN_USER_ID. */
    final public static String SQL_COUNT_UNUSED_TOKEN_STRINGS_GIVEN_USER_ID =
            "SELECT COUNT(*) FROM " + AbstractStorage.TOKEN_STRINGS + " " +
            "WHERE " + AbstractStorage.TOKEN_STRINGS_USER_ID + " = ?";
    /** String SQL_COUNT_UNUSED_TRANSPORT_STRINGS_GIVEN_USER_ID. */
    final public static String SQL_COUNT_UNUSED_TRANSPORT_STRINGS_GIVEN_USER_ID =
            "SELECT COUNT(*) FROM " + AbstractStorage.TRANS_STRINGS + " " +
            "WHERE " + AbstractStorage.TRANS_STRINGS_USER_ID + " = ?";
    /** String SQL_COUNT_USERS. */
    final public static String SQL_COUNT_USERS =
            "SELECT COUNT(*) FROM " + AbstractStorage.USERS;
    /** String SQL_COUNT_USERS_GIVEN_SERVER_ID. */
    final public static String SQL_COUNT_USERS_GIVEN_SERVER_ID =
            "SELECT COUNT(*) FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_SERVER_ID + " = ?";

    /** String SQL_SELECT_DISABLED_USERS. */
    final public static String SQL_SELECT_DISABLED_USERS =
            "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.POLICY_FLAGS + " " +
            "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " = " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_USER_ID + " " +
            "AND " + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_TYPE + " = ? " +
            "AND " + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_VALUE + " = ? " +
            "ORDER BY " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME;
    /** String SQL_SELECT_DISABLED_USERS_GIVEN_SERVER_ID. */
    final public static String SQL_SELECT_DISABLED_USERS_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.POLICY_FLAGS + " " +
            "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " = " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_USER_ID + " " +
            "AND " + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_TYPE + " = ? " +
            "AND " + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_VALUE + " = ? " +
            "AND " + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " = ? " +
            "ORDER BY " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME;

    /** String SQL_SELECT_GROUP_NAME_GIVEN_USER_ID. */
    final public static String SQL_SELECT_GROUP_NAME_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.USER_GROUP_GROUP_NAME + " " +
            "FROM " + AbstractStorage.USER_GROUP + " " +
            "WHERE " + AbstractStorage.USER_GROUP_USER_ID + " = ?";

    /** String SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS. */
    final public static String SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS =
            "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " ON " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " = " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_USER_ID + " " +
            "WHERE ((" + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_TYPE + " = ? AND " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_VALUE + " = ?) " +
            "OR (" + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOCK_COUNT + " >= ?)) " +
            "ORDER BY " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME;
    /** String SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS_GIVEN_SERVER_ID. */
    final public static String SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " ON " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " = " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_USER_ID + " " +
            "WHERE ((" + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_TYPE + " = ? AND " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_VALUE + " = ?) " +
            "OR (" + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOCK_COUNT + " >= ?)) " +
            "AND (" + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " = ?) " +
            "ORDER BY " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME;
    /** String SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS. */
    final public static String SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS =
            "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " ON " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " = " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_USER_ID + " " +
            "WHERE (" + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_TYPE + " = ? AND " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_VALUE + " = ?) " +
            "ORDER BY " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME;
    /** String SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS_GIVEN_SERVER_ID. */
    final public static String SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " ON " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " = " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_USER_ID + " " +
            "WHERE (" + AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_TYPE + " = ? AND " +
            AbstractStorage.POLICY_FLAGS + "." + AbstractStorage.POLICY_FLAGS_VALUE + " = ?) " +
            "AND (" + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " = ?) " +
            "ORDER BY " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME;

    /** String SQL_SELECT_MEMBERSHIP_GROUP_ID_GIVEN_USER_ID. */
    final public static String SQL_SELECT_MEMBERSHIP_GROUP_ID_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.MEMBERSHIP_GROUP_ID + " " +
            "FROM " + AbstractStorage.MEMBERSHIP + " " +
            "WHERE " + AbstractStorage.MEMBERSHIP_USER_ID + " = ?";

    /** String SQL_SELECT_MIN_TOKEN_STRINGS_INDEX_GIVEN_USER_ID. */
    final public static String SQL_SELECT_MIN_TOKEN_STRINGS_INDEX_GIVEN_USER_ID =
            "SELECT MIN (" + AbstractStorage.TOKEN_STRINGS_NDEX + ") " +
            "FROM " + AbstractStorage.TOKEN_STRINGS + " " +
            "WHERE " + AbstractStorage.TOKEN_STRINGS_USER_ID + " = ?";

    /** String SQL_SELECT_MIN_TRANS_STRINGS_INDEX_GIVEN_USER_ID. */
    final public static String SQL_SELECT_MIN_TRANS_STRINGS_INDEX_GIVEN_USER_ID =
            "SELECT MIN (" + AbstractStorage.TRANS_STRINGS_NDEX + ") " +
            "FROM " + AbstractStorage.TRANS_STRINGS + " " +
            "WHERE " + AbstractStorage.TRANS_STRINGS_USER_ID + " = ?";

    /** String SQL_SELECT_POLICY_FLAGS_VALUE_AND_TYPE_GIVEN_USER_ID. */
    final public static String SQL_SELECT_POLICY_FLAGS_VALUE_AND_TYPE_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.POLICY_FLAGS_VALUE + ", " +
            AbstractStorage.POLICY_FLAGS_TYPE + " " +
            "FROM " + AbstractStorage.POLICY_FLAGS + " " +
            "WHERE " + AbstractStorage.POLICY_FLAGS_USER_ID + " = ?";

    /** String SQL_SELECT_SERVER_ID_AND_SERVER_NAME. */
    final public static String SQL_SELECT_SERVER_ID_AND_SERVER_NAME =
            "SELECT " + AbstractStorage.SERVERS_SERVER_ID + ", " +
            AbstractStorage.SERVERS_SERVER_NAME + " " +
            "FROM " + AbstractStorage.SERVERS;
    /** String SQL_SELECT_SERVER_ID_GIVEN_SERVER_NAME. */
    final public static String SQL_SELECT_SERVER_ID_GIVEN_SERVER_NAME =
            "SELECT " + AbstractStorage.SERVERS_SERVER_ID + " " +
            "FROM " + AbstractStorage.SERVERS + " " +
            "WHERE " + AbstractStorage.SERVERS_SERVER_NAME + " = ?";
    /** String SQL_SELECT_SERVER_NAME_GIVEN_SERVER_ID. */
    final public static String SQL_SELECT_SERVER_NAME_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.SERVERS_SERVER_NAME + " " +
            "FROM " + AbstractStorage.SERVERS + " " +
            "WHERE " + AbstractStorage.SERVERS_SERVER_ID + " = ?";

    /** String SQL_SELECT_TIMESTAMPS. */
    final public static String SQL_SELECT_TIMESTAMPS =
            "SELECT " + AbstractStorage.TIMESTAMPS + "." + AbstractStorage.TIMESTAMPS_USER_ID + ", " +
            AbstractStorage.TIMESTAMPS + "." + AbstractStorage.TIMESTAMPS_TYPE + ", " +
            AbstractStorage.TIMESTAMPS + "." + AbstractStorage.TIMESTAMPS_TIME + " " +
            "FROM " + AbstractStorage.TIMESTAMPS;

    /** String SQL_SELECT_TOKEN_STRING_GIVEN_USER_ID_AND_INDEX. */
    final public static String SQL_SELECT_TOKEN_STRING_GIVEN_USER_ID_AND_INDEX =
            "SELECT " + AbstractStorage.TOKEN_STRINGS_STRING + " " +
            "FROM " + AbstractStorage.TOKEN_STRINGS + " " +
            "WHERE " + AbstractStorage.TOKEN_STRINGS_USER_ID + " = ? " +
            "AND " + AbstractStorage.TOKEN_STRINGS_NDEX + " = ?";

    /** String SQL_SELECT_TRANS_STRINGS_STRING_GIVEN_USER_ID_AND_INDEX. */
    final public static String SQL_SELECT_TRANS_STRINGS_STRING_GIVEN_USER_ID_AND_INDEX =
            "SELECT " + AbstractStorage.TRANS_STRINGS_STRING + " " +
            "FROM " + AbstractStorage.TRANS_STRINGS + " " +
            "WHERE " + AbstractStorage.TRANS_STRINGS_USER_ID + " = ? " +
            "AND " + AbstractStorage.TRANS_STRINGS_NDEX + " = ?";

    /** String _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS. */
    final public static String _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS =
            "SELECT TOP (?) " +
            "U." + AbstractStorage.USERS_USER_NAME + " NAME, " +
            "R1." + AbstractStorage.MEMBERSHIP_GROUP_ID + " SC, " +
            "R2." + AbstractStorage.MEMBERSHIP_GROUP_ID + " DC, " +
            "R3." + AbstractStorage.MEMBERSHIP_GROUP_ID + " PINLESS, " +
            "R4." + AbstractStorage.MEMBERSHIP_GROUP_ID + " SWIVLET, " +
            "R5." + AbstractStorage.MEMBERSHIP_GROUP_ID + " ADMIN, " +
            "R6." + AbstractStorage.MEMBERSHIP_GROUP_ID + " HELPDESK, " +
            "P1." + AbstractStorage.POLICY_FLAGS_VALUE + " ISLOCKED, " +
            "P2." + AbstractStorage.POLICY_FLAGS_VALUE + " ISDISABLED, " +
            "U." + AbstractStorage.USERS_LOCK_COUNT + " LOCKCOUNT " +
            " FROM " + AbstractStorage.USERS + " U " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R1 ON U." + AbstractStorage.USERS_USER_ID +
            "=R1." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R1." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.SINGLE.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R2 ON U." + AbstractStorage.USERS_USER_ID +
            "=R2." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R2." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.DUAL.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R3 ON U." + AbstractStorage.USERS_USER_ID +
            "=R3." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R3." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.PINLESS.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R4 ON U." + AbstractStorage.USERS_USER_ID +
            "=R4." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R4." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.SWIVLET.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R5 ON U." + AbstractStorage.USERS_USER_ID +
            "=R5." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R5." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.ADMIN.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R6 ON U." + AbstractStorage.USERS_USER_ID +
            "=R6." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R6." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.HELPDESK.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " P1 ON U." + AbstractStorage.USERS_USER_ID +
            "=P1." + AbstractStorage.POLICY_FLAGS_USER_ID + " AND P1." + AbstractStorage.POLICY_FLAGS_TYPE +
            "=" + PINsafeUser.PolicyFlag.LOCKED.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " P2 ON U." + AbstractStorage.USERS_USER_ID +
            "=P2." + AbstractStorage.POLICY_FLAGS_USER_ID + " AND P2." + AbstractStorage.POLICY_FLAGS_TYPE +
            "=" + PINsafeUser.PolicyFlag.DISABLED.ordinal()
            ;

    /** String SQL_SELECT_USER_DETAILS_FOR_SERVER_HONOURING_CASE. */
    final public static String SQL_SELECT_USER_DETAILS_FOR_SERVER_HONOURING_CASE =
            "SELECT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + ", " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_TIME + ", " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + ", " +
            AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_NAME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.SERVERS + ", " + AbstractStorage.ACTIVITY + " " +
            "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + " = ? " +
            "AND " + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " = ? " +
            "AND " + AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " " +
            "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_USER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " " +
            "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY + " = ?";
    /** String SQL_SELECT_USER_DETAILS_FOR_SERVER_IGNORING_CASE. */
    final public static String SQL_SELECT_USER_DETAILS_FOR_SERVER_IGNORING_CASE =
            "SELECT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + ", " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_TIME + ", " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + ", " +
            AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_NAME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.SERVERS + ", " + AbstractStorage.ACTIVITY + " " +
            "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME + " = ? " +
            "AND " + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " = ? " +
            "AND " + AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " " +
            "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_USER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " " +
            "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY + " = ?";
    /** String SQL_SELECT_USER_DETAILS_HONOURING_CASE. */
    final public static String SQL_SELECT_USER_DETAILS_HONOURING_CASE =
            "SELECT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + ", " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_TIME + ", " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + ", " +
            AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_NAME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.SERVERS + ", " + AbstractStorage.ACTIVITY + " " +
            "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + " = ? " +
            "AND " + AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " " +
            "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_USER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " " +
            "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY + " = ?";
    /** String SQL_SELECT_USER_DETAILS_IGNORING_CASE. */
    final public static String SQL_SELECT_USER_DETAILS_IGNORING_CASE =
            "SELECT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + ", " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_TIME + ", " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + ", " +
            AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_NAME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.SERVERS + ", " + AbstractStorage.ACTIVITY + " " +
            "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME + " = ? " +
            "AND " + AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " " +
            "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_USER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " " +
            "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY + " = ?";
    /** String SQL_SELECT_USER_DETAILS_WITH_TIMESTAMPS. */
    final public static String SQL_SELECT_USER_DETAILS_WITH_TIMESTAMPS =
            "SELECT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + ", " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.TIMESTAMPS + "." + AbstractStorage.TIMESTAMPS_TYPE + ", " +
            AbstractStorage.TIMESTAMPS + "." + AbstractStorage.TIMESTAMPS_TIME + ", " +
            AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_NAME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.TIMESTAMPS + ", " + AbstractStorage.SERVERS + " " +
            "WHERE " + AbstractStorage.TIMESTAMPS + "." + AbstractStorage.TIMESTAMPS_USER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " " +
            "AND " + AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID;
    /** String SQL_SELECT_USER_ID_GIVEN_ROWID_ORACLE10G. */
    final public static String SQL_SELECT_USER_ID_GIVEN_ROWID_ORACLE10G =
            "SELECT " + AbstractStorage.USERS_USER_ID + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "WHERE ROWID = ?";

    /** String SQL_SELECT_USER_ID_GIVEN_USER_ID_AND_GROUP_NAME. */
    final public static String SQL_SELECT_USER_ID_GIVEN_USER_ID_AND_GROUP_NAME =
            "SELECT " + AbstractStorage.USER_GROUP_USER_ID + " " +
            "FROM " + AbstractStorage.USER_GROUP + " " +
            "WHERE " + AbstractStorage.USER_GROUP_USER_ID + " = ? " +
            "AND " + AbstractStorage.USER_GROUP_GROUP_NAME + " = ?";

    /** String SQL_SELECT_USER_ID_HONOURING_CASE_GIVEN_USER_NAME. */
    final public static String SQL_SELECT_USER_ID_HONOURING_CASE_GIVEN_USER_NAME =
            "SELECT " + AbstractStorage.USERS_USER_ID + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_USER_NAME + " = ?";
    /** String SQL_SELECT_USER_ID_IGNORING_CASE_GIVEN_USER_NAME. */
    final public static String SQL_SELECT_USER_ID_IGNORING_CASE_GIVEN_USER_NAME =
            "SELECT " + AbstractStorage.USERS_USER_ID + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_LOW_USER_NAME + " = ?";

    /** String SQL_SELECT_USER_NAME_GIVEN_GROUP_ID. */
    final public static String SQL_SELECT_USER_NAME_GIVEN_GROUP_ID =
            "SELECT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.MEMBERSHIP + " " +
            "WHERE " + AbstractStorage.MEMBERSHIP + "." + AbstractStorage.MEMBERSHIP_USER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " " +
            "AND " + AbstractStorage.MEMBERSHIP + "." + AbstractStorage.MEMBERSHIP_GROUP_ID + " = ?";
    /** String SQL_SELECT_USER_NAME_GIVEN_GROUP_ID_AND_SERVER_ID. */
    final public static String SQL_SELECT_USER_NAME_GIVEN_GROUP_ID_AND_SERVER_ID =
            "SELECT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.MEMBERSHIP + " " +
            "WHERE " + AbstractStorage.MEMBERSHIP + "." + AbstractStorage.MEMBERSHIP_USER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " " +
            "AND " + AbstractStorage.MEMBERSHIP + "." + AbstractStorage.MEMBERSHIP_GROUP_ID + " = ? " +
            "AND " + AbstractStorage.USERS_SERVER_ID + " = ?";
    /** String SQL_SELECT_USER_NAME_GIVEN_PATTERN. */
    final public static String SQL_SELECT_USER_NAME_GIVEN_PATTERN =
            "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_LOW_USER_NAME + " LIKE ? " +
            "ORDER BY " + AbstractStorage.USERS_LOW_USER_NAME;
    /** String SQL_SELECT_USER_NAME_GIVEN_PATTERN_AND_SERVER_ID. */
    final public static String SQL_SELECT_USER_NAME_GIVEN_PATTERN_AND_SERVER_ID =
            "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_LOW_USER_NAME + " LIKE ? " +
            "AND " + AbstractStorage.USERS_SERVER_ID + " = ? " +
            "ORDER BY " + AbstractStorage.USERS_LOW_USER_NAME;
    /** String SQL_SELECT_USER_NAME_GIVEN_SERVER_ID. */
    final public static String SQL_SELECT_USER_NAME_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_SERVER_ID + " = ? " +
            "ORDER BY " + AbstractStorage.USERS_LOW_USER_NAME;

    /** String SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS. */
    final public static String SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS =
            "SELECT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY + ", " +
            AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_TIME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.ACTIVITY + " " +
            "WHERE " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_USER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " " +
            "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY + " <= ? " +
            "ORDER BY " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME;
    /** String SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS_GIVEN_SERVER_ID. */
    final public static String SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY + ", " +
            AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_TIME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.ACTIVITY + " " +
            "WHERE " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_USER_ID + " = " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " " +
            "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY + " <= ? " +
            "AND " + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " = ? " +
            "ORDER BY " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME;

    /** String SQL_SELECT_USERS. */
    final public static String SQL_SELECT_USERS =
            "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "ORDER BY " + AbstractStorage.USERS_LOW_USER_NAME;

    /** String SQL_SELECT_USERS_CREDENTIALS_GIVEN_USER_ID. */
    final public static String SQL_SELECT_USERS_CREDENTIALS_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.USERS_CREDENTIALS + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";
    /** String SQL_SELECT_USERS_LOCK_COUNT_GIVEN_USER_ID. */
    final public static String SQL_SELECT_USERS_LOCK_COUNT_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.USERS_LOCK_COUNT + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";
    /** String SQL_SELECT_USERS_MSG_COUNT_GIVEN_USER_ID. */
    final public static String SQL_SELECT_USERS_MSG_COUNT_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.USERS_MSG_COUNT + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";
    /** String SQL_SELECT_USERS_REPOS_NAME_GIVEN_USER_ID. */
    final public static String SQL_SELECT_USERS_REPOS_NAME_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.USERS_REPOS_NAME + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";
    /** String SQL_SELECT_USERS_REPOS_NAME_USER_NAME_SERVER_ID_NAME_AND_CREATION_TIME. */
    final public static String SQL_SELECT_USERS_REPOS_NAME_USER_NAME_SERVER_ID_NAME_AND_CREATION_TIME =
            "SELECT " + AbstractStorage.USERS + "." + AbstractStorage.USERS_REPOS_NAME + ", " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", " +
            AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + ", " +
            AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_NAME + ", " +
            AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_TIME + " " +
            "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.SERVERS + ", " + AbstractStorage.ACTIVITY + " " +
            "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " = " +
            AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_ID + " " +
            "AND " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " = " +
            AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_USER_ID + " " +
            "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY + " = " +
            Activity.ACCOUNT_CREATED.ordinal();

    /** String SQL_SELECT_USERS_RESET_COUNT_GIVEN_USER_ID. */
    final public static String SQL_SELECT_USERS_RESET_COUNT_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.USERS_RESET_COUNT + " " +
            "FROM " + AbstractStorage.USERS + " " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";

    /** String _SQL_SELECT_USER_NAMES_AND_RIGHTS_POSTGRESQL74. */
    final public static String _SQL_SELECT_USER_NAMES_AND_RIGHTS_POSTGRESQL74 =
            "SELECT " +
            "U." + AbstractStorage.USERS_USER_NAME + " AS NAME, " +
            "R1." + AbstractStorage.MEMBERSHIP_GROUP_ID + " AS SC, " +
            "R2." + AbstractStorage.MEMBERSHIP_GROUP_ID + " AS DC, " +
            "R3." + AbstractStorage.MEMBERSHIP_GROUP_ID + " AS PINLESS, " +
            "R4." + AbstractStorage.MEMBERSHIP_GROUP_ID + " AS SWIVLET, " +
            "R5." + AbstractStorage.MEMBERSHIP_GROUP_ID + " AS ADMIN, " +
            "R6." + AbstractStorage.MEMBERSHIP_GROUP_ID + " AS HELPDESK, " +
            "P1." + AbstractStorage.POLICY_FLAGS_VALUE + " AS ISLOCKED, " +
            "P2." + AbstractStorage.POLICY_FLAGS_VALUE + " AS ISDISABLED, " +
            "U." + AbstractStorage.USERS_LOCK_COUNT + " AS LOCKCOUNT " +
            " FROM " + AbstractStorage.USERS + " U " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R1 ON U." + AbstractStorage.USERS_USER_ID +
            "=R1." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R1." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.SINGLE.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R2 ON U." + AbstractStorage.USERS_USER_ID +
            "=R2." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R2." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.DUAL.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R3 ON U." + AbstractStorage.USERS_USER_ID +
            "=R3." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R3." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.PINLESS.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R4 ON U." + AbstractStorage.USERS_USER_ID +
            "=R4." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R4." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.SWIVLET.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R5 ON U." + AbstractStorage.USERS_USER_ID +
            "=R5." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R5." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.ADMIN.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R6 ON U." + AbstractStorage.USERS_USER_ID +
            "=R6." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R6." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.HELPDESK.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " P1 ON U." + AbstractStorage.USERS_USER_ID +
            "=P1." + AbstractStorage.POLICY_FLAGS_USER_ID + " AND P1." + AbstractStorage.POLICY_FLAGS_TYPE +
            "=" + PINsafeUser.PolicyFlag.LOCKED.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " P2 ON U." + AbstractStorage.USERS_USER_ID +
            "=P2." + AbstractStorage.POLICY_FLAGS_USER_ID + " AND P2." + AbstractStorage.POLICY_FLAGS_TYPE +
            "=" + PINsafeUser.PolicyFlag.DISABLED.ordinal()
            ;

    /** String _SQL_SELECT_USER_NAMES_AND_RIGHTS. */
    final public static String _SQL_SELECT_USER_NAMES_AND_RIGHTS =
            "SELECT " +
            "U." + AbstractStorage.USERS_USER_NAME + " NAME, " +
            "R1." + AbstractStorage.MEMBERSHIP_GROUP_ID + " SC, " +
            "R2." + AbstractStorage.MEMBERSHIP_GROUP_ID + " DC, " +
            "R3." + AbstractStorage.MEMBERSHIP_GROUP_ID + " PINLESS, " +
            "R4." + AbstractStorage.MEMBERSHIP_GROUP_ID + " SWIVLET, " +
            "R5." + AbstractStorage.MEMBERSHIP_GROUP_ID + " ADMIN, " +
            "R6." + AbstractStorage.MEMBERSHIP_GROUP_ID + " HELPDESK, " +
            "P1." + AbstractStorage.POLICY_FLAGS_VALUE + " ISLOCKED, " +
            "P2." + AbstractStorage.POLICY_FLAGS_VALUE + " ISDISABLED, " +
            "U." + AbstractStorage.USERS_LOCK_COUNT + " LOCKCOUNT " +
            " FROM " + AbstractStorage.USERS + " U " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R1 ON U." + AbstractStorage.USERS_USER_ID +
            "=R1." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R1." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.SINGLE.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R2 ON U." + AbstractStorage.USERS_USER_ID +
            "=R2." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R2." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.DUAL.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R3 ON U." + AbstractStorage.USERS_USER_ID +
            "=R3." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R3." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.PINLESS.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R4 ON U." + AbstractStorage.USERS_USER_ID +
            "=R4." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R4." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.SWIVLET.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R5 ON U." + AbstractStorage.USERS_USER_ID +
            "=R5." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R5." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.ADMIN.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.MEMBERSHIP + " R6 ON U." + AbstractStorage.USERS_USER_ID +
            "=R6." + AbstractStorage.MEMBERSHIP_USER_ID + " AND R6." + AbstractStorage.MEMBERSHIP_GROUP_ID +
            "=" + PINsafeUser.UserRight.HELPDESK.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " P1 ON U." + AbstractStorage.USERS_USER_ID +
            "=P1." + AbstractStorage.POLICY_FLAGS_USER_ID + " AND P1." + AbstractStorage.POLICY_FLAGS_TYPE +
            "=" + PINsafeUser.PolicyFlag.LOCKED.ordinal() + " " +
            "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS + " P2 ON U." + AbstractStorage.USERS_USER_ID +
            "=P2." + AbstractStorage.POLICY_FLAGS_USER_ID + " AND P2." + AbstractStorage.POLICY_FLAGS_TYPE +
            "=" + PINsafeUser.PolicyFlag.DISABLED.ordinal()
            ;
    /** String _SQL_SELECT_USER_NAMES_AND_RIGHTS_FROM_SUBQUERY. */
    final public static String _SQL_SELECT_USER_NAMES_AND_RIGHTS_FROM_SUBQUERY =
            "SELECT NAME, SC, DC, PINLESS, SWIVLET, ADMIN, HELPDESK, ISLOCKED, ISDISABLED, LOCKCOUNT FROM (";

    /** String SQL_SELECT_VERSION. */
    final public static String SQL_SELECT_VERSION =
            "SELECT " + AbstractStorage.VERSION_VERSION + " " +
            "FROM " + AbstractStorage.VERSION;

    /** String SQL_SET_VERSION. */
    final public static String SQL_SET_VERSION =
            "INSERT INTO " + AbstractStorage.VERSION + " " +
            "VALUES (" + 3400 + ")";

    /** String SQL_UDPATE_USERS_LOCK_COUNT_GIVEN_USER_ID. */
    final public static String SQL_UDPATE_USERS_LOCK_COUNT_GIVEN_USER_ID =
            "UPDATE " + AbstractStorage.USERS + " " +
            "SET " + AbstractStorage.USERS_LOCK_COUNT + " = " +
            AbstractStorage.USERS_LOCK_COUNT + " + 1 " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ? " +
            "AND " + AbstractStorage.USERS_LOCK_COUNT + " <= 32767"; // SMALLINT maximum

    /** String SQL_UPDATE_ALERT_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID. */
    final public static String SQL_UPDATE_ALERT_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID =
            "UPDATE " + AbstractStorage.ALERT + " " +
            "SET " + AbstractStorage.ALERT_TRANSPORT_ID + " = ?, " +
            AbstractStorage.ALERT_DESTINATION + " = ? " +
            "WHERE " + AbstractStorage.ALERT_USER_ID + " = ?";

    /** String SQL_UPDATE_POLICY_FLAG_VALUE_GIVEN_USER_ID_AND_FLAG_TYPE. */
    final public static String SQL_UPDATE_POLICY_FLAG_VALUE_GIVEN_USER_ID_AND_FLAG_TYPE =
            "UPDATE " + AbstractStorage.POLICY_FLAGS + " " +
            "SET " + AbstractStorage.POLICY_FLAGS_VALUE + " = ? " +
            "WHERE " + AbstractStorage.POLICY_FLAGS_USER_ID + " = ? " +
            "AND " + AbstractStorage.POLICY_FLAGS_TYPE + " = ?";

    /** String SQL_UPDATE_SERVER_NAME_GIVEN_SERVER_ID. */
    final public static String SQL_UPDATE_SERVER_NAME_GIVEN_SERVER_ID =
            "UPDATE " + AbstractStorage.SERVERS + " " +
            "SET " + AbstractStorage.SERVERS_SERVER_NAME + " = ? " +
            "WHERE " + AbstractStorage.SERVERS_SERVER_ID + " = ?";

    /** String SQL_UPDATE_TIME_GIVEN_USER_ID_AND_ACTIVITY. */
    final public static String SQL_UPDATE_TIME_GIVEN_USER_ID_AND_ACTIVITY =
            "UPDATE " + AbstractStorage.ACTIVITY + " " +
            "SET " + AbstractStorage.ACTIVITY_TIME + " = CURRENT_TIMESTAMP " +
            "WHERE " + AbstractStorage.ACTIVITY_USER_ID + " = ? " +
            "AND " + AbstractStorage.ACTIVITY_ACTIVITY + " = ?";

    /** String SQL_UPDATE_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID. */
    final public static String SQL_UPDATE_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID =
            "UPDATE " + AbstractStorage.TRANSPORT + " " +
            "SET " + AbstractStorage.TRANSPORT_TRANSPORT_ID + " = ?, " +
            AbstractStorage.TRANSPORT_DESTINATION + " = ? " +
            "WHERE " + AbstractStorage.TRANSPORT_USER_ID + " = ?";

    /** String SQL_UPDATE_USERS_CREDENTIALS_GIVEN_USER_ID. */
    final public static String SQL_UPDATE_USERS_CREDENTIALS_GIVEN_USER_ID =
            "UPDATE " + AbstractStorage.USERS + " " +
            "SET " + AbstractStorage.USERS_CREDENTIALS + " = ? " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";
    /** String SQL_UPDATE_USERS_GIVEN_MSG_LOCK_RESET_COUNTS_AND_USER_ID. */
    final public static String SQL_UPDATE_USERS_GIVEN_MSG_LOCK_RESET_COUNTS_AND_USER_ID =
            "UPDATE " + AbstractStorage.USERS + " " +
            "SET " + AbstractStorage.USERS_MSG_COUNT + " = ?, " +
            AbstractStorage.USERS_LOCK_COUNT + " = ?, " +
            AbstractStorage.USERS_RESET_COUNT + " = ? " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";
    /** String SQL_UPDATE_USERS_MSG_COUNT_GIVEN_USER_ID. */
    final public static String SQL_UPDATE_USERS_MSG_COUNT_GIVEN_USER_ID =
            "UPDATE " + AbstractStorage.USERS + " " +
            "SET " + AbstractStorage.USERS_MSG_COUNT + " = " +
            AbstractStorage.USERS_MSG_COUNT + " + 1 " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";
    /** String SQL_UPDATE_USERS_REPOS_NAME_GIVEN_USER_ID. */
    final public static String SQL_UPDATE_USERS_REPOS_NAME_GIVEN_USER_ID =
            "UPDATE " + AbstractStorage.USERS + " " +
            "SET " + AbstractStorage.USERS_REPOS_NAME + " = ? " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";
    /** String SQL_UPDATE_USERS_RESET_COUNT_GIVEN_USER_ID. */
    final public static String SQL_UPDATE_USERS_RESET_COUNT_GIVEN_USER_ID =
            "UPDATE " + AbstractStorage.USERS + " " +
            "SET " + AbstractStorage.USERS_RESET_COUNT + " = " +
            AbstractStorage.USERS_RESET_COUNT + " + 1 " +
            "WHERE " + AbstractStorage.USERS_USER_ID + " = ? " +
            "AND " + AbstractStorage.USERS_RESET_COUNT + " <= 32767"; // SMALLINT maximum
}
