/*
 * Base for the vendor classes. It holds the AclManager that VendorManager injects through
 * setAclManager, and it supplies the group filter that subclasses use to choose which of a user's
 * groups go into the RADIUS reply attributes.
 */
package com.dalrevel.pinsafe.server.radius.vendor;

import com.dalrevel.pinsafe.server.radius.acl.AclManager;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

import java.util.ArrayList;
import java.util.List;

public abstract class  AbstractVendor implements Vendor{
    
    /**
     * Set either by setAclManager or by the CiscoAcl constructor; CiscoAcl reads it to look up
     * rules.
     */
    protected AclManager accessControlManager;
    
    public void init(){        
    }
    
    public AclManager getAccessControlManager(){
        return accessControlManager;
    }

    @Override
    public void setAclManager(AclManager aclm) {
        accessControlManager = aclm;
    }

    /**
     * Keeps the user's group names that contain the filter, ignoring case, in their original order
     * and case; for example, filter "vpn" keeps "Remote-VPN" and drops "Staff". Duplicate names
     * are kept.
     */
    protected List<String> getFilteredGroupList(PINsafeUser user ,String filter){
        List<String> groupNames = user.getGroupNames();
        List<String> filteredList = new ArrayList<>();
        int s = groupNames.size();
        for(int t = 0; t < s; t++){
            if(groupNames.get(t).toUpperCase().contains(filter.toUpperCase()))
                filteredList.add(groupNames.get(t));
        }
        return filteredList;
     }
}
