package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.Config;
import com.dalrevel.pinsafe.config.SingleChannelStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.peer.Peer;
import com.dalrevel.pinsafe.peer.PeerManager;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/*
 * This servlet returns the security string as an image in single channel mode.
 * 
 */
public class SCImage extends SessionServlet
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(SCImage.class);

    @Override
    protected boolean allowUsername()
    {
        logger.debugEntering();
        // allowusername is read from the single channel settings, the same value SCText uses.
        boolean returnValue = singleChannelGroup.getBoolean("allowusername");
        logger.debugLeaving(returnValue);
        return returnValue;
    }

    /**
     * Stream the SC image back to the user
     * 
     * @param response
     *            - The wrapper for the response
     * @param image
     *            - The bytestream to return to the user
     * @throws IOException
     *             If anything goes wrong while reading or writing the image
     */
    private void writeImage(HttpServletResponse response, InputStream image) throws IOException
    {
        OutputStream outStream;
        int bytesRead = 0;
        byte buffer[] = new byte[1024];

        logger.debugEntering(response, image);

        /*
         * Fill out the HTTP headers, and stream back the image
         */
        setHeaders(response, "image/jpeg");
        outStream = response.getOutputStream();
        try
        {
            // read returns -1 at end of stream, which ends the loop. Each chunk is at most 1024 bytes,
            // and only bytesRead of them are written.
            while ((bytesRead = image.read(buffer, 0, buffer.length)) > 0)
            {
                outStream.write(buffer, 0, bytesRead);
            }
        }
        finally
        {
            // Both streams are closed here, so nothing more can be written to the response after the
            // image.
            image.close();
        }
        outStream.flush();
        outStream.close();
        logger.debugLeaving();
    }

    /**
     * Prepare the image to be sent to the browser.
     * 
     * @param response
     *            - The wrapper for the response
     * @param username
     *            - The name of the user to log in
     * @param session
     *            - the session to use for the request
     * @throws IOException
     *             If anything goes wrong
     */
    @Override
    protected void writeLocal(HttpServletResponse response, String username, LocalSession session) throws IOException
    {
        logger.debugEntering(response, username, session);
        String securityString = null;
        boolean pinless = false;

        // Same one-shot rule as the dual channel servlet: the session's string is used only if not
        // yet delivered, and marking it delivered stops later requests from reusing it.
        if (session != null && !session.getStringDelivered())
        {
            securityString = session.getSecurityString();
            session.setStringDelivered(true);
            session.setDeliveredChannel(Auth.Channel.SINGLE);
            pinless = session.isPinless();
        }

        // With no usable session string, a fresh string is generated that belongs to no session.
        // Its pinless form comes from the user's groups, or from the username when no user record
        // is found.
        if (securityString == null || securityString.length() == 0)
        {
            PINsafeUser user = ModeManager.getMode().getUser(username);
            if (user != null)
            {
                try
                {
                    pinless = user.getGroups().contains(PINsafeUser.UserFunction.PINLESS);
                }
                finally
                {
                    // The user record is closed even if reading its groups throws.
                    user.close();
                }
            }
            else
            {
                pinless = Utility.isPinless(username);
            }
            securityString = Config.getSsg().create(pinless);
        }

        returnImage(response, SingleChannelStore.getTURing(securityString, pinless));
        logger.debugLeaving();
    }

    /**
     * Provide the image for the request
     * 
     * @param response
     *            - The wrapper for the response
     * @param username
     *            - The name of the user to log in
     * @throws IOException
     *             If anything goes wrong
     */
    @Override
    protected void writePeer(HttpServletResponse response, String username) throws IOException
    {
        logger.debugEntering(response, username);
        Peer peer = null;
        InputStream inStream;
        peer = PeerManager.getUserPeer(username);
        if (peer != null)
        {
            // Without a session the peer is asked by username. A null stream means the peer call
            // failed.
            inStream = peer.scImage(null, username);
            if (inStream == null)
            {
                logger.warn("LOG_PEER_SCIMAGE_REQUEST_FAILED", peer.getName(), peer.getError());
                // The fallback passes no username or session, so the image shows a locally
                // generated string that is tied to no session.
                writeLocal(response, null, null);
            }
            else
                writeImage(response, inStream);
        }
        else
            writeLocal(response, null, null);
        logger.debugLeaving();
    }

    /**
     * Provide the image for the request
     * 
     * @param response
     *            - The wrapper for the response
     * @param username
     *            - The name of the user to log in
     * @param session
     *            - The session to use for the request
     * @throws IOException
     *             If anything goes wrong
     */
    @Override
    protected void writePeer(HttpServletResponse response, String username, PeerSession session) throws IOException
    {
        logger.debugEntering(response, username, session);
        InputStream inStream;
        Peer peer = PeerManager.getPeer(session.getPeerName());
        if (peer != null)
        {
            // The session ID alone identifies the request to the peer.
            inStream = peer.scImage(session.getSessionID(), null);
            if (inStream == null)
            {
                logger.warn("LOG_PEER_SCIMAGE_REQUEST_FAILED", peer.getName(), peer.getError());
                writeLocal(response, null, null);
            }
            else
                writeImage(response, inStream);
        }
        else
            writeLocal(response, null, null);
        logger.debugLeaving();
    }
}
