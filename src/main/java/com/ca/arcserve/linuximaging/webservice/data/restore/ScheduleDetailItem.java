/*
 * One time window as a D2DTime start and end. Either may be null, and nothing checks that start
 * comes before end.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;

import com.ca.arcserve.linuximaging.webservice.data.D2DTime;

public class ScheduleDetailItem {
	private D2DTime endTime;
	private D2DTime startTime;

	public D2DTime getEndTime() {
		return endTime;
	}

	public void setEndTime(D2DTime endTime) {
		this.endTime = endTime;
	}

	public D2DTime getStartTime() {
		return startTime;
	}

	public void setStartTime(D2DTime startTime) {
		this.startTime = startTime;
	}
}
