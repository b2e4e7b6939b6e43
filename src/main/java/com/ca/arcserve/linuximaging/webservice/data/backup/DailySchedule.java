/*
 * Groups three BackupSchedule slots: full, incremental and resync. Any of them may be null, and
 * since references are stored, the same BackupSchedule object can sit in more than one slot.
 */
package com.ca.arcserve.linuximaging.webservice.data.backup;


public class DailySchedule {
	private BackupSchedule fullSchedule;
	private BackupSchedule incrementalSchedule;
	private BackupSchedule resyncSchedule;

	public BackupSchedule getFullSchedule() {
		return fullSchedule;
	}

	public void setFullSchedule(BackupSchedule fullSchedule) {
		this.fullSchedule = fullSchedule;
	}

	public BackupSchedule getIncrementalSchedule() {
		return incrementalSchedule;
	}

	public void setIncrementalSchedule(BackupSchedule incrementalSchedule) {
		this.incrementalSchedule = incrementalSchedule;
	}

	public BackupSchedule getResyncSchedule() {
		return resyncSchedule;
	}

	public void setResyncSchedule(BackupSchedule resyncSchedule) {
		this.resyncSchedule = resyncSchedule;
	}
}
