/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3.dictionary;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Names of the standard attributes (RFC 2865/2866/2869/3579) and of common vendors (IANA numbers). */
public class DefaultDictionary {
    private static final Map<Integer, String> ATTRIBUTES = new LinkedHashMap<>();
    private static final Map<String, Integer> VENDORS = new LinkedHashMap<>();

    static {
        String[] names = { null, "User-Name", "User-Password", "CHAP-Password", "NAS-IP-Address", "NAS-Port",
            "Service-Type", "Framed-Protocol", "Framed-IP-Address", "Framed-IP-Netmask", "Framed-Routing",
            "Filter-Id", "Framed-MTU", "Framed-Compression", "Login-IP-Host", "Login-Service", "Login-TCP-Port",
            null, "Reply-Message", "Callback-Number", "Callback-Id", null, "Framed-Route", "Framed-IPX-Network",
            "State", "Class", "Vendor-Specific", "Session-Timeout", "Idle-Timeout", "Termination-Action",
            "Called-Station-Id", "Calling-Station-Id", "NAS-Identifier", "Proxy-State", "Login-LAT-Service",
            "Login-LAT-Node", "Login-LAT-Group", "Framed-AppleTalk-Link", "Framed-AppleTalk-Network",
            "Framed-AppleTalk-Zone", "Acct-Status-Type", "Acct-Delay-Time", "Acct-Input-Octets",
            "Acct-Output-Octets", "Acct-Session-Id", "Acct-Authentic", "Acct-Session-Time", "Acct-Input-Packets",
            "Acct-Output-Packets", "Acct-Terminate-Cause", "Acct-Multi-Session-Id", "Acct-Link-Count" };
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                ATTRIBUTES.put(i, names[i]);
            }
        }
        ATTRIBUTES.put(60, "CHAP-Challenge");
        ATTRIBUTES.put(61, "NAS-Port-Type");
        ATTRIBUTES.put(79, "EAP-Message");
        ATTRIBUTES.put(80, "Message-Authenticator");
        VENDORS.put("Cisco", 9);
        VENDORS.put("Microsoft", 311);
        VENDORS.put("WatchGuard", 2427);
        VENDORS.put("SonicWall", 8741);
        VENDORS.put("Fortinet", 12356);
        VENDORS.put("Palo Alto", 25461);
    }

    public DefaultDictionary() {
    }

    /** The IANA number of a vendor named in this dictionary, or -1. */
    public int getVendorId(String vendorName) {
        for (Map.Entry<String, Integer> e : VENDORS.entrySet()) {
            if (e.getKey().equalsIgnoreCase(vendorName)) {
                return e.getValue();
            }
        }
        return -1;
    }

    /** Attribute number to name. */
    public Map<Integer, String> getAttributeNames() {
        return Collections.unmodifiableMap(ATTRIBUTES);
    }
}
