/*
 * Tests server-to-server management with this JVM's server in both roles. As a member, it is
 * registered and released by a managing server or a console. As a manager, it adds, modifies and
 * deletes another server. For the manager role, anotherBackupServerIsAddedModifiedAndDeleted
 * launches main in a child JVM, reads its port from the "port=" line it prints, and stopMember
 * kills it afterwards. local reads this server's record straight from ServiceContext, which is how
 * the tests see its uuid, keys and manager name change.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.JobFixture.ADMIN;
import static com.ca.arcserve.linuximaging.webservice.JobFixture.ADMIN_PASSWORD;
import static com.ca.arcserve.linuximaging.webservice.JobFixture.registration;
import static com.ca.arcserve.linuximaging.webservice.JobFixture.startWithLogin;
import static com.ca.arcserve.linuximaging.webservice.TestServer.assertFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicensedMachine;
import com.ca.arcserve.linuximaging.webservice.data.register.D2DServerRegistrationInfo;
import com.ca.arcserve.linuximaging.webservice.data.register.D2DServerRegistrationResponse;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This server managed by another backup server or by the console, and managing others (job
 * group: Linux backup-server management). One server runs per JVM, so the test plays the managing
 * side and calls the member's operations itself, as the managing server's code does; to manage
 * another server, it starts one in a child JVM (main).
 */
public class ServerManagementJobTest {
	private static ILinuximagingService service;
	private static Process member;

	/** Another backup server, as the managing server is told of it. */
	private static ServerInfo server(String name, int port) {
		// The entry a managing server holds for a server at name and port, signed in with
		// JobFixture's admin account.
		ServerInfo server = new ServerInfo();
		server.setName(name);
		server.setProtocol("http");
		server.setPort(port);
		server.setUser(ADMIN);
		server.setPassword(ADMIN_PASSWORD);
		return server;
	}

	private static D2DServer local() {
		return ServiceContext.getInstance().getLocalServer();
	}

	@BeforeClass
	public static void startServer() throws Exception {
		startWithLogin();
		service = TestServer.signedIn();
	}

	/**
	 * The member server of anotherBackupServerIsAddedModifiedAndDeleted, in a JVM of its own; it ends
	 * when its standard input, the test's open pipe, closes, so it does not outlive the test's JVM.
	 */
	public static void main(String[] args) throws Exception {
		// Reading standard input to its end blocks until the parent closes the pipe or dies; the
		// finally then exits the child JVM even if the read throws.
		Thread watch = new Thread(() -> {
			try {
				new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().count();
			} finally {
				System.exit(0);
			}
		});
		// As a daemon, this thread alone does not keep the JVM running.
		watch.setDaemon(true);
		watch.start();
		startWithLogin();
		// The parent test waits for exactly this "port=" prefix on standard output.
		System.out.println("port=" + CommonUtil.getServicePort());
	}

	@AfterClass
	public static void stopMember() {
		if (member != null) {
			member.destroyForcibly();
		}
	}

	@Test
	public void anotherBackupServerIsAddedModifiedAndDeleted() throws Exception {
		// Runs the same java binary with this JVM's arguments and classpath, and this class as the
		// main class.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), ServerManagementJobTest.class.getName()));
		member = new ProcessBuilder(command).redirectError(Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(member.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Skips output until the port line; line is null if the child's output ends first.
		while ((line = out.readLine()) != null && !line.startsWith("port=")) {
		}
		assertNotNull("the member server ended without printing its port", line);
		// Keeps draining the child's output in the background, so the child never blocks on a full
		// pipe.
		CompletableFuture.runAsync(() -> out.lines().count());
		// Drops the five characters of "port=", so "port=8014" gives 8014.
		int port = Integer.parseInt(line.substring(5));
		ILinuximagingService other = TestServer.client(port);

		// After the add, the list holds this server and then the member. The member now reports
		// being managed by others for any uuid except this server's.
		ServerInfo added = service.addD2DServer(server("127.0.0.1", port), false);
		List<ServerInfo> servers = service.getD2DServerInfoList();
		assertEquals(2, servers.size());
		assertEquals(port, servers.get(1).getPort());
		assertTrue(other.isManagedByOtherServer("another-manager"));
		assertFalse(other.isManagedByOtherServer(local().getUuid()));
		// modifying proves this server still holds the member's key
		ServerInfo modified = server("127.0.0.1", port);
		modified.setId(added.getId());
		assertNotNull(service.modifyD2DServer(modified, false));

		// Deleting the entry releases the member: it no longer reports another manager, and only
		// the local entry is left.
		assertEquals(0, service.deleteD2DServer(added.getId(), false));
		assertFalse(other.isManagedByOtherServer("another-manager"));
		assertEquals(1, service.getD2DServerInfoList().size());
	}

	@Test
	public void aBackupServerManagesThisServerAndReleasesIt() throws Exception {
		// The managing server registers with this server's own WSDL address.
		String ownWSDL = ServiceUtils.getWSDL("http", "127.0.0.1", CommonUtil.getServicePort());
		D2DServerRegistrationInfo central = registration("central-1", "localhost", ownWSDL, 0, 0);
		String firstKey = local().getAuthKey();
		// Registration answers with this server's uuid and a key unlike the one it held; from then
		// on, only central-1 counts as its manager.
		D2DServerRegistrationResponse response = service.registerD2DServer(central);
		assertEquals(local().getUuid(), response.getD2dServerUUID());
		assertNotEquals("the managing server gets a key of its own", firstKey, response.getD2dServerAuthKey());
		assertTrue(service.isManagedByOtherServer("central-2"));
		assertFalse(service.isManagedByOtherServer("central-1"));
		// A second manager's registration is refused while central-1 holds the server.
		assertFault(FlashServiceErrorCode.D2D_Server_Management_Managed_By_Others,
				() -> service.validateRegistrationInfo(registration("central-2", "other", ownWSDL, 0, 0)));

		// the managing server tells its new name, proving itself with the key
		central.setAuthKey(response.getD2dServerAuthKey());
		central.setServerName("127.0.0.1");
		assertEquals(0, service.updateSelfInfoToRemoteD2DServer(central));
		assertEquals("127.0.0.1", local().getManagedServerName());

		// Unregistering with a wrong key is refused. With the right key it succeeds, frees the
		// server for other managers and replaces its key again.
		central.setAuthKey("not the key");
		assertFault(FlashServiceErrorCode.D2D_Server_Management_Managed_By_Others, () -> service.unRegisterD2DServer(central));
		central.setAuthKey(response.getD2dServerAuthKey());
		assertEquals(0, service.unRegisterD2DServer(central));
		assertFalse(service.isManagedByOtherServer("central-2"));
		assertNotEquals(response.getD2dServerAuthKey(), local().getAuthKey());
	}

	@Test
	public void thisServerCannotBeAddedToItsOwnList() throws Exception {
		ServerInfo self = server("localhost", CommonUtil.getServicePort());
		// Adding this server by localhost and its own port is refused, and the list keeps only the
		// local entry.
		assertFault(FlashServiceErrorCode.D2D_Server_Management_Already_Managed, () -> service.addD2DServer(self, false));
		List<ServerInfo> servers = service.getD2DServerInfoList();
		assertEquals(1, servers.size());
		assertTrue(servers.get(0).isLocal());

		// A client that is not signed in, presenting a key this server never issued, gets the
		// not-managed-by-me fault.
		D2DServerRegistrationInfo member = registration(local().getUuid(), "localhost", "", 0, 0);
		member.setAuthKey("a key this server never gave");
		ILinuximagingService anonymous = TestServer.client();
		assertFault(FlashServiceErrorCode.D2D_Server_Management_Not_Managed_By_Me,
				() -> anonymous.updateSelfInfoToCenterD2DServer(member));
	}

	@Test
	public void aConsoleAnswersTheLicenceChecksOfThisServer() throws Exception {
		// the console takes the requests from a queue (job information sync method 1)
		service.registerD2DServer(registration("console-1", "localhost", "http://127.0.0.1:1/gateway/services/EdgeServiceImpl?wsdl", 1, 1));
		// The CheckLicense call waits in a background task. queryLicense returns the queued
		// request, tagged with the console uuid, and updateLicenseResult sends back TERMINATE for
		// it, which the servlet then answers with.
		CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
			try {
				return TestServer.servlet("CheckLicense?machineName=node-q&machineType=0&socketNumber=1");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		List<LicensedMachine> asked = service.queryLicense();
		assertEquals("node-q", asked.get(0).getHostname());
		assertEquals("console-1", asked.get(0).getD2dserveruuid());
		LicenseResult refused = new LicenseResult(LicenseResult.LicenseComponent.Full_Install, LicenseResult.LicenseStatus.TERMINATE);
		service.updateLicenseResult(asked, Collections.singletonList(refused));
		assertEquals(refused.getResult(), answer.get(30, TimeUnit.SECONDS));

		// Releasing the console's registration leaves the server unmanaged for later tests.
		assertEquals(0, service.releaseD2DRegistrationInfo());
		assertFalse(service.isManagedByOtherServer("console-2"));
	}
}
