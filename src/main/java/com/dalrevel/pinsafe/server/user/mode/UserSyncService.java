package com.dalrevel.pinsafe.server.user.mode;

import java.util.Map;

public interface UserSyncService 
{ 
	 
	  /**
	   * Set the remote set of users
	   */
	  void setRemoteUserMap(Map<String, String> userMap); 
	 
	  /**
	   * Get the remote set of users
	   */
	 
	  Map<String, String> getRemoteUserMap(); 
	 
	  /**
	   * Set the current user set before synchronisation.
	   */
	  void setCurrentUserMap(Map<String, String> userMap); 
	 
	  /**
	   * Get the current user set before synchronisation.
	   */
	  Map<String, String> getCurrentUserMap();  
}
