/*
 * Checks the job monitor views against a job program played by a process that TestServer starts:
 * it holds the job's lock file, keeps a record of key=value fields and has its queue row set
 * running. A saved plan must appear once in the status lists, with the progress and job id read
 * from that record, and the paged queue must match on name, status and last result. When the
 * process dies, one round of ServerMonitor must drop the job from the running list and file it in
 * history. Each test's process and uuid are kept in fields so the @After method can end the
 * process even when an assertion fails.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.JobFixture.savePlan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.filter.JobStatusFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobPagingConfig;
import com.ca.arcserve.linuximaging.webservice.servlet.ServerMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The job monitor over SOAP (job group: job monitor), with the running-job registry of the native stand-in. */
public class JobMonitorJobTest {
	private static ILinuximagingService service;
	private Process program;
	private String uuid;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
	}

	@After
	public void stopProgram() throws Exception {
		if (program != null) {
			TestServer.endJob(program, uuid);
		}
	}

	/** What a job program does while it runs: lock <uuid>.lck, keep its record, mark its queue row running. */
	private void startProgram(String uuid, String fields) throws Exception {
		this.uuid = uuid;
		// The lock file is jobqueue/<uuid>.lck under the server home; the fields text is the
		// record the service reads progress, job id and target from.
		program = TestServer.runningJob(uuid, new File(TestServer.home(), "jobqueue/" + uuid + ".lck"), fields);
		// Exactly one queue row must change, so the plan must already be saved under this uuid.
		assertEquals(1, TestServer.sqlite("ARCserveLinuxD2D", "update JobQueue set JobStatus=5 where UUID=?", uuid));
	}

	/**
	 * Keeps the entries of this plan only, since jobs from other tests share the server.
	 */
	private static List<JobStatus> withUuid(JobStatus[] list, String uuid) {
		List<JobStatus> found = new ArrayList<JobStatus>();
		for (JobStatus status : list) {
			if (uuid.equals(status.getUuid())) {
				found.add(status);
			}
		}
		return found;
	}

	/** The queued jobs of the name; a status or result of null is left out of the filter. */
	private static PagingResult<JobStatus> queue(String jobName, Integer status, Integer lastResult) {
		PagingConfig page = new PagingConfig();
		page.setCount(10);
		JobStatusFilter filter = new JobStatusFilter();
		filter.setJobName(jobName);
		if (status != null) {
			filter.setStatus(status);
		}
		if (lastResult != null) {
			filter.setLastResult(lastResult);
		}
		return service.getJobStatusPagingList(page, filter);
	}

	@Test
	public void runningJobIsShownOnceWithTheProgressItsProgramReports() throws Exception {
		String uuid = savePlan(service, "monitored", "localhost");
		// Before any program runs, the saved plan is already listed once.
		assertEquals(1, withUuid(service.getJobStatusList(), uuid).size());
		startProgram(uuid, "jobID=7\njobType=1\njobName=monitored\ntargetServer=localhost\nprogress=40\n");

		List<JobStatus> running = withUuid(service.getRunningJobStatusList(), uuid);
		assertEquals(40, running.get(0).getProgress());
		assertFalse(running.get(0).isBackupToRps());
		List<JobStatus> all = withUuid(service.getJobStatusList(), uuid);
		assertEquals(1, all.size());
		// Still one entry after the start, now carrying jobID 7 from the program's record rather
		// than appearing as a second row.
		assertEquals(7, all.get(0).getJobID());

		assertEquals(1, queue("monitored", null, null).getTotalCount());
		// Status 1 with last result -1 matches the running job; the 40 and localhost checked below
		// come from its record.
		PagingResult<JobStatus> paged = queue(null, 1, -1);
		assertEquals(1, paged.getTotalCount());
		assertEquals(40, paged.getData().get(0).getProgress());
		assertEquals("localhost", paged.getData().get(0).getTargetServer());
		assertTrue(paged.getData().get(0).getBackupLocationInfo().getBackupDestLocation().startsWith("/"));

		D2DTime now = service.getCurrentD2DTime();
		// Calendar.MONTH counts from 0, so the service's month must count from 0 too for this to
		// match.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), now.getYear());
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), now.getMonth());
	}

	@Test
	public void crashedJobIsClearedByTheServerMonitorAndEndsFailed() throws Exception {
		String uuid = savePlan(service, "crashing", "127.0.0.1");
		startProgram(uuid, "jobID=8\njobType=1\njobName=crashing\ntargetServer=127.0.0.1\n");
		// Killing the process leaves its registry entry behind, so the job is still reported
		// running.
		program.destroyForcibly().waitFor();
		assertEquals(1, withUuid(service.getRunningJobStatusList(), uuid).size());

		// ServerMonitor loops, so it runs on its own thread and is stopped after its first pass.
		Thread monitor = new Thread(new ServerMonitor());
		monitor.start();
		while (monitor.getState() != Thread.State.TIMED_WAITING) { // one round, then it sleeps
			Thread.sleep(10);
		}
		monitor.interrupt();
		// join waits until the thread has stopped, so the checks below see the finished round.
		monitor.join();
		assertTrue(withUuid(service.getRunningJobStatusList(), uuid).isEmpty());
		JobFilter filter = new JobFilter();
		filter.setJobName("crashing");
		JobPagingConfig page = new JobPagingConfig();
		page.setCount(10);
		// The newest history row of the crashed job has status 3.
		assertEquals(3, service.getJobHistoryList(page, filter).getData().get(0).getStatus());
		assertEquals(1, queue("crashing", null, null).getTotalCount());
		// The queue row stays, now with last result 3, the same value the history shows.
		assertEquals(1, queue("crashing", -1, 3).getTotalCount());
	}
}
