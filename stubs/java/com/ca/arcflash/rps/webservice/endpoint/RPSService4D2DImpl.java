// Stands in for the recovery point server. Its user and data stores come from
// <home>/configfiles/stub-rps.properties, read at each call so a run can edit it; what agents
// tell it (registered nodes, submitted jobs, job events, assured recovery proxies) it keeps in
// memory and answers from.
package com.ca.arcflash.rps.webservice.endpoint;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.common.StubSettings;
import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DSCommSetting;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.job.LinuxBackupJobArg;
import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcflash.webservice.data.restore.BackupD2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RPSService4D2DImpl implements IRPSService4D2D {
	private static final Logger logger = Logger.getLogger(RPSService4D2DImpl.class);

	private final Map<String, RegisterNodeInfo> nodes = new LinkedHashMap<String, RegisterNodeInfo>();
	private final Map<String, String> nodePolicies = new HashMap<String, String>();
	private final Map<String, Object> jobs = new LinkedHashMap<String, Object>();
	private final Map<String, JobEvent> lastEvents = new HashMap<String, JobEvent>();
	private final Map<String, ArRroxyRegArg> arProxies = new HashMap<String, ArRroxyRegArg>();

	private Map<String, String> settings() {
		return StubSettings.settings("stub-rps.properties");
	}

	/** The server's login key when user and password are its own, else null. */
	public String validateUser(String user, String password, String domain) {
		Map<String, String> settings = settings();
		if (user != null && user.equalsIgnoreCase(settings.get("user")) && password != null
				&& password.equals(settings.get("password"))) {
			return settings.get("uuid");
		}
		return null;
	}

	public int validateUserByUUID(String uuid) {
		return uuid != null && uuid.equals(settings().get("uuid")) ? 0 : 1;
	}

	public DataStoreSettingInfo[] getDataStoreInstance(String uuid) {
		Map<String, DataStoreSettingInfo> stores = dataStores(settings(), uuid);
		return stores.values().toArray(new DataStoreSettingInfo[stores.size()]);
	}

	/** A state other than the three the server knows counts as not running. */
	public DataStoreStatusListElem[] getDataStoreStatus(String uuid) {
		Map<String, String> settings = settings();
		List<DataStoreStatusListElem> result = new ArrayList<DataStoreStatusListElem>();
		for (Map.Entry<String, DataStoreSettingInfo> store : dataStores(settings, uuid).entrySet()) {
			DataStoreStatus status = new DataStoreStatus();
			for (DataStoreRunningState state : DataStoreRunningState.values()) {
				if (state.name().equalsIgnoreCase(settings.get("datastore." + store.getKey() + ".state"))) {
					status.setOverallStatus(state.getValue());
				}
			}
			DataStoreStatusListElem elem = new DataStoreStatusListElem();
			elem.setDataStoreSetting(store.getValue());
			elem.setDataStoreStatus(status);
			result.add(elem);
		}
		return result.toArray(new DataStoreStatusListElem[result.size()]);
	}

	/** Data stores "datastore.<id>.<field>" by id in id order; uuid null selects all. */
	private static Map<String, DataStoreSettingInfo> dataStores(Map<String, String> settings, String uuid) {
		Map<String, DataStoreSettingInfo> result = new LinkedHashMap<String, DataStoreSettingInfo>();
		for (String id : StubSettings.ids(settings, "datastore")) {
			String prefix = "datastore." + id + ".";
			DataStoreSettingInfo ds = new DataStoreSettingInfo();
			ds.setDatastore_name(settings.get(prefix + "uuid"));
			ds.setDisplayName(settings.get(prefix + "name"));
			ds.setEnableGDD(StubSettings.number(settings.get(prefix + "dedup")));
			ds.setEnableCompression(StubSettings.number(settings.get(prefix + "compression")));
			ds.setCompressionMethod((int) StubSettings.number(settings.get(prefix + "compressionmethod")));
			DSCommSetting share = new DSCommSetting();
			share.setStoreSharedName(settings.get(prefix + "share"));
			// No share user means the share is reached with the server's own login.
			if (!StringUtil.isEmptyOrNull(settings.get(prefix + "shareuser"))) {
				share.setUser(settings.get(prefix + "shareuser"));
				share.setPassword(settings.get(prefix + "sharepassword"));
			}
			ds.setDSCommSetting(share);
			if (uuid == null || uuid.equalsIgnoreCase(ds.getDatastore_name())) {
				result.put(id, ds);
			}
		}
		return result;
	}

	public synchronized long RegisterD2DListToPolicy(List<RegisterNodeInfo> nodeList, String policyUUID) {
		for (RegisterNodeInfo node : nodeList) {
			nodes.put(node.getClientUUID(), node);
			nodePolicies.put(node.getClientUUID(), policyUUID);
		}
		return 0;
	}

	public synchronized long UnRegisterD2DListFromRPS(List<RegisterNodeInfo> nodeList) {
		for (RegisterNodeInfo node : nodeList) {
			nodes.remove(node.getClientUUID());
			nodePolicies.remove(node.getClientUUID());
		}
		return 0;
	}

	/** A plan some node was registered to, holding no encryption password; null for any other. */
	public synchronized RpsPolicy4D2D getRPSPolicy4D2D(String policyUUID, boolean withPassword) {
		return nodePolicies.containsValue(policyUUID) ? new RpsPolicy4D2D() : null;
	}

	/** The registered nodes whose backup destination lies in the share of that data store. */
	public synchronized List<BackupD2D> getRegistedNode4AssuredRecovery(String dataStoreUUID) {
		List<BackupD2D> result = new ArrayList<BackupD2D>();
		DataStoreSettingInfo[] stores = getDataStoreInstance(dataStoreUUID);
		if (dataStoreUUID == null || stores.length == 0 || stores[0].getDSCommSetting().getStoreSharedName() == null) {
			return result;
		}
		String share = stores[0].getDSCommSetting().getStoreSharedName();
		share = share.substring(share.lastIndexOf('\\') + 1).toLowerCase();
		for (RegisterNodeInfo node : nodes.values()) {
			String destination = node.getBackupDestination();
			if (destination != null && destination.lastIndexOf('\\') > 0
					&& destination.substring(0, destination.lastIndexOf('\\')).toLowerCase().endsWith(share)) {
				BackupD2D d2d = new BackupD2D();
				d2d.setClientUUID(node.getClientUUID());
				d2d.setHostname(node.getNodeName());
				d2d.setFullBackupDestination(destination);
				result.add(d2d);
			}
		}
		return result;
	}

	public synchronized boolean addArProxyToRPS(RegisterNodeInfo proxy, ArRroxyRegArg arg) {
		String key = arg.getTaskUUID() + "/" + arg.getD2dNodeUUID();
		if (arg.isAddOrRemove()) {
			arProxies.put(key, arg);
		} else {
			arProxies.remove(key);
		}
		return true;
	}

	public synchronized long rpsSubmitLinuxBackupJob(List<LinuxBackupJobArg> jobList) {
		for (LinuxBackupJobArg job : jobList) {
			jobs.put(job.getJobuuid(), job);
		}
		return 0;
	}

	public synchronized long rpsSubmitLinuxBaseJob(LinuxBaseJobArg job) {
		jobs.put(job.getJobuuid(), job);
		return 0;
	}

	/** Keeps the latest event of each node. */
	public synchronized int handleJobEvent(JobEvent event) {
		lastEvents.put(event.getServerUuid(), event);
		return 0;
	}

	/** The server would build the backup information database of that folder; there is none here. */
	public void generateBackupInfoDB(String path, String user, String password) {
		logger.info("Backup information database asked for " + path);
	}
}
