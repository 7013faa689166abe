package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

/*
 * This class represents a session for users who are authenticated by peers. It holds the name of the peer where the
 * session was created.
 * 
 */
public class PeerSession extends Session
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(PeerSession.class);
    private String _peerName;

    /**
     * The constructor for the class
     * 
     * @param sessionID
     *            The session ID of the session
     * @param peerName
     *            The name of the peer we will be delegating the request to
     */
    public PeerSession(String sessionID, String peerName)
    {
        // The peer name is how the servlets route requests for this session back to the peer that
        // created it, through PeerManager.getPeer.
        super(sessionID);
        logger.debugEntering();
        _peerName = peerName;
        logger.debugLeaving();
    }

    /**
     * Returns the name of the peer where this session was create
     * 
     * @return The peer name
     */
    public String getPeerName()
    {
        logger.debugEntering();
        logger.debugLeaving(_peerName);
        return _peerName;
    }
}
