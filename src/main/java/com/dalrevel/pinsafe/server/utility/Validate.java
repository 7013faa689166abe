package com.dalrevel.pinsafe.server.utility;

/**
 * This class holds methods to inspect and validate data.
 * 
 */
public final class Validate
{
    /**
     * True for any non-null, non-empty string; content and length are not checked, so " " passes.
     */
    public static boolean validateOTC(String OTC)
    {
        // Just a simple null and empty string check for now.
        if (OTC == null)
            return false;
        if (OTC.length() == 0)
            return false;
        else
            return true;
    }

    // So that nobody can accidently create a Validate object
    private Validate()
    {
    }
}
