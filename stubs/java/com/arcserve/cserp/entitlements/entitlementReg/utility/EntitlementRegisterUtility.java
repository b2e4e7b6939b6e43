// Stands in for the entitlement registration library's local helper: the registration kept and
// the upload schedule the server sends back (none: this server sends none).
package com.arcserve.cserp.entitlements.entitlementReg.utility;

import com.arcserve.cserp.entitlements.entitlementReg.client.EntitlementRegister;

import java.util.HashMap;
import java.util.Map;

public class EntitlementRegisterUtility {
	public static final String VALID = "VALID";

	public HashMap<String, String> getEntitlementFrequencies() {
		return new HashMap<String, String>();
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
