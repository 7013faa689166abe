package com.dalrevel.pinsafe.client.admin;

import com.dalrevel.utility.xml.Element;

import java.util.List;

/**
 * User admin requests.
 * 
 * @see com.dalrevel.pinsafe.client.admin.PINsafeUser
 */
public final class UserAdminRequest extends BaseAdminXmlRequest {

    /**
     * Constructor.
     * 
     * @param pinsafeUrl
     *            the pinsafe instance url.
     * @param secret
     *            the shared secret.
     */
    public UserAdminRequest(String pinsafeUrl, String secret) {
        // Every user request is sent under the AdminRequest root.
        super(pinsafeUrl, secret, "AdminRequest");
    }

    /**
     * Each call returns a new element rather than a shared one; the same holds for deleteElement
     * and readElement.
     */
    protected Element createElement() {
        return new Element("Create");
    }

    /**
     * Creates a user with the properties specified in the PINsafeUser instance passed in.
     * 
     * @param user
     *            the PINsafeUser to create.
     */
    public void createUser(PINsafeUser user) {
        // Only the create methods pass true as the third argument; read and delete pass false.
        addUser(createElement(), user, true);
    }

    /**
     * Creates users with the properties specified in the PINsafeUser instances passed in.
     * 
     * @param users
     *            the PINsafeUser list to create.
     */
    public void createUsers(List<PINsafeUser> users) {
        addUsers(createElement(), users, true);
    }

    protected Element deleteElement() {
        return new Element("Delete");
    }

    /**
     * Deletes a user specified in the PINsafeUser instance passed in.
     * 
     * @param user
     *            the PINsafeUser to delete.
     */
    public void deleteUser(PINsafeUser user) {
        addUser(deleteElement(), user, false);
    }

    /**
     * Delete users with the properties specified in the PINsafeUser instances passed in.
     * 
     * @param users
     *            the PINsafeUser list to delete.
     */
    public void deleteUsers(List<PINsafeUser> users) {
        addUsers(deleteElement(), users, false);
    }

    protected Element readElement() {
        return new Element("Read");
    }

    /**
     * Reads a user specified in the PINsafeUser instance passed in.
     * 
     * @param user
     *            the PINsafeUser to read.
     */
    public void readUser(PINsafeUser user) {
        addUser(readElement(), user, false);
    }

    /**
     * Reads users with the properties specified in the PINsafeUser instances passed in.
     * 
     * @param users
     *            the PINsafeUser list to read.
     */
    public void readUsers(List<PINsafeUser> users) {
        addUsers(readElement(), users, false);
    }
}
