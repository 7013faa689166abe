/*
 * Sends message text to users as spoken phone calls. The constructor registers the default text
 * for each kind of message in the inherited configGroup. sendMessageText resolves the user behind
 * a phone number, checks that the voice channel is connected and that the user holds the TELEPHONY
 * right, then reshapes the text for speech and hands it to VoiceChannelManager. Every failure is
 * reported as a false return and not as an exception.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.voice.VoiceChannelManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for sending messages through the voice channel.
 */
public class VoiceTransport extends AbstractPINsafeTransport
{
    /**
     * Prefix for the warning logged when handing text to the voice channel throws.
     */
    private static final String VOICE_TRANSPORT_ERROR = "Voice Transport Error: ";

    /**
     * Logger for this class
     */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(VoiceTransport.class);

    /**
     * Overidden constructor
     * @param identifier
     */
    public VoiceTransport(final String identifier)
    {
        super(identifier);
        // Default templates, registered by key in the inherited configGroup. Tokens such as %NAME,
        // %PIN, %DAYS and %CODE are placeholders inside these texts.
        configGroup.registerString("credentialsmsg", "Your new PINsafe credentials are:%CR%LFUsername: %NAME%CR%LFPassword: %PASSWORD%CR%LFPIN: %PIN");
        configGroup.registerString("codesheader", "PINsafe One Time Code Message %OTC");
        configGroup.registerString("stringsheader", "PINsafe Security String Message %STRING");
        // These settings are registered so the voice transport offers the same options as other
        // transports, but sendMessageText does not read them.
        configGroup.registerBoolean("stringheader", true);
        configGroup.registerString("stringdelimiter", "");
        configGroup.registerBoolean("verticalstrings", false);
        configGroup.registerString("pinexpirymsg", "Your PIN is set to expire in %DAYS days. If you do not change your PIN before it expires you will no longer be permitted to log in.");
        configGroup.registerString("pinchangerequiredmsg", "You are now required to change your PIN. If you do not change your PIN at this time you will not be permitted to log in on subsequent attempts.");
        configGroup.registerString("pinchangedmsg", "Your PINsafe PIN was changed at %TIME on %DATE. If you did not perform this change please contact your system administrator immediately.");
        configGroup.registerString("accountlockedmsg", "Your PINsafe account has been locked. Please contact your system administrator for assistance.");
        configGroup.registerString("accountunlockedmsg", "Your PINsafe account has been unlocked.");
        configGroup.registerString("accountinactivemsg", "Your PINsafe account has become inactive, as you have not used it recently. Please contact your system administrator for assistance.");
        configGroup.registerString("accountlockedwarning", "Your PINsafe account will become inactive in %DAYS day(s) if you do not use it. Please contact your system administrator for assistance.");
        configGroup.registerString("provisionmsg", "Mobile provision code: %CODE\nTo automatically provision your device, click the following URL: %URL_PROVISION%CODE");
        configGroup.registerString("siteidmsg", "Server Id: %SITE_ID\nTo get the server settings automatically click the following URL: %URL_SETTINGS%SITE_ID");
        configGroup.registerString("resetmsg", "PINsafe account reset code: %CODE");
        configGroup.registerString("devicemsg", "A new PositiveID device has been allocated for you, registration key: %KEY");
    }

    /** Overridden method @see Transport.getName */
    public String getName()
    {
        // Identifier of this transport type; it is the name callers see from getName.
        return "voice";
    }

    /** Overridden method @see AbstractPINsafeTransport.sendMessageText */
    protected boolean sendMessageText(final String destination, String text, boolean alert)
    {
        // The user is looked up from the phone number before any check, so the rights test below
        // works on the account that owns the destination.
        String username = ModeManager.getMode().getUsernameByDest(destination);
        PINsafeUser user = ModeManager.getMode().getUser(username);
        // The connection is checked first, so a disconnected channel fails even for users who hold
        // the telephony right.
        if (VoiceChannelManager.getInstance().isConnected() == false)
        {
            logger.error("VOICE_CHANNEL_ERROR_NOT_CONNECTED");
            return false;
        }
        // Only users granted UserRight.TELEPHONY may receive voice calls; others get a false
        // return and an error log naming the user.
        if (user.getRights().contains(UserRight.TELEPHONY) == false)
        {
            logger.error("USER_DOES_NOT_HAVE_TELEPHONY_PRIVILAGES", username);
            return false;
        }
        try 
        {
            //Perform Text Processing to ensure nice speech                                                                           
            text = text.replaceAll("\n", " "); //remove newlines                                                                                         
            // Line breaks would otherwise reach the speech engine. Both kinds are turned into
            // spaces before digits are spaced out.
            text = text.replaceAll("\r", " "); //remove carraige returns                                                                                         
            // Puts a space after every digit so each is read out singly. The passes add only
            // spaces, so the order does not matter. Tracing "4821": pass 1 gives "4821 ", pass 2
            // "482 1 ", pass 4 "4 82 1 ", pass 8 "4 8 2 1 ".
            for (int i = 0; i < 10; i++)
            {
                text = StringUtils.replace(text, Integer.toString(i), Integer.toString(i) + " ");
            }
            // Any exception from originating the call, such as a timeout or a connection that is
            // not yet set up, is caught below.
            VoiceChannelManager.getInstance().sendTextToSpeech(destination, text);
            return true;
        }
        catch (Exception e)
        {
            // Only the exception message is logged, as a warning, and the method falls through to
            // return false.
            logger.warn(VOICE_TRANSPORT_ERROR + e.getMessage());
        }
        return false;
    }
}
