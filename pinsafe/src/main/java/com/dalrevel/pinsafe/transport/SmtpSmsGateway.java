/*
 * Sends message text by SMTP email to an address made from the destination and a configured
 * domain. The constructor registers the host, port, authentication, sender and domain settings on
 * the inherited configGroup before calling registerConfig. sendMessageText builds a session from
 * those settings and a message addressed to the destination with its spaces removed. It then hands
 * both to sendSmtpMessage, which connects, sends and closes the connection.
 */
package com.dalrevel.pinsafe.transport;

import com.sun.mail.smtp.SMTPTransport;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class uses the transport framework to send messages via an SMS provider
 * who takes SMTP messages.
 * 
 */

public class SmtpSmsGateway extends PinsafeTransport
{

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(SmtpSmsGateway.class);

    public SmtpSmsGateway(final String id)
    {
        super(id);

        logger.debugEntering();

        // The defaults are localhost on port 25 without authentication; pwd is registered as a
        // secret and read with getSecret when sending.
        configGroup.registerString("host","localhost");
        configGroup.registerLong("port",25);
        configGroup.registerBoolean("authenabled",false);
        configGroup.registerString("username","");
        configGroup.registerSecret("pwd");
        configGroup.registerString("domain","smsprovider.com");
        configGroup.registerString("from","administrator@localhost");

        super.registerConfig();

        logger.debugLeaving();
        return;
    }

    private Message getMessage(final Session mailSession, final String recipient) throws MessagingException
    {
        logger.debugEntering(mailSession);
        Message message = new MimeMessage(mailSession);
        message.setFrom(new InternetAddress(configGroup.getString("from")));
        message.setSentDate(new Date());
        String realRecipient = recipient + "@" + configGroup.getString("domain");
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(realRecipient));

        logger.debugLeaving(message);
        return message;
    }

    @Override
    public String getName()
    {
        logger.debugEntering();
        logger.debugLeaving("smtpsms");
        return "smtpsms";
    }

    protected Session getSession()
    {
        logger.debugEntering();

        Properties props = new Properties();
        props.put("mail.smtp.host", configGroup.getString("host"));
        props.put("mail.smtp.port", String.valueOf(configGroup.getLong("port")));
        // Both timeouts are 10,000 ms, which limits how long connecting and reading can block the
        // queue thread.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        if (configGroup.getBoolean("authenabled"))
        {
            // This only tells JavaMail to authenticate; the credentials themselves are passed to
            // connect in sendSmtpMessage.
            props.put("mail.smtp.auth", "true");
        }

        Session retVal = Session.getInstance(props);

        logger.debugLeaving(retVal);
        return retVal;
    }

    @Override
    protected boolean sendMessageText(final String destination, final String messageText, final boolean toUser) throws MessagingException
    {
        boolean sent = false;

        Session smtpSess = getSession();
        // Spaces are removed so that a number entered with spaces still forms one address.
        Message message = getMessage(smtpSess, destination.replace(" ", ""));
        message.setText(messageText);
        message.saveChanges();
        // sendSmtpMessage either returns true or throws, so this method never returns false by
        // itself.
        sent = sendSmtpMessage(smtpSess, message);

        return sent;
    }

    protected boolean sendSmtpMessage(final Session theSession, final Message theMessage) throws MessagingException{
        boolean retVal;
        logger.debugEntering(theSession,theMessage);
        SMTPTransport sendTransport = (SMTPTransport) theSession.getTransport("smtp");
        int smtpPort = configGroup.getLong("port").intValue();
        try {
        if (configGroup.getBoolean("authenabled")) {
            // With authentication on, the host, port and credentials are passed explicitly;
            // without it, connect() takes the host and port from the session properties set in
            // getSession.
            sendTransport.connect(configGroup.getString("host"),
                                  smtpPort,
                                  configGroup.getString("username"),
                                  configGroup.getSecret("pwd"));
        }
        else
        {
            sendTransport.connect();
        }
        sendTransport.sendMessage(theMessage,theMessage.getAllRecipients());
        } finally {
            // Closing in finally releases the connection even when connecting or sending throws.
            sendTransport.close();
        }
        retVal = true;
        logger.debugLeaving(retVal);
        return retVal;
    }

}
