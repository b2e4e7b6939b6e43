/*
 * Exercises the shared job pool of JobMaintainanceImpl. A submitted job's entry takes progress,
 * phase and target server from a status report but keeps its submitted name and type. It counts as
 * complete once the report carries STATUS_FINISHED. A second test checks that isReadyToUse accepts
 * only the instant-VM ready phase.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.job.JobMaintainanceImpl;

import org.junit.Test;

public class JobStatusTest {

	@Test
	public void poolEntryTakesTheReportedProgressAndCompletes() throws Exception {
		JobScript script = new JobScript();
		// The fixed uuid is how find picks this job out of the singleton pool, which may hold
		// other entries.
		script.setUuid("job-status-test");
		script.setJobName("index");
		script.setJobType(2);
		script.setTargetServer("node1");
		JobMaintainanceImpl pool = JobMaintainanceImpl.getInstance();
		pool.submitJob(script);

		JobStatus report = new JobStatus(script);
		report.setJobName("other");
		report.setTargetServer("node2");
		// The test expects this status not to count as complete.
		report.setStatus(5);
		report.setProgress(40);
		report.setJobPhase(3);
		pool.updateJobStatus(report);
		JobStatus entry = find(pool.getJobStatusList());
		assertEquals(40, entry.getProgress());
		assertEquals(3, entry.getJobPhase());
		assertEquals("node2", entry.getTargetServer());
		// The report's name "other" is ignored; the submitted name and type stay.
		assertEquals("index", entry.getJobName());
		assertEquals(2, entry.getJobType());
		assertFalse(entry.isJobComplete());

		report.setStatus(JobStatus.STATUS_FINISHED);
		pool.updateJobStatus(report);
		assertTrue(find(pool.getJobStatusList()).isJobComplete());
	}

	private static JobStatus find(JobStatus[] list) {
		for (JobStatus status : list) {
			if ("job-status-test".equals(status.getUuid())) {
				return status;
			}
		}
		// Fails with a message instead of returning null when the entry is missing.
		throw new AssertionError("not in the pool");
	}

	@Test
	public void onlyTheReadyPhaseIsReadyToUse() {
		assertTrue(JobStatus.isReadyToUse(JobStatus.PHASE_INSTANT_VM_READY));
		// InstantVMService handles 65 (boot later) and 88 after isReadyToUse
		assertFalse(JobStatus.isReadyToUse(65));
		assertFalse(JobStatus.isReadyToUse(88));
	}
}
