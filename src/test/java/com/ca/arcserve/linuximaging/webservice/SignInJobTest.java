package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.arcserve.linuximaging.webservice.data.VersionInfo;

import javax.xml.ws.soap.SOAPFaultException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sign-in and the session over SOAP (job group: sign-in, session and server identity). */
public class SignInJobTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void sessionComesFromTheAuthKeyAndIsKeptByTheClient() throws Exception {
		ILinuximagingService anonymous = TestServer.client();
		try {
			anonymous.getTargetMachineList();
			fail("no session yet");
		} catch (SOAPFaultException e) {
			assertEquals(FlashServiceErrorCode.Common_ServiceSessionTimeout, e.getFault().getFaultCode());
		}
		assertTrue(anonymous.validateByKey("not the key") != 0);

		ILinuximagingService service = TestServer.signedIn();
		VersionInfo version = service.getVersionInfo();
		assertNotNull(version.getBuildNumber());
		assertNotNull(service.getTargetMachineList());
		assertNotNull(service.getDashboardInformation());
	}
}
