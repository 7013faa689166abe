/*
 * Represents one fixed user whose only state is the username given at construction, which is
 * returned by both getUsername and getRepositoryName. Group membership is always single channel,
 * admin and helpdesk. Counters and IDs read 0, index getters -1, and lookups null. Most setters
 * report failure with false, while setAgents, setAlert and canUseAgent answer true without storing
 * anything.
 */
package com.dalrevel.pinsafe.user.database;

import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.Tuple;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

/**
 * Fixed user handed out by ShippingDatabase, with single channel, admin and
 * helpdesk rights and no stored state.
 */
public class ShippingUserImpl implements PINsafeUser
{
	/**
	 * Kept exactly as the caller spelled it; ShippingDatabase.getUser passes the name it was asked
	 * for, not the lowercased form.
	 */
	private String _username;
	
	public ShippingUserImpl(String username) {
		this._username = username;
	}

	public boolean canUseAgent(String agent) {
		return true;
	}

	public void clearAlert() {}

	public void clearTransport() {}

	public void close() {}

	public Tuple getAlert() {
		return null;
	}

	public Tuple getCredentials() {
		// A new Tuple with the same two values is built on each call; setCredentials refuses any
		// change.
		return new Tuple("","1234");
	}

	public ArrayList<String> getGroupNames() {
		return null;
	}

	public Set<UserFunction> getGroups() {
		// A fresh EnumSet is built per call, so a caller that changes the returned set does not
		// affect later calls.
		EnumSet<UserFunction> groups = EnumSet.noneOf(UserFunction.class);
		
		groups.add(UserFunction.SINGLE);
		groups.add(UserFunction.ADMIN);
		groups.add(UserFunction.HELPDESK);
		
		return groups;
	}

	public int getID() {
		return 0;
	}

	public int getLockCount() {
		return 0;
	}

	public boolean getPolicyFlag(PolicyFlag policy) {
		return false;
	}

	public String getRepositoryName() {
		return _username;
	}

	public int getResetCount() {
		return 0;
	}

	public int getServerID() {
		// ID 1 lies within the range for which ShippingDatabase.getUsers answers with the admin
		// set.
		return 1;
	}

	public String getServerName() 
	{
		String serverName;
		
		// Reports the local machine's host name rather than a configured server name. If the host
		// cannot be resolved, the fixed name "default" is used.
		try {
			serverName = InetAddress.getLocalHost().getHostName();
			
		} catch (UnknownHostException e) {
			serverName = "default";
		}
		
		return serverName;
	}

	public Timestamp getTimestamp(TimestampType type) {
		return null;
	}

	/**
	 * -1 marks that no token string is available; getTokenString returns null for any index.
	 */
	public synchronized int getTokenIndex() {
		return -1;
	}

	public String getTokenString(int ndex) {
		return null;
	}

	public Tuple getTransport() {
		return null;
	}

	public synchronized int getTransportIndex() {
		return -1;
	}

	public String getTransportString(int ndex) {
		return null;
	}

	public int getUnusedTokenStrings() {
		return 0;
	}

	public int getUnusedTransportStrings() {
		return 0;
	}

	public String getUsername() {
		return _username;
	}

	public int incAndGetMsgCount() {
		return 0;
	}

	public void incLockCount() {}

	public void incResetCount() {}

	public void resetLockCount() {}

	public void resetResetCount() {}

	public boolean setAgents(Set<String> agents) {
		return true;
	}

	public boolean setAlert(String transportID, String destination) {
		return true;
	}

	/**
	 * All three counts are ignored, so the lock and reset counters keep reading 0.
	 */
	public void setCounts(int lockCount, short resetCount, short reserved) {}

	public boolean setCredentials(String previousCredentials, String credentials) {
		return false;
	}

	public boolean setGroups(Set<UserFunction> groups) {
		return false;
	}

	public boolean setPolicyFlag(PolicyFlag policy, boolean allowed) {
		return false;
	}

	public boolean setRepositoryName(String name) {
		return false;
	}

	public boolean setTokenStrings(String[] tokenStrings) {
		return false;
	}

	public boolean setTransport(String transportID, String destination) {
		return false;
	}

	public boolean setTransportStrings(String[] transStrings) {
		return false;
	}

	public boolean updateTimestamp(TimestampType type) {
		return false;
	}

}
