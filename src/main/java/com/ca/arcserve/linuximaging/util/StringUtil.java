package com.ca.arcserve.linuximaging.util;

/**
 * String tests shared by the DAOs and services.
 */
public class StringUtil {

	public static boolean isEmptyOrNull(String text) {
		return text == null || text.isEmpty();
	}
}
