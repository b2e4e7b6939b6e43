/*
 * Keeps a license cache (CachedLicense) that survives restarts by being written to and read from a
 * file named arcserve.lic in the service config folder with Java serialization. The single
 * instance is built when the class loads. Its constructor starts from an empty cache and swaps in
 * the stored one if the file exists; if reading fails, the error is logged and the empty cache
 * stays. updateCacheLicense and checkCacheLicense hand straight to the cache, and shutdown writes
 * it back for the next start.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult;
import com.ca.arcserve.linuximaging.webservice.service.internal.CachedLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LicenseClientService extends BaseService implements Serializable
{
       private static final long serialVersionUID = 1L;
       /**
        * Static fields initialise in source order, so this path is set before the instance below
        * runs its constructor, which reads it.
        */
       private static final String caLic = ServiceContext.getInstance().getConfigFolder() + File.separator + "arcserve.lic";
       private static LicenseClientService instance = new LicenseClientService();
       
       private CachedLicense license;
       
       public static LicenseClientService getInstance()
       {
           return instance;
       }
       private LicenseClientService()
       {
           license = new CachedLicense();
           File file = new File(caLic);
           if(file.exists())
           {
               try {
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(caLic));
                    license = (CachedLicense)in.readObject();
               } catch (Exception e) {
                   logger.error(e);
               }
           }
       }
       
       public void shutdown()
       {
           try {
               // The file is rewritten in full on every call; a failure is only logged and leaves
               // whatever the stream managed to write.
               ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(caLic));
               // persist the cached license so the constructor can read it back
               out.writeObject(license);
               out.close();
        } catch (Exception e) {
            logger.error(e);
        } 
       }
       public void updateCacheLicense(String componentCode, String usernode)
       {
            license.update(componentCode, usernode);
       }
       public LicenseResult checkCacheLicense(String componentCode, String usernode)
       {
              return license.check(componentCode, usernode);
       }
       public static void main(String[] args)
       {
            getInstance();
       }
}
