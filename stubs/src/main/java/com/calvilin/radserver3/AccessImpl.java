/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

/**
 * Decides an Access-Request. A normal return sends the response type set on the AuthInfo
 * (Access-Accept when none was set); AccessRejectException sends Access-Reject and
 * AccessDropException sends nothing.
 */
public abstract class AccessImpl {
    public abstract void authenticate(AuthInfo authInfo) throws AccessRejectException, AccessDropException;

    /** Hands over the server and debug logs before each request. */
    public void logs(LogImpl serverLog, LogImpl debugLog) {
    }
}
