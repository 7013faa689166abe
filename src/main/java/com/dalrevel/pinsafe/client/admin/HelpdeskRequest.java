/*
 * Helpdesk form of the admin request, with root element "HelpdeskRequest". Besides the inherited
 * reset and update operations it adds a Strings operation. Each operation also has an overload
 * that tags its element with a repository attribute. Every public method builds one operation
 * element, places one or more users inside and appends it to the root. Only the update methods ask
 * for detailed user elements.
 */
package com.dalrevel.pinsafe.client.admin;

import com.dalrevel.utility.xml.Element;

import java.util.List;

public final class HelpdeskRequest
        extends BaseAdminXmlRequest {

    public HelpdeskRequest(String pinsafeUrl, String secret) {
        super(pinsafeUrl, secret, "HelpdeskRequest");
    }

    /**
     * This overload sits beside the inherited no-argument resetElement, so resetUser and
     * resetUsers still produce an untagged Reset element.
     */
    protected Element resetElement(String repository) {
        Element e = super.resetElement();

        e.addAttribute("repository", repository);

        return e;
    }

    public void resetUserGivenRepository(PINsafeUser user, String repository) {
        this.addUser(this.resetElement(repository), user, false);
    }

    public void resetUsersGivenRepository(List<PINsafeUser> users, String repository) {
        this.addUsers(this.resetElement(repository), users, false);
    }

    /**
     * Sends a Strings element containing this user's brief element and no repository attribute.
     */
    public void sendStringsForUser(PINsafeUser user) {
        this.addUser(this.stringsElement(), user, false);
    }

    public void sendStringsForUserGivenRepository(PINsafeUser user, String repository) {
        this.addUser(this.stringsElement(repository), user, false);
    }

    public void sendStringsForUsers(List<PINsafeUser> users) {
        this.addUsers(this.stringsElement(), users, false);
    }

    public void sendStringsForUsersGivenRepository(List<PINsafeUser> users, String repository) {
        this.addUsers(this.stringsElement(repository), users, false);
    }

    protected Element stringsElement() {
        return new Element("Strings");
    }

    /**
     * For example, a repository of "main" gives a Strings element with repository="main". The
     * overloads for Reset and Update follow the same pattern.
     */
    protected Element stringsElement(String repository) {
        Element e = this.stringsElement();

        e.addAttribute("repository", repository);

        return e;
    }

    protected Element updateElement(String repository) {
        Element e = this.updateElement();

        e.addAttribute("repository", repository);

        return e;
    }

    public void updateUserGivenRepository(PINsafeUser user, String repository) {
        this.addUser(this.updateElement(repository), user, true);
    }

    public void updateUsersGivenRepository(List<PINsafeUser> users, String repository) {
        this.addUsers(this.updateElement(repository), users, true);
    }
}
