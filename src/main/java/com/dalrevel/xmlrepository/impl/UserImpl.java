/*
 * Presents a user element of an XMLBeans document as typed Java accessors that read and write
 * child elements in the underlying XML store rather than in Java fields. Every accessor locks the
 * document's monitor, checks that this object is still attached, and then works on the child named
 * by one of the QName constants; every lookup and removal uses index 0. Plain getters return the
 * first matching child's text or boolean, with null or false when it is absent, while the
 * x-prefixed getters return the typed node itself. Setters reuse the first matching child or add
 * one, unset removes the first match, and isSet counts matches. Groups and agents are nested
 * complex children with their own types.
 */
package com.dalrevel.xmlrepository.impl;

import com.dalrevel.xmlrepository.Agents;
import com.dalrevel.xmlrepository.Groups;
import com.dalrevel.xmlrepository.User;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlBoolean;
import org.apache.xmlbeans.XmlToken;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * An XML user element.
 *
 * This is a complex type.
 */
public class UserImpl extends XmlComplexContentImpl implements User {
    /**
     * Each QName pairs the shared namespace URI with a child's local name, and the store matches
     * on both parts, so a child with the same local name in a different namespace is not found by
     * any accessor here.
     */
    private static final QName USERNAME = new QName("http://dalrevel.com/xmlrepository", "username");
    /**
     * The local name is hyphenated while the accessor is camel-cased; the hyphenated form is the
     * one that must appear in the XML.
     */
    private static final QName FIRSTNAME = new QName("http://dalrevel.com/xmlrepository", "first-name");
    private static final QName LASTNAME = new QName("http://dalrevel.com/xmlrepository", "last-name");
    private static final QName EMAIL = new QName("http://dalrevel.com/xmlrepository", "email");
    private static final QName PHONE = new QName("http://dalrevel.com/xmlrepository", "phone");
    private static final QName CUSTOM = new QName("http://dalrevel.com/xmlrepository", "custom");
    private static final QName PASSWORD = new QName("http://dalrevel.com/xmlrepository", "password");
    private static final QName PIN = new QName("http://dalrevel.com/xmlrepository", "pin");
    private static final QName GROUPS = new QName("http://dalrevel.com/xmlrepository", "groups");
    private static final QName AGENTS = new QName("http://dalrevel.com/xmlrepository", "agents");
    /**
     * This local name is camel-cased, unlike first-name and last-name, so the XML element is
     * expiryDate and not expiry-date.
     */
    private static final QName EXPIRYDATE = new QName("http://dalrevel.com/xmlrepository", "expiryDate");
    private static final QName DISABLED = new QName("http://dalrevel.com/xmlrepository", "disabled");
    /**
     * custom2 to custom5 are separate element names, so a value stored under one never appears
     * through another's accessor or through the custom accessors.
     */
    private static final QName CUSTOM2 = new QName("http://dalrevel.com/xmlrepository", "custom2");
    private static final QName CUSTOM3 = new QName("http://dalrevel.com/xmlrepository", "custom3");
    private static final QName CUSTOM4 = new QName("http://dalrevel.com/xmlrepository", "custom4");
    private static final QName CUSTOM5 = new QName("http://dalrevel.com/xmlrepository", "custom5");

    /**
     * The schema type given here describes this element's content model, and the base class uses
     * it to bind each child found in the store to its generated type, such as Groups or XmlToken.
     */
    public UserImpl(SchemaType sType) {
        super(sType);
    }

    /**
     * Gets the "username" element
     */
    public String getUsername() {
        // Locking monitor() serializes this read with other access to the same document, and
        // check_orphaned runs first so that no store access happens when this object has been
        // detached from its document.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            // find_element_user returns the first child named username or null; the SimpleValue
            // view gives string access to that node whatever its generated type.
            target = (SimpleValue) get_store()
                    .find_element_user(USERNAME, 0);
            // A missing username gives null rather than an empty string, so a caller can tell an
            // absent element from one with empty text.
            if (target == null) {
                return null;
            }
            // The string comes from the node's current content in the store, so a later set
            // through xgetUsername's node shows up here on the next call.
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "username" element
     */
    public XmlToken xgetUsername() {
        // The node returned is the store's own XmlToken and not a copy, so calling set on it
        // changes the document directly; it is null when there is no username child.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(USERNAME, 0);
            return target;
        }
    }

    /**
     * Sets the "username" element
     */
    public void setUsername(String username) {
        // Find-then-add means this method never adds a second username when one exists: the first
        // call on a user without one appends it, and later calls rewrite that node, so
        // setUsername("a") then setUsername("b") leaves one child holding b.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(USERNAME, 0);
            if (target == null) {
                // The new child is typed by the schema for this name, which is why it can be cast
                // to SimpleValue before any text is written.
                target = (SimpleValue) get_store()
                        .add_element_user(USERNAME);
            }
            target.setStringValue(username);
        }
    }

    /**
     * Sets (as xml) the "username" element
     */
    public void xsetUsername(XmlToken username) {
        // Unlike setUsername, this takes a typed token, so the value is copied together with its
        // XML content rather than passed as a plain string.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(USERNAME, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(USERNAME);
            }
            // set copies the content of the argument into the child in the store; the argument is
            // not attached, so changing it afterwards does not reach this document.
            target.set(username);
        }
    }

    /**
     * Gets the "first-name" element
     */
    public String getFirstName() {
        // first-name has isSet and unset companions, unlike username; this getter returns null
        // when the element is absent, so null and an empty first-name stay distinct.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(FIRSTNAME, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "first-name" element
     */
    public XmlToken xgetFirstName() {
        // Returns the live node or null; code holding this node sees later setFirstName calls on
        // the same user, since both work on the same child.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(FIRSTNAME, 0);
            return target;
        }
    }

    /**
     * True if has "first-name" element
     */
    public boolean isSetFirstName() {
        // Counts every first-name child instead of fetching one, so the answer is true with one or
        // more children and false only at zero; an empty element still counts as set.
        synchronized (monitor()) {
            check_orphaned();
            return get_store()
                    .count_elements(FIRSTNAME) != 0;
        }
    }

    /**
     * Sets the "first-name" element
     */
    public void setFirstName(String firstName) {
        // When no first-name exists this both creates and fills the element in one call, so after
        // setFirstName("Ann") on a bare user, isSetFirstName turns true and getFirstName returns
        // Ann.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(FIRSTNAME, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(FIRSTNAME);
            }
            target.setStringValue(firstName);
        }
    }

    /**
     * Sets (as xml) the "first-name" element
     */
    public void xsetFirstName(XmlToken firstName) {
        // As with the string setter, an existing first-name node is reused, so only its content
        // changes and its position among the siblings stays the same.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(FIRSTNAME, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(FIRSTNAME);
            }
            target.set(firstName);
        }
    }

    /**
     * Unsets the "first-name" element
     */
    public void unsetFirstName() {
        // Removes only the child at index 0; if a document holds two first-name elements, the
        // second becomes index 0, so isSetFirstName stays true and getFirstName returns the second
        // one's text.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(FIRSTNAME, 0);
        }
    }

    /**
     * Gets the "last-name" element
     */
    public String getLastName() {
        // Returns the first last-name text or null; the lookup uses the hyphenated LASTNAME name,
        // so a child spelled lastName in the XML is not found.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(LASTNAME, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "last-name" element
     */
    public XmlToken xgetLastName() {
        // Returns the live XmlToken for the first last-name or null, with no child created when it
        // is missing.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(LASTNAME, 0);
            return target;
        }
    }

    /**
     * True if has "last-name" element
     */
    public boolean isSetLastName() {
        // A nonzero count of last-name children makes this true, whatever text they hold.
        synchronized (monitor()) {
            check_orphaned();
            return get_store()
                    .count_elements(LASTNAME) != 0;
        }
    }

    /**
     * Sets the "last-name" element
     */
    public void setLastName(String lastName) {
        // Writes into the first last-name child and adds one only when the count is zero, so
        // calling this on a user that already has a last name never increases the count.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(LASTNAME, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(LASTNAME);
            }
            target.setStringValue(lastName);
        }
    }

    /**
     * Sets (as xml) the "last-name" element
     */
    public void xsetLastName(XmlToken lastName) {
        // Copies the given token's content into the first last-name child, creating it first when
        // the user has none.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(LASTNAME, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(LASTNAME);
            }
            target.set(lastName);
        }
    }

    /**
     * Unsets the "last-name" element
     */
    public void unsetLastName() {
        // After this, getLastName returns null unless a second last-name child existed, in which
        // case that child's text is returned.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(LASTNAME, 0);
        }
    }

    /**
     * Gets the "email" element
     */
    public String getEmail() {
        // The email text is returned as stored; this method applies no format check of its own.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(EMAIL, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "email" element
     */
    public XmlToken xgetEmail() {
        // Callers that need the XML form, for example to copy it into another document, use this
        // node; it is null when no email child exists.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(EMAIL, 0);
            return target;
        }
    }

    /**
     * True if has "email" element
     */
    public boolean isSetEmail() {
        // Count-based like the other isSet methods; a present but empty email element still gives
        // true.
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(EMAIL) != 0;
        }
    }

    /**
     * Sets the "email" element
     */
    public void setEmail(String email) {
        // The string is written into the element as it is given; this method checks no email
        // format, so any text the element's type accepts is stored.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(EMAIL, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(EMAIL);
            }
            target.setStringValue(email);
        }
    }

    /**
     * Sets (as xml) the "email" element
     */
    public void xsetEmail(XmlToken email) {
        // set copies the argument's value, so one XmlToken can be used to fill the email of
        // several users without tying them together.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(EMAIL, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(EMAIL);
            }
            target.set(email);
        }
    }

    /**
     * Unsets the "email" element
     */
    public void unsetEmail() {
        // Removes the first email child; later calls to getEmail then return null when no other
        // email child remains.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(EMAIL, 0);
        }
    }

    /**
     * Gets the "phone" element
     */
    public String getPhone() {
        // Phone is text like the other fields; no number parsing happens here, so the value comes
        // back exactly as the element holds it.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(PHONE, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "phone" element
     */
    public XmlToken xgetPhone() {
        // Returns the first phone node bound to the store, or null when absent.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(PHONE, 0);
            return target;
        }
    }

    /**
     * True if has "phone" element
     */
    public boolean isSetPhone() {
        // True whenever at least one phone child exists, including one with empty text.
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(PHONE) != 0;
        }
    }

    /**
     * Sets the "phone" element
     */
    public void setPhone(String phone) {
        // setPhone("555") twice still leaves a single phone child, because the second call finds
        // the first one and overwrites its text.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(PHONE, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(PHONE);
            }
            target.setStringValue(phone);
        }
    }

    /**
     * Sets (as xml) the "phone" element
     */
    public void xsetPhone(XmlToken phone) {
        // Creates the phone child only when it is missing, then copies the token's content into
        // it.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(PHONE, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(PHONE);
            }
            target.set(phone);
        }
    }

    /**
     * Unsets the "phone" element
     */
    public void unsetPhone() {
        // Removes the phone child at index 0 only; later phone children, if any, stay.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(PHONE, 0);
        }
    }

    /**
     * Gets the "custom" element
     */
    public String getCustom() {
        // Returns the first custom child's text or null; this field is distinct from custom2 to
        // custom5 and never reads them.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(CUSTOM, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "custom" element
     */
    public XmlToken xgetCustom() {
        // The returned node is live, so editing it edits this user's custom element.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(CUSTOM, 0);
            return target;
        }
    }

    /**
     * True if has "custom" element
     */
    public boolean isSetCustom() {
        // Counts custom children only; custom2 to custom5 children do not affect the result.
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(CUSTOM) != 0;
        }
    }

    /**
     * Sets the "custom" element
     */
    public void setCustom(String custom) {
        // Reuses the first custom child if present, otherwise adds one, then writes the text.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(CUSTOM, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(CUSTOM);
            }
            target.setStringValue(custom);
        }
    }

    /**
     * Sets (as xml) the "custom" element
     */
    public void xsetCustom(XmlToken custom) {
        // Copies the given token into the first custom child, adding the child first when none
        // exists.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(CUSTOM, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(CUSTOM);
            }
            target.set(custom);
        }
    }

    /**
     * Unsets the "custom" element
     */
    public void unsetCustom() {
        // Removes the first custom child; the numbered custom elements are left untouched.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(CUSTOM, 0);
        }
    }

    /**
     * Gets the "password" element
     */
    public String getPassword() {
        // The password text is returned exactly as stored in the element, handled the same way as
        // every other text child here.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(PASSWORD, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "password" element
     */
    public XmlToken xgetPassword() {
        // Returns the live password node or null when the user has none.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(PASSWORD, 0);
            return target;
        }
    }

    /**
     * True if has "password" element
     */
    public boolean isSetPassword() {
        // True when the user has at least one password child, whatever its text.
        synchronized (monitor()) {
            check_orphaned();
            return get_store()
                    .count_elements(PASSWORD) != 0;
        }
    }

    /**
     * Sets the "password" element
     */
    public void setPassword(String password) {
        // Overwrites the first password child's text, or adds the child first when the user has
        // none.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(PASSWORD, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(PASSWORD);
            }
            target.setStringValue(password);
        }
    }

    /**
     * Sets (as xml) the "password" element
     */
    public void xsetPassword(XmlToken password) {
        // Copies the given token's content into the first password child, creating it when absent.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(PASSWORD, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(PASSWORD);
            }
            target.set(password);
        }
    }

    /**
     * Unsets the "password" element
     */
    public void unsetPassword() {
        // Removes the password child at index 0; getPassword returns null afterwards unless
        // another password child followed it.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(PASSWORD, 0);
        }
    }

    /**
     * Gets the "pin" element
     */
    public String getPin() {
        // Returns the pin as text, not as a number, so any leading zeros are kept as they appear
        // in the element.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(PIN, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "pin" element
     */
    public XmlToken xgetPin() {
        // Returns the store's pin node or null.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(PIN, 0);
            return target;
        }
    }

    /**
     * True if has "pin" element
     */
    public boolean isSetPin() {
        // Counts pin children; zero means the pin is unset.
        synchronized (monitor()) {
            check_orphaned();
            return get_store()
                    .count_elements(PIN) != 0;
        }
    }

    /**
     * Sets the "pin" element
     */
    public void setPin(String pin) {
        // Takes the pin as a String, so the caller's exact digits are written, including any
        // leading zeros.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(PIN, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(PIN);
            }
            target.setStringValue(pin);
        }
    }

    /**
     * Sets (as xml) the "pin" element
     */
    public void xsetPin(XmlToken pin) {
        // Copies the token into the first pin child, creating that child first when the user has
        // no pin.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(PIN, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(PIN);
            }
            target.set(pin);
        }
    }

    /**
     * Unsets the "pin" element
     */
    public void unsetPin() {
        // Removes the first pin child only.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(PIN, 0);
        }
    }

    /**
     * Gets the "groups" element
     */
    public Groups getGroups() {
        // Returns the first groups child as a Groups object bound to the store, so entries added
        // or changed through it modify this document directly; there is no isSet or unset for
        // groups.
        synchronized (monitor()) {
            check_orphaned();
            Groups target = null;
            target = (Groups) get_store()
                    .find_element_user(GROUPS, 0);
            if (target == null) {
                return null;
            }
            return target;
        }
    }

    /**
     * Sets the "groups" element
     */
    public void setGroups(Groups groups) {
        // set replaces the whole content of the existing groups child with a copy of the
        // argument's content; it does not merge, so entries present only in the old groups element
        // are lost.
        synchronized (monitor()) {
            check_orphaned();
            Groups target = null;
            target = (Groups) get_store()
                    .find_element_user(GROUPS, 0);
            if (target == null) {
                target = (Groups) get_store()
                        .add_element_user(GROUPS);
            }
            // When no groups child existed, the one just added starts empty and then receives the
            // copied content.
            target.set(groups);
        }
    }

    /**
     * Appends and returns a new empty "groups" element
     */
    public Groups addNewGroups() {
        // Adds a new empty groups child without looking for an existing one; on a user that
        // already has groups the count becomes two, and getGroups still returns the older, first
        // one.
        synchronized (monitor()) {
            check_orphaned();
            Groups target = null;
            target = (Groups) get_store()
                    .add_element_user(GROUPS);
            return target;
        }
    }

    /**
     * Gets the "agents" element
     */
    public Agents getAgents() {
        // Returns the first agents child bound to the store, or null; changes made through it land
        // in this document.
        synchronized (monitor()) {
            check_orphaned();
            Agents target = null;
            target = (Agents) get_store()
                    .find_element_user(AGENTS, 0);
            if (target == null) {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "agents" element
     */
    public boolean isSetAgents() {
        // Counts agents children, so an empty agents element with no entries still makes this
        // true.
        synchronized (monitor()) {
            check_orphaned();
            return get_store()
                    .count_elements(AGENTS) != 0;
        }
    }

    /**
     * Sets the "agents" element
     */
    public void setAgents(Agents agents) {
        // Replaces the content of the first agents child with a copy of the argument, creating the
        // child when it is absent; nothing in the old content is kept.
        synchronized (monitor()) {
            check_orphaned();
            Agents target = null;
            target = (Agents) get_store()
                    .find_element_user(AGENTS, 0);
            if (target == null) {
                target = (Agents) get_store()
                        .add_element_user(AGENTS);
            }
            target.set(agents);
        }
    }

    /**
     * Appends and returns a new empty "agents" element
     */
    public Agents addNewAgents() {
        // Unlike setAgents, this always adds another agents child, so calling it on a user that
        // already has one leaves two, and getAgents keeps returning the first.
        synchronized (monitor()) {
            check_orphaned();
            Agents target = null;
            target = (Agents) get_store()
                    .add_element_user(AGENTS);
            return target;
        }
    }

    /**
     * Unsets the "agents" element
     */
    public void unsetAgents() {
        // Removes the first agents child together with everything nested inside it.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(AGENTS, 0);
        }
    }

    /**
     * Gets the "expiryDate" element
     */
    public String getExpiryDate() {
        // The expiry date comes back as raw element text; nothing here parses it into a date or
        // compares it with the current time.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(EXPIRYDATE, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "expiryDate" element
     */
    public XmlToken xgetExpiryDate() {
        // Returns the expiryDate node typed as XmlToken, so date handling is left to the caller.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(EXPIRYDATE, 0);
            return target;
        }
    }

    /**
     * True if has "expiryDate" element
     */
    public boolean isSetExpiryDate() {
        // True whenever an expiryDate child exists, whatever its text.
        synchronized (monitor()) {
            check_orphaned();
            return get_store()
                    .count_elements(EXPIRYDATE) != 0;
        }
    }

    /**
     * Sets the "expiryDate" element
     */
    public void setExpiryDate(String expiryDate) {
        // Takes a String, so the caller chooses the date's text form, and that exact text is
        // written into the element.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(EXPIRYDATE, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(EXPIRYDATE);
            }
            target.setStringValue(expiryDate);
        }
    }

    /**
     * Sets (as xml) the "expiryDate" element
     */
    public void xsetExpiryDate(XmlToken expiryDate) {
        // Copies the token's content into the first expiryDate child, adding the child when it is
        // missing.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(EXPIRYDATE, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(EXPIRYDATE);
            }
            target.set(expiryDate);
        }
    }

    /**
     * Unsets the "expiryDate" element
     */
    public void unsetExpiryDate() {
        // Removes the first expiryDate child; getExpiryDate then returns null unless another one
        // remains.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(EXPIRYDATE, 0);
        }
    }

    /**
     * Gets the "disabled" element
     */
    public boolean getDisabled() {
        // A missing disabled element reads as false, the same as an explicit false; for example, a
        // user with no disabled child and one with a disabled child holding false both return
        // false, and only isSetDisabled tells them apart.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(DISABLED, 0);
            if (target == null) {
                return false;
            }
            // getBooleanValue reads the xs:boolean forms, so the text 1 yields true and 0 yields
            // false, as do true and false.
            return target.getBooleanValue();
        }
    }

    /**
     * Gets (as xml) the "disabled" element
     */
    public XmlBoolean xgetDisabled() {
        // Unlike getDisabled, this returns null when the element is absent instead of defaulting
        // to false.
        synchronized (monitor()) {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean) get_store()
                    .find_element_user(DISABLED, 0);
            return target;
        }
    }

    /**
     * True if has "disabled" element
     */
    public boolean isSetDisabled() {
        // True if any disabled child exists, even one holding false, so it reports presence and
        // not the flag's value.
        synchronized (monitor()) {
            check_orphaned();
            return get_store()
                    .count_elements(DISABLED) != 0;
        }
    }

    /**
     * Sets the "disabled" element
     */
    public void setDisabled(boolean disabled) {
        // Creates the disabled child when absent, so setDisabled(false) on a bare user makes
        // isSetDisabled true while getDisabled stays false.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(DISABLED, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(DISABLED);
            }
            // setBooleanValue writes the standard xs:boolean text, so the element ends up holding
            // true or false rather than 1 or 0.
            target.setBooleanValue(disabled);
        }
    }

    /**
     * Sets (as xml) the "disabled" element
     */
    public void xsetDisabled(XmlBoolean disabled) {
        // Copies the given XmlBoolean's value into the first disabled child, creating it first
        // when needed.
        synchronized (monitor()) {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean) get_store()
                    .find_element_user(DISABLED, 0);
            if (target == null) {
                target = (XmlBoolean) get_store()
                        .add_element_user(DISABLED);
            }
            target.set(disabled);
        }
    }

    /**
     * Unsets the "disabled" element
     */
    public void unsetDisabled() {
        // After removal getDisabled falls back to false, so unsetting has the same read result as
        // setting false, though isSetDisabled differs.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(DISABLED, 0);
        }
    }

    /**
     * Gets the "custom2" element
     */
    public String getCustom2() {
        // Returns the first custom2 text or null; it never falls back to the custom element.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(CUSTOM2, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "custom2" element
     */
    public XmlToken xgetCustom2() {
        // Returns the live custom2 node or null.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(CUSTOM2, 0);
            return target;
        }
    }

    /**
     * True if has "custom2" element
     */
    public boolean isSetCustom2() {
        // True when one or more custom2 children exist.
        synchronized (monitor()) {
            check_orphaned();
            return get_store()
                    .count_elements(CUSTOM2) != 0;
        }
    }

    /**
     * Sets the "custom2" element
     */
    public void setCustom2(String custom2) {
        // Overwrites the first custom2 child's text, or adds that child when it is missing.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(CUSTOM2, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(CUSTOM2);
            }
            target.setStringValue(custom2);
        }
    }

    /**
     * Sets (as xml) the "custom2" element
     */
    public void xsetCustom2(XmlToken custom2) {
        // Copies the token into the first custom2 child, creating it first if absent.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(CUSTOM2, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(CUSTOM2);
            }
            target.set(custom2);
        }
    }

    /**
     * Unsets the "custom2" element
     */
    public void unsetCustom2() {
        // Removes only the custom2 child at index 0.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(CUSTOM2, 0);
        }
    }

    /**
     * Gets the "custom3" element
     */
    public String getCustom3() {
        // Returns the first custom3 text or null, independent of the other custom fields.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(CUSTOM3, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "custom3" element
     */
    public XmlToken xgetCustom3() {
        // Returns the store's own custom3 node, so edits through it change this document.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(CUSTOM3, 0);
            return target;
        }
    }

    /**
     * True if has "custom3" element
     */
    public boolean isSetCustom3() {
        // Counts custom3 children; an empty custom3 element still counts.
        synchronized (monitor()) {
            check_orphaned();
            return get_store()
                    .count_elements(CUSTOM3) != 0;
        }
    }

    /**
     * Sets the "custom3" element
     */
    public void setCustom3(String custom3) {
        // Find-then-add keeps repeated calls from adding more custom3 children.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(CUSTOM3, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(CUSTOM3);
            }
            target.setStringValue(custom3);
        }
    }

    /**
     * Sets (as xml) the "custom3" element
     */
    public void xsetCustom3(XmlToken custom3) {
        // Copies the token's content into the first custom3 child, adding the child when none
        // exists.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(CUSTOM3, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(CUSTOM3);
            }
            target.set(custom3);
        }
    }

    /**
     * Unsets the "custom3" element
     */
    public void unsetCustom3() {
        // Removes the first custom3 child.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(CUSTOM3, 0);
        }
    }

    /**
     * Gets the "custom4" element
     */
    public String getCustom4() {
        // Returns the first custom4 text or null.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(CUSTOM4, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "custom4" element
     */
    public XmlToken xgetCustom4() {
        // Returns the custom4 node or null, without creating it.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(CUSTOM4, 0);
            return target;
        }
    }

    /**
     * True if has "custom4" element
     */
    public boolean isSetCustom4() {
        // True when at least one custom4 child exists.
        synchronized (monitor()) {
            check_orphaned();
            return get_store()
                    .count_elements(CUSTOM4) != 0;
        }
    }

    /**
     * Sets the "custom4" element
     */
    public void setCustom4(String custom4) {
        // Writes into the first custom4 child, adding one only when there are none.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(CUSTOM4, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(CUSTOM4);
            }
            target.setStringValue(custom4);
        }
    }

    /**
     * Sets (as xml) the "custom4" element
     */
    public void xsetCustom4(XmlToken custom4) {
        // Copies the given token into custom4, creating the child if needed.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(CUSTOM4, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(CUSTOM4);
            }
            target.set(custom4);
        }
    }

    /**
     * Unsets the "custom4" element
     */
    public void unsetCustom4() {
        // Removes only the first custom4 child.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(CUSTOM4, 0);
        }
    }

    /**
     * Gets the "custom5" element
     */
    public String getCustom5() {
        // Returns the first custom5 text or null.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(CUSTOM5, 0);
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "custom5" element
     */
    public XmlToken xgetCustom5() {
        // Returns the live custom5 node or null.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(CUSTOM5, 0);
            return target;
        }
    }

    /**
     * True if has "custom5" element
     */
    public boolean isSetCustom5() {
        // True whenever a custom5 child exists, empty or not.
        synchronized (monitor()) {
            check_orphaned();
            return get_store()
                    .count_elements(CUSTOM5) != 0;
        }
    }

    /**
     * Sets the "custom5" element
     */
    public void setCustom5(String custom5) {
        // Reuses or creates the first custom5 child, then writes the string into it.
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store()
                    .find_element_user(CUSTOM5, 0);
            if (target == null) {
                target = (SimpleValue) get_store()
                        .add_element_user(CUSTOM5);
            }
            target.setStringValue(custom5);
        }
    }

    /**
     * Sets (as xml) the "custom5" element
     */
    public void xsetCustom5(XmlToken custom5) {
        // Copies the token's content into custom5, creating the child when it is missing.
        synchronized (monitor()) {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken) get_store()
                    .find_element_user(CUSTOM5, 0);
            if (target == null) {
                target = (XmlToken) get_store()
                        .add_element_user(CUSTOM5);
            }
            target.set(custom5);
        }
    }

    /**
     * Unsets the "custom5" element
     */
    public void unsetCustom5() {
        // Removes the custom5 child at index 0; any later custom5 children stay in place.
        synchronized (monitor()) {
            check_orphaned();
            get_store()
                    .remove_element(CUSTOM5, 0);
        }
    }
}
