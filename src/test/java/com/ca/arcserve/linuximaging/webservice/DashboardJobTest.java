/*
 * Tests the dashboard and log-collection calls over SOAP. startServer points the licence-check
 * command at liclog under the started server's home before signing in, so the dashboard's licence
 * status comes from that program. The dashboard test adds a node that has not been checked, runs a
 * backup job whose licence check is refused and waits until the dashboard shows the refused
 * status. The log test collects server logs into a temporary folder and then checks the results of
 * bad requests.
 */
package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.data.LinuxDiagInfoCollectorConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.Dashboard;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dashboard and diagnostics over SOAP (job group: dashboard, server information, diagnostics). */
public class DashboardJobTest {

	private static ILinuximagingService service;

	@BeforeClass
	public static void startServer() throws Exception {
		// This must be set before the service runs any licence check; the path is built on the
		// location that TestServer.start() returns.
		CommonService.CMD_CHECK_LICENSE_APP = TestServer.start() + "/lic/liclog -?";
		service = TestServer.signedIn();
	}

	@Test
	public void dashboardShowsThisServerItsNodesAndTheWorstLicence() throws Exception {
		TargetMachineInfo unchecked = new TargetMachineInfo();
		unchecked.setName("new.node");
		unchecked.setUser("root");
		assertEquals(0, service.addTargetMachine(unchecked));
		assertEquals("a node not checked yet counts as valid", 2, service.getDashboardInformation().getServerInformation().getLicense().getStatus());

		// the backup job's program asks the licence check for its node, which the licence store refuses
		service.runJob(JobFixture.savePlan(service, "licensed", "localhost"), 1);
		// The job runs asynchronously, so the test waits up to 30 for the licence status to move
		// from 2 to 1.
		TestServer.waitFor(() -> service.getDashboardInformation().getServerInformation().getLicense().getStatus() == 1, 30);
		Dashboard dashboard = service.getDashboardInformation();
		// One node is counted under the refused licence, while the node summary counts both nodes
		// added here, new.node and localhost.
		assertEquals(1, dashboard.getServerInformation().getLicense().getCount());
		assertEquals(2, dashboard.getNodeSummary().getTotalNodes());
		assertTrue(dashboard.getResourceUsage().getPhysicalMemoryTotal() > 0);
		assertNotNull(dashboard.getServerInformation().getOsVersion());
		// The dashboard and the server-info call report the same OS version.
		assertEquals(dashboard.getServerInformation().getOsVersion(), service.getD2DServerInfo().getOsVersion());
	}

	@Test
	public void serverLogsAreCollectedIntoALocalFolder() throws Exception {
		File folder = Files.createTempDirectory("d2dlogs").toFile();
		LinuxDiagInfoCollectorConfiguration configuration = new LinuxDiagInfoCollectorConfiguration();
		configuration.setServerName("d2dserver");
		configuration.setUploadDestination(folder.getPath());
		configuration.setCollectServerlogs(true);
		assertEquals(0, service.collectLogs(configuration));
		String[] files = folder.list();
		// Exactly one archive is made; its name is the server name, then the server's uuid, then a
		// suffix, ending in .tar.gz.
		assertEquals(1, files.length);
		assertTrue(files[0], files[0].startsWith("d2dserver-" + ServiceContext.getInstance().getLocalServer().getUuid() + "-"));
		assertTrue(files[0], files[0].endsWith(".tar.gz"));

		configuration.setCollectServerlogs(false);
		configuration.setNodeUUID("no-such-node");
		// With server logs turned off and an unknown node uuid, the call returns -2.
		assertEquals(-2, service.collectLogs(configuration));
		configuration.setUploadDestination(folder.getPath() + "/missing");
		// A destination folder that does not exist raises a fault instead of returning a code.
		TestServer.assertFault(FlashServiceErrorCode.Browser_Cifs_Share_Common_Error, () -> service.collectLogs(configuration));
	}
}
