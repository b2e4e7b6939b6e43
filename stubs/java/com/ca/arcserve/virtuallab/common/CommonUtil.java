// Stands in for the virtual lab library's helpers.
package com.ca.arcserve.virtuallab.common;

import java.io.File;

public class CommonUtil {

	/** A locally administered MAC address that always comes out the same for the same text. */
	public static String fakeMACForString(String text) {
		int hash = String.valueOf(text).hashCode();
		return String.format("02:00:%02x:%02x:%02x:%02x", (hash >>> 24) & 0xff, (hash >>> 16) & 0xff, (hash >>> 8) & 0xff, hash & 0xff);
	}

	/** Where the library files the lab of that name. */
	public static String getLabFile(String labName) {
		return com.ca.arcflash.common.CommonUtil.PATH_D2D_SERVER_HOME + File.separator + "data" + File.separator + "virtuallab"
				+ File.separator + labName + ".lab";
	}
}
