/*
 * Carries a batch of one-time codes and a message number to a transport, by handing itself to
 * sendOneTimeCodesMessage.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.transport.TransportDispatch;

public class OneTimeCodesMessage extends AbstractMessage {

    private final String[] _codes;
    private final int _number;

    public OneTimeCodesMessage(final String username, final String destination, final String[] codes, final int number) {
        super(username, destination);
        _codes = codes;
        _number = number;
    }

    @Override
    public boolean dispatch(final TransportDispatch transport) {
        return transport.sendOneTimeCodesMessage(this);
    }

    public String[] getCodes() {
        return _codes;
    }

    public int getNumber() {
        return _number;
    }

    /**
     * Masks every code using the first code's length n: the first n>>1 characters show, followed
     * by (n+1)>>1 'x's. For example, with n=6, "123456" becomes "123xxx, ", and with n=7 three
     * characters show before "xxxx".
     */
    @Override
    public String toString() {
        final StringBuffer temp = new StringBuffer();
        temp.append(super.toString());
        temp.append(", One Time Codes: ");
        if (_codes.length > 0) {
            final int n = _codes[0].length();
            final int l = n >> 1;
            final String mask = "xxxxxxxxxx".substring(0, n+1>>1) + ", ";
            int i = 0;
            while (i < _codes.length) {
                temp.append(_codes[i++].substring(0, l)).append(mask);
            }
        }
        temp.append("Number: ").append(_number);
        return temp.toString();
    }
}
