/*
 * Tests instant VM and migration jobs over SOAP, using the recovery points of RecoveryPoints. A
 * job is first submitted and left to fail; runningJob then writes the record its program would
 * keep while the VM is ready, and the test calls the VirtualMachineOperator, PrepareMigration and
 * ReceiveIP servlets itself. Control calls on a running job are checked through the value that
 * each call writes to the job's control file in /dev/shm. Each test ends its job process in
 * finally.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.TestServer.servlet;
import static com.ca.arcserve.linuximaging.webservice.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.hypervisor.data.PowerState;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.RestoreScript;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.SshKeyInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.VmStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Instant VM and migration over SOAP (job group: instant VM and migration). The job program
 * refuses to run without a licence; what it would do next (create the VM through the
 * VirtualMachineOperator servlet, keep running while the VM is in use) the test does itself.
 */
public class InstantVMJobTest {
	/**
	 * A well-formed public key that configureSshKey accepts; the text "not a key" is the case it
	 * rejects.
	 */
	private static final String KEY = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIO6kUnEVRjc2HOd1//XnXV967rnTgY/HBSvveojbU/ay migration";
	private static File home;
	private static ILinuximagingService service;
	private static BackupLocationInfo location;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
		home = TestServer.home();
		location = RecoveryPoints.destination();
	}

	/**
	 * A point identified only by its name, the first session of NODE.
	 */
	private static RecoveryPoint first() {
		RecoveryPoint point = new RecoveryPoint();
		point.setName("S0000000001");
		return point;
	}

	private static RestoreScript script(String name) throws Exception {
		RestoreScript script = new RestoreScript();
		// This is the same type, 24, that runningJob records as jobType.
		script.setRestoreType(24);
		script.setJobName(name);
		script.setBackupLocationInfo(location);
		script.setMachine(RecoveryPoints.NODE);
		script.setRecoveryPoint(first());
		script.setNeedGenerateJobHistory(true);
		script.setVmRestoreTargetList(Collections.singletonList(JobFixture.target(name + "-vm")));
		return script;
	}

	private static VmStatus status(String uuid) {
		// Asks about a single uuid and takes back the single status.
		return service.getVMStatus(Collections.singletonList(uuid)).get(0);
	}

	/** Submits the job and waits for its program's run, which the licence ends as failed (8). */
	private static String submitted(String name) throws Exception {
		String uuid = service.submitInstantVMJob(script(name));
		// There are two waits: first the status reaches 8, then the job file leaves the job queue,
		// so the job is no longer queued when the test goes on.
		waitFor(() -> status(uuid).getVmStatus() == 8, 60);
		waitFor(() -> !new File(home, "jobqueue/" + uuid + ".js").exists(), 30);
		return uuid;
	}

	/** The record an instant VM job's program keeps while its VM is ready for use (phase 66), until the job is cancelled. */
	private static Process runningJob(String uuid, long jobId) throws Exception {
		// The fixed jobID lets the servlet calls below name the job by its id as well as its uuid.
		return TestServer.runningJob(uuid, null, "jobID=" + jobId + "\njobType=24\njobPhase=66\nstatus=0\n");
	}

	private static String control(String uuid) throws Exception {
		// Each control call writes a number to /dev/shm/ARCD2D<uuid>.ctl; the file is read whole
		// and trimmed.
		return new String(Files.readAllBytes(new File("/dev/shm/ARCD2D" + uuid + ".ctl").toPath()), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void instantVmIsCreatedUsedAndDeleted() throws Exception {
		String uuid = submitted("ivm1");
		Process job = runningJob(uuid, 71);
		try {
			// The prepare call answers vmuuid=<id>; removing the prefix leaves the VM's id, which
			// the snapshot call uses later.
			String vm = servlet("VirtualMachineOperator?op=prepare&jobid=71&jobuuid=" + uuid).substring("vmuuid=".length());
			VmStatus status = status(uuid);
			// Once the VM is prepared, the job reports status 6 and the VM reports that it is
			// powered on.
			assertEquals(6, status.getVmStatus());
			assertEquals(PowerState.PoweredOn.getValue().intValue(), status.getPowerStatus());
			assertEquals("ivm1-vm", status.getVmName());

			assertEquals(0, service.powerOffVM(uuid));
			assertEquals("32", control(uuid));
			// powerOnVM returns 6 rather than 0; each call leaves its own value in the control
			// file, replacing the last one.
			assertEquals(6, service.powerOnVM(uuid));
			assertEquals("64", control(uuid));
			assertEquals(0, service.controlAutoRestoreData(uuid, 0));
			assertEquals("16", control(uuid));
			assertEquals(0, service.startMigrateData("127.0.0.1", uuid));
			assertEquals("2", control(uuid));
			// Starting migration also rewrites the queued job file with the source host.
			assertTrue(new String(Files.readAllBytes(new File(home, "jobqueue/" + uuid + ".js").toPath())).contains("sourcehost=127.0.0.1"));

			assertEquals(0, service.deleteInstantVMJob(uuid));
			// After deletion, the status is 1 and the job is gone from the instant VM list.
			assertEquals(1, status(uuid).getVmStatus());
			assertTrue(service.getInstantVMJobList(uuid).isEmpty());
			assertEquals("the VM is deleted with its job: no snapshot of it", "-1",
					servlet("VirtualMachineOperator?type=backup&op=takesnapshot&server=esx-standin&username=root&password=hostpassword&vmuuid=" + vm));
			assertEquals("no hypervisor at that address", "-1",
					servlet("VirtualMachineOperator?type=backup&op=enablecbt&enable=1&server=no-such-host&username=root&password=x&vmuuid=" + vm));
		} finally {
			TestServer.endJob(job, uuid);
		}
	}

	@Test
	public void instantVmIsPreparedForMigration() throws Exception {
		// The instant VM job whose VM the migration job will use.
		String ivm = submitted("ivm2");
		Process job = runningJob(ivm, 72);
		try {
			// The migration job, a BMR of the instant VM's source, asks for the VM's address as its
			// program starts: the VM is rebooted to the Live CD, which reports its address.
			RestoreScript migration = new RestoreScript();
			migration.setRestoreType(26);
			migration.setJobName("migrate-ivm2");
			migration.setBackupLocationInfo(location);
			migration.setMachine(RecoveryPoints.NODE);
			migration.setRecoveryPoint(first());
			RestoreTarget target = new RestoreTarget();
			target.setAddress("127.0.0.2");
			migration.setRestoreTargetList(Collections.singletonList(target));
			// Links the migration to the instant VM job, which PrepareMigration then looks up.
			migration.setAttachedRestoreJobUUID(ivm);
			ServerInfo local = new ServerInfo();
			local.setLocal(true);
			migration.setLinuxD2DServer(local);
			D2DTime later = new D2DTime();
			// A start in the far future; the job is then found in the job status list by its type,
			// 26.
			later.setYear(2099);
			migration.setStartTime(later);
			assertEquals(0, service.submitRestoreJob(migration));
			String mig = JobFixture.jobUuid(service, status -> status.getJobType() == 26);
			// no VM made yet: none to reboot
			assertTrue(servlet("PrepareMigration?jobuuid=" + mig).startsWith("EC=ERROR_MIGRATION_VM_NOT_EXIST\n"));
			// An unknown job uuid gives the general migration error.
			assertTrue(servlet("PrepareMigration?jobuuid=" + UUID.randomUUID()).startsWith("EC=ERROR_MIGRATION\n"));
			assertTrue(servlet("VirtualMachineOperator?op=prepare&jobid=72&jobuuid=" + ivm).startsWith("vmuuid="));
			File jobFolder = new File(home, "data/job/" + ivm);
			jobFolder.mkdirs();
			// Written as the job's program would write it, for getIpFromSvrnetworkaddr to read.
			Files.write(new File(jobFolder, "svrnetworkaddr.json").toPath(), "{\"ip\":\"127.0.0.1\"}".getBytes(StandardCharsets.UTF_8));
			assertEquals("127.0.0.1", service.getIpFromSvrnetworkaddr(ivm));

			assertEquals("0", servlet("ReceiveIP?jobid=72&ip=127.0.0.3&uuid=" + ivm));
			assertEquals("", servlet("PrepareMigration?jobuuid=" + mig));
			assertTrue(new String(Files.readAllBytes(new File(home, "jobqueue/" + mig + ".js").toPath())).contains("sourcehost=127.0.0.3"));
			// PrepareMigration leaves migration.start in the instant VM's job folder until
			// notifyMigrationFinish removes it.
			File lock = new File(jobFolder, "migration.start");
			assertTrue(lock.exists());
			service.notifyMigrationFinish(ivm);
			assertFalse(lock.exists());

			assertEquals(0, service.rebootVirtualMachineForMigration(ivm));

			SshKeyInfo key = new SshKeyInfo();
			key.setSshKey(KEY);
			// A valid key is configured, and the call returns the current user's name as given by
			// user.name.
			assertEquals(System.getProperty("user.name"), service.configureSshKey(mig, ivm, key, 1));
			key.setSshKey("not a key");
			// An unreadable key makes the call return null.
			assertNull(service.configureSshKey("other", ivm, key, 1));
			// A private key for a cloud server is kept only once it logs in there (no SSH server here).
			ServerInfo cloudServer = new ServerInfo();
			cloudServer.setName("localhost");
			key.setUsername("root");
			// With no SSH server to log in to, the call returns 2 and no private key file is
			// written.
			assertEquals(2, service.uploadSshKeyForCloudServer(cloudServer, key));
			assertFalse(new File(home, "configfiles/localhost-server_pri.key").exists());
		} finally {
			TestServer.endJob(job, ivm);
		}
	}
}
