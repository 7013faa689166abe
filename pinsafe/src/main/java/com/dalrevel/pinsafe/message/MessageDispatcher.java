/*
 * Turns account events into alert messages and hands them to PinsafeTransportManager.
 * registerConfiguration must run first: it fills the four static configuration groups and
 * registers defaults, and most send methods read those groups, so calling one earlier dereferences
 * a null field. Alerts go through queueMessage, which takes the transport name from element a of
 * the user's alert tuple and the destination address from element b, and skips the send when there
 * is no tuple. Credential, reset-code and security-string sends also change user or session state
 * before anything is queued.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.config.Config;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.session.LocalSession;
import com.dalrevel.pinsafe.session.SessionQueue;
import com.dalrevel.pinsafe.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.Tuple;
import com.dalrevel.pinsafe.utility.Utility;

import java.util.Date;

public class MessageDispatcher
{
    /*****************************************************************************
     * Logger
     ****************************************************************************/
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(MessageDispatcher.class);

    /*****************************************************************************
     * Member Variables
     ****************************************************************************/
    private static ConfigurationGroup alertsGroup;
    /**
     * Read by setAndSendCredentials for enforcepassword and passwordmask. Only passwordmask gets a
     * default in registerConfiguration.
     */
    private static ConfigurationGroup passwordGroup;
    /**
     * None of the keys read from this group (pinsize, maxrepeats, patternsok, changeaftercreate,
     * otclength) get a default in registerConfiguration.
     */
    private static ConfigurationGroup pinGroup;
    /**
     * Of the three booleans registered on this group, only ondemand is read in this class.
     */
    private static ConfigurationGroup dualChannelGroup;

    /*****************************************************************************
     * Member Functions
     ****************************************************************************/
    private static boolean queueMessage(Message message, PINsafeUser user)
    {
        // A null alert tuple from the user is logged as a warning with the username and reported
        // as false. Callers that ignore the result simply send nothing.
        if (queueMessage(message, user.getAlert()) == false)
        {
            logger.warn("LOG_NO_ALERT_TRANSPORT", user.getUsername());
            return false;
        }
        else
        {
            return true;
        }
    }
    
    private static boolean queueMessage(Message message, Tuple alertTransport)
    {
        boolean success = false;

        // Without this check, a user with no alert transport would fail on the casts below. Here
        // the method just returns false and nothing is queued.
        if (alertTransport != null)
        {
            // The destination is set before queuing, which lets the alert constructors start with
            // an empty destination.
            message.setDestination((String) alertTransport.b());
            PinsafeTransportManager.queueMessage((String) alertTransport.a(), message);
            success = true;
        }
        
        return success;
    }

    /*****************************************************************************
     * Configuration
     ****************************************************************************/
    
    public static void registerConfiguration()
    {
        logger.debugEntering();
        
        // The groups are cached in static fields that the send methods share. Running this again
        // rebinds them and registers the defaults again.
        dualChannelGroup = ConfigurationStore.getSection("server").getGroup("dualchannel");
        dualChannelGroup.registerBoolean("ondemand", false);
        dualChannelGroup.registerBoolean("allowusername", true);
        dualChannelGroup.registerBoolean("dcimage", true);

        ConfigurationSection policy = ConfigurationStore.getSection("policy");
        pinGroup = policy.getGroup("pin");
        passwordGroup = policy.getGroup("password");
        // This default mask is passed to Utility.getRandomPassword when enforcepassword is on.
        passwordGroup.registerString("passwordmask", "adasaada");

        alertsGroup = ConfigurationStore.getSection("transport").getGroup("alerts");
        // Every alert type registered here defaults to on. Turning a flag off makes the matching
        // send method do nothing. Credentials and reset codes have no flag.
        alertsGroup.registerBoolean("sendpinchanged", true);
        alertsGroup.registerBoolean("sendpinchangerequired", true);
        alertsGroup.registerBoolean("sendpinexpiry", true);
        alertsGroup.registerBoolean("sendaccountlocked", true);
        alertsGroup.registerBoolean("senddevicekey", true);

        logger.debugLeaving();
    }

    /*****************************************************************************
     * Send Functions
     ****************************************************************************/

    public static void sendAccountLocked(PINsafeUser user)
    {
        logger.debugEntering(user);
        if (alertsGroup.getBoolean("sendaccountlocked"))
        {
            // The lock time is taken at the moment of sending, not from the user record.
            queueMessage(new AccountLockedAlert(user.getUsername(), new Date()), user);
        }
        logger.debugLeaving();
    }

    public static void setAndSendCredentials(PINsafeUser user)
    {
        logger.debugEntering(user);

        String password = "";
        // When enforcepassword is off, the password stays empty.
        if (passwordGroup.getBoolean("enforcepassword"))
        {
            password = Utility.getRandomPassword(passwordGroup.getString("passwordmask"));
        }

        // PIN-less users get an empty PIN instead of a generated one. That empty PIN also skips
        // the first-login change flag in the overload below.
        boolean pinless = user.getGroups().contains(PINsafeUser.UserFunction.PINLESS);
        String pin = !pinless ?
                Utility.getCompliantPIN(pinGroup.getLong("pinsize").intValue(),
                pinGroup.getLong("maxrepeats").intValue(), pinGroup.getBoolean("patternsok")) : "";

        // Hands off to the overload, which stores the credentials, updates timestamps and decides
        // whether to send.
        setAndSendCredentials(user, password, pin, pinless);
        
        logger.debugLeaving();
    }

    public static void setAndSendCredentials(PINsafeUser user, String password, String pin, boolean pinless)
    {
        logger.debugEntering(user, "xxxx", "1234", pinless);

        // Nulls become empty strings so that setCredentials and the emptiness test below always
        // see a value.
        if (password == null) password = "";
        if (pin == null) pin = "";

        user.setCredentials(password, pin);

        // Both reset timestamps are updated even when one of the credentials is empty.
        user.updateTimestamp(PINsafeUser.TimestampType.PASSWORD_RESET);
        user.updateTimestamp(PINsafeUser.TimestampType.PIN_RESET);

        // The first-login PIN change flag is set only for users with a PIN, and only when
        // changeaftercreate is on.
        if (!pinless && pinGroup.getBoolean("changeaftercreate"))
        {
            user.setPolicyFlag(PINsafeUser.PolicyFlag.CHANGEPIN_FIRST_LOGIN, true);
        }

        // An alert is sent when at least one credential is non-empty. For example, with
        // enforcepassword off and a PIN-less user both values are empty, so the credentials are
        // stored but no message is queued.
        if ((!"".equals(password)) || (!"".equals(pin)))
        {
            logger.info("LOG_CREATE_CREDENTIALS", user.getUsername());
            sendCredentials(user, password, pin);
        }
        
        logger.debugLeaving();
    }

    public static void sendCredentials(PINsafeUser user, String password, String pin)
    {
        logger.debugEntering(user);
        // No configuration flag gates this. A user without an alert transport gets a warning
        // logged, and nothing is sent.
        queueMessage(new CredentialsAlert(user.getUsername(), password, pin), user);
        logger.debugLeaving();
    }

    public static void sendDeviceKey(PINsafeUser user, String deviceKey)
    {
        logger.debugEntering(user, "xxxx");

        if (alertsGroup.getBoolean("senddevicekey"))
        {
            queueMessage(new DeviceKeyAlert(user.getUsername(), deviceKey), user);
        }
        
        logger.debugLeaving();
    }

    public static void sendPinChanged(PINsafeUser user)
    {
        logger.debugEntering(user);

        if (alertsGroup.getBoolean("sendpinchanged"))
        {
            queueMessage(new PinChangedAlert(user.getUsername(), new Date()), user);
        }
        
        logger.debugLeaving();
    }

    public static void sendPinChangeRequired(PINsafeUser user)
    {
        logger.debugEntering(user);

        if (alertsGroup.getBoolean("sendpinchangerequired"))
        {
            queueMessage(new PinChangeRequiredAlert(user.getUsername()), user);
        }
        
        logger.debugLeaving();
    }

    public static void sendPinExpiry(PINsafeUser user, int daysBeforeExpiry)
    {
        logger.debugEntering(user);

        if (alertsGroup.getBoolean("sendpinexpiry"))
        {
            queueMessage(new PinExpiryAlert(user.getUsername(), daysBeforeExpiry), user);
        }
        
        logger.debugLeaving();
    }

    public static boolean sendResetCode(PINsafeUser user)
    {
        logger.debugEntering(user);
        
        String username = user.getUsername();
        
        // A reset session must exist before a code can be sent. Its code is the one placed in the
        // alert.
        LocalSession session = SessionQueue.createResetSession(username, user);

        // A null session ends the call with false before anything is logged or queued.
        if (session == null)
        {
            logger.debugLeaving(false);
            return false;
        }
        
        logger.info("LOG_CREATE_RESETCODE", username);
        // Once the session exists, the result only reflects whether the user had an alert
        // transport.
        return queueMessage(new ResetCodeAlert(username, session.getResetCode()), user);
    }
    
    public static void sendSecurityStrings(PINsafeUser user)
    {
        logger.debugEntering(user);

        // Strings are pushed only when on-demand delivery is off and the user has no unused
        // strings left. Otherwise the call does nothing.
        if ((dualChannelGroup.getBoolean("ondemand") == false) && (user.getUnusedTransportStrings() == 0))
        {
            // Uses the user's transport tuple, not the alert tuple that the other send methods use
            // through queueMessage.
            Tuple alertTransport = user.getTransport();
    
            if (alertTransport != null)
            {
                String transportName = (String) alertTransport.a();
                int userStringCount = PinsafeTransportManager.getStringCount(transportName);
                
                // The transport's string count sets how many strings are generated. A count of
                // zero or less sends nothing and logs no warning.
                if (userStringCount > 0)
                {
                    String transportAddress = (String) alertTransport.b();
                    String username = user.getUsername();
                    
                    String[] strings = null;
                    
                    Message message;
                    
                    // PIN-less users get a OneTimeCodesMessage whose second create argument comes
                    // from the otclength policy value. Other users get a SecurityStringsMessage
                    // with that argument fixed at 10.
                    if (user.getGroups().contains(PINsafeUser.UserFunction.PINLESS))
                    {
                        // One time codes
                        strings = Config.getSsg().create(userStringCount, ConfigurationStore.getSection("policy").getGroup("pin").getLong("otclength"));
                        message = new OneTimeCodesMessage(username, transportAddress, strings, user.incAndGetMsgCount());
                    }
                    else
                    {
                        // Security strings
                        strings = Config.getSsg().create(userStringCount, 10);
                        message = new SecurityStringsMessage(username, transportAddress, strings, user.incAndGetMsgCount());
                    }
                    
                    // The generated strings are stored on the user before the message is queued.
                    user.setTransportStrings(strings);
                    logger.info("LOG_CREATE_SECURITY_STRINGS", username);
                    // Queued directly instead of through queueMessage, because the destination was
                    // already passed to the message constructor.
                    PinsafeTransportManager.queueMessage(transportName, message);
                }
            }
            else
            {
                logger.warn("LOG_NO_USER_TRANSPORT", user.getUsername());
            }
        }
        
        logger.debugLeaving();
    }
}
