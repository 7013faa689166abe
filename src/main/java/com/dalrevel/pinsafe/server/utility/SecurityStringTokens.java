package com.dalrevel.pinsafe.server.utility;

/**
 * The characters that security strings are made of, one set for each kind of string.
 */
public final class SecurityStringTokens {

    public static final char[] DIGIT_TOKENS = "0123456789".toCharArray();

    public static final char[] UPPERCASE_ALPHA_TOKENS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    public static final char[] LOWERCASE_ALPHA_TOKENS = "abcdefghijklmnopqrstuvwxyz".toCharArray();

    public static final char[] MIXEDCASE_ALPHA_TOKENS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    public static final char[] ALPHANUMERIC_TOKENS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    private SecurityStringTokens() {
    }
}
