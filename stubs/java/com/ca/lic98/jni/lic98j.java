// Stands in for the licence store (the native licensing library). It holds no licence and grants
// none: every query and every check answers with a refusal, whatever key, setting or date.
package com.ca.lic98.jni;

public class lic98j {
	/** Refusal: callers read it as a terminated licence, and it never carries an answer in Query. */
	private static final int REFUSED = 7316;

	/** Answer of a successful query; no query succeeds, so it stays 0. */
	public int Query;

	public int GetLicenseQuery(String componentCode, int queryType) {
		return REFUSED;
	}

	public int Check(String componentCode, int clientCount, int reserved) throws lic98jException {
		return REFUSED;
	}

	/** There is no licence file to reload: nothing changes. */
	public int reloadOLF(int reserved) {
		return 0;
	}
}
