package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.RecoveryPoints.NODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.browse.CatalogItem;
import com.ca.arcserve.linuximaging.webservice.data.browse.FileFolderItem;
import com.ca.arcserve.linuximaging.webservice.data.browse.PagedCatalogItem;
import com.ca.arcserve.linuximaging.webservice.data.browse.SearchCondition;
import com.ca.arcserve.linuximaging.webservice.data.browse.SearchResult;
import com.ca.arcserve.linuximaging.webservice.data.restore.BackupMachine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Date;
import java.util.List;

import javax.xml.ws.soap.SOAPFaultException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Browse recovery points and files over SOAP (job group G10), in a server-local destination. */
public class BrowseRecoveryPointsJobTest {
	private static final String USER = "d2dbrowsetest";
	private static File home;
	private static ILinuximagingService service;
	private static BackupLocationInfo location;

	@BeforeClass
	public static void startServer() throws Exception {
		home = TestServer.start();
		service = TestServer.signedIn();
		location = RecoveryPoints.destination();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		RecoveryPoints.unmountAll(home);
		if ("root".equals(System.getProperty("user.name"))) {
			new ProcessBuilder("userdel", USER).inheritIO().start().waitFor();
		}
	}

	@Test
	public void pointIsFoundDescribedAndItsPasswordChecked() throws Exception {
		List<BackupMachine> machines = service.getMachineList(location);
		assertEquals(1, machines.size());
		assertEquals(NODE, machines.get(0).getMachineName());
		assertEquals(2, machines.get(0).getRecoveryPointCount());
		PagingConfig page = new PagingConfig();
		page.setCount(10);
		assertEquals(1, service.getBackupMachineList(location, page).getTotalCount());

		List<RecoveryPoint> points = service.getRecoveryPointList(location, NODE, null, null);
		assertEquals("S0000000002", points.get(0).getName());
		assertEquals("Test Linux", points.get(1).getOsType());
		long first = RecoveryPoints.FIRST_TIME * 1000;
		assertEquals(1, service.getRecoveryPointList(location, NODE, new Date(first), new Date(first + 1)).size());

		RecoveryPoint plain = points.get(1);
		assertEquals(1073741824L, service.getDiskInfo(location, NODE, plain).get(0).getSize());
		RecoveryPoint full = service.getRecoveryPointFromSession(location, plain, NODE);
		assertEquals(NODE, full.getHostname());
		assertEquals("/dev/sda", full.getItems().get(0).getName());

		assertTrue(service.checkRecoveryPointPasswd(location, NODE, plain, null));
		RecoveryPoint encrypted = points.get(0);
		encrypted.setEncryptionPassword("wrong");
		assertFalse(service.checkRecoveryPointPasswd(location, NODE, encrypted, null));
		encrypted.setEncryptionPassword(RecoveryPoints.PASSWORD);
		assertTrue(service.checkRecoveryPointPasswd(location, NODE, encrypted, null));
	}

	@Test
	public void pointOfAMissingNodeIsRefused() throws Exception {
		assertTrue(service.getRecoveryPointList(location, "node2", null, null).isEmpty());
		RecoveryPoint point = new RecoveryPoint();
		point.setName("S0000000001");
		try {
			service.getRecoveryPointFromSession(location, point, "node2");
			fail("no such node");
		} catch (SOAPFaultException e) {
			assertEquals(FlashServiceErrorCode.Common_SomeOfFold_HaveBeenMissed, e.getFault().getFaultCode());
		}
	}

	@Test
	public void filesOfAPointAreMountedBrowsedSearchedAndUnmounted() throws Exception {
		RecoveryPoint point = service.getRecoveryPointList(location, NODE, null, null).get(0);
		point.setEncryptionPassword("wrong");
		try {
			service.getCatalogItems(location, NODE, point, "", -1, true, null);
			fail("wrong session password");
		} catch (SOAPFaultException e) {
			assertEquals(FlashServiceErrorCode.Common_InvalidPassword, e.getFault().getFaultCode());
		}
		point.setEncryptionPassword(RecoveryPoints.PASSWORD);
		CatalogItem root = service.getCatalogItems(location, NODE, point, "", -1, true, null)[0];
		assertEquals(2, root.getChildrenCount());
		CatalogItem[] etc = service.getCatalogItems(location, NODE, point, "/etc", 0, true, null);
		assertEquals(2, etc.length);
		assertEquals(1, service.getCatalogItems(location, NODE, point, "/etc", 0, false, null).length);
		assertEquals(0, service.getCatalogItems(location, NODE, point, "/../../..", 0, true, null).length);
		PagedCatalogItem page = service.getPagedCatalogItems(location, NODE, point, "/etc", 0, 1, 1, null);
		assertEquals(2, page.getTotal());
		assertEquals("/etc/hosts", page.getCaltalogItems()[0].getPath());
		assertFalse(service.iscompletedMountRP(location, NODE, point, null));

		SearchCondition search = new SearchCondition();
		search.setSearchStr("*.conf");
		search.setStart(1);
		search.setPageSize(10);
		assertEquals(0, service.startSearch(location, NODE, point, "", -1, search, null));
		SearchResult found = null;
		for (int i = 0; i < 50 && (found == null || !found.isSearchEnd() || found.getResultList() == null); i++) {
			Thread.sleep(100);
			found = service.getFileFolderBySearch(location, NODE, point, "", -1, search);
		}
		assertEquals("/etc/app/app.conf", found.getResultList()[0].getPath());
		assertEquals(0, service.stopSearch(location, NODE, point, "", -1, search));

		File mountPoint = new File(home, "tmp/browse_" + NODE + "/" + point.getName());
		assertTrue(new File(mountPoint, "etc/hosts").exists());
		service.removeMountPoint(NODE, point);
		assertFalse(new File(mountPoint, "etc/hosts").exists());
	}

	@Test
	public void hostFoldersAreBrowsedAndCreatedAsTheUser() throws Exception {
		assumeTrue("root".equals(System.getProperty("user.name")));
		new ProcessBuilder("userdel", "-f", USER).inheritIO().start().waitFor();
		new ProcessBuilder("useradd", "-e", java.time.LocalDate.now().plusDays(1).toString(), "-M", "-N", "-s", "/sbin/nologin", USER)
				.inheritIO().start().waitFor();
		Process p = new ProcessBuilder("chpasswd").start();
		p.getOutputStream().write((USER + ":Br0wse-pw\n").getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		assertEquals(0, p.waitFor());
		File dir = Files.createTempDirectory("w4browse").toFile();
		Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "file.txt").toPath(), new byte[3]);

		FileFolderItem root = service.getFileFolderWithCredentials("", "localhost", USER, "Br0wse-pw", null);
		assertEquals("/", root.getFolders()[0].getPath());
		FileFolderItem listed = service.getFileFolderWithCredentials(dir.getPath(), "localhost", USER, "Br0wse-pw", null);
		assertEquals("sub", listed.getFolders()[0].getName());
		assertEquals("file.txt", listed.getFiles()[0].getName());

		assertTrue(service.createFolder(dir.getPath(), "restored", "localhost", USER, "Br0wse-pw", null));
		assertTrue(new File(dir, "restored").isDirectory());
		assertEquals(USER, Files.getOwner(new File(dir, "restored").toPath()).getName());
		try {
			service.createFolder("/root", "restored", "localhost", USER, "Br0wse-pw", null);
			fail("the user may not write there");
		} catch (SOAPFaultException e) {
			assertEquals(FlashServiceErrorCode.Browser_PathNotFound, e.getFault().getFaultCode());
		}
	}
}
