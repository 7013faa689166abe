package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.peer.PeerAuth;
import com.dalrevel.pinsafe.user.LocalAuth;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * Base servlet for session requests, dispatching them to local or peer handling.
 */
public abstract class AbstractSessionServlet extends HttpServlet {

	protected HttpServletRequest httpServletRequest;

	/**
	 * Logger for this class.
	 */
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(AbstractSessionServlet.class);

	protected static final ConfigurationSection serverSection = ConfigurationStore.getSection("server");
	protected static final ConfigurationGroup singleChannelGroup;
	
	static{
		singleChannelGroup = serverSection.getGroup("singlechannel");
	}

	protected abstract boolean allowUsername();

	/**
	 * Just passes in the request and response variables to the main function.
	 * @param request		HttpServletRequest object.
	 * @param response		HttpServletResponse object.
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF8");
		NDC.push(request.getRemoteAddr());
		try {
		    logger.debugEntering(request, response);
		    processRequest(request, response);
		    logger.debugLeaving(null);
		} finally {
			NDC.clear();
		}
	}
	
	/**
	 * Just passes in the request and response variables to the main function.
	 * @param request		HttpServletRequest object.
	 * @param response		HttpServletResponse object.
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF8");
		NDC.push(request.getRemoteAddr());
		try {
		    logger.debugEntering(request, response);
			processRequest(request, response);
		    logger.debugLeaving(null);
		} finally {
			NDC.clear();
		}
	}
	
	/**
	 * This is the main servlet function. 
	 * If a session id is given, the queued session is written locally or to its peer.
	 * If a username is given, a local user gets a new session, a peer user is passed to the peer,
	 * and an unknown user is written locally without a session.
	 * Otherwise the request is written locally without user or session.
	 * 
	 * @param httpServletRequest	HttpServletRequest object.
	 * @param response				HttpServletResponse object.
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void processRequest(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException, IOException {
	    logger.debugEntering(httpServletRequest, response);

		this.httpServletRequest = httpServletRequest;

		//sessionid event?
		if (httpServletRequest.getParameter("sessionid") != null) {
			//Look up the queued session for this session id.
			String username = SessionQueue.getUsername(httpServletRequest.getParameter("sessionid"));
			Session session = SessionQueue.getSession(username);
			if(session != null){
				//Class local session?
				if (session.getClass() == LocalSession.class) {
					//yes, write local
					writeLocal(response, username, (LocalSession) session);
				}else{
					writePeer(response, username, (PeerSession) session);
				}
			}else{
				//no, write local with null session
				writeLocal(response, username, null);
			}
		} else {
			if (httpServletRequest.getParameter("username") != null) {
				String username = httpServletRequest.getParameter("username");
				/*If is local user then handle request and store locally*/
				if(LocalAuth.handlesUser(username)) {
					/*Check that username is allowed to trigger a single channel request*/
					if (allowUsername()) {
						LocalAuth authentication = new LocalAuth();
						Session session = authentication.sessionStart(httpServletRequest.getRemoteAddr(), username, null);
						if (session != null) {
							logger.info("LOG_SESSION_START_PASS", username);
							writeLocal(response, username, (LocalSession) session);
						}else{
							logger.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase(authentication.getError()));
							writeLocal(response, username, null);
						}
					} else {
						logger.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase("LOG_USERNAME_SC_REQUEST_DISABLED"));
						writeLocal(response, username, null);
					}
				/*If is peer user then handle request by passing it to the peer*/
				} else if(PeerAuth.handlesUser(username)) {
					writePeer(response, username);
				} else {
					if (allowUsername()) {
						logger.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase("AGENT_ERROR_NO_USER_DATA"));
					} else {
						logger.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase("LOG_USERNAME_SC_REQUEST_DISABLED"));
					}
					writeLocal(response, username, null);
				}
			}else{
				/*This is local but is not a user request so handle locally*/
				writeLocal(response, null, null);
			}
		}
	}

	protected void returnImage(HttpServletResponse response, BufferedImage image) throws IOException{
		setHeaders(response, "image/jpeg");
		OutputStream outputStream = response.getOutputStream();
		ImageIO.write(image, "jpg", outputStream);
		outputStream.close();
	}
	
	protected void setHeaders(HttpServletResponse response, String contentType){
		response.setHeader("Cache-Control", "no-store"); 
		response.setHeader("Pragma", "no-cache"); 
		response.setHeader("Expires", "0"); 
		response.setContentType(contentType); 
	}

	protected abstract void writeLocal(HttpServletResponse response, String username, LocalSession session) throws IOException;

	protected abstract void writePeer(HttpServletResponse response, String username) throws IOException;
	
	protected abstract void writePeer(HttpServletResponse response, String username, PeerSession session) throws IOException;
}
