/*
 * Quartz job that starts node discovery through NodeDiscoveryService. Exceptions are logged, not
 * rethrown, so Quartz records the run as finished normally.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import com.ca.arcserve.linuximaging.webservice.service.NodeDiscoveryService;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class NodeDiscoveryJob implements Job {
	
	public static final Logger logger=Logger.getLogger(NodeDiscoveryJob.class);
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.debug("begin to launch NodeDiscoveryJob");
		try {
			NodeDiscoveryService.getInstance().startDiscovery();
		} catch (Exception e) {
			logger.error("Failed to start node discovery", e);
		}
	}

}
