/*
 * Drives backup jobs and plans through a signed-in client. Covered are saving with a schedule,
 * lookup by node, uuid, job name and template, adding and removing nodes, pausing and resuming
 * plans, and export and import of job definitions. Each node gets its own job, while one template
 * from getJobScriptList serves every node of a job name. The helpers read the job queue through
 * getJobStatusPagingList, which gives one execute time per node's job. The location added before
 * the tests serves every test but the first, which adds and deletes its own.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.JobFixture.location;
import static com.ca.arcserve.linuximaging.webservice.JobFixture.node;
import static com.ca.arcserve.linuximaging.webservice.JobFixture.plan;
import static com.ca.arcserve.linuximaging.webservice.JobFixture.script;
import static com.ca.arcserve.linuximaging.webservice.JobFixture.tomorrow;
import static com.ca.arcserve.linuximaging.webservice.TestServer.assertFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.filter.JobStatusFilter;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Backup jobs and plans over SOAP (job group: backup plans and job definitions). */
public class BackupPlanJobTest {
	private static ILinuximagingService service;
	private static BackupLocationInfo location;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
		assertEquals(0, service.addBackupLocation(location(4, Files.createTempDirectory("plans").toString())));
		// Entry 0 is taken as the location just added, which holds only if none existed before.
		location = service.getAllBackupLocation().get(0);
	}

	private static JobScript template(String jobName) {
		// Linear search by job name, returning null on no match; the deletion checks rely on that
		// null.
		for (JobScript template : service.getJobScriptList()) {
			if (jobName.equals(template.getJobName())) {
				return template;
			}
		}
		return null;
	}

	private static List<Boolean> scheduled(String jobName) {
		List<Boolean> scheduled = new ArrayList<Boolean>();
		for (long next : nextRuns(jobName)) {
			// A job counts as scheduled only when its execute time, in seconds, lies after now; a
			// paused job showing 0 counts as not scheduled.
			scheduled.add(next > System.currentTimeMillis() / 1000);
		}
		return scheduled;
	}

	/** Next run (s) of each queued job of the name; 0 when none is scheduled. */
	private static List<Long> nextRuns(String jobName) {
		PagingConfig page = new PagingConfig();
		// Fifty rows, far more jobs than any test queues.
		page.setCount(50);
		JobStatusFilter filter = new JobStatusFilter();
		filter.setJobName(jobName);
		List<Long> runs = new ArrayList<Long>();
		PagingResult<JobStatus> result = service.getJobStatusPagingList(page, filter);
		// A null result is read as no queued jobs.
		if (result != null) {
			for (JobStatus status : result.getData()) {
				runs.add(status.getExecuteTime());
			}
		}
		return runs;
	}

	@Test
	public void backupJobIsSavedScheduledFoundAndDeleted() throws Exception {
		String path = Files.createTempDirectory("nightly").toString();
		assertEquals(0, service.addBackupLocation(location(4, path)));
		// Found by path, since the location from startServer is also in the list.
		BackupLocationInfo location = service.getAllBackupLocation().stream()
				.filter(stored -> path.equals(stored.getBackupDestLocation())).findAny().get();
		BackupScript script = script("nightly", location, "NodeA");
		script.setScheduleType(2);
		script.setStartTime(tomorrow());
		assertEquals(0, service.submitBackupJob(script));

		// Saved as NodeA but found as nodea, so node lookup is expected to ignore case.
		BackupConfiguration job = service.getBackupJobScriptByNodeName("nodea");
		assertEquals("nightly", job.getJobName());
		assertEquals("\n", job.getTargetServerPwd());
		assertEquals(location.getBackupDestLocation(), job.getBackupLocationInfo().getBackupDestLocation());
		assertEquals(job.getUuid(), service.getBackupJobScriptByUUID(job.getUuid()).getUuid());
		assertEquals(job.getTemplateID(), service.getBackupJobScriptByJobName("nightly").getTemplateID());
		assertEquals(job.getTemplateID(), template("nightly").getTemplateID());
		// Type 2 with tomorrow's start puts the next run 24*60 minutes ahead, within one minute.
		// For example, now at minute 1000 expects about 2440.
		assertEquals(System.currentTimeMillis() / 60000 + 24 * 60, nextRuns("nightly").get(0) / 60, 1);
		// A location used by a job cannot be deleted.
		assertFault(FlashServiceErrorCode.Backup_Location_Management_Used_By_JOB,
				() -> service.deleteBackupLocation(location.getUuid()));
		// nodea already belongs to "nightly", so a second job for it is refused.
		assertFault(FlashServiceErrorCode.Common_Error_ProtectedTarget,
				() -> service.submitBackupJob(script("other", location, "nodea")));

		assertEquals(0, service.addTargetMachine(node("nodeb")));
		// Adding NodeB to the template gives the job name a second queued job, one per node.
		assertEquals(0, service.addBackupTargetIntoJobScript(Arrays.asList(node("NodeB")), template("nightly")));
		assertEquals(2, nextRuns("nightly").size());
		// Deleting one node's job leaves the other; deleteJobByJobName then removes it and the
		// template.
		assertEquals(0, service.deleteJob(job.getUuid(), false));
		assertNull(service.getBackupJobScriptByNodeName("nodea"));
		assertEquals(1, nextRuns("nightly").size());
		assertEquals(0, service.deleteJobByJobName("nightly"));
		assertNull(template("nightly"));
		assertEquals(0, service.deleteBackupLocation(location.getUuid()));
	}

	@Test
	public void planIsSavedPausedResumedChangedAndDeleted() throws Exception {
		// plan(7, ...) yields plan id 7 named "plan 7", with one job for each node given.
		BackupScript plan = plan(7, location, "nodec", "noded");
		assertEquals(0, service.savePlan(plan));
		assertEquals(Arrays.asList(true, true), scheduled("plan 7"));
		// The plan is found by id, or by template id when the id is 0. false pauses all its jobs
		// and true resumes them.
		assertEquals(0, service.enablePlan(7, null, false));
		assertEquals(Arrays.asList(false, false), scheduled("plan 7"));
		assertEquals(0, service.enablePlan(0, plan.getTemplateID(), true));
		assertEquals(Arrays.asList(true, true), scheduled("plan 7"));
		// An unknown plan id gives -1.
		assertEquals(-1, service.enablePlan(99, null, true));

		assertEquals(0, service.addSourceNodesToBackupPlan(Arrays.asList(node("NodeE")), plan));
		assertEquals(7, service.getBackupJobScriptByNodeName("nodee").getId());
		// A node saved into another plan leaves this one.
		assertEquals(0, service.savePlan(plan(8, location, "noded")));
		assertEquals(8, service.getBackupJobScriptByNodeName("noded").getId());
		// With noded moved to plan 8 and nodee removed, only nodec keeps a job in plan 7.
		assertEquals(0, service.deleteJobForNodes(7, new String[] { "nodee" }));
		assertNull(service.getBackupJobScriptByNodeName("nodee"));
		assertEquals(Arrays.asList(true), scheduled("plan 7"));

		// Deleting each plan removes its jobs and its template.
		assertEquals(0, service.deletePlan(7));
		assertEquals(0, service.deletePlan(8));
		assertNull(service.getBackupJobScriptByNodeName("nodec"));
		assertNull(template("plan 7"));
		assertNull(template("plan 8"));
	}

	@Test
	public void exportedJobComesBackByImportAndRuns() throws Exception {
		assertEquals(0, service.submitBackupJob(script("exported", location, "nodef")));
		String file = Files.createTempDirectory("export") + "/jobs.xml";
		// A list naming an unknown job still reports result 0.
		assertEquals(0, service.exportJobs(new String[] { "exported", "unknown" }, file).getResult());
		// An existing export file is refused, not overwritten.
		assertFault(FlashServiceErrorCode.Common_Error_File_Exist, () -> service.exportJobs(new String[] { "exported" }, file));
		assertEquals(0, service.deleteJobByJobName("exported"));

		assertEquals(0, service.importJobs(file).getResult());
		// Importing the same file again returns -2.
		assertEquals(-2, service.importJobs(file).getResult());
		// A job for nodef is made again from the imported template before it is run.
		assertEquals(0, service.addBackupTargetIntoJobScript(Arrays.asList(node("nodef")), template("exported")));
		// the imported job keeps its local destination by path only
		String uuid = service.getBackupJobScriptByNodeName("nodef").getUuid();
		assertEquals(0, service.runJob(uuid, 1));
		// its program ends (refused by the licence) before another test writes to the database
		TestServer.waitFor(() -> CommonService.getInstance().getJobFromCache(uuid) == null, 30);
	}
}
