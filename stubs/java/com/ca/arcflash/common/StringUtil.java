// Stands in for the agent's shared string helpers.
package com.ca.arcflash.common;

import java.util.Arrays;

public class StringUtil {

	public static boolean isEmptyOrNull(String value) {
		return value == null || value.isEmpty();
	}

	/** The user part of "domain\\user" or "domain/user"; a name without a domain as it is. */
	public static String getUsername(String fullName) {
		int separator = domainSeparator(fullName);
		return separator < 0 ? fullName : fullName.substring(separator + 1);
	}

	/** The domain part of "domain\\user" or "domain/user", or null when there is none. */
	public static String getDomainNameFromUsername(String fullName) {
		int separator = domainSeparator(fullName);
		return separator < 0 ? null : fullName.substring(0, separator);
	}

	private static int domainSeparator(String fullName) {
		if (fullName == null) {
			return -1;
		}
		int backslash = fullName.indexOf('\\');
		return backslash >= 0 ? backslash : fullName.indexOf('/');
	}

	public static String convertArray2String(Object[] array) {
		return Arrays.toString(array);
	}
}
