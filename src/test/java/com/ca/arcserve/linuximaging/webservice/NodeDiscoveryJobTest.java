/*
 * Checks that a saved node discovery schedules a Quartz job that runs the chosen user script and
 * logs its report, and that saving a disabled schedule removes that job. Setup places an
 * executable script, a .dep file and a subdirectory under usr/discovery, and only the script may
 * be offered. The script floods its output before writing the report to the file named by
 * D2D_DISCOVER_OUTPUT, so a run whose output is not read would block before reporting. The test
 * triggers the job by key rather than waiting for the interval, then polls the activity log for
 * the formatted success message.
 */
package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.data.NodeDiscoverySettings;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupSchedule;
import com.ca.arcserve.linuximaging.webservice.data.log.LogFilter;
import com.ca.arcserve.linuximaging.webservice.data.log.LogPagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.log.LogPagingResult;
import com.ca.arcserve.linuximaging.webservice.service.ScheduleService;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

/** Node discovery over SOAP (job group: node discovery and user scripts). */
public class NodeDiscoveryJobTest {

	/**
	 * Key under which the saved discovery is scheduled; it must exist after saving and be gone
	 * after a disabled save.
	 */
	private static final JobKey DISCOVERY = JobKey.jobKey("NodeDiscoveryJob", "SystemJobGroup");
	private static File scripts;
	private static ILinuximagingService service;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
		scripts = new File(TestServer.home(), "usr/discovery");
		assertTrue(new File(scripts, "old").mkdirs());
		Files.write(new File(scripts, "discover.sh").toPath(),
				// more output than a pipe holds before the report
				"#!/bin/sh\nhead -c 200000 /dev/zero\necho \"2 nodes found\" > \"$D2D_DISCOVER_OUTPUT\"\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(new File(scripts, "discover.sh").setExecutable(true));
		// An empty .dep file next to the script, which must not be listed as a script.
		Files.write(new File(scripts, "discover.dep").toPath(), new byte[0]);
	}

	/**
	 * Schedule with interval 1 and unit 1; the enabled flag decides whether a Quartz job is kept.
	 */
	private static NodeDiscoverySettings settings(String script, boolean enabled) {
		BackupSchedule schedule = new BackupSchedule();
		schedule.setEnabled(enabled);
		schedule.setInterval(1);
		schedule.setIntervalUnit(1);
		NodeDiscoverySettings settings = new NodeDiscoverySettings();
		settings.setScript(script);
		settings.setSchedule(schedule);
		return settings;
	}

	@Test
	public void savedDiscoveryRunsItsScriptOnScheduleAndLogsTheReport() throws Exception {
		// Only discover.sh is offered; the old directory and discover.dep are left out.
		assertEquals(new HashSet<>(Arrays.asList("discover.sh")), new HashSet<>(service.getScripts(3)));
		assertEquals(0, service.addNodeByDiscovery(settings("discover.sh", true)));
		assertEquals("discover.sh", service.getNodeDiscoverySettings().getScript());

		Scheduler scheduler = ScheduleService.getInstance().getScheduler();
		scheduler.triggerJob(DISCOVERY);
		// The report text that the script wrote is part of the logged success message.
		TestServer.waitFor(() -> logged(WebServiceMessages.getResource("nodeDiscoverySucceedWithReport", "2 nodes found")), 10);

		assertEquals(0, service.addNodeByDiscovery(settings("gone.sh", false)));
		// Saving a disabled schedule removes the job, even with a script that does not exist.
		assertFalse(scheduler.checkExists(DISCOVERY));
		// The disabled settings are still stored, unit included.
		assertEquals(1, service.getNodeDiscoverySettings().getSchedule().getIntervalUnit());
	}

	private static boolean logged(String message) {
		LogFilter filter = new LogFilter();
		filter.setJobName(WebServiceMessages.getResource("nodeDiscoveryJobName"));
		LogPagingConfig page = new LogPagingConfig();
		page.setCount(20);
		LogPagingResult logs = service.getLogList(page, filter);
		// getLogList returns null when nothing matches, which counts here as not yet logged.
		return logs != null && logs.getData().stream().anyMatch(log -> message.equals(log.getMessage()));
	}
}
