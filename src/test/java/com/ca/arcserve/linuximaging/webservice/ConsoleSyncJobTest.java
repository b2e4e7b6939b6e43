/*
 * Tests how this server synchronises its job history, activity log and running-job monitors to a
 * managing console that EdgeService4LinuxD2DImpl serves in the same JVM. Setup starts the server
 * with its own accounts as the login, publishes the console on a free port, registers the console
 * as this server's manager and writes one job-history record for HISTORY_NODE. The resync test
 * pushes that data to the console. The record test first waits until any running sync has
 * finished, then reads the same records back over the service, so both tests depend on the history
 * written in setup.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.edge.EdgeService4LinuxD2DImpl;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobHistory;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncRequest;
import com.ca.arcserve.linuximaging.webservice.service.SynchronizeService;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This server managed by the management console (job group: sync to the console). The console is
 * the stand-in EdgeService4LinuxD2DImpl, published in this JVM.
 */
public class ConsoleSyncJobTest {
	private static final String CONSOLE = "console-uuid";
	private static final String HISTORY_NODE = "node-s";
	/**
	 * Receives what this server pushes; the tests read its lists of histories, logs and monitors.
	 */
	private static EdgeService4LinuxD2DImpl console;
	private static ILinuximagingService service;

	@BeforeClass
	public static void startServerAndConsole() throws Exception {
		JobFixture.startWithLogin();
		service = TestServer.signedIn();
		console = new EdgeService4LinuxD2DImpl(CONSOLE, "consoleadmin", "console-pw");
		String wsdl = console.publish(TestServer.freePort()).replace("EdgeService4LinuxD2DImpl", "EdgeServiceImpl");
		// the console reads the job information that this server sends (sync method 0)
		service.registerD2DServer(JobFixture.registration(CONSOLE, "127.0.0.1", wsdl, 1, 0));
		// a job program records the end of a job
		long now = System.currentTimeMillis() / 1000;
		// addJobHistory returns 0 on success; the job ran for the last 60 seconds, from now-60 to
		// now, counted in seconds since the epoch.
		assertEquals(0, ServiceUtils.addJobHistory(HISTORY_NODE, "a backup", UUID.randomUUID().toString(), 7, 1, now - 60, now, 1));
	}

	@AfterClass
	public static void stopConsole() {
		console.stop();
	}

	@Test
	public void theConsoleGetsTheLogAndHistoryOnAResync() throws Exception {
		assertEquals("only the managing console may ask", 999, service.resyncD2DServer2Edge("another-console"));
		int started = TestServer.client().resyncD2DServer2Edge(CONSOLE);
		assertTrue("started, or a sync is already running", started == 0 || started == 11);
		// The push is asynchronous, so the test polls for up to 20 until the console holds a
		// history whose first entry targets HISTORY_NODE.
		assertEquals(HISTORY_NODE, waitFor(() -> console.getJobHistories().isEmpty() ? null : console.getJobHistories().get(0).getTargetHost(), 20));
		// The same resync also delivers the activity log.
		assertFalse(console.getActivityLogs().isEmpty());
	}

	@Test
	public void theConsoleReadsTheLogAndHistoryFromARecord() throws Exception {
		// a resync that the other case started moves the same record until its run ends
		waitFor(() -> !SynchronizeService.getInstance().isAlive(), 20);
		SyncRequest request = new SyncRequest();
		request.setConsoleUUID(CONSOLE);
		List<SyncJobHistory> history = service.getSyncJobHistoryList(request);
		// The record written in setup is the newest, so it is the last in the list.
		assertEquals(HISTORY_NODE, history.get(history.size() - 1).getTargetHost());
		// Starting at the last record's id returns only later records, of which there are none, so
		// the start id is exclusive.
		request.setStartRecordId(history.get(history.size() - 1).getRecordID());
		assertTrue("nothing after the last record", service.getSyncJobHistoryList(request).isEmpty());
		request.setStartRecordId(0);
		assertEquals("the console may read again from the start", history.size(), service.getSyncJobHistoryList(request).size());
		assertFalse(service.getSyncActivityLogList(request).isEmpty());

		// Records are read per console: another console's UUID gets nothing back.
		request.setConsoleUUID("another-console");
		assertTrue(service.getSyncActivityLogList(request).isEmpty());
		assertTrue(service.getSyncJobHistoryList(request).isEmpty());
	}

	@Test
	public void theConsoleWatchesARunningJob() throws Exception {
		// a job program's record of itself while it runs (the registry the native layer reads)
		String uuid = UUID.randomUUID().toString();
		// The record lists the job's properties one per line, including id 4242 and target node
		// node-w; the process stays alive until endJob.
		Process job = TestServer.runningJob(uuid, null, "jobID=4242\njobType=1\njobName=watched\ntargetServer=node-w\nstatus=0\n");
		try {
			// The monitor is looked up by job uuid and reports the record's targetServer as its
			// node name.
			assertEquals("node-w", service.getSyncJobMonitor(uuid).getNodeName());
			// The monitor reaches the console asynchronously, so the test polls the console's
			// monitors by job uuid for up to 20.
			SyncJobMonitor reported = waitFor(() -> console.getJobMonitors().stream().filter(m -> uuid.equals(m.getJobUUID()))
					.findFirst().orElse(null), 20);
			assertEquals(4242, reported.getJobID());
		} finally {
			// Called in finally so that the job process ends even when an assertion fails.
			TestServer.endJob(job, uuid);
		}
		// Once the job has ended, no monitor remains for its uuid.
		assertNull(service.getSyncJobMonitor(uuid));
	}
}
