/*
 * Declares one user account as the rest of the server sees it: policy flags, activity history,
 * credentials, identity and repository, rights and attributes, administration checks, lock and
 * reset counters, agent permissions and OATH token allocation. It also holds two indexed sequences
 * of strings, one for tokens and one for transports. Callers get instances from Database lookups,
 * read or change them through these methods, and call close when finished, as the user strings
 * page does in a finally block.
 */
package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.utility.ActivityDetails;
import com.dalrevel.utility.tuple.StringTuple;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PINsafeUser {
	public abstract boolean getPolicyFlag(PolicyFlag flag);

	public abstract boolean setPolicyFlag(PolicyFlag flag, boolean value);

	public abstract Set<PolicyFlag> getPolicyFlags();

	public abstract List<UserActivity> getActivity();

	public abstract boolean addActivity(Activity activity);

	/**
	 * The three addActivity overloads record an Activity with no time argument, at a given Date,
	 * or with details at a given Timestamp; they return boolean, while removeActivity returns
	 * nothing.
	 */
	public abstract boolean addActivity(Activity activity, Date date);

	public abstract boolean addActivity(Activity activity, String details, 
			Timestamp timestamp);

	public abstract void removeActivity(Activity activity);

	public abstract boolean reprovision();

	public abstract Date getLastActivity(Activity activity);

	public abstract int incAndGetMsgCount();

	public abstract int getServerID();

	public abstract String getServerName();

	public abstract boolean setCredentials(String pin, String password);

	public abstract StringTuple getCredentials();

	public abstract String getIdentity();

	public abstract boolean setIdentity(String identity, String repositoryName);

	public abstract String getRepositoryName();

	public abstract boolean setRepositoryName(String repositoryName);

	public abstract List<String> getGroupNames();

	public abstract boolean changeRepository(int serverId);

	public abstract Set<UserRight> getRights();

	public abstract boolean setRights(Set<UserRight> rights);

	public abstract Iterator<Map.Entry<String, String>> getAllAttributes();

	public abstract Map<String, String> getLocalAttributes();

	public abstract boolean setAttributes(Map<String, String> attributes);

	public abstract String getAttribute(String name);

	public abstract boolean setAttribute(String name, String value);

	public abstract boolean canAdministerUser(PINsafeUser user);

	public abstract boolean canUseAgent(String agent);

	public abstract boolean canBeAdministeredByUser(String username);

	public abstract boolean canBeAdministeredByUser(PINsafeUser user);

	public abstract void lockAccount(String reason, boolean permanent);

	public abstract void unlockAccount(String reason);

	public abstract String getUsername();

	public abstract int getID();

	public abstract int getResetCount();

	public abstract int getLockCount();

	public abstract void incResetCount();

	public abstract void resetResetCount();

	public abstract void incLockCount();

	public abstract void resetLockCount();

	/**
	 * Token and transport strings follow the same pattern: an index, get and peek by index, peek
	 * next, a bulk setter and a count of unused strings. The user strings page shows the token
	 * index as the index attribute of its token element.
	 */
	public abstract int getTokenIndex();

	public abstract String getTokenString(int index);

	public abstract String peekTokenString(int index);

	public abstract String peekNextTokenString();

	public abstract boolean setTokenStrings(String[] strings);

	public abstract int getUnusedTokenStrings();

	/**
	 * The user strings page shows the transport index as the index attribute of the dual element
	 * when the on-demand dual channel setting is off.
	 */
	public abstract int getTransportIndex();

	public abstract String getTransportString(int index);

	public abstract String peekTransportString(int index);

	public abstract String peekNextTransportString();

	public abstract boolean setTransportStrings(String[] strings);

	public abstract int getUnusedTransportStrings();

	public abstract void setFingerprint(String fingerprint);

	/**
	 * Lock and reset counts are passed as short and the message count as int, while getLockCount
	 * and getResetCount return int.
	 */
	public abstract void setCounts(int msgCount, short lockCount, short resetCount);

	public abstract boolean setAgents(Set<String> agents);

	public abstract Set<String> getAgents();

	public abstract boolean isLocked();

	public abstract String getOathSerialNumber();

	public abstract boolean allocateToken(String serialNumber);

	public abstract List<ActivityDetails> getHistory(Activity activity, 
			int count);

	/**
	 * The user strings page calls this on each non-null user it fetches, once reading is done.
	 */
	public abstract void close();
}
