/*
 * Checks a physical standby job through its life. Submitting it queues a job of type 40 and
 * schedules a heartbeat job keyed by its template id, and reading it back masks the new password
 * as a newline. Resubmitting that copy keeps the stored password while applying other changes, and
 * changing the source node keeps a single queue row for the new node. Deleting the job removes the
 * heartbeat schedule. The job is found by type in the status list, since submission returns only a
 * code.
 */
package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.standby.PhysicalStandByJobScript;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacadeImpl;
import com.ca.arcserve.linuximaging.webservice.service.ScheduleService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;

/** Physical standby over SOAP (job group: physical standby). */
public class PhysicalStandbyJobTest {
	private static ILinuximagingService service;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
	}

	@Test
	public void standbyJobIsSavedWatchedAndDeleted() throws Exception {
		PhysicalStandByJobScript job = new PhysicalStandByJobScript();
		job.setJobName("standby1");
		job.setStandbyType(40);
		job.setHeartBeatTime(3);
		job.setNewPassword("n3w-pw");
		TargetMachineInfo node = new TargetMachineInfo();
		node.setName("localhost");
		job.setSourceNodeList(Collections.singletonList(node));
		assertEquals(0, service.submitPhysicalStandbyJob(job));

		String uuid = JobFixture.jobUuid(service, status -> status.getJobType() == 40);
		PhysicalStandByJobScript saved = service.getPhysicalStandbyJob(uuid);
		assertEquals("localhost", saved.getSourceNodeList().get(0).getName());
		assertEquals("\n", saved.getNewPassword());
		// The heartbeat job's name carries the template id of the saved job.
		JobKey heartBeat = new JobKey("HeartBeatJob" + saved.getTemplateID(), "HeartBeatJobGroup");
		assertTrue(ScheduleService.getInstance().getScheduler().checkExists(heartBeat));

		// Saved again as the client got it back, the job keeps its password.
		saved.setHeartBeatTime(5);
		// The password sent back is the mask, yet the stored one stays.
		assertEquals(0, service.submitPhysicalStandbyJob(saved));
		assertEquals(5, service.getPhysicalStandbyJob(uuid).getHeartBeatTime());
		// Decrypting the queue's stored value gives the original password, so the mask did not
		// overwrite it.
		assertEquals("n3w-pw", new NativeFacadeImpl().decrypt(new JobQueueDAO().getStandbyJobScriptByUUID(uuid).getNewPassword()));

		// Given another source node instead, the job keeps one queue row, the new node's.
		TargetMachineInfo other = new TargetMachineInfo();
		other.setName("127.0.0.1");
		saved.setSourceNodeList(Collections.singletonList(other));
		assertEquals(0, service.submitPhysicalStandbyJob(saved));
		JobStatus[] standby = Arrays.stream(service.getJobStatusList()).filter(status -> status.getJobType() == 40).toArray(JobStatus[]::new);
		assertEquals(1, standby.length);
		assertEquals("127.0.0.1", standby[0].getTargetServer());
		// The uuid now belongs to the new node's row, and the delete below uses it.
		uuid = standby[0].getUuid();

		assertEquals(0, service.deleteJob(uuid, false));
		// Deleting the job also drops its heartbeat schedule.
		assertFalse(ScheduleService.getInstance().getScheduler().checkExists(heartBeat));
	}
}
