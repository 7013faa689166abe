/*
 * Checked exception that BackgroundConfigParser.parse(File) throws when the descriptor or an image
 * it names cannot be read or parsed.
 */
package com.dalrevel.pinsafe.server.captcha;

public class BackgroundConfigParseException extends Exception
{

    public BackgroundConfigParseException()
    {
    }

    public BackgroundConfigParseException(String message)
    {
        super(message);
    }

    public BackgroundConfigParseException(String message, Throwable cause)
    {
        // The parser uses this form, passing the descriptor path as message and the XML or I/O
        // failure as cause.
        super(message, cause);
    }

    public BackgroundConfigParseException(Throwable cause)
    {
        super(cause);
    }

}
