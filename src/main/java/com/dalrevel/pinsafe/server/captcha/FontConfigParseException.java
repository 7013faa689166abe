/*
 * Checked exception that FontConfigParser.parse(File) throws, with the descriptor path as message
 * and the underlying XML, I/O or font failure as cause.
 */
package com.dalrevel.pinsafe.server.captcha;

public class FontConfigParseException extends Exception {

    public FontConfigParseException() {
    }

    public FontConfigParseException(String message) {
        super(message);
    }

    public FontConfigParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public FontConfigParseException(Throwable cause) {
        super(cause);
    }

}
