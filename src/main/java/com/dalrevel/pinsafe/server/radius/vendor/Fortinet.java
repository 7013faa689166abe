/*
 * When at least one group matches, appends three vendor-specific attributes under vendor id 12356.
 * Sub-attribute 1 carries the first matching group, 2 carries the source address taken from the
 * AuthInfo, and 3 carries the fixed text "root". With no match, the AuthInfo is returned
 * unchanged.
 */
package com.dalrevel.pinsafe.server.radius.vendor;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.VendorSpecific;

import java.util.List;

public class Fortinet extends AbstractVendor implements Vendor {

    @Override
    public AuthInfo addVendorAttributeList(PINsafeUser user, String filter, AuthInfo ai) {
    	VendorSpecific vList = new VendorSpecific (12356);         
        AttributeList aList = new AttributeList();        
        List<String> groupList = this.getFilteredGroupList(user, filter);
        if(groupList.size() > 0){
            vList.addAttribute(1, groupList.get(0)); 
            aList.addAttribute(vList.getAttribute());        
            // A new VendorSpecific is built for each sub-attribute, so each one enters the list as
            // its own attribute.
            vList = new VendorSpecific (12356);
            vList.addAttribute(2,ai.getSourceAddress()); 
            aList.addAttribute(vList.getAttribute());            
            vList = new VendorSpecific (12356);        
            vList.addAttribute(3, "root"); 
            aList.addAttribute(vList.getAttribute());    
            ai.appendResponseAttributes(aList);
        }
        return ai;
    }    
}
