/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import java.net.InetAddress;

/** An Accounting-Request handed to the AccountingImpl. */
public class AccountingInfo extends RequestInfo {
    AccountingInfo(NAS nas, InetAddress source, Packet request) {
        super(nas, source, request);
    }
}
