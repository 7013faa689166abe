/*
 * Vendor that adds no attributes. Its addVendorAttributeList returns null rather than the AuthInfo
 * passed in.
 */
package com.dalrevel.pinsafe.server.radius.vendor;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.calvilin.radserver3.AuthInfo;

public class Null extends AbstractVendor implements Vendor{
    
    @Override
    public void init(){
    }

    @Override
    public AuthInfo addVendorAttributeList(PINsafeUser user, String filter, AuthInfo ai) {
        return null;
    }   
    
}
