/*
 * Adapts the shared JDBC user database to PostgreSQL by supplying its DDL, user-list SQL, user
 * insert and date-based user queries. Each list builder starts from a PostgreSQL select, may add
 * one column and join per attribute or group, lets the inherited getUserListSql append filters and
 * their bound parameters, and then appends LIMIT limit + offset. buildUserList relies on that cap.
 * The query methods take a pooled connection and hand it back through tidy in a finally block.
 */
package com.dalrevel.pinsafe.server.user.database;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.UserProfile;
import com.dalrevel.pinsafe.server.utility.UserFilter;
import com.dalrevel.pinsafe.utility.ActivityDetails;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

/**
 * JDBC database implementation allowing PINsafe to access a PostgreSQL RDBMS.
 */
public class PostgreSQLDatabase extends AbstractJDBCDatabaseImpl {

    private PINsafeLogger logger = PINsafeLogger.getLogger(PostgreSQLDatabase.class);

    public PostgreSQLDatabase() throws DatabaseException {
        super(8);
    }

    /**
     * limit is not passed on because the SQL built below already caps the rows at limit + offset;
     * only offset goes to buildUserListAlreadyLimited.
     */
    protected SortedMap<String, UserProfile> buildUserList(ResultSet rs, int offset, int limit,
                                                           UserProfile.View view,
                                                           int maxLoginTries) throws SQLException {
        return buildUserListAlreadyLimited(rs, offset, view, maxLoginTries);
    }

    protected void createSequence(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_SEQUENCE);
    }

    protected void createServers(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_SERVERS_POSTGRESQL);
    }

    protected void createUsers(Statement s) throws SQLException {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_USERS_POSTGRESQL);
    }

    public String getDbType() {
        return "postgres";
    }

    /**
     * Returns the names in query order with duplicates collapsed by the LinkedHashSet. On any
     * exception it logs and returns null, which differs from an empty set meaning no match.
     */
    public Set<String> getExpiredUsers(Date expiryDate, Activity changeType) {
        Connection conn;
        PreparedStatement stat;
        ResultSet rs;
        Set<String> users;

        try {
            // If getConnection throws, the outer catch handles it and tidy is never reached.
            conn = ConnectionPoolManager.getInstance().getConnection();
            stat = null;
            rs = null;

            try {
                String sql = PINsafeSQL.SQL_SELECT_EXPIRED_USERS_POSTGRESQL;
                stat = conn.prepareStatement(sql);
                Date t = new Date(expiryDate.getTime());
                // Parameter 1 is the activity code, and the same expiry date fills both parameters
                // 2 and 3.
                stat.setInt(1, changeType.getCode());
                stat.setDate(2, t);
                stat.setDate(3, t);
                users = new LinkedHashSet<String>();
                // The loop has an empty body: each step reads the next row and adds its first
                // column.
                for (rs = stat.executeQuery(); rs.next(); users.add(rs.getString(1))) ;
            } finally {
                tidy(rs, stat, conn);
            }

        } catch (Exception se) {
            users = null;
            logger.error("LOG_PINSAFEDATABASE_EXCEPTION", se);
        }

        return users;
    }

    public Set<String> getPendingUsers(Date warnDate, Date expiryDate) {

        Connection conn;
        PreparedStatement stat;
        ResultSet rs;
        Set<String> users;

        try {
            conn = ConnectionPoolManager.getInstance().getConnection();
            stat = null;
            rs = null;

            try {
                String sql = PINsafeSQL.SQL_SELECT_USERS_PENDING_EXPIRY_POSTGRESQL;
                stat = conn.prepareStatement(sql);
                Date t1 = new Date(expiryDate.getTime());
                Date t2 = new Date(warnDate.getTime());
                // Bind order is expiry, warn, expiry, warn for parameters 1 to 4, matching the
                // pending-expiry query.
                stat.setDate(1, t1);
                stat.setDate(2, t2);
                stat.setDate(3, t1);
                stat.setDate(4, t2);
                users = new LinkedHashSet<String>();
                for (rs = stat.executeQuery(); rs.next(); users.add(rs.getString(1))) ;
            } finally {
                tidy(rs, stat, conn);
            }

        } catch (Exception se) {
            users = null;
            logger.error("LOG_PINSAFEDATABASE_EXCEPTION", se);
        }

        return users;
    }

    /**
     * Unlike the two methods above, this one returns the list even after an exception: empty, or
     * holding the rows read before the failure.
     */
    public List<ActivityDetails> getUserActivity(int userId, Activity type, int count) {
        List<ActivityDetails> details = new ArrayList<ActivityDetails>();

        PreparedStatement s = null;
        Connection c = null;
        ResultSet rs = null;

        try {
            c = ConnectionPoolManager.getInstance().getConnection();
            s = c.prepareStatement(PINsafeSQL.SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT);
            s.setInt(1, userId);
            s.setInt(2, type.getCode());
            // count becomes the third parameter of the query.
            s.setInt(3, count);
            rs = s.executeQuery();

            while (rs.next()) {
                ActivityDetails det = new ActivityDetails(rs);
                details.add(det);
            }

        } catch (Exception e) {
            logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
        } finally {
            tidy(rs, s, c);
        }

        return details;
    }

    /**
     * The column loop and the join loop walk attrNames in the same order, so each idx pairs a
     * selected field with its join. An empty array adds neither.
     */
    protected String getUserAndAttributesListSql(int serverID, String userGroup, int offset,
                                                 int limit, String searchField, String pattern,
                                                 UserFilter filter, int maxLoginTries,
                                                 String[] attrNames,
                                                 Collection<String> bannedGroups,
                                                 SQLParamList params) {
        StringBuilder qry = new StringBuilder(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST);
        for (int idx = 0; idx < attrNames.length; ++idx) {
            PINsafeSQL.addAttributeToFieldListPostgreSQL(qry, idx, attrNames[idx]);
        }

        qry.append(PINsafeSQL._SQL_JOIN_USER_NAMES_AND_RIGHTS);

        for (int idx = 0; idx < attrNames.length; ++idx) {
            PINsafeSQL.addAttributeJoin(qry, idx, attrNames[idx]);
        }

        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter,
            maxLoginTries, bannedGroups, params);

        // With limit <= 0 no LIMIT is added and every row is returned. For example, offset 40 and
        // limit 20 give LIMIT 60; the LIMIT parameter is added after getUserListSql's parameters,
        // matching its place at the end of the SQL.
        if (limit > 0) {
            qry.append(" LIMIT ?");
            params.addInt(limit + offset);
        }
        return qry.toString();
    }

    /**
     * Same shape as the attribute variant, with one column and one join per group, paired by idx.
     */
    protected String getUserAndGroupsListSql(int serverID, String userGroup, int offset, int limit,
                                             String searchField, String pattern, UserFilter filter,
                                             int maxLoginTries, String[] groups,
                                             Collection<String> bannedGroups, SQLParamList params) {
        StringBuilder qry =
            new StringBuilder(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_SUBLIST_POSTGRESQL);

        for (int idx = 0; idx < groups.length; ++idx) {
            PINsafeSQL.addGroupToFieldListPostgreSQL(qry, idx, groups[idx]);
        }

        qry.append(PINsafeSQL._SQL_JOIN_USER_NAMES_AND_RIGHTS);

        for (int idx = 0; idx < groups.length; ++idx) {
            PINsafeSQL.addGroupJoin(qry, idx, groups[idx]);
        }

        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter,
            maxLoginTries, bannedGroups, params);

        if (limit > 0) {
            qry.append(" LIMIT ?");
            params.addInt(limit + offset);
        }
        return qry.toString();
    }

    /**
     * Only the PostgreSQL base select differs; filtering and the limit + offset cap follow the
     * same steps as the other builders.
     */
    protected String getUserAndRightsListSql(int serverID, String userGroup, int offset, int limit,
                                             String searchField, String pattern, UserFilter filter,
                                             int maxLoginTries, Collection<String> bannedGroups,
                                             SQLParamList params) {
        StringBuilder qry = new StringBuilder(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_POSTGRESQL);
        
        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter,
            maxLoginTries, bannedGroups, params);

        if (limit > 0) {
            qry.append(" LIMIT ?");
            params.addInt(limit + offset);
        }
        
        return qry.toString();
    }

    protected String getUserAndTransportListSql(int serverID, String userGroup, int offset,
                                                int limit, String searchField, String pattern,
                                                UserFilter filter, int maxLoginTries,
                                                Collection<String> bannedGroups,
                                                SQLParamList params) {
        StringBuilder qry = new StringBuilder(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_TRANSPORT_POSTGRESQL);

        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter,
            maxLoginTries, bannedGroups, params);

        if (limit > 0) {
            qry.append(" LIMIT ?");
            params.addInt(limit + offset);
        }

        return qry.toString();
    }

    /**
     * Binds the repository, the username, the lower-cased username and the server id. Returns 0
     * when no row comes back.
     */
    protected int insertUser(Connection c, String reposName, String username,
                             int serverID) throws SQLException {
        int id = 0;

        PreparedStatement s = null;
        ResultSet r = null;

        try {
            s = c.prepareStatement(PINsafeSQL.SQL_INSERT_USER_POSTGRESQL);
            s.setString(1, reposName);
            s.setString(2, username);
            s.setString(3, username.toLowerCase());
            s.setInt(4, serverID);
            // The insert returns the new id as a result set, possibly after an update count
            boolean flag;
            // execute() returns false when the first result is an update count; getMoreResults()
            // then moves to the next result and reports whether it is a result set.
            if (!(flag = s.execute()))
                flag = s.getMoreResults();
            if (flag) {
                r = s.getResultSet();
                if (r.next())
                    id = r.getInt(1);
            }
        } finally {
            // Only the result set and statement are closed here; the connection belongs to the
            // caller.
            tidy(r, s);
        }

        return id;
    }
}
