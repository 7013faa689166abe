package com.dalrevel.pinsafe.server.transport;

/**
 * The version of the SMTP/SMS transport that puts a prefix in front of the
 * destination number.
 * 
 */
public class SmtpSmsGateway2 extends SmtpSmsGateway {

	private static final String T_DEST_PREFIX = "prefix";

	/**
	 * Create a new SMS/SMTP transport based on an e-mail transport.
	 * 
	 * @param id
	 */
	public SmtpSmsGateway2(String id) {
		super(id);

		configGroup.registerString(T_DEST_PREFIX, "");
	}

	@Override
	protected boolean sendMessageText(String number, String messageText, boolean alert) {
		String prefix = configGroup.getString(T_DEST_PREFIX);
		return super.sendMessageText(prefix + number, messageText, alert, false);
	}
}
