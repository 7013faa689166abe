package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.config.Config;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.SessionID;
import com.dalrevel.pinsafe.utility.Utility;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/*
 * This queue holds the sessions created for users. It is a singleton object. Sessions are held in maps keyed by
 * username, and expired sessions are removed by the scheduler.
 */
public class SessionQueue implements Job
{
    private static SessionQueue _SessionQueue = null;
    /**
     * These maps are created only by getInstance. Before that, the create methods return null
     * through their catch blocks, and getSession and removeSession throw.
     */
    private static ConcurrentHashMap<String, String> users = null;
    /**
     * sessions maps each username to its single session, and users maps a session ID or reset code
     * back to the username. removeSession keeps the two in step.
     */
    private static ConcurrentHashMap<String, Session> sessions = null;
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(SessionQueue.class);
    private static ConfigurationGroup configGroup, policyGroup;

    /**
     * Create a local session (with a fake session ID)
     * 
     * @param username
     *            - The username of the user to create the session for
     * @return - The local session created, or null if the session is invalid
     */
    public static LocalSession createFakeSession(String username)
    {
        LocalSession newSession = null;
        try
        {
            logger.debugEntering(username);
            String sessionID = SessionID.create(username);
            // "pinned" and "pinless" force the session type. Any other value decides per user from
            // the username.
            String fakeType = policyGroup.getChoice("faketype").getValue();

            if (fakeType.equals("pinned"))
            {
                newSession = pinnedSession(sessionID);
            }
            else if (fakeType.equals("pinless"))
            {
                newSession = pinlessSession(sessionID);
            }
            else
            {
                if (Utility.isPinless(username))
                    newSession = pinlessSession(sessionID);
                else
                    newSession = pinnedSession(sessionID);
            }
            // Removing first keeps at most one session per user and drops the old ID from users,
            // so the previous ID no longer resolves to this user.
            SessionQueue.removeSession(username);
            sessions.put(username, newSession);
            users.put(sessionID, username);
            logger.debugLeaving(newSession);
            return newSession;
        }
        catch (Exception e)
        {
            // Any failure results in no session being returned
        }
        logger.debugLeaving(null);
        return null;
    }

    /**
     * Create a local session (with a session ID)
     * 
     * @param username
     *            - The username of the user to create the session for
     * @param user
     *            - A PINsafeUser object. if the object is null, then a normal session is created (not PINless).
     * @return - The local session created, or null if the session is invalid
     */
    public static LocalSession createLocalSession(String username, PINsafeUser user)
    {
        LocalSession newSession = null;
        try
        {
            logger.debugEntering(username);
            String sessionID = SessionID.create(username);
            // A null user gives a pinned session.
            if (user != null && user.getGroups().contains(PINsafeUser.UserFunction.PINLESS))
                newSession = pinlessSession(sessionID);
            else
                newSession = pinnedSession(sessionID);

            SessionQueue.removeSession(username);
            sessions.put(username, newSession);
            users.put(sessionID, username);
            logger.debugLeaving(newSession);
            return newSession;
        }
        catch (Exception e)
        {
            // Any failure results in no session being returned
        }
        logger.debugLeaving(null);
        return null;
    }

    /**
     * Create a peer session
     * 
     * @param username
     *            - The username of the user to create the session for
     * @param sessionID
     *            - The sessionID of the PINSafe session
     * @param peerName
     *            - The name of the peer containing the session
     * @return - The peer session created, or null if the session is invalid
     */
    public static PeerSession createPeerSession(String username, String sessionID, String peerName)
    {
        PeerSession newSession = null;
        try
        {
            logger.debugEntering(username, sessionID, peerName);
            newSession = new PeerSession(sessionID, peerName);

            SessionQueue.removeSession(username);
            sessions.put(username, newSession);
            users.put(sessionID, username);
            logger.debugLeaving(newSession);
            return newSession;
        }
        catch (Exception e)
        {
            // Any failure results in no session being returned
        }
        logger.debugLeaving(null);
        return null;
    }

    /**
     * This creates a session for a reset request, holding a generated reset code.
     * 
     * @param username
     *            - The username of the user to create the session for
     * @param user
     *            - The PINsafeUser object, used to decide whether the session is PINless
     * @return - The local session created, or null if the session is invalid
     */
    public static LocalSession createResetSession(String username, PINsafeUser user)
    {
        LocalSession newSession = null;
        try
        {
            logger.debugEntering(username);
            // The generated value is used only as the users key. The session itself is built
            // without a session ID, and user must be non-null or the catch returns null.
            String resetCode = SessionID.create(username);

            if (user.getGroups().contains(PINsafeUser.UserFunction.PINLESS))
                newSession = pinlessSession();
            else
                newSession = pinnedSession();

            SessionQueue.removeSession(username);
            sessions.put(username, newSession);
            users.put(resetCode, username);
            logger.debugLeaving(newSession);
            return newSession;
        }
        catch (Exception e)
        {
            // Any failure results in no session being returned
        }
        logger.debugLeaving(null);
        return null;
    }

    /**
     * Fetch an instance of the SessionQueue. If this is called the first time, then the singleton object and its
     * maps are initialized.
     * 
     * @return The SessionQueue instance
     */
    public static SessionQueue getInstance()
    {
        logger.debugEntering();
        // The first call also builds the maps and, through the constructor, loads configGroup and
        // policyGroup.
        if (_SessionQueue == null)
        {
            _SessionQueue = new SessionQueue();
            sessions = new ConcurrentHashMap<String, Session>();
            users = new ConcurrentHashMap<String, String>();
        }
        logger.debugLeaving();
        return _SessionQueue;
    }

    /**
     * Get the session held for a username
     * 
     * @param username
     * @return The session associated with the username, null if it cannot be found
     */
    public static Session getSession(String username)
    {
        Session session = null;
        logger.debugEntering(username);
        if (username != null)
            session = sessions.get(username);
        logger.debugLeaving(session);
        return session;
    }

    /**
     * Get the username associated with a session ID
     * 
     * @param sessionID
     * @return The username associated with the ID, an empty string if it cannot be found
     */
    public static String getUsername(String sessionID)
    {
        String username = "";
        logger.debugEntering(sessionID);
        // A null or unknown ID gives an empty string, not null.
        if (sessionID != null && users.containsKey(sessionID))
            username = users.get(sessionID);
        logger.debugLeaving(username);
        return username;
    }

    /**
     * A PINless session. The security string is just a set of digits, intended to be used as onetime codes.
     * No session ID is required.
     * 
     * @return Pinless local session
     */
    private static LocalSession pinlessSession()
    {
        return SessionQueue.pinlessSession(null);
    }

    /**
     * A PINless session. The security string is just a set of digits, intended to be used as onetime codes.
     * 
     * @param sessionID
     *            - The session ID to apply to the newly created session
     * @return Pinless local session
     */
    private static LocalSession pinlessSession(String sessionID)
    {
        // The length comes from the policy pin otclength setting, and the generated string is used
        // as one-time codes.
        long stringLength = ConfigurationStore.getSection("policy").getGroup("pin").getLong("otclength");
        String otcs = Config.getSsg().create(stringLength);
        if (sessionID != null)
        {
            return new LocalSession(sessionID, otcs, true);
        }
        // Without an ID, the codes go into the reset code and the security string is empty; see
        // LocalSession.
        return new LocalSession(otcs, true);
    }

    /**
     * Create a session for a pinned user, using the default sequence
     * No session ID is required
     * 
     * @return New local session
     */
    private static LocalSession pinnedSession()
    {
        return SessionQueue.pinnedSession(null);
    }

    /**
     * Create a session for a pinned user, using the default sequence
     * 
     * @param sessionID
     *            - The session ID to apply to the newly created session
     * @return New local session
     */
    private static LocalSession pinnedSession(String sessionID)
    {
        String sequence = Config.getSsg().create();
        if (sessionID != null)
        {
            return new LocalSession(sessionID, sequence);
        }
        return new LocalSession(sequence);
    }

    /**
     * Removes the session held for a username, along with its session ID entry.
     */
    public static void removeSession(String username)
    {
        logger.debugEntering(username);
        if (sessions.containsKey(username))
        {
            String sessionID = sessions.get(username).getSessionID();

            sessions.remove(username);
            if (sessionID != null)
                users.remove(sessionID);
            else
                users.values().remove(username);
        }
        logger.debugLeaving();
    }

    /**
     * Initialises the SessionQueue, loading the job and policy configuration groups.
     */
    private SessionQueue()
    {
        logger.debugEntering();

        configGroup = ConfigurationStore.getSection("server").getGroup("jobs");
        policyGroup = ConfigurationStore.getSection("policy").getGroup("general");
        logger.debugLeaving();
    }

    /**
     * Remove the sessions which are older than the configured session cleanup time.
     */
    public synchronized void execute(JobExecutionContext context)
    {
        logger.debugEntering();

        long sessionCleanup = configGroup.getLong("sessioncleanup");
        // The cutoff is in seconds. With sessioncleanup 600 and a current time of 1,000,000,
        // sessions created before 999,400 are removed.
        long moMinus10Mins = System.currentTimeMillis() / 1000 - sessionCleanup;

        // The ConcurrentHashMap key set allows removal during this loop. Entries added meanwhile
        // may or may not be visited.
        for (String sessionID : users.keySet())
        {
            String thisUser = users.get(sessionID);
            // A null here means the entry was removed after the key was listed.
            if (thisUser != null)
            {
                Session thisSession = sessions.get(thisUser);
                // Only entries reachable through users are checked, so a session whose ID is no
                // longer a users key is never expired here.
                if (thisSession != null && thisSession.getCreateTime() < moMinus10Mins
                        && sessions.remove(thisUser, thisSession))
                {
                    users.remove(sessionID);
                }
            }
        }
        logger.debugLeaving();
    }

    /*
     * Return the session queue class as a string
     */
    public String toString()
    {
        Enumeration eKeys;
        String sessionString = "";
        String keyString;
        eKeys = sessions.keys();
        while (eKeys.hasMoreElements())
        {
            keyString = (String) eKeys.nextElement();
            // Usernames are joined with no separator between them.
            sessionString += keyString.toString();
        }

        return sessionString;
    }
}
