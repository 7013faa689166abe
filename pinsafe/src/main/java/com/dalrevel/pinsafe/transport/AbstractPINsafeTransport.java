package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.message.AccountLockedAlert;
import com.dalrevel.pinsafe.message.ContextOneTimeCodesMessage;
import com.dalrevel.pinsafe.message.ContextSecurityStringsMessage;
import com.dalrevel.pinsafe.message.CredentialsAlert;
import com.dalrevel.pinsafe.message.DeviceKeyAlert;
import com.dalrevel.pinsafe.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.message.PINsafeMessage;
import com.dalrevel.pinsafe.message.PinChangeRequiredAlert;
import com.dalrevel.pinsafe.message.PinChangedAlert;
import com.dalrevel.pinsafe.message.PinExpiryAlert;
import com.dalrevel.pinsafe.message.ResetCodeAlert;
import com.dalrevel.pinsafe.message.SecurityStringsMessage;

import java.text.DateFormat;

/**
 * <p>Base class for transports, allowing message replacement and other helpful
 * features.</p>
 */
public abstract class AbstractPINsafeTransport implements PINsafeTransport
{
  /** The placeholder %CODE */
  protected static final String CODE = "%CODE";
  /** The placeholder %CR */
  protected static final String CR = "%CR";
  /** The placeholder %DAYS */
  protected static final String DAYS = "%DAYS";
  /** The placeholder %KEY */
  protected static final String KEY = "%KEY";
  /** The placeholder %LF */
  protected static final String LF = "%LF";
  /** The placeholder %NAME */
  protected static final String NAME= "%NAME";
  /** The placeholder %NUMBER */
  protected static final String NUMBER = "%NUMBER";
  /** The placeholder %OTC */
  protected static final String OTC = "%OTC";
  /** The placeholder %PASSWORD */
  protected static final String PASSWORD = "%PASSWORD";
  /** The placeholder %PIN */
  protected static final String PIN = "%PIN";
  /** The placeholder %STRING */
  protected static final String STRING = "%STRING";
  /** The placeholder %TIME */
  protected static final String TIME = "%TIME";
  /** The configuration group of this transport */
  protected ConfigurationGroup configGroup;

  /**
   * Gets the name of this transport (e.g. "Email").
   * @return the name of this transport
   */
  public abstract String getName();

  /**
   * Looks up this transport's configuration group in the "transport" section.
   * @param configSectionName The name of the configuration group
   */
  public AbstractPINsafeTransport(final String configSectionName)
  {
    // getName() is called here, before the subclass constructor body runs, so it must not depend
    // on subclass instance fields.
    configGroup = ConfigurationStore.getSection("transport").getGroup(configSectionName);
    configGroup.setTranslationName(getName());
    configGroup.setGenerated(true);
  }
  
  /**
   * Registers extra configuration parameters.
   */
  protected final void registerConfig()
  {
    // These are the default templates for the keys the send methods read. Each type placeholder is
    // filled by its matching method, and %NAME, %CR and %LF are filled by replaceCommonFields.
    configGroup.registerString("credentialsmsg", "Your new PINsafe credentials are:%CR%LFUsername: %NAME%CR%LFPassword: %PASSWORD%CR%LFPIN: %PIN");
    configGroup.registerString("codesheader", "PINsafe One Time Code Message %NUMBER%CR%LF%OTC");
    configGroup.registerString("stringsheader", "PINsafe Security String Message %NUMBER%CR%LF%STRING");
    configGroup.registerString("pinexpirymsg", "Your PIN is set to expire in %DAYS days. If you do not change your PIN before it expires you will no longer be permitted to log in.");
    configGroup.registerString("pinchangerequiredmsg", "You are now required to change your PIN. If you do not change your PIN at this time you will not be permitted to log in on subsequent attempts.");
    configGroup.registerString("pinchangedmsg", "Your PINsafe PIN was changed at %TIME. If you did not perform this change please contact your system administrator immediately.");
    configGroup.registerString("accountlockedmsg", "Your PINsafe account has been locked. Please contact your system administrator for assistance.");
    configGroup.registerString("resetmsg", "PINsafe account reset code: %CODE");
    configGroup.registerString("devicemsg", "A new PositiveID device has been allocated for you, registration key: %KEY");
  }

  /**
   * Replace common fields:
   * %NAME, %CR, %LF
   * @param message the message to replace the common fields on
   * @param msgString the message
   * @return the message with fields replaced
   */
  protected String replaceCommonFields(PINsafeMessage message, String msgString)
  {
    // Runs after the type-specific replacements, so a placeholder inside an inserted value, such
    // as a password containing %CR, is replaced too. Example: "User: %NAME%CR%LF" with user bob
    // gives "User: bob\r\n". A null username throws NullPointerException.
    return msgString.replace(NAME, message.getUsername()).
             replace(CR, "\r").
             replace(LF, "\n");
  }

  /**
   * Forms an Account Locked Alert message, replacing common and alert fields
   * @param alert the alert to forward
   * @return true if processed
   */
  protected boolean sendAccountLockedAlert(final AccountLockedAlert alert)
  {
    // The default accountlockedmsg has no %TIME, so this only affects configured text that adds
    // it. getDateInstance formats the date alone, in the default locale.
    String msg = configGroup.getString("accountlockedmsg").replace(TIME, DateFormat.getDateInstance().format(alert.getLockedDate()));

    return sendMessage(alert, msg, true);
  }

  /**
   * Forms a One Time Codes Message message, replacing common and other fields
   * @param message the Context One Time Codes Message to forward
   * @return true if processed
   */
  protected boolean sendContextOneTimeCodesMessage(final ContextOneTimeCodesMessage message)
  {
    // Context messages use no configured template: the text is the context string, then CRLF, then
    // the codes. Common fields are still replaced in the result.
    StringBuffer sb = new StringBuffer(message.getContextString()).append("\r\n").
    append(message.getFormattedCodes());

    return sendMessage(message, sb.toString(), false);
  }

  /**
   * Forms a Security Strings Message message, replacing common and other fields
   * @param message the Context Security Strings Message to forward
   * @return true if processed
   */
  protected boolean sendContextSecurityStringsMessage(final ContextSecurityStringsMessage message)
  {
    StringBuffer sb = new StringBuffer(message.getContextString()).
    append("\r\n").
    append(message.getFormattedStrings());

    return sendMessage(message, sb.toString(), false);
  }

  /**
   * Forms a Credentials Alert message, replacing common and alert fields
   * @param alert the alert to forward
   * @return true if processed
   */
  protected boolean sendCredentialsAlert(final CredentialsAlert alert)
  {
    // PASSWORD is replaced before PIN, so a password that contains %PIN also receives the PIN.
    String msg = configGroup.getString("credentialsmsg").replace(PASSWORD, alert.getPassword()).
    replace(PIN, alert.getPIN());

    return sendMessage(alert, msg, true);
  }

  /**
  * Forms a new Key Alert message, replacing common and alert fields
  * @param alert the alert to forward
  * @return true if processed
  */
  protected boolean sendDeviceKeyAlert(final DeviceKeyAlert alert)
  {
    String msg = configGroup.getString("devicemsg").replace(KEY, alert.getKey());

    return sendMessage(alert, msg, true);
  }

  /**
   * Send a message and call the relevant message handling message.
   * @param message The message to send.
   * @return <code>true</code> if the message has been processed.
   */
  @SuppressWarnings(value = "unchecked")
  public final boolean sendMessage(final PINsafeMessage message)
  {
    boolean result = false;
    // Dispatch compares exact classes, so a subclass of a listed type, or any unlisted type, falls
    // through and returns false. A null message throws NullPointerException.
    Class msgClass = message.getClass();

    if(msgClass == CredentialsAlert.class)
    {
      result = sendCredentialsAlert((CredentialsAlert) message);
    }
    else if(msgClass == ContextSecurityStringsMessage.class)
    {
      result = sendContextSecurityStringsMessage((ContextSecurityStringsMessage) message);
    }
    else if(msgClass == ContextOneTimeCodesMessage.class)
    {
      result = sendContextOneTimeCodesMessage((ContextOneTimeCodesMessage) message);
    }
    else if(msgClass == OneTimeCodesMessage.class)
    {
      result = sendOneTimeCodesMessage((OneTimeCodesMessage) message);
    }
    else if(msgClass == SecurityStringsMessage.class)
    {
      result = sendSecurityStringsMessage((SecurityStringsMessage) message);
    }
    else if(msgClass == PinExpiryAlert.class)
    {
      result = sendPinExpiryAlert((PinExpiryAlert) message);
    }
    else if(msgClass == PinChangeRequiredAlert.class)
    {
      result = sendPinChangeRequiredAlert((PinChangeRequiredAlert) message);
    }
    else if(msgClass == PinChangedAlert.class)
    {
      result = sendPinChangedAlert((PinChangedAlert) message);
    }
    else if(msgClass == AccountLockedAlert.class)
    {
      result = sendAccountLockedAlert((AccountLockedAlert) message);
    }
    else if(msgClass == ResetCodeAlert.class)
    {
      result = sendResetCodeAlert((ResetCodeAlert) message);
    }
    else if(msgClass == DeviceKeyAlert.class)
    {
      result = sendDeviceKeyAlert((DeviceKeyAlert) message);
    }
    return result;
  }

    /**
     * Replace the common fields and call the implementing class' sendMessageText() method.
     * @param message The message that was created.
     * @param msgText The message text.
     * @param alert <code>true</code> if the message is an alert message.
     * @return <code>true</code> if the message was sent successfully.
     */
  protected boolean sendMessage(final PINsafeMessage message, String msgText, final boolean alert)
  {
    // Common fields are replaced last, after each method's own placeholders.
    msgText = replaceCommonFields(message, msgText);
    // Callers pass true for alerts and false for code and string messages.
    return sendMessageText(message.getDestination(), msgText, alert);
  }

    /**
     * Send the messageText via the transport implementation.
     * @param destination The destination of the message.
     * @param messageText The content of the message.
     * @param isAlert <code>true</code> if the message is an alert message.
     * @return <code>true</code> if the message was processed by the implemented transport.
     */
    protected abstract boolean sendMessageText(String destination, String messageText,
        boolean isAlert);


    /**
     * Forms an OTC message, replacing common and other fields
     * @param message the OTC message to forward
     * @return true if processed
     */
  protected boolean sendOneTimeCodesMessage(final OneTimeCodesMessage message)
  {
    // %NUMBER gets the message number as decimal text, so 3 gives "PINsafe One Time Code Message
    // 3" with the default template. %OTC gets the formatted code list.
    String msg = configGroup.getString("codesheader").replace(NUMBER, String.valueOf(message.getNumber())).replace(OTC, message.getFormattedCodes());

    return sendMessage(message, msg, false);
  }

  /**
   * Forms a PIN change alert, replacing common and other fields
   * @param alert the alert to format and forward
   * @return true if processed
   */
  protected boolean sendPinChangedAlert(final PinChangedAlert alert)
  {
    // %TIME is filled with the date only, from getDateInstance in the default locale, with no time
    // of day.
    String msg = configGroup.getString("pinchangedmsg").replace(TIME, DateFormat.getDateInstance().format(alert.getChangeDate()));

    return sendMessage(alert, msg, true);
  }

  /**
   * Forms a PIN change request alert, replacing common and other fields
   * @param alert the alert to format and forward
   * @return true if processed
   */
  protected boolean sendPinChangeRequiredAlert(final PinChangeRequiredAlert alert)
  {
    // Only the common fields are replaced in this template.
    String msg = configGroup.getString("pinchangerequiredmsg");

    return sendMessage(alert, msg, true);
  }

  /**
   * Forms a PIN expiry alert, replacing common and other fields
   * @param alert the alert to process
   * @return true if processed
   */
  protected boolean sendPinExpiryAlert(final PinExpiryAlert alert)
  {
    // %DAYS gets the count as text, so 7 gives "expire in 7 days".
    String msg = configGroup.getString("pinexpirymsg").replace(DAYS, String.valueOf(alert.getExpiryDays()));

    return sendMessage(alert, msg, true);
  }

  /**
   * Forms a reset code alert, replacing common and other fields
   * @param alert the alert to process
   * @return true if processed
   */
  protected boolean sendResetCodeAlert(final ResetCodeAlert alert)
  {
    String msg = configGroup.getString("resetmsg").replace(CODE, alert.getResetCode());

    return sendMessage(alert, msg, true);
  }

  /**
   * Forms a Security Strings message, replacing common and other fields
   * @param message the Strings message to process
   * @return true if processed
   */
  protected boolean sendSecurityStringsMessage(final SecurityStringsMessage message)
  {
    // This uses the same layout as the code message, with %STRING taking the formatted strings.
    String msg = configGroup.getString("stringsheader").replace(NUMBER, String.valueOf(message.getNumber())).replace(STRING, message.getFormattedStrings());

    return sendMessage(message, msg, false);
  }
}
