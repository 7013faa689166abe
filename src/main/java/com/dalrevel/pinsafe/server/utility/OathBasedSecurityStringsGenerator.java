package com.dalrevel.pinsafe.server.utility;

import com.dalrevel.pinsafe.server.oath.token.HotpToken;
import com.dalrevel.pinsafe.server.oath.token.OathException;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;

public class OathBasedSecurityStringsGenerator implements SecurityStringGenerator {
    /**
     * Lengths above this are built from several 5-character OTPs; shorter lengths use a single OTP
     * of that length.
     */
    private static int maxOathLength = 8;
    private static int otpLengthForLongStrings = 5;
    private int pinlessLength = 6;
    private HotpToken token;
    private int oathSeedLength = 40;

    public OathBasedSecurityStringsGenerator(String stringToUseToCreateSeed) {
        token = new HotpToken();
        setSeed(stringToUseToCreateSeed);
    }

    /**
     * Sets the seed to use for this generator. It is the key used to create the one time passwords.
     * It must be provided.
     * The given string is repeated as needed and cut to the seed length.
     * It may be made up of typical text or it may be random bytes.
     * It is not checked.
     *
     * @param stringToUseToCreateSeed
     */
    public void setSeed(String stringToUseToCreateSeed) {
        // The input must be non-empty: an empty string divides by zero. For example, "abc" repeats
        // 14 times (42 characters) and is cut to 40.
        int length = stringToUseToCreateSeed.length();
        int multiplier = ((oathSeedLength - 1) / length) + 1;
        String seed = "";
        for (int c = 0; c < multiplier; c++) {
            seed = seed.concat(stringToUseToCreateSeed);
        }
        token.setSeed(seed.substring(0, oathSeedLength));
    }

    public String getSeed() {
        return token.getSeed();
    }

    /**
     * @param count  the number of strings to create.
     * @param length the length of each string.
     * @return a string array of the given count.
     */
    @Override
    public String[] create(int count, long length) {


        try {
            if (length > maxOathLength)
                return createLongStrings(count, (int) length);
            else {
                return createShortStrings(count, (int) length);
            }

        } catch (OathException e) {
            // On failure the array holds count null entries.
            return new String[count];
        }
    }

    private String[] createShortStrings(int count, int length)
            throws OathException {
        String[] secStrings = new String[count];
        token.setOtpLength(length);
        for (int stringNumber = 0; stringNumber < count; stringNumber++) {
            secStrings[stringNumber] = token.getNextOtp();
        }
        return secStrings;
    }

    private String[] createLongStrings(int count, int length)
            throws OathException {
        String[] secStrings = new String[count];
        token.setOtpLength(otpLengthForLongStrings);
        // For example, length 12 gives two 5-character OTPs plus the first 2 characters of a
        // third, so three OTPs per string.
        int numberOfOtpsPerString = (length) / otpLengthForLongStrings;
        int remainder = (length) % otpLengthForLongStrings;
        for (int stringNumber = 0; stringNumber < count; stringNumber++) {
            String stringBeingBuilt = "";
            for (int otpNumber = 0; otpNumber < numberOfOtpsPerString; otpNumber++) {
                stringBeingBuilt = stringBeingBuilt.concat(token.getNextOtp());
            }
            if (remainder > 0)
                stringBeingBuilt = stringBeingBuilt.concat(token.getNextOtp().substring(0, remainder));
            secStrings[stringNumber] = stringBeingBuilt;
        }
        return secStrings;
    }

    @Override
    public String create() {
        // 10 is above maxOathLength, so the default string is two 5-character OTPs.
        return create(1, 10)[0];
    }

    @Override
    public String create(boolean pinless) {
        return (pinless) ? (create(1, pinlessLength)[0]) : create();
    }

    @Override
    public String[] create(int count, PINsafeUser userData) {
        // Pinless users get a 6-character single OTP; others get 10 characters.
        long length = (userData.getRights().contains(UserRight.PINLESS)) ? pinlessLength : 10;
        return create(count, length);
    }

    @Override
    public String create(long length) {
        return create(1, length)[0];
    }

    @Override
    public String createNumeric() {
        return create();
    }
}
