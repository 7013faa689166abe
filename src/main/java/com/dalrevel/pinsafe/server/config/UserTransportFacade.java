/*
 * Works out, for a user, which transport and destination value to use for each of three kinds of
 * delivery: string, alert and two-way. Lookups by user name or by profile walk the user's groups,
 * ask the transport manager for each group's transport ID and the attribute naming its
 * destination, then read that attribute from the user. A kind's ID is kept once it is non-empty,
 * so the earliest group giving a non-empty ID wins. The tuple helpers pair an ID with its
 * destination value, and userIsMemberOfGroup checks membership through the current mode's user.
 */
package com.dalrevel.pinsafe.server.config;

import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserProfile;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.tuple.StringTuple;

import java.util.List;
import java.util.Set;

public class UserTransportFacade {
    
    /**
     * Lazily created single instance shared by all callers of getInstance.
     */
    private static UserTransportFacade instance = null;

    /**
     * Returns the singleton instance of <code>UserTransportFacade</code>
     * 
     * @return The singleton instance of <code>UserTransportFacade</code>.
     */
    public static UserTransportFacade getInstance()
    {
        if (instance == null) {
            instance = new UserTransportFacade();
        }
        return instance;
    }
    
    /**
     * Fields start as empty strings, so isEmpty() means "not yet chosen" during the group walk,
     * and a user with no groups or no match gets all-empty values.
     */
    public class UserTransportInfo {
        public String stringTransportID = "";
        public String stringDestinationAttributeValue = "";
        public String alertTransportID = "";
        public String alertDestinationAttributeValue = "";
        public String twowayTransportID = "";
        public String twowayDestinationAttributeValue = "";
        
        @Override
        public String toString() 
        {
            return "UserTransportInfo [stringTransportID=" + stringTransportID
                    + ", stringDestinationAttr=" + stringDestinationAttributeValue
                    + ", alertTransportID=" + alertTransportID
                    + ", alertDestinationAttr=" + alertDestinationAttributeValue
                    + "]";
        }
        
    }
    
    /**
     * Pairs the alert transport ID with the destination value read from the user's attribute; the
     * other two helpers do the same for string and two-way delivery.
     */
    public StringTuple getAlertTransportTuple(UserTransportInfo userTransportInfo)
    {
        return new StringTuple(userTransportInfo.alertTransportID, userTransportInfo.alertDestinationAttributeValue);
    }
    
    public StringTuple getStringTransportTuple(UserTransportInfo userTransportInfo)
    {
        return new StringTuple(userTransportInfo.stringTransportID, userTransportInfo.stringDestinationAttributeValue);
    }
    
    public StringTuple getTwowayTransportTuple(UserTransportInfo userTransportInfo)
    {
        return new StringTuple(userTransportInfo.twowayTransportID, userTransportInfo.twowayDestinationAttributeValue);
    }
    
    /**
     * The name-based overloads look the user up afresh on every call; to get several kinds for one
     * user, call getTransportInfo once and pass the result to the UserTransportInfo overloads.
     */
    public StringTuple getAlertTransportTuple(String userName, String reposName)
    {
        return getAlertTransportTuple(getTransportInfo(userName, reposName)); 
    }
    
    public StringTuple getStringTransportTuple(String userName, String reposName)
    {
        return getStringTransportTuple(getTransportInfo(userName, reposName)); 
    }
    
    public StringTuple getTwowayTransportTuple(String userName, String reposName)
    {
        return getTwowayTransportTuple(getTransportInfo(userName, reposName)); 
    }
    
    /**
     * The profile overloads read groups and attributes from the given profile without a database
     * lookup.
     */
    public StringTuple getAlertTransportTuple(UserProfile user)
    {
        return getAlertTransportTuple(getTransportInfo(user)); 
    }
    
    public StringTuple getStringTransportTuple(UserProfile user)
    {
        return getStringTransportTuple(getTransportInfo(user)); 
    }
    
    public StringTuple getTwowayTransportTuple(UserProfile user)
    {
        return getTwowayTransportTuple(getTransportInfo(user)); 
    }
    
    public UserTransportInfo getTransportInfo(PINsafeUser user)
    {
        // A null user yields an info object whose fields are all empty strings.
        if (user == null) {
            return new UserTransportInfo();
        }
        
        return getTransportInfo(user.getUsername(), user.getRepositoryName());
    }
    
    public UserTransportInfo getTransportInfo(String userName, String reposName)
    {
        UserTransportInfo userTransportInfo = new UserTransportInfo();
        PinsafeTransportManager transportManager = PinsafeTransportManager.getInstance();
        
        // The user is found by name alone in the current database.
        PINsafeUser user = DatabaseManager.getDatabase().getUser(userName);
        
        // An unknown user gives empty info, and nothing needs closing.
        if (user ==null) {
            return userTransportInfo;
        }
        
        try {
            List<String> groups = user.getGroupNames();

            if (groups != null) {
                for (String group : groups) {
                    // Example: groups [A, B], where A has alert ID "" and transport ID "sms", and
                    // B has alert ID "email". A sets string to "sms" but leaves alert empty; B
                    // then sets alert to "email", while B's transport ID is not consulted because
                    // string is already set.
                    if (userTransportInfo.alertTransportID.isEmpty()) {
                        String alertTransportID = transportManager.getAlertID(group);
                        String alertDestinationAttr = transportManager.getTransportAttribute(alertTransportID);
                        
                        String alertDestinationAttrValue = "";
                        // If the transport has no destination attribute or the user lacks it, the
                        // ID is still recorded with an empty destination value.
                        if ( (alertDestinationAttr != null) && (user.getAttribute(alertDestinationAttr) != null))
                        {
                            alertDestinationAttrValue = user.getAttribute(alertDestinationAttr);
                        }
                        
                        userTransportInfo.alertTransportID = alertTransportID;
                        userTransportInfo.alertDestinationAttributeValue = alertDestinationAttrValue;
                    }
                    
                    if (userTransportInfo.stringTransportID.isEmpty()) {
                        String stringTransportID = transportManager.getTransportID(group);
                        String stringDestinationAttr = transportManager.getTransportAttribute(stringTransportID);
                        
                        String stringDestinationAttValue = "";
                        if ( (stringDestinationAttr != null) && (user.getAttribute(stringDestinationAttr) != null))
                        {
                            stringDestinationAttValue = user.getAttribute(stringDestinationAttr);
                        }
                        
                        userTransportInfo.stringTransportID = stringTransportID;
                        userTransportInfo.stringDestinationAttributeValue = stringDestinationAttValue;
                    }
                    
                    if (userTransportInfo.twowayTransportID.isEmpty()) {
                        // Two-way delivery uses the group's one-touch transport ID.
                        String twowayTransportID = transportManager.getOneTouchTransportID(group);
                        String twowayDestinationAttr = transportManager.getTransportAttribute(twowayTransportID);
                        
                        String twowayDestinationAttValue = "";
                        if ( (twowayDestinationAttr != null) && (user.getAttribute(twowayDestinationAttr) != null))
                        {
                            twowayDestinationAttValue = user.getAttribute(twowayDestinationAttr);
                        }
                        
                        userTransportInfo.twowayTransportID = twowayTransportID;
                        userTransportInfo.twowayDestinationAttributeValue = twowayDestinationAttValue;
                    }
                }
            }
        }
        finally {
            // The user is closed even when a transport lookup throws, and is not touched after
            // this point.
            user.close();
        }
             
        return userTransportInfo;
    }

    /**
     * Uses the same selection rules as the name-based lookup, but the groups come from a Set, so
     * which group wins depends on that set's iteration order rather than a list order.
     */
    public UserTransportInfo getTransportInfo(UserProfile user)
    {
        UserTransportInfo userTransportInfo = new UserTransportInfo();
        PinsafeTransportManager transportManager = PinsafeTransportManager.getInstance();
        
        Set<String> groups = user.getGroupNames();

        if (groups != null) {
            for (String group : groups) {
                if (userTransportInfo.alertTransportID.isEmpty()) {
                    String alertTransportID = transportManager.getAlertID(group);
                    String alertDestinationAttr = transportManager.getTransportAttribute(alertTransportID);
                    
                    String alertDestinationAttrValue = "";
                    if ( (alertDestinationAttr != null) && (user.getAttribute(alertDestinationAttr) != null))
                    {
                        alertDestinationAttrValue = user.getAttribute(alertDestinationAttr);
                    }
                    
                    userTransportInfo.alertTransportID = alertTransportID;
                    userTransportInfo.alertDestinationAttributeValue = alertDestinationAttrValue;
                }
                
                if (userTransportInfo.stringTransportID.isEmpty()) {
                    String stringTransportID = transportManager.getTransportID(group);
                    String stringDestinationAttr = transportManager.getTransportAttribute(stringTransportID);
                    
                    String stringDestinationAttValue = "";
                    if ( (stringDestinationAttr != null) && (user.getAttribute(stringDestinationAttr) != null))
                    {
                        stringDestinationAttValue = user.getAttribute(stringDestinationAttr);
                    }
                    
                    userTransportInfo.stringTransportID = stringTransportID;
                    userTransportInfo.stringDestinationAttributeValue = stringDestinationAttValue;
                }
                
                if (userTransportInfo.twowayTransportID.isEmpty()) {
                    String twowayTransportID = transportManager.getOneTouchTransportID(group);
                    String twowayDestinationAttr = transportManager.getTransportAttribute(twowayTransportID);
                    
                    String twowayDestinationAttValue = "";
                    if ( (twowayDestinationAttr != null) && (user.getAttribute(twowayDestinationAttr) != null))
                    {
                        twowayDestinationAttValue = user.getAttribute(twowayDestinationAttr);
                    }
                    
                    userTransportInfo.twowayTransportID = twowayTransportID;
                    userTransportInfo.twowayDestinationAttributeValue = twowayDestinationAttValue;
                }
            }
        }
        
        return userTransportInfo;
    }
    
    
    /**
     * Looks the user up through the current mode, not the database manager, and matches the group
     * name exactly with List.contains; an unknown user or a null group list gives false.
     */
    public boolean userIsMemberOfGroup(String username, String group)
    {
        
        PINsafeUser user = null;
        try {
            user = ModeManager.getMode().getUser(username);
            
            if (user == null) {
                return false;
            }
            
            List<String> groups = user.getGroupNames();
            if (groups == null) {
                return false;
            }
            return groups.contains(group);
        }
        finally {
            // Runs after every return once a user was found, including the return of the contains
            // result, so the user is closed on each of those paths.
            if (user != null) {
                user.close();
            }
        }
        
    }

}
