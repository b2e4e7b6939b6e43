/*
 * Holds retention settings as a plain bean: a backup-set count, a day of month, a day of week and
 * a weekly switch. Each is stored and returned as set, with no range check, and the switch
 * defaults to false.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class Retention {
	private int backupSetCount;
	private int dayOfMonth;
	private int dayOfWeek;
	private boolean useWeekly;

	public int getBackupSetCount() {
		return backupSetCount;
	}

	public void setBackupSetCount(int backupSetCount) {
		this.backupSetCount = backupSetCount;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public boolean isUseWeekly() {
		return useWeekly;
	}

	public void setUseWeekly(boolean useWeekly) {
		this.useWeekly = useWeekly;
	}
}
