/*
 * Checks that an ended job shows up in the job history, the activity log and the dashboard summary
 * until its history is deleted, and that the purge job drops history and log rows past the kept
 * age. Both tests read through the history and log helpers, which build a ten-row page with a
 * filter and call the SOAP service. An empty result comes back as null, so absence is asserted
 * with assertNull. The purge test writes rows straight into the SQLite tables and runs the
 * scheduler job directly instead of waiting for its trigger.
 */
package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.JobSummary;
import com.ca.arcserve.linuximaging.webservice.data.filter.JobSummaryFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobPagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobPagingResult;
import com.ca.arcserve.linuximaging.webservice.data.log.ActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.log.LogFilter;
import com.ca.arcserve.linuximaging.webservice.data.log.LogPagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.log.LogPagingResult;
import com.ca.arcserve.linuximaging.webservice.data.log.Severity;
import com.ca.arcserve.linuximaging.webservice.scheduler.PurgeDBJob;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job history and activity log over SOAP (job group: job history and activity log). */
public class JobHistoryJobTest {
	/**
	 * Seconds in a day, 86400; the purge test takes its timestamps in seconds, from milliseconds
	 * divided by 1000.
	 */
	private static final long DAY = 24 * 3600;

	private static ILinuximagingService service;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
		// a server that has run 100 jobs before
		Files.write(new File(TestServer.home(), "data/.jobid").toPath(), "100".getBytes());
	}

	/**
	 * Filters history by name, job type and result and asks for the first ten rows; calls with 0,
	 * 0 find the same job that the call with 1, 3 finds.
	 */
	private static JobPagingResult history(String jobName, int jobType, int jobResult) {
		JobFilter filter = new JobFilter();
		filter.setJobName(jobName);
		filter.setJobType(jobType);
		filter.setJobResult(jobResult);
		JobPagingConfig page = new JobPagingConfig();
		page.setCount(10);
		return service.getJobHistoryList(page, filter);
	}

	private static LogPagingResult log(long jobId, Severity severity) {
		LogFilter filter = new LogFilter();
		// The log filter takes an int job id, so the long id from JobStatus is narrowed.
		filter.setJobId((int) jobId);
		filter.setSeverity(severity);
		LogPagingConfig page = new LogPagingConfig();
		page.setCount(10);
		return service.getLogList(page, filter);
	}

	@Test
	public void endedJobIsInTheHistoryAndTheLogUntilDeleted() throws Exception {
		String uuid = JobFixture.savePlan(service, "history job", "localhost");
		service.runJob(uuid, 1);
		// the job program ends refused by the licence check and reports its end to ReceiveJobStatus, which handles it
		TestServer.waitFor(() -> history("history job", 0, 0) != null && CommonService.getInstance().getJobFromCache(uuid) == null, 30);
		JobStatus ended = history("history job", 1, 3).getData().get(0);
		assertEquals(uuid, ended.getUuid());
		// No history row matches type 2, so the job is filed under type 1 only.
		assertNull(history("history job", 2, 0));

		assertEquals(1, log(ended.getJobID(), Severity.ErrorAndWarning).getTotalCount());
		assertEquals(2, log(ended.getJobID(), Severity.Error).getData().get(0).getType());
		// All severities together hold more entries than the single error-or-warning entry counted
		// above.
		assertTrue(log(ended.getJobID(), Severity.All).getTotalCount() > 1);
		JobSummaryFilter lastWeek = new JobSummaryFilter();
		lastWeek.setTimeRange(1);
		JobSummary summary = service.getJobSummaryInformation(lastWeek);
		// The summary for range 1 counts just this one job, and counts it as a failure.
		assertEquals(1, summary.getTotalJobs());
		assertEquals(1, summary.getFailure());

		// deleteJobHistory returns 0 here, and it also takes the job's log entries, as the null
		// log result below shows.
		assertEquals(0, service.deleteJobHistory(new long[] { ended.getJobID() }));
		assertNull(history("history job", 0, 0));
		assertNull(log(ended.getJobID(), Severity.All));
	}

	@Test
	public void purgeDropsWhatIsOlderThanTheKeptDays() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// Job 5 is 91 days old and job 6 is 89 days old, so the kept age lies between them; the
		// same two ages go on their log rows.
		TestServer.sqlite("JobHistory", "insert into JobHistory (JobID, JobName, JobType, Status, ExecuteTime) values"
				+ " (5, 'old', 1, 1, ?), (6, 'recent', 1, 1, ?)", now - 91 * DAY, now - 89 * DAY);
		// JobID 0 holds server-level entries, and the 91-day one of these must go as well.
		TestServer.sqlite("ActivityLog", "insert into ActivityLog (JobID, Type, Time, Message) values (5, 1, ?, 'old job'),"
				+ " (6, 1, ?, 'recent job'), (0, 1, ?, 'old server')", now - 91 * DAY, now - 89 * DAY, now - 91 * DAY);
		// Runs the purge job in this thread, passing no Quartz context.
		new PurgeDBJob().execute(null);
		// an instant VM's status row is no history entry
		TestServer.sqlite("JobHistory", "insert into JobHistory (JobID, JobName, JobType, Status, ExecuteTime) values (7, 'recent', 60, 1, ?)", now);

		assertNull(history("old", 0, 0));
		// Only job 6 is counted; the type-60 row of the same name, added after the purge, is not
		// listed.
		assertEquals(1, history("recent", 0, 0).getTotalCount());
		assertNull(log(5, Severity.All));
		assertEquals(1, log(6, Severity.All).getTotalCount());
		String serverLog = "";
		// Collects the messages of the server-level log so the assertions can print them on
		// failure.
		for (ActivityLog entry : log(0, Severity.All).getData()) {
			serverLog += entry.getMessage() + "\n";
		}
		assertFalse(serverLog, serverLog.contains("old server"));
		// The purge itself leaves a server-level entry reporting what was purged.
		assertTrue(serverLog, serverLog.contains("were purged"));
	}
}
