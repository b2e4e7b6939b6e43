/*
 * Reports product usage to the entitlement service and manages product registration, keeping the
 * registration job's schedule in step with the upload timestamp and frequency that
 * EntitlementRegisterUtility returns. registerEntitlementDetails registers, schedules the job when
 * both frequency keys are present, and then calls upLoadFile. upLoadFile builds a UsageDetails
 * report from the configured target machines, per-node backup sizes from JobHistoryDAO, version
 * data and the product name, and uploads it. A settings-changed reply to the upload reschedules
 * the job again. cancelRegistration reschedules with the current time and frequency 0 after a
 * successful cancel, and bytes2String formats the report's sizes.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.arcserve.cserp.entitlements.entitlementReg.beans.UsageDetails;
import com.arcserve.cserp.entitlements.entitlementReg.client.EntitlementRegister;
import com.arcserve.cserp.entitlements.entitlementReg.utility.EntitlementRegisterUtility;
import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.JobHistoryDAO;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.data.NodeBackupInfo;
import com.ca.arcserve.linuximaging.webservice.data.Registration;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.VersionInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

public class RegistrationService
{

	private static final Logger logger = Logger.getLogger(RegistrationService.class);

	/**
	 * Eagerly built shared instance; registerEntitlementDetails reaches upLoadFile through it.
	 */
	private	static final RegistrationService instance = new RegistrationService();

	public static RegistrationService getInstance()
	{
		return instance;
	}


	/**
	 * Builds the usage report and uploads it. Only the exact reply code
	 * UPLOADUSAGEDETAILS_SUCCESS_UPLOADSETTINGSCHANGED leads to a reschedule; any other reply,
	 * including null, ends the call with no further action.
	 */
	public void upLoadFile() {

		//get the UsageDetails report
		UsageDetails usageDetails = getUsageDetailsForStandAloneAgent();

		// submit the usageDetails to server
		String responseCode = EntitlementRegister.uploadUsageDetails(usageDetails);
		if ( responseCode!=null && responseCode.equals("UPLOADUSAGEDETAILS_SUCCESS_UPLOADSETTINGSCHANGED")) {
			try
			{
				logger.info("Resubmitting AERPJob for uploadFrequency change in the Policy.xml");
				HashMap<String, String> entitlementFreq = new EntitlementRegisterUtility().getEntitlementFrequencies();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				// Parsed with the pattern yyyy-MM-dd HH:mm:ss.SSS. A missing key makes trim throw
				// a NullPointerException and a malformed value makes parse throw; both land in the
				// catch below, so scheduleRegistrationJob is not called.
				Date uploadDateTime = format.parse(entitlementFreq.get("uploadTimeStamp").trim());
				int frequency = Integer.parseInt(entitlementFreq.get("uploadfrequency").trim());

				ScheduleService.getInstance().scheduleRegistrationJob(uploadDateTime, frequency);				
				logger.info("Resubmitting AERPJob successfully for uploadFrequency change in the Policy.xml");

			}
			catch(Exception e)
			{
				// Only the exception message is logged, without a stack trace, and nothing is
				// rethrown to the caller.
				logger.error("Error submitting AERPJob " + this.getClass().getName() + " " + e.getMessage());
			}

		}

	}


	/**
	 * Never returns null: any exception, for example from iterating a null machine list, is logged
	 * and the report comes back with only the fields set before the failure.
	 */
	private UsageDetails getUsageDetailsForStandAloneAgent()
	{ 
		UsageDetails usageDetails = new UsageDetails();
		try
		{
			List<TargetMachineInfo> list = ConfigurationService.getInstance().getTargetMachineList();
			VersionInfo vInfo=CommonService.getInstance().getVersionInfo();
			
			HashMap<String,String> protectionData = new HashMap<>();
			//get RawDatasizeProtected, StorageUtilized and RestorableDatasize
			Long totalDataSize = 0L;
			Long totatRawDatasize = 0L;
			Long totatRestorableDatasize = 0L;
			// With a null node list the three sums stay 0 and each size is reported as "0 Bytes".
			List<NodeBackupInfo> nodeList = new JobHistoryDAO().getNodeBackupInfo(list);

			if (nodeList != null)
			{
				for (NodeBackupInfo node : nodeList) 
				{
					totalDataSize += node.getDataSize();
					totatRawDatasize += node.getRawDataSize();
					totatRestorableDatasize += node.getRestoreableSize();
				}
			}

			// Node sizes are multiplied by 1024 before formatting, so they are handled as
			// kilobytes: a sum of 2048 becomes 2097152 bytes and is reported as "2.00 MB".
			protectionData.put(	"StorageUtilized", bytes2String(totalDataSize*1024L));
			protectionData.put(	"RawDataProtected", bytes2String(totatRawDatasize*1024L));
			// The restorable size goes to its own field rather than into protectionData.
			usageDetails.setProtectedDataSize(bytes2String(totatRestorableDatasize*1024L));
			usageDetails.setProtectionData(protectionData);

			usageDetails.setProductName(ServiceContext.getInstance().getProductName());
			// Version and build number are joined with a dot into one version string.
			usageDetails.setProductVersion(vInfo.getVersion()+"."+vInfo.getBuildNumber());

			// adding servers count (machine type 2 is physical, 1 is virtual)
			int physicalCount = 0;
			int virtualCount = 0;
			// A machine type other than 1 or 2 is counted in neither total.
			for(TargetMachineInfo targetMachine : list)
			{

				if(2 == targetMachine.getMachineType())
				{
					physicalCount++;
				}

				if(1 == targetMachine.getMachineType())
				{
					virtualCount++;
				}
			}
			usageDetails.setPhysicalServers(physicalCount+"");
			usageDetails.setVirtualServers(virtualCount+"");

			// not display.
			usageDetails.setSockets("");

			// Counts machines per operating system string; HashMap accepts a null key, so machines
			// with no operating system are counted together under null.
			Map<String, Integer> map = new HashMap<String, Integer>();
			for(TargetMachineInfo taget : list)
			{
				if(map.get(taget.getOperatingSystem())!=null){
					Integer num = map.get(taget.getOperatingSystem());
					map.put(taget.getOperatingSystem(), num+1);
				}else{
					map.put(taget.getOperatingSystem(), 1);
				}
			}

			List<HashMap<String, String>> agentDataList=new ArrayList<HashMap<String,String>>();
			// Each machine gets its own entry with count "1", so two machines with the same name
			// give two entries.
			for(TargetMachineInfo taget : list)
			{
				HashMap<String,String> agentData=new HashMap<>();
				agentData.put("name",taget.getName());
				agentData.put( "count", "1");
				agentDataList.add(agentData);
			}

			List<HashMap<String, String>> osDataList=new ArrayList<HashMap<String,String>>();
			// Entries follow HashMap iteration order, which is unspecified, so the order of
			// osDataList can differ between runs.
			for(String osType :map.keySet()){
				HashMap<String,String> osData = new HashMap<>();
				osData.put( "name", osType);
				osData.put( "count", map.get(osType)+"");
				osDataList.add(osData);
			}

			usageDetails.setOSData(osDataList);
			usageDetails.setAgentData(agentDataList);
		}
		catch (Exception e)
		{
			logger.error("getUsageDetails exception", e);
		}
		return usageDetails;
	}

	/**
	 * Returns null without contacting the service when registration is null. Otherwise the
	 * register call's reply code is returned whatever happens in the scheduling and upload steps,
	 * whose exceptions are only logged. The upload runs whatever that reply code is.
	 */
	public String registerEntitlementDetails(Registration registration) 
	{		
		if(registration==null)
		{
			return null;
		}

		/* locale string is expected in xx_CC form */
		String local=CommonUtil.getLocaleStr();

		// A locale such as "ja_JP" splits into language "ja" at index 0 and country "JP" at index
		// 1; any parts past the second are ignored.
		String [] countryLanguage=local.split("_");

		/* fall back to English US if the locale has no country part */
		if(countryLanguage.length<2) 
		{
			countryLanguage= new String[] {"en","US"};
		}

		// Country is passed before language, the reverse of the array order.
		String responseCode=EntitlementRegister.registerEntitlement
				(registration.getName(),registration.getCompany(),registration.getContactNumber(),registration.getEmailID(),registration.getNetSuiteId(), countryLanguage[1], countryLanguage[0]);	
		try{
			HashMap<String, String> entitlementFreq=
					new EntitlementRegisterUtility().getEntitlementFrequencies();

			// Both keys must be present to schedule; without them scheduling is skipped but the
			// upload below still runs.
			if(entitlementFreq != null && entitlementFreq.containsKey("uploadfrequency")
					&& entitlementFreq.containsKey("uploadTimeStamp"))
			{		      	    					

				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				Date uploadDateTime=format.parse(entitlementFreq.get("uploadTimeStamp").trim());
				int frequency=Integer.parseInt(entitlementFreq.get("uploadfrequency").trim());

				ScheduleService.getInstance().scheduleRegistrationJob(uploadDateTime, frequency);
			}  

			// The upload can reschedule the job a second time if the service replies that upload
			// settings changed.
			getInstance().upLoadFile();
		}catch(Exception e){
			logger.error("start registration job exception", e);
		}
		return responseCode;
	}

	/**
	 * Null registration returns null without calling the service. The success code is matched
	 * ignoring case and a null reply never matches. Only a SchedulerException from rescheduling is
	 * caught here.
	 */
	public String cancelRegistration(Registration registration) 
	{
		if(registration==null)
		{
			return null;
		}

		String responseCode = EntitlementRegister.cancelRegistration(registration.getName(),registration.getCompany(),registration.getContactNumber(),registration.getEmailID(),registration.getNetSuiteId());

		if( "CANCELREGISTRATION_SUCCESS".equalsIgnoreCase(responseCode))
		{
			try{
				ScheduleService.getInstance().scheduleRegistrationJob(new Date(), 0);
			}catch(SchedulerException e){
				logger.error("cancel registration job exception", e);
			}
		}
		return responseCode;
	}

	/**
	 * Returns null for a null registration; otherwise the validator's reply is returned unchanged.
	 */
	public String validateRegistrationDetails(Registration registration) {
		if(registration==null)
		{
			return null;
		}

		// Uses the same five key names that getRegistrationDetails reads back from the utility.
		HashMap<String,String> map=new HashMap<String, String>();
		map.put("name",registration.getName());
		map.put("company",registration.getCompany());
		map.put("contactNumber",registration.getContactNumber());
		map.put("emailID",registration.getEmailID());
		map.put("netSuiteId",registration.getNetSuiteId());

		String response=new EntitlementRegisterUtility().validateEntitlementRegisterData(map);
		return response;
	}

	public Registration getRegistrationDetails(){

		EntitlementRegisterUtility util=new EntitlementRegisterUtility();
		Map<String,String> regDetails=util.getRegistrationDetails();
		// A missing or empty emailID counts as no registration, so null is returned even if other
		// fields are stored.
		if(null==regDetails||null==regDetails.get("emailID")||regDetails.get("emailID").isEmpty()){
			return null;
		}

		Registration registration=new Registration();
		registration.setName(regDetails.get("name"));
		registration.setCompany(regDetails.get("company"));
		registration.setContactNumber(regDetails.get("contactNumber"));
		registration.setEmailID(regDetails.get("emailID"));
		registration.setNetSuiteId(regDetails.get("netSuiteId"));

		// Stores the same activation value that getNotifications returns.
		registration.setActivate(EntitlementRegister.isActivated());
		return registration;
	}
	public String getNotifications()
	{
		return EntitlementRegister.isActivated();
	}
	/**
	 * Picks the unit by thresholds of 1024, 1048576 and 1073741824 bytes and formats with two
	 * decimals: 500 gives "500 Bytes", 1536 gives "1.50 KB", and since GB is the largest unit, 2
	 * TB gives "2048.00 GB". The decimal separator follows the default locale.
	 */
	public static String bytes2String(long bytesize)
	{

		logger.info("Converting bytes to string "+bytesize);

		String strbytes="";
		try{
			DecimalFormat df=new DecimalFormat("0.00");
			if(bytesize<1024L)
				strbytes=bytesize+" Bytes";
			else if(bytesize<1048576L)
			{
				String temp=df.format(bytesize/1024.0);
				// Rounding can reach the next unit: 1048575 bytes is 1023.999 KB, which formats as
				// "1024.00" and is reported as "1 MB" instead.
				if(temp.startsWith("1024")){
					strbytes="1 MB";
				} else {
					strbytes=temp+" KB";
				}
			}
			else if(bytesize<1073741824L)
			{
				String temp=df.format(bytesize/1048576.0);
				if(temp.startsWith("1024")){
					strbytes="1 GB";
				} else {
					strbytes=temp+" MB";
				}

			}
			else
				strbytes=df.format(bytesize/1073741824.0)+" GB";
		}
		catch(Exception e){
			logger.error("Exception Converting bytes to String "+e.getMessage());
			// Returns what was set before the failure, which is the empty string when formatting
			// itself threw.
			return strbytes;
		}

		logger.info("Coverted bytes to String "+strbytes);

		return strbytes;
	}



}
