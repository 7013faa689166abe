/*
 * Declares one send operation per message type, each taking that type's message object and
 * returning a boolean. Every method has a distinct name, so the caller chooses it by name rather
 * than through overload resolution. An implementer must provide all seventeen methods.
 */
package com.dalrevel.pinsafe.server.transport;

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
import com.dalrevel.pinsafe.server.message.PinChangeRequiredAlert;
import com.dalrevel.pinsafe.server.message.PinChangedAlert;
import com.dalrevel.pinsafe.server.message.PinExpiryAlert;
import com.dalrevel.pinsafe.server.message.QuickProvisionAlert;
import com.dalrevel.pinsafe.server.message.ResetCodeAlert;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;

/**
 * Covers account, PIN, provisioning, device-key, code and string messages, plus a generic message.
 */
public interface TransportDispatch
{
   public boolean sendAccountInactiveAlert(AccountInactiveAlert message);
   public boolean sendAccountInactiveWarning(AccountInactiveWarning message);
   public boolean sendAccountLockedAlert(AccountLockedAlert message);
   public boolean sendAccountUnlockedAlert(AccountUnlockedAlert message);
   /**
    * The Context variants have their own methods, separate from the plain one-time-codes and
    * security-strings methods further down.
    */
   public boolean sendContextOneTimeCodesMessage(ContextOneTimeCodesMessage message);
   public boolean sendContextSecurityStringsMessage(ContextSecurityStringsMessage message);
   public boolean sendCredentialsAlert(CredentialsAlert message);
   public boolean sendDeviceKeyAlert(DeviceKeyAlert message);
   public boolean sendGenericMessage(GenericMessage message);
   public boolean sendOneTimeCodesMessage(OneTimeCodesMessage message);
   public boolean sendPinChangedAlert(PinChangedAlert message);
   public boolean sendPinChangeRequiredAlert(PinChangeRequiredAlert message);
   public boolean sendPinExpiryAlert(PinExpiryAlert message);
   public boolean sendQuickProvisionAlert(QuickProvisionAlert message);
   public boolean sendResetCodeAlert(ResetCodeAlert message);
   public boolean sendManualProvisionAlert(ManualProvisionAlert message);
   public boolean sendSecurityStringsMessage(SecurityStringsMessage message);
}
