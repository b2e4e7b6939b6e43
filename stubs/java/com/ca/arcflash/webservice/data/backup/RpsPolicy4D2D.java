// Stands in for the recovery point server's data: a plan as agents see it.
package com.ca.arcflash.webservice.data.backup;

public class RpsPolicy4D2D {
	private String encryptionPassword;

	public String getEncryptionPassword() {
		return encryptionPassword;
	}
}
