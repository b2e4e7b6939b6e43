package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.RecoveryPoints.NODE;
import static com.ca.arcserve.linuximaging.webservice.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ca.arcserve.linuximaging.search.ARCserveSearchResult;
import com.ca.arcserve.linuximaging.search.FileInfoDetail;
import com.ca.arcserve.linuximaging.search.VolInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search of the file index over SOAP. The successful end of a backup job to a
 * server-local destination, reported to ReceiveJobStatus as the job program reports it, starts the
 * index job: mountrp mounts each recovery point, its files are indexed and it is unmounted.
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
	public void filesOfABackedUpDestinationAreIndexedFoundAndPaged() throws Exception {
		BackupLocationInfo location = RecoveryPoints.destination();
		assertEquals(0, service.addBackupLocation(location));
		BackupScript script = JobFixture.script("indexed", location, NODE);
		script.setScheduleType(3);
		assertEquals(0, service.submitBackupJob(script));
		String uuid = service.getBackupJobScriptByNodeName(NODE).getUuid();
		// The licence service answers only when this test lets it: while the job runs, the test
		// reports its successful end.
		Lock licence = TestServer.licenceLock();
		licence.lock();
		try {
			service.runJob(uuid, 1);
			waitFor(() -> Arrays.stream(service.getRunningJobStatusList()).anyMatch(job -> uuid.equals(job.getUuid())), 30);
			assertEquals("0", TestServer.servlet("ReceiveJobStatus?jobUUID=" + uuid + "&sessionLocation=" + location.getBackupDestLocation()
					+ "&targetName=" + NODE + "&jobStatus=1&jobID=1&jobType=1"));
		} finally {
			licence.unlock();
		}

		// The encrypted point does not mount with the indexer's password, so it stays unindexed.
		waitFor(() -> service.getSearchVolList(NODE).stream().filter(VolInfo::isIndexed).count() == 1, 60);
		ARCserveSearchResult first = service.getSearchResult("S", "/", NODE, 1, 1, true);
		assertEquals(2, first.getTotalCount());
		FileInfoDetail hosts = first.getResult().get(0);
		assertEquals("hosts", hosts.getName());
		assertEquals("/etc", hosts.getPath());
		assertEquals("of the plain recovery point", RecoveryPoints.FIRST_TIME * 1000, hosts.getRecoveryPointTime());
		assertEquals("notes.txt", service.getNextPage(1).getResult().get(0).getName());
		assertEquals(0, service.getSearchResult("hosts", "/home", NODE, 1, 1, true).getTotalCount());
		assertNull("no pages left of the earlier search", service.getNextPage(1));
	}
}
