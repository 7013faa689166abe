/*
 * Builds the SQL Server form of the user store's tables and inserts user rows, supplying
 * dialect-specific SQL to the JDBCDatabaseImpl base through overrides. Each create method runs one
 * or two statements on the Statement it is given. Every table except the servers table points at
 * the users table with ON DELETE CASCADE, so the users table has to exist before any of them, and
 * deleting a user removes that user's rows everywhere. insertUser sends the INSERT and an identity
 * query as one batch and reads the new key back from the second result.
 */
package com.dalrevel.pinsafe.user.database;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MSSqlDatabase extends JDBCDatabaseImpl {
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(MSSqlDatabase.class);

    public MSSqlDatabase() {
		super(8);
        logger.debugEntering();
        logger.debugLeaving();
    }

    @Override
    protected void createAlert(Statement stmt) throws SQLException {
        // The user id is itself the primary key, so a user can have at most one alert row, and a
        // second insert for the same user fails on the key.
        stmt.execute("CREATE TABLE " + ALERT + " ("
                + ALERT_USERID + " INT NOT NULL PRIMARY KEY REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE, "
                + ALERT_TRANSPORTID + " VARCHAR(32) NOT NULL, "
                + ALERT_DESTINATION + " VARCHAR(128) NOT NULL" + ")");
    }

    @Override
    protected void createMembership(Statement stmt) throws SQLException {
        // The composite key on (user, group) rejects adding the same user to the same group twice,
        // while still letting a user belong to many groups.
        stmt.execute("CREATE TABLE " + MEMBERSHIP + " ("
                + MEMBERSHIP_USERID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE, "
                + MEMBERSHIP_GROUPID + " INT NOT NULL, "
                + "CONSTRAINT " + MEMBERSHIP_MEMBERSHIP_PK + " PRIMARY KEY (" + MEMBERSHIP_USERID + ", " + MEMBERSHIP_GROUPID + ")"
                + ")");
    }

    @Override
    protected void createPolicyFlags(Statement stmt) throws SQLException {
        // Keyed on (user, type), so each user holds exactly one value per flag type, and changing
        // a flag must update the row rather than insert another.
        stmt.execute("CREATE TABLE " + POLICY_FLAGS + " ("
                + POLICY_FLAGS_USERID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE, "
                + POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, "
                + POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, "
                + "CONSTRAINT " + POLICY_FLAGS_POLICY_FLAGS_PK + " PRIMARY KEY (" + POLICY_FLAGS_USERID + ", " + POLICY_FLAGS_TYPE + ")"
                + ")");
    }

    @Override
    protected void createServers(Statement stmt) throws SQLException {
        // IDENTITY(1,1) numbers servers from 1 upward in steps of 1, and the UNIQUE name stops two
        // rows from sharing a server name.
        stmt.execute("CREATE TABLE " + SERVER + " ("
                + SERVER_ID + " INT IDENTITY(1,1) NOT NULL PRIMARY KEY CLUSTERED, "
                + SERVER_NAME + " VARCHAR(32) NOT NULL UNIQUE"
                + ")");
    }

    @Override
    protected void createTimestamps(Statement stmt) throws SQLException {
        // One stored time per (user, type) pair, kept as DATETIME.
        stmt.execute("CREATE TABLE " + TIMESTAMPS + " ("
                + TIMESTAMPS_USERID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE, "
                + TIMESTAMPS_TYPE + " SMALLINT NOT NULL, "
                + TIMESTAMPS_TIME + " DATETIME NOT NULL, "
                + "CONSTRAINT " + TIMESTAMPS_TIMESTAMPS_PK + " PRIMARY KEY (" + TIMESTAMPS_USERID + ", " + TIMESTAMPS_TYPE + ")"
                + ")");

    }

    @Override
    protected void createTokenStrings(Statement stmt) throws SQLException {
        // CHAR(10) pads shorter strings with spaces to ten characters, and the (user, index) key
        // allows one string per index position for each user.
        stmt.execute("CREATE TABLE " + TOKEN_STRINGS + " ("
                + TOKEN_STRINGS_USERID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE, "
                + TOKEN_STRINGS_STRING + " CHAR(10) NOT NULL, "
                + TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, "
                + "CONSTRAINT " + TOKEN_STRINGS_TOKEN_STRINGS_PK + " PRIMARY KEY (" + TOKEN_STRINGS_USERID + ", " + TOKEN_STRINGS_NDEX + ")"
                + ")");
    }

    @Override
    protected void createTransport(Statement stmt) throws SQLException {
        // As with the alert table, the user id is the primary key, so each user has at most one
        // transport row.
        stmt.execute("CREATE TABLE " + TRANSPORT + " ("
                + TRANSPORT_USERID + " INT NOT NULL PRIMARY KEY REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE, "
                + TRANSPORT_TRANSPORTID + " VARCHAR(32) NOT NULL, "
                + TRANSPORT_DESTINATION + " VARCHAR(128) NOT NULL" + ")");
    }

    @Override
    protected void createTransStrings(Statement stmt) throws SQLException {
        stmt.execute("CREATE TABLE " + TRANS_STRINGS + " ("
                + TRANS_STRINGS_USERID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE, "
                + TRANS_STRINGS_STRING + " CHAR(10) NOT NULL, "
                + TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, "
                + "CONSTRAINT " + TRANS_STRINGS_TRANS_STRINGS_PK + " PRIMARY KEY (" + TRANS_STRINGS_USERID + ", " + TRANS_STRINGS_NDEX + ")"
                + ")");
    }

    @Override
    protected void createUserGroup(Statement stmt) throws SQLException {
        // This table has no key, so the same user and group name can be stored more than once.
        stmt.execute("CREATE TABLE " + USER_GROUP + " ("
                + USER_GROUP_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE, "
                + USER_GROUP_GROUP_NAME + " VARCHAR(512) NOT NULL" + ")");
        // The index needs the table to exist, so it runs as a second statement after the CREATE
        // TABLE, and it serves lookups and cascading deletes by user id.
        stmt.execute("CREATE INDEX " + USER_GROUP_USER_IDX + " ON " + USER_GROUP + " (" + USER_GROUP_USER_ID + ")");
    }

    @Override
    protected void createUsers(Statement stmt) throws SQLException {
        // Both the username and its lower-cased copy are UNIQUE, so names that differ only in
        // case, such as Alice and alice, collide on the lower-cased column. IDENTITY(1,1) gives
        // the first user id 1, so a generated id is never 0. The server column is a plain SMALLINT
        // with no reference to the servers table.
        stmt.execute("CREATE TABLE " + USERS + " ("
                + USERS_USERID + " INT IDENTITY(1,1) NOT NULL PRIMARY KEY CLUSTERED, "
                + USERS_REPOSNAME + " VARCHAR(512) NOT NULL, "
                + USERS_USERNAME + " VARCHAR(128) NOT NULL UNIQUE, "
                + USERS_LUSERNAME + " VARCHAR(128) NOT NULL UNIQUE, "
                + USERS_CREDENTIALS + " VARCHAR(256) NOT NULL DEFAULT '', "
                + USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, "
                + USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, "
                + USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, "
                + USERS_SERVER + " SMALLINT NOT NULL" + ")");
    }

    @Override
    protected int insertUser(Connection conn, String rn, String un, int serverID) throws SQLException {
        // Sending the INSERT and SELECT SCOPE_IDENTITY() as one batch returns the key generated by
        // this INSERT in this scope, not one produced by another session.
        PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + USERS + " ("
                + USERS_REPOSNAME + ", " + USERS_USERNAME + ", " + USERS_LUSERNAME + ", " + USERS_SERVER + ") "
                + "VALUES (?, ?, ?, ?); "
                + "SELECT SCOPE_IDENTITY()");
        // Stays 0 when no result set or no row comes back, a value IDENTITY(1,1) never generates
        // for a real user.
        int uid = 0;
        try {
            pstmt.setString(1, rn);
            pstmt.setString(2, un);
            // The lower-cased copy fills the case-folded unique column, and a null un throws
            // NullPointerException here before anything is sent.
            pstmt.setString(3, un.toLowerCase());
            pstmt.setInt(4, serverID);
            // For this batch the first result is the INSERT's update count, so execute normally
            // returns false.
            boolean more = pstmt.execute();
            // skip the update count of the INSERT to reach the SCOPE_IDENTITY() result
            if (!more) more = pstmt.getMoreResults();
            if (more) {
                ResultSet rset = pstmt.getResultSet();
                try {
                    // SCOPE_IDENTITY() returns a numeric value, which getInt converts to the int
                    // key.
                    if (rset.next()) uid = rset.getInt(1);
                } finally {
                    rset.close();
                }
            }
        } finally {
            // Closing in finally means a failure in execute, such as a duplicate username raised
            // as SQLException, still releases the statement before the exception propagates.
            pstmt.close();
        }
        return uid;

    }

}
