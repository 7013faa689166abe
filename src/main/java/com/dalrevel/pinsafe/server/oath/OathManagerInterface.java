/*
 * Getters and setters for the OATH token policy: type, OTP length, error and sync window sizes,
 * PIN requirement and OCRA suite.
 */
package com.dalrevel.pinsafe.server.oath;

public interface OathManagerInterface {

    int getErrorWindowSize();

    int getOtplength();

    String getTokenType();

    int getSyncWindowSize();

    boolean requirePin();

    void setTokenType(String type);

    void setOtplength(int length);

    void setErrorWindowSize(int size);

    void setSyncWindowSize(int size);

    void requirePin(boolean pin);

    String getOcraSuite();

    void setOcraSuite(String suite);

}
