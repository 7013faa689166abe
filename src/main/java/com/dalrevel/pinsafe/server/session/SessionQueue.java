/*
 * Gives static access to the configured session manager. Each static method delegates to one
 * lazily created instance, whose manager is read from Config when that instance is first built. As
 * a Quartz job, execute tidies the manager's queue on each scheduled run.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public final class SessionQueue implements Job
{
/**
 * The nested class is initialised on the first call to getInstance. The instance, and the Config
 * read in its constructor, are therefore created then, exactly once, under the JVM's
 * class-initialisation lock.
 */
private static class Holder
{
	private static SessionQueue instance = new SessionQueue();
}
	
public static AuthenticationSession createAuthenticationSession(final String username,final PINsafeUser userData)
    {
        return getInstance().sessionManager.createAuthenticationSession(username, userData);
    }

 public static AuthenticationSession createAuthenticationSession(final String username,final PINsafeUser userData,final String secString, final int otcLength)
    {
        return getInstance().sessionManager.createAuthenticationSession(username,userData,secString,otcLength);
    }

public static AuthenticationSession createPinpadAuthenticationSession(final String username,final PINsafeUser userData)
    {
        return getInstance().sessionManager.createPinpadAuthenticationSession(username, userData);
    }
    
/**
 * An instance method, unlike its neighbours, but it still delegates through getInstance rather
 * than through its own field.
 */
public  void injectSession(final Session s)
    {
        getInstance().sessionManager.injectSession(s);
    }



public static AuthenticationSession createFakeSession(final String username)
{
	return getInstance().sessionManager.createFakeSession(username);
}

public static PeerSession createPeerSession(final String username,final String sessionid,final String peerName)
{
	return getInstance().sessionManager.createPeerSession(username,sessionid,peerName);
}

public static ProvisionSession createProvisionSession(final String username)
{
	return getInstance().sessionManager.createProvisionSession(username);
}

public static ResetSession createResetSession(final String username,final PINsafeUser userData)
{
	return getInstance().sessionManager.createResetSession(username,userData);
}

public static SessionQueue getInstance()
{
    return Holder.instance;
}

public static Session getSessionById(final String sessionID)
    {
        return getInstance().sessionManager.getSessionById(sessionID);
    }
    
public static Session getSessionByUsername(final String username)
    {
        return getInstance().sessionManager.getSessionByUsername(username);
    }
    
public static void processMessage(final String username,final String otc)
    {
    getInstance().sessionManager.processMessage(username,otc);
    }
    
public static void removeSession(final String username)
    {
        getInstance().sessionManager.removeSession(username);
    }
    
public static void setSessionTTL(final long ttl)
    {
        getInstance().sessionManager.setSessionTTL(ttl);
    }
    
/**
     * Shutdown the session queue.
     */
public static void shutdown()
    {
        getInstance().sessionManager.shutdown();
    }
	
public static void updateSession(final Session session)
    {
        getInstance().sessionManager.updateSession(session);
    }


	//----------------------  Instance ----------------------//

private SessionManager sessionManager;

/**
 * The manager is captured once, so a manager set in Config after the first getInstance call is not
 * picked up.
 */
private SessionQueue()
    {
         if (Config.getSm()!=null)
        {
        	 sessionManager=Config.getSm();
        }

    }
	
    
    /* (non-Javadoc)
     * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
     */
    public void execute(final JobExecutionContext context)
    {
        // Tidy the session queue.
    	sessionManager.tidyQueue();
    }
    
}
