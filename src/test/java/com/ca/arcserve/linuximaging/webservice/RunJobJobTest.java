/*
 * Starts backup jobs through each run and cancel operation of the service, then checks how they
 * end in the job history and the activity log. save submits a hand-run job for the given nodes and
 * returns their uuids. ended polls the history until the expected count of runs is there and none
 * of them is still in CommonService's job cache, so a later run starts only after the earlier ones
 * are fully handled. Tests that must see a job running hold TestServer's licence lock, which keeps
 * the job waiting until the lock is released. All tests share one server and the first backup
 * location it lists.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.TestServer.assertFault;
import static com.ca.arcserve.linuximaging.webservice.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;
import com.ca.arcserve.linuximaging.webservice.data.JobParameter;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobPagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobPagingResult;
import com.ca.arcserve.linuximaging.webservice.data.log.ActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.log.LogFilter;
import com.ca.arcserve.linuximaging.webservice.data.log.LogPagingConfig;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.xml.bind.JAXB;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Running and cancelling jobs over SOAP (job group: run and cancel jobs). Every backup started here
 * is refused by the licence check, as it must be on this machine: that refused end is the result.
 */
public class RunJobJobTest {
	private static ILinuximagingService service;
	private static BackupLocationInfo location;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
		assertEquals(0, service.addBackupLocation(JobFixture.location(4, Files.createTempDirectory("runs").toString())));
		// Every save in this class targets the first location the server lists after this add.
		location = service.getAllBackupLocation().get(0);
	}

	/** Saves a job run by hand and returns the job uuid of each node. */
	private static List<String> save(String jobName, String... nodes) {
		BackupScript script = JobFixture.script(jobName, location, nodes);
		script.setScheduleType(3);
		assertEquals(0, service.submitBackupJob(script));
		List<String> uuids = new ArrayList<String>();
		// Reads each node's uuid back by node name; node names differ across tests, so each lookup
		// finds the job just saved.
		for (String node : nodes) {
			uuids.add(service.getBackupJobScriptByNodeName(node).getUuid());
		}
		return uuids;
	}

	/** Waits for the count-th ended run of the job (the end was reported and handled), newest first. */
	private static List<JobStatus> ended(String jobName, int count) throws Exception {
		JobFilter filter = new JobFilter();
		filter.setJobName(jobName);
		JobPagingConfig page = new JobPagingConfig();
		page.setCount(50);
		// Returning null keeps waitFor polling. A result is taken only when at least count runs
		// are listed and none is still cached. The assert that follows then demands exactly count,
		// so an extra run fails the test.
		JobPagingResult history = waitFor(() -> {
			JobPagingResult found = service.getJobHistoryList(page, filter);
			return found != null && found.getTotalCount() >= count && !running(found.getData()) ? found : null;
		}, 30);
		assertEquals(count, history.getTotalCount());
		return history.getData();
	}

	private static boolean running(List<JobStatus> ended) {
		for (JobStatus job : ended) {
			// The cache is read directly because the server runs in this same JVM.
			if (CommonService.getInstance().getJobFromCache(job.getUuid()) != null) {
				return true;
			}
		}
		return false;
	}

	private static boolean logged(String jobName, String text) {
		LogFilter filter = new LogFilter();
		filter.setJobName(jobName);
		LogPagingConfig page = new LogPagingConfig();
		page.setCount(50);
		for (ActivityLog entry : service.getLogList(page, filter).getData()) {
			// Only the first 50 log entries of the job are searched.
			if (entry.getMessage().contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void backupNowEndsRefusedByTheLicence() throws Exception {
		String uuid = save("now", "localhost").get(0);
		// Job type 1 starts the saved job. It ends with status 3, logs the licence failure, and no
		// longer appears among the running jobs.
		assertEquals(0, service.runJob(uuid, 1));
		JobStatus end = ended("now", 1).get(0);
		assertEquals(uuid, end.getUuid());
		assertEquals(3, end.getStatus());
		assertTrue(logged("now", "license check failed"));
		for (JobStatus job : service.getRunningJobStatusList()) {
			assertTrue(!uuid.equals(job.getUuid()));
		}
	}

	@Test
	public void jobsAreRunByNameNodePlanAndParameter() throws Exception {
		BackupScript plan = JobFixture.plan(3, location, "node1", "node2");
		plan.setScheduleType(3);
		assertEquals(0, service.savePlan(plan));
		String node1 = service.getBackupJobScriptByNodeName("node1").getUuid();
		// Running plan 3 by name runs node1 and node2, giving two runs. node1 then runs by job and
		// node name (3), node2 by plan id (4), and node1 by parameter (5), so node1's uuid appears
		// in three of the five runs.
		assertEquals(0, service.runJobByName("plan 3", 1));
		ended("plan 3", 2);
		assertEquals(0, service.runJobByJobnameAndNodename("plan 3", "node1", 1));
		ended("plan 3", 3);
		assertEquals(0, service.runJobByPlanIdAndNodename(3, "node2", 1));
		ended("plan 3", 4);
		JobParameter parameter = new JobParameter();
		parameter.setUuid(node1);
		parameter.setJobType(1);
		assertEquals(0, service.runJobWithParameter(parameter));
		int runs = 0;
		for (JobStatus end : ended("plan 3", 5)) {
			runs += end.getUuid().equals(node1) ? 1 : 0;
		}
		assertEquals(3, runs);
		// node3 belongs to no plan.
		assertFault(FlashServiceErrorCode.Common_Error_No_Plan_For_Node, () -> service.runJobByPlanIdAndNodename(3, "node3", 1));
	}

	@Test
	public void runningJobIsNotStartedTwiceAndIsCancelled() throws Exception {
		String uuid = save("held", "node4").get(0);
		// The licence service answers only when this test lets it, so the job waits for it while running.
		Lock licence = TestServer.licenceLock();
		licence.lock();
		try {
			service.runJob(uuid, 1);
			awaitRunning(uuid);
			// A second start of the same job is refused while the first is held waiting on the
			// licence.
			assertFault(FlashServiceErrorCode.Common_JobIsRunning, () -> service.runJob(uuid, 1));
			assertEquals(0, service.cancelJobByJobName("held"));
			// A cancel by job name ends the run with status 2.
			assertEquals(2, ended("held", 1).get(0).getStatus());

			service.runJob(uuid, 1);
			awaitRunning(uuid);
			// Cancelling for the recovery point server with the data-store-deleted reason ends the
			// run with status 2 and logs "was deleted".
			assertEquals(0, service.cancelJobForRps(uuid, CommonService.RPS_CANCEL_JOB_REASON_DS_DELETED));
			JobStatus end = ended("held", 2).get(0);
			assertEquals(2, end.getStatus());
			assertTrue(logged("held", "was deleted"));
		} finally {
			// Unlocked in finally, so a failed assertion does not leave later jobs waiting on the
			// licence.
			licence.unlock();
		}
		// With no run in progress, cancelJob answers nonzero.
		assertTrue(service.cancelJob(uuid) != 0);
	}

	private static void awaitRunning(String uuid) throws Exception {
		// Polls, with a limit of 30, until the uuid appears among the running jobs.
		waitFor(() -> Arrays.stream(service.getRunningJobStatusList()).anyMatch(job -> uuid.equals(job.getUuid())), 30);
	}

	@Test
	public void recoveryPointServerRunsJobsOrTellsWhyNot() throws Exception {
		LinuxBaseJobArg arg = new LinuxBaseJobArg();
		arg.setJobuuid(save("from rps", "node5").get(0));
		arg.setJobType(1);
		// The argument reaches runJobForRps as JAXB XML. With the purge-running error code, the
		// service only logs the reason and the history stays null. With error code 0, the same job
		// runs and ends with status 3.
		arg.setErrorCode(ServiceUtils.FAILED_TO_RUN_JOB_ON_RPS_ERROR_CODE_PURGE_JOB_RUNNING);
		StringWriter xml = new StringWriter();
		JAXB.marshal(arg, xml);
		assertEquals(0, service.runJobForRps(xml.toString()));
		assertTrue(logged("from rps", "a purge job is running"));
		JobFilter filter = new JobFilter();
		filter.setJobName("from rps");
		assertNull(service.getJobHistoryList(new JobPagingConfig(), filter));

		arg.setErrorCode(0);
		xml = new StringWriter();
		JAXB.marshal(arg, xml);
		assertEquals(0, service.runJobForRps(xml.toString()));
		assertEquals(3, ended("from rps", 1).get(0).getStatus());
	}
}
