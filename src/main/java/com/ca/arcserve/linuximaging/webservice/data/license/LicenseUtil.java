package com.ca.arcserve.linuximaging.webservice.data.license;

import java.util.List;

public class LicenseUtil {

	/**
	 * Sets how many licences the machines of the component use: their sockets for a socket
	 * licence, one for a manage-capacity licence held by any machine, else one per machine.
	 */
	public static void calculateCount(LicenseStatusInformation license) {
		List<LicensedMachine> machines = license.getMachines();
		int count = 0;
		if (machines != null && !machines.isEmpty()) {
			LicenseResult.LicenseComponent component = LicenseResult.LicenseComponent.parseComponentCode(license.getComponentID());
			if (isSocket(component)) {
				for (LicensedMachine machine : machines) {
					count += machine.getSocketNumber();
				}
			} else if (isManageCapacity(component)) {
				count = 1;
			} else {
				count = machines.size();
			}
		}
		license.setNeededLicenseCount(count);
	}

	public static boolean isManageCapacity(LicenseResult.LicenseComponent component) {
		return component != null && component.isManageCapacity();
	}

	public static boolean isPerHost(LicenseResult.LicenseComponent component) {
		return component != null && component.isPerHost();
	}

	public static boolean isSocket(LicenseResult.LicenseComponent component) {
		return component != null && component.isSocket();
	}
}
