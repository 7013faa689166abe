/*
 * Holds the user, text and destination of one admin message. asElement renders it as Message, then
 * User, then either a String or an Alert element, for BaseAdminXmlRequest.message. Only a
 * destination equal to "string", ignoring case, selects String; any other value selects Alert.
 */
package com.dalrevel.pinsafe.client.admin;

import com.dalrevel.utility.xml.Element;

 public class PINsafeMessage {
    private String message;
    private String dest;
    private String user;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Defaults to an empty user and text with the alert destination.
     */
    public PINsafeMessage() {
        message = "";
        dest = "alert";
        user = "";
    }

    /**
     * The destination is normalised here to "string" or "alert". For example, "STRING" becomes
     * "string", and "sms" becomes "alert".
     */
    public PINsafeMessage(String mess, String newdest, String newuser) {

        user = newuser;
        message = mess;

        if ("string".equalsIgnoreCase(newdest)) {
            dest = "string";
        } else {
            dest = "alert";
        }
    }

    public Element asElement() {
        // <Message><User name="fred"><Alert text = "Hi"/></User></Message>
        // <Message><User name="tom"><String text = "password2"/></User></Message>

        Element elem = new Element(AdminAPI.MESSAGE);
        Element userelem = new Element(AdminAPI.USER);
        userelem.addAttribute(AdminAPI.ATTR_USER_NAME, user);

        Element destelem;

        // This repeats the case-insensitive test because setDest stores its argument unchanged.
        // setDest("String") still yields a String element.
        if (dest.equalsIgnoreCase("string")) {
            destelem = new Element(AdminAPI.STRING);
        } else {
            destelem = new Element(AdminAPI.ALERT);
        }
        destelem.addAttribute(AdminAPI.ATTR_MESSAGE_TEXT, message);
        userelem.addContent(destelem);
        elem.addContent(userelem);

        return elem;
    }
}
