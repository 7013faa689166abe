package com.dalrevel.pinsafe.server.syncdata;

import java.io.Serializable;

/**
 * Interface used to execute a type of action related to an object that must be synchronized.
 */
public interface SyncAction extends Serializable  {

	/**
	 * Method that executes the action on the data passed as parameter, the implementing
	 * class determines the type of action to perform
	 * 
	 * @param syncManager
	 * 		synchronization manager associated with the data
	 * @param syncData
	 * 		object that must be synchronized
	 */
	public void execute(SynchronizationManager syncManager, SynchronizableData syncData);
}
