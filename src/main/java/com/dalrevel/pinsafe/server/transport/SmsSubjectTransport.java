package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Supports the construction of an SMTP message whose subject field contains the
 * destination phone number
 */
public class SmsSubjectTransport extends SmtpSmsGateway
{
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SmsSubjectTransport.class);
    
    /**
     * Initialize SMSSubject transport
     * 
     * @param name identifies this transport
     */
    public SmsSubjectTransport(String name)
    {
        super(name);
        configGroup.registerString("To", "sms_broadcast@company.example");
    }

    @Override
    public String getName() { return "SMSSubject"; }

    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert)
    {
        boolean result = false;
        
        Session s = getSession();
        
        try
        {
            Message msg = getMessage(s, configGroup.getString("To"));
            msg.setSubject(destination);
            msg.setText(text);
            msg.saveChanges();
            result = sendSmtpMessage(s, msg);
        }
        catch (MessagingException x)
        {
            LOGGER.error("SEND_FAIL_FOR_SMS_SUBJECT", destination, x); 
        }
        
        return result;
    }

    /**
     * Creates a new message instance for the specified session.
     * 
     * @param   s           The now current e-mail session.
     * @param   destination The message destination.
     * 
     * @return  The message to send.
     * @throws  MessagingException on a messaging error
     */
    protected Message getMessage(Session s, String destination)
                   throws MessagingException
    {
        Message msg = new MimeMessage(s);
        msg.setFrom(new InternetAddress(configGroup.getString("from")));
        msg.setSentDate(new Date());
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(destination));

        return msg;
    }
}
