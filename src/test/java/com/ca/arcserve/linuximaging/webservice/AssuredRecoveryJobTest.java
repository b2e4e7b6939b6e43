/*
 * All tests share one signed-in client, the server home, the node's backup destination and the
 * template of plan 5, all set once before them. Each test builds its own task with its own id and
 * name. It finds the AR job by type 28 and that name, then decides that the refused run has ended
 * from the job queue folder and the JobHistory table. Tests that register proxies do so against
 * the backup plan's template, so that plan must exist before any task is saved.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.data.ARTarget;
import com.ca.arcserve.linuximaging.webservice.data.ARTaskScript;
import com.ca.arcserve.linuximaging.webservice.data.AdHocAssuredRecoveryJobScript;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;
import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.RestoreScript;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.backup.WeeklySchedule;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineRestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineSetting;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualNetworkInfo;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Assured recovery over SOAP (job group: assured recovery). The AR job tests a recovery point by
 * starting it as a VM in a virtual lab; its program is refused by the licence, and what it would
 * do next through the VirtualMachineOperator servlet the test does itself. This server is also
 * the backup server its AR tasks register with.
 */
public class AssuredRecoveryJobTest {
	/**
	 * Id of the single backup plan saved before the tests, the plan covering the node; the tasks
	 * use ids 11 to 14.
	 */
	private static final int BACKUP_PLAN = 5;
	private static File home;
	private static ILinuximagingService service;
	private static BackupLocationInfo location;
	/**
	 * Template id of that plan, new for each run; saveAssureRecoveryTask and registerArProxy are
	 * given it to tie a task to the plan.
	 */
	private static String backupTemplate;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
		home = TestServer.home();
		location = RecoveryPoints.destination();
		BackupTarget node = new BackupTarget();
		node.setName(RecoveryPoints.NODE);
		BackupScript plan = new BackupScript();
		plan.setId(BACKUP_PLAN);
		plan.setJobName("plan 5");
		backupTemplate = UUID.randomUUID().toString();
		plan.setTemplateID(backupTemplate);
		plan.setBackupLocationInfo(location);
		plan.setSettings(Collections.singletonList(node));
		D2DTime later = new D2DTime();
		later.setYear(2099);
		// Schedule type 2 takes the next run from the start time, here far in the future, so no
		// scheduled backup falls inside the tests. The backup that should start the AR job is
		// started with runJob.
		plan.setScheduleType(2);
		plan.setStartTime(later);
		plan.setWeeklySchedule(new WeeklySchedule());
		// savePlan returns 0 on success, as do the other save and delete calls below.
		assertEquals(0, service.savePlan(plan));
	}

	/** A task of the plan testing the node's points in a lab behind a gateway at 127.0.0.5. */
	private static ARTaskScript task(int plan, String name) {
		ARTaskScript task = new ARTaskScript();
		// The task's id is the plan number given; the node is named alike as machine and path.
		task.setId(plan);
		task.setName(name);
		task.setTaskUUID(UUID.randomUUID().toString());
		task.setBackupLocationInfo(location);
		ARTarget node = new ARTarget();
		node.setMachine(RecoveryPoints.NODE);
		node.setMachinePath(RecoveryPoints.NODE);
		node.setNodeUUID("node1-uuid");
		task.setArTargetList(Collections.singletonList(node));
		// A VM target whose VM name is expected to become "ar-" followed by the node name, as ran
		// checks.
		VirtualMachineRestoreTarget target = JobFixture.target("ar-");
		target.getVmSetting().setUserName("root");
		target.getVmSetting().setPassword("vm-pw");
		// The gateway has one network, on the lab network. Its address is what op=creategw later
		// returns.
		VirtualNetworkInfo gatewayNetwork = new VirtualNetworkInfo();
		gatewayNetwork.setVmNetwork("Lab Network");
		gatewayNetwork.setIpAddress("127.0.0.5");
		gatewayNetwork.setNetmask("255.0.0.0");
		VirtualMachineSetting gateway = new VirtualMachineSetting();
		gateway.setNetworkList(Collections.singletonList(gatewayNetwork));
		target.setGateway(gateway);
		task.setVmRestoreTarget(target);
		return task;
	}

	/** This server as the backup server a task registers with. */
	private static ServerInfo backupServer(String uuid) {
		ServerInfo server = new ServerInfo();
		// The server points at itself over loopback with its own port and auth key, so calls to
		// this "backup server" come back to it.
		server.setName("127.0.0.1");
		server.setProtocol("http");
		server.setPort(CommonUtil.getServicePort());
		server.setAuthKey(ServiceContext.getInstance().getLocalServer().getAuthKey());
		// The uuid may be null, as in the registration test, or another id to make the server look
		// like a second one.
		server.setUuid(uuid);
		return server;
	}

	private static String arJob(String name) {
		// Uuid of the type-28 job with that name, or null when there is none; the waits below rely
		// on the null.
		return JobFixture.jobUuid(service, status -> status.getJobType() == 28 && status.getJobName().equals(name));
	}

	private static List<ARTarget> proxies() {
		List<ARTarget> proxies = service.getBackupJobScriptByNodeName(RecoveryPoints.NODE).getArTargets();
		// A job with no proxies may give null, so it is read as an empty list for isEmpty and
		// get(0).
		return proxies == null ? Collections.<ARTarget> emptyList() : proxies;
	}

	/** Waits for the end of the AR job's run, which the licence refuses. */
	private static RestoreConfiguration ended(String uuid) throws Exception {
		// Both conditions must hold: the job's script is gone from jobqueue, and JobHistory has at
		// least one row for the uuid.
		waitFor(() -> !new File(home, "jobqueue/" + uuid + ".js").exists()
				&& TestServer.sqlite("JobHistory", "select count(*) from JobHistory where JobUUID=?", uuid) > 0, 60);
		return service.getRestoreJobScriptByUUID(uuid);
	}

	/** A task's run takes the newest point of the node and names the VM after it. */
	private static void ran(String uuid) throws Exception {
		// First wait until the job script has a recovery point, then for the end of the run.
		waitFor(() -> service.getRestoreJobScriptByUUID(uuid).getRecoveryPoint() != null, 60);
		RestoreConfiguration config = ended(uuid);
		// S0000000002 is the point expected as the node's newest. The last test names S0000000001
		// explicitly.
		assertEquals("S0000000002", config.getRecoveryPoint().getName());
		assertEquals("ar-" + RecoveryPoints.NODE, config.getVmRestoreTarget().getVmSetting().getVmName());
	}

	@Test
	public void taskRegistersWithTheBackupServerUntilDeleted() throws Exception {
		ARTaskScript task = task(11, "ar1");
		// Over two nodes, each job's other targets include the other AR job's, which has no restore target.
		ARTarget other = new ARTarget();
		other.setMachine("node2");
		task.setArTargetList(Arrays.asList(task.getArTargetList().get(0), other));
		// No uuid is given for the backup server here.
		task.setBackupServerInfo(backupServer(null));
		task.setBackupTemplateId(backupTemplate);
		assertEquals(0, service.saveAssureRecoveryTask(task));
		// Saving the task registers it as an AR proxy on the node's backup job, identified by task
		// uuid.
		assertEquals(task.getTaskUUID(), proxies().get(0).getArTaskUUID());
		assertNotNull(service.getRestoreJobScriptByUUID(arJob("ar1")));

		// Deleting the task drops the proxy at once, but the AR job only disappears later, hence
		// the wait.
		assertEquals(0, service.deleteARTask(11));
		assertTrue(proxies().isEmpty());
		waitFor(() -> arJob("ar1") == null, 30);
	}

	@Test
	public void adHocRunTestsTheNewestPointInALab() throws Exception {
		ARTaskScript task = task(12, "ar2");
		task.setAdHocArScript(new AdHocAssuredRecoveryJobScript());
		// A lab of its own, released with this job's VM.
		task.getVmRestoreTarget().getGateway().getNetworkList().get(0).setIpAddress("127.0.0.6");
		// The launch returns only a code, so the job is then found by name.
		assertEquals(0, service.launchAdHocAssuredRecoveryJob(task));
		String uuid = waitFor(() -> arJob("ar2"), 30);
		ran(uuid);

		// creategw answers with the lab gateway's address and leaves one entry under
		// data/vm/tunnels. finalize with result 0 removes that entry again.
		assertEquals("IP=127.0.0.6", TestServer.servlet("VirtualMachineOperator?op=creategw&jobuuid=" + uuid));
		File tunnels = new File(home, "data/vm/tunnels");
		assertEquals(1, tunnels.list().length);
		// prepare answers with a "vmuuid=..." pair, which is appended unchanged to the finalize
		// query.
		String vm = TestServer.servlet("VirtualMachineOperator?op=prepare&jobid=81&jobuuid=" + uuid);
		assertTrue(vm.startsWith("vmuuid="));
		assertEquals("0", TestServer.servlet("VirtualMachineOperator?op=finalize&result=0&jobuuid=" + uuid + "&" + vm));
		assertEquals(0, tunnels.list().length);
		// Given the node and the uuid of an existing AR job, launchRpsArJob returns that same
		// uuid.
		assertEquals(uuid, service.launchRpsArJob(null, null, RecoveryPoints.NODE, uuid));
	}

	@Test
	public void backupEndStartsTheArJobOfTheProxyOnAnotherServer() throws Exception {
		ARTaskScript task = task(13, "ar3");
		// Saved without backup server info, unlike the registration test.
		assertEquals(0, service.saveAssureRecoveryTask(task));
		String uuid = arJob("ar3");
		ARTarget proxy = new ARTarget();
		proxy.setArTaskUUID(task.getTaskUUID());
		proxy.setServerInfo(backupServer("other-server"));
		// Registering with the AR job's own template is refused with -1; the backup plan's
		// template is accepted.
		assertEquals(-1, service.registerArProxy(proxy, service.getRestoreJobScriptByUUID(uuid).getTemplateID()));
		assertEquals(0, service.registerArProxy(proxy, backupTemplate));

		// Running the node's backup job with run type 1 is expected to start the AR job through
		// the registered proxy, which ran then checks.
		assertEquals(0, service.runJob(service.getBackupJobScriptByNodeName(RecoveryPoints.NODE).getUuid(), 1));
		ran(uuid);
		// A host-based backup of the node into the destination, added as a new user would, runs it again.
		BackupLocationInfo added = new BackupLocationInfo();
		added.setType(4);
		added.setBackupDestLocation(location.getBackupDestLocation());
		assertEquals(0, service.addBackupLocation(added));
		// The argument is the destination, a slash, the node, then '@' and a host name; the call
		// is expected to start the same AR job again, giving a second JobHistory row.
		assertEquals(0, service.launchHbbuArJob(location.getBackupDestLocation() + "/" + RecoveryPoints.NODE + "@esx-standin"));
		waitFor(() -> TestServer.sqlite("JobHistory", "select count(*) from JobHistory where JobUUID=?", uuid) > 1, 60);
		assertEquals(0, service.unRegisterArProxy(proxy, backupTemplate));
		// A second unregister of the same proxy returns 1, as it is no longer registered.
		assertEquals(1, service.unRegisterArProxy(proxy, backupTemplate));
	}

	@Test
	public void submittedArJobPutsItsVmOnTheLabNetwork() throws Exception {
		RestoreScript script = new RestoreScript();
		// Type 28 is the same type arJob matches.
		script.setRestoreType(28);
		script.setJobName("ar4");
		script.setBackupLocationInfo(location);
		script.setMachine(RecoveryPoints.NODE);
		RecoveryPoint point = new RecoveryPoint();
		point.setName("S0000000001");
		script.setRecoveryPoint(point);
		script.setVmRestoreTargetList(Collections.singletonList(task(14, "ar4").getVmRestoreTarget()));
		// The call returns the new job's uuid itself.
		String uuid = service.submitAssuredRecoveryJob(script);
		// The run is expected to put the VM's first network on a lab network the server creates: a
		// 192.168. address and a network name with the server's own prefix.
		VirtualNetworkInfo network = ended(uuid).getVmRestoreTarget().getVmSetting().getNetworkList().get(0);
		assertTrue(network.getIpAddress().startsWith("192.168."));
		assertTrue(network.getVmNetwork().startsWith("arcserve_"));
	}
}
