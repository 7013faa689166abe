package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * SMTP SMS gateway that sends to a fixed address with the destination number in the subject.
 */
public class NextTransport extends SmtpSmsGateway 
{
	/** Logging */
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(NextTransport.class);
	

	/**
	 * Construct a NextTransport transport.  Register configuration parameters with the superclass.
	 * @param identifier the transport instance name
	 */
	public NextTransport(String identifier)
	{
		super(identifier);
		
		configGroup.registerString("To", "sms_broadcast@mailgw.example");
	}
	
	/**
	 * Get a message object for configuring prior to sending
	 * @param s the message session
	 * @param destination the recipient address
	 * @return a suitably configured message ready to be enriched
	 */
	protected Message getMessage(Session s, String destination) throws MessagingException
	{
		Message msg = new MimeMessage(s);
		msg.setFrom(new InternetAddress(configGroup.getString("from")));
		msg.setSentDate(new Date());
		// Here destination is an email address, not the phone number.
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress(destination));

		return msg;
	}
	
	/**
	 * Returns the name of this transport.
	 * @return the name
	 */
	public String getName()
	{
		return "Next";
	}


	/**
	 * Perform the send.
	 * @param destination destination phone number
	 * @param text the message text
	 * @param alert is this message an alert
	 * @return true for success false otherwise
	 */
	protected boolean sendMessageText(String destination, String text, boolean alert)
	{
		boolean 		result 	= false;
		Session 		s 		= getSession();
		try {
			// Every message goes to the single configured "To" mailbox. The phone number travels
			// in the subject instead.
			Message msg = getMessage(s, configGroup.getString("To"));
			// The configured subject is a prefix, so "sms " and "0123" give the subject "sms
			// 0123".
			if (configGroup.getString("subject") != null) {
				msg.setSubject(configGroup.getString("subject") + destination);
			} else {
				msg.setSubject(destination);
			}	
			msg.setText(text);
			// Updates the MIME headers after the subject and text are set, before sending.
			msg.saveChanges();
			result = sendSmtpMessage(s, msg);
	    } catch (MessagingException x) {
	    	// A malformed from or To address also ends up here, and the send reports false.
	    	logger.error("NEXT_TRANSPORT_SEND_FAILED", x);
	    }
	    return result;
	}
	


}
