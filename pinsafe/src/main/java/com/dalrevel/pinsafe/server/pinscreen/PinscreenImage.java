/*
 * Serves two commands from the request parameter "command": "getToken" starts an authentication
 * session for the user named in "UserName" and answers with a serialized Pin fetched from a card
 * repository, while "up" writes the HTTP session ID as plain text. doGet and doPost share one path
 * through processRequest. init must run first, because it sets the repository address and loads
 * the user-to-card map that writeLocal reads. writeLocal picks the card ID and security string,
 * calls the repository client, and serializes the result.
 */
package com.dalrevel.pinsafe.server.pinscreen;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.session.AuthenticationSession;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.NDC;
import org.calvitor.rclient.Client;

import tokens.Pin;

public class PinscreenImage extends HttpServlet {

	private static final String tentoUsernameParam = "UserName";
	

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(PinscreenImage.class);
	
    // Card IDs keyed by user name, loaded from tento.properties
    private static  Properties cardDatabase;
    
	/**
	 * The client address is pushed onto the log4j NDC so every log line for this request carries
	 * it, and the NDC is cleared in finally so the address does not stay on the thread for its
	 * next request.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF8");
		NDC.push(request.getRemoteAddr());
		try {
			processRequest(request, response);
		} finally {
			NDC.clear();
		}
	}


	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF8");
		NDC.push(request.getRemoteAddr());
		try {
			processRequest(request, response);
		} finally {
			NDC.clear();
		}
	}


	/**
	 * Reads the repository address from the context init parameter "cardrepository" and loads the
	 * user-name to card-ID map from tento.properties on the classpath.
	 */
	public void init() {
    	CSERVER = getServletContext().getInitParameter("cardrepository");
    	
    	Object o = null;
    	
    	 cardDatabase = new Properties();
    	  try {
    		  InputStream fis = this.getClass().getClassLoader().getResourceAsStream("tento.properties");
    		  // getResourceAsStream gives null for a missing resource; throwing here sends that
    		  // case into the same catch as a failed load, so cardDatabase always ends up with at
    		  // least the fallback entry.
    		  if (fis == null) {
    			  throw new IOException("tento.properties not found");
    		  }
    		  try {
    			  cardDatabase.load(fis);
    		  } finally {
    			  fis.close();
    		  } } 
    	   catch (IOException e) {
    		// Fall back to a single demo entry
    		cardDatabase.put("demo1","ZZ3HAOWRE906");
    	}    	 
    	 System.out.println(cardDatabase);
    }

	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");
		
        Object o = null;
		HttpSession session = request.getSession();
		

		
//	Application flow if the "command" request parameter is present and 
//	set to "getToken" flow is as follows.
//	 1. Get the UserName param from request
//	 2. Try to start a PinSafe session for this user
//	 3. Fetch a PIN from the card repository and write it to the response
	
		if ("getToken".equals(request.getParameter("command"))) {
			
			if (!(    request.getParameter(tentoUsernameParam) == null)) {
			    
			        String localUsername = request.getParameter(tentoUsernameParam); 		    
			        if (localUsername !=null) {
			        	LocalAuth auth = null;			      
			        	// In every branch below writeLocal still runs, so a Pin is returned even
			        	// without a session; a null session makes writeLocal create a fresh
			        	// security string instead of using the session's.
			        	if ((auth = LocalAuth.authForUser(localUsername)) != null) {	

			        		AuthenticationSession authSession = auth.sessionStart(request.getRemoteAddr(), null);
			        		if (authSession != null) {
			        			LOGGER.info("LOG_SESSION_START_PASS", localUsername);             		
			        			writeLocal(request,response,localUsername,authSession); 
			        		} else {
			        			LOGGER.info("LOG_SESSION_START_ERROR", localUsername,
			        					LanguageStore.getPhrase(auth.getError()));
			        			writeLocal(request,response,localUsername,null); 
			        		}
			        	} else {
			        		LOGGER.info("LOG_SESSION_START_ERROR", localUsername,
			        				LanguageStore.getPhrase("LOG_USERNAME_SC_REQUEST_DISABLED"));
			        		
			        		writeLocal(request,response,localUsername,null); 
			        	}	
			        } else {
			        	if (tentoUsernameParam!=null) {
							LOGGER.info("LOG_SESSION_START_ERROR", localUsername,
									LanguageStore.getPhrase("AGENT_ERROR_NO_USER_DATA"));
						} else {
							LOGGER.info("LOG_SESSION_START_ERROR", localUsername,
									LanguageStore.getPhrase("LOG_USERNAME_SC_REQUEST_DISABLED"));
						}
						writeLocal(request,response,localUsername,null);  
			        	
			        }
			    }

			
		} else if ("up".equals(request.getParameter("command"))) {
			 System.out.println("**** simulatePinSafe -- Get SessionID Called ****");
			 
		     System.out.println("Session-ID = " + session.getId());
		     String sessionId = "";
		     sessionId = session.getId();
		     PrintWriter pout = response.getWriter();
		     pout.println(sessionId);
		}
	}

 
	/**
	 * Repository address passed to Client.getPin; it stays empty until init has run.
	 */
	private String CSERVER = "";
	
	
	/**
	 * Writes a serialized Pin to the response body for the given user, using the session's
	 * security string when a session exists.
	 */
	private void writeLocal(HttpServletRequest request, HttpServletResponse response,  String username, AuthenticationSession authSession) {
		String CARDID = "ZZ3HAOWRE906";
		Object o = null;
		
		
		
		// 1. Look up the card ID for this user, falling back to the default
		if  (    cardDatabase.get(username)   !=  null     )     {
			 	CARDID = cardDatabase.get(username).toString();
		 } 	
		// 2. Use the session's security string, or create a new one
		
		String sghash = "";
		
	
		
		// The session's security string is reused, and the session is marked as delivered by the
		// SINGLE channel and written back to SessionQueue so the queued copy records that change.
		if (authSession!=null) {
			sghash = authSession.getSecurityString();
			authSession.setDeliveryChannel(AuthenticationChannel.SINGLE);
			SessionQueue.updateSession(authSession);		
		} else {
			boolean pinless = Utility.isPinless(username);
			
			// Without a session, a new security string is generated, and whether it is pinless
			// depends on Utility.isPinless for this user.
			sghash = Config.getSsg().create(pinless);
		}
		
		 // 3. Fetch a PIN for the card from the repository
		Client mpClient = new Client();
		Pin pinResponse = new  Pin();
		pinResponse = mpClient.getPin(CSERVER, CARDID, sghash);
	
		System.out.println("Status From Repository = " + pinResponse.getStatus());
		// 4. Return the PIN if the repository reports status 1, otherwise an empty PIN
		try {
				// Only status 1 returns the repository's Pin. Any other status replaces it with a
				// newly constructed Pin, so the client always receives a Pin object and has to
				// tell the cases apart from its contents.
				if (pinResponse.getStatus()==1) {
					ObjectOutputStream oos = new ObjectOutputStream(response.getOutputStream());
					oos.writeObject(pinResponse);
					oos.flush();
				} else {
					pinResponse = new  Pin();
					ObjectOutputStream oos = new ObjectOutputStream(response.getOutputStream());
					oos.writeObject(pinResponse);
					oos.flush();
				}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
