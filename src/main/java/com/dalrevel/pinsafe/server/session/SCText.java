/*
 * Answers single-channel text requests with a security string for the user: the one held by an
 * undelivered session, or a newly generated one. For users who need a PIN, a "1234567890" header
 * line comes first. Handing out a session's string marks it as sent on the single channel and
 * resubmits it to the session queue. Peer users are served by their remote server, falling back to
 * local output when the peer returns nothing, and errors are answered with a localized phrase.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.peer.Peer;
import com.dalrevel.pinsafe.server.peer.PeerManager;
import com.dalrevel.pinsafe.server.policy.AlwaysUsePinForSingleChannel;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SCText serves re-generated card grids in text format.
 */
public class SCText extends AbstractSessionServlet
{
	private static final PINsafeLogger LOGGER=PINsafeLogger.getLogger(SCText.class);
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.AbstractSessionServlet#getConfigGroup()
     */
    @Override
    protected ConfigurationGroup getConfigGroup()
    {
    	return singleChannelGroup;
    }
    
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.AbstractSessionServlet#getSessionStartDisabledMessage()
     */
    @Override
    protected String getSessionStartDisabledMessage()
    {
    	return "LOG_USERNAME_SC_REQUEST_DISABLED";
    }
    
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.AbstractSessionServlet#writeError(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void writeError(final HttpServletRequest request,final HttpServletResponse response) throws IOException
    {
        // Errors are still answered in plain text, using the localized phrase for the key
        // pinsafe_unavailable.
        writeText(response,LanguageStore.getPhrase("pinsafe_unavailable"));
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.AbstractSessionServlet#writeLocal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, com.dalrevel.pinsafe.server.session.AuthenticationSession)
     */
    @Override
    protected void writeLocal(final HttpServletRequest request,final HttpServletResponse response,final String username,final AuthenticationSession sesh)
        throws IOException
    {
        String text=null;
            
        boolean userPinless = false;
        boolean sessionPinless = false;
        String securityString = null;
        
        // Known users take pinless status from their rights, and the user record is closed even if
        // the rights check throws. Unknown names fall back to Utility.isPinless.
        PINsafeUser user=ModeManager.getMode().getUser(username);
        if (user != null)
        {
        	try
        	{
        		userPinless = !AlwaysUsePinForSingleChannel.userNeedsAPin(user.getRights());
        	}
        	finally
        	{
        		user.close();
        	}
        }
        else
            userPinless=Utility.isPinless(username);

        // Only an undelivered session supplies the string. For a session already delivered, a
        // fresh string is generated below instead of the stored one.
        if ((sesh != null) && (sesh.isDelivered() == false))
        {
            // User and there is a session which has not been delivered.
            securityString = sesh.getSecurityString();
            
            sesh.setDeliveryChannel(AuthenticationChannel.SINGLE);
            
            // If the session is pinless but the user is not, generate
            // a new security string.
            sessionPinless = sesh.isPinless();
            
            // Unlike the pinpad servlet, the string is not forced to be numeric here. It is
            // regenerated only when the session is pinless but the user needs a PIN, and create is
            // then called with userPinless false.
            if (sessionPinless && !userPinless)
            {
                securityString = Config.getSsg().create(userPinless);
                sesh.setSecurityString(securityString);
            }
            
            // The session has now been delivered. Update / resubmit it.
            
            SessionQueue.updateSession(sesh);
            
            LOGGER.debug("SCText: Security string created");
        }
        
        // If the security string could not be obtained, or the session has been
        // delivered, generate one.
        if (securityString == null || securityString.length() == 0)
        {
            // There was no session. Generate a totally new security string.
            securityString = Config.getSsg().create(userPinless);
        }
        
        // For a user who needs a PIN, the output is two lines: "1234567890", then the security
        // string. Pinless users get the string alone on one line.
        text=(userPinless ? "" : "1234567890\n")+securityString+"\n";
        writeText(response, text);
    }
    
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.AbstractSessionServlet#writePeer(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String)
     */
    @Override
    protected void writePeer(final HttpServletRequest request,final HttpServletResponse response,final String username)
    throws IOException
    {
    	// When no peer is found, or it returns no text, writeLocal runs with no username or
    	// session and so serves a newly generated string.
    	Peer p=PeerManager.getUserPeer(username);
    	if (p != null)
    	{
    		String text=p.scText(null,username);
            if (text==null)
            {
            	LOGGER.warn("PEER_SCTEXT_REQUEST_FAILED",p.getName(),p.getError());
            	writeLocal(request,response,null,null);
            }
            else
            	writeText(response,text);
    	}
    	else
    	{
	        writeLocal(request,response,null,null);
	    }
    }
    
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.session.AbstractSessionServlet#writePeer(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, com.dalrevel.pinsafe.server.session.PeerSession)
     */
    @Override
    protected void writePeer(final HttpServletRequest request,final HttpServletResponse response,final String username,final PeerSession sesh)
    throws IOException
    {
        // Here the peer comes from the session's peer name and is asked by session ID only.
        Peer p=PeerManager.getPeer(sesh.getPeerName());
        if (p != null)
        {
            String text=p.scText(sesh.getSessionID(),null);
            if (text==null)
            {
            	LOGGER.warn("PEER_SCTEXT_REQUEST_FAILED",p.getName(),p.getError());
            	writeLocal(request,response,null,null);
            }
            else
            	writeText(response,text);
        }
        else
        {
            // No peer found by session, write local
            writeLocal(request,response,null,null);
        }
    }
}
