package com.dalrevel.pinsafe.radius;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.peer.Peer;
import com.dalrevel.pinsafe.peer.PeerAuth;
import com.dalrevel.pinsafe.peer.PeerManager;
import com.dalrevel.pinsafe.user.LocalAuth;
import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.LogImpl;
import com.calvilin.radserver3.ProxyImpl;
import com.calvilin.radserver3.ProxyInfo;

/**
 * Implement proxy logic for RADIUS authentication agents.
 * <p>
 * If a RADIUS client attempts to login as a user that is not handled locally but is handled by
 * a peer PINsafe server, the authentication request is transparently proxied to that peer.
 */
public class RadiusProxy extends ProxyImpl {

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(RadiusProxy.class);

    /**
     * Called to transform a request.
     * <p>
     * Access requests for users that are handled by a peer are marked to be
     * passed transparently to that peer.
     * 
     * @param info the ProxyInfo object holding the request.
     * @throws AccessDropException if the request should be dropped
     * @throws AccessRejectException if the request should be rejected
     */
    public void changeRequest(ProxyInfo info) throws AccessDropException, AccessRejectException {
        logger.debugEntering(info);

        // 1 is the Access-Request packet type
        if (info.getRequestType() == 1) {
            String proxyTo;
            String name = info.getName();
            // Requests with an empty user name are never proxied.
            if (name.length() > 0) {
                // Local handling takes precedence; only users unknown locally but claimed by a
                // peer are forwarded.
                if (!LocalAuth.handlesUser(name)) {
                    if (PeerAuth.handlesUser(name)) {
                        Peer peer = PeerManager.getUserPeer(name);
                        // Without a peer for the user the request is left unmarked and handled
                        // here.
                        if (peer != null) {
                            proxyTo = peer.getName();
                            info.setTransparentProxy(proxyTo);
                        }
                    }
                }
            }
        }
        logger.debugLeaving();
    }

    /**
     * Called to transform a response.
     * <p>
     * Responses are passed on unchanged.
     * 
     * @param info the ProxyInfo to use
     * @throws AccessDropException if the response should be dropped
     * @throws AccessRejectException if the response should be changed to a reject 
     */
    public void changeResponse(ProxyInfo info) throws AccessDropException, AccessRejectException {
        // No transformation is applied, so the peer's response is passed through as received.
        logger.debugEntering();
        logger.debugLeaving(info);
    }

    /**
     * Called so that we can log the request.
     * @param reqLog a reference to the request logger
     * @param resLog a reference to the response logger
     */
    public void logs(LogImpl reqLog, LogImpl resLog) {
        // Nothing is logged beyond the debug trace.
        logger.debugEntering(reqLog, resLog);
        logger.debugLeaving();
    }

}
