/*
 * Sends SMS through an email gateway. The recipient address is built from the phone number and a
 * configured domain, and the text travels in the subject with an empty body. Security strings are
 * joined into a configured template before sending.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SixtTransport extends SmtpSmsGateway
{
	private static final PINsafeLogger LOGGER = 
		PINsafeLogger.getLogger(SixtTransport.class);

	public SixtTransport(final String name)
	{
		super(name);
		this.configGroup.registerLong("timeout", 10L);
	}
	
	protected Message getMessage(final Session s, final String number)
	throws MessagingException
	{
		// For number "0123456" and domain d, the recipient becomes "sms=0123456@d"; the sender
		// comes from the "from" setting.
		Message msg = new MimeMessage(s);
		msg.setFrom(new InternetAddress(configGroup.getString("from")));
		msg.setSentDate(new Date());	
		String destination = new StringBuilder()
			.append("sms=")
			.append(number)
			.append("@")
			.append(configGroup.getString("domain"))
			.toString();
		msg.setRecipient(
			Message.RecipientType.TO,
			new InternetAddress(destination)
			);
		return msg;
	}
	
	@Override
	protected boolean sendMessageText(
		final String destination, 
		final String text, 
		final boolean alert
	)
	{
		boolean result = false;
		Session s = getSession();
		try
		{
			// Spaces are removed first, so "0123 456" is addressed as "0123456".
			Message msg = getMessage(s, destination.replace(" ", ""));
			msg.setText("");
			msg.setSubject(text);
			msg.saveChanges();
			LOGGER.info("SMTP_SMS_SIXT_SENDMESSAGE", text);
			result = sendSmtpMessage(s, msg);
		}
		catch(MessagingException x)
		{
			LOGGER.error(
				"SMTP_SMS_GATEWAY_FAILED_SENDING_TEXT", 
				destination, 
				x
				);
		}
		
		return result;
	}
	
	@Override
	public boolean sendSecurityStringsMessage(
		final SecurityStringsMessage msg
	)
	{
		String[] secStrings = msg.getStrings();
		StringBuilder formattedStrings = new StringBuilder();
		// Strings are joined with commas, e.g. a, b, c give "a,b,c"; null or empty input leaves
		// the joined text empty.
		if(secStrings != null && secStrings.length > 0)
		{
			formattedStrings.append(secStrings[0]);
			for(int idx = 1 ; idx < secStrings.length ; idx++)
			{
				formattedStrings.append(",");
				formattedStrings.append(secStrings[idx]);
			}
		}
		// In the "stringsheader" template, %NUMBER becomes the message number and %STRING becomes
		// the joined strings.
		String message = configGroup.getString("stringsheader")
			.replace("%NUMBER", String.valueOf(msg.getNumber()))
			.replace("%STRING", formattedStrings);
		return sendMessage(msg, message, false);
	}
	
}
