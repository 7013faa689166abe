/*
 * Backs one user record in a relational store through JDBC, implementing PINsafeUser by reading
 * and writing rows keyed by the user's database ID, in tables and columns named by constants
 * inherited from Storage. Each public operation prepares its own statement on the shared
 * connection, commits on success or rolls back when a row count is unexpected, logs SQLExceptions
 * and returns a sentinel (null, -1, false or an empty value) instead of throwing. Credentials are
 * kept as one AES/CBC-encrypted text blob whose IV comes from the creation timestamp and username,
 * so both constructors set those fields before setCiphers runs. Token and transport strings are
 * consumed in index order: the index getters find the lowest remaining index, and the string
 * getters return one entry and delete it along with all lower ones. close returns the connection
 * to the pool only when the instance owns it.
 */
package com.dalrevel.pinsafe.user.database;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.Tuple;
import com.dalrevel.pinsafe.utility.Utility;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NullCipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PINsafe user object for database repositories.
 */
public class PINsafeUserImpl extends Storage implements PINsafeUser {

	// Constants
	private static final String ALGORITHM = "AES";
	private static final String MODE = "CBC";
	private static final String PAD = "PKCS5Padding";
	/**
	 * Both ciphers use this transformation, AES in CBC mode with PKCS5 padding, so ciphertext is
	 * always whole 16-byte blocks; every instance shares the one key below and only the IV from
	 * getIV differs per user.
	 */
	private static final String TRANSFORMATION = ALGORITHM + "/" + MODE + "/" + PAD;
	// Placeholder key bytes
	private static final SecretKeySpec KEY = new SecretKeySpec(new byte[] {
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 }, ALGORITHM);

	// Logger
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PINsafeUserImpl.class);

	// Members
	private int _id;
	/**
	 * The user name is fixed at construction; it feeds the IV and is written into, and checked
	 * against, the stored credential blob.
	 */
	private String _username;
	private int _serverID;
	private String _serverName;
	/**
	 * The creation time in milliseconds is mixed into the IV and embedded in the credential blob;
	 * getCredentials returns values only when the stored time equals this one, so a different
	 * timestamp leaves saved credentials unreadable through this object.
	 */
	private Timestamp _created;
	/**
	 * Every method runs on this single connection and ends its own transaction with commit or
	 * rollback.
	 */
	private Connection _conn;
	/**
	 * setCiphers initialises both ciphers once with the same key and IV; doFinal returns a Cipher
	 * to its initialised state, so each enc or dec call starts again from that IV.
	 */
	private Cipher decryptor;
	private Cipher encryptor;
	/**
	 * When true, close hands _conn back to ConnectionPoolManager; when false, the caller keeps
	 * responsibility for the connection.
	 */
	private boolean _ownConnection;

	/**
	 * Standard constructor using the user's stored creation time for encrypting
	 * persistant user credentials.
	 * 
	 * @param connection
	 *            AuthDB connection
	 * @param userID
	 *            User database ID
	 * @param username
	 *            User name of PINsafeID
	 * @param serverID
	 *            Database ID of host server
	 * @param serverName
	 *            Hostname of server
	 * @param ownConnection
	 *            User object/connection ownership
	 */
	public PINsafeUserImpl(Connection connection, int userID, String username, int serverID, String serverName,
			boolean ownConnection) {
		logger.debugEntering(connection, userID);
		_conn = connection;
		_id = userID;
		_username = username;
		_serverID = serverID;
		_serverName = serverName;
		// This must come after _conn and _id are assigned, because getTimestamp queries with them;
		// if no CREATION row exists it yields null, and setCiphers then falls back to NullCipher.
		_created = getTimestamp(TimestampType.CREATION);
		_ownConnection = ownConnection;
		// This runs last because the IV depends on both _created and _username.
		setCiphers();
		logger.debugLeaving();
	}

	/**
	 * Constructor using the given creation time for encrypting persistant user
	 * credentials.
	 * 
	 * @param connection
	 *            AuthDB connection
	 * @param userID
	 *            User database ID
	 * @param username
	 *            User name of PINsafeID
	 * @param serverID
	 *            Database ID of host server
	 * @param serverName
	 *            Hostname of server
	 * @param timestamp
	 *            Creation time stamp
	 * @param ownConnection
	 *            User object/connection ownership
	 */
	public PINsafeUserImpl(Connection connection, int userID, String username, int serverID, String serverName,
			Timestamp timestamp, boolean ownConnection) {
		logger.debugEntering(connection, userID);
		_conn = connection;
		_id = userID;
		_username = username;
		_serverID = serverID;
		_serverName = serverName;
		// The caller's timestamp is used as given, without checking it against any stored CREATION
		// row; credentials written through this instance embed it.
		_created = timestamp;
		_ownConnection = ownConnection;
		// Same ordering rule as the other constructor: fields first, then ciphers.
		setCiphers();
		logger.debugLeaving();
	}

	@Override
	public boolean canUseAgent(String agent) {
		logger.debugEntering();
		boolean result = true;
		// A null or empty agent name is allowed without any query; otherwise the default becomes
		// false, and only a matching USER_GROUP row for this user grants access.
		if (agent != null && agent.length() > 0) {
			result = false;
			PreparedStatement statement = null;
			try {
				statement = _conn.prepareStatement(
						"SELECT " + USER_GROUP_USER_ID + " FROM " + USER_GROUP + " " +
								"WHERE " + USER_GROUP_USER_ID + " = ? " +
								"AND " + USER_GROUP_GROUP_NAME + " = ?");
				statement.setInt(1, _id);
				statement.setString(2, agent);
				ResultSet resultSet = statement.executeQuery();
				// Any returned row means membership; the selected value itself is not read.
				result = resultSet.next();
				resultSet.close();
				// The commit ends the read transaction on the shared connection, as in every other
				// query method here.
				_conn.commit();
			} catch (SQLException e) {
				// On a database error the result stays false, so a failure denies the agent.
				logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			} finally {
				try {
					statement.close();
				} catch (Exception ign) {
				}
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public void clearAlert() {
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"DELETE FROM " + ALERT + " " +
							"WHERE " + ALERT_USERID + " = ?");
			// Removes every alert row for this user; having no row is not an error.
			statement.setInt(1, _id);
			statement.executeUpdate();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving();
	}

	@Override
	public void clearTransport() {
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"DELETE FROM " + TRANSPORT + " " +
							"WHERE " + TRANSPORT_USERID + " = ?");
			// Removes every transport row for this user; setGroups calls this when the DUAL
			// function is dropped.
			statement.setInt(1, _id);
			statement.executeUpdate();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving();
	}

	@Override
	public void close() {
		logger.debugEntering();
		// A connection supplied without ownership is left open for its owner; an owned one goes
		// back to the pool, after which this object should not issue further queries.
		if (_ownConnection) {
			try {
				ConnectionPoolManager.getInstance().returnConnection(_conn);
			} catch (Exception e) {
				logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			}
		}
		logger.debugLeaving();
	}

	/**
	 * Decrypts fixed length string into variable length string.
	 * 
	 * @return Variable length string
	 */
	private String dec(String str) {
		try {
			// Reverses enc step by step: to8Bit turns the stored text back into ciphertext bytes,
			// the cipher decrypts them, and the plain bytes are read as UTF-8.
			return new String(decryptor.doFinal(Utility.to8Bit(str.getBytes())), "UTF8");
		} catch (IllegalBlockSizeException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} catch (BadPaddingException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} catch (UnsupportedEncodingException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		}
		// Any cipher or encoding failure yields an empty string, which getCredentials treats as no
		// stored credentials because splitting it gives a single element.
		return "";
	}

	/**
	 * Encrypts variable length string into fixed length string.
	 * 
	 * @return Fixed length string
	 */
	private String enc(String str) {
		try {
			// The plain text goes through Utility.pad with 48 before UTF-8 encoding and
			// encryption, and the cipher output goes through Utility.to6Bit to become storable
			// text; dec applies the inverse steps in reverse order.
			return new String(Utility.to6Bit(encryptor.doFinal(Utility.pad(str, 48).getBytes("UTF8"))));
		} catch (IllegalBlockSizeException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} catch (BadPaddingException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} catch (UnsupportedEncodingException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		}
		// On failure an empty string is returned, and setCredentials stores it as is.
		return "";
	}

	@Override
	public Tuple getAlert() {
		Tuple result = null;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT " + ALERT_TRANSPORTID + ", " + ALERT_DESTINATION + " FROM " + ALERT + " " +
							"WHERE " + ALERT_USERID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			// Only the first row is used; the Tuple holds the transport ID, then the destination,
			// and null means either no alert or a database error.
			if (resultSet.next()) {
				result = new Tuple(resultSet.getString(1), resultSet.getString(2));
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			result = null;
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public Tuple getCredentials() {
		String password = "";
		String salt = "";
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT " + USERS_CREDENTIALS + " FROM " + USERS + " " +
							"WHERE " + USERS_USERID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// The decrypted blob holds four newline-separated fields written by
				// setCredentials: password, creation time in ms, salt and username; a password or
				// salt that itself contains a newline would shift these fields.
				String[] creds = dec(resultSet.getString(1)).split("\n");
				// The fields are accepted only when at least four exist, the stored username
				// equals this object's, and the time field is non-empty.
				if (creds.length > 3 && _username.equals(creds[3]) &&
						!"".equals(creds[1])) {

					// Compare creation time stamp with internal version
					long created = Long.parseLong(creds[1]);
					// For example, with _created at 1000 ms the blob must carry "1000"; any other
					// value leaves both salt and password empty.
					if (_created.getTime() == created) {
						salt = creds[2];
						password = creds[0];
					}
				}
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} catch (Exception e) {
			logger.error("LOG_PINSAFE_CREDENTIAL_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		// The Tuple order is (salt, password), matching the setCredentials parameters; a pair of
		// empty strings means no valid credentials.
		Tuple result = new Tuple(salt, password);
		logger.debugLeaving();
		return result;
	}

	@Override
	public List<String> getGroupNames() {
		// Returns an empty list when the user has no rows, but null on a database error, so
		// callers can tell the two apart.
		List<String> agents = new ArrayList<String>();
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT " + USER_GROUP_GROUP_NAME + " FROM " + USER_GROUP + " " +
							"WHERE " + USER_GROUP_USER_ID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				agents.add(resultSet.getString(1));
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			agents = null;
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(agents);
		return agents;
	}

	@Override
	public Set<UserFunction> getGroups() {
		Set<UserFunction> result = null;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT " + MEMBERSHIP_GROUPID + " FROM " + MEMBERSHIP + " " +
							"WHERE " + MEMBERSHIP_USERID + " = ?");
			statement.setInt(1, _id);
			// The empty set is created before the query runs, so a user with no rows gets an empty
			// set, while a database error yields null.
			result = EnumSet.noneOf(UserFunction.class);
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// Stored group IDs map to UserFunction by fixed numbers: 0 SINGLE, 1 DUAL, 2
				// TOKEN, 4 ADMIN, 5 HELPDESK, 6 PINLESS; 3 and any other value are skipped.
				// setGroups writes ordinal(), so a function survives a write and read only if its
				// ordinal equals its number here.
				switch (resultSet.getInt(1)) {
				case 0:
					result.add(UserFunction.SINGLE);
					break;
				case 1:
					result.add(UserFunction.DUAL);
					break;
				case 2:
					result.add(UserFunction.TOKEN);
					break;
				case 4:
					result.add(UserFunction.ADMIN);
					break;
				case 5:
					result.add(UserFunction.HELPDESK);
					break;
				case 6:
					result.add(UserFunction.PINLESS);
					break;
				}
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			result = null;
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public int getID() {
		return _id;
	}

	/**
	 * Generates IV from reversed user creation time and user name.
	 * 
	 * @return IV
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	private byte[] getIV() throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// MD5 of the reversed decimal creation time followed by the username gives the 16 bytes an
		// AES IV needs; for example, time 1234 and user "bob" hash "4321bob". Changing either
		// input changes the IV, so existing blobs no longer decrypt.
		return MessageDigest.getInstance("MD5")
				.digest((new StringBuffer(Long.toString(_created.getTime())).reverse().append(_username)).toString()
						.getBytes("UTF8"));
	}

	@Override
	public int getLockCount() {
		// -1 signals either no user row or a database error; the column is read with getShort.
		short result = -1;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT " + USERS_LOCK_COUNT + " FROM " + USERS + " " +
							"WHERE " + USERS_USERID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				result = resultSet.getShort(1);
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public boolean getPolicyFlag(PolicyFlag type) {
		boolean result = false;
		logger.debugEntering(type);
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT " + POLICY_FLAGS_VALUE + " FROM " + POLICY_FLAGS + " " +
							"WHERE " + POLICY_FLAGS_USERID + " = ? " +
							"AND " + POLICY_FLAGS_TYPE + " = ?");
			statement.setInt(1, _id);
			// The PolicyFlag ordinal is the stored type key, so the enum order decides which rows
			// match.
			statement.setShort(2, (short)type.ordinal());
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// A missing row reads as false, the same as a database error.
				result = resultSet.getBoolean(1);
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			result = false;
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public String getRepositoryName() {
		String result = null;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT " + USERS_REPOSNAME + " FROM " + USERS + " " +
							"WHERE " + USERS_USERID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// The result is null both when the user row is missing and after a database error.
				result = resultSet.getString(1);
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			result = null;
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public int getResetCount() {
		// As with the lock count, -1 means no row or a database error.
		short result = -1;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT " + USERS_RESET_COUNT + " FROM " + USERS + " " +
							"WHERE " + USERS_USERID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				result = resultSet.getShort(1);
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public int getServerID() {
		return _serverID;
	}

	@Override
	public String getServerName() {
		return _serverName;
	}

	@Override
	public Timestamp getTimestamp(TimestampType type) {
		// The result is null when no row of this type exists or the query fails; the first
		// constructor relies on this when it reads the CREATION time.
		Timestamp result = null;
		logger.debugEntering(type);
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT " + TIMESTAMPS_TIME + " FROM " + TIMESTAMPS + " " +
							"WHERE " + TIMESTAMPS_USERID + " = ? " +
							"AND " + TIMESTAMPS_TYPE + " = ?");
			statement.setInt(1, _id);
			// The TimestampType ordinal is the stored type key, matching updateTimestamp.
			statement.setShort(2, (short)type.ordinal());
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				result = resultSet.getTimestamp(1);
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			result = null;
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public synchronized int getTokenIndex() {
		int result = -1;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT MIN (" + TOKEN_STRINGS_NDEX + ") FROM " + TOKEN_STRINGS + " " +
							"WHERE " + TOKEN_STRINGS_USERID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// MIN over no rows still returns one row holding SQL NULL, and getInt then gives
				// 0, so wasNull is needed to report -1 instead of a false index 0.
				result = resultSet.getInt(1);
				if (resultSet.wasNull()) {
					result = -1;
				}
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public String getTokenString(int index) {
		String result = null;
		logger.debugEntering(index);
		PreparedStatement statement = null;
		try {

			// Get token
			statement = _conn.prepareStatement(
					"SELECT " + TOKEN_STRINGS_STRING + " FROM " + TOKEN_STRINGS + " " +
							"WHERE " + TOKEN_STRINGS_USERID + " = ? " +
							"AND " + TOKEN_STRINGS_NDEX + " = ?");
			statement.setInt(1, _id);
			// The index is narrowed to short, the same way setTokenStrings stores it.
			statement.setShort(2, (short)index);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// A missing index leaves the result null, yet the delete below still runs.
				result = resultSet.getString(1);
			}
			resultSet.close();
			// The first statement is closed here because the variable is reused; the finally block
			// closes only the last statement.
			statement.close();

			// Delete lower or same index tokens
			statement = _conn.prepareStatement(
					"DELETE FROM " + TOKEN_STRINGS + " " +
							"WHERE " + TOKEN_STRINGS_USERID + " = ? " +
							"AND " + TOKEN_STRINGS_NDEX + " <= ?");
			statement.setInt(1, _id);
			statement.setShort(2, (short)index);
			statement.executeUpdate();
			// The read and the delete commit together, so each string is consumed once; for
			// example, with indexes 0 to 4 stored, asking for 2 returns string 2 and removes 0 to
			// 2, and getTokenIndex then returns 3.
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			result = null;
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public Tuple getTransport() {
		Tuple result = null;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT " + TRANSPORT_TRANSPORTID + ", " + TRANSPORT_DESTINATION + " FROM " + TRANSPORT + " " +
							"WHERE " + TRANSPORT_USERID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// Same shape as getAlert: (transport ID, destination), or null when there is no
				// row or an error occurs.
				result = new Tuple(resultSet.getString(1), resultSet.getString(2));
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			result = null;
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public synchronized int getTransportIndex() {
		int result = -1;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT MIN (" + TRANS_STRINGS_NDEX + ") FROM " + TRANS_STRINGS + " " +
							"WHERE " + TRANS_STRINGS_USERID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// As in getTokenIndex, wasNull separates an empty table from a real index 0.
				result = resultSet.getInt(1);
				if (resultSet.wasNull()) {
					result = -1;
				}
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public String getTransportString(int index) {
		String result = null;
		logger.debugEntering(index);
		PreparedStatement statement = null;
		try {

			// Get string
			statement = _conn.prepareStatement(
					"SELECT " + TRANS_STRINGS_STRING + " FROM " + TRANS_STRINGS + " " +
							"WHERE " + TRANS_STRINGS_USERID + " = ? " +
							"AND " + TRANS_STRINGS_NDEX + " = ?");
			statement.setInt(1, _id);
			statement.setShort(2, (short)index);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				String string = resultSet.getString(1);
				// Transport strings are trimmed before they are returned, unlike token strings.
				result = string.trim();
			}
			resultSet.close();
			statement.close();

			// Delete lower or same index string's
			statement = _conn.prepareStatement(
					"DELETE FROM " + TRANS_STRINGS + " " +
							"WHERE " + TRANS_STRINGS_USERID + " = ? " +
							"AND " + TRANS_STRINGS_NDEX + " <= ?");
			statement.setInt(1, _id);
			statement.setShort(2, (short)index);
			statement.executeUpdate();
			// Deleting every index at or below the requested one makes each transport string
			// single-use and drops any that were skipped.
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			result = null;
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public int getUnusedTokenStrings() {
		int count = -1;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT COUNT(*) FROM " + TOKEN_STRINGS + " " +
							"WHERE " + TOKEN_STRINGS_USERID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// COUNT(*) always yields one row, so -1 appears only after a database error.
				count = resultSet.getInt(1);
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(count);
		return count;
	}

	@Override
	public int getUnusedTransportStrings() {
		int count = -1;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"SELECT COUNT(*) FROM " + TRANS_STRINGS + " " +
							"WHERE " + TRANS_STRINGS_USERID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// Same rule as getUnusedTokenStrings: -1 only after an error, 0 when none remain.
				count = resultSet.getInt(1);
			}
			resultSet.close();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(count);
		return count;
	}

	@Override
	public String getUsername() {
		logger.debugEntering();
		logger.debugLeaving(_username);
		return _username;
	}

	@Override
	public int incAndGetMsgCount() {
		int result = -1;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {

			// Increment count
			statement = _conn.prepareStatement(
					"UPDATE " + USERS + " " +
							"SET " + USERS_MSG_COUNT + " = " + USERS_MSG_COUNT + " + 1 " +
							"WHERE " + USERS_USERID + " = ?");
			statement.setInt(1, _id);
			// A missing user row updates nothing and is not reported here; the read below then
			// finds no row and -1 is returned.
			statement.executeUpdate();
			statement.close();

			// Get post-increment value
			statement = _conn.prepareStatement(
					"SELECT " + USERS_MSG_COUNT + " FROM " + USERS + " " +
							"WHERE " + USERS_USERID + " = ?");
			statement.setInt(1, _id);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				result = resultSet.getInt(1);
			}
			resultSet.close();
			// The UPDATE and the SELECT run in the same transaction before this commit, so the
			// SELECT sees this call's own increment.
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public void incLockCount() {
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"UPDATE " + USERS + " " +
							"SET " + USERS_LOCK_COUNT + " = " + USERS_LOCK_COUNT + " + 1 " +
							"WHERE " + USERS_USERID + " = ? " +
							"AND " + USERS_LOCK_COUNT + " <= 32767");
			statement.setInt(1, _id);
			// Rows whose count already exceeds 32767, the largest short value, are left unchanged;
			// a user with no row is likewise unaffected, without error.
			statement.executeUpdate();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving();
	}

	@Override
	public void incResetCount() {
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"UPDATE " + USERS + " " +
							"SET " + USERS_RESET_COUNT + " = " + USERS_RESET_COUNT + " + 1 " +
							"WHERE " + USERS_USERID + " = ? " +
							"AND " + USERS_RESET_COUNT + " <= 32767");
			statement.setInt(1, _id);
			// The same bound applies to the reset count, which getResetCount reads with getShort.
			statement.executeUpdate();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving();
	}

	@Override
	public void resetLockCount() {
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"UPDATE " + USERS + " " +
							"SET " + USERS_LOCK_COUNT + " = 0 " +
							"WHERE " + USERS_USERID + " = ?");
			statement.setInt(1, _id);
			// Having no user row is not treated as an error, and nothing reports whether the reset
			// took effect.
			statement.executeUpdate();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving();
	}

	@Override
	public void resetResetCount() {
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"UPDATE " + USERS + " " +
							"SET " + USERS_RESET_COUNT + " = 0 " +
							"WHERE " + USERS_USERID + " = ?");
			statement.setInt(1, _id);
			// Same behaviour as resetLockCount, applied to the reset counter.
			statement.executeUpdate();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving();
	}

	@Override
	public boolean setAgents(Set<String> agents) {
		boolean result = false;
		logger.debugEntering(agents);
		PreparedStatement statement = null;
		try {

			// Delete agents
			statement = _conn.prepareStatement(
					"DELETE FROM " + USER_GROUP + " " +
							"WHERE " + USER_GROUP_USER_ID + " = ?");
			statement.setInt(1, _id);
			statement.executeUpdate();
			statement.close();

			// Add agent
			int count = 0;
			statement = _conn.prepareStatement(
					"INSERT INTO " + USER_GROUP + " " +
							"(" + USER_GROUP_USER_ID + ", " + USER_GROUP_GROUP_NAME + ") " +
							"VALUES (?, ?)");
			// An empty set inserts nothing; count 0 then equals size 0, so the commit removes all
			// of the user's agents.
			for (String agent : agents) {
				statement.setInt(1, _id);
				statement.setString(2, agent);
				count += statement.executeUpdate();
			}
			// The delete and all the inserts are committed together only when every insert reports
			// one row; otherwise the rollback also undoes the delete, so the old list remains.
			if (count == agents.size()) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			try {
				// A rollback after an error discards the delete as well as any inserts already
				// made.
				_conn.rollback();
			} catch (SQLException ign) {
			}
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public boolean setAlert(String string, String destination) {
		boolean result = false;
		logger.debugEntering(string, destination);
		PreparedStatement statement = null;
		try {

			// Try to update (Catch first-time failure)
			statement = _conn.prepareStatement(
					"UPDATE " + ALERT + " " +
							"SET " + ALERT_TRANSPORTID + " = ?, " + ALERT_DESTINATION + " = ? " +
							"WHERE " + ALERT_USERID + " = ?");
			statement.setString(1, string);
			statement.setString(2, destination);
			statement.setInt(3, _id);
			// The update runs first; zero affected rows means the user has no alert row yet, so an
			// insert follows.
			int count = statement.executeUpdate();

			// Try to insert if no record for update
			if (count == 0) {
				statement.close();
				statement = _conn.prepareStatement(
						"INSERT INTO " + ALERT + " " +
								"(" + ALERT_USERID + ", " + ALERT_TRANSPORTID + ", " + ALERT_DESTINATION + ") " +
								"VALUES (?, ?, ?)");
				statement.setInt(1, _id);
				statement.setString(2, string);
				statement.setString(3, destination);
				count = statement.executeUpdate();
			}

			// count comes from the UPDATE when a row existed, otherwise from the INSERT; any
			// positive count commits.
			if (count > 0) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Initialises cipher objects for encrypting and decrypting.
	 */
	private void setCiphers() {
		try {
			// The IV is computed once per instance; getIV can throw when MD5 or UTF-8 is
			// unavailable, and any exception, including one from a null _created, is caught below.
			IvParameterSpec iv = new IvParameterSpec(getIV());
			decryptor = Cipher.getInstance(TRANSFORMATION);
			decryptor.init(Cipher.DECRYPT_MODE, KEY, iv);
			encryptor = Cipher.getInstance(TRANSFORMATION);
			encryptor.init(Cipher.ENCRYPT_MODE, KEY, iv);
		} catch (Exception e) {
			logger.error("LOG_ENCRYPTION_FAILURE", e);
			// NullCipher passes bytes through unchanged, so after a failure enc and dec still run,
			// without encryption.
			decryptor = new NullCipher();
			encryptor = new NullCipher();
		}
	}

	@Override
	public void setCounts(int msgCount, short lockCount, short resetCount) {
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"UPDATE " + USERS + " " +
							"SET " + USERS_MSG_COUNT + " = ?, " + USERS_LOCK_COUNT + " = ?, "
							+ USERS_RESET_COUNT + " = ? " +
							"WHERE " + USERS_USERID + " = ?");
			statement.setInt(1, msgCount);
			statement.setShort(2, lockCount);
			statement.setShort(3, resetCount);
			statement.setInt(4, _id);
			// All three counters are overwritten in one statement; if the user has no row, nothing
			// changes and nothing is reported.
			statement.executeUpdate();
			_conn.commit();
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving();
	}

	@Override
	public boolean setCredentials(String salt, String password) {
		boolean result = false;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"UPDATE " + USERS + " " +
							"SET " + USERS_CREDENTIALS + " = ? " +
							"WHERE " + USERS_USERID + " = ?");

			// Store credentials with the creation time and user name for validation
			String creds = password + "\n" + _created.getTime() + "\n" + salt + "\n" + _username;
			// For example, password "pw", created 1000, salt "s" and user "bob" give
			// "pw\n1000\ns\nbob" before enc; getCredentials splits on the newlines and checks the
			// time and user name fields.
			statement.setString(1, enc(creds));
			statement.setInt(2, _id);
			// Exactly one updated row commits; zero means no user row, so the transaction rolls
			// back and false is returned.
			if (statement.executeUpdate() == 1) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public boolean setGroups(Set<UserFunction> groups) {
		boolean result = false;
		PreparedStatement statement = null;
		logger.debugEntering(groups);
		try {

			// Delete groups
			statement = _conn.prepareStatement(
					"DELETE FROM " + MEMBERSHIP + " " +
							"WHERE " + MEMBERSHIP_USERID + " = ?");
			statement.setInt(1, _id);
			statement.executeUpdate();
			statement.close();

			// Add group
			int count = 0;
			statement = _conn.prepareStatement(
					"INSERT INTO " + MEMBERSHIP + " " +
							"(" + MEMBERSHIP_USERID + ", " + MEMBERSHIP_GROUPID + ") " +
							"VALUES (?, ?)");
			for (UserFunction grp : groups) {
				statement.setInt(1, _id);
				// The enum ordinal is stored as the group ID that getGroups reads back.
				statement.setInt(2, grp.ordinal());
				count += statement.executeUpdate();
			}
			// All or nothing, as in setAgents: a short insert count rolls back the delete too, and
			// an empty set commits an empty membership.
			if (count == groups.size()) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}

			// Clear dual-only user details
			if (!groups.contains(UserFunction.DUAL)) {
				// These clean-ups run after the commit or rollback above, whatever its outcome,
				// and each helper commits on its own; the empty array makes setTransportStrings
				// delete every string and then commit with count 0.
				clearTransport();
				setTransportStrings(new String[] {});
			}

			// Clear token-only user details
			if (!groups.contains(UserFunction.TOKEN)) {
				// A user without TOKEN loses all token strings in the same way.
				setTokenStrings(new String[] {});
			}
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
			try {
				// The rollback discards the membership delete and any inserts that have not been
				// committed.
				_conn.rollback();
			} catch (SQLException ign) {
			}
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public boolean setPolicyFlag(PolicyFlag type, boolean flag) {
		boolean result = false;
		logger.debugEntering(type, flag);
		PreparedStatement statement = null;
		try {

			// Try to update (Catch first-time failure)
			statement = _conn.prepareStatement(
					"UPDATE " + POLICY_FLAGS + " " +
							"SET " + POLICY_FLAGS_VALUE + " = ? " +
							"WHERE " + POLICY_FLAGS_USERID + " = ? " +
							"AND " + POLICY_FLAGS_TYPE + " = ?");
			statement.setBoolean(1, flag);
			statement.setInt(2, _id);
			statement.setShort(3, (short)type.ordinal());
			// The update runs first; zero affected rows means no flag row exists for this user and
			// type yet.
			int count = statement.executeUpdate();

			// Try to insert if no record for update
			if (count == 0) {
				statement.close();
				statement = _conn.prepareStatement(
						"INSERT INTO " + POLICY_FLAGS + " " +
								"(" + POLICY_FLAGS_USERID + ", " + POLICY_FLAGS_TYPE + ", " + POLICY_FLAGS_VALUE
								+ ") " +
								"VALUES (?, ?, ?)");
				statement.setInt(1, _id);
				statement.setShort(2, (short)type.ordinal());
				statement.setBoolean(3, flag);
				count = statement.executeUpdate();
			}

			// Exactly one row, from either the UPDATE or the INSERT, commits; if several rows
			// matched the same user and type, the UPDATE count would exceed one and the change
			// would roll back.
			if (count == 1) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public boolean setRepositoryName(String name) {
		boolean result = false;
		logger.debugEntering();
		PreparedStatement statement = null;
		try {
			statement = _conn.prepareStatement(
					"UPDATE " + USERS + " " +
							"SET " + USERS_REPOSNAME + " = ? " +
							"WHERE " + USERS_USERID + " = ?");
			statement.setString(1, name);
			statement.setInt(2, _id);
			// If the user row is missing, the transaction rolls back and false is returned.
			if (statement.executeUpdate() > 0) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException e) {
			logger.error("LOG_SWIVELDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public boolean setTokenStrings(String[] strings) {
		boolean result = false;
		logger.debugEntering(new Object[] { strings });
		PreparedStatement statement = null;
		try {

			// Delete existing token strings
			statement = _conn.prepareStatement(
					"DELETE FROM " + TOKEN_STRINGS + " " +
							"WHERE " + TOKEN_STRINGS_USERID + " = ?");
			statement.setInt(1, _id);
			// Existing strings are removed first, so the call replaces the list rather than
			// appending to it.
			statement.executeUpdate();
			statement.close();

			// Add token strings
			int count = 0;
			statement = _conn.prepareStatement(
					"INSERT INTO " + TOKEN_STRINGS + " " +
							"(" + TOKEN_STRINGS_USERID + ", " + TOKEN_STRINGS_STRING + ", " + TOKEN_STRINGS_NDEX
							+ ") " +
							"VALUES (?, ?, ?)");
			for (int i = 0; i < strings.length; i++) {
				statement.setInt(1, _id);
				statement.setString(2, strings[i]);
				// Strings are stored at indexes 0 upward in array order, narrowed to short, so
				// getTokenIndex first returns 0 and getTokenString consumes them in that order.
				statement.setShort(3, (short)i);
				count += statement.executeUpdate();
			}
			// Only a full insert commits; an empty array commits the delete alone and leaves no
			// token strings.
			if (count == strings.length) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public boolean setTransport(String string, String destination) {
		boolean result = false;
		logger.debugEntering(string, destination);
		PreparedStatement statement = null;
		try {

			// Try to update (Catch first-time failure)
			statement = _conn.prepareStatement(
					"UPDATE " + TRANSPORT + " " +
							"SET " + TRANSPORT_TRANSPORTID + " = ?, " + TRANSPORT_DESTINATION + " = ? " +
							"WHERE " + TRANSPORT_USERID + " = ?");
			statement.setString(1, string);
			statement.setString(2, destination);
			statement.setInt(3, _id);
			// The update runs first; zero affected rows means no transport row yet, so an insert
			// follows.
			int count = statement.executeUpdate();

			// Try to insert if no record for update
			if (count == 0) {
				statement.close();
				statement = _conn.prepareStatement(
						"INSERT INTO " + TRANSPORT + " " +
								"(" + TRANSPORT_USERID + ", " + TRANSPORT_TRANSPORTID + ", " + TRANSPORT_DESTINATION
								+ ") " +
								"VALUES (?, ?, ?)");
				statement.setInt(1, _id);
				statement.setString(2, string);
				statement.setString(3, destination);
				count = statement.executeUpdate();
			}

			// Any positive count from the UPDATE or the INSERT commits the new transport ID and
			// destination.
			if (count > 0) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public boolean setTransportStrings(String[] strings) {
		boolean result = false;
		logger.debugEntering(new Object[] { strings });
		PreparedStatement statement = null;
		try {

			// Delete existing transport strings
			statement = _conn.prepareStatement(
					"DELETE FROM " + TRANS_STRINGS + " " +
							"WHERE " + TRANS_STRINGS_USERID + " = ?");
			statement.setInt(1, _id);
			statement.executeUpdate();
			statement.close();

			// Add transport strings
			int count = 0;
			statement = _conn.prepareStatement(
					"INSERT INTO " + TRANS_STRINGS + " " +
							"(" + TRANS_STRINGS_USERID + ", " + TRANS_STRINGS_STRING + ", " + TRANS_STRINGS_NDEX +
							") " +
							"VALUES (?, ?, ?)");
			for (int i = 0; i < strings.length; i++) {
				statement.setInt(1, _id);
				statement.setString(2, strings[i]);
				// Indexes start at 0 in array order, which getTransportIndex and
				// getTransportString then walk upward.
				statement.setShort(3, (short)i);
				count += statement.executeUpdate();
			}
			// The same all-or-nothing rule as setTokenStrings; an empty array clears every
			// transport string.
			if (count == strings.length) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public boolean updateTimestamp(TimestampType type) {
		boolean result = false;
		logger.debugEntering(type);
		PreparedStatement statement = null;
		try {

			// Try to update (Catch first-time failure)
			statement = _conn.prepareStatement(
					"UPDATE " + TIMESTAMPS + " " +
							"SET " + TIMESTAMPS_TIME + " = CURRENT_TIMESTAMP " +
							"WHERE " + TIMESTAMPS_USERID + " = ? " +
							"AND " + TIMESTAMPS_TYPE + " = ?");
			// CURRENT_TIMESTAMP is evaluated by the database, so stored times follow the database
			// clock rather than the JVM's.
			statement.setInt(1, _id);
			statement.setShort(2, (short)type.ordinal());
			int count = statement.executeUpdate();

			// Try to insert if no record for update
			if (count == 0) {
				statement.close();
				statement = _conn.prepareStatement(
						"INSERT INTO " + TIMESTAMPS + " " +
								"(" + TIMESTAMPS_USERID + ", " + TIMESTAMPS_TYPE + ", " + TIMESTAMPS_TIME + ") " +
								"VALUES (?, ?, CURRENT_TIMESTAMP)");
				statement.setInt(1, _id);
				statement.setShort(2, (short)type.ordinal());
				count = statement.executeUpdate();
			}

			// Exactly one row, from either the UPDATE or the INSERT, commits; any other count
			// rolls back and returns false.
			if (count == 1) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException e) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", e);
		} finally {
			try {
				statement.close();
			} catch (Exception ign) {
			}
		}
		logger.debugLeaving(result);
		return result;
	}
}
