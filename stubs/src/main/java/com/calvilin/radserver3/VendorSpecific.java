/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** Builds one Vendor-Specific attribute (26) holding sub-attributes of one vendor. */
public class VendorSpecific {
    private final int vendorId;
    private final ByteArrayOutputStream subAttributes = new ByteArrayOutputStream();

    public VendorSpecific(int vendorId) {
        this.vendorId = vendorId;
    }

    public void addAttribute(int type, String value) {
        add(type, value.getBytes(StandardCharsets.UTF_8));
    }

    public void addAttribute(int type, InetAddress value) {
        add(type, value.getAddress());
    }

    void add(int type, byte[] value) {
        int len = Math.min(value.length, AttributeList.MAX_VALUE - 6);
        subAttributes.write(type);
        subAttributes.write(len + 2);
        subAttributes.write(value, 0, len);
    }

    public Attribute getAttribute() {
        byte[] sub = subAttributes.toByteArray();
        byte[] value = new byte[4 + sub.length];
        value[0] = (byte) (vendorId >>> 24);
        value[1] = (byte) (vendorId >>> 16);
        value[2] = (byte) (vendorId >>> 8);
        value[3] = (byte) vendorId;
        System.arraycopy(sub, 0, value, 4, sub.length);
        return new Attribute(26, value);
    }
}
