package com.dalrevel.pinsafe.thirdParty;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.PathStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.user.repository.ADRepository;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.Tuple;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

/**
 * This class implements the required functionality to manage the Windows GINA operating system
 * accesses. Should be used as a third party object
 * 
 */
public class WindowsGINA implements PinsafeThirdParty {
    
    /* Windows flag used to set a password to never expire */
    private static final long ADS_UF_DONT_EXPIRE_PASSWD = 0x00010000;

    /* Windows flag used to set a password to "must be reset" */
    private static final long ADS_UF_PASSWORD_EXPIRED = 0x00800000;
    
    /* Minimum length of the generated passwords, used when the AD requires a shorter one */
    private static final long DEFAULT_PWD_LENGTH = 20;
    
    /* Logger instance */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(WindowsGINA.class);
    
    /* Static random number generator instance */
    private static Random rand = null;
    
    /* Handle to the "gina" configuration section */
    private ConfigurationSection ginaSection;
    
    /* Handle to the "activedirectory" configuration group */
    private ConfigurationGroup activeDirGroup;
    
    /* String containing the actual name of the backup location */
    private String backupPath = "";
    
    /* Reference of the current domain name */
    private String domainName = null;
    
    /* String containing the path to the file to store the provisioned repositories */
    private String origPath = "";
    
    /* Map storing the repositories and the passwords */
    private ConcurrentHashMap<String, String> passwords = null;
    
    /**
     * Default class constructor that performs the configuration parameters settings and the
     * password storage structure initialisation
     */
    public WindowsGINA() {
        logger.debugEntering();
        
        // Initialise the configuration settings        
        ginaSection = ConfigurationStore.getSection("gina");
        activeDirGroup = ginaSection.getGroup("activedirectory");
        activeDirGroup.registerString("server", "");
        activeDirGroup.registerString("administrator", "");
        activeDirGroup.registerSecret("password");
        activeDirGroup.registerBoolean("usedummyssl", false);
        
        // Check the SecureRandom availability
        if (rand == null) {
            try {
                rand = SecureRandom.getInstance("SHA1PRNG");
            }
            catch (Exception e) {
                logger.error("LOG_SECURERANDOM_FAILED", e);
                rand = new Random();
            }
        }
        
        // Load the content of the passwords database, falling back to the backup one if the
        // original cannot be loaded
        origPath = PathStore.getPath("ADPasswordFile");
        backupPath = origPath + ".old";
        File f = new File(origPath);
        File g = new File(backupPath);
        if (f.exists()) {
            if (!load(f)) {
                load(g);
            }
        } else if (g.exists()) {
            load(g);
        } else {
            passwords = new ConcurrentHashMap<String, String>();
        }
        logger.debugLeaving();
    }

    /**
     * Checks the licensing with the input one.
     * 
     * @param domain A non-used input parameter (requried by the interface)
     */
    public void checkLicense(String domain) {
        logger.debugEntering(domain);
        logger.debugLeaving();
    }
    
    /**
     * Method used to obtain an array of attributes' values given the names of the attributes. For
     * every input attribute name, this method returns the corresponding value in the same order as
     * the names were provided.
     * 
     * @param context DirContext instance used to access the Active Directory
     * 
     * @param distinguishedName Distinguished name of the object in the AD to get the attributes values from.
     * 
     * @param attributeNames Array containing the names of the attributes to retrieve
     * 
     * @return The attributes' values array
     */
    private String[] getAttributes(DirContext context, String distinguishedName, String[] attributeNames) {
        String[] result = null;
        logger.debugEntering(distinguishedName, attributeNames);
        try {
            Attributes attributes = context.getAttributes(distinguishedName, attributeNames);
            if (attributes.size() > 0) {
                Hashtable<String,String> initialResults = new Hashtable<String,String>(attributes.size());
                NamingEnumeration<?> namingEnumeration = attributes.getAll();
                while (namingEnumeration.hasMore()) {
                    Attribute attribute = (Attribute) namingEnumeration.next();
                    initialResults.put(attribute.getID(), (String) attribute.get());
                }
                result = new String[attributeNames.length];
                for (int i=0; i<result.length; i++) {
                    result[i] = initialResults.get(attributeNames[i]);
                }
            }
        }
        catch (Exception e) {
            logger.error("LOG_GINA_ATTRIBUTE_FAILED", e);
            result = null;
        }
        logger.debugLeaving(result);
        return result;
    }
    
    /**
     * Obtain the Directory Context for the currently configured Active Directory
     * 
     * @return The DirContext instance
     * @throws NamingException for exceptions during the DirContext generation
     */
    private DirContext getDirContext() throws NamingException {
        InitialDirContext dirContext = null;
        logger.debugEntering();
        String url = "ldap://" + activeDirGroup.getString("server") + ":636/";
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put("com.sun.jndi.ldap.connect.pool", "true");
        env.put(Context.SECURITY_PROTOCOL, "ssl");
        if (activeDirGroup.getBoolean("usedummyssl")) {
            env.put("java.naming.ldap.factory.socket", "com.dalrevel.pinsafe.user.DummySSLSocketFactory");
        }
        env.put(Context.SECURITY_PRINCIPAL, activeDirGroup.getString("administrator"));
        env.put(Context.SECURITY_CREDENTIALS, activeDirGroup.getSecret("password"));
        env.put(Context.REFERRAL, "ignore");
        dirContext = new InitialDirContext(env);
        logger.debugLeaving(dirContext);
        return dirContext;
    }
    
    /**
     * Load the content of the working file database containing the associations between users and
     * their passwords
     * 
     * @param f Reference to the file to use to load the passwords
     * 
     * @return true if the file was correctly loaded
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    private synchronized boolean load(File f) {
        boolean result = false;
        logger.debugEntering(f);
        try {
            try (FileInputStream fin = new FileInputStream(f);
                 ObjectInputStream in = new ObjectInputStream(fin)) {
            passwords = (ConcurrentHashMap) in.readObject();
            in.close();
            fin.close();
            result = true;
            }
        }
        catch (Exception e) {
            logger.error("LOG_GINA_PASSWORD_LOAD_FAILED", e);
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Processes the requests sent by this agent to check if the user is provisioned in the AD. If
     * so, it returns a string containing the fields to validate via the Swivel Windows provider
     * 
     * @param data The data submitted with the request
     * @param username The name of the user the submission comes from
     * @param submissionAction The particular action info this is related with
     * @param response The response submitted, if any
     * 
     * @return A PinsafeThirdPartyResult object describing the output action
     */
    public PinsafeThirdPartyResult processData(String data, String username,
                                               Auth.Action submissionAction, String response) {
        PinsafeThirdPartyResult result = null;
        logger.debugEntering(data, username, submissionAction, response);
        if (passwords == null) {
            result = new PinsafeThirdPartyResult(false, "");
            logger.debugLeaving(result);
            return result;
        }
        PINsafeUser pinsafeUser = ModeManager.getMode().getUser(username);
        if (pinsafeUser == null) {
            result = new PinsafeThirdPartyResult(false, "");
            logger.debugLeaving(result);
            return result;
        }
        try {
            String distinguishedName = pinsafeUser.getRepositoryName();
            if (passwords.containsKey(distinguishedName)) {
                if (submissionAction == Auth.Action.LOGIN) {
                    // For login, the domain, the AD password and the Swivel credentials are returned
                    Tuple<String, String> userCredentials = pinsafeUser.getCredentials();
                    StringBuffer sb = new StringBuffer();
                    Element element = new Element("domain", domainName);
                    sb.append(element.toString());
                    element = new Element("password", passwords.get(distinguishedName));
                    sb.append(element.toString());
                    element = new Element("swivelpassword", userCredentials.a());
                    sb.append(element.toString());
                    element = new Element("swivelpin", userCredentials.b());
                    sb.append(element.toString());
                    result = new PinsafeThirdPartyResult(true, sb.toString());
                } else {
                    // For any other action, success is returned without data
                    result = new PinsafeThirdPartyResult(true, "");
                }
            } else if (response == null) {
                result = new PinsafeThirdPartyResult(true, "");
            } else {
                result = new PinsafeThirdPartyResult(false, "");
            }
        }
        finally {
            pinsafeUser.close();
        }
        logger.debugLeaving(result.getResult());
        return (result);
    }
    
    /**
     * Resets the user password in the Active Directory in a way that strongly ensures that the
     * minimum password requirements will be met.
     * 
     * @param context DirContext instance used to access the Active Directory
     * 
     * @param distinguishedName Distinguished name of the particular user to reset the password for
     * 
     * @param minPwdLength Minimum length the reset password must meet
     * 
     * @param pwdProperties Password properties of the domain
     * 
     * @return true if the password was correctly reset, false otherwise
     */
    private boolean resetPassword(DirContext context, String distinguishedName, long minPwdLength, long pwdProperties) {
        boolean result = false;
        logger.debugEntering(distinguishedName, minPwdLength, pwdProperties);
        // This function not only resets the password in the AD, it also stores the generated
        // password in the internal repository.
        // The minimum length obtained from the domain is used to generate a strong password
        // compliant with the policy defined in the Active Directory
        minPwdLength = Math.max(minPwdLength, DEFAULT_PWD_LENGTH);
        boolean hasUpper = false, hasLower = false, hasDigit = false;
        StringBuffer password = new StringBuffer();
        while (password.length() < minPwdLength || !hasUpper || !hasLower || !hasDigit || (password.length() > 127)){
            // Too long for the AD, start again
            if (password.length() > 127) {
                password.setLength(0);
                hasUpper = false;
                hasLower = false;
                hasDigit = false;
            }
            // This character selector must be able to select from any of the valid ANSI character
            // set, including the 32 first non-printable ones
            char newChar = (char) rand.nextInt(256);
            if (Character.isUpperCase(newChar)) {
                hasUpper = true;
                password.append(newChar);
            } else if (Character.isLowerCase(newChar)) {
                hasLower = true;
                password.append(newChar);
            } else if (Character.isDigit(newChar)) {
                hasDigit = true;
                password.append(newChar);
            }
        }
        try {
            // The password must be Unicode encoded with \" marks
            ModificationItem[] mods = new ModificationItem[1];
            byte[] newPassword = ("\"" + password + "\"").getBytes("UTF-16LE");
            mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", newPassword));
            context.modifyAttributes(distinguishedName, mods);
            passwords.put(distinguishedName, password.toString());
            result = true;
        }
        catch (Exception e) {
            logger.error("LOG_GINA_PASSWORD_RESET_FAILED", e);
        }
        if (result) {
            logger.info("LOG_GINA_PASSWORD_RESET", distinguishedName);
            save();
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Method that saves the content of the password database. The previous database file is
     * moved to the backup location and then the data is saved to the main location
     */
    private synchronized void save() {
        logger.debugEntering();
        
        // Create the file references, get rid of the old backup file, and rename the old active
        // database to the backup file name
        File f = new File(origPath);
        File g = new File(backupPath);
        if (f.exists()) {
            if (g.exists()) {
                g.delete();
            }
            if (!f.renameTo(g)) {
                logger.error("LOG_FILE_RENAME_FAILED", f.getPath(), g.getPath());
            }
        }
        try {
            try (FileOutputStream fout = new FileOutputStream(f);
                 ObjectOutputStream out = new ObjectOutputStream(fout)) {
            out.writeObject(passwords);
            out.flush();
            out.close();
            fout.close();
            }
        }
        catch (Exception e) {
            logger.error("LOG_GINA_PASSWORD_SAVE_FAILED", e);
        }
        logger.debugLeaving();
    }
    
    /**
     * Synchronises the provisioned users with the given list of users. Users no longer in the
     * list are de-provisioned, newly provisioned users get a new password and users whose
     * password has expired get their password reset.
     * 
     * @param type Name of the repository server the users have been read from
     * 
     * @param candidates The full list of users to provision
     */
    public synchronized void setUsers(String type, HashSet<String> candidates) {
        logger.debugEntering(candidates);
        RepositoryManager repositoryManager = RepositoryManager.getInstance();
        if (repositoryManager.getServer(type).getRepository().getClass() != ADRepository.class) {
            return;            
        }
        if (ModeManager.getMode() == null) {
            return;
        }
        if (passwords == null) {
            passwords = new ConcurrentHashMap<String, String>();
        }
        if (candidates == null || candidates.size() == 0) {
            return;
        }
        DirContext dirContext = null;
        try {
            
            // Obtain the parameters defining the current Active Directory domain password policy
            dirContext = getDirContext();
            String basedn = getAttributes(dirContext, "", new String[]{"defaultNamingContext"})[0];
            String[] attributeVals = getAttributes(dirContext, basedn, new String[]{"dc", "maxPwdAge","minPwdAge", "minPwdLength", "pwdProperties" });
            domainName = attributeVals[0];
            long maxPwdAge = Long.parseLong(attributeVals[1]);
            long minPwdAge = Long.parseLong(attributeVals[2]);
            long minPwdLength = Long.parseLong(attributeVals[3]);
            long pwdProperties = Long.parseLong(attributeVals[4]);

            // Convert the password ages from 100-nanosecond intervals to milliseconds and compute
            // the date before which a password is considered expired
            maxPwdAge = Math.abs(maxPwdAge / 10000);
            minPwdAge = Math.abs(minPwdAge / 10000);
            long changeDate = System.currentTimeMillis() + 86400L * 1000L - maxPwdAge;
            Date expirationLimit = new Date(changeDate);
            HashSet<String> distinguishedNames = new HashSet<String>(candidates.size());
            for (String user : candidates) {
                PINsafeUser pinsafeUser = ModeManager.getMode().getUser(user);
                if (pinsafeUser != null) {
                    try {
                        distinguishedNames.add(pinsafeUser.getRepositoryName());
                    }
                    finally {
                        pinsafeUser.close();
                    }
                }
            }
            
            // Now match every provisioned user name with the username list obtained, if the
            // provisioned username is not there anymore, this user does not belong to the
            // particular type of users anymore, and should be automatically de-provisioned
            passwords.keySet().retainAll(distinguishedNames);    
            
            // Fill up the password database
            // For users already provisioned, check that the password has not expired and if it has
            // expired reset it
            for (String u : distinguishedNames) {
                if (!passwords.containsKey(u)) {
                    // For newly provisioned users, a new password must be set
                    resetPassword(dirContext, u, minPwdLength, pwdProperties);
                } else {
                    String[] result = getAttributes(dirContext, u, new String[]{"pwdLastSet", "userAccountControl"});
                    if (result == null) {
                        continue;
                    }
                    long userAccountControl = Long.parseLong(result[1]);
                    WindowsDate pwdLastSet = new WindowsDate(Long.parseLong(result[0]));
                    if (((userAccountControl & ADS_UF_PASSWORD_EXPIRED) != 0) || ((userAccountControl & ADS_UF_DONT_EXPIRE_PASSWD) == 0 && pwdLastSet.before(expirationLimit))) {
                        resetPassword(dirContext, u, minPwdLength, pwdProperties);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error("LOG_GINA_SYNC_FAILED", e);
        }
        finally {
            // Clean the possible dangling contexts
            try {
                dirContext.close();
            }
            catch (Exception e) {
                // ignored
            }
        }
        logger.debugLeaving();
    }

	@Override
	public void disable() {
		ginaSection.setHidden(true);
        
    }

	@Override
	public void enable() {
		ginaSection.setHidden(false);
		
	}

}
