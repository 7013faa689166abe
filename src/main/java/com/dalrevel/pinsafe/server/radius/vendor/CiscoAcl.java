/*
 * Replaces the reply attributes with vendor-specific ACL entries. The user's "ACL" attribute, not
 * their groups, is the key passed to the AclManager. Each AclDefinition returned becomes its own
 * vendor-specific sub-attribute 1, holding "name=definition", under the vendor id that the default
 * dictionary gives for "Cisco". If the manager returns no rule list, the AuthInfo is returned
 * untouched.
 */
package com.dalrevel.pinsafe.server.radius.vendor;

import com.dalrevel.pinsafe.server.radius.acl.AclDefinition;
import com.dalrevel.pinsafe.server.radius.acl.AclManager;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AttributeName;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.VendorSpecific;
import com.calvilin.radserver3.dictionary.DefaultDictionary;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CiscoAcl extends AbstractVendor implements Vendor {
    /**
     * Name of the user attribute that getFilteredGroupList reads. It is public and non-final, so
     * other code can reassign it.
     */
    public static String ACLATTRIBUTE = "ACL";

    public CiscoAcl(){}
    
    /**
     * Sets the manager at construction, so setAclManager need not be called.
     */
    public CiscoAcl(AclManager aclm){
        super.accessControlManager = aclm;
    }
    
    public AttributeList getVendorAttributeList(PINsafeUser user, String filter, AuthInfo ai){
        DefaultDictionary dd = new DefaultDictionary();
        // Registers the default dictionary with AttributeName before the vendor id lookup below.
        AttributeName.addDictionary(dd);
        int vid = dd.getVendorId("Cisco");      
        AttributeList aList = new AttributeList();        
        List<String> group = this.getFilteredGroupList(user, filter);
        // The overridden getFilteredGroupList returns a one-element list, so get(0) is the user's
        // ACL attribute value, and the filter argument plays no part.
        List<AclDefinition> rules = accessControlManager.getAclForGroup(group.get(0));        
        if(rules != null){
            Iterator<AclDefinition>  rulesIterator = rules.iterator();
            while(rulesIterator.hasNext()){
                // A fresh VendorSpecific is built for each rule, so each rule is added as a
                // separate attribute.
                VendorSpecific localVendorSpecific = new VendorSpecific(vid);
                AclDefinition aclDef = rulesIterator.next();                
                localVendorSpecific.addAttribute(1, aclDef.getName() + "=" +aclDef.getDefintion());
                aList.addAttribute(localVendorSpecific.getAttribute());
            }
            return aList;
        }
        // A null result tells addVendorAttributeList to leave the reply as it is.
        return null;
    }
    
    @Override
    protected List<String> getFilteredGroupList(PINsafeUser user ,String filter){
        LinkedList<String> response = new LinkedList<>();
        String aclAttribute = user.getAttribute(ACLATTRIBUTE);
        response.add(aclAttribute);
        return response;
     }    

    @Override
    public AuthInfo addVendorAttributeList(PINsafeUser user, String filter, AuthInfo ai) {
        AttributeList vs = this.getVendorAttributeList(user, filter, ai);
        // Calls setResponseAttributes, where the other vendor classes call
        // appendResponseAttributes.
        if(vs != null) ai.setResponseAttributes(vs);
        return ai;
        
    }        
}
