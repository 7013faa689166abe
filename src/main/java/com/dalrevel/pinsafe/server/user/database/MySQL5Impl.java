/*
 * Adapts the shared JDBC user database to MySQL: each CREATE TABLE gets an engine, charset and
 * collation suffix built once from the TableType given to the protected constructor. The
 * list-query builders reuse the base class query text and append a LIMIT of offset plus limit, so
 * buildUserList passes only the offset on to the row builder. The remaining methods add OATH token
 * columns, upgrade the users table with a server id, and clear users from tokens, choosing between
 * case-respecting and lower-casing queries.
 */
package com.dalrevel.pinsafe.server.user.database;

import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.UserProfile;
import com.dalrevel.pinsafe.server.utility.UserFilter;
import com.dalrevel.pinsafe.utility.ActivityDetails;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

public class MySQL5Impl extends AbstractJDBCDatabaseImpl
{

    protected enum TableType
    {
        /**
         * The constant's name becomes the ENGINE value in the table suffix through toString.
         */
        INNODB, NDB
    };

    /*-------------------------------------------------------[ Constructors ]---------------------------------------------------------*/

	protected MySQL5Impl(final TableType type) throws DatabaseException
	{
    	// For INNODB this yields " ENGINE = INNODB DEFAULT CHARSET = utf8 COLLATE = utf8_bin"; the
    	// leading space lets it be appended directly to each CREATE TABLE text.
    	tableType = " ENGINE = " + type.toString() + " DEFAULT CHARSET = utf8 COLLATE = utf8_bin";
	}

    /*-----------------------------------------------------[ Instance Methods ]-------------------------------------------------------*/

    /**
     * {@inheritDoc}
     * 
     */
    protected void alterOathTokensTable(final Statement s, final boolean addType, final boolean addDates) throws SQLException
    {
        // The two flags are independent; when both are true the type column is added before the
        // date columns.
        if (addType)
            s.execute(PINsafeSQL.SQL_ALTER_TABLE_OATH_ADD_TYPE_MYSQL);
        if (addDates)
        {
            s.execute(PINsafeSQL.SQL_ALTER_TABLE_OATH_ADD_DATES_MYSQL);
            // Defaults are written only after the date columns exist, using the statement's own
            // connection.
            setDefaultOathDates(s.getConnection());
        }
    }

    protected SortedMap<String, UserProfile> buildUserList(final ResultSet rs, final int offset, final int limit, final UserProfile.View view, final int maxLoginTries) throws SQLException
    {
    	// The generated SQL already ends in LIMIT offset plus limit, so only the offset is passed
    	// on.
    	return buildUserListAlreadyLimited(rs, offset, view, maxLoginTries);    	
    }

    protected void createActivity(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_ACTIVITY_MYSQL + tableType);    	
    }
    
    protected void createAlert(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_ALERT_MYSQL + tableType);    	
    }
    
    protected void createAttribute(final Statement s) throws SQLException
    {
    	// With checks off, MySQL accepts foreign keys that name tables not yet created; they are
    	// turned back on straight after the create.
    	s.execute("SET FOREIGN_KEY_CHECKS=0");
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_ATTRIBUTE_MYSQL + tableType);    	
    	s.execute("SET FOREIGN_KEY_CHECKS=1");
    }
    
    protected void createAudit(final Statement s) throws SQLException
    {
    	// The table is created before its indexes, which need it to exist.
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_AUDIT + tableType);
    	s.execute(PINsafeSQL.SQL_CREATE_INDEX_AUDIT_TIME);
    	s.execute(PINsafeSQL.SQL_CREATE_INDEX_AUDIT_USER_ID);
    }
    
    protected void createIdentity(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_IDENTITY_MYSQL + tableType);    	
    }
    
    protected void createMembership(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_MEMBERSHIP_MYSQL + tableType);    	
    }
    
    protected void createOathTokensTable(final Statement s) throws SQLException
    {
        // This table gets the same engine and collation suffix as the other tables.
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_OATH_TOKENS_MYSQL + tableType);
    }
    
    protected void createPasswordCacheTable(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_PASSWORD_CACHE + tableType);    	
    }
    
    protected void createPolicyFlags(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_POLICY_FLAGS_MYSQL + tableType);    	
    }
    
    protected void createServers(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_SERVERS_MYSQL + tableType);    	
    }
    
    protected void createTokenStrings(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_TOKEN_STRINGS_MYSQL + tableType);    	
    }
    
    protected void createTransport(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_TRANSPORT_MYSQL + tableType);    	
    }
    
    protected void createTransStrings(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_TRANS_STRINGS_MYSQL + tableType);    	
    }
    
    protected void createUserGroup(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_USER_GROUP_MYSQL + tableType);    	
    }
    
    protected void createUsers(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_USERS_MYSQL + tableType);    	
    }

    public String getDbType() 
    {
    	return "mysql";
    }

    protected String getUserAndAttributesListSql(final int serverID, final String userGroup, final int offset, final int limit, final String searchField, final String pattern, final UserFilter filter, final int maxLoginTries, final String[] attrNames, final Collection<String> bannedGroups, final SQLParamList params)
    {
        // The base class builds the full query, then the cap is appended at the end, since LIMIT
        // must follow every other clause.
        final StringBuffer qry = new StringBuffer(super.getUserAndAttributesListSql(serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, attrNames, bannedGroups, params));
        if (limit > 0)
        {
            qry.append(" LIMIT ?");
            // Added after everything the base class put into params, matching the LIMIT
            // placeholder's place at the end; for example offset 40 and limit 20 bind 60.
            params.addInt(limit + offset);
        }
        return qry.toString();
    }
    
    protected String getUserAndGroupsListSql(final int serverID, final String userGroup, final int offset, final int limit, final String searchField, final String pattern, final UserFilter filter, final int maxLoginTries, final String[] groups, final Collection<String> bannedGroups, final SQLParamList params)
    {
        final StringBuffer qry = new StringBuffer(super.getUserAndGroupsListSql(serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, groups, bannedGroups, params));
        if (limit > 0)
        {
            qry.append(" LIMIT ?");
            params.addInt(limit + offset);
        }
        return qry.toString();
    }

    protected String getUserAndRightsListSql(final int serverID, final String userGroup, final int offset, final int limit, final String searchField, final String pattern, final UserFilter filter, final int maxLoginTries, final Collection<String> bannedGroups, final SQLParamList params)
    {
        final StringBuffer qry = new StringBuffer(super.getUserAndRightsListSql(serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params));
        if (limit > 0)
        {
            qry.append(" LIMIT ?");
            params.addInt(limit + offset);
        }
        return qry.toString();
    }

    protected String getUserAndTransportsListSql(final int serverID, final String userGroup, final int offset, final int limit, final String searchField, final String pattern, final UserFilter filter, final int maxLoginTries, final String[] groups, final String[] attrNames, final Collection<String> bannedGroups, final SQLParamList params)
    {
        final StringBuffer qry = new StringBuffer(super.getUserAndTransportsListSql(serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, groups, attrNames, bannedGroups, params));
        if (limit > 0)
        {
            qry.append(" LIMIT ?");
            params.addInt(limit + offset);
        }
        return qry.toString();
    }

    protected int getUserAuditDetails(final List<ActivityDetails> details, final Connection c, final int userId, final Activity type,
            final int count)
    {
        // One audit query serves every MySQL setup, so no version branch is needed here.
        return getUserHistoryDetails(details, c, PINsafeSQL.SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT, userId, type, count, true);
    }
    
    /**
     * {@inheritDoc}
     */
    protected void removeMarkedUsersFromTokens(final Connection conn, final int serverID) throws SQLException
    {
        PreparedStatement s = null;

        try
        {
            // The server id is the only parameter; the update affects whatever rows the query
            // marks for that server.
            s = conn.prepareStatement(PINsafeSQL.SQL_UDPATE_REMOVE_MARKED_TOKENS_MYSQL);
            s.setInt(1, serverID);
            s.executeUpdate();
        }
        finally
        {
            tidy(s);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void removeUserFromTokens(final Connection conn, final String username) throws SQLException
    {
        PreparedStatement stat = null;
        try
        {
            // Case-sensitive mode binds the name as given; otherwise it is lower-cased to match
            // the lower-casing query.
            if (isCaseSensitive())
            {
                stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_RESPECTING_CASE_MYSQL);
                stat.setString(1, username);
            }
            else
            {
                stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_MYSQL);
                stat.setString(1, username.toLowerCase());
            }

            stat.executeUpdate();            
        }
        finally
        {
            tidy(stat);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void removeUserFromTokens(final Connection conn, final String username, final int serverId) throws SQLException
    {
        PreparedStatement stat = null;
        try
        {
            if (isCaseSensitive())
            {
                stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_RESPECTING_CASE_MYSQL);
                stat.setString(1, username);
            }
            else
            {
                stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_MYSQL);
                stat.setString(1, username.toLowerCase());
            }
            // The server id is bound at index 2 in both branches, after the name.
            stat.setInt(2, serverId);

            stat.executeUpdate();
        }
        finally
        {
            tidy(stat);
        }
    }

    
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.database.AbstractJDBCDatabaseImpl#upgradeUserServerID(java.sql.Statement, int)
     */
    protected void upgradeUserServerID(final Statement s, final int defaultServer) throws SQLException
    {
        String sql = PINsafeSQL.SQL_ALTER_TABLE_USERS_ADD_SERVER_ID_MYSQL;
        
        // The column must be added before the update below can fill it.
        s.executeUpdate(sql);

        // Every existing user row gets the default server id; the int is written into the SQL
        // text, so no parameter is bound.
        sql = "UPDATE " + USERS + " " + "SET " + USERS_SERVER_ID + " = " + defaultServer;
        s.executeUpdate(sql);
    }
    
    /*-----------------------------------------------------[ Private Members ]--------------------------------------------------------*/
    private final String tableType;
}
