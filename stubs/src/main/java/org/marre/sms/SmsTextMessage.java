/*
 * Stand-in for the SMS library smsj (org.marre.sms), not served by any registry. Written from the
 * callers in this project; only the members they use.
 */
package org.marre.sms;

/**
 * A text message with its alphabet (0 = GSM default alphabet, 2 = UCS2), message class
 * (0 = flash, 1 = to the phone's memory) and protocol identifier (65 = replace type 1).
 */
public class SmsTextMessage extends SmsMessage {
    public static final int ENCODING_GSM = 0;
    public static final int ENCODING_UCS2 = 2;

    private final String text;
    private final int encoding;
    private final byte messageClass;
    private final byte protocolId;

    public SmsTextMessage(String text) {
        this(text, ENCODING_GSM, (byte) 1, (byte) 0);
    }

    public SmsTextMessage(String text, int encoding, byte messageClass) {
        this(text, encoding, messageClass, (byte) 0);
    }

    public SmsTextMessage(String text, int encoding, byte messageClass, byte protocolId) {
        this.text = text;
        this.encoding = encoding;
        this.messageClass = messageClass;
        this.protocolId = protocolId;
    }

    public String getText() {
        return text;
    }

    public int getEncoding() {
        return encoding;
    }

    public byte getMessageClass() {
        return messageClass;
    }

    public byte getProtocolId() {
        return protocolId;
    }
}
