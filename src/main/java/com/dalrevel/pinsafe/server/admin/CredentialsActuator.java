package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;

import org.xml.sax.Attributes;

/**
 * Processes a "Credentials" admin request element
 *
 */
public final class CredentialsActuator extends AbstractUserFunctionActuator
{
    /**
     * Contains the supported attributes for a CredentialsActuator
     */
    private static final Collection<String> SUPPORTED_ATTRIBUTES
            = Arrays.asList("password", "pin", "autocreate", "send");
    /**
     * null means the attribute was absent from the request, and "" means it was given empty;
     * action treats these differently.
     */
    private String password;
    private String pin;
    private boolean autoCreate;
    private boolean send;

    /**
     * Constructor - sets the attributes this actuator supports (and therefore will use from an admin request)
     */
    public CredentialsActuator()
    {
        super("Credentials", SUPPORTED_ATTRIBUTES);
    }

    /**Generate the password and PIN and then send these per database action and return tag indicating success
     *
     * @param id The repository id
     * @return The Element of type Credentials inside the response XML
     */
    @Override
    Element action(int id)
    {
        PINsafeUser u = user.getUser();
        boolean setNew = false;
        // autocreate ignores any supplied password or PIN and always writes freshly generated
        // ones.
        if (autoCreate) {
            setNew = true;
            //set up password
            ConfigurationSection policySection = ConfigurationStore.getSection("policy");
            ConfigurationGroup passwordGroup = policySection.getGroup("password");
            // If enforcepassword is false the password is empty, but a PIN is still generated.
            if (passwordGroup.getBoolean("enforcepassword")) {
                password = Utility.getRandomPassword();
            } else {
                password = "";
            }
            //set up pin
            ConfigurationGroup pinGroup = policySection.getGroup("pin");
            // The policy values are stored as Long and narrowed to int.
            pin = Utility.getCompliantPIN(pinGroup.getLong("pinsize").intValue(),
                                          pinGroup.getLong("maxrepeats").intValue(),
                                          pinGroup.getBoolean("patternsok"));
        } else {
            // credentials may be null, and absent values then become "".
            StringTuple credentials = u.getCredentials();
            // An absent value keeps the current credential, so a later send has something to send
            // without causing a write.
            if (password == null) {
                password = credentials != null ? credentials.a() : "";
            } else if (!"".equals(password)) {
                setNew = true;
            }
            if (pin == null) {
                pin = credentials != null ? credentials.b() : "";
            } else if (!"".equals(pin)) {
                setNew = true;
            }
        }
        boolean result = true;
        // Nothing is written unless a credential was generated or a non-empty one was supplied.
        if (setNew) {
            result = u.setCredentials(password, pin);
        }
        // A failed write skips sending and reports failure; with no write, sending still happens.
        if (result && send) {
            // The stored credentials can themselves be null, so nulls become "" before sending.
            if (password == null) {
                password = "";
            }
            if (pin == null) {
                pin = "";
            }
            result = MessageDispatcher.sendCredentials(u, password, pin);
        }
        return tag(result);
    }

    @Override
    void processAttributes(Attributes attributes)
    {
        password = attributes.getValue("password");
        pin = attributes.getValue("pin");
        // A missing value, or anything other than "true" in any case, gives false.
        autoCreate = Boolean.parseBoolean(attributes.getValue("autocreate"));
        send = Boolean.parseBoolean(attributes.getValue("send"));
    }

    @Override
    public Element read(PINsafeUser u)
    {
        // Setting required makes Credentials appear in every user read, but it carries only a
        // success tag and no values.
        required = true; // to force this to occur whenever we read a user
        return tag(true);
    }
}
