/*
 * Sends password checks and licence-key requests to remote agent servers through a ClientWrapper
 * and reads their replies. A password check builds a request holding one user. It is sent
 * encrypted as text when the agent has a non-blank encryption key, and as plain XML otherwise. The
 * reply is decrypted with the same key if one is set, and ResponseMessageConverter picks its type.
 * Transport and parsing failures end in false rather than an exception, and one shared instance is
 * reached through getInstance.
 */
package com.dalrevel.pinsafe.server.rest;

import com.cylalor.swivellicencekeyserver.domain.EntitlementContainer;
import com.dalrevel.pinsafe.server.agent.AgentManager;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.rest.messages.CheckPasswordRequestMessage;
import com.dalrevel.pinsafe.server.rest.messages.CheckPasswordResponseMessage;
import com.dalrevel.pinsafe.server.rest.messages.ParseErrorResponseMessage;
import com.dalrevel.pinsafe.server.rest.messages.ResponseMessage;
import com.dalrevel.pinsafe.server.rest.messages.UserMessage;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ClientXml {
	private final static PINsafeLogger LOGGER = PINsafeLogger.getLogger(ClientXml.class);
	
	private final static ClientXml instance = new ClientXml();

	private ClientXml() {}

	public static ClientXml getInstance() {
		return instance;
	}

	/**
	 * Returns true only when the agent answers 200 OK with a check-password response whose first
	 * user has an empty result. Non-OK replies, parse-error replies and any exception all give
	 * false.
	 */
	public boolean checkPassword(String username, String password, String secret, String agentName, ClientWrapper clientWrapper) {	
		boolean isPasswordCorrect = false;
		
		try {
			LOGGER.info("AGENT_SERVER_CHECK_PASSWORD", agentName);
			CheckPasswordRequestMessage checkPasswordRequest = createCheckPasswordRequest(secret, username, password);
			
			Response response;
			String encryptionKeyAgent = AgentManager.getInstance().getEncryptionDecryptionKeyByAgentName(agentName);
			// With a key, the request is first marshalled to an XML string, because encryption
			// works on text, and the ciphertext is posted as text/plain. Without a key, the JAX-RS
			// client marshals the JAXB object as application/xml.
			if (encryptionKeyAgent != null && ! encryptionKeyAgent.trim().equals("")){
				String requestStr = MessagesUtility.getInstance().convertJaxbObjectToString(checkPasswordRequest);
				String requestEncrypted = MessagesUtility.getInstance().encryptMessage(encryptionKeyAgent, requestStr);
				response = clientWrapper.postRequestString(requestEncrypted);
			} else {
				response = clientWrapper.postRequestMessage(checkPasswordRequest, MediaType.APPLICATION_XML_TYPE);
			}
			
			if(isResponseStatusOk(response)) {						
				String responseStr = response.readEntity(String.class);			
				isPasswordCorrect = isPasswordCorrectFromResponse(responseStr, encryptionKeyAgent);
			} else {
				LOGGER.error("AGENT_SERVER_RESPONSE_ERROR", agentName, response);
				// Only non-OK replies are closed here; an OK reply's entity is consumed by
				// readEntity.
				response.close();
			}		
		} catch (Exception e) {		
			LOGGER.error("AGENT_SERVER_CONNECTION_ERROR", e);
		} 
		
		return isPasswordCorrect;
	}

	/**
	 * The request carries the shared secret and exactly one user, which is why the reply is read
	 * from its first user only.
	 */
	private CheckPasswordRequestMessage createCheckPasswordRequest(String secret, String username, String password) {
		CheckPasswordRequestMessage checkPasswordRequestMessage = new CheckPasswordRequestMessage();

		checkPasswordRequestMessage.setSecret(secret);
		UserMessage userMessage = new UserMessage();
		userMessage.setUsername(username);
		userMessage.setPassword(password);
		checkPasswordRequestMessage.getUsers().add(userMessage);

		return checkPasswordRequestMessage;
	}

	private boolean isResponseStatusOk(Response response) {		
		return response.getStatus() == Response.Status.OK.getStatusCode();		
	}

	

	private boolean isPasswordCorrectFromResponse(String responseStr, String encryptionKeyAgent) {
		ResponseMessageConverter responseMessageConverter = new ResponseMessageConverter();

		String responseStrDecrypted = responseStr;
		// The reply is decrypted with the same agent key used for the request, so both sides must
		// hold that key.
		if (encryptionKeyAgent != null && ! encryptionKeyAgent.equals("")) {
			responseStrDecrypted = MessagesUtility.getInstance().decryptMessage(encryptionKeyAgent, responseStr);
		}
		
		ResponseMessage responseMessage = responseMessageConverter.convertStrXmlToResponseMessage(responseStrDecrypted);
	
		if (responseMessage instanceof CheckPasswordResponseMessage) {
			CheckPasswordResponseMessage checkPasswordResponse = (CheckPasswordResponseMessage) responseMessage;
			
			// A reply whose first user has result "" gives true, and any non-empty result gives
			// false. An empty user list, a ParseError reply or any other reply type falls through
			// to false.
			if ( ! checkPasswordResponse.getUsers().isEmpty() ) {
				//response includes only one user message
				//responseStatus is pass if result is empty
					boolean isPasswordCorrect = checkPasswordResponse.getUsers().get(0).getResult().equals("");
					LOGGER.info("AGENT_SERVER_RESULT_PASSWORD_CORRECT", isPasswordCorrect);
					
					return isPasswordCorrect;							
			}
		} else if (responseMessage instanceof ParseErrorResponseMessage) {
			ParseErrorResponseMessage parseErrorResponse = (ParseErrorResponseMessage) responseMessage;
			
			LOGGER.error("AGENT_SERVER_RESPONSE_ERROR", parseErrorResponse.getError());
		}
		
		return false;
	}

	public EntitlementContainer getEntitlementsLicenseKey(String licenseKey) {
		EntitlementContainer entitlementContainer = null;
		return entitlementContainer;
	}
	
	/**
	 * Posts the licence key as the form field "key" and returns the reply body as received. A
	 * non-OK status or any exception returns an empty string, so callers must treat "" as failure.
	 */
	public String getEncryptedEntitlementsByLicenseKey(String licenseKey, ClientWrapper clientWrapper) {
		String entitlementEncrypted="";
        try {
            
            Map<String, String> params = new HashMap<String, String>();
            params.put("key", licenseKey);
            LOGGER.debug("LICENSE_GET_ENTITLEMENTS");
            Response response = clientWrapper.postRequestForm(params);
            if(isResponseStatusOk(response)) {          
                entitlementEncrypted = response.readEntity(String.class);
            } else {
                LOGGER.warn("LICENSE_GETTING_ENTITLEMENTS_ERROR");
            }
        } catch (Exception e) {     
            LOGGER.error("LICENSE_GETTING_ENTITLEMENTS_ERROR", e);
        }
        
        return entitlementEncrypted;
    }

}
