// Stands in for the entitlement registration server: it keeps the registration it is given, when it
// was made and the last usage report, and answers from them. Nothing is sent anywhere.
package com.arcserve.cserp.entitlements.entitlementReg.client;

import com.arcserve.cserp.entitlements.entitlementReg.beans.UsageDetails;
import com.arcserve.cserp.entitlements.entitlementReg.utility.EntitlementRegisterUtility;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EntitlementRegister {
	private static Map<String, String> registration;
	private static Date registeredAt;
	private static UsageDetails lastUsage;

	public static synchronized String registerEntitlement(String name, String company, String contactNumber, String emailID,
			String netSuiteId, String country, String language) {
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("name", name);
		details.put("company", company);
		details.put("contactNumber", contactNumber);
		details.put("emailID", emailID);
		details.put("netSuiteId", netSuiteId);
		String validation = new EntitlementRegisterUtility().validateEntitlementRegisterData(details);
		if (!EntitlementRegisterUtility.VALID.equals(validation)) {
			return validation;
		}
		registration = details;
		registeredAt = new Date();
		return "REGISTRATION_SUCCESS";
	}

	/** Only the registration kept, named by its e-mail address, can be cancelled. */
	public static synchronized String cancelRegistration(String name, String company, String contactNumber, String emailID,
			String netSuiteId) {
		if (registration == null || !registration.get("emailID").equalsIgnoreCase(emailID)) {
			return "CANCELREGISTRATION_NOT_REGISTERED";
		}
		registration = null;
		registeredAt = null;
		return "CANCELREGISTRATION_SUCCESS";
	}

	public static synchronized String isActivated() {
		return String.valueOf(registration != null);
	}

	public static synchronized String uploadUsageDetails(UsageDetails usageDetails) {
		if (registration == null) {
			return "UPLOADUSAGEDETAILS_NOT_REGISTERED";
		}
		lastUsage = usageDetails;
		return "UPLOADUSAGEDETAILS_SUCCESS";
	}

	/** A copy of the registration kept, or null. */
	public static synchronized Map<String, String> getRegistration() {
		return registration == null ? null : new HashMap<String, String>(registration);
	}

	/** When the registration kept was made, or null. */
	public static synchronized Date getRegisteredAt() {
		return registeredAt;
	}

	public static synchronized UsageDetails getLastUsage() {
		return lastUsage;
	}
}
