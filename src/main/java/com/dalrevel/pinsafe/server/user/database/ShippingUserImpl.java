/*
 * Models the single fixed account handed out by ShippingDatabase.getUser. It keeps only the
 * username given at construction and answers everything else with fixed values. Its rights are
 * SINGLE, ADMIN and HELPDESK, setters and activity recorders store nothing, and most of them
 * report false, while setAgents and allocateToken report true. The only value that depends on the
 * environment is getServerName, which asks the local host for its name.
 */
package com.dalrevel.pinsafe.server.user.database;

import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.UserActivity;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.utility.ActivityDetails;
import com.dalrevel.utility.tuple.StringTuple;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ShippingUserImpl implements PINsafeUser {
	/**
	 * Kept exactly as passed in, with no case normalisation; ShippingDatabase.getUser passes on
	 * the caller's spelling.
	 */
	private final String _username;

	public ShippingUserImpl(String username) {
		_username = username;
	}
	@Override
	public boolean addActivity(Activity activity) {
		return false;
	}
	@Override
	public boolean addActivity(Activity activity, Date date) {
		return false;
	}
	@Override
	public boolean addActivity(Activity activity, String address,Timestamp timestamp) {
		return false;
	}
	@Override
	public boolean canAdministerUser(PINsafeUser user) {
		return false;
	}
	@Override
	public boolean canBeAdministeredByUser(PINsafeUser user) {
		return false;
	}
	@Override
	public boolean canBeAdministeredByUser(String username) {
		return false;
	}
	@Override
	public boolean canUseAgent(String agent) {
		// Every agent is allowed, even though getAgents reports none.
		return true;
	}
	@Override
	public boolean changeRepository(int newReposId) {
		return false;
	}
	@Override
	public void close() {}
	@Override
	public List<UserActivity> getActivity() {
		return new ArrayList<UserActivity>();
	}
	@Override
	public Set<String> getAgents() {
		return new HashSet<String>();
	}
	@Override
	public Iterator<Map.Entry<String, String>> getAllAttributes() {
		// Iterator over a fresh empty map, so callers see no attributes.
		Map<String,String> attrs = new TreeMap<String, String>();
		return attrs.entrySet().iterator();
	}
	@Override
	public String getAttribute(String attributeName) {
		return null;
	}
	@Override
	public StringTuple getCredentials() {
		// The same fixed tuple for every instance, unaffected by setCredentials, which stores
		// nothing.
		return new StringTuple("","1234");
	}
	@Override
	public List<String> getGroupNames() {
		return new ArrayList<String>();
	}
	@Override
	public List<ActivityDetails> getHistory(Activity activity, int limit) {
		return new ArrayList<ActivityDetails>();
	}
	@Override
	public int getID() {
		return 0;
	}
	@Override
	public String getIdentity() {
		return "";
	}
	@Override
	public Timestamp getLastActivity(Activity activity) {
		return null;
	}
	@Override
	public int getLockCount() {
		return 0;
	}
	@Override
	public boolean getPolicyFlag(PolicyFlag flag) {
		return false;
	}
	@Override
	public Set<PolicyFlag> getPolicyFlags() {
		return EnumSet.noneOf(PolicyFlag.class);
	}
	@Override
	public String getRepositoryName() {
		// Returns the username in place of a repository name.
		return _username;
	}
	@Override
	public int getResetCount() {
		return 0;
	}
	@Override
	public Set<UserRight> getRights() {
		// A new EnumSet on each call, so callers may change it without affecting later calls; it
		// matches the rights that ShippingDatabase.getUsersAndRights assigns.
		EnumSet<UserRight> rights = EnumSet.noneOf(UserRight.class);
		rights.add(UserRight.SINGLE);
		rights.add(UserRight.ADMIN);
		rights.add(UserRight.HELPDESK);
		return rights;
	}
	@Override
	public int getServerID() {
		// Fixed at 1, an id for which ShippingDatabase.getUsers returns the admin set.
		return 1;
	}
	@Override
	public String getServerName() {
		String serverName;

		try {
			// Resolves the local machine's host name on every call; the result is not cached.
			serverName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e1) {
			// Used when the local host name cannot be resolved.
			serverName = "default";
		}

		return serverName;
	}
	@Override
	public synchronized int getTokenIndex() {
		// There are no token strings behind this index, and getTokenString and the peek methods
		// return null for any index.
		return -1;
	}
	@Override
	public String getTokenString(int index) {
		return null;
	}
	@Override
	public synchronized int getTransportIndex() {
		return -1;
	}
	@Override
	public String getTransportString(int index) {
		return null;
	}
	@Override
	public int getUnusedTokenStrings() {
		return 0;
	}
	@Override
	public int getUnusedTransportStrings() {
		return 0;
	}
	@Override
	public String getUsername() {
		return _username;
	}
	@Override
	public int incAndGetMsgCount() {
		return 0;
	}
	@Override
	public void incLockCount() {}
	@Override
	public void incResetCount() {}
	@Override
	public String peekNextTokenString() {
		return null;
	}
	@Override
	public String peekNextTransportString() {
		return null;
	}
	@Override
	public String peekTokenString(int index) {
		return null;
	}
	@Override
	public String peekTransportString(int index) {
		return null;
	}
	@Override
	public void removeActivity(Activity activity) {}
	@Override
	public boolean reprovision() {
		return false;
	}
	@Override
	public void resetLockCount() {}
	@Override
	public void resetResetCount() {}
	@Override
	public boolean setAgents(Set<String> agents) {
		// Reports success without storing anything, so getAgents still returns an empty set.
		return true;
	}
	@Override
	public boolean setAttributes(Map<String, String> table) {
		return false;
	}
	@Override
	public void setCounts(int msgCount, short lockCount, short resetCount) {}
	@Override
	public boolean setCredentials(String password, String pin) {
		return false;
	}
	@Override
	public void setFingerprint(String newFingerprint) {}
	@Override
	public boolean setIdentity(String identity, String fingerprint) {
		return false;
	}
	@Override
	public boolean setPolicyFlag(PolicyFlag flag, boolean state) {
		return false;
	}
	@Override
	public boolean setRepositoryName(String reposName) {
		return false;
	}
	@Override
	public boolean setRights(Set<UserRight> rights) {
		return false;
	}
	@Override
	public boolean setTokenStrings(String[] tokenStrings) {
		return false;
	}
	public boolean setTransport(String transportID, String destination) {
		return false;
	}
	@Override
	public boolean setTransportStrings(String[] tokenStrings) {
		return false;
	}
	@Override
	public boolean setAttribute(String key, String value) {
		return false;
	}
	@Override
	public Map<String, String> getLocalAttributes() {
		return new TreeMap<String, String>();
	}
	@Override
	public boolean allocateToken(String serialNumber) {
		// Reports success, but getOathSerialNumber stays null.
		return true;
	}
	@Override
	public String getOathSerialNumber() {
		return null;
	}
	@Override
	public void lockAccount(String source, boolean force) {

	}
	@Override
	public void unlockAccount(String source) {

	}
	@Override
	public boolean isLocked() {
		// Never locked, since lockAccount does nothing.
		return false;
	}
}
