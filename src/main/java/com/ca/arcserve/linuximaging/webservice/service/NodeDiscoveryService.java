/*
 * Runs a configured node discovery script and records the outcome in the activity log.
 * startDiscovery reads the settings and finds the script in the discovery script folder. It
 * creates a result file in the temp folder and runs the script with that file's path in the
 * D2D_DISCOVER_OUTPUT environment variable. The first line the script leaves in the file becomes
 * the report in the log message, and the file is then deleted. getResult and processMachineList
 * turn a JSON-lines result into machine records and register reachable machines. Entries use type
 * 1 on success paths, 2 on failure paths and 3 for processMachineList's partial result.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.TargetMachineDAO;
import com.ca.arcserve.linuximaging.webservice.configuration.NodeDiscoverySettingsDAO;
import com.ca.arcserve.linuximaging.webservice.data.NodeConnectionInfo;
import com.ca.arcserve.linuximaging.webservice.data.NodeDiscoverySettings;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class NodeDiscoveryService extends BaseService {
	
	private static final Logger logger = Logger.getLogger(RecoverySetService.class);
	
	private static final NodeDiscoveryService instance = new NodeDiscoveryService();
	
	private static final String SYSTEM_ENV_SCRIPT_RESULT_FILE_NAME = "nodediscoveryresult";
	
	private static final String SYSTEM_ENV_SCRIPT_NAME = "D2D_DISCOVER_OUTPUT";
	
	/**
	 * One DAO instance is shared by every addActivilog call on the singleton.
	 */
	private ActivityLogDAO dao = new ActivityLogDAO();

	public static NodeDiscoveryService getInstance() {
		return instance;
	}

	/*
	 * Only allow one job running at one time
	 */
	public synchronized void startDiscovery() {
		logger.info("start node discovery job");

		
		// A null settings object ends the method with nothing written to the activity log.
		NodeDiscoverySettings settings = new NodeDiscoverySettingsDAO()
				.getNodeDiscoverySettings(ServiceContext.getInstance().getConfigFolder());
		if(settings != null) {

			// script folder type 3 holds the node discovery scripts
			String script = CommonService.getInstance().getScriptFolderByType(3) + File.separator + settings.getScript();
			
			File file = new File(script);
			if(file.exists()) {
				//log start
				addActivilog(1L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("nodeDiscoveryStart"), "");
				String discoveryResult = ServiceContext.getInstance().getTempFolder()
						+ File.separator + SYSTEM_ENV_SCRIPT_RESULT_FILE_NAME;
				
				File tmpFolder = new File(ServiceContext.getInstance().getTempFolder());
				if(!tmpFolder.exists()) {
					tmpFolder.mkdirs();
				}
				
				File resultFile = new File(discoveryResult);
				// An existing result file is kept as it is rather than emptied.
				if(!resultFile.exists()) {
					try {
						// A false return is only logged, while an IOException also adds a failure
						// activity entry.
						if(!resultFile.createNewFile()) {
							logger.error("Failed to create " +  SYSTEM_ENV_SCRIPT_RESULT_FILE_NAME + " file");
							return;
						}
					} catch (IOException e) {
						logger.error("Failed to create " +  SYSTEM_ENV_SCRIPT_RESULT_FILE_NAME + " file", e);
						addActivilog(2L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("nodeDiscoveryFailed"), "");
						return;
					}
				}
				try {
					
					// runScript ignores the name argument; only the result path reaches the
					// script, as the environment variable's value.
					int ret = runScript(script, SYSTEM_ENV_SCRIPT_RESULT_FILE_NAME, discoveryResult);
					
					// The file is read whatever the exit code, so a failing script's report still
					// reaches the log.
					String reportMessage = getResultFileContent(discoveryResult);
					// The message key depends on two things: the exit code picks success or
					// failure, and an empty or null report picks the variant without report text.
					if(ret == 0) {
						//log script execution success
						if(StringUtil.isEmptyOrNull(reportMessage)) {
							addActivilog(1L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("nodeDiscoverySucceedWithoutReport"), "");
						} else {
							addActivilog(1L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("nodeDiscoverySucceedWithReport", reportMessage), "");
						}
					} else {
						if(StringUtil.isEmptyOrNull(reportMessage)) {
							addActivilog(2L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("nodeDiscoveryFailed"), "");
						} else {
							addActivilog(2L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("nodeDiscoveryFailedWithReport", reportMessage), "");
						}
					}
				} finally {
					// The file is deleted even if reading or logging throws, so no result file
					// from this run survives.
					resultFile.delete();
				}
			} else {
				logger.error("script doesn't exist" + script);
				addActivilog(2L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("nodeDiscoveryFailedWithNoScript", settings.getScript()), "");
			}
		}
	}
	
	/**
	 * Runs the script directly, inheriting the parent environment with D2D_DISCOVER_OUTPUT set to
	 * value. Returns its exit code, or -1 when starting or waiting throws.
	 */
	private int runScript(String script, String name, String value) {
		try {
			ProcessBuilder builder = new ProcessBuilder(script);
			
			builder.environment().put(SYSTEM_ENV_SCRIPT_NAME, value);

			builder.redirectErrorStream(true);
			Process p = builder.start();
			ServiceUtils.discard(p.getInputStream());
			int ret = p.waitFor();
			return ret;
		} catch (Exception e) {
			logger.error("Failed to run script " + script, e);
			return -1;
		}
	}
	
	/**
	 * Returns only the first line, or null when the file is empty or unreadable. A read failure
	 * also adds a failure entry, so one run can log two failure entries.
	 */
	private String getResultFileContent(String resultFile) {
		
		BufferedReader br = null;
		String data = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(resultFile)));
			data = br.readLine();
		} catch (IOException e) {
			logger.error("failed to getresult", e);
			addActivilog(2L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("nodeDiscoveryFailed"), "");
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		
		return data;
	}
	
	@SuppressWarnings("unused")
	private List<TargetMachineInfo> getResult(String resultFile) {
		
		BufferedReader br = null;
		List<TargetMachineInfo> machineList = new ArrayList<TargetMachineInfo>();
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(resultFile)));
			String data = null;
			JSONObject jsonObj = null;
			TargetMachineInfo machine = null;
			while((data = br.readLine()) != null) {
				try {
					if(data.equals("")) {
						continue;
					}
					jsonObj=(JSONObject)JSONValue.parse(data);
					String name = (String)jsonObj.get("node");
					String username = (String)jsonObj.get("username");;
					String password = (String)jsonObj.get("password");
					String desc = (String)jsonObj.get("desc");
					machine = new TargetMachineInfo();
					machine.setName(name);
					machine.setUser(username);
					machine.setPassword(password);
					machine.setDescription(desc);
					machineList.add(machine);
				} catch (Exception e) {
					logger.error("failed to parse node discovery result:" + data, e);
				}
			}
		} catch (IOException e) {
			logger.error("failed to getresult", e);
			addActivilog(2L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("nodeDiscoveryFailed"), "");
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		
		return machineList;
	}
	
	@SuppressWarnings("unused")
	private void processMachineList(List<TargetMachineInfo> machineList) {
		
		TargetMachineDAO dao = new TargetMachineDAO();
		int insertCount = 0;
		int updateCount = 0;
		NodeConnectionInfo nodeConnectionInfo;
		for(TargetMachineInfo machine:machineList) {
			if(machine.getUser() != null && machine.getPassword() != null) {
				try {
					nodeConnectionInfo = CommonService.getInstance()
							.connectNode(machine.getName(), machine.getUser(), machine.getPassword(), false);
					if (nodeConnectionInfo != null && nodeConnectionInfo.getErrCode1() == 0) {
						machine.setOperatingSystem(nodeConnectionInfo.getOsName());
					} else {
						continue;
					}
					
					int ret = dao.addTargetMachineForDiscovery(machine);
					if(ret == 0) {
						insertCount++;
					} else if(ret == 1) {
						updateCount++;
					}
				} catch (Exception e) {
					logger.error("Failed to get connection info for node" + machine.getName(), e);
				}
			}
		}
		
		if((insertCount + updateCount) == machineList.size()) {
			addActivilog(1L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("nodeDiscoverySucceed", String.valueOf(machineList.size()), String.valueOf(insertCount),
					String.valueOf(updateCount)), "");
		} else {
			addActivilog(3L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("nodeDiscoveryFinishedWithWarning", String.valueOf(machineList.size()), String.valueOf(insertCount),
					String.valueOf(updateCount), String.valueOf(machineList.size() - insertCount - updateCount)), "");
		}
	
	}
	
	/**
	 * Writes an entry under the local machine name and the node discovery job name. Any Throwable
	 * is caught and logged, so a database failure does not stop discovery.
	 */
	private void addActivilog(long longType, long longTime, String strMessage, String strErrorCode) {
		try {
			dao.insertData(ServiceContext.getInstance().getLocalMachineName(), "", WebServiceMessages.getResource("nodeDiscoveryJobName"), "", 0L, longType, longTime, strMessage,
					strErrorCode);
		} catch (Throwable e1) {
			logger.error("Failed to write log to DB");
		}
	}
}
