package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;

import com.ca.arcserve.linuximaging.webservice.DAO.AccountDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.Account;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;
import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.backup.WeeklySchedule;
import com.ca.arcserve.linuximaging.webservice.data.register.D2DServerRegistrationInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineRestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineSetting;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualNetworkInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServer;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServerType;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacadeImpl;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * What the job tests start from besides the recovery points of RecoveryPoints: backup locations,
 * nodes, jobs and plans, a server whose login is its own accounts, what a managing server sends,
 * and a VM target on the hypervisor stand-in (stubs/home/configfiles/stub-hypervisor.properties).
 */
final class JobFixture {
	static final String ADMIN = "admin";
	static final String ADMIN_PASSWORD = "Adm1n-pw";

	private JobFixture() {
	}

	static BackupLocationInfo location(int type, String path) {
		BackupLocationInfo location = new BackupLocationInfo();
		location.setType(type);
		location.setBackupDestLocation(path);
		return location;
	}

	static BackupTarget node(String name) {
		BackupTarget node = new BackupTarget();
		node.setName(name);
		node.setUser("root");
		node.setPassword("secret");
		return node;
	}

	static BackupScript script(String name, BackupLocationInfo location, String... nodes) {
		BackupScript script = new BackupScript();
		script.setJobName(name);
		script.setBackupLocationInfo(location);
		List<BackupTarget> targets = new ArrayList<BackupTarget>();
		for (String node : nodes) {
			targets.add(node(node));
		}
		script.setSettings(targets);
		return script;
	}

	static D2DTime tomorrow() {
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_MONTH, 1);
		D2DTime start = new D2DTime();
		start.setYear(later.get(Calendar.YEAR));
		start.setMonth(later.get(Calendar.MONTH));
		start.setDay(later.get(Calendar.DAY_OF_MONTH));
		start.setHourOfday(later.get(Calendar.HOUR_OF_DAY));
		start.setMinute(later.get(Calendar.MINUTE));
		return start;
	}

	/** Plan "plan <id>" of the nodes, weekly from tomorrow. */
	static BackupScript plan(int id, BackupLocationInfo location, String... nodes) {
		BackupScript plan = script("plan " + id, location, nodes);
		plan.setId(id);
		plan.setTemplateID(UUID.randomUUID().toString());
		plan.setScheduleType(2);
		plan.setStartTime(tomorrow());
		plan.setWeeklySchedule(new WeeklySchedule());
		return plan;
	}

	/** Adds a node and a backup job for it to a folder on the node itself; returns the job's uuid. */
	static String savePlan(ILinuximagingService service, String jobName, String nodeName) throws Exception {
		service.addTargetMachine(node(nodeName));
		assertEquals(0, service.submitBackupJob(script(jobName, location(3, Files.createTempDirectory("destination").toString()), nodeName)));
		return jobUuid(service, status -> jobName.equals(status.getJobName()));
	}

	/** The uuid of the first queued job that matches, or null. */
	static String jobUuid(ILinuximagingService service, Predicate<JobStatus> which) {
		for (JobStatus status : service.getJobStatusList()) {
			if (which.test(status)) {
				return status.getUuid();
			}
		}
		return null;
	}

	/** Starts the server with its own accounts as the login (ui_login_use_udp_user) and the account ADMIN. */
	static void startWithLogin() throws Exception {
		TestServer.start("ui_login_use_udp_user=true");
		Account account = new Account();
		account.setUsername(ADMIN);
		account.setPassword(new NativeFacadeImpl().encrypt(ADMIN_PASSWORD));
		assertEquals(0, new AccountDAO().insert(account));
	}

	/** What a managing server sends when it registers this server. */
	static D2DServerRegistrationInfo registration(String managerUUID, String managerName, String wsdl, int type, int syncMethod) {
		D2DServerRegistrationInfo info = new D2DServerRegistrationInfo();
		info.setServerUUID(managerUUID);
		info.setServerName(managerName);
		info.setServerWSDL(wsdl);
		info.setManagedServerType(type);
		info.setJobInfoSyncMethod(syncMethod);
		info.setUsername(ADMIN);
		info.setPassword(ADMIN_PASSWORD);
		return info;
	}

	/** An instant VM on the stand-in ESX host, on the network given by DHCP. */
	static VirtualMachineRestoreTarget target(String vmName) {
		VirtualizationServer host = new VirtualizationServer();
		host.setServerType(VirtualizationServerType.ESX.getValue());
		host.setServerName("esx-standin");
		host.setUserName("root");
		host.setPassword("hostpassword");
		host.setPort(443);
		host.setProtocol(1);
		VirtualNetworkInfo network = new VirtualNetworkInfo();
		network.setVmNetwork("VM Network");
		network.setDHCP(true);
		VirtualMachineSetting vm = new VirtualMachineSetting();
		vm.setVmName(vmName);
		vm.setCpuCount(1);
		vm.setMemory(1024);
		vm.setNetworkList(Collections.singletonList(network));
		VirtualMachineRestoreTarget target = new VirtualMachineRestoreTarget();
		target.setServerInfo(host);
		target.setVmSetting(vm);
		target.setInstant(true);
		return target;
	}
}
