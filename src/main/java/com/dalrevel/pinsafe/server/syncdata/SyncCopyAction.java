package com.dalrevel.pinsafe.server.syncdata;

/**
 * This action is to copy to the local database the tasks that does not exist on it
 * received from a remote system
 */
public class SyncCopyAction implements SyncAction {

    /**
     * Keep this unchanged so that serialized actions stay compatible between instances.
     */
    private static final long serialVersionUID = 1711241687208327817L;

    /**
     * Executes the copy function of the {@link SynchronizationManager} to
     * store missing tasks into the local database
     *
     * @param syncManager Synchronization manager associated with the SynchronizableData
     * @param syncData SynchronizableData to copy data
     */
    @Override
    public void execute(SynchronizationManager syncManager, SynchronizableData syncData) {
        // The manager decides which tasks are missing and stores them.
        syncManager.copy(syncData);
    }
}
