/*
 * Combines a BackupSchedule with a script String for node discovery. Both are stored by reference
 * and stay null until set.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import com.ca.arcserve.linuximaging.webservice.data.backup.BackupSchedule;

public class NodeDiscoverySettings {
	private BackupSchedule schedule;
	private String script;

	public BackupSchedule getSchedule() {
		return schedule;
	}

	public void setSchedule(BackupSchedule schedule) {
		this.schedule = schedule;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
