/*
 * Drives the restore operations of the signed-in service against the two-point destination from
 * RecoveryPoints: file, bare-metal and share restores, reading saved configurations back, and
 * listing a virtual machine host's data stores. startServer sets the shared service, server home
 * and location once for the class. script builds each test's job from these, always on index 1 of
 * the node's recovery point list. cleanUp unmounts whatever browsing or restoring left mounted.
 * All tests share one server, so each uses its own job names and target addresses to keep its
 * saved jobs apart.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.RecoveryPoints.NODE;
import static com.ca.arcserve.linuximaging.webservice.TestServer.assertFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.RestoreScript;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.browse.CatalogItem;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobPagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.restore.DataStore;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServer;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServerType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Restore jobs over SOAP, from a recovery point in a server-local destination. */
public class RestoreJobTest {
	private static File home;
	private static ILinuximagingService service;
	private static BackupLocationInfo location;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
		home = TestServer.home();
		location = RecoveryPoints.destination();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		RecoveryPoints.unmountAll(home);
	}

	/**
	 * type is the restore type the service receives. The network host name is the job name with
	 * spaces turned to hyphens, so "restore files" becomes restore-files. With runNow false, the
	 * start time is set to year 2099.
	 */
	private static RestoreScript script(int type, String name, String address, boolean runNow) throws Exception {
		RestoreTarget target = new RestoreTarget();
		target.setAddress(address);
		target.setUserName("root");
		target.setPassword("target-pw");
		target.setNetwork_hostName(name.replace(' ', '-'));
		RestoreScript script = new RestoreScript();
		script.setRestoreType(type);
		script.setJobName(name);
		script.setBackupLocationInfo(location);
		script.setMachine(NODE);
		// Asks the service for the point list on every call. The file test below shows that index
		// 1 is point S0000000001.
		script.setRecoveryPoint(service.getRecoveryPointList(location, NODE, null, null).get(1));
		script.setRestoreTargetList(Arrays.asList(target));
		D2DTime start = new D2DTime();
		start.setRunNow(runNow);
		start.setYear(2099);
		script.setStartTime(start);
		return script;
	}

	/**
	 * A ServerInfo marked local, for calls that take the server to ask.
	 */
	private static ServerInfo local() {
		ServerInfo local = new ServerInfo();
		local.setLocal(true);
		return local;
	}

	@Test
	public void chosenFilesAreRestoredAsAJobThatTheLicenceCheckRefuses() throws Exception {
		RestoreScript script = script(23, "restore files", "localhost", true);
		// Browsing /etc makes the server mount the point under tmp/browse_<node>, which the next
		// assert checks; item 1 of the listing is the hosts entry the restore selects.
		CatalogItem hosts = service.getCatalogItems(location, NODE, script.getRecoveryPoint(), "/etc", 0, true, null)[1];
		assertTrue(new File(home, "tmp/browse_" + NODE + "/S0000000001/etc/hosts").exists());
		script.getRecoveryPoint().setFileList(Arrays.asList(hosts));
		File destination = Files.createTempDirectory("w4restore").toFile();
		script.getRestoreTargetList().get(0).setDestination(destination.getPath());
		File restoreUtility = new File(home, "bootimage");
		File away = new File(home, "bootimage.away");
		// With bootimage renamed away, the submit fails with the not-installed fault; the file is
		// renamed back before the real submit.
		assertTrue(restoreUtility.renameTo(away));
		assertFault(FlashServiceErrorCode.RESTORE_RESTORE_UTILITY_NOT_INSTALLED, () -> service.submitRestoreJob(script));
		assertTrue(away.renameTo(restoreUtility));

		assertEquals(0, service.submitRestoreJob(script));
		// The accepted submit removes the browse mount of the same point.
		assertFalse("the browsed point is unmounted", new File(home, "tmp/browse_" + NODE + "/S0000000001/etc/hosts").exists());
		RestoreConfiguration saved = service.getRestoreJobScriptByNodeName("localhost");
		assertEquals("/etc/hosts", saved.getRecoveryPoint().getFileList().get(0).getPath());
		assertEquals(destination.getPath(), saved.getRestoreTarget().getDestination());
		// The target password "target-pw" given in script is not returned; the saved field reads
		// as a newline.
		assertEquals("\n", saved.getTargetServerPwd());
		assertEquals("restore files", service.getRestoreJobScriptByUUID(saved.getUuid()).getJobName());
		assertEquals(NODE, service.getRestoreConfigurationByUUID(local(), saved.getUuid(), null).getMachine());

		JobFilter filter = new JobFilter();
		filter.setJobName("restore files");
		JobPagingConfig page = new JobPagingConfig();
		page.setCount(10);
		// Polls for the job's history entry with a limit of 30. The run ends with status 3, and
		// nothing is written into the destination directory.
		JobStatus ended = TestServer.waitFor(() -> service.getJobHistoryList(page, filter), 30).getData().get(0);
		assertEquals(3, ended.getStatus());
		assertEquals(23, ended.getJobType());
		assertEquals(0, destination.list().length);
		// A second submit under the same job name is refused even after the first run has ended.
		assertFault(FlashServiceErrorCode.Common_Error_SameJobName, () -> service.submitRestoreJob(script));
	}

	@Test
	public void bareMetalTemplateTakesNewTargetsOnce() throws Exception {
		assertEquals(0, service.submitRestoreJob(script(21, "bmr template", "00:11:22:33:44:55", false)));
		RestoreTarget target = new RestoreTarget();
		target.setAddress("00:11:22:33:44:66");
		target.setNetwork_hostName("Bmr2");
		// Adding a target to the template creates a separate job of the same type 21, named from
		// the lowercased host name: "Bmr2" gives "BMR - bmr2". The template's own target keeps its
		// job.
		assertEquals(0, service.addRestoreTargetIntoBMRJob("bmr template", target, false));
		RestoreConfiguration added = service.getRestoreJobScriptByNodeName("00:11:22:33:44:66");
		assertEquals("BMR - bmr2", added.getJobName());
		assertEquals(21, added.getJobType());
		assertNotNull(service.getRestoreJobScriptByNodeName("00:11:22:33:44:55"));

		target.setNetwork_hostName("bmr3");
		// The same address again is refused even under a new host name; an address that is not
		// MAC-style fails with the generic service fault.
		assertFault(FlashServiceErrorCode.Common_Error_ProtectedTarget, () -> service.addRestoreTargetIntoBMRJob("bmr template", target, false));
		target.setAddress("not an address");
		assertFault(FlashServiceErrorCode.Common_ErrorOccursInService, () -> service.addRestoreTargetIntoBMRJob("bmr template", target, false));
	}

	@Test
	public void shareUserNameIsTakenByOneShareJobOnly() throws Exception {
		RestoreScript share = script(27, "share point", "sharehost", false);
		share.getRestoreTargetList().get(0).setUserName("shareuser");
		assertEquals(0, service.submitRestoreJob(share));
		String uuid = JobFixture.jobUuid(service, job -> job.getJobType() == 27);
		// Once a share job uses shareuser, the name counts as free only when checked with that
		// job's own uuid; a name no job uses is free without a uuid.
		assertFalse(service.validateSharePointUserName("shareuser", null));
		assertTrue(service.validateSharePointUserName("shareuser", uuid));
		assertTrue(service.validateSharePointUserName("other", null));
	}

	@Test
	public void dataStoresOfAVirtualMachineHostAreListedForItsLoginOnly() throws Exception {
		// Reuses JobFixture's vm target as a XEN-type host. With its login the service lists one
		// store, id 1; with a wrong password it answers with the credential fault.
		VirtualizationServer host = JobFixture.target("vm").getServerInfo();
		host.setServerType(VirtualizationServerType.XEN.getValue());
		DataStore store = service.getDataStore(host).get(0);
		assertEquals("1", store.getId());
		assertEquals("datastore1", store.getName());
		host.setPassword("wrong");
		assertFault(FlashServiceErrorCode.Browser_DataStore_Invalid_Credential, () -> service.getDataStore(host));
	}
}
