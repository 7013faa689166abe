/*
 * Sends all of the user's matching groups back in one standard attribute, number 25, built as a
 * single "OU=" string. When no group matches, nothing is added, and the same AuthInfo is returned
 * either way.
 */
package com.dalrevel.pinsafe.server.radius.vendor;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;

import java.util.List;

public class Cisco extends AbstractVendor implements Vendor {
    
    @Override
    public AuthInfo addVendorAttributeList(PINsafeUser user,String filter, AuthInfo ai) {
        String param = "OU="; 
        AttributeList aList = new AttributeList();        
        List<String> group = this.getFilteredGroupList(user, filter);
        if (group.size()>0){
                for(int c = 0; c < group.size(); c++){
                   String str = group.get(c);
                   // Each group is followed by a semicolon, so groups "Sales" and "VPN" give
                   // "OU=Sales;VPN;".
                   param = param.concat(str) + ";";
                }
                aList.addAttribute(25,param);
                ai.appendResponseAttributes(aList);
            }     
        return ai;
    }    
   
}
