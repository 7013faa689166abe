/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

/**
 * Sees each request before it is handled; setting a transparent proxy target in changeRequest
 * forwards the request there, and changeResponse sees the target's answer.
 */
public abstract class ProxyImpl {
    public abstract void changeRequest(ProxyInfo info) throws AccessDropException, AccessRejectException;

    public abstract void changeResponse(ProxyInfo info) throws AccessDropException, AccessRejectException;

    public void logs(LogImpl serverLog, LogImpl debugLog) {
    }
}
