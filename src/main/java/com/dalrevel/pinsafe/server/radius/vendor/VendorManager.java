/*
 * Maps configured vendor names to Vendor classes. The name-to-class-name table comes from
 * vendor.properties on the classpath, and the AclManager comes from the RADIUS ACL path. Both are
 * reloaded on every call to getInstance. getVendorClass then creates the named class through its
 * public no-argument constructor and gives it the shared AclManager. The table is static, while
 * the AclManager belongs to the single instance.
 */
package com.dalrevel.pinsafe.server.radius.vendor;

import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.radius.acl.AclManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public final class VendorManager{
    
    private static PINsafeLogger logger = PINsafeLogger.getLogger(VendorManager.class); 
    private static VendorManager vm;
    /**
     * Keys are vendor names and values are fully qualified class names; the table is replaced on
     * each reload.
     */
    private static Properties classList;
    private AclManager aclManager;

    /**
     * Creates the instance lazily, then reloads the configuration on every call, not only the
     * first.
     */
    public static VendorManager getInstance(){
            if (vm == null)
                vm = new VendorManager();
            vm.reloadConfiguration();
            return vm;
    }   

    private VendorManager(){

    }        
    
    public void reloadConfiguration() {
        InputStream propstrm = null;
        // A new Properties object is made before loading, so no entries survive from an earlier
        // reload.
        classList = new Properties();
        try{ 
            propstrm = this.getClass().getClassLoader().getResourceAsStream("vendor.properties");
            classList.load(propstrm);
        } catch (IOException e){
        logger.warn("CANNOT_LOAD_RADIUS_VENDOR_FILE");
        } finally {
            IOUtils.closeQuietly(propstrm);
        }
        try 
        {
            // The stream is opened only to check that the ACL file exists; AclManager is given the
            // path itself, and the finally block closes the stream.
            propstrm = new FileInputStream(PathStore.getPath(PathStore.Paths.RadiusAclPath));
            aclManager = new AclManager(PathStore.getPath(PathStore.Paths.RadiusAclPath));
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            propstrm = null;
            // When the file is missing, the AclManager is built from a null stream.
            aclManager = new AclManager(propstrm);
        } finally {
            IOUtils.closeQuietly(propstrm);
        }
    }

    public String [] getVendorList(){
        // Names appear in the Properties hash order, not in file order.
        if (classList != null){
            int t = classList.size();
            String[] vendorList = new String[t];
            t = 0;
            // After giving the array size, t is reused as the write index.
            for ( Enumeration<Object> e = classList.keys(); 
            e.hasMoreElements() ;) 
            {	vendorList[t] = e.nextElement().toString();
            t++;}
            return vendorList;
        }
        return null;
    }

    /**
     * Returns null both for a name that is not configured and when loading fails; a failure is
     * logged with the vendor name followed by the exception message.
     */
    public Vendor getVendorClass(String name) throws Exception{
        Vendor v;
        try{
            if (classList.containsKey(name)){
                String className = (String) classList.get(name);
                // The cast is unchecked, so a class that does not implement Vendor fails with
                // ClassCastException when assigned to v; the catch block below turns that into
                // null.
                Class<Vendor> classClass = (Class<Vendor>)Class.forName(className);
                v = classClass.getConstructor().newInstance();
                v.setAclManager(aclManager);
                return v;
            }else{
                return null;
            }
        }catch(Exception e){
            logger.error("CANNOT_LOAD_CLASS",name.concat(e.getLocalizedMessage()));
            v = null;
        }
        return v;
    }
}
