/*
 * Appends the first group that matches the filter as standard attribute 11, and adds nothing when
 * no group matches. The AuthInfo passed in is returned in both cases.
 */
package com.dalrevel.pinsafe.server.radius.vendor;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;

import java.util.List;

public class Watchguard extends AbstractVendor implements Vendor {

    @Override
    public AuthInfo addVendorAttributeList(PINsafeUser user, String filter, AuthInfo ai) {
        AttributeList aList = new AttributeList();        
        List<String> filteredList = this.getFilteredGroupList(user, filter);
        if(filteredList.size() > 0){
            // Only the first match is sent, whereas Sonicwall puts every match into this
            // attribute.
            aList.addAttribute(11, filteredList.get(0)); 
            ai.appendResponseAttributes(aList);        
        }
        return ai;
    }    
}
