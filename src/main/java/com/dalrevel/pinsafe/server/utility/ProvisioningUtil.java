package com.dalrevel.pinsafe.server.utility;

import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.session.ProvisionSession;
import com.dalrevel.pinsafe.server.session.SessionQueue;

import org.apache.commons.codec.binary.Base64;

public class ProvisioningUtil {
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(ProvisioningUtil.class);

    
    public static String getEncodedURLForProvision(String username, String provisionCode)
    {
    	//generate encoded url here
		String rootUrl = ConfigurationStore.getSection("policy").registerGroup("selfreset").getString("url3");
		
		String siteId = ConfigurationStore.getSection("server").registerGroup("servername").getString("siteid");
				
		// No separator is added between rootUrl and siteId. Username and code are inserted without
		// escaping.
		String fullURL = rootUrl + siteId + "/" + username + "/" + provisionCode;
		
		// Standard Base64 (with "+", "/" and padding) of the URL's bytes in the platform default
		// charset. Callers get the encoded form, not a usable URL.
		byte[] bytesEncoded = Base64.encodeBase64(fullURL.getBytes());
		return new String(bytesEncoded);
    	
    }
    
    /**
     * Create a new provision session for the user and update it in the session queue.
     * @param username
     * @return the new session, or null if none could be created
     */
    public static ProvisionSession createProvisionSessionAndUpdate(String username) {

        ProvisionSession newSession = SessionQueue.createProvisionSession(username);
        // When no session is created, nothing is logged or queued.
        if (newSession == null)
        	return null;

        LOGGER.info("LOG_CREATE_PROVISIONCODE", username);

        // The session is logged as created before it is put in the queue.
        SessionQueue.updateSession(newSession);
        
        return newSession;
    }
}
