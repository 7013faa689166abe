package com.dalrevel.pinsafe.server.syncdata;

import java.io.Serializable;

/**
 * The object which we are going to synchronize. This object is sent through the message queue
 */
public interface SynchronizableData extends Serializable {
}
