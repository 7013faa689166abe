/*
 * Appends all matching groups as one comma-separated value in standard attribute 11. Returns the
 * AuthInfo when something was added, and null when no group matches.
 */
package com.dalrevel.pinsafe.server.radius.vendor;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;

import java.util.List;

public class Sonicwall extends AbstractVendor{

    @Override
    public AuthInfo addVendorAttributeList(PINsafeUser user,String filter, AuthInfo ai) {
        AttributeList aList = new AttributeList();        
            List<String> filteredList = getFilteredGroupList(user, filter);
            if (filteredList.size() > 0){
                StringBuilder filters = new StringBuilder();
                for(String group: filteredList){
                    filters.append(group).append(",");
                }
                // Removes the comma after the last group; the size check above guarantees at least
                // one group, so groups "A" and "B" give "A,B".
                filters.setLength(filters.length() - 1);
                aList.addAttribute(11, filters.toString());
                ai.appendResponseAttributes(aList);
                return ai;
            }     
        return null;        
    } 
}
