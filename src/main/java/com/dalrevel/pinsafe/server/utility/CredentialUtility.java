package com.dalrevel.pinsafe.server.utility;

import com.dalrevel.utility.tuple.Tuple;

public class CredentialUtility {
    public static final int MOBILE_INDEX_LENGTH = 2;
    public static final int MOBILE_INDEX_LENGTH_INCLUDING_MARKER = 3;
    public static final int SMS_INDEX_LENGTH_INCLUDING_MARKER = 3;
    public static final String MOBILE_INDEX_MARKER = ",";
    public static final String SMS_INDEX_MARKER = "-";


    /**
     * True when the last "-" is followed by exactly two characters, e.g. "abcd-07" (length 7,
     * marker at 4). A 2-character string with no "-" also matches, since both sides are -1.
     */
    public static boolean hasMultpleSMSMarkerInCorrectPlace(String credential) {

        int actualIndexOfSMSMarker = credential.lastIndexOf(SMS_INDEX_MARKER);
        int expectedIndexOFSMSMarker = credential.length() - SMS_INDEX_LENGTH_INCLUDING_MARKER;
        return (actualIndexOfSMSMarker == expectedIndexOFSMSMarker);
    }

    /**
     * Same rule for ",". For example, "abcd,07" has its marker at 7 - 3 = 4.
     */
    public static boolean hasMobileMarkerInCorrectPlace(String credential) {
        int actualIndexOfSMSMarker = credential.lastIndexOf(MOBILE_INDEX_MARKER);
        int expectedIndexOFSMSMarker = credential.length() - MOBILE_INDEX_LENGTH_INCLUDING_MARKER;
        return (actualIndexOfSMSMarker == expectedIndexOFSMSMarker);
    }



    // Returns the index following a trailing index marker, or -1 if there is none.
    public static int extractIndexIfUsingIndexMarker(String combined) {
        int index = -1;
        int combinedLength = combined.length();
        int positionOfIndexMarker = -1;
        // Strings of 4 characters or fewer never carry an index. This also avoids the 2-character
        // match with no marker.
        if (combinedLength > 4) {
            // "-" is checked before ",". For example, "abcd-07" returns 7. A non-numeric index
            // such as "abcd-x7" returns -1.
            if (hasMultpleSMSMarkerInCorrectPlace(combined))
                // the index is 2 chars long & the marker is 1 char
                positionOfIndexMarker = combined.lastIndexOf(SMS_INDEX_MARKER);
            else if (hasMobileMarkerInCorrectPlace(combined))
                positionOfIndexMarker = combined.lastIndexOf(MOBILE_INDEX_MARKER);

            if (positionOfIndexMarker != -1) {
                positionOfIndexMarker++;   // point to after the marker
                String val = combined.substring(positionOfIndexMarker);
                if (!val.equalsIgnoreCase("")) {
                    try {
                        index = Integer.parseInt(val);
                    }
                    catch (NumberFormatException nfe) {
                        index = -1;
                    }
                }
            }
        }
        return index;
    }

    // We have combined the otc (token) and the otp (pin).
    // They are taken from the end of the combined string, ignoring any trailing index marker and index.
    public static String extractOTCOrOTP(String combined, int pinLength, int tokenLength) {
        if (pinLength <= 0 && tokenLength <= 0)
            return ""; // all are 0 length

        // Only tokenLength is clamped here; pinLength is used as given.
        tokenLength = (tokenLength >= 0) ? tokenLength : 0; // if token is pinless
        if (combined.length() == tokenLength)
            return combined;

        int indexOfOTCStart = getOTCStart(combined, pinLength + tokenLength);
        // The result runs from the OTC start to the end of the string, so a trailing marker and
        // index stay in it.
        return combined.substring(indexOfOTCStart);
    }

    // Returns the password that precedes the PIN and token in the combined string.
    public static String extractPassword(String combined, int pinLength, int tokenLength) {
        tokenLength = (tokenLength >= 0) ? tokenLength : 0; // if token is pinless
        pinLength = (pinLength >= 0) ? pinLength : 0; // if token is pinless

        // Negative lengths count as 0. For example, "pw123456,02" with pin 0 and token 6 gives
        // "pw".
        if ((pinLength + tokenLength) == 0)
            return combined; // both pinless, therefore what is called a password is a combined key. All is PW.
        if (combined.length() == tokenLength)
            return ""; // the combined string is only the token, so there is no password

        int indexOfOTCStart = getOTCStart(combined, pinLength + tokenLength);
        return combined.substring(0, indexOfOTCStart);
    }

    /**
     * Returns 0 (the whole string) when otcLength is not positive or not shorter than the string.
     * For example, "pw123456,02" with otcLength 6 has "," at 8 > 7, so the start is 8 - 6 = 2.
     */
    protected static int getOTCStart(String combined, int otcLength) {
        int combinedLength = combined.length();
        if (otcLength > 0 && otcLength < combinedLength) {
            int smsMarkerPos = combined.lastIndexOf(SMS_INDEX_MARKER);
            int mobileMarkerPos = combined.lastIndexOf(MOBILE_INDEX_MARKER);
            int pos = Math.max(smsMarkerPos, mobileMarkerPos);
            // a marker within the last three characters precedes a trailing index
            int effectiveLen = (pos > combinedLength - 4) ? pos : combinedLength;
            return (effectiveLen - otcLength);
        }
        return 0;
    }

    public static int getIndexLengthOfMobileCredential(String credential) {
        // A marker plus two digits gives 3; a bare two-character index gives 2.
        if (CredentialUtility.hasMobileMarkerInCorrectPlace(credential))
            return MOBILE_INDEX_LENGTH_INCLUDING_MARKER;
        else
            return MOBILE_INDEX_LENGTH;
    }

    // divides the password and credential apart
    // the method assumes that the given credential has the PIN at the end
    // and the security credential before the PIN. e.g <Password>CredentialPIN
    // Return is a Tuple<password, credential> (Tuple is like a pair)
    public static Tuple<String, String> getSeperatedPasswordAndCredential(String credentialPotentiallyWithPassword, int lengthOfEverythingButPassword) {
        String password = "";
		String credential = credentialPotentiallyWithPassword;
        int endOfPassword = credentialPotentiallyWithPassword.length() - lengthOfEverythingButPassword;

        // If the input is no longer than lengthOfEverythingButPassword, the password is "" and the
        // whole input is the credential. For example, "secret1234" with 4 gives ("secret",
        // "1234").
        if (endOfPassword > 0) {
            password = credentialPotentiallyWithPassword.substring(0, endOfPassword);
            credential = credentialPotentiallyWithPassword.substring(endOfPassword);
        }

        return (new Tuple<String, String>(password, credential));
    }




    // returns a new subString removing the password at the start if present
    // and the PIN at the end if present.
    // returns an empty string if there is no room for the OTP.
    public static String extractOTPFromCombinedWithPotentialPasswordAtStartAndOrPINAtEnd(String combined, int pinLength, int tokenLength) {

        int endOfOTP = combined.length() - pinLength;
        int startOfOTP = endOfOTP - tokenLength;
        String OTP = "";

        // For example, "pw1234PN" with pin 2 and token 4: the end is 6 and the start is 2, giving
        // "1234". Out-of-range lengths give "".
        if (endOfOTP > 0 && startOfOTP >= 0) {
            // note next line uses fact that
            // 1) we already cut off the PIN from end and
            // 2) we use the token length and so avoid getting any trailing index.
            OTP = combined.substring(endOfOTP - tokenLength, endOfOTP);
        }

        return OTP;
    }

}
