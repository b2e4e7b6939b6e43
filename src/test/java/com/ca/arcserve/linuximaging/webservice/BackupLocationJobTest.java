/*
 * Drives the backup location calls of a signed-in client against the test server. Covered are a
 * local folder's whole life cycle, refusals for unusable paths and for shares this machine cannot
 * mount, and the data stores of a recovery point server. Locations come from
 * JobFixture.location(type, path); types 4, 2, 1 and 6 are used with a folder, a share, an export
 * and a bucket path. The first test reads entry 0 of the list and the second ends expecting it
 * empty, so neither expects other locations.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.JobFixture.location;
import static com.ca.arcserve.linuximaging.webservice.TestServer.assertFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.DataStoreInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Backup storage locations over SOAP (job group: backup storage locations). */
public class BackupLocationJobTest {
	private static ILinuximagingService service;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
	}

	@Test
	public void localFolderIsAddedListedChangedAndDeleted() throws Exception {
		String path = Files.createTempDirectory("storage").toString();
		// The path is padded with blanks. It is expected stored trimmed, so adding the bare path
		// again is a duplicate.
		assertEquals(0, service.addBackupLocation(location(4, " " + path + " ")));
		assertFault(FlashServiceErrorCode.Backup_Location_Management_Already_Exist,
				() -> service.addBackupLocation(location(4, path)));

		BackupLocationInfo stored = service.getAllBackupLocation().get(0);
		assertEquals(path, stored.getBackupDestLocation());
		// The total size is the file system's total space at that folder.
		assertEquals(new File(path).getTotalSpace(), stored.getTotalSize());
		PagingConfig page = new PagingConfig();
		// A page of ten easily holds the one location.
		page.setCount(10);
		assertEquals(stored.getUuid(), service.getBackupLocationList(page).getData().get(0).getUuid());

		stored.setJobLimit(2);
		assertEquals(0, service.updateBackupLocation(stored));
		assertEquals(2, service.getAllBackupLocation().get(0).getJobLimit());

		assertEquals(0, service.deleteBackupLocation(stored.getUuid()));
		assertTrue(service.getAllBackupLocation().isEmpty());
		// Deleting the same uuid a second time is a fault, not a no-op.
		assertFault(FlashServiceErrorCode.Backup_Location_Management_Not_Exist,
				() -> service.deleteBackupLocation(stored.getUuid()));
	}

	@Test
	public void unusableLocationsAreRefused() throws Exception {
		// A missing folder and a path that is a file both give the common share error, from add as
		// well as validate.
		assertFault(FlashServiceErrorCode.Browser_Cifs_Share_Common_Error,
				() -> service.validateBackupLocation(location(4, "/no/such/folder")));
		assertFault(FlashServiceErrorCode.Browser_Cifs_Share_Common_Error,
				() -> service.addBackupLocation(location(4, "/etc/hostname")));
		// No NFS or CIFS client and no S3 gateway on this machine: nothing can be mounted.
		BackupLocationInfo share = location(2, "//127.0.0.1/share");
		share.setBackupDestUser("user");
		share.setBackupDestPasswd("password");
		assertFault(FlashServiceErrorCode.Browser_Cifs_Client_Not_Installed, () -> service.validateBackupLocation(share));
		assertFault(FlashServiceErrorCode.Browser_Nfs_Client_Not_Installed,
				() -> service.validateBackupLocation(location(1, "127.0.0.1:/export")));
		assertFault(FlashServiceErrorCode.Backup_Location_Management_CANNOT_CONNECT_S3,
				() -> service.validateBackupLocation(location(6, "s3:bucket")));
		// None of the refused locations was stored.
		assertTrue(service.getAllBackupLocation().isEmpty());
	}

	@Test
	public void recoveryPointServerShowsItsDataStoresToItsOwnLogin() throws Exception {
		ServerInfo rps = new ServerInfo();
		rps.setName("localhost");
		rps.setProtocol("http");
		rps.setPort(CommonUtil.getServicePort());
		rps.setUser("administrator");
		rps.setPassword("rpspassword");
		// This server also acts as the recovery point server, reached over localhost on its own
		// port with its administrator login.
		assertTrue(service.validateRpsServer(rps));
		ILinuximagingService anonymous = TestServer.client();
		// A client with no session gets the session-timeout fault even with a correct login for
		// the server.
		assertFault(FlashServiceErrorCode.Common_ServiceSessionTimeout, () -> anonymous.validateRpsServer(rps));
		List<DataStoreInfo> stores = service.findRpsDataStoreByServerInfo(rps);
		// Exactly one data store is expected, with a Windows-style share path.
		assertEquals(1, stores.size());
		assertEquals("DataStore1", stores.get(0).getName());
		assertEquals("C:\\RPS\\DataStore1", stores.get(0).getSharePath());

		rps.setPassword("wrong");
		// A wrong password gives the credential fault from both calls.
		assertFault(FlashServiceErrorCode.Login_WrongCredential, () -> service.findRpsDataStoreByServerInfo(rps));
		assertFault(FlashServiceErrorCode.Login_WrongCredential, () -> service.validateRpsServer(rps));
	}
}
