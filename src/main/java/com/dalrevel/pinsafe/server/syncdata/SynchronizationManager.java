package com.dalrevel.pinsafe.server.syncdata;

import java.util.List;

/**
 * Interface which will be implemnet by all the data managers that may require to synchronize their data.
 */
public interface SynchronizationManager{

	/**
	 * Process a specific syncData object with the syncAction
	 * @param syncData   object that is currently being processed. 
	 * @param syncAction action for the object to process 
	 * @param secret secret of the message 
	 * @param errorMessages errors list
	 * @param successMessages success messages list
	 */
	public void synchroniseData(SynchronizableData syncData, SyncAction syncAction, String secret, List<String> errorMessages, List<String> successMessages);
	
	/**
	 * Updates an object synchronisation.
	 * @param syncObject The object to be updated.
	 */
	public void update(SynchronizableData syncObject);
	
	/**
	 * Removes an object synchronisation.
	 * @param syncObject The object to be removed.
	 */
	public void remove (SynchronizableData syncObject);
	
	/**
	 * Copies an object synchronisation.
	 * @param syncObject The object to be copied.
	 */
	public void copy(SynchronizableData syncObject);
	
	/**
	 * Compare an object synchronisation.
	 * @param syncObject The object to be compared.
	 */
	public void compareData(SynchronizableData syncObject);
}
