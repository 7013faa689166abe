/*
 * Builds and sends HTML e-mail notifications over SMTP, one public method per alert or message
 * type, each returning whether delivery succeeded. Every send follows the same path: getPool reads
 * the shared SMTP settings and gets a connection pool, getMessage creates a MimeMessage with
 * sender, date and recipient, the subject and body templates are read from this transport's
 * configGroup and their placeholders filled in, and sendSmtpMessage hands the message to
 * SmtpMailing. Host, port, timeout and credentials come from the static smtpGroup, shared by all
 * instances. The templates are per-instance keys, registered in the constructor. A
 * MessagingException anywhere in a send is logged with the destination and turns into a false
 * result rather than being thrown.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.AccountLockedAlert;
import com.dalrevel.pinsafe.server.message.CredentialsAlert;
import com.dalrevel.pinsafe.server.message.DeviceKeyAlert;
import com.dalrevel.pinsafe.server.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.PinChangeRequiredAlert;
import com.dalrevel.pinsafe.server.message.PinChangedAlert;
import com.dalrevel.pinsafe.server.message.PinExpiryAlert;
import com.dalrevel.pinsafe.server.message.ResetCodeAlert;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;
import com.dalrevel.pinsafe.utility.EntityEncodingDataSource;
import com.dalrevel.pinsafe.utility.SMTPConnectionPool;
import com.dalrevel.pinsafe.utility.SMTPConnectionPoolFactory;
import com.dalrevel.pinsafe.utility.SmtpMailing;

import java.text.DateFormat;
import java.util.Date;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * SMTP transport whose send methods each return true only when SmtpMailing reports success, and
 * false when it reports failure or a MessagingException occurs.
 */
public class SmtpHtmlTransport extends AbstractPINsafeTransport
{
    /**
     * Name passed to SMTPConnectionPoolFactory on every getPool call, so every send from this
     * class asks for the pool by the same name.
     */
    private static final String SMTP_POOL = "SMTP_HTML_Transport";
    /** Logger */
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SmtpHtmlTransport.class);

    /**
     * Server-wide SMTP settings (host, port, timeout, authentication), held statically and shared
     * by every instance, unlike the per-identifier configGroup.
     */
    private static ConfigurationGroup smtpGroup;
    
    static
    {
        // Runs once when the class loads, so the group lookup happens before any constructor or
        // send method can reach smtpGroup.
        smtpGroup = ConfigurationStore.getSection("server").getGroup("smtp");    
    }
    
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.AbstractPINsafeTransport#AbstractPINsafeTransport(String)
     */
    public SmtpHtmlTransport(String identifier)
    {
        // The superclass constructor has to run first, because the registerString calls below use
        // the configGroup it provides.
        super(identifier);
        
        // Sender address read by getMessage on every send. InternetAddress rejects a malformed
        // value with an exception, and the send methods catch and log it.
        configGroup.registerString("from", "administrator@localhost");
        
        // Each alert has a subject key ending in "sbj" and a body key ending in "bdy". The send
        // methods read these by exact name, so renaming a key here means changing the matching
        // getString call too.
        configGroup.registerString("credentialssbj", "PINsafe Account Details");
        configGroup.registerString("credentialsbdy", "A new account has been created for you, Username %NAME, Password: %PASSWORD, PIN: %PIN.");
        
        // The code and string messages register only a subject. Their bodies come from
        // getFormattedStrings, not from a template.
        configGroup.registerString("codessbj", "PINsafe One Time Code Message %NUMBER");

        configGroup.registerString("stringssbj", "PINsafe Security String Message %NUMBER");
        
        configGroup.registerString("pinexpirysbj", "PINsafe PIN Expiry Warning");
        configGroup.registerString("pinexpirybdy", "Your PIN is set to expire in %DAYS days. If you do not change your PIN " + 
                                                                    "before it expires you will no longer be permitted to log in.");
        configGroup.registerString("pinchangerequiredsbj", "PINsafe PIN Change Required");
        configGroup.registerString("pinchangerequiredbdy", "You are now required to change you PIN. If you do not change your PIN at this time " + 
                                                                    "you will not be permitted to log in on subsequent attempts.");
        configGroup.registerString("pinchangedsbj", "PINsafe PIN Changed");
        configGroup.registerString("pinchangedbdy", "Your PINsafe PIN was changed at %TIME. If you did not perform this change please contact " + 
                                                                    "your system administrator immediately.");
        configGroup.registerString("accountlockedsbj", "PINsafe Account Locked");
        configGroup.registerString("accountlockedbdy", "You PINsafe account has been locked. Please contact your system administrator for assistance.");
        configGroup.registerString("resetsbj", "PINsafe Account Reset Code");
        configGroup.registerString("resetbdy", "Reset code for your account: %CODE");
        configGroup.registerString("devicesbj", "PositiveID Device Registration");
        configGroup.registerString("devicebdy", "A new PositiveID device has been allocated for you, registration key: %KEY");
    }

    
    private String addTags(String body)
    {
        // Wraps plain text in a minimal HTML document with an empty title. The body text is placed
        // between the BODY tags.
        StringBuffer sb = new StringBuffer();
        
        sb.append("<HTML>\n");
        sb.append("<HEAD>\n");
        sb.append("<TITLE>\n");
        sb.append("</TITLE>\n");
        sb.append("</HEAD>\n");
        sb.append("<BODY>\n");
        // replaceAll takes a regular expression here, but "\r\n" has no special characters, so
        // only CRLF pairs become line breaks. For example "a\r\nb" becomes "a<br />b", while a
        // lone "\n" is left unchanged.
        body = body.replaceAll("\r\n", "<br />");
        sb.append(body + "\n");
        sb.append("</BODY>\n");
        sb.append("</HTML>\n");
        
        return sb.toString();
    }
    
    private Message getMessage(Session s, String destination) throws MessagingException
    {
        // Each call builds a new message tied to the pool's Session. The sent date is the moment
        // the message is built, not the moment it is delivered.
        Message msg = new MimeMessage(s);
        msg.setFrom(new InternetAddress(configGroup.getString("from")));
        msg.setSentDate(new Date());
        // Sets exactly one TO recipient. An invalid destination address makes InternetAddress
        // throw an AddressException, which is a MessagingException, so the caller's catch block
        // handles it.
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(destination));
        
        return msg;
    }
    
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#getName()
     */
    public String getName()
    {
        // Fixed transport name that identifies this transport type.
        return "smtp";
    }
    
    private SMTPConnectionPool getPool()
    {
        // Settings are read again on every call, so changes to the smtp group affect the next send
        // without a restart.
        String hostName = smtpGroup.getString("host");

        // The port must be configured: calling intValue() on a missing value throws a
        // NullPointerException, which the send methods' catch blocks do not handle.
        int hostPort = smtpGroup.getLong("port").intValue();
        
        Long timeout1 = smtpGroup.getLong("timeout");
        
        Long timeout2 = ConfigurationStore.getSection("transport").getGroup("general").getLong("sendtimeout");
        
        // Chooses the timeout from the two optional settings. If neither is set, the result is 10.
        // If only one is set, that one is used. If both are set, the larger one is used, so
        // timeout1=15 and timeout2=20 gives 20.
        long nTimeout = 10;
        if (timeout1 == null) {
            if (timeout2 != null) {
                nTimeout = timeout2;
            }
        } else {
            if (timeout2 == null) {
                nTimeout = timeout1;
            } else {
                nTimeout = Math.max(timeout1, timeout2);
            }
        }
        
        // Scales the chosen value by 1000 before it goes to the pool, so the default 10 becomes
        // 10000 and 20 becomes 20000.
        long timeout = 1000 * nTimeout;
        boolean authenticate = smtpGroup.getBoolean("authenabled");
        
        // When authentication is off, empty strings are passed instead of reading the username and
        // password keys, so those keys are only needed when authenabled is true.
        String username = authenticate ? smtpGroup.getString("username") : "";
        String password = authenticate ? smtpGroup.getEncrypted("password") : "";
        
        // The final false is a fixed argument to the factory, the same for every call from this
        // transport.
        return SMTPConnectionPoolFactory.getInstance().getPool(SMTP_POOL, hostName, hostPort, timeout, authenticate, username, password, false);  
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#sendAccountLockedAlert(com.dalrevel.pinsafe.server.message.AccountLockedAlert)
     */
    public boolean sendAccountLockedAlert(AccountLockedAlert message)
    {
        // Starts as false, so any MessagingException caught below leaves the method returning
        // false.
        boolean result = false;
        
        SMTPConnectionPool pool = getPool();
        
        try
        {
            // The message is created from the pool's Session, so the same pool that supplied the
            // session is later passed to sendSmtpMessage.
            Message msg = getMessage(pool.getSession(), message.getDestination());
            
            String subject = configGroup.getString("accountlockedsbj");

            // getDateInstance formats only the date, with no time of day, in the JVM's default
            // locale. A template with no "%TIME" is left unchanged.
            subject = subject.replace("%TIME", DateFormat.getDateInstance().format(message.getLockedDate()));
            
            msg.setSubject(subject);
            
            String content = configGroup.getString("accountlockedbdy");
            
            content = content.replace("%TIME", DateFormat.getDateInstance().format(message.getLockedDate()));
            
            content = replaceCommonFields(message, content);
            // This body is wrapped in HTML tags after the placeholders are filled, so the
            // CRLF-to-break conversion applies to the final text.
            content = addTags(content);

            // EntityEncodingDataSource supplies the body with content type text/html to the
            // DataHandler.
            msg.setDataHandler (new DataHandler(new EntityEncodingDataSource(content, "text/html" )));
            
            msg.setHeader("X-Mailer", "pinsafe");
            // saveChanges makes JavaMail update the message headers from the content just set, so
            // it must come after setDataHandler and setHeader and before sending.
            msg.saveChanges();
            
            result = sendSmtpMessage(pool, msg);
        }
        catch (MessagingException x)
        {
            // Only MessagingException is caught here. Runtime exceptions, such as a null value
            // passed to String.replace, still reach the caller.
            LOGGER.error("SMTP_FAILED_SENDING_ACCOUNT_LOCKED", message.getDestination(), x);
        }
        
        return result;        
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#sendCredentialsAlert(com.dalrevel.pinsafe.server.message.CredentialsAlert)
     */
    public boolean sendCredentialsAlert(CredentialsAlert message)
    {
        // Fills the username, password and PIN into the subject template, and the password and PIN
        // into the body template.
        boolean result = false;
        
        SMTPConnectionPool pool = getPool();
        
        try
        {
            Message msg = getMessage(pool.getSession(), message.getDestination());
            
            String subject = configGroup.getString("credentialssbj");
            
            // String.replace swaps every occurrence of the placeholder and throws a
            // NullPointerException if the replacement is null, so each of these getters must
            // return a non-null value.
            subject = subject.replace("%NAME", message.getUsername());
            subject = subject.replace("%PASSWORD", message.getPassword());
            subject = subject.replace("%PIN", message.getPIN());
            
            msg.setSubject(subject);
            
            String content = configGroup.getString("credentialsbdy");
            
            content = content.replace("%PASSWORD", message.getPassword());
            content = content.replace("%PIN", message.getPIN());

            // The body goes out without the HTML wrapper that addTags adds; the filled text
            // becomes the text/html content directly.
            content = replaceCommonFields(message, content);
            
            msg.setDataHandler (new DataHandler(new EntityEncodingDataSource(content, "text/html" )));
            
            msg.setHeader("X-Mailer", "pinsafe");
            msg.saveChanges();
            
            result = sendSmtpMessage(pool, msg);
        }
        catch (MessagingException x)
        {
            LOGGER.error("SMTP_FAILED_SENDING_CREDENTIALS", message.getDestination(), x);
        }
        
        return result;        
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#sendDeviceKeyAlert(com.dalrevel.pinsafe.server.message.DeviceKeyAlert)
     */
    public boolean sendDeviceKeyAlert(DeviceKeyAlert message)
    {
        // Same sequence as the other alerts, with the device key filling "%KEY" in both the
        // subject and the body.
        boolean result = false;
        
        SMTPConnectionPool pool = getPool();
        
        try
        {
            Message msg = getMessage(pool.getSession(), message.getDestination());

            String subject = configGroup.getString("devicesbj");
            
            // If the subject template has no "%KEY", it is returned unchanged and the key appears
            // only in the body.
            subject = subject.replace("%KEY", message.getKey());
            
            msg.setSubject(subject);
            
            String content = configGroup.getString("devicebdy");
            
            content = content.replace("%KEY", message.getKey());

            content = replaceCommonFields(message, content);
            
            msg.setDataHandler (new DataHandler(new EntityEncodingDataSource(content, "text/html" )));
            
            msg.setHeader("X-Mailer", "pinsafe");
            msg.saveChanges();
            
            result = sendSmtpMessage(pool, msg);
        }
        catch (MessagingException x)
        {
            LOGGER.error("SMTP_FAILED_SENDING_KEY", message.getDestination(), x);
        }
        
        return result;        
    }
    
    /**
     * Sends free text to any destination. No subject is set, and the text becomes the HTML body
     * exactly as given, with no placeholders filled in.
     */
    protected boolean sendMessageText(String destination, String text, boolean alert)
    {
        boolean result = false;
        
        SMTPConnectionPool pool = getPool();
        
        try
        {
            Message msg = getMessage(pool.getSession(), destination);
            
            // The text goes straight into the data source, so the caller must supply whatever
            // markup it needs.
            msg.setDataHandler (new DataHandler(new EntityEncodingDataSource(text, "text/html" )));
            
            msg.setHeader("X-Mailer", "pinsafe");
            msg.saveChanges();
            
            result = sendSmtpMessage(pool, msg);
        }
        catch (MessagingException x)
        {
            LOGGER.error("SMTP_FAILED_SENDING_TEXT", destination, x);
        }
        
        return result;        
    }
    
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#sendOneTimeCodesMessage(com.dalrevel.pinsafe.server.message.OneTimeCodesMessage)
     */
    public boolean sendOneTimeCodesMessage(OneTimeCodesMessage message)
    {
        // Sends a batch of one-time codes. The batch number goes into the subject and the
        // formatted codes form the body.
        boolean result = false;
        
        SMTPConnectionPool pool = getPool();
        
        try
        {
            Message msg = getMessage(pool.getSession(), message.getDestination());
            
            String subject = configGroup.getString("codessbj");

            // String.valueOf turns the number into decimal text, so message number 3 gives a
            // subject ending in "3".
            subject = subject.replace("%NUMBER", String.valueOf(message.getNumber()));
            
            msg.setSubject(subject);
            
            // The body comes entirely from getFormattedStrings. replaceCommonFields is not applied
            // here.
            String content = getFormattedStrings(message.getCodes());
            
            msg.setDataHandler (new DataHandler(new EntityEncodingDataSource(content, "text/html" )));
            
            msg.setHeader("X-Mailer", "pinsafe");
            msg.saveChanges();
            
            result = sendSmtpMessage(pool, msg);
        }
        catch (MessagingException x)
        {
            LOGGER.error("SMTP_FAILED_SENDING_OTC_MESSAGE", message.getDestination(), x);
        }
        
        return result;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#sendPinChangedAlert(com.dalrevel.pinsafe.server.message.PinChangedAlert)
     */
    public boolean sendPinChangedAlert(PinChangedAlert message)
    {
        // Reports a PIN change, with the change date filling "%TIME" in both the subject and the
        // body.
        boolean result = false;
        
        SMTPConnectionPool pool = getPool();
        
        try
        {
            Message msg = getMessage(pool.getSession(), message.getDestination());
            
            String subject = configGroup.getString("pinchangedsbj");
            // Only the date part of getChangeDate appears, formatted in the default locale, even
            // though the placeholder is called "%TIME".
            subject = subject.replace("%TIME", DateFormat.getDateInstance().format(message.getChangeDate()));
            msg.setSubject(subject);
            
            String content = configGroup.getString("pinchangedbdy");
            content = content.replace("%TIME", DateFormat.getDateInstance().format(message.getChangeDate()));

            content = replaceCommonFields(message, content);
            
            msg.setDataHandler (new DataHandler(new EntityEncodingDataSource(content, "text/html" )));
            
            msg.setHeader("X-Mailer", "pinsafe");
            msg.saveChanges();
            
            result = sendSmtpMessage(pool, msg);
        }
        catch (MessagingException x)
        {
            LOGGER.error("SMTP_FAILED_SENDING_PIN_CHANGED_ALERT", message.getDestination(), x);
        }
        
        return result;        
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#sendPinChangeRequiredAlert(com.dalrevel.pinsafe.server.message.PinChangeRequiredAlert)
     */
    public boolean sendPinChangeRequiredAlert(PinChangeRequiredAlert message)
    {
        // The subject and body templates for this alert are used without any alert-specific
        // placeholders.
        boolean result = false;
        
        SMTPConnectionPool pool = getPool();
        
        try
        {
            Message msg = getMessage(pool.getSession(), message.getDestination());
            
            // The subject template is used unchanged, with no placeholder replacement.
            msg.setSubject(configGroup.getString("pinchangerequiredsbj"));
            
            // Only the body goes through replaceCommonFields. The subject above does not.
            String content = replaceCommonFields(message, configGroup.getString("pinchangerequiredbdy"));

            msg.setDataHandler (new DataHandler(new EntityEncodingDataSource(content, "text/html" )));
            
            msg.setHeader("X-Mailer", "pinsafe");
            msg.saveChanges();
            
            result = sendSmtpMessage(pool, msg);
        }
        catch (MessagingException x)
        {
            LOGGER.error("SMTP_FAILED_SENDING_PIN_CHANGE_REQUIRED", message.getDestination(), x);
        }
        
        return result;        
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#sendPinExpiryAlert(com.dalrevel.pinsafe.server.message.PinExpiryAlert)
     */
    public boolean sendPinExpiryAlert(PinExpiryAlert message)
    {
        // Warns that the PIN will expire, with the number of days filling "%DAYS" in both the
        // subject and the body.
        boolean result = false;
        
        SMTPConnectionPool pool = getPool();
        
        try
        {
            Message msg = getMessage(pool.getSession(), message.getDestination());
            
            String subject = configGroup.getString("pinexpirysbj");
            // getExpiryDays is converted to decimal text, so 7 makes "expire in %DAYS days" read
            // "expire in 7 days".
            subject = subject.replace("%DAYS", String.valueOf(message.getExpiryDays()));

            msg.setSubject(subject);
            
            String content = configGroup.getString("pinexpirybdy");
            content = content.replace("%DAYS", String.valueOf(message.getExpiryDays()));

            content = replaceCommonFields(message, content);

            msg.setDataHandler (new DataHandler(new EntityEncodingDataSource(content, "text/html" )));
            
            msg.setHeader("X-Mailer", "pinsafe");
            msg.saveChanges();
            
            result = sendSmtpMessage(pool, msg);
        }
        catch (MessagingException x)
        {
            LOGGER.error("SMTP_FAILED_SENDING_PIN_EXPIRY_ALERT", message.getDestination(), x);
        }
        
        return result;        
    }

    
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#sendResetCodeAlert(com.dalrevel.pinsafe.server.message.ResetCodeAlert)
     */
    public boolean sendResetCodeAlert(ResetCodeAlert message)
    {
        // Sends an account reset code, which fills "%CODE" in both the subject and the body.
        boolean result = false;
        
        SMTPConnectionPool pool = getPool();
        
        try
        {
            Message msg = getMessage(pool.getSession(), message.getDestination());
            
            String subject = configGroup.getString("resetsbj");
            // With the registered subject template, which contains no "%CODE", the subject is
            // unchanged and the code appears only in the body.
            subject = subject.replace("%CODE", message.getResetCode());
            msg.setSubject(subject);
            
            String content = configGroup.getString("resetbdy");
            content = content.replace("%CODE", message.getResetCode());

            content = replaceCommonFields(message, content);

            msg.setDataHandler (new DataHandler(new EntityEncodingDataSource(content, "text/html" )));
            
            msg.setHeader("X-Mailer", "pinsafe");
            msg.saveChanges();
            
            result = sendSmtpMessage(pool, msg);
        }
        catch (MessagingException x)
        {
            LOGGER.error("SMTP_FAILED_SENDING_RESET_CODE_ALERT", message.getDestination(), x);
        }
        
        return result;        
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.PINsafeTransport#sendSecurityStringsMessage(com.dalrevel.pinsafe.server.message.SecurityStringsMessage)
     */
    public boolean sendSecurityStringsMessage(SecurityStringsMessage message)
    {
        // Works like sendOneTimeCodesMessage, but uses the stringssbj subject and the message's
        // security strings.
        boolean result = false;
        
        SMTPConnectionPool pool = getPool();
        
        try
        {
            Message msg = getMessage(pool.getSession(), message.getDestination());
            
            String subject = configGroup.getString("stringssbj");

            subject = subject.replace("%NUMBER", String.valueOf(message.getNumber()));
            
            msg.setSubject(subject);
            
            // The formatting of the strings is left entirely to getFormattedStrings. No body
            // template is read.
            String content = getFormattedStrings(message.getStrings());
            
            msg.setDataHandler (new DataHandler(new EntityEncodingDataSource(content, "text/html" )));
            
            msg.setHeader("X-Mailer", "pinsafe");
            msg.saveChanges();
            
            result = sendSmtpMessage(pool, msg);
        }
        catch (MessagingException x)
        {
            LOGGER.error("SMTP_FAILED_SENDING_SECURITY_STRINGS", message.getDestination(), x);
        }
        
        return result;
    }

    /**
     * The one point where every send method hands a built message to SmtpMailing. It passes
     * through SmtpMailing's boolean result and any MessagingException it throws.
     */
    private boolean sendSmtpMessage(SMTPConnectionPool pool, Message msg) throws MessagingException
    {
        // Uses SmtpMailing's shared instance, passing the same pool whose Session created the
        // message.
        return SmtpMailing.getInstance().sendMessage(pool, msg);
    }
}
