// Stands in for the entitlement registration library's local helper: the registration kept and
// the upload schedule of a registered server, a usage report every UPLOAD_FREQUENCY_DAYS days from
// the time of registration (none when not registered).
package com.arcserve.cserp.entitlements.entitlementReg.utility;

import com.arcserve.cserp.entitlements.entitlementReg.client.EntitlementRegister;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EntitlementRegisterUtility {
	public static final String VALID = "VALID";
	public static final int UPLOAD_FREQUENCY_DAYS = 7;

	/** uploadfrequency (days) and uploadTimeStamp (yyyy-MM-dd HH:mm:ss.SSS) of the first upload. */
	public HashMap<String, String> getEntitlementFrequencies() {
		HashMap<String, String> frequencies = new HashMap<String, String>();
		Date registeredAt = EntitlementRegister.getRegisteredAt();
		if (registeredAt != null) {
			frequencies.put("uploadfrequency", String.valueOf(UPLOAD_FREQUENCY_DAYS));
			frequencies.put("uploadTimeStamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(registeredAt));
		}
		return frequencies;
	}

	public Map<String, String> getRegistrationDetails() {
		return EntitlementRegister.getRegistration();
	}

	/** VALID, or INVALID_<field> for the first of name, company and emailID that is missing or wrong. */
	public String validateEntitlementRegisterData(HashMap<String, String> details) {
		for (String field : new String[] { "name", "company", "emailID" }) {
			String value = details.get(field);
			if (value == null || value.trim().isEmpty() || (field.equals("emailID") && !value.contains("@"))) {
				return "INVALID_" + field;
			}
		}
		return VALID;
	}
}
