/*
 * Read-only view of an external user store that is configured from a configuration group and must
 * be opened before use. It answers attribute, group-membership and disabled-status queries by
 * username and names the attributes used for the user, PIN and password.
 */
package com.dalrevel.pinsafe.user;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.user.repository.RepositoryException;

import java.util.Set;

public interface ReadOnlyRepository extends Configurable
{
    void close();

    @Override
    void configure(final ConfigurationGroup configGroup);

    /**
     * Returns an array because one attribute can hold several values for the same user.
     */
    String[] getAttribute(String username, String attribute) throws RepositoryException;

    Set<String> getGroupMembers(String group) throws RepositoryException;

    Set<String> getGroups(String username);

    String getPinAttribute();

    String getPwdAttribute();

    String getUserAttribute();

    boolean isConfigured();

    boolean isDisabled(String username) throws RepositoryException;

    boolean isIgnoreNameChange();

    boolean isImportDisabled();

    void open() throws RepositoryException;
}
