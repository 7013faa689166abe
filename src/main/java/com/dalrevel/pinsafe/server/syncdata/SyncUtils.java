package com.dalrevel.pinsafe.server.syncdata;

import java.util.List;

/**
 * Utils class for sync functions
 */
public class SyncUtils {
	
	/**
	 * Add message to the list
	 * @param list list to add the message
	 * @param message message as string
	 */
	public static void insertMessage(List<String> list, String message){
		// A null list means the caller does not collect messages, so the message is dropped.
		if (list != null){
			list.add(message);
		}
	}
}
