package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;

import org.xml.sax.Attributes;

/**
 * Common view of all session kinds held by the session manager. Times are in seconds. A session
 * marked deleted stays an object but must no longer be used, and delivery state is set by
 * whichever channel served it.
 */
public interface Session
{
	/**
	 * Set data from a provisioning agent.
	 * 
	 * 
	 * @param atts attributes.
	 */
	public abstract void setData(final Attributes atts);

    /**
     * Get the time this session was created, in seconds since 1970.
     * 
     * @return the time.
     */
    public abstract long getCreateTime();

    
    /**
     * Get the channel through which the session was delivered.
     * 
     * @return the channel.
     */
    public abstract AuthenticationChannel getDeliveryChannel();
    
    
    /**
     * Get the session ID.
     * 
     * @return the ID.
     */
    public abstract String getSessionID();
    

    /**
     * Get the username (alias) for the session. 
     * 
     * @return the username.
     */
    public abstract String getUsername();
    

    /**
     * Check if the session has been delivered.
     * 
     * @return <code>true</code> if the session has delivered.
     */
    public abstract boolean isDelivered();
    
    
    /**
     * Query if the session has been marked as deleted, so can no 
     * longer be used.
     * 
     * @return <code>true</code> if deleted.
     */
    public abstract boolean isDeleted();
    
    
    /**
     * Mark the session as deleted.
     */
    public abstract void markAsDeleted();
    
    
    /**
     * Set the channel through which the session was delivered.
     * 
     * @param channel the delivery channel.
     */
    public abstract void setDeliveryChannel(AuthenticationChannel channel);
    
    
    /**
     * Get the session age in seconds.
     * 
     * @return the session age in seconds.
     */
    public abstract long getSessionAgeInSeconds();
}
