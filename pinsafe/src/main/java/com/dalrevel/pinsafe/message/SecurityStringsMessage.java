/*
 * Carries a batch of security strings and a message number for a user who has a PIN.
 * MessageDispatcher.sendSecurityStrings builds it with the destination already filled in, after
 * storing the same array on the user. getFormattedStrings renders the delivery text with a fixed
 * header line above each string. toString shows only the first five characters of each string so
 * it can be logged. The array is stored and returned as given.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.Serializable;

@SuppressWarnings("serial")
public class SecurityStringsMessage extends Message implements Serializable
{

    /*****************************************************************************
     * 
     *  Logger
     * 
     ****************************************************************************/

    @SuppressWarnings("unused")
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(SecurityStringsMessage.class);
    
    /*****************************************************************************
     * 
     * Member Data
     * 
     ****************************************************************************/

    private String[] _strings;
    /**
     * The message number passed in by the dispatcher from user.incAndGetMsgCount.
     */
    private int _number;

    /*****************************************************************************
     * 
     * Constructors
     * 
     ****************************************************************************/
    
    public SecurityStringsMessage(String username, String destination, String[] strings, int number)
    {
        super(username, destination);

        logger.debugEntering(username, destination, strings, number);
        
        _strings = strings;
        _number = number;
        
        logger.debugLeaving();
    }

    /*****************************************************************************
     * 
     * Public Functions
     * 
     ****************************************************************************/
    
    public String getFormattedStrings()
    {
        logger.debugEntering();

        StringBuffer result = new StringBuffer ();
        
        // A single string goes under the header line with no index. Several strings each get the
        // header, a dash and a two-digit index, with a blank line after; for example, the third
        // string ends in -02. An empty array yields an empty string.
        if (_strings.length == 1)
        {
            result.append("1234567890\r\n");
            result.append(_strings[0]);
            result.append("\r\n");
        }
        else
        {
            for (int counter = 0; counter < _strings.length; counter++)
            {
                result.append("1234567890\r\n");
                result.append(_strings[counter]).append("-").append(String.format("%02d", counter)).append("\r\n\r\n");
            }
        }
        
        String output = result.toString();
        logger.debugLeaving(output);
        return output;
    }
    
    public int getNumber()
    {
        logger.debugEntering();
        logger.debugLeaving(_number);
        return _number;
    }
    
    public String[] getStrings()
    {
        logger.debugEntering();
        logger.debugLeaving(_strings);
        return _strings;
    }

    @Override
    public String toString()
    {
        try
        {
            StringBuffer output = new StringBuffer(super.toString());
            output.append(", Security Strings: ");
            
            // Each string shows its first five characters followed by a fixed five-character mask.
            // A string shorter than five characters makes substring throw, and the fallback text
            // is returned instead.
            for (int i=0; i<_strings.length; i++)
            {    
                output.append(_strings[i].substring(0, 5));
                output.append("xxxxx");
                output.append(", ");
            }
            
            // Added after the masked strings, so an empty array gives only the superclass text,
            // the label and the number.
            output.append("Number: ");
            output.append(_number);
            return output.toString();
        }
        catch (Exception e)
        {
            return "Could not display message.";
        }
    }
    
}
