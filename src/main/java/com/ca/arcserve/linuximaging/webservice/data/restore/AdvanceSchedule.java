/*
 * Wraps a list of daily schedule detail items; the list is stored and returned as given with no
 * copy, so changes made to it show through here.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;

import java.util.List;

public class AdvanceSchedule {
	private List<DailyScheduleDetailItem> dailyScheduleDetailItems;

	public List<DailyScheduleDetailItem> getDailyScheduleDetailItems() {
		return dailyScheduleDetailItems;
	}

	public void setDailyScheduleDetailItems(List<DailyScheduleDetailItem> dailyScheduleDetailItems) {
		this.dailyScheduleDetailItems = dailyScheduleDetailItems;
	}
}
