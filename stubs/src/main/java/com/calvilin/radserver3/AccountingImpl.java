/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

/**
 * Handles an Accounting-Request. A normal return sends Accounting-Response; either exception
 * leaves the request unanswered (RFC 2866: no answer when the record cannot be kept).
 */
public abstract class AccountingImpl {
    public abstract void accounting(AccountingInfo info) throws AccessRejectException, AccessDropException;

    public void logs(LogImpl serverLog, LogImpl debugLog) {
    }
}
