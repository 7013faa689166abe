package com.dalrevel.pinsafe.server.agent;

/**
 * Names the operations an agent request can ask for, as plain constants with no fields or
 * behaviour.
 */
public enum AuthenticationAction {

    CHANGE_PIN, GENERATE_CLAIM, GENERATE_SSOCLAIM, LOGIN, PROVISION,
    PROVISION_CODE, RESET, RESET_CODE, SECURITY_STRINGS, SESSION_START,
    TRANSPORT_INDEX
}
