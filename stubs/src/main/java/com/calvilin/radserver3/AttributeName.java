/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.dictionary.DefaultDictionary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The attribute names known to the server (used when it logs packets). */
public final class AttributeName {
    private static final Map<Integer, String> NAMES = new ConcurrentHashMap<>();

    static {
        addDictionary(new DefaultDictionary());
    }

    private AttributeName() {
    }

    public static void addDictionary(DefaultDictionary dictionary) {
        NAMES.putAll(dictionary.getAttributeNames());
    }

    static String nameOf(int type) {
        String n = NAMES.get(type);
        return n == null ? "Attr-" + type : n;
    }
}
