/*
 * Represents one editable user entry: attribute, group, password and disabled-state changes, a
 * dirty flag, a new flag and moving to another container.
 */
package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.server.user.repository.RepositoryException;

import java.util.Set;

public interface WriteableRepositoryUser {

	String[] getAttribute(String attrName) throws RepositoryException;
	Set<String> getGroups();
	String getUserId();
	String getUsername();
	/**
	 * isDisabled and isDirty return boxed Boolean, unlike isNew, so unboxing a null result throws
	 * NullPointerException.
	 */
	Boolean isDisabled();
	Boolean isDirty();
	boolean isNew();
	boolean moveUser(String newContainer) throws RepositoryException;
	boolean setAttribute(String attrName, String[] attrValues)
			throws RepositoryException;
	void setDisabled(boolean disabled) throws RepositoryException;
	void setDirty(boolean dirty) throws RepositoryException;
	boolean setGroups(Set<String> groups) throws RepositoryException;
	void setPassword(String newPassword) throws RepositoryException;

}
