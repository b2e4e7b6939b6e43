/*
 * Describes one schedule entry: start and end D2DTime values, an interval with an integer unit, an
 * integer job type and an enabled flag. DailySchedule holds three of these and WeeklySchedule
 * holds a list; each field is stored as given.
 */
package com.ca.arcserve.linuximaging.webservice.data.backup;

import com.ca.arcserve.linuximaging.webservice.data.D2DTime;

public class BackupSchedule {
	private D2DTime endTime;
	private int interval;
	private int intervalUnit;
	private int jobType;
	private D2DTime startTime;
	/**
	 * enabled defaults to false, so a schedule built without setEnabled(true) reports isEnabled()
	 * as false.
	 */
	private boolean enabled;

	public D2DTime getEndTime() {
		return endTime;
	}

	public void setEndTime(D2DTime endTime) {
		this.endTime = endTime;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getIntervalUnit() {
		return intervalUnit;
	}

	public void setIntervalUnit(int intervalUnit) {
		this.intervalUnit = intervalUnit;
	}

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public D2DTime getStartTime() {
		return startTime;
	}

	public void setStartTime(D2DTime startTime) {
		this.startTime = startTime;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
