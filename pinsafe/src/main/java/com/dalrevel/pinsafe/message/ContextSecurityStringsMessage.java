/*
 * Adds to a security-strings message a context string capped at MAXLENGTH characters. Both
 * constructors set it through setContextString, so the cap applies from construction, and the
 * context is empty by default.
 */
package com.dalrevel.pinsafe.message;

public class ContextSecurityStringsMessage extends SecurityStringsMessage {

		 private String context; 
		    
		 public static final int MAXLENGTH = 130;
	    
		/**
		 * 
		 * @param username
		 * @param convertedDestination
		 * @param securityStrings
		 * @param msgNumber
		 */
		public ContextSecurityStringsMessage(String username, String convertedDestination, String[] securityStrings, int msgNumber) {
		    this(username, convertedDestination, securityStrings, msgNumber, "");
		}
		public ContextSecurityStringsMessage(String username, String convertedDestination, String[] securityStrings, int msgNumber, String contextString){
		super(username,convertedDestination,securityStrings,msgNumber);
		    setContextString(contextString);
		}
		    
		
		public String getContextString() {
		    return context;
		}
		
		public void setContextString(String contextString) {
		    // Strings of up to 130 characters are stored as given, while a 131-character string
		    // loses its final character. A null argument throws NullPointerException.
		    if (contextString.length()>ContextSecurityStringsMessage.MAXLENGTH){
		    	this.context = contextString.substring(0,ContextSecurityStringsMessage.MAXLENGTH);
		    }else
		    	this.context = contextString;
		}
}
