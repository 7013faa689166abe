package com.dalrevel.pinsafe.server.thirdparty;

import com.dalrevel.pinsafe.server.agent.AuthenticationAction;

import java.util.Set;

/**
 * Each registered third party is asked through processData during authentication. A null result,
 * or a false result, fails the whole check in ThirdPartyChecker.
 */
public interface PinsafeThirdParty
{
    public void checkLicense(String inLicense);

    /**
     * Takes the given information and determines if the user is valid based on it.
     * 
     * @param source
     *            - source of the request
     * @param username
     *            - Username of the user. Can be empty or null if the log in page is yet unable to get the username from the user.
     *            If that is the case it will be given after a string has been received from the user.
     * @param authenticationAction
     *            The action string of the request.
     * @param inputData
     *            - data the third party is waiting on from the user. Entered from a dynamically generated JSP in the access
     *            manager. Can be empty or null. If it is not null and at the end of the process it return an error. The user has
     *            entered data when they should not have.
     * @return The result of the check.
     */
    public PinsafeThirdPartyResult processData(String source, String username, AuthenticationAction authenticationAction,
            String inputData);

    /**
     * Implementations may modify the given set. PositiveID removes the names it already holds and
     * adds the rest.
     */
    public void setUsers(String serverName, Set<String> usernames);

    public void deleteUsers(String serverName, Set<String> usernames);

    public void enable();

    public void disable();
}
