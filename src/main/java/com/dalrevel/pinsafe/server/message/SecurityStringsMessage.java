package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

/**
 * Concrete subclass of AbstractMessage that represents an outgoing security
 * strings message. This message is used to send an list of security strings to
 * be used directly the client device.
 */
public class SecurityStringsMessage extends AbstractMessage {

    /**
     * The security strings to be used to authenticate the user the other side
     * of the security string.
     */
    private final String[] _strings;
    /**
     * The value shown on the panel alongside the strings.
     */
    private final int _number;

    /**
     * Create a transient
     *
     * @param username a String containing the username
     * @param destination a String containing the destination
     * @param strings a list of strings
     * @param number a int containing the value to be displayed on the panel
     */
    public SecurityStringsMessage(final String username, final String destination, final String[] strings, final int number) {
        super(username, destination);
        // Save the security strings to use and also the number
        this._strings = strings;
        // The array is stored as given and getStrings returns that same array, so later changes to
        // it by anyone show in this message.
        this._number = number;
    }

    /**
     * Dispatch this message to the supplied transport layer
     *
     * @param transport the transport to dispatch the message to
     * @return true if the message was successfully dispatched, false otherwise
     */
    @Override
    public boolean dispatch(final TransportDispatch transport) {
        return transport.sendSecurityStringsMessage(this);
    }

    /**
     *
     * @return the number to be displayed on the panel
     */
    public int getNumber() {
        return _number;
    }

    /**
     *
     * @return the security strings
     */
    public String[] getStrings() {
        return _strings;
    }

    /**
     * Overridden toString method.
     *
     * @return a String representation of this class.
     */
    @Override
    public String toString() {
        final StringBuffer temp = new StringBuffer(super.toString());

        temp.append(", Security Strings: ");
        // Needs a non-null array. Each string must have at least five characters, or substring
        // throws StringIndexOutOfBoundsException. For example "ABCDEFGH" logs as "ABCDExxxxx, ".
        for (int i = 0; i < _strings.length; i++) {
            // Only print out the first five characters for security reasons
            temp.append(_strings[i].substring(0, 5));
            temp.append("xxxxx");
            temp.append(", ");
        }
        temp.append("Number: ");
        temp.append(_number);

        return temp.toString();
    }
}
