/*
 * Contract for the vendor classes: VendorManager hands each new instance the AclManager, and
 * addVendorAttributeList adds RADIUS reply attributes to an AuthInfo for a user and a group
 * filter.
 */
package com.dalrevel.pinsafe.server.radius.vendor;

import com.dalrevel.pinsafe.server.radius.acl.AclManager;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.calvilin.radserver3.AuthInfo;

public interface Vendor{
    AuthInfo addVendorAttributeList(PINsafeUser user,String filter,AuthInfo ai);
    void setAclManager(AclManager aclManager);
}
