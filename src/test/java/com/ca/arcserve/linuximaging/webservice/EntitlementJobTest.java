/*
 * Tests entitlement registration over SOAP and its effect on the scheduler. Registering stores the
 * details, turns notifications on and schedules the Registration job in SystemJobGroup; cancelling
 * with the registered email undoes all three. registration builds the details, with only the email
 * changing between calls. Both tests use the one server started for the class, and the second
 * test's last check expects the upload job to be absent.
 */
package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.arcserve.cserp.entitlements.entitlementReg.client.EntitlementRegister;
import com.ca.arcserve.linuximaging.webservice.data.Registration;
import com.ca.arcserve.linuximaging.webservice.service.ScheduleService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

/** Registration of the product's entitlement and its usage report (job group: entitlement registration). */
public class EntitlementJobTest {
	/**
	 * Key of the scheduled usage-report job; registering adds this job and cancelling removes it.
	 */
	private static final JobKey UPLOAD_JOB = new JobKey("Registration", "SystemJobGroup");
	private static ILinuximagingService service;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
	}

	private static Registration registration(String email) {
		Registration registration = new Registration();
		registration.setName("Pat Doe");
		registration.setCompany("Example Ltd");
		registration.setEmailID(email);
		return registration;
	}

	@Test
	public void registeringSchedulesTheUsageReportAndCancellingStopsIt() throws Exception {
		Scheduler scheduler = ScheduleService.getInstance().getScheduler();
		assertNull(service.getRegistrationDetails());
		assertEquals("REGISTRATION_SUCCESS", service.registerEntitlementDetails(registration("pat@example.com")));
		assertEquals("pat@example.com", service.getRegistrationDetails().getEmailID());
		assertEquals("true", service.getNotifications());
		// Registering produces a usage report at once, and here it counts 0 physical servers.
		assertEquals("0", EntitlementRegister.getLastUsage().getPhysicalServers());
		assertTrue(scheduler.checkExists(UPLOAD_JOB));

		// Cancelling with an email other than the registered one is refused and leaves the job
		// scheduled.
		assertEquals("CANCELREGISTRATION_NOT_REGISTERED", service.cancelRegistration(registration("someone@example.com")));
		assertTrue(scheduler.checkExists(UPLOAD_JOB));
		assertEquals("CANCELREGISTRATION_SUCCESS", service.cancelRegistration(registration("pat@example.com")));
		assertFalse(scheduler.checkExists(UPLOAD_JOB));
		assertNull(service.getRegistrationDetails());
		assertEquals("false", service.getNotifications());
	}

	@Test
	public void detailsWithoutAnEmailAddressAreRefused() throws Exception {
		assertEquals("VALID", service.validateRegistrationDetails(registration("pat@example.com")));
		assertEquals("INVALID_emailID", service.validateRegistrationDetails(registration("pat")));
		// An empty email fails the same check during registration, so nothing is scheduled.
		assertEquals("INVALID_emailID", service.registerEntitlementDetails(registration("")));
		assertFalse(ScheduleService.getInstance().getScheduler().checkExists(UPLOAD_JOB));
	}
}
