package com.dalrevel.pinsafe.server.user;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Data class containing information about the user, such as group memberships, user attributes 
 * and rights. 
 */
public class UserProfile implements Comparable<UserProfile> {

	/**
	 * Enumeration to determine which properties should be imported fromt he result set when 
	 * constructing the user profile.
	 *
	 */
	public enum View {
		/**
		 * Each view selects which optional columns are read. Rights and the state flags are always
		 * read, so the rights view adds nothing.
		 */
		rights,
		transport,
		groups,
		attributes,
		repository
	}

	private String name;
	private String reposName;
	private String dbName;
	private EnumSet<UserRight> rights;
	boolean locked;
	boolean disabled;
	boolean deleted;
	boolean inactive;
	private final Set<String> groups;
	private final Map<String, String> attributes;
	String reposServerName;

	/**
	 * Empty default.
	 */
	public UserProfile() {
		// The name is the empty string, not null, so compareTo does not throw for this profile.
		this("");
	}

	/**
	 * Constructor to initialise the profile from the current row of the given result set.
	 * @param rs
	 * @param view
	 * @param maxLoginTries
	 * @throws SQLException
	 */
	public UserProfile(ResultSet rs, View view, int maxLoginTries) throws SQLException {
		// The row must have a NAME column. Rights are imported before the view-specific columns.
		this(rs.getString("NAME"));
		importRights(rs);

		switch (view) {
		case transport:
			importTransport(rs);
			break;
		case groups:
			importGroups(rs);
			break;
		case attributes:
			importAttributes(rs);
			break;
		case repository:
			importRepositoryDetails(rs);
		default:
			break;
		}

		// A NULL column counts as not locked.
		locked = (rs.getObject("ISLOCKED") != null) && rs.getBoolean("ISLOCKED");
		int lockCount = rs.getInt("LOCKCOUNT");
		// A failure count can lock the user even when ISLOCKED is false. For example, with
		// maxLoginTries 3 and LOCKCOUNT 3 the user is locked. A limit of 0 or less turns this off,
		// and a NULL LOCKCOUNT reads as 0.
		if ((maxLoginTries > 0) && (lockCount >= maxLoginTries)) {
			locked = true;
		}
		disabled = (rs.getObject("ISDISABLED") != null) && rs.getBoolean("ISDISABLED");
		deleted = (rs.getObject("ISDELETED") != null) && rs.getBoolean("ISDELETED");
		inactive = (rs.getObject("ISINACTIVE") != null) && rs.getBoolean("ISINACTIVE");
	}

	/**
	 * Basic constructor assigns the specified name to the instance's username.
	 * @param name
	 */
	public UserProfile(String name) {
		this.name = name;
		// All three names start out equal. They only diverge through the setters or the repository
		// view.
		this.reposName = name;
		this.dbName = name;
		rights = EnumSet.noneOf(UserRight.class);
		locked = false;
		disabled = false;
		inactive = false;
		groups = new TreeSet<String>();
		attributes = new TreeMap<String, String>();
	}

	/**
	 * Full constructor initialises values directly, imports nothing from a result set.
	 * @param name
	 * @param rights
	 * @param locked
	 * @param disabled
	 * @param deleted
	 * @param inactive
	 */
	public UserProfile(String name, EnumSet<UserRight> rights, boolean locked, boolean disabled, boolean deleted,
			boolean inactive) {
		this.name = name;
		this.reposName = name;
		this.dbName = name;
		// The caller's set is stored as given, so later changes made through either reference
		// affect both.
		this.rights = rights;
		this.locked = locked;
		this.disabled = disabled;
		this.deleted = deleted;
		this.inactive = inactive;
		groups = new TreeSet<String>();
		attributes = new TreeMap<String, String>();
	}

	/**
	 * Adds the specified right value to the user's list of rights.
	 * @param right A literal value which is converted to a specific instance of {@link UserRight}.
	 */
	public void addRight(int right) {
		// UserRight.getRight throws for codes outside 0..8.
		rights.add(UserRight.getRight(right));
	}

	/**
	 * Adds the specified instance of {@link UserRight} to the user's rights.
	 * @param right
	 */
	public void addRight(UserRight right) {
		rights.add(right);
	}

	@Override
	public int compareTo(UserProfile o) {
		// Ordering uses the login name only and throws NullPointerException if either name is
		// null.
		return name.compareTo(o.getName());
	}

	/**
	 * Returns the value of the specified attribute, if one exists.
	 * @param attrName The name of the item whose value is to be retrieved.
	 * @return <code>attrName</code> item's value for this user, or {@code null} if no such attribute exists. 
	 */
	public String getAttribute(String attrName) {
		return attributes.get(attrName);
	}

	/**
	 * @return the dbName
	 */
	public String getDatabaseName() {
		return dbName;
	}

	/**
	 * @return the login name for this user.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the user's repository name
	 */
	public String getRepositoryName() {
		return reposName;
	}

	/**
	 * @return the name of the repository server holding this user's repository.
	 */
	public String getRepositoryServerName() {
		return reposServerName;
	}

	/**
	 * @return all the user's rights as an array of {@link UserRight} instances.
	 */
	public UserRight[] getRights() {
		return rights.toArray(new UserRight[]{});
	}

	/**
	 * @return the entire set of rights.
	 */
	public Set<UserRight> getRightsSet() {
		// Returns the live set, so changes made by the caller change this profile's rights.
		return rights;
	}
	/**
	 * @return <code>true</code> if the user has the right specified, <code>false</code> otherwise.
	 */
	public boolean hasRight(UserRight right) {
		return rights.contains(right);
	}

	/**
	 * @return the group names to which the user belongs.
	 */
	public Set<String> getGroupNames() {
		// Returns the live set, not a copy.
		return groups;
	}

	private void importAttributes(ResultSet rs) throws SQLException {
		// Previous attributes are cleared first, so a row without attribute columns leaves the map
		// empty.
		attributes.clear();
		int colCount;
		int colIdx;
		ResultSetMetaData metaData = rs.getMetaData();
		colCount = metaData.getColumnCount();
		int idx = 0;
		colIdx = -1;
		try {
			// findColumn throws when the column is absent, which means no attributes were
			// selected.
			colIdx = rs.findColumn("ATTR_NAME0");
		}
		catch (SQLException e) {
			return;
		}
		// Columns must come in adjacent ATTR_NAMEn/ATTR_VALUEn pairs starting at index 0. If
		// ATTR_NAME0 is column 5, then ATTR_VALUE0 is column 6 and ATTR_NAME1 is column 7. Using
		// "<" keeps colIdx + 1 within the column count.
		while (colIdx < colCount) {
			String nameColName = "ATTR_NAME" + idx;
			String valColName = "ATTR_VALUE" + idx;
			// Reading stops at the first pair whose labels do not match, so a gap in the numbering
			// hides all later pairs.
			if (!(metaData.getColumnLabel(colIdx).equalsIgnoreCase(nameColName)
					&& metaData.getColumnLabel(colIdx + 1).equalsIgnoreCase(valColName))) {
				break;
			}

			String attrName = rs.getString(colIdx);
			String attrVal = rs.getString(colIdx + 1);
			// Pairs with a null or empty name or value are skipped.
			if ((attrName != null) && !"".equals(attrName) && (attrVal != null) && !"".equals(attrVal)) {
				attributes.put(attrName, attrVal);
			}
			colIdx += 2;
			idx += 1;
		}
	}

	/**
	 * Imports all the user's groups from the given result set.
	 * @param rs
	 * @throws SQLException
	 */
	private void importGroups(ResultSet rs) throws SQLException {
		groups.clear();
		int idx = 0;
		int colCount;
		int colIdx;
		String colName;

		ResultSetMetaData metaData = rs.getMetaData();
		colCount = metaData.getColumnCount();
		colIdx = -1;
		try {
			// No GROUP0 column means no groups were selected, and the set stays empty.
			colIdx = rs.findColumn("GROUP0");
		}
		catch (SQLException e) {
			return;
		}
		// Each group takes a single column, so the last column may itself be a group column.
		// Reading stops at the first label that breaks the GROUP0, GROUP1, ... sequence.
		while (colIdx <= colCount) {
			colName = "GROUP" + idx;
			if (!metaData.getColumnLabel(colIdx).equalsIgnoreCase(colName)) {
				break;
			}
			else {
				String groupName = rs.getString(colIdx);
				if ((groupName != null) && !"".equals(groupName)) {
					groups.add(groupName);
				}
			}

			colIdx += 1;
			idx += 1;
		}
	}

	/**
	 * Imports rights from the given result set.
	 * @param rs
	 * @throws SQLException
	 */
	private void importRights(ResultSet rs) throws SQLException {
		// A right is granted when its column is non-NULL, whatever value it holds. RADIUS is never
		// set from the row.
		rights = EnumSet.noneOf(UserRight.class);
		if (rs.getObject("SC") != null) {
			rights.add(UserRight.SINGLE);
		}
		if (rs.getObject("DC") != null) {
			rights.add(UserRight.DUAL);
		}
		if (rs.getObject("TELEPHONY") != null) {
			rights.add(UserRight.TELEPHONY);
		}
		if (rs.getObject("PINLESS") != null) {
			rights.add(UserRight.PINLESS);
		}
		if (rs.getObject("SWIVLET") != null) {
			rights.add(UserRight.SWIVLET);
		}
		if (rs.getObject("ADMIN") != null) {
			rights.add(UserRight.ADMIN);
		}
		if (rs.getObject("HELPDESK") != null) {
			rights.add(UserRight.HELPDESK);
		}
		if(rs.getObject("OATH") != null){
		    rights.add(UserRight.OATH);
		}
	}

	private void importRepositoryDetails(ResultSet rs) throws SQLException {
		// This replaces the repository name that the constructor copied from NAME.
		reposName = rs.getString("REPOSNAME");
		// reposServerName stays null unless the repository view is used.
		reposServerName = rs.getString("REPOS");
	}

	private void importTransport(ResultSet rs) throws SQLException {
		// The transport view is groups plus attributes.
		importGroups(rs);
		importAttributes(rs);
	}

	/**
	 * @return the deleted state of this user.
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * @return the disabled state of this user.
	 */
	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * @return the inactive state of this user.
	 */
	public boolean isInactive() {
		return inactive;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean memberOf(String group) {
		return groups.contains(group);
	}

	/**
	 * @param dbName
	 *            the dbName to set
	 */
	public void setDatabaseName(String dbName) {
		this.dbName = dbName;
	}

	/**
	 * @param deleted
	 *            the deleted to set
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * @param disabled
	 *            the disabled to set
	 */
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * @param inactive
	 *            the inactive to set
	 */
	public void setInactive(boolean inactive) {
		this.inactive = inactive;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param rName
	 *            the repository name to set
	 */
	public void setRepositoryName(String rName) {
		reposName = rName;
	}
}
