package com.dalrevel.pinsafe.server.transport.inbound;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 
 * Implementation of Inbound client Servlet
 *
 */
@Controller
public class InboundClientServlet {

	private static final String     ANSWER_YES = "yes";
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(InboundClientServlet.class);
	public static Integer		SUCCESS = 0;
	public static Integer		BAD_PUSH_ID = 1;
	public static Integer		BAD_USER_ID = 2;
	public static Integer		BAD_USERNAME = 3;
	public static Integer		MISSING_PARMETER = 4;
	private String 			username = "";
	private String			pushId = "";
	private String			userId = "";
	
	/**
	 * The POST request to the inboundclient servlet
	 * @return the result code
	 * @param request request from the client servlet
	 */
	@RequestMapping(value="/inboundclient", method = RequestMethod.POST, produces = "text/plain;charset=UTF-8")
	@ResponseBody public synchronized String authenticationRequest(HttpServletRequest request) throws IOException {
		String code = "";
		String answer = "";
			
		//reset values as spring controller object is not per request
		username = "";
		pushId = "";
		userId = "";
		boolean missingParameter = false; 
			
		if (request.getParameter("answer")!= null) {
			answer = request.getParameter("answer");
		} else {
			missingParameter = true;
			LOGGER.info("LOG_PNA_MISSING_ANSWER");
		}
			
		final boolean missingAnyCommonParameter = verifyMissingSomeCommonParameters(request);
		if (!missingParameter) {
			missingParameter = missingAnyCommonParameter;
		}
		
		if (answer.equals(ANSWER_YES)) {
			if (request.getParameter("code")!= null && !missingParameter) {
				code = request.getParameter("code");	
			} else {
				missingParameter = true;
				LOGGER.info("LOG_PNA_MISSING_CODE");
			}
		} else {
			code = "-AUTH_CANCELLED-";
		}
		
		if (missingParameter) {
			//return error code for missing parameters 
			return MISSING_PARMETER.toString();
		}
		
		return processInboundClientResponse(username, userId, pushId, code).toString();
	}
		
	/**
	 * verify missing username parameter or missing user id parameter or missing push id parameter
	 * @param request request from clients
	 * @return true if missing username parameter or missing user id parameter or missing push id parameter
	 */
	private boolean verifyMissingSomeCommonParameters(HttpServletRequest request) {
		boolean missingParameter = false; 
		if (request.getParameter("username")!= null) {
			username = request.getParameter("username");
		} else {
			missingParameter = true;
			LOGGER.info("LOG_PNA_MISSING_USERNAME");
		}
		
		if (request.getParameter("userId") != null && !missingParameter) {
			userId = request.getParameter("userId");
		} else {
			missingParameter = true;
			LOGGER.info("LOG_PNA_MISSING_ID");
		}
		
		if (request.getParameter("pushId") != null && !missingParameter) {
			pushId = request.getParameter("pushId");
		} else {
			missingParameter = true;
			LOGGER.info("LOG_PNA_MISSING_PUSH_ID");
			
		}
		return missingParameter;
	}

	
	/**
	 * Processes an inbound client OTC
	 * 
	 * @param username The URL encoded username
	 * @param userid The client's Id
	 * @param pushId The client push Id
	 * @param code The code or cancel text
	 */
	protected Integer processInboundClientResponse(final String username, final String userid, final String pushId, final String code) {
		final Mode _mode = ModeManager.getMode();
		
		String decodedUsername;
		try {
			decodedUsername = URLDecoder.decode(username, "UTF-8");
		} catch(final UnsupportedEncodingException e) {
			decodedUsername = username;
			LOGGER.info("CANNOT_DECODE_USERNAME " + username);
		}
		
		// check userdata can be retrieved from a username passed in
		final PINsafeUser userData = _mode.getUser(decodedUsername);
			
		// if userData is unable to be retrieved from address the user does not exist
		if (userData == null) {
			LOGGER.info("LOG_PNA_BAD_USERNAME");
			return BAD_USERNAME;
		}

		//verify user Id is match to the one in file record
		final String uid = userData.getIdentity();
		if (uid != null && uid.equalsIgnoreCase(userid)) {
				
			//verify push Id is match to the one in attribute record 
			final String userPushId = returnUserPushId(userData);		
			if (userPushId != null && userPushId.equalsIgnoreCase(pushId)) {
				//User Id has been match and push Id has been matched
				
				// send OTC code to inbound client
				SessionQueue.processMessage(decodedUsername, code);
				return SUCCESS;
			} else {
				LOGGER.info("LOG_PNA_BAD_PUSH_ID");
				//return error code for push Id match
				return BAD_PUSH_ID;
			}
		} else {
			LOGGER.info("LOG_PNA_BAD_USER_ID");
			//return error code for user Id match
			return BAD_USER_ID;
		}
	}
	
	/**
	 * Returns current push Id from attribute
	 * @param userData the userData for the username passed as argument
	 * @return username's push Id
	 */
	private String returnUserPushId(final PINsafeUser userData) {
		String userPushId = null;
		final String userPlatformAndPushId = userData.getAttribute("platformandpushid");
		if (userPlatformAndPushId != null) {
			//get the push Id from attribute which is saved with format PlatForm - PushId
			final int index = userPlatformAndPushId.indexOf(" - ");
			if (index != -1) {
				userPushId = userPlatformAndPushId.substring(index + " - ".length());
			}
		}
		return userPushId;
	}
	
	/**
	 * The POST request to the inboundclient update push Id servlet
	 * @return an XML result string
	 * @param request request from client servlet
	 */
	@RequestMapping(value="/inboundclient/updatepushid", method = RequestMethod.POST, produces = "text/plain;charset=UTF-8")
	@ResponseBody public synchronized String updatePushIdRequest(HttpServletRequest request) throws IOException {
			//reset values, as spring controller object is not per request
		username = "";
		pushId = "";
		userId = "";
			
			//verify parameters are missing or not
		final boolean missingParameter = verifyMissingSomeCommonParameters(request);
		if (missingParameter) {
			//return error code for missing parameters 
			return returnErrorMsg(MISSING_PARMETER);
		} 
			//process verify user
		final Integer result = processUpdatePushIdResponse(username, userId, pushId);
			
		if (result.intValue() == 0) {
			//return success xml result with the new push Id
			return "<Response><Result>PASS" + "</Result>" + "<pushId>" + pushId + "</pushId></Response>";
		} else {
			return returnErrorMsg(result);
		}
	}
		
		
	/**
	 * Verify username and update the push Id 
	 * @param username The username
	 * @param userid The client's Id
	 * @param pushId The client push Id
	 */
	protected Integer processUpdatePushIdResponse(final String username,  final String userid
													, final String pushId) {
		final Mode _mode = ModeManager.getMode();
			
		// check userdata can be retrived from a username passed in
		final PINsafeUser userData = _mode.getUser(username);
			
		// if userdata is unable to be retrieved from address the user does not exist
		if (userData == null) {
			LOGGER.info("LOG_PNA_BAD_USERNAME");
			return BAD_USERNAME;
		}
			
		//verify user Id is match to the one in file record
		final String uid = userData.getIdentity();
		if (uid != null && uid.equalsIgnoreCase(userid)) {
			//save push Id to the attribute record 
			updatePushId(userData);
			return SUCCESS;
		} else {
			LOGGER.info("LOG_PNA_BAD_USER_ID");  
			//return error code for match user Id
			return BAD_USER_ID;
		}
	}
	
	/**
	 * Get platform from existing saved attribute, apply new push Id and save to attribute
	 * @param userData the userData for the username passed as argument
	 */
	private void updatePushId(final PINsafeUser userData) {
			final String userPlatformAndPushId = userData.getAttribute("platformandpushid");
			if (userPlatformAndPushId != null) {
				//get the platform from the exist record for updating push Id
				final int index = userPlatformAndPushId.indexOf(" - ");
				String devicePlatform = "";
				if (index >= 0) {
					devicePlatform = userPlatformAndPushId.substring(0, index);
				}
				//set the attribute 
				userData.setAttribute("platformandpushid", devicePlatform + " - " + pushId);
			}
	}
		
		
	/**
	 * Return XML results String with error code
	 * @param errorNumber error code
	 * @return a XML results String with an error code
	 */
	private String returnErrorMsg(final int errorNumber) {	
		return "<Response><Result>FAIL" + "</Result>"
				+ "<Error>" + errorNumber + "</Error></Response>";
	}
}
