/*
 * Sends an SMS as an email: the phone number goes in the subject and the text in the body, and the
 * mail is addressed to the single address configured under "To" rather than to the phone.
 * sendMessageText builds the message through getMessage, then hands it to the inherited
 * sendSmtpMessage.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * SMS transport using the message subject line.
 */
public class SmsSubjectTransport extends SmtpSmsGateway {
    /** Logger. */
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SmsSubjectTransport.class);

    /**
     * Constructor.
     *
     * @param name The SMS subject transport name.
     */
    public SmsSubjectTransport(final String name) {
        super(name);
        // Registers the "To" setting with a default value; it is read again on every send, so
        // changes to the setting take effect without rebuilding the transport.
        configGroup.registerString("To", "sms_broadcast@company.com");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Returns a fixed name whatever name was passed to the constructor.
        return "SMSSubject";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean sendMessageText(final String address, final String messageText, final boolean flFlash) throws MessagingException {
        boolean fl = false;
        LOGGER.debugEntering(address, messageText, flFlash);

        Session session = getSession();
        Message message = getMessage(session, configGroup.getString("To"));
        // The gateway recipient learns the destination only from the subject, since the mail
        // itself goes to the "To" setting.
        message.setSubject(address);              // phone number
        message.setText(messageText);
        // Updates the MIME headers before sending.
        message.saveChanges();
        fl = sendSmtpMessage(session, message);

        LOGGER.debugLeaving(fl);
        return fl;
    }

    /**
     * A malformed "from" or recipient address makes InternetAddress throw an AddressException, a
     * MessagingException that reaches the caller.
     */
    protected Message getMessage(final Session session, final String address) throws MessagingException {
        LOGGER.debugEntering(session);

        Message message = new MimeMessage(session);
        message.setFrom(new InternetAddress(configGroup.getString("from")));
        message.setSentDate(new Date());
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(address));

        LOGGER.debugLeaving(message);
        return message;
    }
}
