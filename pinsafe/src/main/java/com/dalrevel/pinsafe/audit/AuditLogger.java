package com.dalrevel.pinsafe.audit;

import com.sun.mail.smtp.SMTPTransport;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Audit logger - will log to file or e-mail audit information
 *
 */
public class AuditLogger implements ConfigurationListener
{
  private static PINsafeLogger logger = PINsafeLogger.getLogger(AuditLogger.class);

  /**
   * Whether auditing is active
   */
  private boolean auditActive = false;

  /** Mail fields for sending audits */
  private AuditMailer createMailer = new AuditMailer();
  private AuditMailer deleteMailer = new AuditMailer();

  /** Mail server to use */
  private boolean mailNeedsAuth;
  private String mailPassword;
  private String mailServer;
  private String mailServerPort;
  private String mailUser;

  // Singleton pattern
  public static AuditLogger getInstance()
  {
    // The holder class is initialised on the first call here, so the instance is built lazily, and
    // the JVM makes that initialisation thread-safe.
    return Singleton.instance;
  }

  /**
   * Constructor
   */
  private AuditLogger()
  {
    ConfigurationGroup smtpLoggingGroup = ConfigurationStore.getSection("logging").getGroup("smtp");
    smtpLoggingGroup.addListener(this);

    // The logger also listens to the server SMTP group, so a change to the host, port or
    // credentials reloads the cached mail settings.
    ConfigurationStore.getSection("server").getGroup("smtp").addListener(this);

    //Set defaults
    smtpLoggingGroup.registerBoolean("sendaudit", false);
    // An empty recipient list by default keeps auditing off, because reloadConfiguration needs a
    // non-empty "toaudit".
    smtpLoggingGroup.registerString("toaudit", "");
  
    smtpLoggingGroup.registerString("subjectcreate", "PINsafe Account Created");
    smtpLoggingGroup.registerString("messagecreate", LanguageStore.getPhrase("AUDIT_CREATE_USER_PINSAFE_DATA"));
    
    smtpLoggingGroup.registerString("subjectdelete", "PINsafe Account Deleted");
    smtpLoggingGroup.registerString("messagedelete", LanguageStore.getPhrase("AUDIT_DELETE_USER_PINSAFE_DATA"));

    // The defaults must be registered before this call, which reads them. The argument is ignored
    // and both groups are read again.
    reloadConfiguration(smtpLoggingGroup);
  }

  /**
   * Audits a user creation - sends an audit e-mail if auditing is active, otherwise writes to the log
   * @param username the user whose data to audit
   * @param deviceType the transport to put in the message
   */
  public void auditCreate(String username, String deviceType)
  {
    if(auditActive)
    {
      // The body template is read on every call, but the subject, sender and recipients are cached
      // at reload.
      String messageBody = ConfigurationStore.getSection("logging").getGroup("smtp").getString("messagecreate");

      // Do some manipulation to process the place holders.
      messageBody = messageBody.replace("$username", username);
      messageBody = messageBody.replace("$transport", deviceType);
      // '~' in the configured text becomes a line break. For example, "User $username~Via
      // $transport" gives two lines. A null username or deviceType makes replace throw
      // NullPointerException.
      messageBody = messageBody.replace('~', '\n');

      try
      {
        createMailer.sendMail(messageBody);
        // Also record the sent audit in the log.
        logger.info("LOG_CREATE_USER_AUDIT", username, createMailer.getTo());
      }
      catch (MessagingException ex)
      {
        // A send failure is only logged, so the audited operation still completes.
        logger.error(ex);
      }
    }
    else
      logger.info("LOG_CREATE_USER_PINSAFE_DATA", username);
  }

  
  /**
   * Audits a user deletion - sends an audit e-mail if auditing is active, otherwise writes to the log
   * @param username the user whose data to audit
   * @param deviceType the transport to put in the message
   */
  public void auditDelete(String username, String deviceType)
  {
    if(auditActive)
    {
      String messageBody = ConfigurationStore.getSection("logging").getGroup("smtp").getString("messagedelete");
      //Do some manipulation to process the place holders.
      messageBody = messageBody.replace("$username", username);
      messageBody = messageBody.replace("$transport", deviceType);
      messageBody = messageBody.replace('~', '\n');

      try
      {
        deleteMailer.sendMail(messageBody);
        // Also record the sent audit in the log.
        logger.info("LOG_DELETE_USER_AUDIT", username, deleteMailer.getTo());
      }
      catch(MessagingException ex)
      {
        logger.error(ex);
      }
    }
    else
      logger.info("LOG_DELETE_USER_PINSAFE_DATA", username);
  }

  /**
   * Common mail assets used for sending e-mails
   */
  private class AuditMailer
  {
    /**
      * Who to send it from
      */
    private String from;

    /**
     * Who to send to
     */
    private String to;

    /**
     * What the subject should be
     */
    private String subject;

    public String getFrom()
    {
      return from;
    }

    /**
     * Gets the subject for the e-mail
     * @return the subject for the e-mail
     */
    public String getSubject()
    {
      return subject;
    }

    /**
     * Return who's it sent to
     * @return who's it sent to
     */
    public String getTo()
    {
      return to;
    }

    /**
     * Sends the e-mail message
     * @param messageText the message text to send
     * @throws MessagingException
     */
    public void sendMail(String messageText) throws MessagingException
    {
      // Get the session to connect with
      Session session = getSession();
      // Setup the basics of the message
      Message message = new MimeMessage(session);
      message.setFrom(new InternetAddress(from));
      // Deal with the multiple addresses
      String[] tmpAddy = to.split(";|,");
      InternetAddress[] addresses = new InternetAddress[tmpAddy.length];
      for (int i = 0; i < tmpAddy.length; i++)
      {
        addresses[i] = new InternetAddress(tmpAddy[i]);
      }
      message.setRecipients(Message.RecipientType.TO, addresses);
      message.setSubject(subject);
      message.setText(messageText);
      // Save
      message.saveChanges();
      // Connect and send
      SMTPTransport t = (SMTPTransport) session.getTransport("smtp");
      if(mailNeedsAuth)
      {
        // The port string comes from a long, so it parses as a number.
        t.connect(mailServer, Integer.valueOf(mailServerPort), mailUser, mailPassword);
      }
      else
      {
        // The host and port come from the session properties set in getSession.
        t.connect();
      }

      t.sendMessage(message, message.getAllRecipients());
    }

    /**
     * Sets who's the from field for the audit e-mail.
     * @param from who's the from field for the audit e-mail.
     */
    public void setFrom(String from)
    {
      this.from = from;
    }

    /**
     * Sets the subject of the e-mail to send
     * @param subject of the e-mail to send
     */
    public void setSubject(String subject)
    {
      this.subject = subject;
    }

    /**
     * Sets who's it's sent to
     * @param to who's it's sent to
     */
    public void setTo(String to)
    {
      this.to = to;
    }
  }

  /**
   * Closes the logger. Do nothing at the moment.
   */
  public void close()
  {
    // Do nothing at the moment.
  }

  /**
   * Gets the mail session.
   * @return the mail session.
   */
  private Session getSession()
  {
    Properties props = new Properties();
    props.put("mail.smtp.host", mailServer);
    props.put("mail.smtp.port", mailServerPort);
    // Timeouts are in milliseconds, so 10000 means a stalled server holds each connect or read for
    // at most 10 seconds.
    props.put("mail.smtp.connectiontimeout", "10000");
    props.put("mail.smtp.timeout", "10000");
    if(mailNeedsAuth)
    {
      props.put("mail.smtp.auth","true");
    }

    // Get an instance of the connection
    return Session.getInstance(props);
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.config.ConfigurationListener#reloadConfiguration(com.dalrevel.pinsafe.config.ConfigurationGroup)
   */
  public String reloadConfiguration(ConfigurationGroup group)
  {
    // Get the SMTP configuration used for logging
    ConfigurationGroup smtpServerGroup = ConfigurationStore.getSection("server").getGroup("smtp");
    ConfigurationGroup smtpLoggingGroup = ConfigurationStore.getSection("logging").getGroup("smtp");
    String to = smtpLoggingGroup.getString("toaudit");

    mailServer = smtpServerGroup.getString("host");
    // The port is kept as a string because both Properties and Integer.valueOf take it in that
    // form.
    mailServerPort = String.valueOf(smtpServerGroup.getLong("port"));
    mailNeedsAuth = smtpServerGroup.getBoolean("authenabled");
    mailUser = smtpServerGroup.getString("username");
    mailPassword = smtpServerGroup.getSecret("password");

    // Auditing needs both the flag and at least one recipient. When it is off, the mailers keep
    // their old values but are not used.
    if (smtpLoggingGroup.getBoolean("sendaudit") && to.length() > 0)
    {
      auditActive = true;
      String from = smtpLoggingGroup.getString("from");

      createMailer.setFrom(from);
      createMailer.setTo(to);
      createMailer.setSubject(smtpLoggingGroup.getString("subjectcreate"));

      deleteMailer.setFrom(from);
      deleteMailer.setTo(to);
      deleteMailer.setSubject(smtpLoggingGroup.getString("subjectdelete"));
    }
    else
      auditActive = false;

    return null;
  }

  // Singleton pattern
  private static class Singleton
  {
    private static AuditLogger instance = new AuditLogger();
  }
}
