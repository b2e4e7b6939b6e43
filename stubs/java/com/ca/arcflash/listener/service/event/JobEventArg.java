// Stands in for the recovery point server's job event argument: one job monitor.
package com.ca.arcflash.listener.service.event;

import com.ca.arcflash.webservice.data.FlashJobMonitor;

public class JobEventArg {
	private FlashJobMonitor jobMonitor;

	public void setJobMonitor(FlashJobMonitor jobMonitor) {
		this.jobMonitor = jobMonitor;
	}
}
