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
		CommonService.CMD_CHECK_LICENSE_APP = TestServer.start() + "/lic/liclog -?";
		service = TestServer.signedIn();
	}

	private static void addNode(String name, int licenseStatus) throws Exception {
		TargetMachineInfo node = new TargetMachineInfo();
		node.setName(name);
		node.setUser("root");
		assertEquals(0, service.addTargetMachine(node));
		assertEquals(1, TestServer.sqlite("ARCserveLinuxD2D", "update TargetMachine set LicenseStatus=? where Name=?", licenseStatus, name));
	}

	@Test
	public void dashboardShowsThisServerItsNodesAndTheWorstLicence() throws Exception {
		addNode("trial.node", 3);
		addNode("new.node", -1);
		Dashboard dashboard = service.getDashboardInformation();
		assertEquals(3, dashboard.getServerInformation().getLicense().getStatus());
		assertEquals(1, dashboard.getServerInformation().getLicense().getCount());
		assertEquals(2, dashboard.getNodeSummary().getTotalNodes());
		assertTrue(dashboard.getResourceUsage().getPhysicalMemoryTotal() > 0);
		assertNotNull(dashboard.getServerInformation().getOsVersion());
		assertEquals(dashboard.getServerInformation().getOsVersion(), service.getD2DServerInfo().getOsVersion());

		addNode("failed.node", 1);
		assertEquals(1, service.getDashboardInformation().getServerInformation().getLicense().getStatus());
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
		assertEquals(1, files.length);
		assertTrue(files[0], files[0].startsWith("d2dserver-" + ServiceContext.getInstance().getLocalServer().getUuid() + "-"));
		assertTrue(files[0], files[0].endsWith(".tar.gz"));

		configuration.setCollectServerlogs(false);
		configuration.setNodeUUID("no-such-node");
		assertEquals(-2, service.collectLogs(configuration));
		configuration.setUploadDestination(folder.getPath() + "/missing");
		TestServer.assertFault(FlashServiceErrorCode.Browser_Cifs_Share_Common_Error, () -> service.collectLogs(configuration));
	}
}
