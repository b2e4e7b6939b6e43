/*
 * Singleton that starts three named background threads running ServerMonitor, CPUMonitor and
 * JobMonitor, and interrupts them on shutdown. start must run before shutdown, because shutdown
 * dereferences the thread fields that start assigns. A second start overwrites the fields and
 * leaves the earlier threads unreferenced here.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcserve.linuximaging.webservice.servlet.CPUMonitor;
import com.ca.arcserve.linuximaging.webservice.servlet.JobMonitor;
import com.ca.arcserve.linuximaging.webservice.servlet.ServerMonitor;

public class MonitorService extends BaseService {

	private static final MonitorService instance = new MonitorService();
	private Thread serverMonitorThread;
	private Thread cpuMonitorThread;
	private Thread jobMonitorThread;
	
	public static MonitorService getInstance() {
		return instance;
	}

	public void start() {
		serverMonitorThread = new Thread(new ServerMonitor());
		serverMonitorThread.setName("ServerMonitorThread");
		serverMonitorThread.start();
		
		cpuMonitorThread = new Thread(new CPUMonitor());
		cpuMonitorThread.setName("CPUMonitorThread");
		cpuMonitorThread.start();

		jobMonitorThread = new Thread(new JobMonitor());
		jobMonitorThread.setName("JobMonitorThread");
		jobMonitorThread.start();
	}

	public void shutdown() {
		serverMonitorThread.interrupt();
		cpuMonitorThread.interrupt();
		jobMonitorThread.interrupt();
	}
}
