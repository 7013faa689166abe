package com.dalrevel.pinsafe.server.syncdata;

/**
 * Class that removes tasks that does not exists on a remote system from the local database
 */
public class SyncRemoveAction implements SyncAction {

    /**
     * Keep this unchanged so that serialized actions stay compatible between instances.
     */
    private static final long serialVersionUID = 6022575923389318795L;

    /**
     * It executes the remove function of the {@link SynchronizationManager}
     *
     * @param syncManager Synchronization manager associated with the SynchronizableData
     * @param syncData SynchronizableData to remove
     */
    @Override
    public void execute(SynchronizationManager syncManager, SynchronizableData syncData) {
        // The manager decides which local tasks are absent remotely and removes them.
        syncManager.remove(syncData);
    }
}
