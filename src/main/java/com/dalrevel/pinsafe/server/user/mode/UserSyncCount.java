package com.dalrevel.pinsafe.server.user.mode;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserSyncCount 
{
  ReadOnlyRepository repository;
  private String servername = "";
  private static final PINsafeLogger logger = PINsafeLogger.getLogger(UserSyncCount.class);
  
  
  public void printUserSyncCounts(String serverName) throws RepositoryException
  {
    //get the current(updated) repository of the specified server
    RepositoryManager manager = RepositoryManager.getInstance();  
    RepositoryServer repositoryServer;
    repositoryServer = manager.getServer(serverName);
    //List of errors during the sync process
    List<String> errors = new LinkedList<String>();
    // Store the server name for later use.
    this.servername = serverName;
    
    // Run the sync job in count-only mode to collect the user maps.
    UserSyncCountJob uscj = new UserSyncCountJob(); 
    uscj.setShowCountOnly(true);
    uscj.executeServer(repositoryServer, errors);

    
    Map<String, String> currentUserMap = new HashMap<String, String>();
    Map<String, String> remoteUserMap = new HashMap<String, String>();
    
    Map<String, String> Moved = new HashMap<String, String>();
    Map<String, String> Deleted = new HashMap<String, String>();
    Map<String, String> Created = new HashMap<String, String>();
    Map<String, String> Duplicate = new HashMap<String, String>();
    remoteUserMap = uscj.getRemoteUserMap();
    currentUserMap = uscj.getCurrentUserMap();
    Mode mode = ModeManager.getMode();
    if(remoteUserMap == null)
    {
      return;
    } 
    for(Map.Entry<String, String> entry : remoteUserMap.entrySet()) 
    { 
      String key = entry.getKey();
      String value = entry.getValue();
        // User read from remote is already existing in current
        if (true == (currentUserMap.containsKey(key)) && value.equals(currentUserMap.get(key))) 
        {
          //Remove that user from current List.
          currentUserMap.remove(key);
        }
        else if((true == currentUserMap.containsKey(entry.getKey())) && (false == entry.getValue().equals(currentUserMap.get(entry.getKey()))))
        {
            Moved.put(entry.getKey(), entry.getValue());
        }
        else if(mode.getUser(entry.getKey()) != null)
        {
          Duplicate.put(entry.getKey(), entry.getValue());
        }
      else
      {
        Created.put(entry.getKey(), entry.getValue());
      }
    }
    
    //Users remained in current after removal of duplicate records are the ones removed from the Repository
    for(Map.Entry<String, String> entry : currentUserMap.entrySet()) 
    {
    	if(false == remoteUserMap.containsKey(entry.getKey())) 
    	{
    		Deleted.put(entry.getKey(),entry.getValue());
    	}
    }
    logger.info("Number of users to be created: " + Created.size());
    logger.info("Number of duplicated users: " + Duplicate.size());
    logger.info("Number of deleted users is: " + Deleted.size());
    logger.info("Number of moved users is: " + Moved.size());
  }
}
