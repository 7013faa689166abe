/*
 * Acts as a third-party handler that, on a login, reads a short tagged request, issues the
 * requested number of security strings each paired with a hash tied to the user, and stores or
 * fetches a cached password per user and agent id, returning all of it as XML fragments. The
 * constructor registers the "gina" configuration and sets up a random generator shared by all
 * instances; enable and disable only toggle that section's visibility. processData looks up the
 * user, runs parseData (which calls parseDataElement up to three times), calls getHash once per
 * string, and closes the user in a finally block.
 */
package com.dalrevel.pinsafe.server.thirdparty;

import com.dalrevel.pinsafe.server.agent.AuthenticationAction;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.xml.Element;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Set;

public class WindowsGINA implements PinsafeThirdParty
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(WindowsGINA.class);
    /**
     * Shared by every instance and created only by the first constructor that finds it null.
     */
    private static Random rand  = null;

    private ConfigurationSection    ginaSection;
    private ConfigurationGroup      activeDirGroup;

    public WindowsGINA()
    {
        // Registers the Active Directory settings with their defaults; the password is registered
        // as encrypted and given no default.
        ginaSection = ConfigurationStore.getSection("gina");
        activeDirGroup = ginaSection.registerGroup("activedirectory");
        activeDirGroup.registerString("server", "");
        activeDirGroup.registerString("administrator", "");
        activeDirGroup.registerEncrypted("password");
        activeDirGroup.registerBoolean("usedummyssl", false);

        // Create random number generator
        if (rand == null)
        {
            try
            {
                rand = SecureRandom.getInstance("SHA1PRNG");
            }
            catch (NoSuchAlgorithmException x)
            {
                logger.error("SECURE_RANDOM_FAILED", x);
                // Falls back to a plain generator so construction still succeeds when SHA1PRNG is
                // not available.
                rand = new Random();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.thirdparty.PinsafeThirdParty#checkLicense(java.lang.String)
     */
    @Override
    public void checkLicense(String licenseKey)
    {
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.thirdparty.PinsafeThirdParty#deleteUsers(java.lang.String, java.util.Set)
     */
    @Override
    public void deleteUsers(String serverName, Set<String> users)
    {
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.thirdparty.PinsafeThirdParty#disable()
     */
    @Override
    public void disable()
    {
        // Hiding the section is the only effect of disabling; processData keeps working
        // regardless.
        ginaSection.setHidden(true);
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.thirdparty.PinsafeThirdParty#enable()
     */
    @Override
    public void enable()
    {
        ginaSection.setHidden(false);
    }

    // SHA-1 of secret, lower-case username, security string and user credentials, 6-bit encoded
    private String getHash(PINsafeUser pinsafeUser, String secString, String secret)
    {
        // Concatenates, with no separators, the secret, the lower-cased username, the security
        // string and both credential parts, so a change to any of them or to their order changes
        // the hash.
        StringBuilder key = new StringBuilder(secret);
        key.append(pinsafeUser.getUsername().toLowerCase());
        key.append(secString);
        StringTuple credentials = pinsafeUser.getCredentials();
        key.append(credentials.a());
        key.append(credentials.b());

        MessageDigest secHandler;
        try
        {
            secHandler = MessageDigest.getInstance("SHA-1");
            byte[] input = key.toString().getBytes("UTF-8");
            byte[] output = secHandler.digest(input);

            // The 20-byte SHA-1 digest is passed through the 6-bit encoder and read back as UTF-8
            // text; if the algorithm or encoding is missing, the error is logged and an empty
            // string is returned instead.
            return new String(Utility.to6BitXML(output), "UTF-8");
        }
        catch (NoSuchAlgorithmException e) {logger.error(e);}
        catch (UnsupportedEncodingException e) {logger.error(e);}
        return "";
    }

    /**
     * Holds the values parsed from one request; the defaults (no password, no agent id, zero
     * strings) remain for any tag that is absent.
     */
    private class CPData
    {
        private String password;
        private String agentId;
        private int stringCount;
        public CPData()
        {
            setPassword(null);
            setAgentId(null);
            setStringCount(0);
        }
        public String getPassword()
        {
            return password;
        }
        public void setPassword(String password)
        {
            this.password = password;
        }
        public String getAgentId()
        {
            return agentId;
        }
        public void setAgentId(String agentId)
        {
            this.agentId = agentId;
        }
        public int getStringCount()
        {
            return stringCount;
        }
        public void setStringCount(int stringCount)
        {
            this.stringCount = stringCount;
        }

    }

    /**
     * Reads one "<tag>value</tag>" at the very start of the string and returns the index just past
     * the closing '>', or -1 when no well-formed element is found. For "<id>A1</id>…", the tag is
     * "id", the closing tag starts at 6, the value is "A1", and 11 is returned. Tag names must
     * match exactly between the opening and closing tag but are compared with the known names
     * ignoring case, and unknown tags are still consumed; the value runs to the first "</", so
     * nested tags are not supported.
     */
    private int parseDataElement(String requestData, CPData cpData, boolean isFirst)
    {
        if (requestData.startsWith("<"))
        {
            int endIndex = requestData.indexOf(">");
            if (endIndex > 0)
            {
                String tag = requestData.substring(1, endIndex);
                int endTagIndex = requestData.indexOf("</", endIndex);
                if (endTagIndex > endIndex)
                {
                    String value = requestData.substring(endIndex + 1, endTagIndex);

                    endIndex = requestData.indexOf(">", endTagIndex);
                    if (endIndex > endTagIndex)
                    {
                        // Check that opening and closing tags match
                        if (tag.compareTo(requestData.substring(endTagIndex + 2, endIndex)) == 0)
                        {
                            if (tag.toLowerCase().equals("stringcount"))
                            {
                                try
                                {
                                    int nStrings = Integer.parseInt(value);
                                    cpData.setStringCount(nStrings);
                                }
                                catch (NumberFormatException e)
                                {
                                    // Fall back to one string if the count is not a number
                                    cpData.setStringCount(1);
                                }
                            }
                            else if (tag.toLowerCase().equals("cachedpassword"))
                            {
                                cpData.setPassword(value);
                            }
                            else if (tag.toLowerCase().equals("id"))
                            {
                                cpData.setAgentId(value);
                            }
                            return endIndex + 1;
                        }
                    }
                }
            }
        }
        else if (isFirst)
        {
            // Data without tags is taken as a plain string count
            try
            {
                // For an untagged first element, "3" sets a count of 3 and "abc" sets 1; -1 is
                // still returned, so nothing after it is parsed.
                int nStrings = Integer.parseInt(requestData);
                cpData.setStringCount(nStrings);
            }
            catch (NumberFormatException e)
            {
                // Fall back to one string if the count is not a number
                cpData.setStringCount(1);
            }
        }
        // -1 tells parseData to stop reading further elements.
        return -1;
    }

    private CPData parseData(String requestData)
    {
        int nextIndex;
        CPData cpData = new CPData();
        requestData = requestData.trim();

        // At most three elements are read, each from the trimmed remainder of the previous one,
        // and parsing stops at the first that fails. A repeated tag overwrites the earlier value,
        // and a fourth element is ignored.
        nextIndex = parseDataElement(requestData, cpData, true);
        if (nextIndex > 0)
        {
            requestData = requestData.substring(nextIndex).trim();

            nextIndex = parseDataElement(requestData, cpData, false);
            if (nextIndex > 0)
                parseDataElement(requestData.substring(nextIndex).trim(), cpData, false);
        }

        return cpData;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.thirdparty.PinsafeThirdParty#processData(java.lang.String, java.lang.String, com.dalrevel.pinsafe.server.agent.AuthenticationAction, java.lang.String)
     */
    @Override
    public PinsafeThirdPartyResult processData(String source, String username, AuthenticationAction action, String data)
    {
        PinsafeThirdPartyResult result = null;
        // An unknown user yields a failure result; this return comes before the try block, so
        // close is never reached with a null user.
        PINsafeUser pinsafeUser = ModeManager.getMode().getUser(username);
        if (pinsafeUser == null)
        {
            result = new PinsafeThirdPartyResult(false, "");
            return result;
        }

        try
        {
            if (action == AuthenticationAction.LOGIN )
            {
                StringBuffer xml = new StringBuffer();
                // Null or empty data still produces a successful result, with an empty message.
                if (data != null && !"".equals(data))
                {
                    CPData cpData = parseData(data.trim());
                    int stringCount = cpData.getStringCount();

                    // Generate security strings with their hashes
                    if (stringCount > 0 )
                    {
                        Element newStrings = new Element("SecurityStrings");
                        // The PINLESS right is passed to the generator for every string created
                        // for this user.
                        boolean pinless = pinsafeUser.getRights().contains(UserRight.PINLESS);

                        // A zero or negative count, for example from
                        // "<stringcount>-2</stringcount>", creates no SecurityStrings element at
                        // all.
                        for (int i = 0; i < stringCount; i++)
                        {
                            Element secString = new Element("SecurityString");
                            String ss = Config.getSsg().create(pinless);
                            // Each generated string is hashed separately, so every SecurityString
                            // carries its own String and Hash pair.
                            String hc = getHash(pinsafeUser, ss, "secret");
                            secString.addContent(new Element("String", ss));
                            secString.addContent(new Element("Hash", hc));
                            newStrings.addContent(secString);
                        }

                        xml.append(newStrings.toString());
                    }

                    // Store and retrieve cached password
                    String agentId = cpData.getAgentId();
                    String password = cpData.getPassword();
                    // A cached password is handled only when an agent id is present. A supplied
                    // password, including an empty one, is stored for that user and agent;
                    // otherwise the stored one is looked up. The Id is always echoed, and
                    // CachedPassword only when a password was supplied or found.
                    if (agentId != null && !"".equals(agentId))
                    {
                        if (password != null)
                            DatabaseManager.getDatabase().storeCachedPassword(pinsafeUser.getID(), agentId, password);
                        else
                            password = DatabaseManager.getDatabase().getCachedPassword(pinsafeUser.getID(), agentId);

                        Element agentIdElem = new Element("Id");
                        agentIdElem.addContent(agentId);
                        xml.append(agentIdElem.toString());
                        if (password != null)
                        {
                            Element cachedPassword = new Element("CachedPassword");
                            cachedPassword.addContent(password);
                            xml.append(cachedPassword.toString());
                        }
                    }
                }
                // The fragments are appended with no common root element, in this order:
                // SecurityStrings, then Id, then CachedPassword.
                result = new PinsafeThirdPartyResult(true, xml.toString());
            }
            else
            {
                // Actions other than login succeed with an empty message, so they add no return
                // data for this handler.
                result = new PinsafeThirdPartyResult(true, "");
            }
        }
        finally
        {
            // Releases the user even when string generation or a database call throws; the
            // exception still propagates to the caller.
            pinsafeUser.close();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.thirdparty.PinsafeThirdParty#setUsers(java.lang.String, java.util.Set)
     */
    @Override
    public synchronized void setUsers(String serverName, Set<String> users)
    {
    }
}
