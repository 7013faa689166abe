/*
 * Maps one stored user record onto the user interface over JDBC. Every method runs prepared
 * statements on the connection given at construction and ends its own unit of work with commit or
 * rollback. Groups, attributes, rights, policy flags and activities are loaded lazily into fields
 * and set back to null by the methods that change them, so the next read reloads them. Credentials
 * are stored as one AES/CBC-encrypted string whose IV comes from the creation time, a time zone
 * offset and the username; decryption retries across offsets until the embedded fields match. Lock
 * state combines the LOCKED policy flag with a LOCKED_UNTIL activity, and close() must be called
 * to return a connection the object owns.
 */
package com.dalrevel.pinsafe.server.user.database;

import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.policy.LoginTries;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.UserActivity;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.pinsafe.utility.ActivityDetails;
import com.dalrevel.utility.tuple.StringTuple;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * The rollback and tidy helpers used after failed statements and in finally blocks are inherited,
 * since they are neither defined here nor statically imported; every instance method works on
 * _conn and _id.
 */
public class PINsafeUserImpl extends AbstractStorage implements PINsafeUser {
	private static final String ALGORITHM = "AES";
	private static final String MODE = "CBC";
	private static final String PAD = "PKCS5Padding";
	/**
	 * Resolves to "AES/CBC/PKCS5Padding"; setCiphers builds both the encrypt and the decrypt
	 * cipher from this one transformation.
	 */
	private static final String TRANSFORMATION = ALGORITHM + '/' + MODE + '/' + PAD;
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PINsafeUserImpl.class);
	// The secret key used to encrypt the stored credentials
	private static final SecretKeySpec KEY = new SecretKeySpec(
	new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x00 }, ALGORITHM);

	/**
	 * Durations in milliseconds: 60000 is one minute and 3600000 is one hour; lockAccount
	 * multiplies the configured lockout minutes by MINUTE.
	 */
	private static final long MINUTE = 60000L;
	private static final long HOUR = 3600000L;
	/**
	 * Twelve hours in milliseconds; decryptCredentials tries offsets strictly below this in each
	 * direction, so the largest whole-hour offset it reaches is 11 hours.
	 */
	private static final long MAX_TIMEZONE_OFFSET = 43200000L;
	/**
	 * HALF_HOUR and QUARTER_HOUR set the start points and steps of the second and third offset
	 * searches in decryptCredentials.
	 */
	private static final long HALF_HOUR = 1800000L;
	private static final long QUARTER_HOUR = 900000L;

	/**
	 * Static variant for callers without a user object: borrows a pooled connection and always
	 * returns it in the outer finally. A null or empty agent means no restriction and yields true;
	 * otherwise the result is true only when the user/group query returns a row, and any exception
	 * leaves it false.
	 */
	public static boolean canUseAgent(int uidp, String agentp) {
		boolean result = true;
		if (agentp != null && agentp.length() > 0) {
			result = false;
			try {
				Connection conn = ConnectionPoolManager.getInstance().getConnection();
				try {
					PreparedStatement s = null;
					ResultSet r = null;
					try {
						s = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_ID_GIVEN_USER_ID_AND_GROUP_NAME);
						s.setInt(1, uidp);
						s.setString(2, agentp);
						r = s.executeQuery();
						// A single row is enough; the row's content is not read, only its
						// existence.
						result = r.next();
					} catch (SQLException se) {
						logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
						try {
							conn.rollback();
						} catch (SQLException x) {
						}
					} finally {
						if (r != null) {
							try {
								r.close();
							} catch (SQLException x) {
								logger.error("LOG_CLOSING RESULT_SET", x);
							}
						}
						if (s != null) {
							try {
								s.close();
							} catch (SQLException x) {
								logger.error("CLOSING_PREPARED_STATEMENT", x);
							}
						}
					}
				} finally {
					try {
						ConnectionPoolManager.getInstance().returnConnection(conn);
					} catch (Exception x) {
						logger.error("RETURNING_POOLED_CONNECTION", x);
					}
				}
			} catch (Exception x) {
				logger.error("LOG_CAN_USE_AGENT", x);
			}
		}
		return result;
	}

	private String _username;
	private int _id, _serverID;
	private String _serverName;
	private Connection _conn;
	private Timestamp _created;
	private boolean _ownConnection;
	private List<String> groups;
	private Map<String, String> attrs;
	private Set<UserRight> rights;
	private List<UserActivity> activities;
	private Set<PolicyFlag> policyFlags;
	private Cipher decryptCipher, encryptCipher;

	/**
	 * Passing null for the creation time makes init read it from the ACCOUNT_CREATED activity
	 * through the database.
	 */
	public PINsafeUserImpl(Connection conn, int id, String username, int serverID, String serverName, boolean ownConnection) {
		init(conn, id, username, serverID, serverName, null, ownConnection);
	}

	public PINsafeUserImpl(Connection conn, int id, String username, int serverID, String serverName, Timestamp created,
			boolean ownConnection) {
		init(conn, id, username, serverID, serverName, created, ownConnection);
	}

	/*
	 * Add an activity attribute to this user
	 */
	@Override
	public boolean addActivity(Activity activity) {
		// A "?" source and a null time select the statement variants that take no time parameter.
		return addActivity(activity, "?", null);
	}

	@Override
	public boolean addActivity(Activity activity, Date timestamp) {
		// Wraps the Date's millisecond value in a Timestamp so the timed statement variants are
		// used.
		return addActivity(activity, "?", new Timestamp(timestamp.getTime()));
	}

	/**
	 * Upsert followed by an audit row: the update runs first, and an insert is tried only when it
	 * touched no rows. The activities cache is cleared first so getActivity reloads it. The result
	 * is true only when one activity row was written and addAudit also succeeded.
	 */
	@Override
	public boolean addActivity(Activity activity, String from, Timestamp t) {
		activities = null;
		PreparedStatement stat = null;
		try {
			if (t == null) {
				stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_TIME_GIVEN_USER_ID_AND_ACTIVITY);
				stat.setInt(1, _id);
				stat.setShort(2, (short) activity.getCode());
			} else {
				// In the timed update the timestamp is parameter 1, while the id and code shift to
				// 2 and 3; in the timed insert below it is parameter 3.
				stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME);
				stat.setTimestamp(1, t);
				stat.setInt(2, _id);
				stat.setShort(3, (short) activity.getCode());
			}
			int count = stat.executeUpdate();
			if (count == 0) {
				stat.close();
				if (t == null) {
					stat = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_USER_ID_AND_ACTIVITY);
				} else {
					stat = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME);
					stat.setTimestamp(3, t);
				}
				stat.setInt(1, _id);
				stat.setShort(2, (short) activity.getCode());
				count = stat.executeUpdate();
			}
			if (count == 1) {
				_conn.commit();
				// The activity is committed before the audit runs, so it stays stored even when
				// the audit insert fails and false is returned.
				return addAudit(activity, from, t);
			}
			_conn.rollback();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return false;
	}

	/**
	 * Writes one audit row in its own transaction; parameter 6 carries the time only for the timed
	 * variant.
	 */
	private boolean addAudit(Activity activity, String from, Timestamp t) {
		boolean result = false;
		PreparedStatement stat = null;
		try {
			if (t == null) {
				stat = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_AUDIT_USERID_USERNAME_ADDRESS_REPOSITORY_AND_ACTIVITY);
			} else {
				stat = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_AUDIT_USERID_USERNAME_ADDRESS_REPOSITORY_ACTIVITY_AND_TIME);
				stat.setTimestamp(6, t);
			}
			stat.setInt(1, _id);
			stat.setString(2, _username);
			// Null or empty sources become "?", and longer ones are cut to LEN_AUDIT_ADDRESS
			// characters.
			stat.setString(3, (from != null && !"".equals(from)) ?
					((from.length() > PINsafeSQL.LEN_AUDIT_ADDRESS) ? from.substring(0, PINsafeSQL.LEN_AUDIT_ADDRESS) : from) : "?");
			// The server name is cut to 32 characters; a 40-character name keeps its first 32, and
			// a null or empty one is stored as "?".
			stat.setString(4, (_serverName != null && !"".equals(_serverName)) ?
					((_serverName.length() > 32) ? _serverName.substring(0, 32) : _serverName) : "?");
			stat.setShort(5, (short) activity.getCode());
			int count = stat.executeUpdate();
			if (count == 1) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return result;
	}

	/*
	 * Administrators can administer every user. Helpdesk users can never
	 * administer administrators; otherwise the repository's group rights
	 * management type decides which users they can administer.
	 */
	@Override
	public boolean canAdministerUser(PINsafeUser subject) {
		// A null subject can never be administered.
		if (subject == null)
			return false;
		// getRights returns a copy, so these checks read a snapshot of the cached rights.
		Set<UserRight> adminsRights = this.getRights();
		if (adminsRights.contains(UserRight.ADMIN)) {
			// Administrators can always administer everyone
			return true;
		} else if (adminsRights.contains(UserRight.HELPDESK)) {
			// Helpdesk administrators can administer users that
			// do not have administration rights
			Set<UserRight> subjectsRights = subject.getRights();
			if (subjectsRights.contains(UserRight.ADMIN)) {
				return false;
			}
			RepositoryManager repMgr = RepositoryManager.getInstance();
			switch (repMgr.getGroupRightsManagementType()) {
			case HELPDESK_USERS_ONLY:
				// The rights determine everything, all helpdesk users can administer all
				// users that have neither admin nor helpdesk rights
				return !subjectsRights.contains(UserRight.HELPDESK);
			// Helpdesk users here may administer anyone who lacks ADMIN, which was already
			// excluded above.
			case ADMIN_AND_HELPDESK:
				// All helpdesk users can administer all users except those with admin rights
				return true;
			// With no overlap, or no rights map, the switch falls out and the method returns
			// false; any other management type also ends at that final false.
			case HELPDESK_MANAGED:
				// The groups manage the administration rights.
				// We have to get the groups for both users and check if there is an overlap
				// controlled by the helpdesk group rights.
				List<String> adminsGroups = this.getGroupNames();
				List<String> subjectsGroups = subject.getGroupNames();
				// The map goes from an administrator's group name to the subject group names that
				// group controls; for example an administrator in "HD1" mapped to {"Sales"} can
				// administer a subject in "Sales".
				Map<String, Set<String>> helpdeskGroupRights = repMgr.getHelpdeskGroupRights();
				if (helpdeskGroupRights != null) {
					for (String group : adminsGroups) {
						// Get rights associated with this group
						Set<String> groups = helpdeskGroupRights.get(group);
						if (groups != null) {
							// See if the subjects groups overlap with the groups the admin group can
							// manage
							for (String controlGroup : groups) {
								if (subjectsGroups.contains(controlGroup)) {
									// Match! we can administer this user
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean canBeAdministeredByUser(PINsafeUser otherUser) {
		if (otherUser == null) {
			return false;
		}
		return otherUser.canAdministerUser(this);
	}

	@Override
	public boolean canBeAdministeredByUser(String otherUser) {
		// Looks up the named user through the current mode; an unknown name yields false.
		PINsafeUser user = ModeManager.getMode().getUser(otherUser);
		if (user == null) {
			return false;
		}
		try {
			return user.canAdministerUser(this);
		} finally {
			// Closing in finally returns the looked-up user's connection even if the check throws.
			user.close();
		}
	}

	// If we have been given a particular Agent to provide authentication for
	// this user, then check if the provided Agent is associated with the user,
	// as if it is not, it can't be used
	@Override
	public boolean canUseAgent(String agentp) {
		boolean result = true;
		if (agentp != null && agentp.length() > 0) {
			result = false;
			PreparedStatement stat = null;
			ResultSet rs = null;
			try {
				stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_ID_GIVEN_USER_ID_AND_GROUP_NAME);
				stat.setInt(1, _id);
				stat.setString(2, agentp);
				rs = stat.executeQuery();
				result = rs.next();
				_conn.commit();
			} catch (SQLException se) {
				logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
				rollback(_conn);
			} finally {
				tidy(rs, stat);
			}
		}
		return result;
	}

	@Override
	public boolean changeRepository(int newRepository) {
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_REPOSITORY_GIVEN_USER_ID);
			stat.setInt(1, newRepository);
			stat.setInt(2, _id);
			if (stat.executeUpdate() == 1) {
				_serverID = newRepository;
				// The name is fetched fresh from the database manager so getServerName matches the
				// new id.
				_serverName = DatabaseManager.getDatabase().getServerName(newRepository);
				_conn.commit();
				return true;
			}
			logger.error("LOG_PINSAFEDATA_EXCEPTION");
			_conn.rollback();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
		} finally {
			tidy(stat);
		}
		return false;
	}

	/*
	 * Ensure any JDBC resources associated with this object are released back to
	 * the pool
	 */
	@Override
	public void close() {
		// This PINsafeUserImpl has it's own JDBC resource, release it back to the pool
		if (_ownConnection)
			try {
				ConnectionPoolManager.getInstance().returnConnection(_conn);
			} catch (Exception se) {
				logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			}
	}

	/**
	 * Turns stored text back into plaintext: the string's bytes go through Utility.to8Bit,
	 * mirroring the Utility.to6Bit step in enc, then the current decryptCipher and UTF-8 decoding.
	 */
	private String dec(final String s) {
		try {
			final byte[] x = decryptCipher.doFinal(Utility.to8Bit(s.getBytes()));
			return new String(x, "UTF8");
		} catch (GeneralSecurityException x) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", x);
		} catch (UnsupportedEncodingException x) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", x);
		}
		// On a crypto or encoding failure the empty string is returned, which splits into a single
		// field and is rejected by tryDecryptCredentials.
		return "";
	}

	/**
	 * Finds the offset the credentials were encrypted under. It first tries the ciphers already
	 * set, then whole hours 0, ±1h up to ±11h, then ±0.5h, ±1.5h up to ±11.5h, then ±0.25h, ±0.75h
	 * up to ±11.75h. Null or empty input and a failed search both give an empty pair.
	 */
	private StringTuple decryptCredentials(String s) {
		if (s != null && !"".equals(s)) {
			StringTuple result = tryDecryptCredentials(s);
			if (result != null) {
				return result;
			}
			// The configured offset is skipped in every loop because the ciphers set by init
			// already tried it.
			final long originalOffset = LanguageStore.getInstance().getTimeZoneOffset();
			// Example: with a configured offset of +1h and data written under -5h, the order is 0,
			// -1h, +2h, -2h, ... and -5h matches on the fifth iteration. setCiphers replaces the
			// instance ciphers, so after a match they stay on that offset and a later
			// setCredentials encrypts with it.
			for (long tz = 0; tz < MAX_TIMEZONE_OFFSET; tz += HOUR) {
				if (tz != originalOffset) {
					setCiphers(tz);
					result = tryDecryptCredentials(s);
					if (result != null) {
						return result;
					}
				}
				// Zero is not tried twice, because -0 equals 0.
				if (tz != 0 && -tz != originalOffset) {
					setCiphers(-tz);
					result = tryDecryptCredentials(s);
					if (result != null) {
						return result;
					}
				}
			}
			for (long tz = HALF_HOUR; tz < MAX_TIMEZONE_OFFSET; tz += HOUR) {
				if (tz != originalOffset) {
					setCiphers(tz);
					result = tryDecryptCredentials(s);
					if (result != null) {
						return result;
					}
				}
				if (-tz != originalOffset) {
					setCiphers(-tz);
					result = tryDecryptCredentials(s);
					if (result != null) {
						return result;
					}
				}
			}
			// Stepping by a half hour from a quarter hour visits only the odd quarters: 15, 45, 75
			// minutes and so on.
			for (long tz = QUARTER_HOUR; tz < MAX_TIMEZONE_OFFSET; tz += HALF_HOUR) {
				if (tz != originalOffset) {
					setCiphers(tz);
					result = tryDecryptCredentials(s);
					if (result != null) {
						return result;
					}
				}
				if (-tz != originalOffset) {
					setCiphers(-tz);
					result = tryDecryptCredentials(s);
					if (result != null) {
						return result;
					}
				}
			}
			return new StringTuple("", "");
		} else {
			return new StringTuple("", "");
		}
	}

	/**
	 * Encrypts the result of Utility.pad(s, 48) as UTF-8 with the current encryptCipher and turns
	 * the bytes into text with Utility.to6Bit; any failure yields "".
	 */
	private String enc(String s) {
		try {
			return new String(Utility.to6Bit(encryptCipher.doFinal(Utility.pad(s, 48).getBytes("UTF8"))));
		} catch (GeneralSecurityException x) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", x);
		} catch (UnsupportedEncodingException x) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", x);
		}
		return "";
	}

	@Override
	public List<UserActivity> getActivity() {
		if (activities != null) {
			return activities;
		}
		List<UserActivity> result = new ArrayList<UserActivity>();
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_ACTIVITY_AND_TIME_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			while (rs.next()) {
				result.add(new UserActivity(Activity.getActivity(rs.getShort(1)), rs.getTimestamp(2)));
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(rs, stat);
		}
		activities = result;
		return result;
	}

	/*
	 * Return the list of Agents associated with this user
	 */
	@Override
	public final Set<String> getAgents() {
		Set<String> result = new HashSet<String>();
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_GROUP_NAME_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
			_conn.commit();
		} catch (SQLException x) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", x);
			rollback(_conn);
		} finally {
			tidy(rs, stat);
		}
		return result;
	}

	/*
	 * Retrieve the user's attributes as a map of NAME--VALUE pairs
	 */
	@Override
	public Iterator<Map.Entry<String, String>> getAllAttributes() {
		// Loads attributes on demand; null means the last load failed.
		getAttributes();
		return (attrs == null) ? null : attrs.entrySet().iterator();
	}

	@Override
	/**
	 * Retrieve this users local attributes
	 * 
	 * @return A map containing the local attributes
	 */
	public Map<String, String> getLocalAttributes() {
		Map<String, String> userLocalAtts = new HashMap<String, String>();
		Iterator<Map.Entry<String, String>> currentUserAttributes = getAllAttributes();
		while (currentUserAttributes.hasNext()) {
			Map.Entry<String, String> currentAttribute = currentUserAttributes.next();
			if (RepositoryManager.getInstance().isLocalAttribute(currentAttribute.getKey())) {
				userLocalAtts.put(currentAttribute.getKey(), currentAttribute.getValue());
			}
		}
		return userLocalAtts;
	}

	/**
	 * Get this users value for the specified attribute
	 * 
	 * @param attName
	 *            - The name of the attribute to retrieve
	 * @return See description
	 */
	@Override
	public String getAttribute(String attName) {
		getAttributes();
		if (attrs == null) {
			return null;
		}
		return attrs.get(attName);
	}

	/**
	 * Fills a TreeMap, so the entries iterate in name order. On an SQL error the map is set back
	 * to null so the next call retries instead of trusting a partial map.
	 */
	private void getAttributes() {
		if (attrs == null) {
			PreparedStatement stat = null;
			ResultSet rs = null;
			attrs = new TreeMap<String, String>();
			try {
				stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_ATTRIBUTES_FOR_USER);
				stat.setInt(1, _id);
				rs = stat.executeQuery();
				while (rs.next()) {
					attrs.put(rs.getString(1), rs.getString(2));
				}
				_conn.commit();
			} catch (SQLException se) {
				logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
				rollback(_conn);
				attrs = null;
			} finally {
				tidy(rs, stat);
			}
		}
	}

	@Override
	public StringTuple getCredentials() {
		PreparedStatement stat = null;
		ResultSet rs = null;
		StringTuple result = null;
		String encCred = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_USERS_CREDENTIALS_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			if (rs.next()) {
				encCred = rs.getString(1);
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} catch (NumberFormatException nfe) {
			logger.error("INVALID_CREDENTIALS", _username, nfe);
			rollback(_conn);
		} finally {
			tidy(rs, stat);
		}
		if (encCred != null) {
			result = decryptCredentials(encCred);
		}
		if (result == null) {
			result = new StringTuple("", "");
		}
		return result;
	}

	/*
	 * Return the list of Groups that this user belongs to
	 */
	@Override
	public List<String> getGroupNames() {
		// If we have already found the groups for this user return it
		if (groups != null) {
			return groups;
		}
		groups = new ArrayList<String>();
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_GROUP_NAME_GIVEN_USER_ID);
			stat.setInt(1, _id);
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				String g = rs.getString(1);
				groups.add(g);
			}
			rs.close();
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
			groups = null;
		} finally {
			if (stat != null) {
				try {
					stat.close();
				} catch (SQLException sqle) {
					logger.error("CLOSING_PREPARED_STATEMENT", sqle);
				}
			}
		}
		return groups;
	}

	@Override
	public List<ActivityDetails> getHistory(Activity type, int count) {
		// Delegates to the database manager with this user's id.
		return DatabaseManager.getDatabase().getUserActivity(_id, type, count);
	}

	@Override
	public int getID() {
		return _id;
	}

	@Override
	public String getIdentity() {
		String identity = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_IDENTITY_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			if (rs.next()) {
				identity = rs.getString(1);
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(rs, stat);
		}
		return identity;
	}

	/**
	 * Builds the 16-byte IV as the MD5 of the decimal creation time minus tz, reversed, followed
	 * by the username in UTF-8. Example: created at 1000 with tz 0 and username "alice" hashes
	 * "0001alice". _created must be set before this runs.
	 */
	private byte[] getIV(long tz) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest d = MessageDigest.getInstance("MD5");
		return d.digest(
				new StringBuffer(Long.toString(_created.getTime() - tz)).reverse().append(_username).toString()
						.getBytes("UTF8"));
	}

	@Override
	public Timestamp getLastActivity(Activity type) {
		for (UserActivity a : getActivity()) {
			if (a.activity == type) {
				return a.timestamp;
			}
		}
		return null;
	}

	@Override
	public int getLockCount() {
		int count = -1;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_USERS_LOCK_COUNT_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			if (rs.next()) {
				count = rs.getShort(1);
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(rs, stat);
		}
		return count;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public boolean getPolicyFlag(PolicyFlag type) {
		// Reads from the cached flag set via getPolicyFlags.
		return getPolicyFlags().contains(type);
	}

	@Override
	public Set<PolicyFlag> getPolicyFlags() {
		if (policyFlags == null) {
			policyFlags = EnumSet.noneOf(PolicyFlag.class);
			PreparedStatement s = null;
			ResultSet r = null;
			try {
				s = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_POLICY_FLAGS_VALUE_AND_TYPE_GIVEN_USER_ID);
				s.setInt(1, _id);
				r = s.executeQuery();
				while (r.next()) {
					if (r.getBoolean(1)) {
						policyFlags.add(PolicyFlag.getPolicyFlag(r.getShort(2)));
					}
				}
				_conn.commit();
			} catch (SQLException se) {
				logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
				rollback(_conn);
			} finally {
				tidy(r, s);
			}
		}
		return EnumSet.copyOf(policyFlags);
	}

	@Override
	public String getRepositoryName() {
		String name = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_USERS_REPOS_NAME_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			if (rs.next()) {
				name = rs.getString(1);
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
			name = null;
		} finally {
			tidy(rs, stat);
		}
		return name;
	}

	@Override
	public int getResetCount() {
		int count = -1;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_USERS_RESET_COUNT_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			if (rs.next()) {
				count = rs.getShort(1);
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(rs, stat);
		}
		return count;
	}

	@Override
	public Set<UserRight> getRights() {
		if (rights == null) {
			rights = EnumSet.noneOf(UserRight.class);
			PreparedStatement s = null;
			ResultSet r = null;
			try {
				s = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_MEMBERSHIP_GROUP_ID_GIVEN_USER_ID);
				s.setInt(1, _id);
				r = s.executeQuery();
				while (r.next()) {
					rights.add(UserRight.getRight(r.getInt(1)));
				}
				_conn.commit();
			} catch (SQLException se) {
				logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
				rollback(_conn);
			} finally {
				tidy(r, s);
			}
		}
		return EnumSet.copyOf(rights);
	}

	/*
	 * Return the id of the server that this user belongs to
	 */
	@Override
	public int getServerID() {
		return _serverID;
	}

	/*
	 * Return the name of the server that this user belongs to
	 */
	@Override
	public String getServerName() {
		return _serverName;
	}

	@Override
	public synchronized int getTokenIndex() {
		int index = -1;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_MIN_TOKEN_STRINGS_INDEX_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			if (rs.next()) {
				index = rs.getInt(1);
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(rs, stat);
		}
		return index;
	}

	@Override
	public String getTokenString(int index) {
		String secString = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_TOKEN_STRING_GIVEN_USER_ID_AND_INDEX);
			stat.setInt(1, _id);
			stat.setShort(2, (short) index);
			rs = stat.executeQuery();
			if (rs.next()) {
				secString = rs.getString(1);
			}
			rs.close();
			stat.close();
			stat = _conn.prepareStatement(PINsafeSQL.SQL_DELETE_TOKEN_STRINGS_GIVEN_USER_ID_AND_INDEX);
			stat.setInt(1, _id);
			stat.setShort(2, (short) index);
			stat.executeUpdate();
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
			secString = null;
		} finally {
			tidy(rs, stat);
		}
		return ((secString != null) ? secString.trim() : null);
	}

	@Override
	public synchronized int getTransportIndex() {
		int index = -1;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_MIN_TRANS_STRINGS_INDEX_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			if (rs.next()) {
				index = rs.getInt(1);
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(rs, stat);
		}
		return index;
	}

	@Override
	public String getTransportString(int index) {
		String secString = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_TRANS_STRINGS_STRING_GIVEN_USER_ID_AND_INDEX);
			stat.setInt(1, _id);
			stat.setShort(2, (short) index);
			rs = stat.executeQuery();
			if (rs.next()) {
				secString = rs.getString(1).trim();
			}
			rs.close();
			stat.close();
			stat = _conn.prepareStatement(PINsafeSQL.SQL_DELETE_TRANS_STRINGS_GIVEN_USER_ID_AND_INDEX);
			stat.setInt(1, _id);
			stat.setShort(2, (short) index);
			stat.executeUpdate();
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
			secString = null;
		} finally {
			tidy(rs, stat);
		}
		return secString;
	}

	@Override
	public int getUnusedTokenStrings() {
		int count = -1;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_COUNT_UNUSED_TOKEN_STRINGS_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(rs, stat);
		}
		return count;
	}

	@Override
	public int getUnusedTransportStrings() {
		int count = -1;
		// Only need for transport strings if transport on demand is not enabled
		if (ConfigurationStore.getSection("server").getGroup("dualchannel").getBoolean("ondemand")) {
			return 0;
		}
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_COUNT_UNUSED_TRANSPORT_STRINGS_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(rs, stat);
		}
		return count;
	}

	@Override
	public String getUsername() {
		return _username;
	}

	@Override
	public int incAndGetMsgCount() {
		int count = -1;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_USERS_MSG_COUNT_GIVEN_USER_ID);
			stat.setInt(1, _id);
			stat.executeUpdate();
			stat.close();
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_USERS_MSG_COUNT_GIVEN_USER_ID);
			stat.setInt(1, _id);
			rs = stat.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(rs, stat);
		}
		return count;
	}

	@Override
	public void incLockCount() {
		// Only increment the lock count if the account is not already locked
		Set<PolicyFlag> flags = getPolicyFlags();
		if (flags.contains(PolicyFlag.DELETED) || flags.contains(PolicyFlag.DISABLED)
				|| flags.contains(PolicyFlag.INACTIVE) || flags.contains(PolicyFlag.LOCKED)
				|| !new LoginTries().getLoginTriesOK(this)) {
			return;
		}
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_USERS_LOCK_COUNT_GIVEN_USER_ID);
			stat.setInt(1, _id);
			stat.executeUpdate();
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
	}

	@Override
	public void incResetCount() {
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_USERS_RESET_COUNT_GIVEN_USER_ID);
			stat.setInt(1, _id);
			stat.executeUpdate();
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
	}

	/**
	 * Shared by both constructors. _conn and _id must be assigned before the creation-time lookup,
	 * because getLastActivity queries with them.
	 */
	private void init(Connection conn, int id, String username, int serverID, String serverName,
			Timestamp created, boolean ownConnection) {
		_conn = conn;
		_id = id;
		_username = username;
		_serverID = serverID;
		_serverName = serverName;
		// The fallback also fills the activities cache; a user without an ACCOUNT_CREATED activity
		// leaves _created null, and setCiphers needs it.
		_created = ((created == null) ? getLastActivity(Activity.ACCOUNT_CREATED) : created);
		_ownConnection = ownConnection;
		// Ciphers start on the configured time zone offset, the first one decryptCredentials
		// tries.
		setCiphers(LanguageStore.getInstance().getTimeZoneOffset());
	}

	@Override
	public String peekNextTokenString() {
		if (getUnusedTokenStrings() == 0) {
			return null;
		}
		int idx = getTokenIndex();
		return peekTokenString(idx);
	}

	@Override
	public String peekNextTransportString() {
		if (getUnusedTransportStrings() == 0) {
			return null;
		}
		int idx = getTransportIndex();
		return peekTransportString(idx);
	}

	@Override
	public String peekTokenString(int index) {
		String secString = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_TOKEN_STRING_GIVEN_USER_ID_AND_INDEX);
			stat.setInt(1, _id);
			stat.setShort(2, (short) index);
			rs = stat.executeQuery();
			if (rs.next()) {
				secString = rs.getString(1).trim();
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
			secString = null;
		} finally {
			tidy(rs, stat);
		}
		return secString;
	}

	@Override
	public String peekTransportString(int index) {
		String secString = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_TRANS_STRINGS_STRING_GIVEN_USER_ID_AND_INDEX);
			stat.setInt(1, _id);
			stat.setShort(2, (short) index);
			rs = stat.executeQuery();
			if (rs.next()) {
				secString = rs.getString(1).trim();
			}
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
			secString = null;
		} finally {
			tidy(rs, stat);
		}
		return secString;
	}

	/*
	 * Remove an activity attribute from this user
	 */
	@Override
	public void removeActivity(Activity activity) {
		activities = null;
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_DELETE_ACTIVITY_GIVEN_USER_ID_AND_TYPE);
			stat.setInt(1, _id);
			stat.setShort(2, (short) activity.getCode());
			stat.executeUpdate();
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
	}

	/*
	 * Remove any provisioned identity for this user
	 */
	@Override
	public boolean reprovision() {
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_DELETE_IDENTITY_GIVEN_USER_ID);
			stat.setInt(1, _id);
			int count = stat.executeUpdate();
			if (count == 1) {
				_conn.commit();
				return true;
			}
			_conn.rollback();
		} catch (SQLException x) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", x);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return false;
	}

	@Override
	public void resetLockCount() {
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_RESET_USERS_LOCK_COUNT_GIVEN_USER_ID);
			stat.setInt(1, _id);
			stat.executeUpdate();
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
	}

	@Override
	public void resetResetCount() {
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_RESET_USERS_RESET_COUNT_GIVEN_USER_ID);
			stat.setInt(1, _id);
			stat.executeUpdate();
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
	}

	@Override
	public boolean setAgents(Set<String> newGroups) {
		groups = null;
		boolean result = false;
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_DELETE_USER_GROUP_GIVEN_USER_ID);
			stat.setInt(1, _id);
			stat.executeUpdate();
			stat.close();
			int count = 0;
			stat = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_USER_GROUP_GIVEN_USER_ID_AND_GROUP_NAME);
			for (String s : newGroups) {
				stat.setInt(1, _id);
				stat.setString(2, s);
				count += stat.executeUpdate();
			}
			if (count == newGroups.size()) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return result;
	}

	@Override
	public boolean setAttributes(Map<String, String> attributes) {
		attrs = null;
		boolean result = false;
		PreparedStatement stat = null;
		PreparedStatement stat2 = null;
		try {
			// First get all the attributes for this user
			Set<String> existingAttributes = new TreeSet<String>();
			ResultSet rs = null;
			try {
				stat = _conn.prepareStatement(PINsafeSQL.SQL_SELECT_ATTRIBUTES_FOR_USER);
				stat.setInt(1, _id);
				rs = stat.executeQuery();
				while (rs.next()) { // Get the the attributes of this user
					existingAttributes.add(rs.getString(1));
				}
			} finally {
				// Only the result set is closed here; stat is closed just after so the same
				// variable can hold the update statement.
				tidy(rs);
			}
			stat.close();
			int check = 0, count = 0;
			stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_ATTRIBUTE_VALUE);
			stat2 = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_ATTRIBUTE_USER_ID_ATTRIBUTE_ID_AND_ATTRIBUTE_VALUE);
			Iterator<String> attributeIter = attributes.keySet().iterator();
			while (attributeIter.hasNext()) {
				String attributeId = attributeIter.next();
				check++;
				if (existingAttributes.contains(attributeId)) { // Update
					stat.setString(1, attributes.get(attributeId));
					stat.setInt(2, _id);
					stat.setString(3, attributeId);
					count += stat.executeUpdate();
				} else { // Insert
					stat2.setInt(1, _id);
					stat2.setString(2, attributeId);
					stat2.setString(3, attributes.get(attributeId));
					count += stat2.executeUpdate();
				}
			}
			// Check if all existing records have been processed
			// properly
			if (count == check) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
			tidy(stat2);
		}
		return result;
	}

	/*
	 * Set an attribute value for this user
	 */
	@Override
	public boolean setAttribute(String attName, String attValue) {
		attrs = null;
		boolean result = false;
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_DELETE_ATTRIBUTE_GIVEN_USER_ID_AND_ATT_ID);
			stat.setInt(1, _id);
			stat.setString(2, attName);
			stat.executeUpdate();
			if (attValue != null) {
				stat.close();
				stat = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_ATTRIBUTE_USER_ID_ATTRIBUTE_ID_AND_ATTRIBUTE_VALUE);
				stat.setInt(1, _id);
				stat.setString(2, attName);
				stat.setString(3, attValue);
				stat.executeUpdate();
			}
			_conn.commit();
			result = true;
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return result;
	}

	/**
	 * Both ciphers share the IV from getIV(tz). If setup fails, NullCipher pass-through ciphers
	 * are installed, so enc and dec return their input bytes unchanged.
	 */
	private void setCiphers(long tz) {
		try {
			final IvParameterSpec iv = new IvParameterSpec(getIV(tz));
			decryptCipher = Cipher.getInstance(TRANSFORMATION);
			decryptCipher.init(Cipher.DECRYPT_MODE, KEY, iv);
			encryptCipher = Cipher.getInstance(TRANSFORMATION);
			encryptCipher.init(Cipher.ENCRYPT_MODE, KEY, iv);
			return;
		} catch (GeneralSecurityException x) {
			logger.error("ENCRYPTION_FAILED", x);
		} catch (UnsupportedEncodingException x) {
			logger.error("ENCRYPTION_FAILED", x);
		}
		decryptCipher = new NullCipher();
		encryptCipher = new NullCipher();
	}

	@Override
	public void setCounts(int msgCount, short lockCount, short resetCount) {
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_USERS_GIVEN_MSG_LOCK_RESET_COUNTS_AND_USER_ID);
			stat.setInt(1, msgCount);
			stat.setShort(2, lockCount);
			stat.setShort(3, resetCount);
			stat.setInt(4, _id);
			stat.executeUpdate();
			_conn.commit();
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
	}

	@Override
	public boolean setCredentials(String password, String pin) {
		boolean result = false;
		PreparedStatement stat = null;
		try {
			// The current encryptCipher is used, so the offset last set by init or by a decryption
			// search decides the IV.
			String encCred = enc(pin + '\n' + _created.getTime() + '\n' + password + '\n' + _username);
			if (encCred.length() > PINsafeSQL.LEN_USERS_CREDENTIALS) {
				logger.error("USER_CREDENTIALS_TOO_LONG", _username);
			} else {
				stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_USERS_CREDENTIALS_GIVEN_USER_ID);
				stat.setString(1, encCred);
				stat.setInt(2, _id);
				int count = stat.executeUpdate();
				if (count == 1) {
					_conn.commit();
					result = true;
				} else {
					_conn.rollback();
				}
			}
		} catch (SQLException x) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", x);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return result;
	}

	@Override
	public void setFingerprint(String f) {
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_FINGERPRINT_GIVEN_USER_ID);
			stat.setString(1, f);
			stat.setInt(2, _id);
			int count = stat.executeUpdate();
			if (count == 1) {
				_conn.commit();
			} else {
				_conn.rollback();
			}
		} catch (SQLException x) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", x);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
	}

	@Override
	public boolean setIdentity(String i, String f) {
		boolean result = false;
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_USER_ID_IDENTITY_AND_FINGERPRINT);
			stat.setInt(1, _id);
			stat.setString(2, i);
			stat.setString(3, f);
			int count = stat.executeUpdate();
			if (count == 1) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException x) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", x);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return result;
	}

	@Override
	public boolean setPolicyFlag(PolicyFlag type, boolean value) {
		boolean result = false;
		// Flag in cache and value not change
		if (policyFlags != null && ((value && policyFlags.contains(type)) || (!value && !policyFlags.contains(type)))) {
			return true;
		}
		policyFlags = null;
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_POLICY_FLAG_VALUE_GIVEN_USER_ID_AND_FLAG_TYPE);
			stat.setBoolean(1, value);
			stat.setInt(2, _id);
			stat.setShort(3, (short) type.getCode());
			int count = stat.executeUpdate();
			if (count == 0) { // No entry for this flag
				stat.close();
				stat = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_POLICY_FLAGS_USER_ID_TYPE_AND_VALUE);
				stat.setInt(1, _id);
				stat.setShort(2, (short) type.getCode());
				stat.setBoolean(3, value);
				count = stat.executeUpdate();
			}
			if (count == 1) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return result;
	}

	/**
	 * Set this users repository name
	 * 
	 * @param name
	 *            - The new repository name
	 * @return Was this operation successful?
	 */
	@Override
	public boolean setRepositoryName(String name) {
		boolean result = false;
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_UPDATE_USERS_REPOS_NAME_GIVEN_USER_ID);
			stat.setString(1, name);
			stat.setInt(2, _id);
			int count = stat.executeUpdate();
			if (count > 0) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException se) {
			logger.error("FAILED_TO_SET_REPOSITORY_NAME", name, se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return result;
	}

	@Override
	public boolean setRights(Set<UserRight> g) {
		rights = null;
		boolean result = false;
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_DELETE_MEMBERSHIP_GIVEN_USER_ID);
			stat.setInt(1, _id);
			stat.executeUpdate();
			stat.close();
			int count = 0;
			stat = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_MEMBERSHIP_USER_ID_AND_GROUP_ID);
			for (UserRight group : g) {
				stat.setInt(1, _id);
				stat.setInt(2, group.getCode());
				count += stat.executeUpdate();
			}
			if (count == g.size()) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
			// Without the DUAL right the transport strings are flushed
			if (result && !g.contains(UserRight.DUAL)) {
				setTransportStrings(new String[0]);
			}
			// Without the SWIVLET right the token strings are flushed
			if (result && !g.contains(UserRight.SWIVLET)) {
				setTokenStrings(new String[0]);
			}
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return result;
	}

	@Override
	public boolean setTokenStrings(String[] secStrings) {
		boolean result = false;
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_DELETE_TOKEN_STRINGS_GIVEN_USER_ID);
			stat.setInt(1, _id);
			stat.executeUpdate();
			stat.close();
			int count = 0;
			stat = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_TOKEN_STRINGS_USER_ID_STRING_AND_INDEX);
			for (int i = 0; i < secStrings.length; i++) {
				stat.setInt(1, _id);
				stat.setString(2, secStrings[i]);
				stat.setShort(3, (short) i);
				count += stat.executeUpdate();
			}
			if (count == secStrings.length) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return result;
	}

	@Override
	public boolean setTransportStrings(String[] secStrings) {
		boolean result = false;
		PreparedStatement stat = null;
		try {
			stat = _conn.prepareStatement(PINsafeSQL.SQL_DELETE_TRANS_STRINGS_GIVEN_USER_ID);
			stat.setInt(1, _id);
			stat.executeUpdate();
			stat.close();
			int count = 0;
			stat = _conn.prepareStatement(PINsafeSQL.SQL_INSERT_TRANS_STRINGS_USER_ID_STRING_AND_INDEX);
			for (int i = 0; i < secStrings.length; i++) {
				stat.setInt(1, _id);
				stat.setString(2, secStrings[i]);
				stat.setShort(3, (short) i);
				count += stat.executeUpdate();
			}
			if (count == secStrings.length) {
				_conn.commit();
				result = true;
			} else {
				_conn.rollback();
			}
		} catch (SQLException se) {
			logger.error("LOG_PINSAFEDATA_EXCEPTION", se);
			rollback(_conn);
		} finally {
			tidy(stat);
		}
		return result;
	}

	/**
	 * Needs at least four fields and ignores any beyond the fourth. The username must equal field
	 * 3 and the creation time field 1. The result is (password, pin) from fields 2 and 0; a wrong
	 * offset fails these checks and returns null.
	 */
	private StringTuple tryDecryptCredentials(String s) {
		String[] c = dec(s).split("\n");
		if (c.length <= 3) {
			return null;
		}
		if (!_username.equals(c[3])) {
			return null;
		}
		try {
			if (_created.getTime() != Long.parseLong(c[1])) {
				return null;
			}
			return new StringTuple(c[2], c[0]);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	@Override
	public boolean allocateToken(String serialNumber) {
		if (serialNumber == null) {
			// User has deallocated the token from themselves.
			if (ModeManager.getMode().assignOathTokenToUser(serialNumber, _username)) {
				logger.info("TOKEN_DEALLOCATED_FROM_USER", _username);
				return true;
			} else {
				logger.warn("TOKEN_ALLOCATED_FAILED_FOR_USER", _username);
				return false;
			}
		}
		if ((getRights().contains(UserRight.OATH))) {
			if (ModeManager.getMode().getOathTokenForSerialId(serialNumber) != null) {
				if (ModeManager.getMode().assignOathTokenToUser(serialNumber, _username)) {
					logger.info("TOKEN_ALLOCATED_TO_USER", _username);
					return true;
				} else {
					logger.warn("TOKEN_ALLOCATED_FAILED_FOR_USER", _username);
					return false;
				}
			} else {
				logger.warn("TOKEN_ALLOCATED_FAILED_FOR_USER_NO_TOKEN", serialNumber);
				return false;
			}
		} else {
			logger.warn("TOKEN_ALLOCATED_FAILED_FOR_USER_NO_RIGHT", _username);
			return false;
		}
	}

	@Override
	public String getOathSerialNumber() {
		OathToken oathToken = ModeManager.getMode().getOathTokenForUser(_username);
		if (oathToken != null) {
			return oathToken.getSerialNumber();
		} else {
			return null;
		}
	}

	@Override
	public void lockAccount(String from, boolean manual) {
		// Is the account already locked?
		if (isLocked()) {
			return;
		}
		// What is the configuration for account lock out mode?
		ConfigurationSection policySection = ConfigurationStore.getSection("policy");
		// Are we warning but not locking the account?
		if (policySection.getGroup("pin").getBoolean("warnbutnotlocked") && !manual) {
			return;
		}
		// Lock the account, for a period of time?
		long minutes = policySection.getGroup("general").getLong("acctlockoutminutes");
		// Example: 30 configured minutes gives LOCKED_UNTIL at now plus 1,800,000 ms. Manual locks
		// and settings of 0 or below set the LOCKED flag instead, which only an unlock clears.
		if (minutes > 0 && !manual) { // Is the locked time configured to be greater
										// then 0? If yes mark the user as locked for
										// the configured time
			Date d = new Date();
			d.setTime(d.getTime() + minutes * MINUTE);
			addActivity(Activity.LOCKED_UNTIL, d);
		} else { // Lock the account indefinitely
			setPolicyFlag(PolicyFlag.LOCKED, true);
			addActivity(Activity.ACCOUNT_LOCKED);
		}
		MessageDispatcher.sendAccountLocked(this);
	}

	@Override
	public boolean isLocked() {
		// If the lock flag is set then the users account is locked
		if (getPolicyFlag(PolicyFlag.LOCKED)) {
			return true;
		}
		long minutes = ConfigurationStore.getSection("policy").getGroup("general")
				.getLong("acctlockoutminutes");
		if (minutes > 0) { // Is the account locked for a period of time?
			Date d = getLastActivity(Activity.LOCKED_UNTIL);
			if (d != null) {
				if (d.after(new Date())) {
					return true;
				}
				removeActivity(Activity.LOCKED_UNTIL);
				resetLockCount();
			}
		}
		return false;
	}

	@Override
	public void unlockAccount(String from) {
		// Unlock the account if lock state is defined, or the users consecutive failed
		// login attempts is greater than the configured policy for account
		// lockout
		if (getPolicyFlag(PolicyFlag.LOCKED) || !new LoginTries().getLoginTriesOK(this)) {
			resetLockCount();
			resetResetCount();
			setPolicyFlag(PolicyFlag.LOCKED, false);
			removeActivity(Activity.LOCKED_UNTIL);
			addActivity(Activity.ACCOUNT_UNLOCKED, from, null);
			MessageDispatcher.sendAccountUnlocked(this);
			// Users with the DUAL right are also sent their security strings after the unlock.
			if (getRights().contains(UserRight.DUAL)) {
				MessageDispatcher.sendSecurityStrings(this);
			}
		}
	}
}
