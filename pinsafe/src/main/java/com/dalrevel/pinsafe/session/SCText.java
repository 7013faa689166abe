package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.Config;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.peer.Peer;
import com.dalrevel.pinsafe.peer.PeerManager;
import com.dalrevel.pinsafe.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * This servlet request is used to return a security string as text in single channel mode.
 * 
 */
public class SCText extends SessionServlet
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(SCText.class);

    @Override
    protected boolean allowUsername()
    {
        logger.debugEntering();
        // Uses the same single channel allowusername setting as SCImage.
        boolean returnValue = singleChannelGroup.getBoolean("allowusername");
        logger.debugLeaving(returnValue);
        return returnValue;
    }

    /**
     * Deliver the security string to the user in a single field/string, over HTTP
     * 
     * @param response
     *            - The servlet response to write to
     * @param username
     *            - The name of the user to log in
     * @param session
     *            - the session to use for the request, if it exists
     * @throws IOException
     *             Thrown if anything goes wrong
     */
    @Override
    protected void writeLocal(HttpServletResponse response, String username, LocalSession session) throws IOException
    {
        logger.debugEntering(response, username, session);
        String securityString = null;
        boolean pinless = false;

        // One-shot rule: the session's string is used only if it has not been delivered yet.
        if (session != null && !session.getStringDelivered())
        {
            securityString = session.getSecurityString();
            session.setStringDelivered(true);
            session.setDeliveredChannel(Auth.Channel.SINGLE);
            pinless = session.isPinless();
        }
        if (securityString == null || securityString.length() == 0)
        {
            // The fallback decides pinless from the username alone, unlike SCImage, which checks
            // the user's groups first.
            pinless = Utility.isPinless(username);
            securityString = Config.getSsg().create(pinless);
        }
        // A pinned string gives two lines, e.g. "1234567890\n" then "ABCDEFGHIJ\n". A pinless
        // string gives only the string followed by a newline.
        writeText(response, (pinless?"":"1234567890\n") + securityString + "\n");
        logger.debugLeaving();
    }

    /**
     * Send a singlechannel request through to the user's peer. If the peer cannot be found or fails, a local string
     * is returned instead.
     * 
     * @param response
     *            - The servlet response to write to
     * @param username
     *            - The name of the user to login
     * @throws IOException
     *             - Thrown if anything goes wrong
     */
    @Override
    protected void writePeer(HttpServletResponse response, String username) throws IOException
    {
        logger.debugEntering(response, username);
        Peer peer = null;
        String securityString;
        peer = PeerManager.getUserPeer(username);
        if (peer != null)
        {
            securityString = peer.scText(null, username);
            if (securityString == null)
            {
                logger.warn("LOG_PEER_SCTEXT_REQUEST_FAILED", peer.getName(), peer.getError());
                // The fallback passes no username or session, so the text is a freshly generated
                // string tied to no session.
                writeLocal(response, null, null);
            }
            else
                writeText(response, securityString);
        }
        else
            writeLocal(response, null, null);
        logger.debugLeaving();
    }

    @Override
    protected void writePeer(HttpServletResponse response, String username, PeerSession session) throws IOException
    {
        logger.debugEntering(response, username, session);
        Peer peer = null;
        String securityString;
        peer = PeerManager.getPeer(session.getPeerName());
        if (peer != null)
        {
            securityString = peer.scText(session.getSessionID(), null);
            if (securityString == null)
            {
                logger.warn("LOG_PEER_SCTEXT_REQUEST_FAILED", peer.getName(), peer.getError());
                writeLocal(response, null, null);
            }
            else
                writeText(response, securityString);
        }
        else
            writeLocal(response, null, null);
        logger.debugLeaving();
    }

    /**
     * Stream the SC text back to the user
     * 
     * @param response
     *            - The wrapper for the HTTP response
     * @param text
     *            - The text to send back
     * @throws IOException
     *             Thrown when the servlet responsewriter cannot be open
     */
    private void writeText(HttpServletResponse response, String text) throws IOException
    {
        logger.debugEntering(response, text);
        PrintWriter writer;

        /*
         * Fill out the HTTP headers, and stream back the string
         */
        setHeaders(response, "text/plain");
        writer = response.getWriter();
        writer.print(text);
        writer.flush();
        // Closing the writer ends the response body, so nothing more can be written after the
        // text.
        writer.close();
        logger.debugLeaving();
    }
}
