/*
 * Holds an ad hoc job's start and end Date, a session number kept as a String, and whether a
 * specific session was chosen. The setters keep the given Date objects, so changing one later
 * changes this script too.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import java.util.Date;

public class AdHocAssuredRecoveryJobScript {
	private Date endDate;
	private String sessionNum;
	private Date startDate;
	private boolean specificSessionSelected;

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getSessionNum() {
		return sessionNum;
	}

	public void setSessionNum(String sessionNum) {
		this.sessionNum = sessionNum;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public boolean isSpecificSessionSelected() {
		return specificSessionSelected;
	}

	public void setSpecificSessionSelected(boolean specificSessionSelected) {
		this.specificSessionSelected = specificSessionSelected;
	}
}
