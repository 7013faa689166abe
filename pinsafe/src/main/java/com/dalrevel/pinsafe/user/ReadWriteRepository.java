/*
 * Extends the read-only store with writes: adding and removing users, setting attributes, groups,
 * group members and agent hosts, and listing users in full, by group or one page at a time.
 */
package com.dalrevel.pinsafe.user;

import java.util.List;
import java.util.Set;

public interface ReadWriteRepository extends ReadOnlyRepository
{
    boolean addUser(String username);

    void flush();

    Set<String> getAgents(String username);

    List<String> getAttributeList();

    int getUserCount();

    Set<String> getUsers();

    /**
     * Returns one page of usernames, count entries starting at position start.
     */
    Set<String> getUsers(int start, int count);

    Set<String> getUsers(String userGroup);

    void removeUser(String username);

    boolean setAgents(String username, Set<String> agents);

    boolean setAttribute(String username, String attr, String value);

    boolean setGroupMembers(String userGroup, Set<String> userNames);

    boolean setGroups(String username, Set<String> groups);
}
