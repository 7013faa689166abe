/*
 * Sends SMS texts as email through an SMTP server, addressing each message to the destination
 * number followed by a configured domain. The constructor registers the connection, credential and
 * message settings with their defaults. sendMessageText builds a session from host, port and
 * timeouts and fills a message through getMessage. It then hands the message to sendSmtpMessage,
 * which connects, sends and closes the transport. A MessagingException from building or sending is
 * logged and reported as false.
 */
package com.dalrevel.pinsafe.server.transport;

import com.sun.mail.smtp.SMTPTransport;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SmtpSmsGateway extends AbstractPINsafeTransport 
{
    
    /** Logger */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(SmtpSmsGateway.class);

    public SmtpSmsGateway(String identifier)
    {
        super(identifier);
        
        configGroup.registerString("host", "localhost");
        configGroup.registerLong("port", 25l);
        configGroup.registerBoolean("authenabled", false);
        configGroup.registerString("username", "");
        configGroup.registerEncrypted("pwd");
        configGroup.registerString("domain", "smsprovider.com");
        configGroup.registerString("from", "administrator@localhost");
        configGroup.registerString("subject", "");
        
        super.registerConfig();
    }
    
    private Message getMessage(Session s, String destination) throws MessagingException
    {
        Message msg = new MimeMessage(s);
        msg.setFrom(new InternetAddress(configGroup.getString("from")));
        msg.setSentDate(new Date());
        String smtpDestination = destination + "@" + configGroup.getString("domain");
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(smtpDestination));
        
        return msg;
    }
    
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#getName()
     */
    public String getName()
    {
        return "smtpsms";
    }

    protected Session getSession()
    {
        Properties props = new Properties();
        props.put("mail.smtp.host", configGroup.getString("host"));
        // The port is stored as a long and converted to a String because JavaMail reads session
        // properties as strings.
        props.put("mail.smtp.port", String.valueOf(configGroup.getLong("port")));
        // The same 10000 ms limit applies to connecting and reading, so an unresponsive server
        // fails after about ten seconds instead of blocking.
        String timeout = "10000";
        props.put("mail.smtp.connectiontimeout", timeout);
        props.put("mail.smtp.timeout", timeout);
        
        if (configGroup.getBoolean("authenabled"))
        {
            props.put("mail.smtp.auth", "true");
        }

        return Session.getInstance(props);
    }

    protected boolean sendMessageText(String destination, String text, boolean alert, boolean asSubject)
    {
        boolean result = false;
        
        Session s = getSession();
        
        try
        {
            // Spaces are removed from the number, so "123 45" is addressed as "12345@domain"; the
            // failure log still shows the original destination.
            Message msg = getMessage(s, destination.replace(" ", ""));
            msg.setText(text);
            // The text is always the body; asSubject only decides whether it also replaces the
            // configured subject.
            if (asSubject)
            {
                msg.setSubject(text);
            } 
            else 
            {
                msg.setSubject(configGroup.getString("subject"));
            }
            
            msg.saveChanges();
            
            result = sendSmtpMessage(s, msg);
        }
        catch (MessagingException x)
        {
            logger.error("SMTP_SMS_GATEWAY_FAILED_SENDING_TEXT", destination, x);
        }
        
        return result;
    }

    protected boolean sendMessageText(String destination, String text, boolean alert)
    {
        // Without the subject flag, the configured subject line is used.
        return sendMessageText(destination, text, alert, false);
    }
    
    protected boolean sendSmtpMessage(Session s, Message msg) throws MessagingException
    {
        boolean result = false;
        SMTPTransport transport = (SMTPTransport)s.getTransport("smtp");
        int port = configGroup.getLong("port").intValue();
        
        try
        {
            // With authentication, host and port are passed explicitly with the credentials;
            // otherwise connect() takes them from the session properties.
            if (configGroup.getBoolean("authenabled"))
            {
                transport.connect(configGroup.getString("host"), port, configGroup.getString("username"), configGroup.getEncrypted("pwd"));
            }
            else
            {
                transport.connect();
            }
            
            transport.sendMessage(msg, msg.getAllRecipients());
        }
        finally
        {
            // Closing in finally releases the connection even when connect or send throws, and the
            // exception still reaches the caller.
            transport.close();
        }
        
        // This is reached only when the send threw nothing.
        result = true; 
        
        return result;
    }
    
}
