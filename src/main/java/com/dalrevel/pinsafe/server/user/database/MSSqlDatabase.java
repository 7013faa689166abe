/*
 * Adapts the shared JDBC user database to SQL Server: it supplies dialect-specific table and index
 * creation, builds paged user-list queries, reads back the id of a newly inserted user and clears
 * users from tokens. The Version chosen at construction is kept in MSSQL_VERSION and consulted by
 * the list builders and the audit lookup. Paging fetches the first offset plus limit rows with
 * TOP, and buildUserList then passes only the offset on to the row builder. Every builder appends
 * its SELECT head and per-item columns and joins, then hands the same StringBuilder and parameter
 * list to getUserListSql for the rest of the query.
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

public class MSSqlDatabase extends AbstractJDBCDatabaseImpl
{

    /**
     * The code below only ever compares against SQL2005 and SQL2000, so SQL2008 follows the
     * non-SQL2005 path in the list queries and the non-SQL2000 path in the audit lookup.
     */
    protected enum Version
    {
    	SQL2000, SQL2005, SQL2008
    };

    /*-------------------------------------------------------[ Constructors ]---------------------------------------------------------*/

    public MSSqlDatabase()
    {
        // The no-argument form picks SQL2005, so row caps in list queries are bound as parameters
        // rather than written into the SQL text.
        this(Version.SQL2005);
    }

    protected MSSqlDatabase(final Version version)
    {
        super(8);
        // Final, so the dialect choice holds for the object's whole life.
        MSSQL_VERSION = version;
    }

    /*-----------------------------------------------------[ Instance Methods ]-------------------------------------------------------*/

    protected void alterAuditAddressLength(final Statement s) throws DatabaseException
    {
        try
        {
            // ALTER returns no rows; any SQLException is wrapped in DatabaseException so callers
            // only see the database layer's exception type.
            s.execute(PINsafeSQL.SQL_ALTER_AUDIT_SET_ADDRESS_LENGTH_MSSQL);
        }
        catch (final SQLException x)
        {
            throw new DatabaseException(x);
        }
    }

    /**
     * Alters the attribute table to increase the length of the value field.
     * 
     * @param s
     * @throws DatabaseException
     */
    protected void alterAttributeValueLength(final Statement s) throws DatabaseException
    {
        try
        {
            s.executeUpdate(PINsafeSQL.SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE_MSSQL);
        }
        catch (final SQLException e)
        {
            throw new DatabaseException(e);
        }
    }

    protected SortedMap<String, UserProfile> buildUserList(final ResultSet rs, final int offset, final int limit, final UserProfile.View view, final int maxLoginTries) throws SQLException
    {
    	// The query has already been capped at offset plus limit rows with TOP, so limit is not
    	// passed on; only the offset goes to the helper.
    	return buildUserListAlreadyLimited(rs, offset, view, maxLoginTries);
    }
    
    protected void createActivity(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_ACTIVITY_MSSQL);    	
    }
    
    protected void createAlert(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_ALERT_NO_RESTRICT);    	
    }
    
    protected void createAttribute(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_ATTRIBUTE_MSSQL);    	
    }
    
    protected void createAudit(final Statement s) throws SQLException
    {
    	// The table is created before its two indexes, which need it to exist; if any statement
    	// throws, the rest are not run and the exception reaches the caller.
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_AUDIT_MSSQL);    	
    	s.execute(PINsafeSQL.SQL_CREATE_INDEX_AUDIT_TIME);
    	s.execute(PINsafeSQL.SQL_CREATE_INDEX_AUDIT_USER_ID);
    }
    
    protected void createMembership(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_MEMBERSHIP_NO_RESTRICT);    	
    }
    
    protected void createOathTokensTable(final Statement s) throws SQLException
    {
        s.execute(PINsafeSQL.SQL_CREATE_TABLE_OATH_TOKENS_MSSQL);
    }
    
    protected void createPasswordCacheTable(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_PASSWORD_CACHE_NO_RESTRICT);    	
    }
    
    protected void createPolicyFlags(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_POLICY_FLAGS_NO_RESTRICT);    	
    }
    
    protected void createServers(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_SERVERS_MSSQL);    	
    }
    
    protected void createTokenStrings(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_TOKEN_STRINGS_NO_RESTRICT);    	
    }
    
    protected void createTransport(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_TRANSPORT_NO_RESTRICT);    	
    }
    
    protected void createTransStrings(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_TRANS_STRINGS_NO_RESTRICT);    	
    }
    
    protected void createUserGroup(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_USER_GROUP_NO_RESTRICT);    	
    	// Runs after the table create, since the index needs the table.
    	s.execute(PINsafeSQL.SQL_CREATE_INDEX_USER_GROUP_USER_ID);
    }
    
    protected void createUsers(final Statement s) throws SQLException
    {
    	s.execute(PINsafeSQL.SQL_CREATE_TABLE_USERS_MSSQL);    	
    }

    public String getDbType()
    {
    	return "mssql";
    }

    protected String getUserAndAttributesListSql(final int serverID, final String userGroup, final int offset, final int limit, final String searchField, final String pattern, final UserFilter filter, final int maxLoginTries, final String[] attrNames, final Collection<String> bannedGroups, final SQLParamList params)
    {
        final StringBuilder qry = new StringBuilder();

        // A limit of zero or below means no cap, so the plain SELECT head is used and no count
        // parameter is added.
        if (limit > 0)
        {
            // For SQL2005 the row count is a bound parameter, added here before anything
            // getUserListSql adds, to match the placeholder in the SELECT head.
            if (MSSQL_VERSION == Version.SQL2005)
            {
                qry.append(PINsafeSQL._SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_LIST);
                params.addInt((limit + offset));
            }
            else
            {
                // Other versions get the count written straight into the text with String.format,
                // so the parameter list stays untouched; for example offset 20 and limit 10 give
                // TOP 30.
                qry.append(String.format(PINsafeSQL._SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_2000_LIST, (limit + offset)));
            }
        }
        else
            qry.append(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST);

        // Each attribute adds a column before the join clause and a join after it, with the same
        // index used in both loops so each column pairs with its join.
        for (int idx = 0; idx < attrNames.length; ++idx)
            PINsafeSQL.addAttributeToFieldList(qry, idx, attrNames[idx]);
        
        qry.append(PINsafeSQL._SQL_JOIN_USER_NAMES_AND_RIGHTS);

        for (int idx = 0; idx < attrNames.length; ++idx)
            PINsafeSQL.addAttributeJoin(qry, idx, attrNames[idx]);
        
        // getUserListSql appends the remaining clauses and their parameters onto the same builder,
        // so the head must already be complete here.
        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params);
        return qry.toString();
    }
    
    /**
     * Same shape as the attribute query, but with one column and one join per group name.
     */
    protected String getUserAndGroupsListSql(final int serverID, final String userGroup, final int offset, final int limit, final String searchField, final String pattern, final UserFilter filter, final int maxLoginTries, final String[] groups, final Collection<String> bannedGroups, final SQLParamList params)
    {
        final StringBuilder qry = new StringBuilder();

        if (limit > 0)
        {
            if (MSSQL_VERSION == Version.SQL2005)
            {
                qry.append(PINsafeSQL._SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_LIST);
                params.addInt((limit + offset));
            }
            else
            {
                qry.append(String.format(PINsafeSQL._SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_2000_LIST, (limit + offset)));
            }
        }
        else
            qry.append(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST);

        for (int idx = 0; idx < groups.length; ++idx)
            PINsafeSQL.addGroupToFieldList(qry, idx, groups[idx]);
        
        qry.append(PINsafeSQL._SQL_JOIN_USER_NAMES_AND_RIGHTS);

        for (int idx = 0; idx < groups.length; ++idx)
            PINsafeSQL.addGroupJoin(qry, idx, groups[idx]);
        
        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params);
        return qry.toString();
    }

    /**
     * No per-item columns or joins, so the non-list SELECT templates are used.
     */
    protected String getUserAndRightsListSql(final int serverID, final String userGroup, final int offset, final int limit, final String searchField, final String pattern, final UserFilter filter, final int maxLoginTries, final Collection<String> bannedGroups, final SQLParamList params)
    {
        final StringBuilder qry = new StringBuilder();
        
        if (limit > 0)
        {
            if (MSSQL_VERSION == Version.SQL2005)
            {
                qry.append(PINsafeSQL._SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS);
                params.addInt(limit + offset);
            }
            else
                qry.append(String.format(PINsafeSQL._SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_2000, limit + offset));
        }
        else            
            qry.append(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS);

        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params);
        return qry.toString();
    }

    /**
     * Groups are added before attributes in both the column list and the join list, and each kind
     * numbers its items from zero.
     */
    protected String getUserAndTransportsListSql(final int serverID, final String userGroup, final int offset, final int limit, final String searchField, final String pattern, final UserFilter filter, final int maxLoginTries, final String[] groups, final String[] attrNames, final Collection<String> bannedGroups, final SQLParamList params)
    {
        final StringBuilder qry = new StringBuilder();

        if (limit > 0)
        {
            if (MSSQL_VERSION == Version.SQL2005)
            {
                qry.append(PINsafeSQL._SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_LIST);
                params.addInt((limit + offset));
            }
            else
                qry.append(String.format(PINsafeSQL._SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_2000_LIST, (limit + offset)));
        }
        else
            qry.append(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST);

        for (int idx = 0; idx < groups.length; ++idx)
            PINsafeSQL.addGroupToFieldList(qry, idx, groups[idx]);

        for (int idx = 0; idx < attrNames.length; ++idx)
            PINsafeSQL.addAttributeToFieldList(qry, idx, attrNames[idx]);
        
        qry.append(PINsafeSQL._SQL_JOIN_USER_NAMES_AND_RIGHTS);

        for (int idx = 0; idx < groups.length; ++idx)
            PINsafeSQL.addGroupJoin(qry, idx, groups[idx]);
        
        for (int idx = 0; idx < attrNames.length; ++idx)
            PINsafeSQL.addAttributeJoin(qry, idx, attrNames[idx]);
        
        getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params);
        
        return qry.toString();
    }

    protected int getUserAuditDetails(final List<ActivityDetails> details, final Connection c, final int userId, final Activity type,
            final int count)
    {
        // For SQL2000 the count is formatted into the SQL text and false is passed as the last
        // argument; every other version uses the fixed query and passes true.
        if (MSSQL_VERSION == Version.SQL2000)
            return getUserHistoryDetails(details, c, String.format(PINsafeSQL.SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT_MSSQL2000, count), userId, type,
                    count, false);
        else
            return getUserHistoryDetails(details, c, PINsafeSQL.SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT_MSSQL, userId, type, count, true);

    }
    
    protected int insertUser(final Connection c, final String reposName, final String username, final int serverID) throws SQLException
    {
        // Stays 0 when the statement yields no result set or an empty one, so callers get 0 rather
        // than an exception in those cases.
        int id = 0;
        PreparedStatement s = null;
        ResultSet r = null;

        try
        {
            s = c.prepareStatement(PINsafeSQL.SQL_INSERT_USER_MSSQL);
            s.setString(1, reposName);
            s.setString(2, username);
            // The third column receives a lower-cased copy of the name; a null username throws
            // before the statement runs.
            s.setString(3, username.toLowerCase());
            s.setInt(4, serverID);
            // The generated id may follow an update count, so skip to the first result set
            boolean flag;
            // execute returns false when the first result is an update count; getMoreResults then
            // moves to the next result and reports whether that is a result set.
            if (!(flag = s.execute()))
                flag = s.getMoreResults();

            if (flag)
            {
                r = s.getResultSet();
                if (r.next())
                {
                    id = r.getInt(1);
                }
            }            
        }
        finally
        {
            // Closes the result set and statement whether or not the insert succeeded; the
            // connection stays open for the caller.
            tidy(r, s);
        }

        return id;
    }

    /**
     * {@inheritDoc}
     */
    protected void removeMarkedUsersFromTokens(final Connection conn, final int serverID) throws SQLException
    {
        PreparedStatement s = null;

        try
        {
            s = conn.prepareStatement(PINsafeSQL.SQL_UDPATE_REMOVE_MARKED_TOKENS_MSSQL);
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
            // Case-sensitive mode binds the name as given to the case-respecting query; otherwise
            // the name is lower-cased, matching how insertUser stores its lower-cased copy.
            if (isCaseSensitive())
            {
                stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_RESPECTING_CASE_MSSQL);
                stat.setString(1, username);
            }
            else
            {
                stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_MSSQL);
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
                stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_RESPECTING_CASE_MSSQL);
                stat.setString(1, username);
            }
            else
            {
                stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_MSSQL);
                stat.setString(1, username.toLowerCase());
            }
            // The server id is bound at index 2 in both branches, after the name.
            stat.setInt(2, serverId);

            stat.executeUpdate();
        }
        finally
        {
            // Runs even when preparing or executing fails, so the statement is always closed.
            tidy(stat);
        }
    }

    /*-----------------------------------------------------[ Private Members ]--------------------------------------------------------*/
    private final Version MSSQL_VERSION;
}
