package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.RecoveryPoints.NODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ca.arcserve.linuximaging.search.ARCserveSearchResult;
import com.ca.arcserve.linuximaging.search.impl.IndexFileThread;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfig;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfigFactory;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search of the file index over SOAP (job group G19). Nothing in the program starts the index job
 * (CommonService.submitIndexJob has no caller), so the test runs its unit of work, IndexFileThread,
 * on a recovery point as IndexThreadQueue would: mountrp mounts it on the index mount folder, the
 * files are indexed and the point is unmounted.
 */
public class SearchIndexJobTest {
	private static ILinuximagingService service;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		RecoveryPoints.unmountAll(TestServer.home());
	}

	@Test
	public void filesOfAnIndexedPointAreFoundAndPagedInTheSession() throws Exception {
		BackupLocationInfo location = RecoveryPoints.destination();
		RecoveryPoint point = service.getRecoveryPointList(location, NODE, null, null).get(1);
		IndexConfig config = IndexConfigFactory.getDefaultIndexConfiguration();
		for (int i = 0; i < 2; i++) { // a session indexed again adds nothing
			new IndexFileThread(location.getBackupDestLocation(), config.getMountDir(), NODE, point.getName(), point, config, null).run();
		}
		assertFalse("unmounted after indexing", new File(config.getMountDir(), "etc").exists());

		assertEquals(1, service.getSearchVolList(NODE).size());
		ARCserveSearchResult first = service.getSearchResult("S", "/", NODE, 1, 1, true);
		assertEquals(2, first.getTotalCount());
		assertEquals("one version: the second run added none", 1, first.getResult().size());
		assertEquals("hosts", first.getResult().get(0).getName());
		assertEquals("/etc", first.getResult().get(0).getPath());
		ARCserveSearchResult second = service.getNextPage(1);
		assertEquals("notes.txt", second.getResult().get(0).getName());
		assertEquals(0, service.getSearchResult("hosts", "/home", NODE, 1, 1, true).getTotalCount());
	}
}
