/*
 * Pairs an Activity with a java.sql.Timestamp in two public final fields set only by the
 * constructor.
 */
package com.dalrevel.pinsafe.server.user;

import java.sql.Timestamp;

public class UserActivity {

	public final Activity activity;
	public final Timestamp timestamp;

	public UserActivity(Activity activityType, Timestamp activityEvent) {
		this.activity = activityType;
		this.timestamp = activityEvent;
	}

}
