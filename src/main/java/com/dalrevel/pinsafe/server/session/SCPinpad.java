/*
 * Serves single-channel pinpad images. Without a padno parameter it writes one whole pad image
 * built from a security string. With padno it writes a single digit tile, chosen by where that
 * digit sits in a session's security string. A static map, guarded by the class lock, ties each
 * username or session ID to a pad identifier and an authentication session, so repeated tile
 * requests for the same pad read one security string. Session lookups go through
 * getSessionFromCache, which yields a cached session only when the request's pad identifier
 * matches the cached one. Peer users are served by their remote server, with local output as the
 * fallback when no image comes back.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.SingleChannelStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.peer.Peer;
import com.dalrevel.pinsafe.server.peer.PeerManager;
import com.dalrevel.pinsafe.server.policy.AlwaysUsePinForSingleChannel;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.utility.tuple.Tuple;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SCPinpad extends AbstractSessionServlet
{
	/**
	 * Pairs the pad identifier taken from padno (a) with the authentication session served for it
	 * (b). b may be null when only the pad identifier is known, as getSessionFromCache returns it.
	 */
	private static class PadNoAndSession extends Tuple<String,AuthenticationSession>
	{
		PadNoAndSession(final String padno,final AuthenticationSession session)
		{
			super(padno,session);
		}
	}

	private static final PINsafeLogger LOGGER=PINsafeLogger.getLogger(SCPinpad.class);

	/**
	 * Request parameter holding either "-", a pad identifier, or "padSession:digit". Only the part
	 * before the first colon identifies the pad.
	 */
	private static final String PADNO="padno";
	/**
	 * Once the map holds more than this many entries, the next getSession call runs tidy before
	 * looking up.
	 */
	private static final int maxLength = 500;
	/**
	 * Age limit in seconds for cached entries, compared with session create times that are also
	 * kept in seconds.
	 */
	private static final long maxAge = 100;
	/**
	 * Shared by every servlet instance and keyed by username or session ID. It is read and written
	 * only through the class-locked helpers below, and tidy runs only while that lock is held.
	 */
	private static Map<String,PadNoAndSession>  sessionMap = new HashMap<String,PadNoAndSession>();

	private static synchronized void clearSession(String sessionId)
	{
		sessionMap.remove(sessionId);
	}

	/**
	 * Size-triggered cleanup happens on lookup, so a map that has grown to 501 entries is pruned
	 * on the next read, not on the insert that grew it.
	 */
	private static synchronized PadNoAndSession getSession(String sessionId) 
	{
		if (sessionMap.size() > maxLength)
		{
			tidy();
		}
		return sessionMap.get(sessionId);			
	}

	/**
	 * Builds the inverse of a ten-digit permutation: if position idx holds digit d, the result
	 * holds the label for idx at d's slot, with '0' standing for slot ten. For example
	 * "2345678901" becomes "0123456789": '2' in the first position puts '1' in the second slot,
	 * and '1' in the last position puts '0' in the first slot. Any length other than ten, or any
	 * non-digit, yields "". When a digit repeats, slots never written keep their input characters.
	 */
	private static String invertString(final String securityString)
	{
	    if(securityString == null    || 
	       securityString.length() != 10)
	    {
	        
            return "";
        }
	    
        StringBuffer newString = new StringBuffer(securityString);
        for(int idx = 0; idx < 10; idx++) {
            // Maps '1'..'9' to slots 0..8 and '0' to slot 9. Any other character gives a value
            // outside -1..8 and ends the loop with "".
            int cdx = securityString.charAt(idx) - (int)'1';
            if(cdx == -1)
                cdx = 9;
            else if (cdx < -1 || cdx > 8)
    	    {
                return "";
    	    }
            // The label written is the position's own number counted from one, with the tenth
            // position labelled '0'.
            char newchar = idx == 9 ? '0' : (char)(idx+'1');
            newString.setCharAt(cdx, newchar);

        }
	    return newString.toString();
	}


	private static synchronized void putSession(String sessionId, PadNoAndSession pns) 
	{
		sessionMap.put(sessionId, pns);
	}

	/**
	 * Not locked itself; its only caller is getSession, which holds the class lock. It removes
	 * entries whose session is older than maxAge. For example, a session created at 1000 s and
	 * checked at 1150 s has age 150 and is removed, while one checked at 1090 s stays.
	 */
	private static void tidy() 
	{
		Iterator<Map.Entry<String,PadNoAndSession>> it = sessionMap.entrySet().iterator();
		int sessionsCleared = 0;
		while(it.hasNext())
		{
			String sid = it.next().getKey();
			PadNoAndSession pands =  sessionMap.get(sid);
			// Entries that carry only a pad identifier and no session are always dropped.
			if (pands.b() == null)
			{
				it.remove();		
				sessionsCleared ++;		
			}
			else
			{
				long created = pands.b().getCreateTime();		
				// Create times are whole seconds since 1970, so milliseconds are divided down
				// before subtracting.
				long age = System.currentTimeMillis()/1000 - created;
				if (age > maxAge)
				{
					sessionsCleared ++;
					it.remove();
				}
			}
		}
		LOGGER.info(sessionsCleared + " PINPAD_SESSIONS_CLEARED");
	}


    /**
     * Returns the same single-channel configuration group as SCText.
     */
    @Override
    protected ConfigurationGroup getConfigGroup()
    {
    	return singleChannelGroup;
    }


	/**
	 * Turns a requested digit into a PNG stream. The image file is named by the one-based position
	 * of that digit in the session's security string, so with a string starting "7305" a request
	 * for "3" loads "2.png". "-" always loads "q.png". A digit absent from the string, or an
	 * unreadable file, gives null. The image is decoded and re-encoded into memory, so the caller
	 * receives a byte stream rather than the file itself.
	 */
	private InputStream getDigit(String sessionId, PadNoAndSession padnoAndSession, String digit)
	{
		String imagePath = com.dalrevel.pinsafe.server.config.PathStore.getPath(com.dalrevel.pinsafe.server.config.PathStore.Paths.PinpadPath);

		String imageName;
		String securityString;

		// Lets the tenth key, sent as "10", select the digit 0.
		if(digit.equals("10"))
			digit = "0";

		if("-".equals(digit))
		{
			imageName = imagePath + "q.png";
			securityString = "";
		}
		else
		{
			AuthenticationSession oldSession  = padnoAndSession.b();

			securityString = oldSession.getSecurityString();
			int index = securityString.indexOf(digit);
			String ch = String.valueOf((index + 1));

			// A digit the security string does not contain produces no stream, and writeDigit then
			// writes nothing.
			if(index < 0)
				return null;

			imageName = imagePath + ch + ".png";
		}


		InputStream is = null;
		BufferedImage img = null;

		try
		{
			img = ImageIO.read(new File(imageName));

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ImageIO.write(img, "png", os);
			is = new ByteArrayInputStream(os.toByteArray());
		}
		catch (IOException e)
		{
			return null;
		}


		// Only a security string made entirely of 'q' removes the cached entry for sessionId. The
		// "-" path sets an empty string, so it never clears anything.
		if(securityString.equals("qqqqqqqqqq"))
			clearSession(sessionId);

		return is;
	}

	/**
	 * Local users, found by username or by allowed attributes, get a real session when
	 * allowUsername and isSessionStartRequired permit it. With optional=true, an existing
	 * AuthenticationSession for the user is marked delivered and returned instead. Anyone else
	 * gets a fake session tied to the pad session in padno, through getSessionForNonUser. The
	 * result is null when session start is disabled or not required, or when no session could be
	 * started.
	 */
	@Override
	protected AuthenticationSession startSession(final HttpServletRequest request,final String username)
    {
        // Check if it's a local user.
        LocalAuth auth = LocalAuth.authForUser(username);
        AuthenticationSession newSession = null;
	
		if (auth == null)
		{
			// Names not found directly are retried against the configured attribute names, but
			// only when that set is non-empty.
			Set<String> altNames = getAllowedUsernames();
			if ((altNames != null) && (altNames.size() > 0))
			{
				auth = LocalAuth.authForUserByAttributes(username, altNames);
			}
		}

		// If not a local user, process as non-local (pinsafe server)
        if (auth != null)
        {
        	if (allowUsername())
        	{
	            final String actualUsername = auth.getUsername();
	            boolean sessionStartRequired = isSessionStartRequired();
	            String onlySendIfNoSessionParameter = request.getParameter("optional");
	            // The existing-session check uses the resolved username from the local record, not
	            // the name supplied in the request.
	            if (onlySendIfNoSessionParameter != null && onlySendIfNoSessionParameter.equalsIgnoreCase("true"))
	            {
	            	Session existingSession = SessionQueue.getSessionByUsername(actualUsername);
	            	if (existingSession != null && existingSession instanceof AuthenticationSession)
	            	{
	            		LOGGER.info("LOG_SESSION_START_NOT REQUIRED", actualUsername);
	            		return setDelivered(existingSession);
	            	}
	            }
	            newSession = sessionStartRequired ? getSessionByAuth(request,auth) : null;
	            if (newSession != null)
	            {
	            	if (newSession.isNew())
	            	{
	            		LOGGER.info("LOG_SESSION_START_PASS", actualUsername);
	            	}
	            }
	            else
	            {
		            if (sessionStartRequired)
		            {
		            	LOGGER.info("LOG_SESSION_START_ERROR", actualUsername,LanguageStore.getPhrase(auth.getError()));
		            }
	            }
        	}
        	else
        	{
        		LOGGER.info("LOG_SESSION_START_ERROR", username,LanguageStore.getPhrase(getSessionStartDisabledMessage()));
        	}
        }
		else
		{
           String pinPadSessionAndPad = request.getParameter(PADNO);
           // Only the part of padno before the colon is used. A missing or malformed padno gives
           // "", so such requests match and reuse a cached entry whose pad session is also "".
           Tuple<String, String> t=getPinPadSessionNumberAndPadNumber(pinPadSessionAndPad == null ? "" : pinPadSessionAndPad);
           String newPinPadSession= t.a();
           newSession = getSessionForNonUser(username, newPinPadSession);
		}
        
        return newSession;
    }


       /**
        * Reuses the cached fake session for username only while the request carries the same pad
        * session as the cached entry. A first request, or a new pad session, logs the no-user-data
        * error and creates a fresh fake session, which is cached only if one was created. The
        * whole method holds the class lock, so two concurrent requests for one name cannot both
        * create a session.
        */
       private static synchronized AuthenticationSession getSessionForNonUser(final String username,final String newPinPadSession)
        {
            boolean newSessionStart = false;

            PadNoAndSession  pinpadSessionID = getSession(username);
            if (pinpadSessionID != null)
                {
                    if (!newPinPadSession.equals(pinpadSessionID.a()))
                    {
                        newSessionStart = true;
                    }
                } else
                {
                    newSessionStart = true;
                }

            AuthenticationSession newSession;

            if (newSessionStart)
            {
                LOGGER.info("LOG_SESSION_START_ERROR", username,LanguageStore.getPhrase("AGENT_ERROR_NO_USER_DATA"));
                newSession = SessionQueue.createFakeSession(username);
                if (newSession != null)
                {
                    putSession(username, new PadNoAndSession(newPinPadSession, newSession));
                }
            }
            else
            {
                newSession = pinpadSessionID.b();
            }

            return newSession;
        }


	  /**
     * (Re)starts a new authentication session.
     * 
     * @param auth the local authentication.
     * 
     */
	@Override
    protected synchronized AuthenticationSession getSessionByAuth(final HttpServletRequest request,final LocalAuth auth)
    {
        // The cache yields a session only when the request's pad identifier matches the cached
        // one. Otherwise a pinpad session is started for the remote address and, if that succeeds,
        // cached under the username with the request's pad identifier. A reused session is marked
        // as used instead.
        PadNoAndSession padnoAndSession = getSessionFromCache(request, auth.getUsername());
        //The session may not have been created yet (SCPinpad on SCImage)
        AuthenticationSession session = padnoAndSession.b();
        if (session == null)
        {
            session = auth.pinpadSessionStart(request.getRemoteAddr(), null);

            if (session != null)
            {
            	padnoAndSession = new PadNoAndSession(padnoAndSession.a(), session);
            	putSession(auth.getUsername(), padnoAndSession);
            }
        }
		else
			session.setUsed();

        
        return session;
    }

   /**
     * Attempts to obtain a previously defined session.
     * 
     * @param request the request to identify a session.
     * @param sessionID the session ID to use.
     * 
     * @return a session, or <code>null</code>.
     */
   @Override
   protected synchronized Session getSessionById(final HttpServletRequest request,final String sessionID)
    {
        // A session cached for this ID and pad is returned directly. Otherwise the parent lookup
        // runs, and only an AuthenticationSession result is cached, so other session types are
        // looked up again on every request.
        PadNoAndSession padnoAndSession = getSessionFromCache(request, sessionID);
        Session session = padnoAndSession.b();

		if (session == null)
		{
			session = super.getSessionById(request,sessionID);
			if (session instanceof AuthenticationSession)
			{
            	padnoAndSession = new PadNoAndSession(padnoAndSession.a(), (AuthenticationSession) session);
            	putSession(sessionID, padnoAndSession);
			}
		}

        return session;
    }

	/**
	 * Never returns null. The result always carries the request's pad identifier, or sessionID
	 * when padno is empty, paired with the cached session only when the cached pad identifier
	 * matches. For padno "77:3" the key is "77": a cached ("77", s) gives ("77", s), while a
	 * cached ("12", s) gives ("77", null).
	 */
	private PadNoAndSession getSessionFromCache(final HttpServletRequest request,final String sessionID)
	{
		PadNoAndSession padnoAndSession = getSession(sessionID);
            AuthenticationSession session = null; 

            String padId = request.getParameter(PADNO);
            if (padId != null && !"".equals(padId))
            {
	        int colIdx = padId.indexOf(':');
	        // With no colon, or a colon at index 0, the whole padno value is kept as the pad
	        // identifier.
	        if (colIdx > 0)
	        	padId = padId.substring (0, colIdx);
            }

            if (padId == null || "".equals(padId))
            	padId = sessionID;


            if (padnoAndSession != null)
			{
				if (padId.equals(padnoAndSession.a()))
					session = padnoAndSession.b();
			}
            padnoAndSession = new PadNoAndSession(padId, session);
		return padnoAndSession;
     }


    /**
     * @see com.dalrevel.pinsafe.server.session.AbstractSessionServlet#getSessionStartDisabledMessage()
     */
    @Override
    protected String getSessionStartDisabledMessage()
    {
    	return "LOG_USERNAME_SC_REQUEST_DISABLED";
    }

	/**
	 * When getDigit returns null, no headers and no body are written.
	 */
	private void writeDigit(HttpServletResponse response, String sessionId, PadNoAndSession padnoAndSession, String digit) throws IOException
	{
		InputStream  is = getDigit(sessionId,padnoAndSession,digit);
		if(is!=null){
			writeImage(response, new Tuple<InputStream,String>(is,SingleChannelStore.getInstance().getMimeType(false)));
		}
	}

		/**
		 * Sets the headers with the given MIME type before opening the output stream, then copies
		 * the image in 1024-byte chunks until read returns 0 or -1. The input is closed even if
		 * copying throws. The output is flushed and closed only after a copy that completes.
		 */
		private void writeImage(final HttpServletResponse response,final Tuple<InputStream,String> t)  throws IOException
	{
		//2. Set the response headers . "expires" will not work if you set the
		//    headings from the external example !!!
		setHeaders(response, t.b());
		//3. Get the output stream
		OutputStream os = response.getOutputStream();
		byte[] buf = new byte[1024];
		int read;
		//4. Read the bytes of the image into the output stream
			InputStream is = t.a();
			try
			{
			while ((read = is.read(buf, 0, buf.length)) > 0)
			{
				os.write(buf, 0, read);
			}
			}
			finally
			{
			is.close();
			}
			//5. Send image bytes back in the servlet response
			os.flush();
			os.close();
	}
			

    
    /**
     * Pinless status comes from the user's rights when the user is known, and from
     * Utility.isPinless otherwise. An undelivered session is claimed for the single channel and
     * resubmitted. When there is no such session, a new string is generated. With padno set, a
     * single tile is written; without it, the whole pad image is written.
     */
    @Override
    protected synchronized void writeLocal(final HttpServletRequest request, final HttpServletResponse response, final String username, AuthenticationSession sesh)
        throws IOException
    {
        
       
        boolean userPinless = false;
        boolean sessionPinless = false;
        String securityString = null;
        // Replaced by the stored username when the user is found, so cached digit sessions are
        // keyed by that name rather than by the one in the request.
        String actualUsername=username;
        PINsafeUser user=ModeManager.getMode().getUser(username);
        if (user != null)
        {
        	try
        	{
        		userPinless = !AlwaysUsePinForSingleChannel.userNeedsAPin(user.getRights());
        		actualUsername=user.getUsername();
        	}
        	finally
        	{
        		user.close();
        	}
        }
        else
        {
        	userPinless=Utility.isPinless(username);
        }
        
       
        if ((sesh != null) && (sesh.isDelivered() == false))
        {
            // User and there is a session which has not been delivered.
            securityString = sesh.getSecurityString();
            
            sesh.setDeliveryChannel(AuthenticationChannel.SINGLE);
            
            // If the user is pinless, but the session is requiring a pin
            // or the security string is not valid, generate an all numeric
            // one.
            sessionPinless = sesh.isPinless();
            
            // A non-numeric string, or a pinless session for a user who needs a PIN, is replaced
            // by a numeric string, which is stored back into the session before it is resubmitted.
            if (   (sessionPinless && !userPinless) 
                || !Utility.isNumeric(securityString))
            {
                securityString = Config.getSsg().createNumeric();
                sesh.setSecurityString(securityString);
            }
            
            // The session has now been delivered. Update / resubmit it.
            SessionQueue.updateSession(sesh);
            LOGGER.debug("SCImage: Security string created");
        }
        
        // If the security string could not be obtained, or the session has been
        // delivered, generate one.
        if (securityString == null || securityString.length() == 0)
        {
            // There was no session. Generate a totally new security string.
            securityString = Config.getSsg().create(userPinless);
            LOGGER.debug("SCImage: Dummy security string created: " + securityString);
        }
        
        // The security string may have the characters jumbled up if the user
        // is not pinless. This is the point to do it. Pinpad devices require
        // the numbers in a specific place.
        
      String  padno = request.getParameter(PADNO);
        // padno "-" asks for the fixed "q.png" tile, with no session involved.
        if (padno != null && !"".equals(padno))
        {
           if("-".equalsIgnoreCase(padno))
           {
	       writeDigit(response, null, null, "-");
           }
           else
           {
               Tuple<String,String> sessionAndDigit=getPinPadSessionNumberAndPadNumber(padno);
               String digit=sessionAndDigit.b();
               String session =sessionAndDigit.a();
               // This key is passed to getDigit, which removes it from the cache when the string
               // is all 'q'. It comes from sessionid, or from username when sessionid is empty.
               String id = request.getParameter("sessionid");
               if (id == null || "".equals(id))
            	    id = request.getParameter("username");

               PadNoAndSession pns;

               // Without a session, the entry cached under the resolved username is reused while
               // its pad session matches. Otherwise a new in-memory session carrying the security
               // string computed above is cached, so later digit requests for the same pad read
               // the same string. A supplied session is wrapped without being cached.
               if (sesh == null)
               {
				pns = getSession(actualUsername);
				if (pns == null || !pns.a().equals(session))
				{
	            	sesh = new AuthenticationSessionImpl(actualUsername, null, securityString);
					pns = new PadNoAndSession(session, sesh);
					putSession(actualUsername, pns);
				}
	       }
	       else
	       {
	                pns=new PadNoAndSession(session, sesh);
	       }
            
	       writeDigit(response, id, pns, digit);
	   }
	   
        }
        else
        {
            // Users who need a PIN have the inverted string passed to returnImage. A string that
            // is not a ten-digit permutation inverts to "".
            if (!userPinless)
            {
                securityString = invertString(securityString);
            }	    
            // The image bytes then get sent back to the client in the
            // response. If there was a valid security string, that will be used.
            // If not, we will generate a random one each time the page is pulled.
            returnImage(response, securityString, userPinless);
        
        }
    }
    
    /**
     * Asks the user's peer server for the image by username. When no peer is found, or the peer
     * returns nothing, writeLocal runs with no username or session, so a newly generated security
     * string is used.
     */
    @Override
    protected void writePeer(final HttpServletRequest request,final HttpServletResponse response,final String username)
    throws IOException
    {
    	Peer p=PeerManager.getUserPeer(username);
    	if (p != null)
    	{
    		 Tuple<InputStream,String> t=p.scImage(null,username);
    		    
		    if (t==null)
            {
		    	LOGGER.warn("PEER_SCIMAGE_REQUEST_FAILED",p.getName(),p.getError());
		    	writeLocal(request,response,null,null);
            }
		    else
		    {
		    	writeImage(response,t);
		    }
    	}
    	else
    	{
	        writeLocal(request,response,null,null);
	    }
    }
    
    /**
     * Uses the same fallback as above, but the peer is found by the session's peer name and is
     * asked by peer session ID instead of by username.
     */
    @Override
    protected void writePeer(final HttpServletRequest request,final HttpServletResponse response,final String username,final PeerSession sesh)
    throws IOException
    {
        Peer p=PeerManager.getPeer(sesh.getPeerName());
        if (p != null)
        {
             Tuple<InputStream,String>  t=p.scImage(sesh.getSessionID(),null);
             if(t==null)
             {
		    	LOGGER.warn("PEER_SCIMAGE_REQUEST_FAILED",p.getName(),p.getError());
		    	writeLocal(request,response,null,null);
             }
             else
             {
            	writeImage(response,t);
             }
        }
        else
        {
            // No peer found by session, write local
            writeLocal(request,response,null,null);
        }
    }

 	/**
 	 * Splits at the first colon: "abc:5" gives ("abc", "5") and "a:b:c" gives ("a", "b:c"). No
 	 * colon, a leading colon or a trailing colon gives ("", ""). A null argument throws when
 	 * indexOf is called, so callers pass "" for a missing parameter.
 	 */
 	public static  Tuple<String,String> getPinPadSessionNumberAndPadNumber(String pinPadSessionAndPad)
	{
	    int colonIndex = pinPadSessionAndPad.indexOf(':');
	    if(colonIndex > 0 && colonIndex < pinPadSessionAndPad.length() -1)
	    {
		String digit = pinPadSessionAndPad.substring(colonIndex +1);
		String session = pinPadSessionAndPad.substring(0, colonIndex);
		return new Tuple<String, String>(session, digit);
	    }
	    else
	        return new Tuple<String, String>("", "");

	}


    
    
}
