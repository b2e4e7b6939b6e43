/*
 * Returns what a registration hands back: the server's auth key and UUID, and the ids where
 * activity log and job history records start. activityLogStartId is an int, while
 * ActivityLog.recordID is a long.
 */
package com.ca.arcserve.linuximaging.webservice.data.register;


public class D2DServerRegistrationResponse {
	private String d2dServerAuthKey;
	private String d2dServerUUID;
	private int activityLogStartId;
	private int jobHistoryStartId;

	public String getD2dServerAuthKey() {
		return d2dServerAuthKey;
	}

	public void setD2dServerAuthKey(String d2dServerAuthKey) {
		this.d2dServerAuthKey = d2dServerAuthKey;
	}

	public String getD2dServerUUID() {
		return d2dServerUUID;
	}

	public void setD2dServerUUID(String d2dServerUUID) {
		this.d2dServerUUID = d2dServerUUID;
	}

	public int getActivityLogStartId() {
		return activityLogStartId;
	}

	public void setActivityLogStartId(int activityLogStartId) {
		this.activityLogStartId = activityLogStartId;
	}

	public int getJobHistoryStartId() {
		return jobHistoryStartId;
	}

	public void setJobHistoryStartId(int jobHistoryStartId) {
		this.jobHistoryStartId = jobHistoryStartId;
	}
}
