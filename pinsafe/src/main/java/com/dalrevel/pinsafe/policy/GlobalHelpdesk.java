package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

/**
 * Test if globalhelpdeskflag is set.
 */
public class GlobalHelpdesk {

   private static final PINsafeLogger logger =
      PINsafeLogger.getLogger(GlobalHelpdesk.class);
   
  private static ConfigurationGroup globalHelpdeskGroup;
  protected static ConfigurationSection policySection;
  
 /**
  * Register configs for globalhelpdeskflag.
  */
  public static void registerConfiguration() {
    // Must run before isGlobal or isLocal, which both dereference the group set here.
    policySection = ConfigurationStore.getSection("policy");
    globalHelpdeskGroup = policySection.getGroup("general");
 
    globalHelpdeskGroup.registerBoolean("globalhelpdeskflag", false);
  }
  
/**
 * @return boolean true if 'Only Use Global Helpdesk' flag set.
 */
  public static boolean isGlobal() {
    return globalHelpdeskGroup.getBoolean("globalhelpdeskflag");
  }
   
/**
 * 
 * @return boolean true if 'Only Use Global Helpdesk' flag not set.
 */
  public static boolean isLocal() {
    // Always the negation of isGlobal.
    return !globalHelpdeskGroup.getBoolean("globalhelpdeskflag");
  }
}
