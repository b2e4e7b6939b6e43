/*
 * Checks node management through the SOAP service: adding, logging in to, filtering and deleting
 * nodes, the one-server-at-a-time registration of a node, deletion of a node that cannot be
 * reached, encrypted session passwords, and the backup summary a node reports. The login tests log
 * in to the local host with a local account that setup creates only as root; without root,
 * assumeTrue skips them. Passwords the service hands back are masked as a newline, and passing
 * that newline back in makes the service use the saved password. The server is started with the
 * nfs and cifs client checks skipped.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.TestServer.ROOT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ca.arcserve.linuximaging.webservice.data.NodeBackupInfo;
import com.ca.arcserve.linuximaging.webservice.data.NodeConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.NodeConnectionInfo;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.VolumeInfo;
import com.ca.arcserve.linuximaging.webservice.data.filter.TargetMachineFilter;
import com.ca.arcserve.linuximaging.webservice.data.register.D2DServerRegistrationInfo;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Nodes over SOAP (job group: manage nodes). The tests that log in to a node need root. */
public class ManageNodesJobTest {

	/**
	 * Local account the node tests log in with; it is created and removed only when running as
	 * root.
	 */
	private static final String USER = "d2dnodetest";
	private static final String PASSWORD = "N0de-pw";
	private static ILinuximagingService service;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start("skip_client_check=nfs,cifs");
		service = TestServer.signedIn();
		if (ROOT) {
			// Created only as root, matching the removal in removeUser.
			TestServer.localUser(USER, PASSWORD, "-o", "-u", "0", "-g", "0", "-M", "-N", "-s", "/sbin/nologin");
		}
	}

	@AfterClass
	public static void removeUser() throws Exception {
		if (ROOT) {
			TestServer.removeLocalUser(USER);
		}
	}

	/**
	 * A node entry with the test account; the password is what a client would send.
	 */
	private static TargetMachineInfo node(String name, String password) {
		TargetMachineInfo node = new TargetMachineInfo();
		node.setName(name);
		node.setUser(USER);
		node.setPassword(password);
		return node;
	}

	@Test
	public void nodeIsAddedReachedWithItsSavedPasswordAndDeleted() throws Exception {
		assumeTrue(ROOT);
		assertEquals(0, service.addTargetMachine(node("localhost", PASSWORD)));
		// A second add of the same name returns 1 instead of replacing the entry.
		assertEquals(1, service.addTargetMachine(node("localhost", "other")));
		// The stored password comes back masked as a newline.
		assertEquals("\n", service.getTargetMachineByName("localhost").getPassword());

		// Sending that newline back makes the login use the saved password, and the login
		// succeeds.
		NodeConnectionInfo info = service.loginNode("localhost", USER, "\n", false);
		assertEquals(0, info.getErrCode1());
		assertNotNull(info.getOsName());
		assertFalse(info.getVolumes().isEmpty());
		for (VolumeInfo volume : info.getVolumes()) {
			// Pseudo filesystems must not be offered as volumes.
			assertFalse(volume.getType(), Arrays.asList("tmpfs", "proc", "devtmpfs").contains(volume.getType()));
		}
		// A wrong password gives error code 2.
		assertEquals(2, service.loginNode("localhost", USER, "wrong", false).getErrCode1());

		TargetMachineFilter filter = new TargetMachineFilter();
		// The trailing * matches localhost, the only node of that name here.
		filter.setTargetName("local*");
		filter.setLastResult(-1);
		PagingConfig page = new PagingConfig();
		page.setCount(10);
		assertEquals(1, service.getTargetMachinePagingList(page, filter).getData().size());

		TargetMachineInfo stored = service.getTargetMachineByName("localhost");
		assertEquals(0, service.deleteTargetMachine(stored, false, true));
		assertNull(service.getTargetMachineByName("localhost"));
	}

	@Test
	public void nodeIsManagedByOneServerAtATime() throws Exception {
		assumeTrue(ROOT);
		TargetMachineInfo saved = node("127.0.0.1", PASSWORD);
		TargetMachineInfo noUser = node("not.saved", PASSWORD);
		noUser.setUser(null);
		// The list call returns 0 even though the entry without a user is not saved.
		assertEquals(0, service.modifyTargetMachineList(Arrays.asList(saved, noUser)));
		assertNull(service.getTargetMachineByName("not.saved"));

		D2DServerRegistrationInfo first = manager("first");
		D2DServerRegistrationInfo second = manager("second");
		assertEquals(0, service.validateNode(first, "127.0.0.1", USER, "\n", false, true).getErrCode1());
		// A successful validate by the first server gives the stored node a UUID.
		assertNotNull(service.getTargetMachineByName("127.0.0.1").getUUID());
		NodeConnectionInfo taken = service.validateNode(second, "127.0.0.1", USER, "\n", false, true);
		// A second server gets code 30, and the reply names the server that holds the node.
		assertEquals(30, taken.getErrCode1());
		assertEquals("first", taken.getD2dServer().getServerName());
		// The server that holds the node can validate it again.
		assertEquals(0, service.validateNode(first, "127.0.0.1", USER, "\n", false, true).getErrCode1());
		// Once the first server unregisters the node, the second one can take it.
		assertArrayEquals(new int[] {0}, service.unRegisterNodeInfo(first, new TargetMachineInfo[] {saved}));
		assertEquals(0, service.validateNode(second, "127.0.0.1", USER, "\n", false, true).getErrCode1());
	}

	private static D2DServerRegistrationInfo manager(String name) {
		D2DServerRegistrationInfo manager = new D2DServerRegistrationInfo();
		manager.setServerName(name);
		manager.setServerUUID(name + "-uuid");
		return manager;
	}

	@Test
	public void nodeWhoseDriverCannotBeRemovedIsDeletedOnlyWhenSkipped() throws Exception {
		// The .invalid name never resolves, so the node cannot be reached.
		TargetMachineInfo unreachable = node("node.invalid", PASSWORD);
		assertEquals(0, service.addTargetMachine(unreachable));
		List<TargetMachineInfo> list = Collections.singletonList(unreachable);
		// Refused names come back at index 2, and the node stays stored.
		String[] refused = service.deleteTargetMachineList(list, false, true);
		assertEquals("node.invalid", refused[2]);
		assertNotNull(service.getTargetMachineByName("node.invalid"));
		// With the first flag set the delete goes through and reports the name at index 0.
		String[] deleted = service.deleteTargetMachineList(list, true, false);
		assertEquals("node.invalid", deleted[0]);
		assertNull(service.getTargetMachineByName("node.invalid"));
		// Counts rows written in the last 600 seconds for this node under this server's name.
		assertEquals("its row carries this server and the time", 1, TestServer.sqlite("ActivityLog",
				"select count(*) from ActivityLog where TargetName=? and ServerName=? and Time>?", "node.invalid",
				ServiceContext.getInstance().getLocalMachineName(), System.currentTimeMillis() / 1000 - 600));
	}

	@Test
	public void sessionPasswordsOfANodeAreKeptEncryptedUntilCleared() throws Exception {
		NodeConfiguration configuration = new NodeConfiguration();
		configuration.setNodeUUID("node-1");
		// The empty entry is dropped: three passwords in, two lines out, none of them in plain
		// text.
		configuration.setSessionPasswords(Arrays.asList("first-pw", "", "second-pw"));
		assertEquals(0, service.configureNodeInfo(Collections.singletonList(configuration)));
		File file = new File(TestServer.home(), "data/node/node-1/session_pd");
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(2, lines.size());
		assertFalse(lines.contains("first-pw"));

		// A null list clears the passwords and removes the node's whole directory.
		configuration.setSessionPasswords(null);
		assertEquals(0, service.configureNodeInfo(Collections.singletonList(configuration)));
		assertFalse(file.getParentFile().exists());
	}

	@Test
	public void nodeReportsItsLastBackupsAndProtection() throws Exception {
		assertEquals(0, service.addTargetMachine(node("backed.up", PASSWORD)));
		// Recovery point count, protection and plan name are set straight in the table for the
		// state check below.
		assertTrue(TestServer.sqlite("ARCserveLinuxD2D", "update TargetMachine set RecoveryPointCount=2, IsProtected=1, JobName='plan'"
				+ " where Name='backed.up'") > 0);
		// Rows: job 1 of type 1 at /old writing 100, job 2 of type 3 at /old writing 20, job 3 of
		// type 1 with status 3 writing 7, and job 4 of type 4 at /backups writing 3.
		assertTrue(TestServer.sqlite("JobHistory", "insert into JobHistory (TargetName, JobID, JobType, Status, WriteData, DestinationLocation)"
				+ " values ('backed.up', 1, 1, 1, 100, '/old'), ('backed.up', 2, 3, 1, 20, '/old'), "
				+ "('backed.up', 3, 1, 3, 7, '/failed'), ('backed.up', 4, 4, 1, 3, '/backups')") > 0);
		List<NodeBackupInfo> infos = service.getNodeBackupInfo(null);
		assertEquals(1, infos.size());
		// 23 is 20 + 3 from jobs 2 and 4; the 100 of job 1 and the 7 of job 3 are not counted.
		assertEquals(23, infos.get(0).getDataSize());
		// The destination comes from job 4's row.
		assertEquals("/backups", infos.get(0).getBackupDestination());

		// Entries come back in the order asked, the second for a name the server does not know.
		List<TargetMachineInfo> states = service.getTargetMachineProtectedState(Arrays.asList(node("backed.up", null), node("unknown", null)));
		assertTrue(states.get(0).isProtected());
		assertEquals("plan", states.get(0).getJobName());
		assertFalse(states.get(1).isProtected());
	}
}
