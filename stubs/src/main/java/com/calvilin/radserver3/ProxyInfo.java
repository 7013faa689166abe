/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import java.net.InetAddress;

/** A request offered to the ProxyImpl, which may name a target to forward it to. */
public class ProxyInfo extends RequestInfo {
    private String transparentProxy;
    Packet reply;

    ProxyInfo(NAS nas, InetAddress source, Packet request) {
        super(nas, source, request);
    }

    /** The RADIUS code of the request: 1 Access-Request, 4 Accounting-Request. */
    public int getRequestType() {
        return request.code;
    }

    /** The User-Name of the request, or null. */
    public String getName() {
        return getUserName();
    }

    /** Forwards the request unchanged to the proxy target of that name. */
    public void setTransparentProxy(String targetName) {
        this.transparentProxy = targetName;
    }

    String getTransparentProxy() {
        return transparentProxy;
    }
}
