/*
 * Appends the first matching group as standard attribute 25 and returns the AuthInfo. When no
 * group matches it returns null instead, whereas Cisco returns the AuthInfo in that case.
 */
package com.dalrevel.pinsafe.server.radius.vendor;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;

import java.util.List;

public class SingleGroup extends AbstractVendor {    

    @Override
    public AuthInfo addVendorAttributeList(PINsafeUser user,String filter, AuthInfo ai) {     
        AttributeList aList = new AttributeList();        
        List<String> group = this.getFilteredGroupList(user, filter);
        if (group.size()>0){
                // Any later matches are ignored.
                aList.addAttribute(25,group.get(0));
                ai.appendResponseAttributes(aList);
                return ai;
            }     
        return null;
    }    
}
