/*
 * Quartz job that loads every queued job script for the HeartBeatTemplateID template and starts
 * one daemon thread per script. Each thread runs sbin/checknodestatus.sh under the service home
 * path for the script's target server and passes the exit code to StandByService.updateNodeStatus.
 * execute returns without waiting, so the checks run in parallel, and a node listed twice is
 * checked twice.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;
import com.ca.arcserve.linuximaging.webservice.service.StandByService;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class HeartBeatJob implements Job {
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDetail jobDetail = context.getJobDetail();
		String templateID = jobDetail.getJobDataMap().getString("HeartBeatTemplateID");

		List<JobScript> jobQueueList = new JobQueueDAO().getJobQueueByTemplateID(templateID);
		for(JobScript js : jobQueueList) {	
			Thread thread = new Thread(new CheckNodeStatusThread(js.getTargetServer()));
			thread.setName("CheckNodeStatusThread" + js.getTargetServer());
			thread.setDaemon(true);
			thread.start();
		}
	}
	
	/**
	 * Inner class, so each instance is tied to the HeartBeatJob that created it.
	 */
	public class CheckNodeStatusThread implements Runnable {
		private Logger logger = Logger.getLogger(CheckNodeStatusThread.class);
		private String nodeName;

		public CheckNodeStatusThread(String targetNode) {
			nodeName = targetNode;
		}

		@Override
		public void run() {
			int status = checkNodeStatus();
			StandByService.getInstance().updateNodeStatus(nodeName, status);
		}
		
		private int checkNodeStatus() {
			String checkScript = ServiceContext.getInstance().getHomePath() + File.separator + "sbin" + File.separator + "checknodestatus.sh";
			try {
				ProcessBuilder builder = new ProcessBuilder(checkScript);
				// The node is passed to the script only through the nodename environment variable.
				builder.environment().put("nodename", nodeName);
				Process p = builder.start();

				// The script's exit code is the node status; a failure to start or wait for it
				// gives -1.
				return p.waitFor();
			} catch (Exception e) {
				logger.error("Failed to run script " + checkScript, e);
				return -1;
			}
		}
	}
}
