/*
 * Appends one vendor-specific attribute under vendor id 25461, as sub-attribute 5, holding only
 * the first group name that matches the filter. With no match, the AuthInfo comes back unchanged.
 */
package com.dalrevel.pinsafe.server.radius.vendor;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.VendorSpecific;

import java.util.List;

public class Paloalto extends AbstractVendor implements Vendor{

    @Override
    public AuthInfo addVendorAttributeList(PINsafeUser user, String filter, AuthInfo ai) {
    	VendorSpecific vendorSpecific = new VendorSpecific(25461);
        AttributeList attributeList = new AttributeList();
        List<String> groupList = getFilteredGroupList(user, filter);
        if (groupList.size() > 0){
            // Only the first match is sent, in the order getGroupNames returned; later matches are
            // dropped.
            vendorSpecific.addAttribute(5, groupList.get(0));
            attributeList.addAttribute(vendorSpecific.getAttribute());
            ai.appendResponseAttributes(attributeList);
        }
        return ai;
    }
}
