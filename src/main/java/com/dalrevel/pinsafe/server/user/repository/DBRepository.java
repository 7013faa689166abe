/*
 * Reads a user directory from a relational database over JDBC. configure passes the saved settings
 * to setConnection, which checks the driver and URL and picks identifier quote characters from the
 * URL's database type; setUserTableDetails and setMembershipDetails then build parameterized SQL
 * for the password check, the disabled flag and group membership. Because those builders quote
 * names with cleanName, setConnection must run before them. Each lookup opens its own connection,
 * binds the user or group name, reads the rows and closes everything. A lookup whose SQL was never
 * built returns an empty or false result.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Database Repository
 *
 */
public class DBRepository
        extends AbstractRepositoryBase {

    /**
     * Setting keys read in configure; T_JDBC_CLASS doubles as the scheme that setConnection
     * requires at the start of the database URL.
     */
    private static final String T_JDBC_CLASS = "jdbc";
    private static final String T_DATABASE_URL = "databaseurl";
    private static final String T_USER_TABLE = "usertable";
    private static final String T_USER_ID_FIELD = "userid";
    private static final String T_MEMBER_TABLE = "membertable";
    private static final String T_MEMBER_USERNAME = "memberuser";
    private static final String T_MEMBER_GROUPNAME = "membergroup";
    private String databaseUrl;
    private String dbPassword;
    private String dbUsername;
    /**
     * Set by the three setup steps in configure; isConfigured needs all three to be true.
     */
    private boolean jdbcConfigured = false;
    private boolean userTableConfigured = false;
    private boolean memberTableConfigured = false;
    private final PINsafeLogger logger = PINsafeLogger.getLogger(DBRepository.class);
    /**
     * Prebuilt SQL strings; a null value means that feature was not configured, so the matching
     * lookup skips the database and returns its default.
     */
    private String sqlComparePassword;
    private String sqlGetGroupMembers;
    private String sqlGetGroupsForUser;
    private String sqlIsUserDisabled;
    private String useridField;
    private String userTableName;
    /**
     * Opening and closing quote characters chosen by setConnection and used by cleanName.
     */
    private char startIdent;
    private char endIdent;

    /**
     * Runs a COUNT query that matches both the user id and the password columns, so a non-zero
     * count means the pair exists. Returns false when no password column is configured, when no
     * row comes back, or on any SQL error, which is logged.
     */
    @Override
    public boolean checkPassword(String user, String password) {
        boolean result = false;

        if (sqlComparePassword != null && !"".equals(sqlComparePassword)) {
            Connection conn = null;
            try {
                conn = getConnection();
                final PreparedStatement stat = conn.prepareStatement(sqlComparePassword);
                stat.setString(1, user);
                stat.setString(2, password);
                ResultSet rs = null;
                try {
                    rs = stat.executeQuery();
                    if (rs.next()) {
                        final int resVal = rs.getInt(1);
                        result = resVal != 0;
                    } else {
                        result = false;
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } catch (SQLException e) {
                logger.error("", e);
                result = false;
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        logger.error("JDBC_ERROR_CLOSING", e);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Quotes an identifier with the database's delimiters, dropping any
     * character other than letters, digits, spaces and underscores; dots
     * split the name into separately quoted parts.
     */
    private String cleanName(String name) {
        if (name == null) {
            name = "";
        }
        // Two extra slots hold the opening and closing quote characters.
        StringBuilder cleanName = new StringBuilder(name.length() + 2);

        cleanName.append(startIdent);
        for (int idx = 0; idx < name.length(); idx++) {
            char c = name.charAt(idx);
            // Any other character is dropped, so with MySQL quoting "user-name" becomes
            // `username`, and a null name becomes an empty quoted identifier.
            if (Character.isLetterOrDigit(c) ||
                    ' ' == c ||
                    '_' == c) {
                cleanName.append(c);
            } else if (c == '.' &&
                    idx < name.length() - 1) {
                // A dot closes the current part and opens the next; a trailing dot is skipped so
                // no empty part follows. With SQL Server quoting, "dbo.users" gives [dbo].[users]
                // and "users." gives [users].
                cleanName.append(endIdent);
                cleanName.append('.');
                cleanName.append(startIdent);
            }
        }
        cleanName.append(endIdent);

        return cleanName.toString();
    }

    /**
     * Nothing to release, because every lookup opens and closes its own connection.
     */
    @Override
    public void close() {
    }

    /**
     * Loads the stored settings in the order the helpers need: the connection first, because it
     * sets the quote characters, then the user table and membership queries that quote names with
     * cleanName.
     */
    @Override
    public void configure(ConfigurationGroup group) {
        super.configure(group);
        setUserAttribute(group.getString("userattribute"));
        jdbcConfigured = setConnection(
                group.getString(T_JDBC_CLASS),
                group.getString(T_DATABASE_URL),
                group.getString("administrator"),
                group.getEncrypted("password"));
        setUserTableDetails(
                group.getString(T_USER_TABLE),
                group.getString(T_USER_ID_FIELD),
                group.getString("pwdattribute"),
                group.getString("disabledFlag"));
        setMembershipDetails(
                group.getString(T_MEMBER_TABLE),
                group.getString(T_MEMBER_GROUPNAME),
                group.getString(T_MEMBER_USERNAME));
        setDomainQualifier(group.getString("domainQualifier"));
        setQualifierFormat(group.getChoice("reposQualOptions").getValue());
    }

    /**
     * Lookup by an arbitrary attribute is not supported here and always yields an empty map.
     */
    @Override
    public Map<String, String[]> getAttributes(String idAttrName, String idAttrValue, String[] attrNames)
            throws RepositoryException {
        return new TreeMap<String, String[]>();
    }

    /**
     * Selects the requested columns from the user table for one user id. Each non-null value is
     * stored under the name it was requested by, as a one-element array; if several rows match,
     * later rows overwrite earlier ones. SQL errors are logged and whatever was read is returned.
     */
    @Override
    public Map<String, String[]> getAttributes(String username, String[] attributes)
            throws RepositoryException {
        final Map<String, String[]> attrs = new TreeMap<String, String[]>();
        if (userTableName != null &&
                !"".equals(userTableName) &&
                attributes != null &&
                attributes.length > 0) {
            final StringBuilder sql = new StringBuilder("SELECT ");
            // The first name is always quoted, even when blank; only the later names get the blank
            // check below.
            sql.append(cleanName(attributes[0]));
            for (int idx = 1; idx < attributes.length; idx++) {
                final String attr = attributes[idx];
                sql.append(", ");
                if (attr != null && !"".equals(attr.trim())) {
                    sql.append(cleanName(attr));
                } else {
                    // An empty literal keeps column idx + 1 lined up with attributes[idx]. With
                    // MySQL quoting, a table users, an id column uid and the names {"email", "",
                    // "phone"}, the query is SELECT `email`, '', `phone` FROM `users` WHERE `uid`
                    // = ?.
                    sql.append("''");
                }
            }

            sql.append(" FROM ");
            // The table and id column were already quoted by setUserTableDetails, so they are
            // appended as they are.
            sql.append(userTableName);
            sql.append(" WHERE ");
            sql.append(useridField);
            sql.append(" = ?");
            Connection conn = null;
            try {
                conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql.toString());
                stat.setString(1, username);
                ResultSet rs = null;
                try {
                    rs = stat.executeQuery();
                    while (rs.next()) {
                        for (int idx = 0; idx < attributes.length; idx++) {
                            String value = rs.getString(idx + 1);
                            if (value != null) {
                                attrs.put(attributes[idx],
                                        new String[]{value});
                            }
                        }
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } catch (SQLException e) {
                logger.error("", e);
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        logger.error("JDBC_ERROR_CLOSING", e);
                    }
                }
            }
        }

        return attrs;
    }

    /**
     * Opens a new connection with the URL and credentials stored by setConnection; the caller owns
     * it and must close it.
     */
    private Connection getConnection()
            throws SQLException {
        return DriverManager.getConnection(databaseUrl, dbUsername, dbPassword);
    }

    @Override
    protected String getDefaultInitialPasswordAttribute() {
        return "";
    }

    @Override
    protected String getDefaultInitialPinAttribute() {
        return "";
    }

    /**
     * Lists the users in one group, sorted and without duplicates by the TreeSet. Unlike the other
     * lookups, a SQL failure is logged and rethrown as RepositoryException instead of giving a
     * partial result. The set is empty when membership is not configured.
     */
    @Override
    public Set<String> getGroupMembers(String group) throws RepositoryException {
        final Set<String> members = new TreeSet<String>();

        if (sqlGetGroupMembers != null && !"".equals(sqlGetGroupMembers)) {
            Connection conn = null;
            try {
                conn = getConnection();
                final PreparedStatement stat = conn.prepareStatement(sqlGetGroupMembers);
                stat.setString(1, group);

                ResultSet rs = null;
                try {
                    rs = stat.executeQuery();
                    while (rs.next()) {
                        members.add(rs.getString(1));
                    }
                } catch (SQLException e) {
                    if (rs != null) {
                        rs.close();
                    }
                    logger.error("DB_REPOS_ERROR", e);
                    throw new RepositoryException(e);
                }
            } catch (SQLException e) {
                logger.error("DB_REPOS_ERROR", e);
                throw new RepositoryException(e);
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        logger.error("JDBC_ERROR_CLOSING", e);
                    }
                }
            }
        }
        return members;
    }

    /**
     * Reverse of getGroupMembers: lists the groups that contain one user. SQL errors are logged,
     * and any groups read before the failure are still returned.
     */
    @Override
    public Set<String> getGroups(String username) {
        final Set<String> groups = new TreeSet<String>();

        if (sqlGetGroupsForUser != null && !"".equals(sqlGetGroupsForUser)) {
            Connection conn = null;
            try {
                conn = getConnection();
                final PreparedStatement stat = conn.prepareStatement(sqlGetGroupsForUser);
                stat.setString(1, username);

                ResultSet rs = null;
                try {
                    rs = stat.executeQuery();
                    while (rs.next()) {
                        groups.add(rs.getString(1));
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } catch (SQLException e) {
                logger.error("DB_REPOS_ERROR", e);
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        logger.error("JDBC_ERROR_CLOSING", e);
                    }
                }
            }
        }

        return groups;
    }

    /**
     * Reports NotConfigured unless all three setup steps succeeded. Otherwise it tests the
     * database by opening and closing a connection: OK on success, Invalid after a logged
     * SQLException.
     */
    @Override
    public RepositoryState getState() {
        if (!isConfigured()) {
            return RepositoryState.NotConfigured;
        } else {
            try {
                final Connection conn = getConnection();
                conn.close();
                return RepositoryState.OK;
            } catch (SQLException e) {
                logger.error("DB_REPOS_ERROR", e);
            }
        }

        return RepositoryState.Invalid;
    }

    @Override
    public boolean isBrowseable() {
        return false;
    }

    @Override
    public boolean isConfigured() {
        return jdbcConfigured && userTableConfigured && memberTableConfigured;
    }

    /**
     * Reads the disabled column for the first matching row; any non-zero value means disabled.
     * Under JDBC, getInt returns 0 for SQL NULL, so a NULL flag reads as enabled. The result is
     * false with no flag column, no matching row, or a logged SQL error.
     */
    @Override
    public boolean isDisabled(String username) throws RepositoryException {
        boolean result = false;

        if (sqlIsUserDisabled != null && !"".equals(sqlIsUserDisabled)) {
            Connection conn = null;
            try {
                conn = getConnection();
                final PreparedStatement stat = conn.prepareStatement(sqlIsUserDisabled);
                stat.setString(1, username);
                ResultSet rs = null;
                try {
                    rs = stat.executeQuery();
                    if (rs.next()) {
                        final int resVal = rs.getInt(1);
                        result = resVal != 0;
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } catch (SQLException e) {
                logger.error("DB_REPOS_ERROR", e);
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        logger.error("JDBC_ERROR_CLOSING", e);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean isIgnoreNameChange() {
        return false;
    }

    /**
     * No lasting connection is held, so there is nothing to open.
     */
    @Override
    public boolean open()
            throws RepositoryException {
        return true;
    }

    @Override
    public void registerConfiguration() {
    }

    /**
     * Registers every setting that configure reads, with its default. The key strings must match
     * those read in configure, or the saved values will not be found.
     */
    @Override
    public void registerConfiguration(ConfigurationSection section, String groupName) {
        super.registerConfiguration(section, groupName);
        final ConfigurationGroup configGroup = getConfigGroup();
        configGroup.registerString(T_JDBC_CLASS, "");
        configGroup.registerString(T_DATABASE_URL, "");
        configGroup.registerString("administrator", "");
        configGroup.registerEncrypted("password");
        registerSyncSchedule(configGroup);
        configGroup.registerString(T_USER_TABLE, "");
        configGroup.registerString(T_USER_ID_FIELD, "");
        configGroup.registerString("userattribute", "");
        registerAttributes(configGroup);
        configGroup.registerString("disabledFlag", "");
        configGroup.registerString(T_MEMBER_TABLE, "");
        configGroup.registerString(T_MEMBER_USERNAME, "");
        configGroup.registerString(T_MEMBER_GROUPNAME, "");
        configGroup.registerBoolean("markdeleted", true);
        registerDomainConfiguration(configGroup);
        registerPhoneOptions(configGroup);

        configGroup.registerBoolean("browseable", false, true);
    }

    /**
     * Registers the settings in the "repository" section of the configuration store.
     */
    @Override
    public void registerConfiguration(String groupName) {
        registerConfiguration(
                ConfigurationStore.getSection("repository"),
                groupName);
    }

    /**
     * Returns false without changing the stored URL, credentials or quote characters in these
     * cases: the driver class or URL is blank; the class fails to load or instantiate; it is not a
     * java.sql.Driver; the username is blank; or the URL has fewer than three colon-separated
     * parts or does not start with "jdbc" in any letter case.
     */
    private boolean setConnection(String driver, String uri, String uname, String pword) {
        if (driver == null ||
                "".equals(driver) ||
                uri == null ||
                "".equals(uri)) {
            return false;
        }
        try {
            // Loading the driver class through Class.forName lets it register with DriverManager,
            // which getConnection relies on.
            Object jdbcDriver = Class.forName(driver).newInstance();
            if (!(jdbcDriver instanceof Driver)) {
                logger.error("JDBC_INVALID_DRIVER", driver);
                return false;
            }
        } catch (InstantiationException e) {
            logger.error("JDBC_DRIVER_LOAD_FAILED", e);
            return false;
        } catch (IllegalAccessException e) {
            logger.error("JDBC_DRIVER_LOAD_FAILED", e);
            return false;
        } catch (ClassNotFoundException e) {
            logger.error("JDBC_DRIVER_LOAD_FAILED", e);
            return false;
        }
        if (uri == null || "".equals(uri) ||
                uname == null || "".equals(uname)) {
            return false;
        }

        String[] parts = uri.split(":");
        if (parts.length < 3) {
            return false;
        }

        if (T_JDBC_CLASS.compareTo(parts[0].toLowerCase()) != 0) {
            return false;
        }

        final String sqlType = parts[1].toLowerCase();
        if ("mysql".equals(sqlType)) {
            this.startIdent = '`';
            this.endIdent = '`';
        } else {
            if ("sqlserver".equals(sqlType)) {
                this.startIdent = '[';
                this.endIdent = ']';
            } else {
                this.startIdent = '"';
                this.endIdent = '"';
            }
        }

        this.databaseUrl = uri;
        this.dbUsername = uname;
        // A missing password is stored as an empty string.
        this.dbPassword = pword == null ? "" : pword;
        return true;
    }

    /**
     * Needs all three names, or it returns and leaves memberTableConfigured false. It builds two
     * queries over the same table, one for each direction. With double quotes, a table members, a
     * group column grp and a user column usr give SELECT "usr" FROM "members" WHERE "grp" = ? for
     * members and SELECT "grp" FROM "members" WHERE "usr" = ? for groups.
     */
    private void setMembershipDetails(String tableName, String groupField, String userField) {
        if (tableName == null ||
                "".equals(tableName) ||
                groupField == null ||
                "".equals(groupField) ||
                userField == null ||
                "".equals(userField)) {
            return;
        }
        tableName = cleanName(tableName);
        groupField = cleanName(groupField);
        userField = cleanName(userField);

        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(userField);
        sql.append(" FROM ");
        sql.append(tableName);
        sql.append(" WHERE ");
        sql.append(groupField);
        sql.append(" = ?");
        sqlGetGroupMembers = sql.toString();

        sql = new StringBuilder("SELECT ");
        sql.append(groupField);
        sql.append(" FROM ");
        sql.append(tableName);
        sql.append(" WHERE ");
        sql.append(userField);
        sql.append(" = ?");
        sqlGetGroupsForUser = sql.toString();

        this.memberTableConfigured = true;
    }

    /**
     * The table and id column are required; without them it returns and userTableConfigured stays
     * false. The password and disabled columns are optional, and each one present adds its own
     * query.
     */
    private void setUserTableDetails(String tableName, String userField, String passwordField, String disabledField) {
        if (tableName == null ||
                "".equals(tableName) ||
                userField == null ||
                "".equals(userField)) {
            return;
        }

        userTableName = cleanName(tableName);
        useridField = cleanName(userField);

        // Set before the optional columns are checked, so isConfigured can be true while
        // checkPassword, with no password query, always returns false.
        userTableConfigured = true;
        if (passwordField != null &&
                !"".equals(passwordField)) {
            // The supplied password is bound as a parameter and compared for equality with the
            // stored column value in SQL.
            StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ");
            sql.append(userTableName);
            sql.append(" WHERE ");
            sql.append(useridField);
            sql.append(" = ? AND ");
            sql.append(cleanName(passwordField));
            sql.append(" = ?");
            sqlComparePassword = sql.toString();
        }
        if (disabledField != null &&
                !"".equals(disabledField)) {
            StringBuilder sql = new StringBuilder("SELECT ");
            sql.append(cleanName(disabledField));
            sql.append(" FROM ");
            sql.append(userTableName);
            sql.append(" WHERE ");
            sql.append(useridField);
            sql.append(" = ?");
            sqlIsUserDisabled = sql.toString();
        }
    }

}
