package com.dalrevel.pinsafe.server.syncdata;

import java.io.Serializable;

/**
 * Object that contains information to perform a synchronization action related to a {@link SynchronizableData}
 */
public class SyncMessage implements Serializable {

    /**
     * Keep this unchanged so that messages serialized on one instance deserialize on another.
     */
    private static final long serialVersionUID = -6037823178865439159L;

    /**
     * Action to perform related to the data of a synchronization message
     */
    private SyncAction action;

    /**
     * SynchronizableData related to a synchronization message
     */
    private SynchronizableData syncData;

    /**
     * password to encode/decode messages shared with the broker
     */
    private String secret;

    /**
     * Public constructor.
     *
     * @param action Action associated with the {@link SynchronizableData} of a {@link SyncMessage}
     * @param syncData SynchronizableData associated with the {@link SyncMessage}
     * @param secret password to encode/decode
     */
    public SyncMessage(SyncAction action, SynchronizableData syncData, String secret) {
        // All three values are stored as given, with no null checks.
        this.action = action;
        this.syncData = syncData;
        this.secret = secret;
    }

    /**
     * Returns the action to perform;
     */
    public SyncAction getAction() {
        return action;
    }

    public SynchronizableData getSynchronizationData() {
        return syncData;
    }

    /**
     * Returns the password to encode/decode the messages
     */
    public String getSecret() {
        return secret;
    }
}
