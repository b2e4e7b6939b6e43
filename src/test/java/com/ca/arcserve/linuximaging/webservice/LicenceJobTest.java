/*
 * Checks licence handling on a server whose licence store refuses every key and check: adding a
 * key faults, the CheckLicense servlet and checkCentralLicense both answer ERROR, and no machine
 * is recorded. The second test seeds licensed machines through LicenseDAO directly, then releases
 * one through the service and unbinds the other. After each step it reads the list back as a
 * ten-row page for the full-install component.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.TestServer.assertFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.DAO.LicenseDAO;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult.LicenseStatus;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseStatusInformation;
import com.ca.arcserve.linuximaging.webservice.data.license.LicensedMachine;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Licences on a central server (job group: licence). The licence store refuses every key and
 * every check, so these show the refusals and the bookkeeping of licensed machines.
 */
public class LicenceJobTest {
	/**
	 * Component id under which machines are licensed and listed.
	 */
	private static final String FULL_INSTALL = "LBFI";
	private static ILinuximagingService service;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
	}

	/**
	 * A machine licensed by this server, taking its name from the local server record, with one
	 * socket.
	 */
	private static LicensedMachine machine(String host) {
		LicensedMachine machine = new LicensedMachine();
		machine.setHostname(host);
		machine.setD2dserver(ServiceContext.getInstance().getLocalServer().getServerName());
		machine.setSocketNumber(1);
		return machine;
	}

	private static PagingResult<LicensedMachine> licensedMachines() {
		PagingConfig page = new PagingConfig();
		page.setCount(10);
		return service.getLicensedMachinePagingList(page, FULL_INSTALL);
	}

	@Test
	public void aKeyIsRefusedAndNoNodeGetsALicence() throws Exception {
		// The key is rejected with a licence fault, and no component status is left behind.
		assertFault(FlashServiceErrorCode.Common_License_Failure, () -> service.addLicenseKey("AAAAA-BBBBB-CCCCC-DDDDD-EEEEE"));
		assertTrue(service.getComponentStatusList().isEmpty());

		// the CheckLicense servlet, as a job program asks for a node's licence
		assertEquals(String.valueOf(LicenseStatus.ERROR.getValue()),
				TestServer.servlet("CheckLicense?machineName=node-a&machineType=0&socketNumber=1"));
		assertNull("a refused node is not recorded", licensedMachines());
		String authKey = ServiceContext.getInstance().getLocalServer().getAuthKey();
		// Even a caller holding the local server's own auth key gets ERROR.
		assertEquals(LicenseStatus.ERROR, service.checkCentralLicense(authKey, machine("node-a")).getStatus());
	}

	@Test
	public void licensedMachinesAreListedAndReleased() throws Exception {
		// machines left licensed from an earlier licence
		LicenseStatusInformation licence = new LicenseStatusInformation();
		licence.setComponentID(FULL_INSTALL);
		// Seeded through the DAO because the service refuses every key that would license them.
		new LicenseDAO().saveOrUpdateLicensedMachine(licence, machine("node-b"));
		new LicenseDAO().saveOrUpdateLicensedMachine(licence, machine("node-c"));
		assertEquals(2, licensedMachines().getTotalCount());

		assertEquals("a server that is not known cannot release", -2, service.releaseLicensedMachine("not a key", machine("node-b")));
		String authKey = ServiceContext.getInstance().getLocalServer().getAuthKey();
		// With the local server's auth key the release returns 0, and node-b leaves the list.
		assertEquals(0, service.releaseLicensedMachine(authKey, machine("node-b")));
		assertEquals("node-c", licensedMachines().getData().get(0).getHostname());

		// Unbinding the last machine empties the list, which then comes back as null.
		service.unBindLicenses(FULL_INSTALL, Collections.singletonList(machine("node-c")));
		assertNull(licensedMachines());
	}
}
