/*
 * Builds the MySQL form of the same tables, appending one engine, charset and collation clause to
 * every CREATE TABLE so that all tables share the storage engine chosen at construction. Each
 * child table declares an index on its user id and a foreign key to the users table that cascades
 * deletes and restricts updates, so the users table has to exist first. Unlike a primary key,
 * these indexes do not reject duplicate rows. upgradeUserServerID adds the server column to an
 * existing users table and then stamps every row with a single server id.
 */
package com.dalrevel.pinsafe.user.database;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.sql.SQLException;
import java.sql.Statement;

public class MySQL5Impl extends JDBCDatabaseImpl {
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(MySQL5Impl.class);

	/**
	 * Built once in the constructor and appended after the closing parenthesis of every CREATE
	 * TABLE statement in this class.
	 */
	private String tableType;
    
    /**
     * The constant name becomes the ENGINE value word for word through toString, so INNODB and NDB
     * are the only engines this class can request.
     */
    protected enum TableType {
        INNODB , NDB
    }

    /**
     * Protected, so only code in this package or a subclass can construct it and choose the
     * engine.
     */
    protected MySQL5Impl(TableType tt) throws DatabaseException {
        super();
        logger.debugEntering();
        // For INNODB this gives "ENGINE = INNODB DEFAULT CHARSET = utf8 COLLATE = utf8_bin".
        // utf8_bin compares bytes, so the UNIQUE username column is case-sensitive.
        tableType = "ENGINE = " + tt.toString() + " DEFAULT CHARSET = utf8 COLLATE = utf8_bin";
        logger.debugLeaving();
    }

    @Override
    protected void createAlert(Statement stmt) throws SQLException {
        // With only a plain index on the user id, a user may hold several alert rows here, and ON
        // UPDATE RESTRICT blocks changing a user id that is still referenced.
        stmt.execute("CREATE TABLE " + ALERT + " ("
                + ALERT_USERID + " INT NOT NULL, "
                + ALERT_TRANSPORTID + " VARCHAR(32) NOT NULL, "
                + ALERT_DESTINATION + " VARCHAR(128) NOT NULL, "
                + "INDEX (" + ALERT_USERID + "), "
                + "FOREIGN KEY (" + ALERT_USERID + ") "
                + "REFERENCES " + USERS + " (" + USERS_USERID + ") "
                + "ON DELETE CASCADE ON UPDATE RESTRICT" + ") " + tableType);
    }

    @Override
    protected void createMembership(Statement stmt) throws SQLException {
        // The (user, group) index is not unique, so adding the same membership twice stores two
        // rows.
        stmt.execute("CREATE TABLE " + MEMBERSHIP + " ("
                + MEMBERSHIP_USERID + " INT NOT NULL, "
                + MEMBERSHIP_GROUPID + " INT NOT NULL, "
                + "INDEX (" + MEMBERSHIP_USERID + ", " + MEMBERSHIP_GROUPID + "), "
                + "FOREIGN KEY (" + MEMBERSHIP_USERID + ") "
                + "REFERENCES " + USERS + " (" + USERS_USERID + ") "
                + "ON DELETE CASCADE ON UPDATE RESTRICT" + ") " + tableType);
    }

    @Override
    protected void createPolicyFlags(Statement stmt) throws SQLException {
        // The non-unique index on (user, type) speeds lookups of one flag for a user, and each row
        // holds one SMALLINT flag value.
        stmt.execute("CREATE TABLE " + POLICY_FLAGS + " ("
                + POLICY_FLAGS_USERID + " INT NOT NULL, "
                + POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, "
                + POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, "
                + "INDEX (" + POLICY_FLAGS_USERID + ", " + POLICY_FLAGS_TYPE + "), "
                + "FOREIGN KEY (" + POLICY_FLAGS_USERID + ") "
                + "REFERENCES " + USERS + " (" + USERS_USERID + ") "
                + "ON DELETE CASCADE ON UPDATE RESTRICT" + ") " + tableType);
    }

    @Override
    protected void createServers(Statement stmt) throws SQLException {
        // AUTO_INCREMENT assigns server ids, and the UNIQUE name keeps server names distinct.
        stmt.execute("CREATE TABLE " + SERVER + " ("
                + SERVER_ID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                + SERVER_NAME + " VARCHAR(32) NOT NULL UNIQUE" + ") "
                + tableType);
    }

    @Override
    protected void createTimestamps(Statement stmt) throws SQLException {
        // The time is a TIMESTAMP column here, where the SQL Server form uses DATETIME.
        stmt.execute("CREATE TABLE " + TIMESTAMPS + " ("
                + TIMESTAMPS_USERID + " INT NOT NULL, "
                + TIMESTAMPS_TYPE + " SMALLINT NOT NULL, "
                + TIMESTAMPS_TIME + " TIMESTAMP NOT NULL, "
                + "INDEX (" + TIMESTAMPS_USERID + ", " + TIMESTAMPS_TYPE + "), "
                + "FOREIGN KEY (" + TIMESTAMPS_USERID + ") "
                + "REFERENCES " + USERS + " (" + USERS_USERID + ") "
                + "ON DELETE CASCADE ON UPDATE RESTRICT" + ") " + tableType);

    }

    @Override
    protected void createTokenStrings(Statement stmt) throws SQLException {
        // CHAR(10) strings are indexed by (user, index) for lookups, with no uniqueness enforced
        // on that pair.
        stmt.execute("CREATE TABLE " + TOKEN_STRINGS + " ("
                + TOKEN_STRINGS_USERID + " INT NOT NULL, "
                + TOKEN_STRINGS_STRING + " CHAR(10) NOT NULL, "
                + TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, "
                + "INDEX (" + TOKEN_STRINGS_USERID + ", " + TOKEN_STRINGS_NDEX + "), "
                + "FOREIGN KEY (" + TOKEN_STRINGS_USERID + ") "
                + "REFERENCES " + USERS + " (" + USERS_USERID + ") "
                + "ON DELETE CASCADE ON UPDATE RESTRICT" + ") " + tableType);
    }

    @Override
    protected void createTransport(Statement stmt) throws SQLException {
        // Same layout as the alert table: one index on the user id, and a foreign key that deletes
        // these rows with their user.
        stmt.execute("CREATE TABLE " + TRANSPORT + " ("
                + TRANSPORT_USERID + " INT NOT NULL, "
                + TRANSPORT_TRANSPORTID + " VARCHAR(32) NOT NULL, "
                + TRANSPORT_DESTINATION + " VARCHAR(128) NOT NULL, "
                + "INDEX (" + TRANSPORT_USERID + "), "
                + "FOREIGN KEY (" + TRANSPORT_USERID + ") "
                + "REFERENCES " + USERS + " (" + USERS_USERID + ") "
                + "ON DELETE CASCADE ON UPDATE RESTRICT" + ") "
                + tableType);
    }

    @Override
    protected void createTransStrings(Statement stmt) throws SQLException {
        // Same shape as the token string table: ten-character strings indexed by (user, index),
        // removed when their user is deleted.
        stmt.execute("CREATE TABLE " + TRANS_STRINGS + " ("
                + TRANS_STRINGS_USERID + " INT NOT NULL, "
                + TRANS_STRINGS_STRING + " CHAR(10) NOT NULL, "
                + TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, "
                + "INDEX (" + TRANS_STRINGS_USERID + ", " + TRANS_STRINGS_NDEX + "), "
                + "FOREIGN KEY (" + TRANS_STRINGS_USERID + ") "
                + "REFERENCES " + USERS + " (" + USERS_USERID + ") "
                + "ON DELETE CASCADE ON UPDATE RESTRICT" + ") "
                + tableType);
    }

    @Override
    protected void createUserGroup(Statement stmt) throws SQLException {
        // Group names can be up to 512 characters, and the index on user id supports lookups and
        // the cascading delete.
        stmt.execute("CREATE TABLE " + USER_GROUP + " ("
                + USER_GROUP_USER_ID + " INT NOT NULL, "
                + USER_GROUP_GROUP_NAME + " VARCHAR(512) NOT NULL, "
                + "INDEX (" + USER_GROUP_USER_ID + "), "
                + "FOREIGN KEY (" + USER_GROUP_USER_ID + ") "
                + "REFERENCES " + USERS + " (" + USERS_USERID + ") "
                + "ON DELETE CASCADE ON UPDATE RESTRICT" + ") "
                + tableType);
    }

    @Override
    protected void createUsers(Statement stmt) throws SQLException {
        // Because utf8_bin keeps the username comparison case-sensitive, it is the UNIQUE
        // lower-cased column that makes Alice and alice collide. AUTO_INCREMENT supplies the user
        // id.
        stmt.execute("CREATE TABLE " + USERS + " ("
                + USERS_USERID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                + USERS_REPOSNAME + " VARCHAR(512) NOT NULL, "
                + USERS_USERNAME + " VARCHAR(128) NOT NULL UNIQUE, "
                + USERS_LUSERNAME + " VARCHAR(128) NOT NULL UNIQUE, "
                + USERS_CREDENTIALS + " VARCHAR(256) NOT NULL DEFAULT '', "
                + USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, "
                + USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, "
                + USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, "
                + USERS_SERVER + " SMALLINT NOT NULL" + ") "
                + tableType);
    }

    @Override
    protected void upgradeUserServerID(Statement stmt, int serverID) throws SQLException {
        // Adds the server column to a users table that already exists; it has to run before the
        // UPDATE below, which fills the column in.
        stmt.executeUpdate("ALTER TABLE " + USERS + " ADD COLUMN " + USERS_SERVER + " INTEGER NOT NULL"
                + " REFERENCES " + SERVER + "(" + SERVER_ID + ")"
                + " ON DELETE CASCADE ON UPDATE RESTRICT");
        // With no WHERE clause, every existing user gets the same server. Because serverID is an
        // int, a value of 3 puts the numeric literal 3 at the end of the statement.
        stmt.executeUpdate("UPDATE " + USERS + " SET " + USERS_SERVER + " = " + serverID);
    }

}
