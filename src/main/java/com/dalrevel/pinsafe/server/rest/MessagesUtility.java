/*
 * Shared singleton helpers that marshal a JAXB object to an XML string and encrypt or decrypt a
 * string under a given key through ConfigSecurity. They are used when talking to agents that hold
 * an encryption key.
 */
package com.dalrevel.pinsafe.server.rest;

import com.dalrevel.pinsafe.server.config.ConfigSecurity;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class MessagesUtility {
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(MessagesUtility.class);

    private final static MessagesUtility instance = new MessagesUtility();

    private static final String UTF_8 = "UTF-8";

    private MessagesUtility() {
    }

    public static MessagesUtility getInstance() {
        return instance;
    }
    
    /**
     * A new JAXBContext is created for the object's runtime class on every call, so any
     * JAXB-annotated class works without registration, and a null object throws
     * NullPointerException. Because output goes to a StringWriter, the UTF-8 setting only sets the
     * encoding named in the XML declaration.
     */
    public String convertJaxbObjectToString(Object jaxbObject) throws JAXBException {      
     
    	//str object to be encrypted should be xml format!
        JAXBContext jaxbContext;     
        jaxbContext = JAXBContext.newInstance(jaxbObject.getClass());
        
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty("jaxb.encoding", UTF_8);
        
        StringWriter stringWriter = new StringWriter();
        jaxbMarshaller.marshal(jaxbObject, stringWriter);
        return stringWriter.toString();    
                
    }
    
    /**
     * A new ConfigSecurity is built from the key on each call, so keys of different agents never
     * mix; decryptMessage follows the same pattern.
     */
    public String encryptMessage(String key, String dataToEncrypt) {	
    	ConfigSecurity configSecurity = new ConfigSecurity(key);
    	String encryptMessage = configSecurity.enc(dataToEncrypt);
    	
    	LOGGER.info("ADMIN_MSG_ENCRYPTED");		
    	return encryptMessage;
    }
    
    public String decryptMessage(String key, String encryptedData) {
    	ConfigSecurity configSecurity = new ConfigSecurity(key);
    	String messageDecrypted = configSecurity.dec(encryptedData);
    	
    	LOGGER.info("ADMIN_MSG_DECRYPTED");	
	
    	return messageDecrypted;
		
	}
		
}
