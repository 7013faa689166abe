package com.dalrevel.pinsafe.server.session;

/**
 * A {@link Session} that stores details of a session initiated by a peer server
 * so that messages can be delivered via the peer later.
 */
public class PeerSession extends ContextSessionImpl {

    private String peerName;

    public PeerSession(String username, String sessionID, String peerName) {
        super(username, sessionID);
        this.peerName = peerName;
    }

    /**
     * Returns the name of the peer server that started this authentication session.
     *
     * @return the peer name
     */
    public String getPeerName() {
        return this.peerName;
    }

}
