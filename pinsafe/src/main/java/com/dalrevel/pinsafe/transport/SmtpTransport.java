/*
 * Sends each kind of account alert and code message as a plain-text email over SMTP using
 * JavaMail. The constructor registers per-instance defaults for the sender address and for a
 * subject and body template for each alert kind. Each send method fills its templates by replacing
 * %-placeholders with values taken from the message object. It then builds a fresh Session from
 * the shared server-wide smtp settings, starts a one-recipient MimeMessage through getMessage,
 * calls saveChanges, and passes both to sendSmtpMessage, which connects, sends and closes. A send
 * either returns true once the server has taken the message or throws; JavaMail failures reach the
 * caller as exceptions, not as false.
 */
package com.dalrevel.pinsafe.transport;

import com.sun.mail.smtp.SMTPTransport;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.AccountLockedAlert;
import com.dalrevel.pinsafe.message.CredentialsAlert;
import com.dalrevel.pinsafe.message.DeviceKeyAlert;
import com.dalrevel.pinsafe.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.message.PinChangeRequiredAlert;
import com.dalrevel.pinsafe.message.PinChangedAlert;
import com.dalrevel.pinsafe.message.PinExpiryAlert;
import com.dalrevel.pinsafe.message.ResetCodeAlert;
import com.dalrevel.pinsafe.message.SecurityStringsMessage;

import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SmtpTransport extends PinsafeTransport {

  /**
   * The swivel logger
   */
  private static final PINsafeLogger logger = PINsafeLogger
      .getLogger(SmtpTransport.class);

  /**
   * SMTP configuration group
   */
  private static ConfigurationGroup smtpGroup = ConfigurationStore.getSection(
      "server").getGroup("smtp");

  /**
   * Registers defaults in this instance's own configGroup, inherited from the superclass. The mail
   * server host, port and credentials are not kept here: they are read from the static smtpGroup,
   * so every instance uses the same server. Placeholders such as %NAME or %DAYS in these templates
   * are resolved only by the matching send method below.
   */
  public SmtpTransport(String instance) {
    super(instance);
    logger.debugEntering();
    configGroup.registerString("from", "administrator@localhost");
    configGroup
        .registerString("credentialssbj", "PINsafe Account Details");
    configGroup
        .registerString(
            "credentialsbdy",
            "A new account has been created for you, Username %NAME, Password: %PASSWORD, PIN: %PIN.");
    configGroup.registerString("codessbj", "PINsafe One Time Code Message %NUMBER");
    configGroup.registerString("stringssbj", "PINsafe Security String Message %NUMBER");
    configGroup.registerString("pinexpirysbj", "PINsafe PIN Expiry Warning");
    configGroup
        .registerString(
            "pinexpirybdy",
            "Your PIN is set to expire in %DAYS days. If you do not change your PIN before it expires you will no longer be permitted to log in.");
    configGroup.registerString("pinchangerequiredsbj",
        "PINsafe PIN Change Required");
    configGroup
        .registerString(
            "pinchangerequiredbdy",
            "You are now required to change you PIN. If you do not change your PIN at this time you will not be permitted to log in on subsequent attempts.");
    configGroup.registerString("pinchangedsbj", "PINsafe PIN Changed");
    configGroup
        .registerString(
            "pinchangedbdy",
            "Your PINsafe PIN was changed at %TIME. If you did not perform this change please contact your system adminstrator immediately.");
    configGroup.registerString("accountlockedsbj", "PINsafe Account Locked");
    configGroup
        .registerString(
            "accountlockedbdy",
            "You PINsafe account has been locked. Please contact your system administrator for assistance.");
    configGroup.registerString("resetsbj", "PINsafe Account Reset Code");
    configGroup.registerString("resetbdy", "Reset code for your account: %CODE");
    configGroup.registerString("devicesbj", "PositiveID Device Registration");
    configGroup.registerString("devicebdy",
        "A new PositiveID device has been allocated for you, registration key: %KEY");
    logger.debugLeaving();
  }

  /**
   * Fills in only the envelope: the configured from address, the current time as the sent date,
   * and a single TO recipient. Subject and body are left to the caller. An address string that
   * InternetAddress cannot parse raises AddressException, which is a MessagingException, before
   * anything is sent.
   */
  private Message getMessage(Session session, String destination)
      throws MessagingException {
    logger.debugEntering(session);
    Message ret = new MimeMessage(session);
    ret.setFrom(new InternetAddress(configGroup.getString("from")));
    ret.setSentDate(new Date());
    ret.setRecipient(Message.RecipientType.TO, new InternetAddress(destination));
    logger.debugLeaving(ret);
    return ret;
  }

  @Override
  public String getName() {
    logger.debugEntering();
    String ret = "smtp";
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Get mail session
   * 
   * @return Session
   */
  private Session getSession() {
    logger.debugEntering();
    // Builds a new Session on every call, so the smtp settings are read again for each send.
    Properties props = new Properties();
    props.put("mail.smtp.host", smtpGroup.getString("host"));
    // The port is stored as a Long, but JavaMail properties are strings, so 25 becomes "25" here.
    props.put("mail.smtp.port", String.valueOf(smtpGroup.getLong("port")));
    // Connection and read timeouts are both 10000 ms, so an unreachable or stalled server makes
    // the send fail instead of blocking the calling thread indefinitely.
    props.put("mail.smtp.connectiontimeout", "10000");
    props.put("mail.smtp.timeout", "10000");
    // mail.smtp.auth only tells JavaMail to attempt AUTH. The username and password are supplied
    // at connect time in sendSmtpMessage.
    if (smtpGroup.getBoolean("authenabled")) {
      props.put("mail.smtp.auth", "true");
    }
    // getInstance, unlike getDefaultInstance, returns an independent session built from exactly
    // these properties rather than a JVM-wide shared one.
    Session ret = Session.getInstance(props);
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Override superclass method for account locked alert
   * 
   * @param message
   *          AccountLockedAlert
   * @return Boolean
   */
  @Override
  protected boolean sendAccountLockedAlert(final AccountLockedAlert message)
      throws Exception {
    boolean ret = false;
    logger.debugEntering(message);
    Session session = getSession();
    Message msg = getMessage(session, message.getDestination());
    // %TIME is formatted as a date without time of day, in the default locale. The default subject
    // and body for this alert contain no %TIME, so these replaces leave them unchanged unless the
    // placeholder is configured in.
    msg.setSubject(configGroup.getString("accountlockedsbj").replace("%TIME",
        DateFormat.getDateInstance().format(message.getLockedDate())));
    msg.setText(configGroup.getString("accountlockedbdy").replace("%TIME",
        DateFormat.getDateInstance().format(message.getLockedDate())));
    // saveChanges updates the MIME headers from the subject and text just set, so it must come
    // after them and before the send. Every send method follows this same order.
    msg.saveChanges();
    ret = sendSmtpMessage(session, msg);
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Override superclass method for credentials alert
   * 
   * @param message
   *          CredentialsAlert
   * @return Boolean
   */
  @Override
  protected boolean sendCredentialsAlert(final CredentialsAlert message)
      throws MessagingException {
    boolean ret = false;
    logger.debugEntering(message);
    Session session = getSession();
    Message msg = getMessage(session, message.getDestination());
    // The replaces run one after another on the growing string, so placeholder text inside a
    // substituted username would itself be replaced by the next step. String.replace throws
    // NullPointerException for a null replacement, so a null username, password or PIN stops the
    // send before any connection is made.
    msg.setSubject(configGroup.getString("credentialssbj")
        .replace("%NAME", message.getUsername())
        .replace("%PASSWORD", message.getPassword())
        .replace("%PIN", message.getPIN()));
    msg.setText(configGroup.getString("credentialsbdy")
        .replace("%NAME", message.getUsername())
        .replace("%PASSWORD", message.getPassword())
        .replace("%PIN", message.getPIN()));
    msg.saveChanges();
    ret = sendSmtpMessage(session, msg);
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Override superclass method for device key alert
   * 
   * @param message
   *          DeviceKeyAlert
   * @return Boolean
   */
  @Override
  protected boolean sendDeviceKeyAlert(final DeviceKeyAlert message)
      throws Exception {
    boolean ret = false;
    logger.debugEntering(message);
    Session session = getSession();
    Message msg = getMessage(session, message.getDestination());
    // %KEY is substituted into both templates. With the defaults only the body has it, so key
    // ABC123 gives a body ending "registration key: ABC123".
    msg.setSubject(configGroup.getString("devicesbj").replace("%KEY",
        message.getKey()));
    msg.setText(configGroup.getString("devicebdy").replace("%KEY",
        message.getKey()));
    msg.saveChanges();
    ret = sendSmtpMessage(session, msg);
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Override superclass method for message text
   * 
   * @param destination
   *          String
   * @param message
   *          String
   * @param firetrustmobileMessage
   *          Boolean
   * @return Boolean
   */
  @Override
  protected boolean sendMessageText(String destination, String message,
      boolean firetrustmobileMessage) throws MessagingException {
    // Sends the caller's text as the whole body with no subject. The firetrustmobileMessage flag
    // is only logged and does not change the email.
    boolean ret = false;
    logger.debugEntering(destination, message,
        Boolean.valueOf(firetrustmobileMessage));
    Session session = getSession();
    Message msg = getMessage(session, destination);
    msg.setText(message);
    msg.saveChanges();
    ret = sendSmtpMessage(session, msg);
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Override superclass method for one time codes message
   * 
   * @param message
   *          OneTimeCodesMessage
   * @return Boolean
   */
  @Override
  protected boolean sendOneTimeCodesMessage(final OneTimeCodesMessage message)
      throws MessagingException {
    boolean ret = false;
    logger.debugEntering(message);
    Session session = getSession();
    Message msg = getMessage(session, message.getDestination());
    // %NUMBER receives the message number, so 3 gives "... Code Message 3". The body is the
    // message's own formatted code list, not a configured template.
    msg.setSubject(configGroup.getString("codessbj").replace("%NUMBER",
        String.valueOf(message.getNumber())));
    msg.setText(message.getFormattedCodes());
    msg.saveChanges();
    ret = sendSmtpMessage(session, msg);
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Override superclass method for pin changed alert
   * 
   * @param message
   *          PinChangedAlert
   * @return Boolean
   */
  @Override
  protected boolean sendPinChangedAlert(final PinChangedAlert message)
      throws Exception {
    boolean ret = false;
    logger.debugEntering(message);
    Session session = getSession();
    Message msg = getMessage(session, message.getDestination());
    // Unlike the locked-account default, the default pin-changed body does contain %TIME, so the
    // change date appears there as a date only.
    msg.setSubject(configGroup.getString("pinchangedsbj").replace("%TIME",
        DateFormat.getDateInstance().format(message.getChangeDate())));
    msg.setText(configGroup.getString("pinchangedbdy").replace("%TIME",
        DateFormat.getDateInstance().format(message.getChangeDate())));
    msg.saveChanges();
    ret = sendSmtpMessage(session, msg);
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Override superclass method for pin change required alert
   * 
   * @param message
   *          PinChangeRequiredAlert
   */
  @Override
  protected boolean sendPinChangeRequiredAlert(PinChangeRequiredAlert message)
      throws Exception {
    boolean ret = false;
    logger.debugEntering(message);
    Session session = getSession();
    Message msg = getMessage(session, message.getDestination());
    // Neither template is scanned for placeholders; subject and body go out exactly as configured.
    msg.setSubject(configGroup.getString("pinchangerequiredsbj"));
    msg.setText(configGroup.getString("pinchangerequiredbdy"));
    msg.saveChanges();
    ret = sendSmtpMessage(session, msg);
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Override superclass method for pin expiry alert
   * 
   * @param message
   *          PinExpiryAlert
   * @return Boolean
   */
  @Override
  protected boolean sendPinExpiryAlert(final PinExpiryAlert message)
      throws Exception {
    boolean ret = false;
    logger.debugEntering(message);
    Session session = getSession();
    Message msg = getMessage(session, message.getDestination());
    // %DAYS becomes the decimal expiry count, so 7 gives "set to expire in 7 days".
    msg.setSubject(configGroup.getString("pinexpirysbj").replace("%DAYS",
        String.valueOf(message.getExpiryDays())));
    msg.setText(configGroup.getString("pinexpirybdy").replace("%DAYS",
        String.valueOf(message.getExpiryDays())));
    msg.saveChanges();
    ret = sendSmtpMessage(session, msg);
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Override superclass method for reset code alert
   * 
   * @param message
   *          ResetCodeAlert
   * @return Boolean
   */
  @Override
  protected boolean sendResetCodeAlert(final ResetCodeAlert message)
      throws Exception {
    boolean ret = false;
    logger.debugEntering(message);
    Session session = getSession();
    Message msg = getMessage(session, message.getDestination());
    // The reset code replaces %CODE in either template. By default only the body carries it.
    msg.setSubject(configGroup.getString("resetsbj").replace("%CODE",
        message.getResetCode()));
    msg.setText(configGroup.getString("resetbdy").replace("%CODE",
        message.getResetCode()));
    msg.saveChanges();
    ret = sendSmtpMessage(session, msg);
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Override superclass method for security strings message
   * 
   * @param message
   *          SecurityStringsMessage
   * @return Boolean
   */
  @Override
  protected boolean sendSecurityStringsMessage(final SecurityStringsMessage message)
      throws MessagingException {
    boolean ret = false;
    logger.debugEntering(message);
    Session session = getSession();
    Message msg = getMessage(session, message.getDestination());
    msg.setSubject(configGroup.getString("stringssbj").replace("%NUMBER",
        String.valueOf(message.getNumber())));
    // As with one-time codes, the body is the message's preformatted list and only the subject
    // comes from configuration.
    msg.setText(message.getFormattedStrings());
    msg.saveChanges();
    ret = sendSmtpMessage(session, msg);
    logger.debugLeaving(ret);
    return ret;
  }

  /**
   * Connect to the SMTP server and send the message
   * 
   * @param session
   *          Session
   * @param message
   *          Message
   * @return Boolean
   */
  private boolean sendSmtpMessage(Session session, Message message)
      throws MessagingException {
    boolean ret = false;
    logger.debugEntering(session, message);

    // The cast requires the session's "smtp" provider to be the com.sun.mail SMTPTransport; any
    // other class would fail with ClassCastException.
    SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
    int port = smtpGroup.getLong("port").intValue();

    try {
      // With authentication on, host, port and credentials are passed explicitly. Without it,
      // connect() takes host and port from the session properties set in getSession.
      if (smtpGroup.getBoolean("authenabled")) {
        transport.connect(smtpGroup.getString("host"), port,
            smtpGroup.getString("username"), smtpGroup.getSecret("password"));
      } else {
        transport.connect();
      }
      // getAllRecipients here returns the single TO address set by getMessage.
      transport.sendMessage(message, message.getAllRecipients());
      ret = true;
    } finally {
      // close runs whether connect or send succeeded or threw, and an exception from either still
      // propagates after the connection is released.
      transport.close();
    }

    logger.debugLeaving(ret);
    return ret;
  }
}
