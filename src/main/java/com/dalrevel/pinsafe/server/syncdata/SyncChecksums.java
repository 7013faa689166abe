package com.dalrevel.pinsafe.server.syncdata;

import java.util.HashMap;
import java.util.Map;

/**
 * It is a {@link SynchronizableData} which contains a map where key is the task name and value is its checksum
 */
public class SyncChecksums implements SynchronizableData {

    /**
     * Keep this unchanged so that instances on both ends can deserialize each other's messages.
     */
    private static final long serialVersionUID = 2859924420585373389L;
    /** Map of checksums (key: task name, value: checksum). */
    private Map<String, Long> checksums = new HashMap<String, Long>();

    /**
     * Public constructor.
     *
     * @param checksums Map of checksums
     */
    public SyncChecksums(Map<String, Long> checksums) {
        // The given map is kept by reference, so later changes made by the caller show through.
        this.checksums = checksums;
    }

    /**
     * Return the map of checksums.
     *
     * @return map of checksums from this object
     */
    public Map<String, Long> getChecksums() {
        return checksums;
    }
}
