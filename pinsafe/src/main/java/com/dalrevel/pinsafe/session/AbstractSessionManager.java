/*
 * Builds local, peer and reset sessions for a user and hands each one to the subclass's
 * storeSession. The choice between a pinless session, which holds a one-time code of the
 * configured length, and a pinned session, which holds a security string, comes from the user's
 * rights or the fake-session policy. Session IDs come from SessionID.create, and its encoding
 * exception turns the result into null. Policy and job settings are read once in the constructor,
 * so subclasses must not use them before the constructor has run.
 */
package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.config.Config;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.SessionID;
import com.dalrevel.pinsafe.utility.Utility;

import java.io.UnsupportedEncodingException;

public abstract class AbstractSessionManager implements SessionManager {
	protected ConfigurationGroup policyGeneralGroup;
	protected ConfigurationSection policySection;
	protected ConfigurationGroup policyPinGroup;
	protected ConfigurationGroup serverJobsGroup;

	/**
	 * Keeps references to the configuration groups here so that later session creation does not
	 * look up the sections again.
	 */
	public AbstractSessionManager() {
		policySection = ConfigurationStore.getSection("policy");

		policyGeneralGroup = policySection.getGroup("general");
		policyPinGroup = policySection.getGroup("pin");

		serverJobsGroup = ConfigurationStore.getSection("server").getGroup("jobs");
	}

	/**
	 * Builds a session whose type is set by the policy "faketype" choice rather than by a real
	 * user record.
	 */
	public LocalSession createFakeSession(String username) {
		LocalSession newSession;

		try {
			String sessionId = SessionID.create(username);
			String faketype = policyGeneralGroup.getChoice("faketype").getValue();

			if (faketype.equals("pinned")) {
				newSession = pinnedSession(username, sessionId);
			} else if (faketype.equals("pinless")) {
				newSession = pinlessSession(username, sessionId);
			} else {
				// Any faketype value other than "pinned" or "pinless" falls back to inferring the
				// type from the username format.
				if (Utility.isPinless(username)) { // Pinless username format
					newSession = pinlessSession(username, sessionId);
				} else {
					newSession = pinnedSession(username, sessionId);
				}
			}

			// Storage happens before the return, so the caller only ever gets back a session that
			// the manager already holds.
			storeSession(newSession, sessionId, username);
			return newSession;
		} catch (UnsupportedEncodingException e) {
			// An encoding failure while building the ID produces null instead of an exception, so
			// callers must check for null.
			return null;
		}
	}

	public LocalSession createLocalSession(String username, PINsafeUser user) {
		LocalSession newSession;

		try {
			String sessionId = SessionID.create(username);
			// A null user is treated as lacking the PINLESS right and gets a pinned session.
			if (user != null && user.getRights().contains(PINsafeUser.UserRight.PINLESS)) {
				newSession = pinlessSession(username, sessionId);
			} else {
				newSession = pinnedSession(username, sessionId);
			}

			storeSession(newSession, sessionId, username);
			return newSession;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * The peer supplies the session ID, so none is generated here and no encoding failure is
	 * possible.
	 */
	public PeerSession createPeerSession(String username, String sessionId, String peername) {
		PeerSession newSession = new PeerSession(username, sessionId, peername);
		storeSession(newSession, sessionId, username);
		return newSession;
	}

	public LocalSession createResetSession(String username, PINsafeUser user) {
		LocalSession newSession;

		try {
			// The ID generated here is passed only to storeSession; the session itself is built
			// through the constructors that take no ID.
			String sessionId = SessionID.create(username);
			if (user.getRights().contains(PINsafeUser.UserRight.PINLESS)) {
				newSession = pinlessSession(username);
			} else {
				newSession = pinnedSession(username);
			}

			storeSession(newSession, sessionId, username);
			return newSession;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private LocalSession pinlessSession(String username) {
		return pinlessSession(username, null);
	}

	private LocalSession pinlessSession(String username, String sessionId) {
		// The configured "otclength" sets how long the generated one-time code is.
		long otcLength = policyPinGroup.getLong("otclength").longValue();
		String resetCode = Config.getSsg().create(otcLength);
		LocalSession newSession;

		if (sessionId != null)
			newSession = new LocalSession(username, sessionId, resetCode, true);
		else
			newSession = new LocalSession(username, resetCode, true);

		return newSession;
	}

	private LocalSession pinnedSession(String username) {
		return pinnedSession(username, null);
	}

	private LocalSession pinnedSession(String username, String sessionId) {
		String securityString = Config.getSsg().create();
		LocalSession newSession;

		if (sessionId != null)
			newSession = new LocalSession(username, sessionId, securityString);
		else
			newSession = new LocalSession(username, securityString);

		return newSession;
	}

	/**
	 * Subclasses decide where and under which key the new session is kept.
	 */
	protected abstract void storeSession(Session session, String sessionId,
			String username);
}
