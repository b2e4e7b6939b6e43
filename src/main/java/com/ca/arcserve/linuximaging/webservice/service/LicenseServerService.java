/*
 * Checks product licenses on the central server through a native lic98j handle and an in-memory
 * list of per-component LicenseStatusInformation. loadComponentStatusList rebuilds that list under
 * one ReentrantLock. It runs at construction when there is no management server, after key adds
 * and unbinds, on cache misses inside checkLicense, and every CHECK_TIME_INTERVAL from a daemon
 * thread. checkCentralLicense validates a node and decides whether to trust the cached counts or
 * ask lic98j. It maps the return code to a LicenseStatus and records the node in the database when
 * the license is usable. A bounded queue and a result map let nodes hand requests to another
 * caller and wait for the answers, and machines whose wait timed out are marked so late answers
 * are dropped.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcserve.linuximaging.webservice.DAO.LicenseDAO;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult.LicenseComponent;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult.LicenseStatus;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseStatusInformation;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseUtil;
import com.ca.arcserve.linuximaging.webservice.data.license.LicensedMachine;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;
import com.ca.lic98.jni.lic98j;
import com.ca.lic98.jni.lic98jException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is the service layer for License.
 * 
 */
public class LicenseServerService extends BaseService
{
    /**
     * Passed to reloadLicenseOLF as lic98j's reserved argument after a key has been added.
     */
    public static final int RELOAD_OLF_INTERVAL = 1;
    /**
     * 10 * 60 * 1000 ms is 10 minutes: the refresh thread's sleep and the window during which
     * checks trust the in-memory counts.
     */
    public static final long CHECK_TIME_INTERVAL = 10 * 60 * 1000;
    /**
     * Time of the last check sent straight to lic98j; starting at 0 makes the first check after
     * start go to lic98j.
     */
    public static long CHECK_TIME = 0;
    
    /**
     * Minutes; used as the queue offer and poll timeout and as the total wait in getLicenseResult.
     */
    public static final int LICENSE_TIME_OUT = 2;
    
    /**
     * Eager singleton: the constructor runs at class load, so ServiceContext and D2DServerService
     * must already answer by then.
     */
    private static final LicenseServerService instance = new LicenseServerService();
    

    
    /*
     * use instance to maintain all the license eidt nodes information
     */
    private BlockingQueue<LicensedMachine> licenseRequirementQueue = new ArrayBlockingQueue<LicensedMachine>(50);   
    /**
     * Keyed by LicensedMachine, so lookups depend on its equals and hashCode; filled by
     * putLicenseResult and read by getLicenseResult.
     */
    private Map<LicensedMachine, LicenseResult> licenseResultMap = new ConcurrentHashMap<LicensedMachine, LicenseResult>();
    /**
     * Machines whose caller stopped waiting for a result; ArrayList is not thread-safe, so every
     * access synchronizes on the list itself.
     */
    private List<LicensedMachine> licenseInvalidMachineList = new ArrayList<LicensedMachine>();
    
    /**
     * Stays null on a Live CD or when construction fails; checkLicense turns a null handle into an
     * internal-error ServiceException.
     */
    private lic98j License;
    
    public static LicenseServerService getInstance(){
        return instance;
    }
    
    /**
     * Reassigned to a freshly built list on each reload rather than cleared and refilled.
     */
    private List<LicenseStatusInformation> componentStatusList = new ArrayList<>();
    
    private RefreshLicenseComponentThread refreshComponentThread;
    
    /**
     * Serializes reloads and central checks; it must be reentrant because checkLicense can reload
     * while checkCentralLicense already holds it.
     */
    private Lock lock = new ReentrantLock();
    
    private LicenseServerService()
    {
        //for ISO build, we need to skip this loading process.
        if (ServiceContext.getInstance().isLiveCD())
        {
			// Returning here leaves License and the refresh thread unset; the other public entry
			// points check isLiveCD themselves.
			logger.info("This is Live CD.");
			return;
        }
        try
        {
            License = new lic98j();
            /*
             * no need to load in the online mode
             */
            if(D2DServerService.getInstance().getManagementServer() == null)
            	loadComponentStatusList();
           
            // The thread is started even when the first load is skipped, and its reloads still
            // return early on servers that are not central.
            refreshComponentThread = new RefreshLicenseComponentThread();
            refreshComponentThread.setName("RefreshLicenseComponentThread");
            // Daemon, so a thread stuck in its sleep never keeps the JVM alive.
            refreshComponentThread.setDaemon(true);
            refreshComponentThread.start();
        }
        catch (Throwable e)
        {
            // Catching Throwable also covers Errors, so a failure building the native handle
            // leaves a usable service object with License possibly null.
            logger.error(e);
            
        }
    }
    
    public List<LicenseStatusInformation> getComponentStatusList()
    {
        List<LicenseStatusInformation> result = new ArrayList<>();
        // Returns a new filtered list, so callers can't change the shared one; trial entries and
        // 7317 entries with no needed licenses are dropped.
        for(LicenseStatusInformation status : componentStatusList){
        	/*
        	 * skip trial licenses
        	 */
        	if(status.isTrial())
        		continue;
        	
        	//skip licenses with status 7317 that need no more licenses
        	if(status.getStatus() == 7317 && status.getNeededLicenseCount() == 0)
        		continue;
        	   
   			result.add(status);
        }
        return result;
    }
    
    /**
     * Load the status of all license components, together with the
     * machines that have consumed them, into memory for checking.
     * 
     * @throws ServiceException 
     */
    private void loadComponentStatusList() throws ServiceException
    {
    	logger.debug("load license component status list start.");
    	/*
    	 * Just load the componentStatusList on the central server.
    	 */
    	if (ServiceUtils.isCentralServer(ServiceContext.getInstance().getLocalServer()) == false){ 
    		// A server that is not central keeps its previous list, which is empty if nothing was
    		// ever loaded.
    		return;
    	}
    	//for ISO build
        if (ServiceContext.getInstance().isLiveCD()){
        	return;
        }
        
        if (ServiceContext.getInstance().isLicenseCanWork() == false)
            return;
        try
        {
            // Locking inside the try means the finally unlock also runs when lock() itself
            // returned normally and any later step threw.
            lock.lock();
            List<LicenseStatusInformation> list = new ArrayList<>();
            // Every known component is queried; a component lic98j does not report returns null
            // and is left out of the new list.
            LicenseComponent[] components = LicenseComponent.values();
            for (LicenseComponent component : components)
            {
            	LicenseStatusInformation license = getLicenseStatusInformation(component);
            	if(license != null){
            		logger.debug("have license: "+license.getComponentName() +"|"+license.getComponentID() +"|" + license.getTotalLicenseCount());
            		list.add(license);
            	}
            }
            
            // Machines from the database are attached to the new entries before the list is
            // published.
            loadLicensedMachines(list);
           
            
            // Publishing only the finished list means a failed reload keeps the previous list in
            // place.
            componentStatusList = list;
        }
        catch (Exception e)
        {
            logger.error(e);
           
            // The refresh thread logs this and tries again next cycle, while addLicenseKey and
            // checkLicense let it reach their callers.
            throw new ServiceException(FlashServiceErrorCode.Common_License_Failure, WebServiceMessages.getResource("internalError"));
        }
        finally
        {
            lock.unlock();
        }
    }
    
    /**
     * Query database to get machines which have consumed license.
     * 
     * @param list
     */
    private void loadLicensedMachines(List<LicenseStatusInformation> list)
    {
        LicenseDAO dao = new LicenseDAO();
        dao.loadLicensedMachines(list);
    }
    
    /**
     * Get the status of the license component
     * 
     * @param component
     * @return
     * @throws lic98jException
     */
    private LicenseStatusInformation getLicenseStatusInformation(LicenseComponent component) throws lic98jException
    {
    	int LIC_CHECK;
    	/*
    	 * for ISO build
         */
        if (ServiceContext.getInstance().isLiveCD())
        {
			logger.info("This is Live CD.");
			return null;
        }
    	
    	logger.debug("query license: "+component.name());
    	String componentCode = component.getCode();
    	
    	
    	//get license status
    	int rc = License.GetLicenseQuery(componentCode, 500);
    	// Only 7300 counts as success; the answer is then read from the handle's Query field, so
    	// the query and the read belong together.
    	if(rc == 7300){
    		LIC_CHECK = License.Query;
    		logger.debug("GetLicenseQuery SUCCESS: ComponentCode: "+componentCode +" LIC_CHECK: " + LIC_CHECK);
    	}
    	else{
    		//don't have this component, so just skip
    		logger.error("GetLicenseQuery FAILED: ComponentCode: "+componentCode +" RC=" + rc);
    		return null;
    	}
    	
    	
    	//get the totalcount for the license
    	LicenseStatusInformation license = new LicenseStatusInformation();
		license.setComponentID(componentCode);
		license.setComponentName(LicenseResult.LicenseComponent.displayName(component));
    	// A second query on the same component; a failure there yields a total of 0 instead of
    	// dropping the component.
    	license.setTotalLicenseCount(getTotalLicenseCount(componentCode));
    	// The raw query value is stored, which is what getComponentStatusList compares against
    	// 7317.
    	license.setStatus(LIC_CHECK);
        
    	return license;
    }
    
    private int getTotalLicenseCount(String componentCode) throws lic98jException{
    	int LIC_USER_COUNT;
    	int rc = License.GetLicenseQuery(componentCode, 502);
    	if(rc == 7300){
    		LIC_USER_COUNT = License.Query;
    		logger.debug("GetLicenseQuery SUCCESS: LIC_USER_COUNT: "+LIC_USER_COUNT);
    	}
    	else{
    		logger.error("GetLicenseQuery FAILED: " +" RC=" + rc);
    		// A failed count query gives 0 instead of throwing, so the component still appears,
    		// with no seats.
    		return 0;
    	}
    	return LIC_USER_COUNT;
    }
    
    /**
     * Add one license key.
     * 
     * @param key
     * @return
     * @throws ServiceException
     */
    public int addLicenseKey(String key) throws ServiceException
    {
    	/*
        	 * for ISO build
             */
            if (ServiceContext.getInstance().isLiveCD())
            {
    			logger.info("This is Live CD.");
    			return 0;
            }
    		
    	int result = 0;
        try
        {
            String cmd = "d2dlicense " + key;
            // Passing an argument array runs d2dlicense with the key as one argument, with no
            // shell and no splitting on spaces.
            Process proc = Runtime.getRuntime().exec(new String[] { "d2dlicense", key });
            // Blocks until the tool exits; its exit code is both the failure test and, on success,
            // the value returned.
            result = proc.waitFor();
            if (result != 0)
            {
                logger.error("failed to execute " + cmd + " return: " + result);
                
                InputStream in = proc.getInputStream();
                InputStreamReader inr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(inr);
               
                String line = "";
                while ((line = br.readLine()) != null)
                {
                    logger.error(line);
                }
                
                InputStream in_e = proc.getErrorStream();
                InputStreamReader inr_e = new InputStreamReader(in_e);
                BufferedReader br_e = new BufferedReader(inr_e);
                
                String line_e = "";
                while ((line_e = br_e.readLine()) != null)
                {
                    logger.error(line_e);
                }
                
                // Exit code 11 maps to the "existedKey" message; every other non-zero code maps to
                // "invalidKey".
                if(result == 11)
                {
                	throw new ServiceException(FlashServiceErrorCode.Common_License_Failure, WebServiceMessages.getResource("existedKey"));
                }
                throw new ServiceException(FlashServiceErrorCode.Common_License_Failure, WebServiceMessages.getResource("invalidKey"));

                
            }
            logger.info("execute " + cmd +" successfully!");
            try{
           	 // After a successful add the license data is reloaded and the thread waits 1000 ms
           	 // before the list is rebuilt; failures here are only logged.
           	 reloadLicenseOLF(RELOAD_OLF_INTERVAL);
           	 Thread.sleep(1000);
            }
            catch(Throwable e){
           	 logger.error("error occur when reload olf", e);
            }
            // A ServiceException thrown by this reload is caught below, so the list is loaded a
            // second time before the error is rethrown.
            loadComponentStatusList();
        }
        catch (ServiceException e)
        {
        	/*
        	 * load again even though there are some exceptions.
        	 */
            loadComponentStatusList();
        	// Both error paths reload the list before leaving, so the in-memory view matches
        	// lic98j even when adding a key fails.
        	throw e;
        }
        catch (Exception e)
        {
            logger.error(e);
            
            loadComponentStatusList();
            
            throw new ServiceException(FlashServiceErrorCode.Common_License_Failure, WebServiceMessages.getResource("licenseInternalError"));
        }
        // Always 0 here, since every non-zero exit code threw above.
        return result;
    }
  
    public void reloadLicenseOLF(int reserved) throws Throwable{
    	/*
    	 * for ISO build
         */
        if (ServiceContext.getInstance().isLiveCD()){
			logger.info("This is Live CD.");
			return;
        }
    	
    	int ret = License.reloadOLF(reserved);
     	// A non-zero return is only logged; callers can't see whether the reload worked.
     	if(ret == 0)
     		 logger.info("success to reload license olf with reserved: " + reserved);
     	 else
     		 logger.error("failed to reload license olf: " +ret);
    }

    /**
     * Unbind one or more machines from CA Licensing.
     * 
     * @param machines
     * @return
     * @throws ServiceException 
     */
    public LicenseStatusInformation unBindLicenses(String componentid, List<LicensedMachine> machines) throws ServiceException
    {
    	/*
    	 * for ISO build
                */
                if (ServiceContext.getInstance().isLiveCD()){
        			logger.info("This is Live CD.");
        			return null;
                }
    	
        // The database rows are removed first, and the in-memory list is rebuilt from them only
        // when the DAO reports 0.
        LicenseDAO dao = new LicenseDAO();
        
        //remove licensedMachine from database
        int result = dao.removeLicensedMachines(componentid, machines);

        // Returns the refreshed entry for the component, or null when the DAO result is non-zero
        // or the component is no longer listed.
        if(result == 0)
        {
        	 //reload all license information
            loadComponentStatusList();
            
        	LicenseStatusInformation license = getLicense(componentid);
        	return license;
        }
        return null;
    }
    

    
    /**
     * Release licenses current locked by the machine.
     */
    public int  releaseLicensedMachine(LicensedMachine machine)
    {
        try
        {
            LicenseDAO dao = new LicenseDAO();
            // Only the database changes here; the in-memory list still holds the machine until the
            // next reload. Any exception becomes -1.
            return dao.removeLicensedMachines(machine);
        }
        catch(Exception e)
        {
            logger.error(e);
            return -1;
        }
    }
    
    /**
     * Check whether to use this checking result or not.
     * 
     * @param result
     * @param cacheList
     * @return 
     */
    private boolean useLicense(LicenseResult result, List<LicenseResult> cacheList)
    {
    	// VALID, WILL_EXPIRE and EXPIRED are accepted as they are. TERMINATE is appended and
    	// WG_COUNT inserted at index 0, so a WG_COUNT rejection is the one cacheList.get(0)
    	// returns.
    	switch(result.getStatus())
    	{
    		case VALID:
    		case WILL_EXPIRE:
    		case EXPIRED:
    			
    			return true;
    		case TERMINATE:
    			cacheList.add(result);
    			return false;
    		case TRIAL:
    		case ERROR:
    			return false;
    		case WG_COUNT:
    			cacheList.add(0, result);
    			return false;
    		default:
    			return false;
    	}
    }
    /*
     * check whether the node can link to certain license
     */
    private boolean isAvailable(LicenseResult result){
    	// Unlike useLicense, TRIAL counts as available here, so a trial result still gets the node
    	// recorded.
    	switch(result.getStatus())
    	{
    		case VALID:
    		case WILL_EXPIRE:
    		case EXPIRED:
    		case TRIAL:
    			return true;
    			
    		case ERROR:
    		case TERMINATE:
    			return false;
    			
    		case WG_COUNT:
    			return false;
    		default:
    			return false;
                }
    }
    
    /**
     * Linear search by component id. It returns null when the id is absent, which checkLicense
     * reports as ERROR.
     */
    private LicenseStatusInformation getLicense(String componentCode)
    {
        for (LicenseStatusInformation license : componentStatusList)
        {
            if (license.getComponentID().equals(componentCode))
            {
                return license;
            }
        }

        return null;
    }
    
    /**
     * Check whether need to insert a new node.
     * 
     * @param license
     * @param node
     */
    private void recordLicensedMachine(LicenseStatusInformation license, LicensedMachine node)
    {
        // Nothing is written when the component is unknown or the node is already held in memory,
        // so repeat checks cost no database work.
        if (license == null || license.contains(node))
        {
            logger.debug("No need to record machine: " + node.toString());
            return;
        }
        LicenseDAO dao = new LicenseDAO();
        HashMap<String, LicensedMachine> removeMap = null;
        try {
            // The DAO returns component id to machine pairs to drop from memory. A SQLException is
            // logged and leaves memory unchanged.
            removeMap = dao.saveOrUpdateLicensedMachine(license, node);
        } catch (SQLException e) {
           logger.error(e);
        }
        if(removeMap != null)
        	removeMachineFromLicense(removeMap);
    }
    
    /**
     * Synchronized on this object, not on lock, and it changes the entries of componentStatusList
     * in place.
     */
    private synchronized void removeMachineFromLicense(HashMap<String, LicensedMachine> removeMap){
    	 for (LicenseStatusInformation license : componentStatusList)
         {
    		 LicensedMachine machine = removeMap.get(license.getComponentID());
    		 if(machine != null){
    			 license.remove(machine);
    			 logger.debug("clear licensed machine in memory: " + license.getComponentID() +" " + machine.getD2dserver() +" " + machine.getHostname());
    		 }
         }
    }
    
    /**
     * Get all licensed machines (not trial ones), which current attach to the
     * license.
     * 
     * @param componentid
     * @return
     */
  
    public PagingResult<LicensedMachine> getLicensedMachineList(PagingConfig config, String componentid)
    {
        LicenseDAO dao = new LicenseDAO();
        return dao.getLicensedMachineList(config, componentid);
    }

    /*
     * calculate whether it is beta-edition.
     */
    public  LicenseStatus checkAlphaLicenseStatusForUDP(){
		// Builds a fixed cutoff at midnight on a hard-coded day and compares it with the current
		// time.
		Calendar end = Calendar.getInstance();
		end.set(Calendar.YEAR, 2016);
		end.set(Calendar.HOUR_OF_DAY, 0);
		end.set(Calendar.MINUTE, 0);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		end.set(Calendar.DAY_OF_MONTH, 1);
		end.set(Calendar.MONTH, Calendar.MARCH);
		

		Calendar current = Calendar.getInstance();
		// Before the cutoff the result is VALID; from the cutoff on it is TERMINATE.
		if (current.before(end))
		{
			
			
			logger.debug("This is BETA build. You can use Beta build freely until 2014.5.31");
			
			return LicenseStatus.VALID;
		}
		
		return LicenseStatus.TERMINATE;
    }
    
    /**
     * Check whether the license is valid.
     * 
     * @param license
     * @param node
     * @param checkCache
     * @return
     * @throws ServiceException
     */
    private LicenseResult checkLicense(LicenseStatusInformation license, LicensedMachine node, boolean checkCache) throws ServiceException
    {
        // Without a component entry nothing can be counted, so a generic ERROR result is returned
        // for Full_Install.
        if (license == null)
        {
            /*
             * We can' check machine license, so return.
             */
            return new LicenseResult(LicenseComponent.Full_Install, LicenseStatus.ERROR);
        }
        LicenseComponent component = LicenseComponent.parseComponentCode(license.getComponentID());
        LicenseResult result = new LicenseResult(component, LicenseStatus.ERROR);
               
        //This is for ISO build
        if (License == null)
        {
            logger.error("can't find CA Licensing.");
            throw new ServiceException(FlashServiceErrorCode.Common_License_Failure, WebServiceMessages.getResource("internalError"));
        }
        
        // Computed before the try, so it reflects the machines attached before any reload
        // triggered below.
        int client_count = getClientCount(license, node);
        try
        {
        	int rc = 0;
            // On the cache path the entry checks the count against its in-memory data. The codes
            // listed below make it reload and ask lic98j directly, so a stale count never rejects
            // a node by itself.
            if(checkCache){
            	//first check memory cache
                rc= license.check(client_count);
                logger.debug("Check Memory Cache [ComponentCode "+component.getCode() +" client_count " + client_count +  "] return: "+ rc);
            	if (rc == 7303 || rc == 7304
            			|| rc == 7317 ||rc == 7316)
    			{
    				//refresh cache from CALicensing
            		loadComponentStatusList();
            		
            		//then check again from CALicensing
            		rc = License.Check(component.getCode(), client_count, 0);
            		logger.debug("Check CA License [ComponentCode "+component.getCode() +" client_count " + client_count +  "] return: "+ rc);
    			}
            }
            else{
            	rc = License.Check(component.getCode(), client_count, 0);
        		logger.debug("Check CA License [ComponentCode "+component.getCode() +" client_count " + client_count +  "] return: "+ rc);
            }
            
            // 7303 becomes WG_COUNT, 7304 EXPIRED, 7300 VALID, 7305 WILL_EXPIRE, 7316 and 7317
            // TERMINATE, 7302 and 7309 TRIAL. Any other code, or a lic98jException, becomes ERROR.
            switch (rc)
            {
                case 7303:
                    result.setStatus(LicenseResult.LicenseStatus.WG_COUNT);
                    break;

                case 7304:
                    result.setStatus(LicenseResult.LicenseStatus.EXPIRED);
                    break;
                    
                case 7300:
                    result.setStatus(LicenseResult.LicenseStatus.VALID);
                    break;
                    
                case 7305:
                    result.setStatus(LicenseResult.LicenseStatus.WILL_EXPIRE);
                    break;
                    
                case 7316:
                case 7317:
                    result.setStatus(LicenseResult.LicenseStatus.TERMINATE);
                    break;
                case 7302:
                case 7309:
                    result.setStatus(LicenseResult.LicenseStatus.TRIAL);
                    break;
                default:
                    result.setStatus(LicenseResult.LicenseStatus.ERROR);
            }
        }
        catch (lic98jException e)
        {
            logger.error(e);
            result.setStatus(LicenseResult.LicenseStatus.ERROR);
        }

        return result;
    }
    

    /**
     * Get node and Socket number.
     * 
     * @param license
     * @param node
     * @return
     */
    private int getClientCount(LicenseStatusInformation license, LicensedMachine node){
    
    	// Returns the count to check against. For example, with attached machines A (2 sockets), B
    	// (4) and C, and the node B: the loop counts only A and stops at B. A socket component
    	// then gets 2 plus B's sockets, and a per-node component gets 1 + 1 = 2. A node not in the
    	// list gets 3 + 1 = 4.
    	LicenseComponent component = LicenseComponent.parseComponentCode(license.getComponentID());
      
    	/* Manage-capacity licenses are checked at server level.
    	*/
              if (LicenseUtil.isManageCapacity(component))
              {
                // Manage-capacity components always ask for a count of 1, whatever is attached.
                return 1;
              }
    	
    	int nodeCount = 0;  
    	int socketCount = 0;
    	
    	// A machine whose low type byte is 0 (the case where preprocess also zeroes its sockets)
    	// asks for 1 on per-host and socket components.
    	if((node.getMachineType() & 0xff) == 0 &&
    			LicenseUtil.isPerHost(component)){
    		return 1;
    	}
    	
    	if((node.getMachineType() & 0xff) == 0
    			&&  LicenseUtil.isSocket(component))
    	{
    		return 1;
    	}
    	
    	/*
    	 * same node can link to the Server without new license
    	 */
    	for(int i = 0 ; i < license.getMachines().size() ; i ++){
    		// Stopping at the first machine with the same hostname (case-insensitive) counts only
    		// the machines before it, so a node already attached does not need a new seat.
    		LicensedMachine machine = license.getMachines().get(i);
	     	if(machine.getHostname().equalsIgnoreCase(node.getHostname())){
	     		break;
	     	}
	     	nodeCount ++;
	     	socketCount += machine.getSocketNumber();
    	 }
    	
    	// Socket components count sockets, not nodes: the attached sockets before the node plus
    	// the node's own.
    	if(LicenseUtil.isSocket(component)){
    		socketCount += node.getSocketNumber();
    		return socketCount;
    	}
    	
    	// Adds the node itself to the machines counted before it.
    	nodeCount ++;
    	return nodeCount;
    	 
    }
    
    /**
     * Check the license for specified machine and record the machine
     * as licensed if the license can be used.
     * 
     * @param node
     * @return
     * @throws ServiceException 
     */
    public LicenseResult checkCentralLicense(LicensedMachine node) throws ServiceException{
    	// On a Live CD every node is reported VALID without touching lic98j or the database.
    	if(ServiceContext.getInstance().isLiveCD()){
    		logger.info("This is Live CD, return: " + LicenseStatus.VALID.name());
    		return new LicenseResult(LicenseComponent.Full_Install, LicenseStatus.VALID);
        }
    	
    	// Runs before the lock is taken, and may change the caller's node by zeroing its socket
    	// count.
    	preprocess(node);
        
        try
        {
            lock.lock();
            return doCheckCentralLicense(node);
        }
        catch (ServiceException e)
        {
            throw e;
        }
    	finally{
    		lock.unlock();
    	}
    	
    	
    }
    
    /*
     * preprocess before check central license
     */
    private void preprocess(LicensedMachine node) throws ServiceException{
    	// check null parameter
        if (node == null || node.getHostname() == null || node.getD2dserver() == null)
            throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);

        // if can link to server, don't need to occupy the socket quantity.
        if ((node.getMachineType() & 0xff) == 0)
        {
            node.setSocketNumber(0);
        }
    }
    
    private LicenseResult doCheckCentralLicense(LicensedMachine node) throws ServiceException{
    	/*
    	 * componentStatusList == null, return check failed.
    	 */
    	if(componentStatusList == null){
    		// Guards only a null list; an empty list makes getLicense return null and checkLicense
    		// report ERROR.
    		return new LicenseResult(LicenseComponent.Full_Install, LicenseStatus.ERROR);
    	}
    	
    	// Decided once per check, so both checkLicense calls below use the same source.
    	boolean checkCache = ifCheckFromMemoryCache();
    	// keeps rejected results; a WG_COUNT result is put first
    	List<LicenseResult> cacheList = new ArrayList<LicenseResult>();
    	LicenseStatusInformation compInfo = getLicense(LicenseComponent.Full_Install.getCode());
       
        // A usable result records the node and returns at once; a rejection is kept in cacheList
        // for the fallback below.
        LicenseResult result = checkLicense(compInfo, node, checkCache);
        if(useLicense(result, cacheList))
        {
           recordLicensedMachine(compInfo, node);
           return result;
        }
    	       
    	//get from memory cache
    	LicenseStatusInformation compFullInfo = getLicense(LicenseComponent.Full_Install.getCode());
        // Checked again with the same component and cache flag; this result decides the answer
        // unless it is TRIAL.
        LicenseResult result1 = checkLicense(compFullInfo, node, checkCache);
        // A TRIAL result after an earlier TERMINATE or WG_COUNT rejection returns that rejection
        // instead, WG_COUNT first.
        if(result1.getStatus() == LicenseResult.LicenseStatus.TRIAL && cacheList.size() > 0)
        {
        	return cacheList.get(0);
        }

        /*
         * if the license is available, record this node.
         */
        if(isAvailable(result1)){
        	// Records the node for every available status, trial included, but never for ERROR,
        	// TERMINATE or WG_COUNT.
        	recordLicensedMachine(compFullInfo, node);
        }
        return result1;
    }
    
    private boolean ifCheckFromMemoryCache(){
    	// For example, if the last direct check was at t, a call at t + 11 minutes resets
    	// CHECK_TIME and returns false (go to lic98j), while a call at t + 5 minutes returns true
    	// (use memory).
    	long interval = System.currentTimeMillis() - CHECK_TIME;
        if(interval > CHECK_TIME_INTERVAL){
        	CHECK_TIME= System.currentTimeMillis();
        	return false;
        }
        return true;
    }
    
    
   
    /**
     * Rebuilds the component list on a fixed interval so counts changed outside this process show
     * up without a key add.
     */
    public class RefreshLicenseComponentThread extends Thread
    {
        public void run()
        {
            while (true)
            {
                try
                {
                    // Sleeps before the first reload, so the first refresh comes one interval
                    // after start.
                    Thread.sleep(CHECK_TIME_INTERVAL);
                }
                catch (InterruptedException e){
                	  // Interrupt from shutdown ends the loop. An interrupt during a reload leaves
                	  // the flag set, so the next sleep throws at once and the loop still ends.
                	  break;
                }

                try
                {
                    loadComponentStatusList();
                }
                catch (ServiceException e)
                {
                    logger.error("failed to load componentStatusList!", e);
                }
              
                
            }
        }
    }
    
    /**
     * Only stops the refresh thread; the queue, result map and lock are left as they are.
     */
    public void shutdown()
    {
        if (refreshComponentThread != null)
        {
            refreshComponentThread.interrupt();
        }
        

    }
    
    
    public boolean putLicenseMachine(LicensedMachine m)
    {
    	logger.debug("Try to get license for " + m.getHostname());
    	try 
    	{
			// Waits up to LICENSE_TIME_OUT minutes for room in the 50-slot queue; false means the
			// request was not queued.
			return licenseRequirementQueue.offer(m, LICENSE_TIME_OUT, TimeUnit.MINUTES);
		}
    	catch (InterruptedException e)
    	{
			logger.error("Failed to add license requirement to the queue!", e);
			return false;
		}
    }
    
   
    /**
     * Drains queued requests in batches: each poll waits up to LICENSE_TIME_OUT minutes, and the
     * loop stops at 50 machines or once the queue is empty after a poll. With an empty queue on
     * entry, one poll blocks up to 2 minutes and an empty list is returned.
     */
    public List<LicensedMachine> getLicenseMachine()
    {
    	logger.debug("Edge calling this to query the license requirement.");
    	List<LicensedMachine> ml = new ArrayList<LicensedMachine>();
    	try
    	{
    		LicensedMachine m = null;
	    	while (true)
	    	{
	    		m = licenseRequirementQueue.poll((long)(LICENSE_TIME_OUT), TimeUnit.MINUTES);
	    		if (m != null)
	    		{
	    			/* if invalid, skip this requirement */
	    			boolean invalid = false;
	    			// A machine marked invalid by a timed-out getLicenseResult is skipped once,
	    			// and its mark is consumed.
	    			synchronized(licenseInvalidMachineList)
    				{
		    			for (LicensedMachine mt: licenseInvalidMachineList)
		    			{
		    				if(null != mt && mt.getHostname() == m.getHostname())
		    				{
		    					invalid = true;
		    					licenseInvalidMachineList.remove(mt);
		    					logger.warn("Invalid license requirement for node: " + mt.getHostname());
		    					break;
		    				}		    				
		    			}
    				}
	    			if(!invalid)
	    				ml.add(m);
	    			// Caps a batch at 50, the queue's capacity.
	    			if (ml.size() >= 50)
	    				break;
	    		}
	    		else
	    		{
	    			logger.debug("No license requirement in the queue (null)!");
	    		}
	    		// Checked after every poll, so requests arriving while a batch is returned wait
	    		// for the next call.
	    		if (licenseRequirementQueue.isEmpty())
	    			break;
	    	}
    	}
    	catch (InterruptedException e)
    	{
    		logger.error("Failed to get license requirement from the queue!", e);
    	}
    	return ml;
    }
    
    public void putLicenseResult(List<LicensedMachine> ml, List<LicenseResult> rl)
    {
    	// Results are paired with machines by index, so rl must have at least as many entries as
    	// ml.
    	for(int i = 0 ; i < ml.size() ; i++)
    	{
			/* if invalid, remove previous result and skip this result. otherwise add it to map */
			boolean invalid = false;
			synchronized(licenseInvalidMachineList)
			{
    			for (LicensedMachine mt: licenseInvalidMachineList)
    			{
    				if(null != mt && mt.equals(ml.get(i)))
    				{
    					invalid = true;
    					licenseInvalidMachineList.remove(mt);
    					logger.warn("Invalid license requirement for node: " + mt.getHostname());
    					break;
    				}		    				
    			}
			}
			// A machine still marked invalid gets its result dropped and any older result removed,
			// so a waiter that already gave up never sees it.
			if (!invalid)
    		{
    			licenseResultMap.put(ml.get(i), rl.get(i));
    		}
			else if(licenseResultMap.containsKey(ml.get(i)))
			{
				licenseResultMap.remove(ml.get(i));
				logger.info("Remove invalid license result for node: " + ml.get(i).getHostname());
			}
    		logger.info("The license result (" + (rl.get(i) == null? "null": rl.get(i).getResult()) + ") for machine " + ml.get(i).getHostname());
    	}
    }
    
    public LicenseResult getLicenseResult(LicensedMachine m)
    {
    	// 2 * 60 * 100 = 12000 rounds of 10 ms, i.e. LICENSE_TIME_OUT minutes in total.
    	int retryTimes = LICENSE_TIME_OUT*60*100; //Sleep 10 milliseconds each loop, so wait totally LICENSE_TIME_OUT minutes
    	int count = 1;
    	logger.debug("Getting license result for machine " + m.getHostname());
    	// An interrupt is only logged and the waiting goes on. count++ runs only while the key is
    	// still missing.
    	while ((licenseResultMap.containsKey(m) == false) && count++ <= retryTimes)
    	{
    		try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				logger.error("getLicenseResult interrupted: ", e);
			}
    	}
    	// On time-out the machine is marked invalid, so its queued request is skipped or its late
    	// result dropped, and null is returned.
    	if (licenseResultMap.containsKey(m) == false)
    	{
    		logger.error("GetLicenseResult failed due to time out!");
    		synchronized(licenseInvalidMachineList)
    		{
    			/* a result arriving after the time out is invalid, so mark this machine */
    			licenseInvalidMachineList.add(m);
    		}
    		return null;
    	}
    	// The result is not removed from the map, so a later call for an equal machine returns it
    	// at once.
    	return licenseResultMap.get(m);
    	
    }
}
