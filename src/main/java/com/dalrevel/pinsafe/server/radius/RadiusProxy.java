package com.dalrevel.pinsafe.server.radius;

import com.dalrevel.pinsafe.server.peer.Peer;
import com.dalrevel.pinsafe.server.peer.PeerAuth;
import com.dalrevel.pinsafe.server.peer.PeerManager;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.LogImpl;
import com.calvilin.radserver3.ProxyImpl;
import com.calvilin.radserver3.ProxyInfo;

/**
 * Decides for each authentication request whether it is forwarded to a peer. A request left
 * unchanged is handled locally.
 */
public class RadiusProxy extends ProxyImpl {

	/**
	 * implements behaviour for proxying radius packets
	 * 
	 * @param pi
	 *            from the radius request
	 */
	@Override
	public void changeRequest(ProxyInfo pi) throws AccessDropException, AccessRejectException {
		if (PeerManager.noPeers()) {
			return; // don't proxy if there ain't no peers
		}
		// request type 1: RADIUS authentication request
		if (pi.getRequestType() != 1) {
			return; // proxying only in the case of RADIUS authentication requests
		}
		
		String username = pi.getName();
		
		// Candidates are tried in this order: non-user proxy, passcode proxy, no-session proxy,
		// then the user's own peer. The first one still set after its check wins.
		Peer proxy = PeerManager.getNonUserProxy();
		
		// users handled locally are not sent to the non-user proxy
		if (proxy != null && LocalAuth.handlesUser(username, pi.getNAS().getIdentifier(), true)) {
			proxy = null;
		}
		
		if (proxy == null) {
			// then we are interested in proxying the password and doing the session check
			proxy = PeerManager.getPasscodeProxy();
			// if there are any PINsafe peers that should be proxied to
			if (proxy != null && !checkPasswordandSession(pi)) { 
				// check if the user has a session 
				proxy = null; // so this will not be proxied but handled locally
			}
		}
		
		if (proxy == null) {
			// check the session existence proxy
			proxy = PeerManager.getNoSessionProxy();
			if (proxy != null) {
				PINsafeUser user = this.getUser(pi);
				// A user with no local auth record leaves the no-session proxy set, so such users
				// are forwarded.
				if (user != null) {
					try {
						if (!noSession(user)) {
							proxy = null;
						}
					} finally {
						// Closed in finally so the user record is released even if the session
						// lookup throws.
						user.close();
					}
				}
			}
		}
	
		if(proxy == null){
			// A peer of the user's own is looked up only for users that are not handled locally.
			if (!LocalAuth.handlesUser(username, pi.getNAS().getIdentifier(), true)){
				// check for user proxy
				if(PeerAuth.handlesUser(username)){
					proxy = PeerManager.getUserPeer(username);
				}
			}
		}
		
		if (proxy != null) {
			pi.setTransparentProxy(proxy.getName());
		}
	}
	
	@Override
	public void changeResponse(ProxyInfo pi) throws AccessDropException, AccessRejectException {
		// As we're not using this feature, no changes required.
	}

	/**
	 * Check password and existence of session.
	 * 
	 * @param pi from the radius request
	 * @return true if the password ends in six digits and the user has no session
	 */
	private boolean checkPasswordandSession(ProxyInfo pi) 
	{
		boolean proxy = false;
		String radiusPassword;
		
		try {
			// A password that cannot be decoded counts as empty and is never proxied.
			radiusPassword = new String(pi.trim(pi.getDecodedUserPassword()),"UTF-8");
		}
		catch (Exception e) {
			radiusPassword = "";
		}
		final int passwordLength = radiusPassword.length();
		// The last six characters must all be digits. "secret123456" qualifies; "abc12345" and
		// "12345" do not.
		if (passwordLength >= 6) {
			proxy = true;
			for (int i = passwordLength - 6; i < passwordLength && proxy; i++) {
				if (!Character.isDigit(radiusPassword.charAt(i))) {
					proxy = false;
				}
			}
		}
		if (proxy) {
		    PINsafeUser userData = this.getUser(pi);
		    try {
                if (userData != null) {
                    // Proxied only when the user is known locally and has no session.
                    if (noSession(userData))
                        return true;
                }
            }
            finally {
                if (userData != null)
                    userData.close();
            }
		}
		return false;
	}
	
	private PINsafeUser getUser(ProxyInfo pi) {
	    PINsafeUser userData = null;
        String username = pi.getName();
        LocalAuth auth;
        if ((auth = LocalAuth.authForUser(username)) != null)
            userData = auth.getUserData();
        return userData;
    }
	
	@Override
	public void logs( LogImpl svrLog, LogImpl dbgLog) {
	}
	/**
	 * check session is needed or not
	 * 
	 * @param userData the user to check
	 * @return true if user has no sessions
	 */
	private boolean noSession(final PINsafeUser userData)
	{
		return SessionQueue.getSessionByUsername(userData.getUsername()) == null;
	}
}
