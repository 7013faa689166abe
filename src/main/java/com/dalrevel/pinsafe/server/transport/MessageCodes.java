package com.dalrevel.pinsafe.server.transport;

/**
 * These are placeholder tokens that can appear in message text. Every token starts with '%', and
 * no token is the start of another one. So a plain string replace of one token never eats part of
 * a different token.
 */
public final class MessageCodes {
	
	/**
	 * Holds constants only, so it is never instantiated.
	 */
	private MessageCodes() {}
	
	/**
	 * The code for the next-require code in the Message Text. 
	 */
	public static final String CODE = "%CODE";
	/**
	 * The provision URL where the users can provision their devices
	 */
	public static final String URL_PROVISION = "%URL_PROVISION";
	/**
	 *  The URL where the users can manage their settings
	 */
	public static final String URL_SETTINGS="%URL_SETTINGS";
	/**
	 * The URL that the client needs to get in order to complete provisioning
	 */
	public static final String URL_COMPLETE = "%URL_COMPLETE";
	/**
	 * The new line character
	 */
	public static final String CR="%CR";
	/**
	 * THe days till password expiry
	 */
	public static final String DAYS="%DAYS";
	/**
	 * The user's login 
	 */
	public  static final String ID = "%ID";
	/**
	 * Security key used in provisioning process
	 */
	public static final String KEY = "%KEY";
	/**
	 * Unix new line
	 */
	public static final String LF = "%LF";
	/**
	 * Mobile number of the user
	 */
	public static final String MOBILE = "%MOBILE";
	/**
	 * User full name
	 */
	public static final String NAME="%NAME";
	/**
	 * Generic number in message
	 */
	public static final String NUMBER = "%NUMBER";
	/**
	 * One time code
	 */
	public static final String OTC = "%OTC";
	/**
	 * The logon password
	 */
	public static final String PASSWORD = "%PASSWORD";
	/**
	 * The PIN in a user's provisioning message.
	 */
	public static final String PIN = "%PIN";

	
	/**
	 * Returns contents of string with no message codes replaced in it
	 */
	public static final String STRING = "%STRING";
	
	/**
	 * Returns the current time
	 */
	public static final String TIME = "%TIME";
	/**
	 * Returns the current date
	 */
	public static final String DATE = "%DATE";
	/**
	 * Returns a space
	 */
	public static final String SPACE = "%SPACE";
	
	/**
	 * Returns the SITE_ID which in a cluster represents the server that it is sent from
	 */
	public static final String SITE_ID = "%SITE_ID";
}
