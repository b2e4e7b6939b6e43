/*
 * Stores one window of a weekly throttle plan: a day-of-week int, start and end D2DTime values and
 * a long limit. WeeklySchedule.throttleListToString writes these four fields, in this order, as
 * one comma-separated entry.
 */
package com.ca.arcserve.linuximaging.webservice.data.backup;

import com.ca.arcserve.linuximaging.webservice.data.D2DTime;

/**
 * A throughput limit for a daily time window of a weekly schedule.
 */
public class ThrottleSchedule {
	private int dayOfWeek;
	private D2DTime startTime;
	/**
	 * No check keeps endTime after startTime.
	 */
	private D2DTime endTime;
	private long throttleValue;

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public D2DTime getStartTime() {
		return startTime;
	}

	public void setStartTime(D2DTime startTime) {
		this.startTime = startTime;
	}

	public D2DTime getEndTime() {
		return endTime;
	}

	public void setEndTime(D2DTime endTime) {
		this.endTime = endTime;
	}

	public long getThrottleValue() {
		return throttleValue;
	}

	public void setThrottleValue(long throttleValue) {
		this.throttleValue = throttleValue;
	}
}
