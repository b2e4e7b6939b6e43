/*
 * Holds a week's backup schedules and throttle windows as two lists, and can join the throttle
 * list into one delimited string.
 */
package com.ca.arcserve.linuximaging.webservice.data.backup;

import java.util.List;

public class WeeklySchedule {
	private List<BackupSchedule> scheduleList;
	private List<ThrottleSchedule> throttleScheduleList;

	public List<BackupSchedule> getScheduleList() {
		return scheduleList;
	}

	public void setScheduleList(List<BackupSchedule> scheduleList) {
		this.scheduleList = scheduleList;
	}

	public List<ThrottleSchedule> getThrottleScheduleList() {
		return throttleScheduleList;
	}

	public void setThrottleScheduleList(List<ThrottleSchedule> throttleScheduleList) {
		this.throttleScheduleList = throttleScheduleList;
	}

	/**
	 * The throttling line of a backup job script: "dayOfWeek,HH:mm,HH:mm,limit" entries joined
	 * by ";"; null when there is no throttle schedule.
	 */
	public String throttleListToString() {
		// A null list and an empty list both give null rather than an empty string, so callers
		// must check for null.
		if (throttleScheduleList == null || throttleScheduleList.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (ThrottleSchedule item : throttleScheduleList) {
			// Each entry writes its day number first, so the builder is non-empty after the first
			// entry and ';' lands only between entries; two windows give "1,a,b,100;3,c,d,50",
			// where a to d are the times' string forms.
			if (sb.length() > 0) {
				sb.append(';');
			}
			// StringBuilder.append(Object) writes a null time as "null"; a null list element
			// throws NullPointerException here.
			sb.append(item.getDayOfWeek()).append(',').append(item.getStartTime()).append(',')
					.append(item.getEndTime()).append(',').append(item.getThrottleValue());
		}
		return sb.toString();
	}
}
