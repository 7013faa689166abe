package com.dalrevel.pinsafe.server.utility;

import com.dalrevel.pinsafe.server.user.PINsafeUser;

/**
 * Creates security strings. The class used is named in the configuration (see Config).
 */
public interface SecurityStringGenerator {

    /**
     * @return a security string of the default length.
     */
    public String create();

    /**
     * @param pinless true for a pinless user, who gets a string of the one-time code length.
     * @return a security string.
     */
    public String create(boolean pinless);

    /**
     * @param length the number of characters.
     * @return a security string.
     */
    public String create(long length);

    /**
     * @param count the number of strings.
     * @param length the number of characters in each.
     * @return the security strings.
     */
    public String[] create(int count, long length);

    /**
     * @param count the number of strings.
     * @param user the user, whose rights decide the length.
     * @return the security strings.
     */
    public String[] create(int count, PINsafeUser user);

    /**
     * @return a security string of digits only, as the single channel pinpad needs.
     */
    public String createNumeric();
}
