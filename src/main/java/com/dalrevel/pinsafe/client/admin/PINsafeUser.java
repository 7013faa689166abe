package com.dalrevel.pinsafe.client.admin;

import com.dalrevel.utility.xml.Element;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates PINsafe users for use with AdminRequest.
 * 
 * @see com.dalrevel.pinsafe.client.admin.UserAdminRequest
 * 
 */
public final class PINsafeUser {

    /**
     * Builds the User element of an admin request. Every setting below is optional and is written
     * only when asElement is asked for detail.
     */
    private boolean autoCreateCredentials;

    private String alertTransportDestination;

    private String alertTransportName;

    /**
     * Starts empty so asElement can skip it. setGroups keeps the caller's set itself, so later
     * changes to that set show up in the next element built.
     */
    private Set<String> groups = new HashSet<String>();

    private String name;

    private String password;

    private String pin;

    /**
     * EnumMap writes entries in enum declaration order, not call order. Attaching and then
     * detaching the same policy leaves only the last value.
     */
    private Map<PINsafeUserPolicy, Boolean> policies = new EnumMap<PINsafeUserPolicy, Boolean>(PINsafeUserPolicy.class);

    /**
     * Rights follow the same ordering rule: a right that is both granted and revoked keeps the
     * value of the last call.
     */
    private Map<PINsafeUserRight, Boolean> rights = new EnumMap<PINsafeUserRight, Boolean>(PINsafeUserRight.class);

    private String stringTransportDestination;

    private String stringTransportName;

    private String oathSerialNumber;

    private boolean sendCredentials;

    public PINsafeUser(String name) {
        this.name = name;
    }

    private Element alertElement() {
        return new Element("Alert", new String[][] { { "name", alertTransportName }, { "destination", alertTransportDestination } });
    }

    /**
     * With detail false, only the User element and its name are produced. With detail true, the
     * children always come in the order Alert, Credentials, Groups, Policy, Rights, String, Oath,
     * and each appears only when it holds something.
     */
    public Element asElement(boolean detail) {
        Element u = userElement();
        if (detail) {
            if (alertTransportName != null) {
                u.addContent(alertElement());
            }
            // False flags are left out rather than written as false, so Credentials appears only
            // when at least one of these four is set.
            if ((password != null) || (pin != null) || autoCreateCredentials || sendCredentials) {
                u.addContent(credentialsElement());
            }
            if (!groups.isEmpty()) {
                u.addContent(groupsElement());
            }
            if (!policies.isEmpty()) {
                u.addContent(policyElement());
            }
            if (!rights.isEmpty()) {
                u.addContent(rightsElement());
            }
            if (stringTransportName != null) {
                u.addContent(stringElement());
            }
            if (oathSerialNumber != null) {
                u.addContent(oathElement());
            }
        }
        return u;
    }

    /**
     * Attaches (overrides) a policy on this user to true.
     */
    public void attach(PINsafeUserPolicy... p) {
        for (PINsafeUserPolicy policy : p) {
            policies.put(policy, true);
        }
    }

    private Element credentialsElement() {
        Element c = new Element("Credentials");
        if (password != null) {
            c.addAttribute(new String[] { "password", password });
        }
        if (pin != null) {
            c.addAttribute(new String[] { "pin", pin });
        }
        if (autoCreateCredentials) {
            c.addAttribute(new String[] { "autocreate", "true" });
        }
        if (sendCredentials) {
            c.addAttribute(new String[] { "send", "true" });
        }
        return c;
    }

    /**
     * Detach (Overrides) a value of a policy on this user to false.
     */
    public void detach(PINsafeUserPolicy... p) {
        for (PINsafeUserPolicy policy : p) {
            policies.put(policy, false);
        }
    }

    /**
     * Grant or override a set of rights on this user.
     */
    public void grant(PINsafeUserRight... r) {
        for (PINsafeUserRight right : r) {
            rights.put(right, true);
        }
    }

    private Element groupElement(String name) {
        return new Element("Group", new String[][] { { "name", name } });
    }

    private Element groupsElement() {
        Element e = new Element("Groups");
        for (String group : groups) {
            e.addContent(groupElement(group));
        }
        return e;
    }

    private Element policyElement() {
        Element e = new Element("Policy");
        for (Map.Entry<PINsafeUserPolicy, Boolean> p : policies.entrySet()) {
            // Adds one attribute per entry, named by the policy and valued "true" or "false".
            e.addAttribute(new String[] { p.getKey().toString(), p.getValue().toString() });
        }
        return e;
    }

    /**
     * Revoke (Overrides) user rights.
     */
    public void revoke(PINsafeUserRight... r) {
        for (PINsafeUserRight right : r) {
            rights.put(right, false);
        }
    }

    private Element rightsElement() {
        Element e = new Element("Rights");
        for (Map.Entry<PINsafeUserRight, Boolean> r : rights.entrySet()) {
            // For example, grant(helpdesk) then revoke(dual) yields dual="false" before
            // helpdesk="true", following PINsafeUserRight order.
            e.addAttribute(new String[] { r.getKey().toString(), r.getValue().toString() });
        }
        return e;
    }

    private Element oathElement() {
        Element e = new Element("Oath");
        e.addAttribute(new String[] { "SerialNumber", oathSerialNumber });
        return e;
    }

    /**
     * Sets the alert transport and destination to use.
     * 
     * @param name
     *            the transport name
     * @param destination
     *            the parameters to be used
     */
    public void setAlertTransport(String name, String destination) {
        this.alertTransportName = name;
        this.alertTransportDestination = destination;
    }

    /**
     * Auto creates or automatically overrides the users credentials with generated credentials.
     */
    public void setAutoCreateCredentials(boolean b) {
        autoCreateCredentials = b;
    }

    /**
     * Provides a set of additional groups on the users
     */
    public void setGroups(Set<String> g) {
        groups = g;
    }

    /**
     * Allocate a token to a user.
     */
    public void allocateToken(String serialNumber) {
        this.oathSerialNumber = serialNumber;
    }

    /**
     * Sets the password.
     */
    public void setPassword(String p) {
        password = p;
    }

    /**
     * Sets the users pin.
     */
    public void setPIN(String p) {
        pin = p;
    }

    /**
     * Sets the "send" flag for the credentials.
     */
    public void setSendCredentials(boolean b) {
        sendCredentials = b;
    }

    /**
     * Sets the string transport and destination to use.
     * 
     * @param name
     *            the transport name
     * @param destination
     *            the parameters to be used
     */
    public void setStringTransport(String name, String destination) {
        this.stringTransportName = name;
        this.stringTransportDestination = destination;
    }

    private Element stringElement() {
        return new Element("String", new String[][] { { "name", stringTransportName }, { "destination", stringTransportDestination } });
    }

    @Override
    public String toString() {
        // Built without detail, so the password and PIN never appear in this text.
        return asElement(false).toString();
    }

    private Element userElement() {
        return new Element("User", new String[][] { { "name", name } });
    }
}
