/*
 * Builds one admin XML document whose root element carries the secret and protocol version. Each
 * public operation call, whether reset, update, sync, report or message, appends one operation
 * element under that root, so several operations travel in one post. send posts the document to
 * "AdminXML" and then clears the root's contents, leaving the object ready for the next batch.
 * Success is reported for any completed exchange.
 */
package com.dalrevel.pinsafe.client.admin;

import com.dalrevel.pinsafe.client.AbstractXmlRequest;
import com.dalrevel.utility.xml.Element;

import java.util.List;

public class BaseAdminXmlRequest
        extends AbstractXmlRequest {

    public BaseAdminXmlRequest(String pinsafeUrl, String secret, String requestType) {
        super(pinsafeUrl, "AdminXML");
        this.setRequest(this.requestElement(requestType, secret));
    }

    public boolean actionSucceeded() {
        return true;
    }

    /**
     * The detail flag is passed straight to PINsafeUser.asElement. Update methods pass true and
     * reset methods pass false.
     */
    protected void addUser(Element e, PINsafeUser user, boolean detail) {
        e.addContent(user.asElement(detail));
        this.addContent(e);
    }

    /**
     * An empty list still appends an operation element, just with no users inside.
     */
    protected void addUsers(Element e, List<PINsafeUser> users, boolean detail) {
        for (PINsafeUser u : users) {
            e.addContent(u.asElement(detail));
        }
        this.addContent(e);
    }

    private void parse() {
    }

    public void report(PINsafeReport report) {
        this.addContent(report.asElement());
    }

    /**
     * Produces a Sync element holding a Repository element whose "repository" attribute is the
     * given name.
     */
    public void syncRepo(String reposName) {
        Element e = this.syncElement();
        Element r = this.repoElement();

        r.addAttribute("repository", reposName);
        e.addContent(r);
        this.addContent(e);
    }

    private Element requestElement(String requestType, String secret) {
        return new Element(requestType, new String[][]{{"secret", secret}, {"version", AdminAPI.ADMIN_XML_VERSION}});
    }

    protected Element resetElement() {
        return new Element("Reset");
    }

    protected Element syncElement() {
        return new Element("Sync");
    }

    protected Element repoElement() {
        return new Element("Repository");
    }

    public void resetUser(PINsafeUser user) {
        this.addUser(this.resetElement(), user, false);
    }

    public void resetUsers(List<PINsafeUser> users) {
        this.addUsers(this.resetElement(), users, false);
    }

    /**
     * The finally block clears the root's contents even when the post fails. A caller retrying
     * after a false result must add its operations again.
     */
    public boolean send() {
        try {
            if (!super.send()) {
                return false;
            }
            this.parse();

            return true;
        } finally {
            this.deleteContents();
        }
    }

    protected Element updateElement() {
        return new Element("Update");
    }

    public void updateUser(PINsafeUser user) {
        this.addUser(this.updateElement(), user, true);
    }
    
    public void message(PINsafeMessage mess) {
        this.addContent(mess.asElement());
    }

    public void updateUsers(List<PINsafeUser> users) {
        this.addUsers(this.updateElement(), users, true);
    }
}
