/*
 * Traces LicenseStatusInformation.check against the requested count, machine matching and
 * recounting through LicenseUtil, and the text LicenseResult reports for a status. license builds
 * a Full_Install licence with a status and a total; machine builds a host with a socket count.
 */
package com.ca.arcserve.linuximaging.webservice.data.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseStatusInformationTest {

	private static LicenseStatusInformation license(int status, int total) {
		LicenseStatusInformation license = new LicenseStatusInformation();
		license.setComponentID(LicenseResult.LicenseComponent.Full_Install.getCode());
		license.setStatus(status);
		license.setTotalLicenseCount(total);
		return license;
	}

	private static LicensedMachine machine(String host, int sockets) {
		LicensedMachine machine = new LicensedMachine();
		machine.setHostname(host);
		machine.setSocketNumber(sockets);
		return machine;
	}

	@Test
	public void checkLimitsValidLicencesToTheirCount() {
		// 7300 with 4 licences stays 7300 for 4 but becomes 7303 for 5; 7305 over count also gives
		// 7303 and stays 7305 within count.
		assertEquals(7300, license(7300, 4).check(4));
		assertEquals(7303, license(7300, 4).check(5));
		assertEquals(7303, license(7305, 4).check(5));
		assertEquals(7305, license(7305, 4).check(1));
		// 7304 and 7317 are returned unchanged whatever the count, and status 0 stays 0.
		assertEquals(7304, license(7304, 0).check(9));
		assertEquals(7317, license(7317, 9).check(1));
		assertEquals(0, license(0, 9).check(1));
		assertTrue(license(7309, 0).isTrial());
		assertFalse(license(7300, 0).isTrial());
	}

	@Test
	public void machinesAreMatchedByHostAndRecounted() {
		LicenseStatusInformation license = license(7300, 8);
		license.getMachines().add(machine("NodeA", 2));
		license.getMachines().add(machine("nodeb", 1));
		// The needed count is the sum of sockets: 2 + 1 = 3.
		LicenseUtil.calculateCount(license);
		assertEquals(3, license.getNeededLicenseCount());
		// Hosts match regardless of case, and remove recounts: 3 − 2 = 1.
		assertTrue(license.contains(machine("nodea", 0)));
		license.remove(machine("NODEA", 0));
		assertFalse(license.contains(machine("nodea", 0)));
		assertEquals(1, license.getNeededLicenseCount());
	}

	@Test
	public void checkLicenseAnswerIsTheDashboardStatus() {
		LicenseResult result = new LicenseResult(LicenseResult.LicenseComponent.Full_Install, LicenseResult.LicenseStatus.ERROR);
		result.setStatus(LicenseResult.LicenseStatus.VALID);
		// The result text follows the status set last, so VALID gives "2", not the ERROR from the
		// constructor.
		assertEquals("2", result.getResult());
	}
}
