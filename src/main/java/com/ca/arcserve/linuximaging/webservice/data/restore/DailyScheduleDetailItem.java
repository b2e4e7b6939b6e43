/*
 * Pairs an unchecked int dayOfWeek with a list of ScheduleDetailItem start/end entries.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;

import java.util.List;

public class DailyScheduleDetailItem {
	private int dayOfWeek;
	private List<ScheduleDetailItem> scheduleDetailItems;

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	/**
	 * Returns the stored list itself, which is null until set; edits made through it change this
	 * item.
	 */
	public List<ScheduleDetailItem> getScheduleDetailItems() {
		return scheduleDetailItems;
	}

	public void setScheduleDetailItems(List<ScheduleDetailItem> scheduleDetailItems) {
		this.scheduleDetailItems = scheduleDetailItems;
	}
}
