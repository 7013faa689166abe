/*
 * Handles dual-channel message requests sent by POST: it checks the user's password and, when that
 * holds and the local session has an undelivered security string, queues the string to the user's
 * transport as a message. processRequest keeps the current request in a thread-local so
 * writeLocal, whose parameters carry no request, can read the password parameter. Peer users and
 * peer sessions are handed to their peer's dcMessage. GET is refused.
 */
package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.config.SingleChannelStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.AbstractMessage;
import com.dalrevel.pinsafe.message.ContextOneTimeCodesMessage;
import com.dalrevel.pinsafe.message.ContextSecurityStringsMessage;
import com.dalrevel.pinsafe.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.message.SecurityStringsMessage;
import com.dalrevel.pinsafe.peer.Peer;
import com.dalrevel.pinsafe.peer.PeerManager;
import com.dalrevel.pinsafe.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.user.LocalAuth;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.Tuple;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * Dual channel message servlet that requires the user's password, accepting POST requests only.
 */
public class DCPMessage extends DCMessage {

	/**
	 * Set once in the static block; its "ondemand" flag decides whether anything is sent and its
	 * "dcimage" flag whether a confirmation image is returned.
	 */
	private static ConfigurationGroup dualChannelGroup;

	/**
	 * Logger for this class.
	 */
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(DCMessage.class);

	/**
	 * Request being handled by the current thread.
	 */
	private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

	static {
		dualChannelGroup = ConfigurationStore.getSection("server").getGroup("dualchannel");
	}

	@Override
	protected void processRequest(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException, IOException {
		// Stored before dispatch so writeLocal can read the password; removed in finally so a
		// reused container thread cannot carry this request into a later one, even when processing
		// throws.
		currentRequest.set(httpServletRequest);
		try {
			super.processRequest(httpServletRequest, response);
		} finally {
			currentRequest.remove();
		}
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		request.setCharacterEncoding("UTF8");
		NDC.push(request.getRemoteAddr());
		logger.debugEntering(request, response);
		// GET always gets 405 without reaching processRequest, so the password can only arrive in
		// a POST body or query.
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		logger.debugLeaving(null);
		NDC.clear();
	}

	protected void writeLocal(HttpServletResponse response, String username, LocalSession session) throws IOException {
		logger.debugEntering(response, username, session);

		String secString = null;
		PINsafeUser user = null;
		boolean passwordValid = false;
		
		try{
			// The return still runs the finally block, where passwordValid is false, so the reply
			// becomes 401, with the image too if dcimage is set.
			if(!dualChannelGroup.getBoolean("ondemand")){
				//Ondemand is not enabled so return with warning.
				logger.info("LOG_ONDEMAND_DUAL_NOT_ENABLED");
				return;
			}
			
			// get security strings
			if(session != null && !session.getStringDelivered()){
				secString = session.getSecurityString();
			}
			
			// Without a stored request or a password parameter the empty string is checked like
			// any other password.
			String password = "";
			HttpServletRequest request = currentRequest.get();
			if(request != null && request.getParameter("password") != null) {
				password = request.getParameter("password");
			}
			
			LocalAuth la = new LocalAuth();
			
			user = ModeManager.getMode().getUser(username);
			
			if (user != null) {				
				// Set true first and cleared on each failure path, so only a correct password plus
				// a non-empty undelivered string ends without 401.
				passwordValid = true;
				if(!la.checkPassword(user, password, true)){
					logger.warn("DC Message Password Fail");
					passwordValid = false;
				}else if(secString != null && secString.length() > 0) {
					// Marked delivered before the message is built, so a repeated request for this
					// session finds nothing left to send.
					session.setStringDelivered(true);
					session.setDeliveredChannel(Auth.Channel.DUAL);
					// add security strings to message					
					user.close();
					// The user is reopened before the message counter is incremented; the finally
					// block closes this second instance.
					user = ModeManager.getMode().getUser(username);
					if (user != null) {
						Tuple transport = user.getTransport();
						if (transport != null) {
							// The transport's first element is the sender used for queueing, the
							// second the recipient.
							String sender = (String)transport.a();
							String to = (String)transport.b();
							AbstractMessage smsMessage = null;
							// Pinless sessions get one-time codes and others security strings,
							// each in the context form when the session context is non-empty.
							if (session.isPinless()) {
								if(session.getSessionContext().length() > 0){
									smsMessage = new ContextOneTimeCodesMessage(username, to, new String[] {secString}, user.incAndGetMsgCount(), session.getSessionContext());
								}else{
									smsMessage = new OneTimeCodesMessage(username, to, new String[] {secString}, user.incAndGetMsgCount());
								}
							} else {
								if(session.getSessionContext().length() > 0){
									smsMessage = new ContextSecurityStringsMessage(username, to, new String[] {secString}, user.incAndGetMsgCount(), session.getSessionContext());
								}else{
									smsMessage = new SecurityStringsMessage(username, to, new String[] {secString}, user.incAndGetMsgCount());
								}
							}
							PinsafeTransportManager.queueMessage(sender, smsMessage);
						} else {
							logger.warn("LOG_NO_USER_TRANSPORT", username);
						}
					}	
				}else{
					logger.warn("Unable to retrieve security string");
					passwordValid = false;
				}
			}
			else {
				logger.warn("Unable to retrieve data for user " + username);
				passwordValid = false;
			}
		}finally{
			if(user != null) {
				user.close();
			}
			
			// Written whatever the outcome, including the ondemand-disabled return.
			if (dualChannelGroup.getBoolean("dcimage")) {
				returnImage(response, SingleChannelStore.getTURing(LanguageStore.getPhrase("DC_CONFIRMATION_IMG_TEXT"), true));
			}
			
			if (!passwordValid) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}

			logger.debugLeaving();
		}
	}

	protected void writePeer(HttpServletResponse response, String username) throws IOException {
		logger.debugEntering(response, username);
		// get the peer
		Peer p = PeerManager.getUserPeer(username);
		if (p != null) {
			p.dcMessage(null, username);
		}

		logger.debugLeaving();
	}

	protected void writePeer(HttpServletResponse response, String username, PeerSession session) throws IOException {
		logger.debugEntering(response, username, session);
		// get the peer
		Peer p = PeerManager.getPeer(session.getPeerName());
		if (p != null) {
			// The session id goes with a null username, so the peer works from its own queued
			// session.
			p.dcMessage(session.getSessionID(), null);
		}

		logger.debugLeaving();
	}

}
