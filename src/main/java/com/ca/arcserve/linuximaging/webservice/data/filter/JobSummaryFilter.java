/*
 * Carries one int timeRange for a job summary query; left unset, it reads 0.
 */
package com.ca.arcserve.linuximaging.webservice.data.filter;


public class JobSummaryFilter {
	private int timeRange;

	public int getTimeRange() {
		return timeRange;
	}

	public void setTimeRange(int timeRange) {
		this.timeRange = timeRange;
	}
}
