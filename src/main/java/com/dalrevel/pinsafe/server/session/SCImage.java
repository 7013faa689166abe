/*
 * Serves the single-channel security string image, either locally or from a peer server.
 * writeLocal works out whether the user needs a PIN and is sight impaired. It takes the pending
 * string from the session, marks it as delivered on the single channel, and generates a dummy
 * string when there is none, so it always renders an image. The writePeer overloads ask a peer for
 * its image, by username or by the peer named in a PeerSession, and stream the returned bytes back
 * through writeImage. If no peer is found or the peer returns nothing, a local dummy image is
 * produced instead.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.peer.Peer;
import com.dalrevel.pinsafe.server.peer.PeerManager;
import com.dalrevel.pinsafe.server.policy.AlwaysUsePinForSingleChannel;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.utility.tuple.Tuple;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Produces a single-channel authentication image, locally or via a peer server.
 */
public class SCImage extends AbstractSessionServlet {

    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SCImage.class);

    @Override
    protected ConfigurationGroup getConfigGroup() {
        // Points the inherited session servlet logic at the single-channel settings.
        return singleChannelGroup;
    }

    @Override
    protected String getSessionStartDisabledMessage() {
        return "LOG_USERNAME_SC_REQUEST_DISABLED";
    }

    private void writeImage(HttpServletResponse response, Tuple<InputStream, String> t) throws IOException {
        int read;
        OutputStream os;
        InputStream is;
        byte[] buf;
        // A null tuple writes nothing, not even headers.
        if (t == null) {
            return;
        }
        // The tuple's second value goes to setHeaders before the output stream is opened.
        this.setHeaders(response, t.b());
        os = response.getOutputStream();
        try {
            buf = new byte[1024];
            if ((is = t.a()) != null) {
                try {
                    // Copies in chunks of up to 1024 bytes and stops on end of stream; a
                    // zero-length read also stops the copy.
                    while ((read = is.read(buf, 0, buf.length)) > 0) {
                        os.write(buf, 0, read);
                    }
                } finally {
                    is.close();
                }
            }
        } finally {
            // The output is flushed and closed even if the copy fails; the input is closed in the
            // inner finally.
            os.flush();
            os.close();
        }
    }

    @Override
    protected void writeLocal(HttpServletRequest request, HttpServletResponse response, String username,
            AuthenticationSession sesh)
            throws IOException {
        boolean userPinless, sightImpaired, sessionPinless;
        String securityString;
        PINsafeUser user;
        userPinless = false;
        sightImpaired = false;

        sessionPinless = false;
        securityString = null;

        user = ModeManager.getMode().getUser(username);
        if (user != null) {
            try {
                // The user is pinless when the policy says their rights need no PIN, and
                // membership of the group "SI" marks them as sight impaired. The user is closed
                // even if these checks throw.
                userPinless = !AlwaysUsePinForSingleChannel.userNeedsAPin(user.getRights());
                sightImpaired = user.getGroupNames().contains("SI");
            } finally {
                user.close();
            }
        } else {
            // An unknown user, including the null username from the peer fallbacks, is judged by
            // Utility.isPinless alone.
            userPinless = Utility.isPinless(username);
        }

        // Only an undelivered session string is used; a delivered one falls through to the dummy
        // string below.
        if (sesh != null && sesh.isDelivered() == false) {
            securityString = sesh.getSecurityString();
            sesh.setDeliveryChannel(AuthenticationChannel.SINGLE);

            sessionPinless = sesh.isPinless();
            // If the user now needs a PIN but the session was created as pinless,
            // discard the pinless security string and create a new one
            if (sessionPinless && !userPinless) {
                // For example, a session made pinless for a user who now needs a PIN gets a new
                // string from create(false), stored in the session. The reverse case keeps the
                // session's string.
                securityString = Config.getSsg().create(userPinless);
                sesh.setSecurityString(securityString);
            }

            // This saves the delivery channel and any replaced string.
            SessionQueue.updateSession(sesh);
            LOGGER.debug("SCImage: Security string created");
        }

        // Without a usable string a random one is generated, so an image is still rendered.
        if (securityString == null || securityString.length() == 0) {
            securityString = Config.getSsg().create(userPinless);
            LOGGER.debug("SCImage: Dummy security string created: " + securityString);
        }
        // The image uses the user's current pinless flag, not the session's.
        this.returnImage(response, securityString, userPinless, sightImpaired);
    }

    @Override
    protected void writePeer(HttpServletRequest request, HttpServletResponse response, String username) throws IOException {
        Peer p;
        Tuple<InputStream, String> t;
        p = PeerManager.getUserPeer(username);
        if (p != null) {
            t = p.scImage(null, username);
            // A failed peer request is logged with the peer's error, and a local image rendered
            // with no username or session is sent instead.
            if (t == null) {
                LOGGER.warn("PEER_SCIMAGE_REQUEST_FAILED", p.getName(), p.getError());
                // peer request failed - fall back to a local image
                this.writeLocal(request, response, null, null);
            } else {
                this.writeImage(response, t);
            }
        } else {
            this.writeLocal(request, response, null, null);
        }
    }

    @Override
    protected void writePeer(HttpServletRequest request, HttpServletResponse response, String username, PeerSession sesh)
            throws IOException {
        Peer p;
        Tuple<InputStream, String> t;
        p = PeerManager.getPeer(sesh.getPeerName());
        if (p != null) {
            // The peer named in the session is asked by session ID alone.
            t = p.scImage(sesh.getSessionID(), null);
            if (t == null) {
                LOGGER.warn("PEER_SCIMAGE_REQUEST_FAILED", p.getName(), p.getError());
                // peer request failed - fall back to a local image
                this.writeLocal(request, response, null, null);
            } else {
                this.writeImage(response, t);
            }
        } else {
            this.writeLocal(request, response, null, null);
        }
    }

}
