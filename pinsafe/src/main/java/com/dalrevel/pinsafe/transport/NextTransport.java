/*
 * Sends an SMS through an SMTP gateway by mailing it to the single configured "To" address. The
 * phone number goes in the subject and the SMS text in the body. getMessage builds the MimeMessage
 * with the "from" setting and the current date, and the inherited getSession and sendSmtpMessage
 * deliver it.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class NextTransport extends SmtpSmsGateway {
    
    private static final PINsafeLogger logger = PINsafeLogger
            .getLogger(NextTransport.class);
    
    public NextTransport(String name) {
        super(name);
        
        // Default mailbox that receives every SMS; configuration can override it.
        configGroup.registerString("To", "sms_broadcast@customer.example");
    }
    
    @Override
    public String getName() {
        return "Next";
    }
    
    @Override
    protected boolean sendMessageText(String recipient, String message, boolean available)
            throws MessagingException {
        
        int noTries = 0;
        logger.debugEntering(recipient, message, available);
        Session session = getSession();
        // The phone number is never an email recipient here; every message goes to the "To"
        // mailbox and carries the number in the subject.
        Message smtpMessage = getMessage(session, configGroup.getString("To"));
        smtpMessage.setSubject(recipient);
        smtpMessage.setText(message);
        // saveChanges updates the MIME headers after the subject and text are set and before
        // sending.
        smtpMessage.saveChanges();
        boolean sent = sendSmtpMessage(session, smtpMessage);
        logger.debugLeaving(sent);
        return sent;
    }
    
    /**
     * Here recipient is an email address. InternetAddress throws AddressException, a
     * MessagingException, on bad syntax, and the exception reaches the caller.
     */
    protected Message getMessage(Session session, String recipient) throws MessagingException {
        logger.debugEntering(session);
        Message message = new MimeMessage(session);
        message.setFrom(new InternetAddress(configGroup.getString("from")));
        message.setSentDate(new Date());
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
        logger.debugLeaving(message);
        return message;
    }
}
