package com.dalrevel.pinsafe.server.syncdata;

/**
 * Action sent by sync message, it represents the required change on the data store
 */
public class SyncUpdateAction implements SyncAction {

	/**
	 * Actions travel inside serialised SyncMessages, so this value must match on every node.
	 */
	private static final long serialVersionUID = 5340393827479779513L;

	public void execute(SynchronizationManager synchronizationManager, SynchronizableData synchronizableData) {
		synchronizationManager.update(synchronizableData);
	}
}
