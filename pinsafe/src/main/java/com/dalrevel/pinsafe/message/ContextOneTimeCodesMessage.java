/*
 * Adds to a one-time-codes message a context string capped at MAXLENGTH characters. Both
 * constructors set it through setContextString, so the cap holds from construction, and the
 * context is empty by default.
 */
package com.dalrevel.pinsafe.message;

public class ContextOneTimeCodesMessage extends OneTimeCodesMessage {

	    private String context; 
	    
	    public static final int MAXLENGTH = 130;
	    
 /**
  * 
  * @param username
  * @param convertedDestination
  * @param oneTimeCodes
  * @param msgNumber
  */
		public ContextOneTimeCodesMessage(String username, String convertedDestination, String[] oneTimeCodes, int msgNumber) {
			this(username, convertedDestination, oneTimeCodes, msgNumber, "");
		}
		public ContextOneTimeCodesMessage(String username, String convertedDestination, String[] oneTimeCodes, int msgNumber, String contextString){
			super(username,convertedDestination,oneTimeCodes,msgNumber);
			setContextString(contextString);
		}

		public String getContextString() {
			return context;
		}

		public void setContextString(String contextString) {
			// A 200-character string keeps only its first 130 characters, and a null argument
			// throws NullPointerException here.
			if (contextString.length()>ContextOneTimeCodesMessage.MAXLENGTH){
				this.context = contextString.substring(0,ContextOneTimeCodesMessage.MAXLENGTH);
			}else
				this.context = contextString;
		}
}
