package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.config.SingleChannelStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.ContextOneTimeCodesMessage;
import com.dalrevel.pinsafe.message.ContextSecurityStringsMessage;
import com.dalrevel.pinsafe.message.Message;
import com.dalrevel.pinsafe.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.message.SecurityStringsMessage;
import com.dalrevel.pinsafe.peer.Peer;
import com.dalrevel.pinsafe.peer.PeerManager;
import com.dalrevel.pinsafe.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.Tuple;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * This servlet request is used to queue a security string for delivery in dual channel mode, optionally returning a
 * confirmation image.
 * 
 */
public class DCMessage extends SessionServlet
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(DCMessage.class);
    /**
     * Read once at class initialisation and reused for every request, so the server dual channel
     * group must exist when the class is first loaded.
     */
    private static ConfigurationGroup dualChannelGroup;

    static
    {
        dualChannelGroup = ConfigurationStore.getSection("server").getGroup("dualchannel");
    }

    @Override
    protected boolean allowUsername()
    {
        logger.debugEntering();
        // Whether a request may name a user directly is set by the dual channel allowusername
        // setting, read on every call.
        boolean returnValue = dualChannelGroup.getBoolean("allowusername");
        logger.debugLeaving(returnValue);
        return returnValue;
    }

    /**
     * Prepare a message for delivery to the user over the user's transport, and return a confirmation image if
     * configured.
     * 
     * @param response
     *            - The servlet response to write to
     * @param username
     *            - The username to look up the users preferred transport
     * @param session
     *            - The session containing the security string to deliver. Optional
     * @throws IOException
     *             - If the image cannot be written to the servlet response
     */
    @Override
    protected void writeLocal(HttpServletResponse response, String username, LocalSession session) throws IOException
    {
        logger.debugEntering(response, username, session);
        String securityString = null;
        PINsafeUser user = null;

        try
        {
            /*
             * The OD dual message servlet is only used if ondemand is enabled.
             */
            if (!dualChannelGroup.getBoolean("ondemand"))
            {
                // Returning here still runs the finally block, so the confirmation image is still
                // sent when dcimage is on, even though nothing is queued.
                logger.info("LOG_ONDEMAND_DUAL_NOT_ENABLED");
                return;
            }
            // The string is taken only once per session. The delivered flag is set before queuing,
            // so a repeat request, a null session, or a session already served on another channel
            // queues nothing.
            if (session != null && !session.getStringDelivered())
            {
                securityString = session.getSecurityString();
                session.setStringDelivered(true);
                session.setDeliveredChannel(Auth.Channel.DUAL);
            }

            // An empty string is skipped as well. A LocalSession built without a session ID holds
            // an empty security string.
            if (securityString != null && securityString.length() > 0)
            {
                // Reaching here means the session is non-null, because securityString is only ever
                // set from it. The later session calls therefore cannot see a null session.
                user = ModeManager.getMode().getUser(username);
                if (user != null)
                {
                    // The first element of the tuple names the transport file the message is
                    // queued on. The second is the user's address on that transport.
                    Tuple transport = user.getTransport();
                    if (transport != null)
                    {
                        String transportFile = (String) transport.a();
                        String address = (String) transport.b();
                        Message message;

                        // Pinless sessions get one-time code messages and others get security
                        // string messages. Each has a context variant, used when the session
                        // context is non-empty. Every branch increments the user's message count.
                        if (session.isPinless())
                        {
                            if (session.getSessionContext().length() > 0)
                            {
                                message = new ContextOneTimeCodesMessage(username, address,
                                        new String[] { securityString }, user.incAndGetMsgCount(), session.getSessionContext());
                            }
                            else
                            {
                                message = new OneTimeCodesMessage(username, address, new String[] { securityString },
                                        user.incAndGetMsgCount());
                            }
                        }
                        else
                        {
                            if (session.getSessionContext().length() > 0)
                            {
                                message = new ContextSecurityStringsMessage(username, address, new String[] { securityString },
                                        user.incAndGetMsgCount(), session.getSessionContext());
                            }
                            else
                            {
                                message = new SecurityStringsMessage(username, address, new String[] { securityString },
                                        user.incAndGetMsgCount());
                            }
                        }
                        PinsafeTransportManager.queueMessage(transportFile, message);
                    }
                    else
                    {
                        logger.warn("LOG_NO_USER_TRANSPORT", username);
                    }
                }
            }
        }
        finally
        {
            // The user is closed on every path, including the early return and any exception.
            if (user != null)
                user.close();
            /*
             * Deliver a confirmation image
             */
            if (dualChannelGroup.getBoolean("dcimage"))
                returnImage(response, SingleChannelStore.getTURing(LanguageStore.getPhrase("DC_CONFIRMATION_IMG_TEXT"), true));
            logger.debugLeaving();
        }
    }

    /**
     * Perform a dual channel call onto the peers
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
        // Without a session, the request goes to the user's own peer by username. The response is
        // not written here.
        peer = PeerManager.getUserPeer(username);
        if (peer != null)
        {
            peer.dcMessage(null, username);
        }
        logger.debugLeaving();
    }

    /**
     * Perform a dual channel call onto the peers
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
        // The session's peer is addressed by session ID alone, with no username.
        Peer peer = PeerManager.getPeer(session.getPeerName());
        if (peer != null)
        {
            peer.dcMessage(session.getSessionID(), null);
        }
        logger.debugLeaving();
    }
}
