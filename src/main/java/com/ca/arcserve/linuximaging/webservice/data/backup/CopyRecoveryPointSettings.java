/*
 * Holds copy-recovery-point options: an enable switch, a BackupLocationInfo destination, a
 * compression level, an encryption algorithm and key, an export interval, and a count of recovery
 * points to keep. Values are stored as given; no check ties the key to the algorithm or the
 * destination to the switch.
 */
package com.ca.arcserve.linuximaging.webservice.data.backup;

import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;

public class CopyRecoveryPointSettings {
	private int compressionLevel;
	private BackupLocationInfo destination;
	private int encryptionAlgorithm;
	/**
	 * The encryption key is held and returned as a plain string; this class neither masks nor
	 * clears it.
	 */
	private String encryptionKey;
	private int exportInterval;
	private int keepRecoveryPoints;
	/**
	 * This defaults to false, so isEnableCopyRecoveryPoint() is false on a fresh instance even if
	 * other fields already hold values.
	 */
	private boolean enableCopyRecoveryPoint;

	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public BackupLocationInfo getDestination() {
		return destination;
	}

	public void setDestination(BackupLocationInfo destination) {
		this.destination = destination;
	}

	public int getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public void setEncryptionAlgorithm(int encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public int getExportInterval() {
		return exportInterval;
	}

	public void setExportInterval(int exportInterval) {
		this.exportInterval = exportInterval;
	}

	public int getKeepRecoveryPoints() {
		return keepRecoveryPoints;
	}

	public void setKeepRecoveryPoints(int keepRecoveryPoints) {
		this.keepRecoveryPoints = keepRecoveryPoints;
	}

	public boolean isEnableCopyRecoveryPoint() {
		return enableCopyRecoveryPoint;
	}

	public void setEnableCopyRecoveryPoint(boolean enableCopyRecoveryPoint) {
		this.enableCopyRecoveryPoint = enableCopyRecoveryPoint;
	}
}
