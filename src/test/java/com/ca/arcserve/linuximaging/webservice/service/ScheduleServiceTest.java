/*
 * Drives the Quartz scheduler of the ScheduleService singleton without running any job. Before
 * each test a trigger listener named "record" queues every firing's context and vetoes it. The
 * test thread then sees which job would run and when. The listener is removed after each test, and
 * the scheduler is shut down after the class. The tests cover a registration job's first and next
 * firing, and a make-up job saved to the config folder and replayed at start-up. They also cover a
 * weekly plan's incremental window around a full backup, and a deleted plan losing its schedule.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupSchedule;
import com.ca.arcserve.linuximaging.webservice.data.backup.DailySchedule;
import com.ca.arcserve.linuximaging.webservice.data.backup.WeeklySchedule;
import com.ca.arcserve.linuximaging.webservice.scheduler.BackupTemplateJob;
import com.ca.arcserve.linuximaging.webservice.scheduler.ConfilctData;
import com.ca.arcserve.linuximaging.webservice.scheduler.RegistrationJob;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.listeners.TriggerListenerSupport;

public class ScheduleServiceTest {

	/**
	 * The singleton's scheduler is shared by all tests; jobs a test schedules stay until deleted.
	 */
	private final ScheduleService service = ScheduleService.getInstance();

	/**
	 * Quartz fires on its own threads; the blocking queue lets the test wait for a firing with a
	 * timeout.
	 */
	private final BlockingQueue<JobExecutionContext> firings = new LinkedBlockingQueue<JobExecutionContext>();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void recordFirings() throws Exception {
		// Each firing is recorded and vetoed, so no job body runs.
		service.getScheduler().getListenerManager().addTriggerListener(new TriggerListenerSupport() {
			// stopRecording removes the listener by this name, so the two must match.
			public String getName() {
				return "record";
			}

			public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
				firings.add(context);
				// true vetoes the execution, so the job body never runs.
				return true;
			}
		});
	}

	@After
	public void stopRecording() throws Exception {
		service.getScheduler().getListenerManager().removeTriggerListener("record");
	}

	@AfterClass
	public static void shutdown() {
		ScheduleService.getInstance().shutdown();
	}

	@Test
	public void savedScheduleFiresItsJobAtItsTime() throws Exception {
		// 1.5 s ahead, so the first firing comes after scheduling returns; poll waits up to 10 s
		// and gives null if none comes.
		Date uploadTime = new Date(System.currentTimeMillis() + 1500);
		service.scheduleRegistrationJob(uploadTime, 7);

		JobExecutionContext run = firings.poll(10, TimeUnit.SECONDS);
		assertEquals(RegistrationJob.class, run.getJobDetail().getJobClass());
		assertEquals(uploadTime, run.getScheduledFireTime());
		// The actual fire time may lag the scheduled one but never precede it.
		assertTrue(run.getFireTime().getTime() >= uploadTime.getTime());
		// 7 days later: 7 × 24 × 3600 × 1000 = 604,800,000 ms after the first firing.
		assertEquals(new Date(uploadTime.getTime() + 7 * 24 * 3600 * 1000L), run.getNextFireTime());
	}

	@Test
	public void makeupSavedBeforeStopRunsAtStartUp() throws Exception {
		String configFolder = ServiceContext.getInstance().getConfigFolder();
		// saveMakeUp writes into the temporary folder; the real folder is put back after the
		// replay.
		ServiceContext.getInstance().setConfigFolder(folder.getRoot().getPath());
		ConfilctData missed = new ConfilctData();
		missed.setJobUUID("node-1");
		missed.setTemplateID("plan");
		missed.setJobType(4);
		missed.setSessionType(2);
		BackupService.missJobContextMap.put("node-1", missed);
		service.saveMakeUp();
		// Clearing the map shows that handleMissedPeriodJob reads the entry back from the saved
		// file.
		BackupService.missJobContextMap.clear();

		service.handleMissedPeriodJob();
		ServiceContext.getInstance().setConfigFolder(configFolder);

		// remove both checks the restored entry and empties the static map for other tests.
		assertEquals("plan", BackupService.missJobContextMap.remove("node-1").getTemplateID());
		JobExecutionContext run = firings.poll(10, TimeUnit.SECONDS);
		assertEquals(BackupTemplateJob.class, run.getJobDetail().getJobClass());
		JobDataMap data = run.getJobDetail().getJobDataMap();
		// The replayed job carries the saved uuid, template, job type 4 and session type 2.
		assertEquals("node-1", data.getString("BackupJobUUID"));
		assertEquals("plan", data.getString("BackupTemplateID"));
		assertEquals(4, data.getInt("BackupType"));
		assertEquals(2, data.getInt("SessionType"));
	}

	@Test
	public void weeklyPlanRunsInItsWindowsAndYieldsToFull() throws Exception {
		// Using tomorrow keeps every expected time in the future, whatever the current time of
		// day.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		BackupSchedule full = item(3, time(8, 0), null, 0);
		// The full item is pinned to tomorrow's weekday.
		full.getStartTime().setDay(tomorrow.get(Calendar.DAY_OF_WEEK));
		// Incremental every 30 minutes between 08:00 and 10:00.
		BackupSchedule incremental = item(4, time(8, 0), time(10, 0), 30);
		BackupConfiguration plan = plan("weekly-plan", 5);
		plan.setStartTime(time(0, 0));
		// The plan starts at midnight tomorrow, so no firing falls today.
		plan.getStartTime().setYear(tomorrow.get(Calendar.YEAR));
		plan.getStartTime().setMonth(tomorrow.get(Calendar.MONTH));
		plan.getStartTime().setDay(tomorrow.get(Calendar.DAY_OF_MONTH));
		plan.setWeeklySchedule(new WeeklySchedule());
		plan.getWeeklySchedule().setScheduleList(Arrays.asList(incremental, full));
		service.scheduleBackupJob(plan);

		// The plan's next run is the full backup at 08:00 tomorrow.
		assertEquals(at(tomorrow, 0, 8, 0), service.getNextRunTime(status(plan)));
		Trigger trigger = onlyTrigger("IncremantalBackupTriggerGroup");
		// 08:00 tomorrow belongs to the full backup, so the incremental one starts at 08:30.
		assertEquals(at(tomorrow, 0, 8, 30), trigger.getNextFireTime());
		// 10:00 still falls in the window; after it, the next firing is 08:00 the day after, when
		// no full backup is pinned.
		assertEquals(at(tomorrow, 0, 10, 0), trigger.getFireTimeAfter(at(tomorrow, 0, 9, 30)));
		assertEquals(at(tomorrow, 1, 8, 0), trigger.getFireTimeAfter(at(tomorrow, 0, 10, 0)));
		// Removes the plan's jobs; otherwise its triggers stay in the shared scheduler and
		// onlyTrigger would count them.
		service.deleteAllJob(plan.getTemplateID(), 1);
	}

	@Test
	public void deletedPlanIsNoLongerScheduled() throws Exception {
		BackupConfiguration plan = plan("daily-plan", 4);
		// Starting now with an interval of 1, the test expects the first run within an hour.
		plan.setStartTime(CommonService.getInstance().getCurrentD2DTime());
		plan.setDailySchedule(new DailySchedule());
		plan.getDailySchedule().setIncrementalSchedule(item(4, null, null, 1));
		plan.getDailySchedule().getIncrementalSchedule().setIntervalUnit(1);
		service.scheduleBackupJob(plan);
		Date next = service.getNextRunTime(status(plan));
		assertNotNull(next);
		assertTrue(next.getTime() - System.currentTimeMillis() <= 3600 * 1000L);

		service.deleteAllJob(plan.getTemplateID(), 1);
		assertNull(service.getNextRunTime(status(plan)));
		// The plan's job names start with its template ID, so none of them may remain in the
		// group.
		for (JobKey key : service.getScheduler().getJobKeys(GroupMatcher.jobGroupEquals("BackupJobGroup"))) {
			assertFalse(key.getName().startsWith(plan.getTemplateID()));
		}
	}

	private Trigger onlyTrigger(String group) throws Exception {
		Scheduler scheduler = service.getScheduler();
		// Exactly one trigger is expected in the group.
		TriggerKey[] keys = scheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(group)).toArray(new TriggerKey[0]);
		assertEquals(1, keys.length);
		return scheduler.getTrigger(keys[0]);
	}

	/**
	 * The calendar is cloned so the caller's stays unchanged; at(tomorrow, 1, 8, 0) is
	 * 08:00:00.000 on the day after tomorrow.
	 */
	private static Date at(Calendar day, int plusDays, int hour, int minute) {
		Calendar cal = (Calendar) day.clone();
		cal.add(Calendar.DATE, plusDays);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	private static D2DTime time(int hour, int minute) {
		return new D2DTime(hour, minute);
	}

	private static BackupSchedule item(int jobType, D2DTime start, D2DTime end, int interval) {
		BackupSchedule item = new BackupSchedule();
		item.setJobType(jobType);
		item.setStartTime(start);
		item.setEndTime(end);
		item.setInterval(interval);
		// Enabled only when the interval is positive, so the full item at 801 is built disabled
		// and the incremental one enabled.
		item.setEnabled(interval > 0);
		return item;
	}

	private static BackupConfiguration plan(String templateID, int scheduleType) {
		BackupConfiguration plan = new BackupConfiguration();
		plan.setTemplateID(templateID);
		plan.setUuid(templateID + "-node");
		plan.setJobType(1);
		plan.setScheduleType(scheduleType);
		return plan;
	}

	/**
	 * Carries the template, node uuid and job type that the tests pass to getNextRunTime to name
	 * the plan.
	 */
	private static JobStatus status(BackupConfiguration plan) {
		JobStatus status = new JobStatus();
		status.setTemplateID(plan.getTemplateID());
		status.setUuid(plan.getUuid());
		status.setJobType(plan.getJobType());
		return status;
	}
}
