package com.dalrevel.pinsafe.server.user.database;

/**
 * Holds SQL text only and runs nothing. Every value is bound through ? markers, and their order
 * follows the column list in each statement, so the binding code must set parameters in that same
 * order.
 */
public class PINsafeSQL {

  // Field delete statements.
  public static final String SQL_DELETE_IDENTITY_GIVEN_USER_ID =
          "DELETE FROM " + AbstractStorage.IDENTITY +
          " " + "WHERE " + AbstractStorage.IDENTITY_USER_ID + " = ?";

  // Server delete statements.
  public static final String SQL_DELETE_SERVERS = "DELETE FROM " +
          AbstractStorage.SERVERS;
  /**
   * Deletes a single server row by id. Users whose USERS_SERVER_ID points at it are not touched
   * here.
   */
  public static final String SQL_DELETE_SERVERS_GIVEN_SERVER_ID =
          "DELETE FROM " + AbstractStorage.SERVERS + " " + "WHERE " +
          AbstractStorage.SERVERS_SERVER_ID + " = ?";

  // OATH token delete statements.
  public static final String SQL_DELETE_ALL_OATH_TOKENS = "DELETE FROM " +
          AbstractStorage.OATH_TOKENS;

  // Strings delete statements.
  public static final String SQL_DELETE_TOKEN_STRINGS_GIVEN_USER_ID =
          "DELETE FROM " + AbstractStorage.TOKEN_STRINGS + " " + "WHERE " +
          AbstractStorage.TOKEN_STRINGS_USER_ID + " = ?";
  /**
   * Uses <= rather than =, so this removes every token string of the user up to and including the
   * given index. For example, index 3 deletes the rows with index 1, 2 and 3 and keeps index 4.
   */
  public static final String SQL_DELETE_TOKEN_STRINGS_GIVEN_USER_ID_AND_INDEX =
          "DELETE FROM " + AbstractStorage.TOKEN_STRINGS + " " + "WHERE " +
          AbstractStorage.TOKEN_STRINGS_USER_ID + " = ? " + "AND " +
          AbstractStorage.TOKEN_STRINGS_NDEX + " <= ?";

  // User activity/audit delete statements.
  public static final String SQL_DELETE_ACTIVITY_GIVEN_USER_ID_AND_TYPE =
          "DELETE FROM " + AbstractStorage.ACTIVITY + " " + "WHERE " +
          AbstractStorage.ACTIVITY_USER_ID + " = ? " + "AND " +
          AbstractStorage.ACTIVITY_ACTIVITY + " = ?";
  /**
   * Removes all transaction strings of one user, whatever their index.
   */
  public static final String SQL_DELETE_TRANS_STRINGS_GIVEN_USER_ID =
          "DELETE FROM " + AbstractStorage.TRANS_STRINGS + " " + "WHERE " +
          AbstractStorage.TRANS_STRINGS_USER_ID + " = ?";
  /**
   * Same <= rule as the token string delete. Every transaction string of the user at or below the
   * given index is removed, not just the one at that index.
   */
  public static final String SQL_DELETE_TRANS_STRINGS_GIVEN_USER_ID_AND_INDEX =
          "DELETE FROM " + AbstractStorage.TRANS_STRINGS + " " + "WHERE " +
          AbstractStorage.TRANS_STRINGS_USER_ID + " = ? " + "AND " +
          AbstractStorage.TRANS_STRINGS_NDEX + " <= ?";

  // Transport delete statements.
  public static final String SQL_DELETE_TRANSPORT_GIVEN_USER_ID =
          "DELETE FROM " + AbstractStorage.TRANSPORT + " WHERE " +
          AbstractStorage.TRANSPORT_USER_ID + " = ?";

  // Group membership delete statements.
  public static final String SQL_DELETE_USER_GROUP_GIVEN_USER_ID =
          "DELETE FROM " + AbstractStorage.USER_GROUP + " WHERE " +
          AbstractStorage.USER_GROUP_USER_ID + " = ?";

  // User delete statements.
  public static final String SQL_DELETE_USERS = "DELETE FROM " +
          AbstractStorage.USERS;
  /**
   * Touches only the USERS table. Rows keyed by those users' ids in other tables are left in place
   * by this statement.
   */
  public static final String SQL_DELETE_USERS_GIVEN_SERVER_ID =
          "DELETE FROM " + AbstractStorage.USERS + " WHERE " +
          AbstractStorage.USERS_SERVER_ID + " = ?";
  /**
   * Matches on USERS_USER_NAME. The parameter must therefore equal the stored name exactly.
   */
  public static final String SQL_DELETE_USERS_GIVEN_USER_NAME_CASE_SENSITIVE =
          "DELETE FROM " + AbstractStorage.USERS + " WHERE " +
          AbstractStorage.USERS_USER_NAME + " = ?";
  /**
   * Name match on USERS_USER_NAME as above, narrowed to one server. Bind the name first and the
   * server id second.
   */
  public static final String SQL_DELETE_USERS_GIVEN_USER_NAME_AND_SERVER_ID_CASE_SENSITIVE =
          "DELETE FROM " + AbstractStorage.USERS + " WHERE " +
          AbstractStorage.USERS_USER_NAME + " = ?" + " AND " +
          AbstractStorage.USERS_SERVER_ID + " = ?";
  /**
   * Matches on USERS_LOW_USER_NAME, not USERS_USER_NAME. The parameter must be in the form stored
   * in that column, which SQL_INSERT_USER binds separately from the plain name.
   */
  public static final String SQL_DELETE_USERS_GIVEN_USER_NAME =
          "DELETE FROM " + AbstractStorage.USERS + " WHERE " +
          AbstractStorage.USERS_LOW_USER_NAME + " = ?";
  /**
   * USERS_LOW_USER_NAME match narrowed to one server. Bind the name first and the server id
   * second.
   */
  public static final String SQL_DELETE_USERS_GIVEN_USER_NAME_AND_SERVER_ID =
          "DELETE FROM " + AbstractStorage.USERS + " WHERE " +
          AbstractStorage.USERS_LOW_USER_NAME + " = ?" + " AND " +
          AbstractStorage.USERS_SERVER_ID + " = ?";

  // Time stamps drop statements.
  public static final String SQL_DROP_TABLE_TIMESTAMPS =
          "DROP TABLE " + AbstractStorage.TIMESTAMPS;

  // Activity insert statements.
  public static final String SQL_INSERT_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME =
          "INSERT INTO " + AbstractStorage.ACTIVITY + " (" +
          AbstractStorage.ACTIVITY_USER_ID + ", " +
          AbstractStorage.ACTIVITY_ACTIVITY + ", " +
          AbstractStorage.ACTIVITY_TIME + ") " +
          "VALUES (?, ?, ?)";
  
  // Alert insert statements.
  public static final String SQL_INSERT_ALERT_USER_ID_TRANSPORT_ID_AND_DESTINATION =
          "INSERT INTO " + AbstractStorage.ALERT + " (" +
          AbstractStorage.ALERT_USER_ID + ", " +
          AbstractStorage.ALERT_TRANSPORT_ID + ", " +
          AbstractStorage.ALERT_DESTINATION + ") " +
          "VALUES (?, ?, ?)";

  // Attribute insert statements.
  public static final String SQL_INSERT_ATTRIBUTE_USER_ID_ATTRIBUTE_ID_AND_ATTRIBUTE_VALUE =
          "INSERT INTO " + AbstractStorage.ATTRIBUTE + " (" +
          AbstractStorage.ATTRIBUTE_USER_ID + ", " +
          AbstractStorage.ATTRIBUTE_ID + "," +
          AbstractStorage.ATTRIBUTE_VALUE + ") " +
          "VALUES (?, ?, ?)";

  // Audit insert statements.
  public static final String SQL_INSERT_AUDIT_USERID_USERNAME_ADDRESS_REPOSITORY_ACTIVITY_AND_TIME =
          "INSERT INTO " + AbstractStorage.AUDIT + " (" +
          AbstractStorage.AUDIT_USER_ID + ", " +
          AbstractStorage.AUDIT_USER_NAME + ", " +
          AbstractStorage.AUDIT_ADDRESS + ", " +
          AbstractStorage.AUDIT_REPOSITORY_NAME + ", " +
          AbstractStorage.AUDIT_ACTIVITY + ", " +
          AbstractStorage.AUDIT_TIME + ") " +
          "VALUES (?, ?, ?, ?, ?, ?)";

  /**
   * The time is taken from CURRENT_TIMESTAMP, so it comes from the database clock. Only five
   * parameters are bound, against six in the variant above.
   */
  public static final String SQL_INSERT_AUDIT_USERID_USERNAME_ADDRESS_REPOSITORY_AND_ACTIVITY =
          "INSERT INTO " + AbstractStorage.AUDIT + " (" +
          AbstractStorage.AUDIT_USER_ID + ", " +
          AbstractStorage.AUDIT_USER_NAME + ", " +
          AbstractStorage.AUDIT_ADDRESS + ", " +
          AbstractStorage.AUDIT_REPOSITORY_NAME + ", " +
          AbstractStorage.AUDIT_ACTIVITY + ", " +
          AbstractStorage.AUDIT_TIME + ") " +
          "VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";

  // Group membership insert statements.
  public static final String SQL_INSERT_MEMBERSHIP_USER_ID_AND_GROUP_ID =
          "INSERT INTO " + AbstractStorage.MEMBERSHIP + " (" +
          AbstractStorage.MEMBERSHIP_USER_ID + ", " +
          AbstractStorage.MEMBERSHIP_GROUP_ID + ") " +
          "VALUES (?, ?)";

  // OATH token insert statements.
  public static final String SQL_INSERT_OATH_TOKEN = "INSERT INTO " +
          AbstractStorage.OATH_TOKENS + " (" + AbstractStorage.OATH_TOKEN_SERIAL + ", " +
          AbstractStorage.OATH_TOKEN_SEED + ", " +
          AbstractStorage.OATH_EVENT_COUNT + ", " +
          AbstractStorage.OATH_TOKEN_TYPE + ", " +
          AbstractStorage.OATH_TOKEN_IMPORT_DATE +
          ") VALUES (?, ?, ?, ?, ?)";

  /**
   * Takes the id from SEQUENCE.NextVal instead of leaving it to the database. The five bound
   * parameters keep the same order as in SQL_INSERT_OATH_TOKEN, so both statements can share one
   * binding routine.
   */
  public static final String SQL_INSERT_OATH_TOKEN_ORACLE =
          "INSERT INTO " + AbstractStorage.OATH_TOKENS +
          " (" + AbstractStorage.OATH_TOKEN_ID + ", " +
          AbstractStorage.OATH_TOKEN_SERIAL + ", " +
          AbstractStorage.OATH_TOKEN_SEED + ", " +
          AbstractStorage.OATH_EVENT_COUNT + ", " +
          AbstractStorage.OATH_TOKEN_TYPE + ", " +
          AbstractStorage.OATH_TOKEN_IMPORT_DATE + ") VALUES (" +
          AbstractStorage.SEQUENCE + ".NextVal, ?, ?, ?, ?, ?)";

  // Cached password insert statements.
	public static final String SQL_INSERT_CACHED_PASSWORD = "INSERT INTO " + AbstractStorage.PASSWORD_CACHE +
			" (" + AbstractStorage.PASSWORD_CACHE_USER_ID + ", " 
				 + AbstractStorage.PASSWORD_CACHE_AGENT_ID + ", " 
				 + AbstractStorage.PASSWORD_CACHE_PASSWORD +
			") VALUES (?, ?, ?)";
	
  // Policy flag insert statements.
  public static final String SQL_INSERT_POLICY_FLAGS_USER_ID_TYPE_AND_VALUE =
          "INSERT INTO " + AbstractStorage.POLICY_FLAGS + " (" +
          AbstractStorage.POLICY_FLAGS_USER_ID + ", " +
          AbstractStorage.POLICY_FLAGS_TYPE + ", " +
          AbstractStorage.POLICY_FLAGS_VALUE + ") " +
          "VALUES (?, ?, ?)";

  // Server insert statements.
  public static final String SQL_INSERT_SERVER_GIVEN_NAME =
          "INSERT INTO " + AbstractStorage.SERVERS + " (" +
          AbstractStorage.SERVERS_SERVER_NAME + ") " +
          "VALUES (?)";

  /**
   * Sequence-driven variant of SQL_INSERT_SERVER_GIVEN_NAME. Only the server name is bound; the id
   * comes from SEQUENCE.NextVal.
   */
  public static final String SQL_INSERT_SERVER_GIVEN_NAME_ORACLE10G =
          "INSERT INTO " + AbstractStorage.SERVERS + " (" +
          AbstractStorage.SERVERS_SERVER_ID + ", " +
          AbstractStorage.SERVERS_SERVER_NAME + ") " +
          "VALUES (" + AbstractStorage.SEQUENCE + ".NextVal, ?)";

  // Strings insert statements.
  public static final String SQL_INSERT_TOKEN_STRINGS_USER_ID_STRING_AND_INDEX =
          "INSERT INTO " + AbstractStorage.TOKEN_STRINGS + " (" +
          AbstractStorage.TOKEN_STRINGS_USER_ID + ", " +
          AbstractStorage.TOKEN_STRINGS_STRING + ", " +
          AbstractStorage.TOKEN_STRINGS_NDEX + ") " +
          "VALUES (?, ?, ?)";

  // User activity/audit insert statements.
  public static final String SQL_INSERT_TRANS_STRINGS_USER_ID_STRING_AND_INDEX =
          "INSERT INTO " + AbstractStorage.TRANS_STRINGS + " (" +
          AbstractStorage.TRANS_STRINGS_USER_ID + ", " +
          AbstractStorage.TRANS_STRINGS_STRING + ", " +
          AbstractStorage.TRANS_STRINGS_NDEX + ") " +
          "VALUES (?, ?, ?)";

  // Transport insert statements.
  public static final String SQL_INSERT_TRANSPORT_USER_ID_TRANSPORT_ID_AND_DESTINATION =
          "INSERT INTO " + AbstractStorage.TRANSPORT + " (" +
          AbstractStorage.TRANSPORT_USER_ID + ", " +
          AbstractStorage.TRANSPORT_TRANSPORT_ID + ", " +
          AbstractStorage.TRANSPORT_DESTINATION + ") " +
          "VALUES (?, ?, ?)";

  // User insert statements.
  public static final String SQL_INSERT_USER =
          "INSERT INTO " + AbstractStorage.USERS + " (" +
          AbstractStorage.USERS_REPOS_NAME + ", " +
          AbstractStorage.USERS_USER_NAME + ", " +
          AbstractStorage.USERS_LOW_USER_NAME + ", " +
          AbstractStorage.USERS_SERVER_ID + ") " +
          "VALUES (?, ?, ?, ?)";

  // Group membership insert statements.
  public static final String SQL_INSERT_USER_GROUP_GIVEN_USER_ID_AND_GROUP_NAME =
          "INSERT INTO " + AbstractStorage.USER_GROUP + " (" +
          AbstractStorage.USER_GROUP_USER_ID + ", " +
          AbstractStorage.USER_GROUP_GROUP_NAME + ") " +
          "VALUES (?, ?)";

  // User activity/audit insert statements.
  public static final String SQL_INSERT_USER_ID_AND_ACTIVITY =
          "INSERT INTO " + AbstractStorage.ACTIVITY + " (" +
          AbstractStorage.ACTIVITY_USER_ID + ", " +
          AbstractStorage.ACTIVITY_ACTIVITY + ", " +
          AbstractStorage.ACTIVITY_TIME + ") " + "VALUES (?, ?, CURRENT_TIMESTAMP)";

  // Field insert statements.
  public static final String SQL_INSERT_USER_ID_IDENTITY_AND_FINGERPRINT =
          "INSERT INTO " + AbstractStorage.IDENTITY + " (" +
          AbstractStorage.IDENTITY_USER_ID + ", " +
          AbstractStorage.IDENTITY_IDENTITY + ", " +
          AbstractStorage.IDENTITY_FINGERPRINT + ") " +
          "VALUES (?, ?, ?)";

  // Field update statemens
  public static final String SQL_UPDATE_FINGERPRINT_GIVEN_USER_ID =
          "UPDATE " + AbstractStorage.IDENTITY + " " +
          "SET " + AbstractStorage.IDENTITY_FINGERPRINT + " = ? " +
          "WHERE " + AbstractStorage.IDENTITY_USER_ID + " = ?";

  /**
   * Sends two statements in one batch. The trailing SELECT SCOPE_IDENTITY() returns the identity
   * generated by this insert, so the caller must read the id from that second result. The four
   * bound parameters match SQL_INSERT_USER.
   */
  public static final String SQL_INSERT_USER_MSSQL =
          "INSERT INTO " + AbstractStorage.USERS + " (" +
          AbstractStorage.USERS_REPOS_NAME + ", " +
          AbstractStorage.USERS_USER_NAME + ", " +
          AbstractStorage.USERS_LOW_USER_NAME + ", " +
          AbstractStorage.USERS_SERVER_ID + ") " +
          "VALUES (?, ?, ?, ?); " + "SELECT SCOPE_IDENTITY()";

  /**
   * The user id comes from SEQUENCE.NextVal. The four bound parameters keep the order of
   * SQL_INSERT_USER: repository name, user name, USERS_LOW_USER_NAME value, server id.
   */
  public static final String SQL_INSERT_USER_ORACLE10G =
          "INSERT INTO " + AbstractStorage.USERS + " (" +
          AbstractStorage.USERS_USER_ID + ", " +
          AbstractStorage.USERS_REPOS_NAME + ", " +
          AbstractStorage.USERS_USER_NAME + ", " +
          AbstractStorage.USERS_LOW_USER_NAME + ", " +
          AbstractStorage.USERS_SERVER_ID + ") " +
          "VALUES (" + AbstractStorage.SEQUENCE + ".NextVal, ?, ?, ?, ?)";

  // Fingerprint statements.
  public static final String SQL_INVALIDATE_FINGERPRINTS =
          "UPDATE " + AbstractStorage.IDENTITY + " " +
          "SET " + AbstractStorage.IDENTITY_FINGERPRINT + " = ''";

  // Rename repository statements.
  public static final String SQL_RENAME_REPOSITORY =
          "UPDATE " + AbstractStorage.SERVERS + " " +
          "SET " + AbstractStorage.SERVERS_SERVER_NAME +
          " = ? " + "WHERE " + AbstractStorage.SERVERS_SERVER_NAME + " = ?";

  // Rename group statements.
  public static final String SQL_RENAME_REPOSITORY_GROUP =
          "UPDATE " + AbstractStorage.USER_GROUP + " " +
          "SET " + AbstractStorage.USER_GROUP_GROUP_NAME + " = ? " +
          "WHERE " + AbstractStorage.USER_GROUP_GROUP_NAME + " = ?";

  // Reset lock count.
  public static final String SQL_RESET_USERS_LOCK_COUNT_GIVEN_USER_ID =
          "UPDATE " + AbstractStorage.USERS + " " +
          "SET " + AbstractStorage.USERS_LOCK_COUNT + " = 0 " +
          "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";

  // Reset reset count.
  public static final String SQL_RESET_USERS_RESET_COUNT_GIVEN_USER_ID =
          "UPDATE " + AbstractStorage.USERS + " " +
          "SET " + AbstractStorage.USERS_RESET_COUNT + " = 0 " +
          "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";

  // User select statements.
  public static final String SQL_SELECT_ACTIVE_USERS =
          "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
          "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.POLICY_FLAGS +
          " " + "WHERE " + AbstractStorage.USERS + "." +
          AbstractStorage.USERS_USER_ID + " = " + AbstractStorage.POLICY_FLAGS + "." +
          AbstractStorage.POLICY_FLAGS_USER_ID + " " +
          "AND " + AbstractStorage.POLICY_FLAGS + "." +
          AbstractStorage.POLICY_FLAGS_TYPE + " = ? " +
          "AND " + AbstractStorage.POLICY_FLAGS + "." +
          AbstractStorage.POLICY_FLAGS_VALUE + " = ? " +
          "ORDER BY " + AbstractStorage.USERS + "." +
          AbstractStorage.USERS_LOW_USER_NAME;

  public static final String SQL_SELECT_ACTIVE_USERS_GIVEN_SERVER_ID = "";

  // User activity/audit select statements.
  public static final String SQL_SELECT_ACTIVITY_AND_TIME_GIVEN_USER_ID =
          "SELECT " + AbstractStorage.ACTIVITY_ACTIVITY + ", " +
          AbstractStorage.ACTIVITY_TIME + " " +
          "FROM " + AbstractStorage.ACTIVITY +
          " " + "WHERE " + AbstractStorage.ACTIVITY_USER_ID + " = ?";

  /**
   * The quoted '?' and '-' are constant text columns, not bind markers. Only two parameters are
   * bound: the activity user id and then the activity type. The result has seven columns in the
   * order listed.
   */
  public static final String SQL_SELECT_ACTIVITY_BY_USER_AND_TYPE =
          "SELECT " + AbstractStorage.F_ACTIVITY_ACTIVITY +
          ", " + "'?', " + "'-', " + AbstractStorage.F_SERVERS_SERVER_NAME + ", " +
          AbstractStorage.F_ACTIVITY_TIME +
          ", " + AbstractStorage.F_ACTIVITY_USER_ID + ", " +
          AbstractStorage.F_USERS_USER_NAME + " " +
          "FROM " + AbstractStorage.ACTIVITY + " " +
          "JOIN " + AbstractStorage.USERS + " " +
          "ON " + AbstractStorage.F_USERS_USER_ID +
          " = " + AbstractStorage.F_ACTIVITY_USER_ID +
          " " + "JOIN " + AbstractStorage.SERVERS + " " +
          "ON " + AbstractStorage.F_SERVERS_SERVER_ID + " = " + AbstractStorage.F_USERS_SERVER_ID +
          " " + "WHERE " + AbstractStorage.F_ACTIVITY_USER_ID + " =? " +
          " " + "AND " + AbstractStorage.F_ACTIVITY_ACTIVITY + " =?";

  /**
   * Returns the transport id and destination columns, in that order, for every alert row of the
   * given user.
   */
  public static final String SQL_SELECT_ALERT_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID =
          "SELECT " + AbstractStorage.ALERT_TRANSPORT_ID +
          ", " + AbstractStorage.ALERT_DESTINATION + " " +
          "FROM " + AbstractStorage.ALERT + " " +
          "WHERE " + AbstractStorage.ALERT_USER_ID + " = ?";
}
