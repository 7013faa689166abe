/*
 * Implements the Oracle flavour of the JDBC user store, filling in the base class's hooks with
 * Oracle-specific DDL, inserts and list queries. The base class calls the create* methods to build
 * the schema, importTables to copy data, and the get*ListSql builders with buildUserList to page
 * through users. Each list builder appends SQL to one StringBuilder and pushes bind values into a
 * shared SQLParamList in placeholder order. When a limit is given, the inner query is wrapped in
 * an outer select capped by ROWNUM, so buildUserList only has to skip the offset. New server rows
 * take their id from SEQUENCE.NextVal; a new user's id is found through the row id the insert
 * returns.
 */
package com.dalrevel.pinsafe.server.user.database;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.oath.ConfigXmlOathManager;
import com.dalrevel.pinsafe.server.oath.OathConfig;
import com.dalrevel.pinsafe.server.oath.token.HotpToken;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.oath.token.TotpToken;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.UserProfile;
import com.dalrevel.pinsafe.server.utility.UserFilter;
import com.dalrevel.pinsafe.utility.ActivityDetails;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class Oracle10gDatabase extends AbstractJDBCDatabaseImpl {

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(Oracle10gDatabase.class);

    /**
     * Hands read-committed isolation to the base class constructor; any DatabaseException it
     * raises propagates to the caller.
     */
    public Oracle10gDatabase() throws DatabaseException {
        super(Connection.TRANSACTION_READ_COMMITTED);
    }

    /**
     * Adds an OathToken to the OathToken store.
     * 
     * @param serialId
     * @param seed
     * @param eventNum
     */
    @Override
    public OathToken addOathToken(String serialId, String seed, int eventNum, String tokenType) {
        // Stays null unless the insert changed at least one row, so callers get null both when the
        // insert fails and when it writes nothing.
        OathToken token = null;
        // One timestamp is both stored in the row and given to the token, so the two always agree.
        Timestamp timestamp = new Timestamp(new Date().getTime());
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(PINsafeSQL.SQL_INSERT_OATH_TOKEN_ORACLE);
            stmt.setString(1, serialId);
            // The seed is stored encrypted, but the in-memory token below is initialised with the
            // plain seed.
            stmt.setString(2, encryptString(seed));
            stmt.setInt(3, eventNum);
            stmt.setTimestamp(4, timestamp);
            if (stmt.executeUpdate() > 0) {
                // Any type string containing the TOTP marker yields a time-based token; every
                // other value, unknown ones included, yields an HOTP token. tokenType must not be
                // null, since contains would throw a NullPointerException that this catch does not
                // handle.
                if (tokenType.contains(OathConfig.TOTP)) {
                    token = new TotpToken(ConfigXmlOathManager.getInstance());
                } else {
                    token = new HotpToken(ConfigXmlOathManager.getInstance());
                }
                token.initialise(seed, serialId, eventNum, timestamp);
            }
        } catch (SQLException e) {
            // SQL errors are logged and swallowed, so the method returns null rather than
            // throwing.
            logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
        } finally {
            // Runs on every path, including after a caught exception.
            tidy(stmt, conn);
        }
        return token;
    }

    @Override
    protected void alterOathTokensTable(final Statement s, final boolean addType, final boolean addDates)
            throws SQLException {
        if (addType) {
            s.execute(PINsafeSQL.SQL_ALTER_TABLE_OATH_ADD_TYPE);
        }
        if (addDates) {
            s.execute(PINsafeSQL.SQL_ALTER_TABLE_OATH_ADD_DATES_ORACLE);
            // Must follow the ALTER so the new date columns exist before defaults are written; it
            // uses the statement's own connection.
            setDefaultOathDates(s.getConnection());
        }
    }

    // The list queries already restrict the rows with ROWNUM, so only the offset is applied here.
    @Override
    protected SortedMap<String, UserProfile> buildUserList(ResultSet rs, int offset, int limit, UserProfile.View view,
            int lockCountOpt) throws SQLException {
        // For offset 20 and limit 10 the query yields at most 30 rows, and the helper receives
        // only the offset of 20.
        return buildUserListAlreadyLimited(rs, offset, view, lockCountOpt);
    }

    @Override
    protected void createActivity(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_ACTIVITY_ORACLE10G);
    }

    @Override
    protected void createAlert(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_ALERT_NO_RESTRICT);
    }

    @Override
    protected void createAttribute(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_ATTRIBUTE_ORACLE);
    }

    @Override
    protected void createAudit(Statement s) throws SQLException {
        // The table is created before its two indexes, which cannot be built on a missing table.
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_AUDIT_ORACLE10G);
        s.execute(PINsafeSQL.SQL_CREATE_INDEX_AUDIT_TIME);
        s.execute(PINsafeSQL.SQL_CREATE_INDEX_AUDIT_USER_ID);
    }

    @Override
    protected void createIdentity(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_IDENTITY_ORACLE10G);
    }

    @Override
    protected void createMembership(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_MEMBERSHIP_NO_RESTRICT);
    }

    @Override
    protected void createOathTokens(Statement s) throws SQLException {
        // The table must exist before the user-id index is created on it.
        createOathTokensTable(s);
        s.execute(PINsafeSQL.SQL_CREATE_INDEX_OATH_USER_ID);
    }

    @Override
    protected void createOathTokensTable(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_OATH_TOKENS_ORACLE);
    }

    @Override
    protected void createPasswordCacheTable(final Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_PASSWORD_CACHE_ORACLE);
    }

    @Override
    protected void createPolicyFlags(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_POLICY_FLAGS_NO_RESTRICT);
    }

    @Override
    protected void createSequence(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_SEQUENCE);
    }

    @Override
    public int createServer(final String serverName, final Connection conn, boolean duplicatesOk) throws DatabaseException {
        // A positive id means a server with this name already exists; a duplicate is returned as
        // is or rejected with a DatabaseException, depending on duplicatesOk.
        int serverID = getServerID(serverName, conn);
        if (serverID > 0) {
            if (duplicatesOk) {
                return serverID;
            } else {
                logger.error("LOG_REPOSITORY_SERVER_EXISTS", serverName);
                throw new DatabaseException("LOG_REPOSITORY_SERVER_EXISTS");
            }
        }
        // If the insert or the second lookup throws SQLException, the error is logged and the
        // value from the first lookup, which is not positive, is returned.
        try {
            Statement s = null;
            try {
                s = conn.createStatement();
                insertServer(s, serverName);
            } finally {
                tidy(s);
            }
            // insertServer returns nothing, so the new id is read back by name.
            serverID = getServerID(serverName, conn);
        }

        catch (SQLException e) {

            logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
        }
        return serverID;
    }

    @Override
    protected void createServers(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_SERVERS_ORACLE10G);
    }

    @Override
    protected void createTokenStrings(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_TOKEN_STRINGS_NO_RESTRICT);
    }

    @Override
    protected void createTransport(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_TRANSPORT_NO_RESTRICT);
    }

    @Override
    protected void createTransStrings(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_TRANS_STRINGS_NO_RESTRICT);
    }

    @Override
    protected void createUserGroup(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_USER_GROUP_NO_RESTRICT);
        // The user-id index depends on the table created just above.
        s.execute(PINsafeSQL.SQL_CREATE_INDEX_USER_GROUP_USER_ID);
    }

    @Override
    protected void createUsers(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_USERS_ORACLE10G);
    }

    @Override
    public String getDbType() {
        return "oracle";
    }

    @Override
    protected String getUserAndAttributesListSql(int serverID, String userGroup, int offset, int limit, String searchField,
            String pattern, UserFilter filter, int lockCountOpt, String[] attrNames, Collection<String> bannedGroups,
            SQLParamList params) {
        StringBuilder qry = new StringBuilder();
        // With a positive limit the inner query is wrapped, so the ROWNUM cap applies to its
        // result rows; with limit 0 or less no wrapper or cap is added and every matching row
        // comes back.
        if (limit > 0) {
            qry.append("SELECT NAME, SC, DC,");
            qry.append("PINLESS, SWIVLET, ADMIN, HELPDESK, TELEPHONY, OATH, ");
            // Two attribute names add ATTR_NAME0, ATTR_VALUE0, ATTR_NAME1, ATTR_VALUE1 to the
            // outer list, one pair per index in array order, matching the per-index fields the
            // inner query adds below.
            for (int idx = 0; idx < attrNames.length; idx++) {
                qry.append("ATTR_NAME").append(idx).append(", ATTR_VALUE").append(idx).append(", ");
            }
            qry.append("ISLOCKED, ISDISABLED, ISDELETED, ISINACTIVE, LOCKCOUNT ");
            qry.append("FROM (");
        }
        qry.append(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST);
        for (int idx = 0; idx < attrNames.length; idx++) {
            PINsafeSQL.addAttributeToFieldList(qry, idx, attrNames[idx]);
        }
        qry.append(PINsafeSQL._SQL_JOIN_USER_NAMES_AND_RIGHTS);
        for (int idx = 0; idx < attrNames.length; idx++) {
            PINsafeSQL.addAttributeJoin(qry, idx, attrNames[idx]);
        }
        // Appends the filter clauses and their bind values before the ROWNUM value is added,
        // keeping params in the same order as the placeholders.
        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, lockCountOpt, bannedGroups,
                params);
        if (limit > 0) {
            qry.append(") WHERE ROWNUM <= ?");
            // The cap counts rows from the start: offset 20 and limit 10 bind ROWNUM <= 30, and
            // buildUserList then skips the first 20.
            params.addInt(limit + offset);
        }
        return qry.toString();
    }

    @Override
    protected String getUserAndGroupsListSql(int serverID, String userGroup, int offset, int limit, String searchField,
            String pattern, UserFilter filter, int lockCountOpt, String[] groups, Collection<String> bannedGroups,
            SQLParamList params) {
        StringBuilder qry = new StringBuilder();
        if (limit > 0) {
            qry.append("SELECT NAME, SC, DC,");
            qry.append("PINLESS, SWIVLET, ADMIN, HELPDESK, TELEPHONY, OATH, ");
            for (int idx = 0; idx < groups.length; idx++) {
                // Three groups add GROUP0, GROUP1, GROUP2, indexed in the same order as the groups
                // array used for the inner fields and joins.
                qry.append("GROUP").append(idx).append(", ");
            }
            qry.append("ISLOCKED, ISDISABLED, ISDELETED, ISINACTIVE, LOCKCOUNT ");
            qry.append("FROM (");
        }
        qry.append(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST);
        for (int idx = 0; idx < groups.length; idx++) {
            PINsafeSQL.addGroupToFieldList(qry, idx, groups[idx]);
        }
        qry.append(PINsafeSQL._SQL_JOIN_USER_NAMES_AND_RIGHTS);
        for (int idx = 0; idx < groups.length; idx++) {
            PINsafeSQL.addGroupJoin(qry, idx, groups[idx]);
        }
        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, lockCountOpt, bannedGroups,
                params);
        if (limit > 0) {
            qry.append(") WHERE ROWNUM <= ?");
            params.addInt(limit + offset);
        }
        return qry.toString();
    }

    @Override
    protected String getUserAndRightsListSql(int serverID, String userGroup, int offset, int limit, String searchField,
            String pattern, UserFilter filter, int lockCountOpt, Collection<String> bannedGroups, SQLParamList params) {
        StringBuilder qry = new StringBuilder();
        if (limit > 0) {
            qry.append("SELECT NAME, SC, DC,");
            qry.append("PINLESS, SWIVLET, ADMIN, HELPDESK, TELEPHONY, OATH, ");
            qry.append("ISLOCKED, ISDISABLED, ISDELETED, ISINACTIVE, LOCKCOUNT ");
            qry.append("FROM (");
        }
        // Uses the plain rights select, with no per-group or per-attribute columns, so the outer
        // list has only the fixed columns.
        qry.append(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS);
        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, lockCountOpt, bannedGroups,
                params);
        if (limit > 0) {
            qry.append(") WHERE ROWNUM <= ?");
            params.addInt(limit + offset);
        }
        return qry.toString();
    }

    @Override
    protected String getUserAndTransportsListSql(int serverID, String userGroup, int offset, int limit, String searchField,
            String pattern, UserFilter filter, int lockCountOpt, String[] groups, String[] attrNames,
            Collection<String> bannedGroups, SQLParamList params) {
        StringBuilder qry = new StringBuilder();
        if (limit > 0) {
            qry.append("SELECT NAME, SC, DC,");
            qry.append("PINLESS, SWIVLET, ADMIN, HELPDESK, TELEPHONY, OATH, ");
            // Group columns come before attribute columns here, the same order in which the inner
            // field list and joins are built below.
            for (int idx = 0; idx < groups.length; idx++) {
                qry.append("GROUP").append(idx).append(", ");
            }
            for (int idx = 0; idx < attrNames.length; idx++) {
                qry.append("ATTR_NAME").append(idx).append(", ATTR_VALUE").append(idx).append(", ");
            }
            qry.append("ISLOCKED, ISDISABLED, ISDELETED, ISINACTIVE, LOCKCOUNT ");
            qry.append("FROM (");
        }
        qry.append(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST);
        for (int idx = 0; idx < groups.length; idx++) {
            PINsafeSQL.addGroupToFieldList(qry, idx, groups[idx]);
        }
        for (int idx = 0; idx < attrNames.length; idx++) {
            PINsafeSQL.addAttributeToFieldList(qry, idx, attrNames[idx]);
        }
        qry.append(PINsafeSQL._SQL_JOIN_USER_NAMES_AND_RIGHTS);
        for (int idx = 0; idx < groups.length; idx++) {
            PINsafeSQL.addGroupJoin(qry, idx, groups[idx]);
        }
        for (int idx = 0; idx < attrNames.length; idx++) {
            PINsafeSQL.addAttributeJoin(qry, idx, attrNames[idx]);
        }
        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, lockCountOpt, bannedGroups,
                params);
        if (limit > 0) {
            qry.append(") WHERE ROWNUM <= ?");
            params.addInt(limit + offset);
        }
        return qry.toString();
    }

    @Override
    protected int getUserAuditDetails(List<ActivityDetails> details, Connection c, int userId, Activity type, int count) {
        // Delegates to the shared history reader, supplying the Oracle statement for audit rows of
        // one user, type and count.
        return getUserHistoryDetails(details, c, PINsafeSQL.SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT_ORACLE, userId, type,
                count, true);
    }

    @Override
    protected void importTables(Connection oldConn, Connection newConn, Map<Integer, Integer> userMap) throws DatabaseException {
        // Every table is copied with the same userMap, and USERS is copied last, after all the
        // other tables listed here.
        importData(oldConn, newConn, Table.AUDIT, userMap);
        importData(oldConn, newConn, Table.ALERT, userMap);
        importData(oldConn, newConn, Table.MEMBERSHIP, userMap);
        importData(oldConn, newConn, Table.POLICY_FLAGS, userMap);
        importData(oldConn, newConn, Table.ACTIVITY, userMap);
        importData(oldConn, newConn, Table.TOKEN_STRINGS, userMap);
        importData(oldConn, newConn, Table.TRANS_STRINGS, userMap);
        importData(oldConn, newConn, Table.TRANSPORT, userMap);
        importData(oldConn, newConn, Table.USER_GROUP, userMap);
        importData(oldConn, newConn, Table.IDENTITY, userMap);
        importData(oldConn, newConn, Table.USER_ATTRS, userMap);
        importData(oldConn, newConn, Table.OATH_TOKENS_ORACLE, userMap);
        importData(oldConn, newConn, Table.USERS, userMap);
    }

    @Override
    protected void insertServer(Statement s, final String xServerName) throws SQLException {
        // Quotes in the name are doubled so it stays inside the SQL literal
        s.execute("INSERT INTO " + SERVERS + " (" + SERVERS_SERVER_ID + ", " + SERVERS_SERVER_NAME + ") VALUES ("
                + SEQUENCE + ".NextVal, '" + String.valueOf(xServerName).replace("'", "''") + "')");
    }

    @Override
    protected int insertUser(Connection c, String reposName, String username, int serverID) throws SQLException {
        int id = 0;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            s = c.prepareStatement(PINsafeSQL.SQL_INSERT_USER_ORACLE10G, Statement.RETURN_GENERATED_KEYS);
            s.setString(1, reposName);
            s.setString(2, username);
            // The third parameter receives the lower-cased form of the name, alongside the name as
            // given.
            s.setString(3, username.toLowerCase());
            s.setInt(4, serverID);
            // Only a single-row insert is followed up; any other count leaves the id at 0.
            if (s.executeUpdate() == 1) {
                r = s.getGeneratedKeys();
                if (r.next()) {
                    // The generated key is the row id; look up the user id from it
                    String rid = r.getString(1);
                    // The first result set and statement are closed before the variables are
                    // reused, because tidy only sees the final pair.
                    r.close();
                    s.close();
                    s = c.prepareStatement(PINsafeSQL.SQL_SELECT_USER_ID_GIVEN_ROWID_ORACLE10G);
                    s.setString(1, rid);
                    r = s.executeQuery();
                    if (r.next()) {
                        id = r.getInt(1);
                    }
                }
            }
        } finally {
            tidy(r, s);
        }
        // 0 means no id was found, either because the insert did not add exactly one row or
        // because no row matched the returned row id.
        return id;
    }

    @Override
    protected void upgradeUserServerID(Statement s, int defaultServer) throws SQLException {
        // NOT NULL with a default means existing rows are filled with defaultServer when the
        // column is added.
        s.executeUpdate("ALTER TABLE " + USERS + " ADD " + USERS_SERVER_ID + " SMALLINT DEFAULT " + defaultServer + " NOT NULL");
    }

}
