/*
 * Represents one XmlRepository user by username alone, sending every attribute and group read or
 * write to that repository keyed by the username; the only other state is whether it was created
 * as new.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;

import java.util.Set;

/**
 * The internal representation of a user as a set of attributes.
 */
public class XmlRepositoryUser implements WriteableRepositoryUser {
    private static final String DISABLED_ATTRIBUTE = "disabled";
    private static final String DIRTY_ATTRIBUTE = "dirty";

    private final XmlRepository repos;
	private final String username;
    private final boolean newUser;

    public XmlRepositoryUser(XmlRepository repos, String username, boolean isNew) {
		this.repos = repos;
		this.username = username;
        newUser = isNew;
	}

    @Override
    public String[] getAttribute(String attributeName) {
        try {
            return repos.getAttribute(username, attributeName);
        }
        catch (RepositoryException e) {
            // A repository failure looks the same as an attribute with no values.
            return new String[0];
        }
    }

    @Override
    public Set<String> getGroups() {
        return repos.getGroups(username);
    }

    @Override
    public String getUserId() {
        return username;
    }

    @Override
	public String getUsername() {
		return username;
	}

    @Override
    public Boolean isDisabled() {
        // Null when no value is stored; otherwise true only if the first value is "true" ignoring
        // case, so "yes" gives false.
        String[] disabled = getAttribute(DISABLED_ATTRIBUTE);
        if (disabled != null && disabled.length != 0) {
            try {
                return Boolean.valueOf(disabled[0]);
            }
            catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean isNew() {
        return newUser;
    }

    @Override
    public boolean moveUser(String newPath) throws RepositoryException {
        // Moving is not supported here; this always reports false.
        return false;
    }

    @Override
    public boolean setAttribute(String attributeName, String[] attributeValue) {
        // Only the first value is stored, and a null or empty array stores an empty string; e.g.
        // {"a","b"} stores "a".
        if (attributeValue == null || attributeValue.length == 0) {
            return repos.setAttribute(username, attributeName, "");
        }
        return repos.setAttribute(username, attributeName, attributeValue[0]);
    }

    @Override
    public void setDirty(boolean value) throws RepositoryException {
        // Stored as the text "true" or "false", which isDirty reads back.
        setAttribute(DIRTY_ATTRIBUTE, new String[] {Boolean.toString(value)});
    }

    @Override
    public void setDisabled(boolean value) throws RepositoryException {
        setAttribute(DISABLED_ATTRIBUTE, new String[] {Boolean.toString(value)});
    }

    @Override
    public Boolean isDirty() {
        // Same reading rules as isDisabled.
        String[] dirty = getAttribute(DIRTY_ATTRIBUTE);
        if (dirty != null && dirty.length != 0) {
            try {
                return Boolean.valueOf(dirty[0]);
            }
            catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean setGroups(Set<String> groups) {
        return repos.setGroups(username, groups);
    }

    @Override
    public void setPassword(String value) throws RepositoryException {
        // The password goes through the same single-value attribute path as any other attribute.
        setAttribute("password", new String[] {value});
    }
}
