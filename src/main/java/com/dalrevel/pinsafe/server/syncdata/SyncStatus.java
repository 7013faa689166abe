package com.dalrevel.pinsafe.server.syncdata;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that contains the last sync status of a {@link SyncTopic}
 */
public class SyncStatus {

    /**
     * Contains information about synchronization status,
     * the key is the name of the server and the value is true or false
     * depending on whether synchronization is/was working or not
     */
    private Map<String, Boolean> syncStatusInfo = new HashMap<String, Boolean>();

    /**
     * Timestamp of last check performed
     */
    private Date lastCheck;

    /**
     * Returns map of synchronization status (key: server name, value: status).
     */
    public Map<String, Boolean> getSyncStatusInfo() {
        // Returns the stored map itself, so changes made through it alter this status.
        return syncStatusInfo;
    }

    public void setSyncStatusInfo(Map<String, Boolean> syncStatusInfo) {
        // The map is stored by reference and is not copied.
        this.syncStatusInfo = syncStatusInfo;
    }

    /**
     * Null until setLastCheck is called. SyncActiveMQManager always sets it.
     */
    public Date getLastCheck() {
        return lastCheck;
    }

    public void setLastCheck(Date lastCheck) {
        this.lastCheck = lastCheck;
    }
}
