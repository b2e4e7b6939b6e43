/*
 * Exercises the recovery-point browsing calls of the SOAP service against the destination that
 * RecoveryPoints prepares, which holds two points of one node, NODE. All tests share one signed-in
 * service and one location, both set up once in startServer. cleanUp unmounts whatever browsing
 * mounted under the server home, and when running as root it also deletes the local account that
 * the host-folder test creates. The tests rely on the list order: the first point is the encrypted
 * one, whose password is RecoveryPoints.PASSWORD, and the second is plain. The host-folder test
 * runs only as root because it adds a local user.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.RecoveryPoints.NODE;
import static com.ca.arcserve.linuximaging.webservice.TestServer.assertFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Browse recovery points and files over SOAP, in a server-local destination. */
public class BrowseRecoveryPointsJobTest {
	/**
	 * Local account that hostFoldersAreBrowsedAndCreatedAsTheUser creates; it is kept in a
	 * constant so that cleanUp removes the same name.
	 */
	private static final String USER = "d2dbrowsetest";
	private static ILinuximagingService service;
	private static BackupLocationInfo location;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
		location = RecoveryPoints.destination();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// Browsing mounts points under the server home, as the mount-point path in the files test
		// shows; unmounting here keeps those mounts from outliving the class when a test fails
		// before removeMountPoint.
		RecoveryPoints.unmountAll(TestServer.home());
		// The user exists only if the root-only test ran, so its removal is guarded by the same
		// ROOT flag that the test's assumeTrue checks.
		if (TestServer.ROOT) {
			TestServer.removeLocalUser(USER);
		}
	}

	@Test
	public void pointIsFoundDescribedAndItsPasswordChecked() throws Exception {
		List<BackupMachine> machines = service.getMachineList(location);
		assertEquals(1, machines.size());
		assertEquals(NODE, machines.get(0).getMachineName());
		// Both points belong to NODE, so the single machine reports a count of two.
		assertEquals(2, machines.get(0).getRecoveryPointCount());
		PagingConfig page = new PagingConfig();
		page.setCount(10);
		// The paged listing reports the total machine count, one, whatever the page size of ten.
		assertEquals(1, service.getBackupMachineList(location, page).getTotalCount());

		// Null start and end dates leave the list unfiltered by time.
		List<RecoveryPoint> points = service.getRecoveryPointList(location, NODE, null, null);
		assertEquals("S0000000002", points.get(0).getName());
		assertEquals("Test Linux", points.get(1).getOsType());
		// FIRST_TIME is in seconds, and Date takes milliseconds, hence the factor of 1000.
		long first = RecoveryPoints.FIRST_TIME * 1000;
		// A one-millisecond window that starts at the first point's time contains exactly that
		// point, so the start bound is inclusive.
		assertEquals(1, service.getRecoveryPointList(location, NODE, new Date(first), new Date(first + 1)).size());
		assertEquals("the end is in the range", 1, service.getRecoveryPointList(location, NODE, new Date(first - 1000), new Date(first)).size());

		RecoveryPoint plain = points.get(1);
		// 1073741824 bytes is 1 GiB, the size of the first disk recorded for the plain point.
		assertEquals(1073741824L, service.getDiskInfo(location, NODE, plain).get(0).getSize());
		// The list entry is completed from its session, which supplies the hostname and the disk
		// items checked next.
		RecoveryPoint full = service.getRecoveryPointFromSession(location, plain, NODE);
		assertEquals(NODE, full.getHostname());
		assertEquals("/dev/sda", full.getItems().get(0).getName());

		// A point without encryption passes the check with no password set on it.
		assertTrue(service.checkRecoveryPointPasswd(location, NODE, plain, null));
		RecoveryPoint encrypted = points.get(0);
		// The password travels on the point itself, so the same object is reused, first with a
		// wrong value and then with the right one.
		encrypted.setEncryptionPassword("wrong");
		assertFalse(service.checkRecoveryPointPasswd(location, NODE, encrypted, null));
		encrypted.setEncryptionPassword(RecoveryPoints.PASSWORD);
		assertTrue(service.checkRecoveryPointPasswd(location, NODE, encrypted, null));
	}

	@Test
	public void pointOfAMissingNodeIsRefused() throws Exception {
		// An unknown node gives an empty list rather than a fault, while asking for one of its
		// sessions faults with the missing-folder code.
		assertTrue(service.getRecoveryPointList(location, "node2", null, null).isEmpty());
		RecoveryPoint point = new RecoveryPoint();
		point.setName("S0000000001");
		assertFault(FlashServiceErrorCode.Common_SomeOfFold_HaveBeenMissed,
				() -> service.getRecoveryPointFromSession(location, point, "node2"));
	}

	@Test
	public void filesOfAPointAreMountedBrowsedSearchedAndUnmounted() throws Exception {
		RecoveryPoint point = service.getRecoveryPointList(location, NODE, null, null).get(0);
		point.setEncryptionPassword("wrong");
		// A wrong password faults before any listing is returned.
		assertFault(FlashServiceErrorCode.Common_InvalidPassword, () -> service.getCatalogItems(location, NODE, point, "", -1, true, null));
		point.setEncryptionPassword(RecoveryPoints.PASSWORD);
		// An empty path with -1 returns the point's root entry first; its two children are what
		// the point holds at the top level.
		CatalogItem root = service.getCatalogItems(location, NODE, point, "", -1, true, null)[0];
		assertEquals(2, root.getChildrenCount());
		CatalogItem[] etc = service.getCatalogItems(location, NODE, point, "/etc", 0, true, null);
		assertEquals(2, etc.length);
		// The boolean changes what is listed under /etc: true returns both entries and false
		// returns only one.
		assertEquals(1, service.getCatalogItems(location, NODE, point, "/etc", 0, false, null).length);
		// A path that climbs above the root returns no entries.
		assertEquals(0, service.getCatalogItems(location, NODE, point, "/../../..", 0, true, null).length);
		// A page of size 1 starting at 1 holds one item, /etc/hosts, while the total still counts
		// both entries under /etc.
		PagedCatalogItem page = service.getPagedCatalogItems(location, NODE, point, "/etc", 0, 1, 1, null);
		assertEquals(2, page.getTotal());
		assertEquals("/etc/hosts", page.getCaltalogItems()[0].getPath());
		// The listings above mounted the point, so the mount is reported complete.
		assertTrue(service.iscompletedMountRP(location, NODE, point, null));

		SearchCondition search = new SearchCondition();
		search.setSearchStr("*.conf");
		search.setStart(1);
		search.setPageSize(10);
		// startSearch only starts the search and returns 0; the results are polled below.
		assertEquals(0, service.startSearch(location, NODE, point, "", -1, search, null));
		// Results arrive asynchronously: the lambda returns null until the search has ended with a
		// list, and waitFor retries within its limit of 5.
		SearchResult found = TestServer.waitFor(() -> {
			SearchResult result = service.getFileFolderBySearch(location, NODE, point, "", -1, search);
			return result != null && result.isSearchEnd() && result.getResultList() != null ? result : null;
		}, 5);
		assertEquals("/etc/app/app.conf", found.getResultList()[0].getPath());
		assertEquals(0, service.stopSearch(location, NODE, point, "", -1, search));

		// Mounted files appear under tmp/browse_<node>/<point name> in the server home; for this
		// point the last part is S0000000002.
		File mountPoint = new File(TestServer.home(), "tmp/browse_" + NODE + "/" + point.getName());
		assertTrue(new File(mountPoint, "etc/hosts").exists());
		// Unmounting the point makes the file seen through the mount disappear.
		service.removeMountPoint(NODE, point);
		assertFalse(new File(mountPoint, "etc/hosts").exists());
	}

	@Test
	public void hostFoldersAreBrowsedAndCreatedAsTheUser() throws Exception {
		// Adding a local user and checking file ownership need root; in any other case the test is
		// skipped.
		assumeTrue(TestServer.ROOT);
		TestServer.localUser(USER, "Br0wse-pw", "-M", "-N", "-s", "/sbin/nologin");
		File dir = Files.createTempDirectory("w4browse").toFile();
		// The folder is opened to everyone so that the new user, not only the test's own user, can
		// list it and create a folder in it.
		Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
		new File(dir, "sub").mkdir();
		// Three zero bytes: the content does not matter, only that a file sits next to the folder.
		Files.write(new File(dir, "file.txt").toPath(), new byte[3]);

		// An empty path lists the host's top level, whose first folder is /.
		FileFolderItem root = service.getFileFolderWithCredentials("", "localhost", USER, "Br0wse-pw", null);
		assertEquals("/", root.getFolders()[0].getPath());
		FileFolderItem listed = service.getFileFolderWithCredentials(dir.getPath(), "localhost", USER, "Br0wse-pw", null);
		assertEquals("sub", listed.getFolders()[0].getName());
		assertEquals("file.txt", listed.getFiles()[0].getName());

		assertTrue(service.createFolder(dir.getPath(), "restored", "localhost", USER, "Br0wse-pw", null));
		assertTrue(new File(dir, "restored").isDirectory());
		// The folder is made as the signed-in account, so that account is its owner.
		assertEquals(USER, Files.getOwner(new File(dir, "restored").toPath()).getName());
		// The user cannot enter /root, so the call faults with path-not-found instead of returning
		// false.
		assertFault(FlashServiceErrorCode.Browser_PathNotFound,
				() -> service.createFolder("/root", "restored", "localhost", USER, "Br0wse-pw", null));
	}
}
