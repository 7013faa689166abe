/*
 * String constants naming the OATH policy settings in the configuration group, plus HOTP and TOTP,
 * the token type values offered as options.
 */
package com.dalrevel.pinsafe.server.oath;

public class OathConfig {

    public static String TYPE = "TYPE";

    public static String HOTP = "HOTP";

    public static String TOTP = "TOTP";

    public static String ERROR_WINDOW = "ERROR_WINDOW";

    public static String SYNC_WINDOW = "SYNC_WINDOW";

    public static String REQUIRE_PIN = "REQUIRE_PIN";

    public static String OTP_LENGTH = "OTP_LENGTH";

    public static String OCRA_SUITE = "OCRA_SUITE";

}
