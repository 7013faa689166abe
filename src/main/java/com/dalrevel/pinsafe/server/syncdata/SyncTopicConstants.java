package com.dalrevel.pinsafe.server.syncdata;

/**
 * Constants for the topic
 */
public final class SyncTopicConstants {

	/** prefix of the topics*/
	public static final String TOPIC_PREFIX = "PINsafe.Sync";

	/**
	 * Subjects start with TOPIC_PREFIX, and the state subject extends the config subject.
	 */
	public static final String CONFIG_SUBJECT = "PINsafe.Sync.Config";

	public static final String CONFIG_SYNC_STATE_SUBJECT = "PINsafe.Sync.Config.State";
}
