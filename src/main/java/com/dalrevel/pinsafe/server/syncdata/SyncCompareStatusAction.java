package com.dalrevel.pinsafe.server.syncdata;

/**
 * This action is used to compare local checksums with remote checksums and during live
 * synchronization to set the {@link ComparisonStatus} of the tasks
 */
public class SyncCompareStatusAction implements SyncAction {

    /**
     * Keep this unchanged so that serialized actions stay compatible between instances.
     */
    private static final long serialVersionUID = -1180854524723586387L;

    /**
     * It executes the compare function of the {@link SynchronizationManager}
     *
     * @param syncManager Synchronization manager associated with the SynchronizableData
     * @param syncData SynchronizableData to compare status
     */
    @Override
    public void execute(SynchronizationManager syncManager, SynchronizableData syncData) {
        // The actual comparison is done by the manager.
        syncManager.compareData(syncData);
    }
}
