package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.user.PINsafeUser;

import java.util.List;

/**
 * The object in Config.getSm() implements this. SessionQueue forwards every static call to it, so
 * callers use the queue rather than the manager. Create methods may return null, and callers must
 * check before caching or updating the result.
 */
public interface SessionManager
{
		/**
		* Create a session.
		* 
		* @param username the user to create the session for.
		* 
		* @return the session, or <code>null</code>.
		*/
		public abstract AuthenticationSession createAuthenticationSession(final String username, final PINsafeUser userData);
	
		/**
		 * Variant of the create method that takes an explicit security string and OTC length
		 * instead of having them generated.
		 */
		public abstract AuthenticationSession createAuthenticationSession(final String username, final PINsafeUser userData,
				final String secString, final int otcLength);
		
		/**
		* Create a pinpad session.
		*  
		* @param username the user to create the session for.
		* @param userData user data.
		* 
		* @return the session, or <code>null</code>.
		*/
		public abstract AuthenticationSession createPinpadAuthenticationSession(final String username, final PINsafeUser userData);
	
		/**
		 * Create a session object which cannot be used to fulfill a challenge.
		 * Therefore, it is only valid to return the dispatcher token. For users 
		 * who are not registered as needing session starts.
		 * 
		 * @param username the username.
		 * 
		 * @return the session.
		 */
		public abstract AuthenticationSession createFakeSession(final String username);
	
		/**
		 * Create a peer session.
		 * 
		 * @param username the username associated with this session.
		 * @param sessionid the session identifier.
		 * @param peerName the name of the peer.
		 * 
		 * @return the session.
		 */
		public abstract PeerSession createPeerSession(final String username,final String sessionid,final String peerName);
		

    /**
     * Create a provisioning (SMS) session.
     * 
     * @param username the user to create the session for.
     * @return the session.
     */
    public abstract ProvisionSession createProvisionSession(final String username);
    
    
    /**
     * Create a reset session.
     * 
     * @param username the user to create the session for.
     * @param userData user data.
     * 
     * @return the session , or <code>null</code>.
     */
    public abstract ResetSession createResetSession(final String username,final PINsafeUser userData);
    
    
    /**
     * Get a session based on session ID 
     * 
     * @param sessionID the session ID used to reference the session.
     * 
     * @return the session or <code>null</code>.
     */
    public abstract Session getSessionById(String sessionID);
    
    
    /**
     * Get an existing session.
     * 
     * @param username the username the session is associated with.
     * 
     * @return a session, or <code>null</code>.
     */
    public abstract Session getSessionByUsername(String username);
    
    
    /**
     * Pass a message with the details of the next OTC request to a client using
     * the given username.
     *      
     * @param username the username.
     * @param nextRandom the next OTC.
     */
    public abstract void processMessage(String username,String nextRandom);
    
    
   /**
    * Remove a session.
    * 
    * @param username the username of the session.
    */
    public abstract void removeSession(String username);
    
    
    /**
     * Set the time-to-live of sessions in the session manager.
     * 
     * @param ttl the TTL in seconds.
     */
    public abstract void setSessionTTL(long ttl);
    
    
    /**
     * Shutdown the session manager. Manager cannot be used after shutdown
     * returns.
     */
    public abstract void shutdown();


    /**
     * Tidy the queue.
     */
    public abstract void tidyQueue();
    
    
    /**
     * Update a session.
     * 
     * @param session the session.
     */
    public abstract void updateSession(Session session);
    

    /**
    * Inject a session.
    * 
    * @param s session.
    */
   public void injectSession(Session s); 
   
   
   /**
    * Return a list containing all current pending provisioning sessions.
    * 
    * @return a list of provisioning session IDs.
    */
   public List<String> getPendingProvisionSessions();
}
