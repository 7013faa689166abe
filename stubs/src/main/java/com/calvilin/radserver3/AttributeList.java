/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An ordered list of RADIUS attributes. */
public class AttributeList {
    static final int MAX_VALUE = 253;

    final List<Attribute> attributes = new ArrayList<>();

    public AttributeList() {
    }

    /** Adds a text attribute; text longer than one attribute is split over several. */
    public void addAttribute(int type, String value) {
        addAttribute(type, value.getBytes(StandardCharsets.UTF_8));
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    public boolean exists(int type) {
        return get(type) != null;
    }

    /** The first attribute of the type as UTF-8 text, or null. */
    public String getStringAttribute(int type) {
        byte[] v = get(type);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    public int size() {
        return attributes.size();
    }

    void addAttribute(int type, byte[] value) {
        if (value.length <= MAX_VALUE) {
            attributes.add(new Attribute(type, value));
            return;
        }
        for (int pos = 0; pos < value.length; pos += MAX_VALUE) {
            attributes.add(new Attribute(type, Arrays.copyOfRange(value, pos, Math.min(value.length, pos + MAX_VALUE))));
        }
    }

    void addAll(AttributeList other) {
        if (other != null) {
            attributes.addAll(other.attributes);
        }
    }

    byte[] get(int type) {
        for (Attribute a : attributes) {
            if (a.type == type) {
                return a.value;
            }
        }
        return null;
    }

    /** All values of the type joined in order (EAP-Message), or null when there are none. */
    byte[] concat(int type) {
        java.io.ByteArrayOutputStream out = null;
        for (Attribute a : attributes) {
            if (a.type == type) {
                if (out == null) {
                    out = new java.io.ByteArrayOutputStream();
                }
                out.write(a.value, 0, a.value.length);
            }
        }
        return out == null ? null : out.toByteArray();
    }

    void remove(int type) {
        attributes.removeIf(a -> a.type == type);
    }

    /** The value of a vendor-specific sub-attribute (RFC 2865 5.26 layout), or null. */
    byte[] getVendor(int vendorId, int subType) {
        for (Attribute a : attributes) {
            if (a.type == 26 && a.value.length >= 6) {
                int vid = ((a.value[0] & 0xFF) << 24) | ((a.value[1] & 0xFF) << 16) | ((a.value[2] & 0xFF) << 8) | (a.value[3] & 0xFF);
                if (vid != vendorId) {
                    continue;
                }
                int pos = 4;
                while (pos + 2 <= a.value.length) {
                    int t = a.value[pos] & 0xFF;
                    int len = a.value[pos + 1] & 0xFF;
                    if (len < 2 || pos + len > a.value.length) {
                        break;
                    }
                    if (t == subType) {
                        return Arrays.copyOfRange(a.value, pos + 2, pos + len);
                    }
                    pos += len;
                }
            }
        }
        return null;
    }
}
