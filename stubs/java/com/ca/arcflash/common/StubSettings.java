// Serves the stand-ins under stubs/ (no part of the library above): their settings files
// <home>/configfiles/<name>, read at each call, and the "<prefix>.<id>.<field>" entries in them.
package com.ca.arcflash.common;

import java.io.File;
import java.util.Map;
import java.util.TreeSet;

public final class StubSettings {
	private StubSettings() {
	}

	/** The key = value pairs of <home>/configfiles/<name> as they are now; empty without the file. */
	public static Map<String, String> settings(String name) {
		return CommonUtil.loadFileAsMap(CommonUtil.PATH_D2D_SERVER_HOME + File.separator + "configfiles" + File.separator + name);
	}

	/** The ids of the entries "<prefix>.<id>.<field>", in id order. */
	public static TreeSet<String> ids(Map<String, String> settings, String prefix) {
		TreeSet<String> ids = new TreeSet<String>();
		for (String key : settings.keySet()) {
			String[] parts = key.split("\\.");
			if (parts.length == 3 && parts[0].equals(prefix)) {
				ids.add(parts[1]);
			}
		}
		return ids;
	}

	/** The value as a number, 0 when it is none. */
	public static long number(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
