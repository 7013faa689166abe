package com.dalrevel.pinsafe.server.agent;

/**
 * Lists the channel kinds; AgentResponseParser uppercases Channel text and looks it up among these
 * names.
 */
public enum AuthenticationChannel {

    DUAL, SINGLE, TOKEN, ONETOUCH, OATH, CLAIM
}
