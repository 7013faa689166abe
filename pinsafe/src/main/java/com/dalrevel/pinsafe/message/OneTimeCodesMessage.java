/*
 * Carries a batch of one-time codes for a PIN-less user, together with a message number.
 * MessageDispatcher.sendSecurityStrings builds it with the destination already filled in.
 * getFormattedCodes renders the codes as delivery text, and toString shows only the first half of
 * each code so it can be logged. The array is stored and returned as given.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.Serializable;

@SuppressWarnings("serial")
public class OneTimeCodesMessage extends Message implements Serializable
{

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(OneTimeCodesMessage.class);

    private String[] _codes;
    private int _number;
    
    public OneTimeCodesMessage(String username,  String destination, String[] codes, int number)
    {
        super(username, destination);
        // The codes argument is replaced by a literal so debug logging does not record them.
        logger.debugEntering(username, destination, "xxxx", number);
        _codes = codes;
        _number = number;
        logger.debugLeaving();
    }

    public String[] getCodes()
    {
        logger.debugEntering();
        logger.debugLeaving("xxxx");
        return _codes;
    }

    public String getFormattedCodes()
    {
        logger.debugEntering();

        StringBuffer result = new StringBuffer();

        // A single code is written bare. Several codes each get a dash and a two-digit index and
        // are separated by blank lines; for example, {A, B} gives "A-00" then "B-01". An empty
        // array yields an empty string.
        if (_codes.length == 1)
        {
            result.append(_codes[0]).append("\r\n");
        }
        else
        {
            for (int counter = 0; counter < _codes.length; counter++)
            {
                result.append(_codes[counter]).append("-").append(String.format("%02d", counter)).append("\r\n\r\n");
            }
        }
        
        String output = result.toString();
        logger.debugLeaving("xxxx");
        return output;
    }

    public int getNumber()
    {
        logger.debugEntering();
        logger.debugLeaving(_number);
        return _number;
    }

    @Override
    public String toString()
    {
        StringBuffer output = new StringBuffer();
        
        try
        {
            output.append(super.toString());
            output.append(", One Time Codes: ");
            
            // An empty array skips the masking, leaving only the number.
            if(_codes.length > 0)
            {
                // Mask widths come from the first code only. A later code shorter than half the
                // first makes substring throw, and the fallback text is returned.
                int fullLength = _codes[0].length();
                int halfLength = fullLength >> 1;
                
                // Masks the second half of each code
                String midString = "xxxxxxxxxx";
                // A 7-character code gives halfLength 3 and a mask of (7+1)>>1 = 4 characters, so
                // the shown width stays 7. Codes longer than 20 characters need more than ten mask
                // characters, substring throws, and the fallback text is returned.
                midString = midString.substring(0, (fullLength + 1) >> 1) + ", ";
                
                for (int i=0; i<_codes.length; i++)
                {
                    output.append(_codes[i].substring(0, halfLength)).append(midString);
                }
            }
            
            output.append("Number: ").append(_number);
        }
        catch (Exception e)
        {
            return "Could not display message.";
        }
        return output.toString();
    }

}
