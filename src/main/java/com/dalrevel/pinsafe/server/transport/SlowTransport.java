/*
 * Acts as a message transport whose own send paths deliver nothing: the raw text hook and most
 * typed send methods just sleep for a configurable number of milliseconds and report whether the
 * sleep finished. The delay is read from the configuration group on each call, so a changed
 * setting takes effect on the next send without recreating the transport. Five typed send methods
 * instead hand the message to the inherited implementation. needToSendMessage accepts every
 * message, so none are filtered out before reaching a send method.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.AccountInactiveAlert;
import com.dalrevel.pinsafe.server.message.AccountInactiveWarning;
import com.dalrevel.pinsafe.server.message.AccountLockedAlert;
import com.dalrevel.pinsafe.server.message.AccountUnlockedAlert;
import com.dalrevel.pinsafe.server.message.ContextOneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.ContextSecurityStringsMessage;
import com.dalrevel.pinsafe.server.message.CredentialsAlert;
import com.dalrevel.pinsafe.server.message.DeviceKeyAlert;
import com.dalrevel.pinsafe.server.message.GenericMessage;
import com.dalrevel.pinsafe.server.message.ManualProvisionAlert;
import com.dalrevel.pinsafe.server.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.PINsafeMessage;
import com.dalrevel.pinsafe.server.message.PinChangeRequiredAlert;
import com.dalrevel.pinsafe.server.message.PinChangedAlert;
import com.dalrevel.pinsafe.server.message.PinExpiryAlert;
import com.dalrevel.pinsafe.server.message.QuickProvisionAlert;
import com.dalrevel.pinsafe.server.message.ResetCodeAlert;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;

public class SlowTransport extends AbstractPINsafeTransport
{

    private static PINsafeLogger logger = PINsafeLogger.getLogger(SlowTransport.class);
    
    /**
     * Configuration key for the sleep length in milliseconds, read by delay() on every send.
     */
    private static final String L_EXECUTION_DELAY = "executiondelay";
    
    static final long DEFAULT_DELAY_OF_5_SECONDS = 5000;

    public SlowTransport(String identifier)
    {
        super(identifier);
        // Registering the key gives it the 5000 ms default, so delay() reads a value even when the
        // configuration never sets one.
        this.configGroup.registerLong(L_EXECUTION_DELAY, DEFAULT_DELAY_OF_5_SECONDS);
    }

    @Override
    public String getName()
    {
       return "slow";
    }
    
    /**
     * Sleeps for the configured delay, writing start and end markers to both standard output and
     * the logger; returns true when the full sleep completes and false when interrupted, in which
     * case no end marker is written.
     */
    private boolean delay()
    {
        System.out.println("SLOW_TRANSPORT_START");
        logger.info("SLOW_TRANSPORT_START");
        
        try
        {
            // The value is fetched on every call, so a setting of 2000 makes each send block its
            // calling thread for two seconds; a negative value makes Thread.sleep throw
            // IllegalArgumentException, which is not caught here.
            Thread.sleep(configGroup.getLong(L_EXECUTION_DELAY));
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // Restoring the interrupt flag lets code further up the thread still see the
            // interruption that sleep cleared when it threw.
            Thread.currentThread().interrupt();
            return false;
        }
        
        System.out.println("SLOW_TRANSPORT_END");
        logger.info("SLOW_TRANSPORT_END");
        
        return true;
    }

    /**
     * Destination, text and the alert flag are all ignored; the only outcome is the result of the
     * delay.
     */
    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert)
    {
        return delay();
    }

    @Override
    public boolean sendAccountInactiveAlert(AccountInactiveAlert msg)
    {
        return delay();
    }

    @Override
    public boolean sendAccountInactiveWarning(AccountInactiveWarning msg)
    {
        return delay();
    }

    @Override
    public boolean sendAccountLockedAlert(AccountLockedAlert msg)
    {
        return delay();
    }

    @Override
    public boolean sendAccountUnlockedAlert(AccountUnlockedAlert msg)
    {
        return delay();
    }

    @Override
    public boolean sendContextOneTimeCodesMessage(ContextOneTimeCodesMessage msg)
    {
        return delay();
    }

    @Override
    public boolean sendContextSecurityStringsMessage(ContextSecurityStringsMessage msg)
    {
        return delay();
    }

    @Override
    public boolean sendCredentialsAlert(CredentialsAlert msg)
    {
        return delay();
    }

    @Override
    public boolean sendDeviceKeyAlert(DeviceKeyAlert msg)
    {
        return delay();
    }

    @Override
    public boolean sendGenericMessage(GenericMessage msg)
    {
        return delay();
    }

    /**
     * Both sendMessage overloads skip any message handling and only delay, so every path through
     * them takes the full configured time.
     */
    @Override
    public boolean sendMessage(PINsafeMessage msg)
    {
        return delay();
    }

    @Override
    protected boolean sendMessage(PINsafeMessage m, String t, boolean alert)
    {
        return delay();
    }

    @Override
    public boolean sendOneTimeCodesMessage(OneTimeCodesMessage msg)
    {
        return delay();
    }

    @Override
    public boolean sendPinChangedAlert(PinChangedAlert msg)
    {
        return delay();
    }

    @Override
    public boolean sendPinChangeRequiredAlert(PinChangeRequiredAlert msg)
    {
        return delay();
    }

    /**
     * This method and the next four pass the message to the inherited implementation instead of
     * calling delay() directly.
     */
    @Override
    public boolean sendPinExpiryAlert(PinExpiryAlert msg)
    {
        return super.sendPinExpiryAlert(msg);
    }

    @Override
    public boolean sendQuickProvisionAlert(QuickProvisionAlert msg)
    {
        return super.sendQuickProvisionAlert(msg);
    }

    @Override
    public boolean sendManualProvisionAlert(ManualProvisionAlert msg)
    {
        return super.sendManualProvisionAlert(msg);
    }

    @Override
    public boolean sendResetCodeAlert(ResetCodeAlert msg)
    {
        return super.sendResetCodeAlert(msg);
    }

    @Override
    public boolean sendSecurityStringsMessage(SecurityStringsMessage msg)
    {
        return super.sendSecurityStringsMessage(msg);
    }

    /**
     * Answers true for every message, including null, so this check never causes a message to be
     * skipped.
     */
    @Override
    public boolean needToSendMessage(PINsafeMessage message)
    {
        return true;
    }
}
