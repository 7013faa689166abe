/*
 * Lists four proxy types: None, NonUser, Passcode and NoSession.
 */
package com.dalrevel.pinsafe.server.peer;

public enum ProxyType {
    None, NonUser, Passcode, NoSession;
}
