package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;
import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.filter.JobStatusFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobPagingConfig;
import com.ca.arcserve.linuximaging.webservice.servlet.ServerMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The job monitor over SOAP (job group: job monitor), with the running-job registry of the native stand-in. */
public class JobMonitorJobTest {
	// What a job program does while it runs: lock <uuid>.lck, keep its record, mark its queue row running.
	private static final String JOB_PROGRAM = "use Fcntl; my ($lck, $rec, $fields) = @ARGV;"
			+ " open(my $l, '>>', $lck) or die; my $fl = pack('s s x4 q q l x4', F_WRLCK, 0, 0, 0, 0);"
			+ " fcntl($l, F_SETLK, $fl) or die $!; open(my $r, '>', $rec) or die; print $r \"pid=$$\\n$fields\"; close $r;"
			+ " $| = 1; print \"ready\\n\"; sleep 60;";

	private static File home;
	private static ILinuximagingService service;
	private Process program;
	private File record;

	@BeforeClass
	public static void startServer() throws Exception {
		home = TestServer.start();
		service = TestServer.signedIn();
	}

	@After
	public void stopProgram() {
		if (program != null) {
			program.destroy();
		}
		if (record != null) {
			record.delete();
		}
	}

	/** Adds a node and a backup plan for it to a folder on the node itself; returns the job's uuid. */
	static String savePlan(ILinuximagingService service, String jobName, String nodeName) throws Exception {
		BackupTarget node = new BackupTarget();
		node.setName(nodeName);
		node.setUser("root");
		node.setPassword("secret");
		service.addTargetMachine(node);
		BackupLocationInfo location = new BackupLocationInfo();
		location.setType(3);
		location.setBackupDestLocation(Files.createTempDirectory("destination").toString());
		BackupScript script = new BackupScript();
		script.setJobName(jobName);
		script.setBackupLocationInfo(location);
		script.setSettings(Arrays.asList(node));
		assertEquals(0, service.submitBackupJob(script));
		for (JobStatus status : service.getJobStatusList()) {
			if (jobName.equals(status.getJobName())) {
				return status.getUuid();
			}
		}
		throw new AssertionError("the saved job is not listed");
	}

	private void startProgram(String uuid, String fields) throws Exception {
		record = new File("/dev/shm/ARCD2D" + uuid);
		program = new ProcessBuilder("perl", "-e", JOB_PROGRAM, new File(home, "jobqueue/" + uuid + ".lck").getPath(),
				record.getPath(), fields).start();
		assertEquals("ready", new BufferedReader(new InputStreamReader(program.getInputStream())).readLine());
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(home, "data/ARCserveLinuxD2D.db"))) {
			assertEquals(1, db.createStatement().executeUpdate("update JobQueue set JobStatus=5 where UUID='" + uuid + "'"));
		}
	}

	private static List<JobStatus> withUuid(JobStatus[] list, String uuid) {
		List<JobStatus> found = new ArrayList<JobStatus>();
		for (JobStatus status : list) {
			if (uuid.equals(status.getUuid())) {
				found.add(status);
			}
		}
		return found;
	}

	private static PagingResult<JobStatus> queue(String jobName, int status, int lastResult) {
		PagingConfig page = new PagingConfig();
		page.setCount(10);
		JobStatusFilter filter = new JobStatusFilter();
		filter.setJobName(jobName);
		filter.setStatus(status);
		filter.setLastResult(lastResult);
		return service.getJobStatusPagingList(page, filter);
	}

	@Test
	public void runningJobIsShownOnceWithTheProgressItsProgramReports() throws Exception {
		String uuid = savePlan(service, "monitored", "localhost");
		assertEquals(1, withUuid(service.getJobStatusList(), uuid).size());
		startProgram(uuid, "jobID=7\njobType=1\njobName=monitored\ntargetServer=localhost\nprogress=40\n");

		List<JobStatus> running = withUuid(service.getRunningJobStatusList(), uuid);
		assertEquals(40, running.get(0).getProgress());
		assertFalse(running.get(0).isBackupToRps());
		List<JobStatus> all = withUuid(service.getJobStatusList(), uuid);
		assertEquals(1, all.size());
		assertEquals(7, all.get(0).getJobID());

		PagingResult<JobStatus> paged = queue(null, 1, -1);
		assertEquals(1, paged.getTotalCount());
		assertEquals(40, paged.getData().get(0).getProgress());
		assertEquals("localhost", paged.getData().get(0).getTargetServer());
		assertTrue(paged.getData().get(0).getBackupLocationInfo().getBackupDestLocation().startsWith("/"));

		D2DTime now = service.getCurrentD2DTime();
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), now.getYear());
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), now.getMonth());
	}

	@Test
	public void crashedJobIsClearedByTheServerMonitorAndEndsFailed() throws Exception {
		String uuid = savePlan(service, "crashing", "127.0.0.1");
		startProgram(uuid, "jobID=8\njobType=1\njobName=crashing\ntargetServer=127.0.0.1\n");
		program.destroyForcibly().waitFor();
		assertEquals(1, withUuid(service.getRunningJobStatusList(), uuid).size());

		Thread monitor = new Thread(new ServerMonitor());
		monitor.start();
		while (monitor.getState() != Thread.State.TIMED_WAITING) { // one round, then it sleeps
			Thread.sleep(10);
		}
		monitor.interrupt();
		monitor.join();
		assertTrue(withUuid(service.getRunningJobStatusList(), uuid).isEmpty());
		JobFilter filter = new JobFilter();
		filter.setJobName("crashing");
		JobPagingConfig page = new JobPagingConfig();
		page.setCount(10);
		assertEquals(3, service.getJobHistoryList(page, filter).getData().get(0).getStatus());
		assertEquals(1, queue("crashing", -1, 3).getTotalCount());
	}
}
