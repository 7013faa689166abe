/*
 * Enumerates fourteen message kinds by name: alerts, warnings, and one-time-code and
 * security-string messages, the last two each with a context variant.
 */
package com.dalrevel.pinsafe.server.message;

/**
 * PINsafeMessageType
 */
public enum PINsafeMessageType
{
    AccountInactiveAlert,
    AccountInactiveWarning,
    AccountLockedAlert,
    ContextOneTimeCodesMessage,
    ContextSecurityStringsMessage,
    CredentialsAlert,
    DeviceKeyAlert,
    OneTimeCodesMessage,
    PinChangedAlert,
    PinChangeRequiredAlert,
    PinExpiryAlert,
    ProvisionAlert,
    ResetCodeAlert,
    SecurityStringsMessage;
}
