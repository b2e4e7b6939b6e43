/*
 * Manages standby jobs and the heartbeat failure counts of their source nodes. Submitting a job
 * loads its real password, encrypts it, saves it through JobScriptDAO, schedules its heartbeat job
 * and seeds the in-memory node map; scheduleStandbyJob does the same scheduling and seeding for
 * every saved job. Deleting removes the script and drops the template's heartbeat job once no
 * queued job for that template remains. updateNodeStatus counts consecutive failures per node
 * against the job's heartbeat setting.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobScriptDAO;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.standby.PhysicalStandByJobScript;
import com.ca.arcserve.linuximaging.webservice.data.standby.StandByJobScript;
import com.ca.arcserve.linuximaging.webservice.service.internal.HeartBeatNodeStatus;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

public class StandByService extends BaseService
{	
	private static final Logger logger = Logger.getLogger(StandByService.class);

	private final static StandByService instance = new StandByService();	
	
	/**
	 * Keyed by node name and shared by all jobs, so a node listed in several jobs takes the
	 * failure threshold of whichever job was seeded last.
	 */
	private Map<String, HeartBeatNodeStatus> sourceNodeMap = new ConcurrentHashMap<String, HeartBeatNodeStatus>();
	
	private StandByService(){
	}
	
	public static StandByService getInstance(){
		return instance;
	}
	
	/**
	 * A status created here for an unknown node is not put into the map, so counts persist only
	 * for nodes seeded by initSourceNodeMap.
	 */
	public void updateNodeStatus(String nodeName, int status){
		HeartBeatNodeStatus nodeStatus = sourceNodeMap.get(nodeName);
		if(nodeStatus == null)
		{
			nodeStatus = new HeartBeatNodeStatus();
			nodeStatus.setNodeName(nodeName);
		}
		// 0 resets the count; any other value is a failure.
		if(status == 0)
		{
			nodeStatus.setFailedTime(0);
		}
		else
		{
			int failedTime = nodeStatus.getFailedTime() + 1;
			// On reaching the threshold the failure is logged but the count is not stored, so it
			// stays one below and each later failure logs again. With a threshold of 3, failures
			// store 1 and 2, the third logs, and the fourth logs again.
			if(failedTime == nodeStatus.getFailedTimeSetting())
			{
				logger.error("source node " + nodeStatus.getNodeName() + " is down. Launch instance bmr job ");
			}
			else
			{
				nodeStatus.setFailedTime(failedTime);
			}
		}
	}
	
	/**
	 * The null check on the saved script runs after scheduling and seeding, which use the saved
	 * copy and the passed job respectively. It returns -1 for a null save and 0 on success, and a
	 * SchedulerException propagates.
	 */
	public int submitStandbyJob(StandByJobScript job) throws ServiceException, SchedulerException{
		EncryptionService.getInstance().loadRealPassword(job);
		EncryptionService.getInstance().encryptStandbyJobScript(job);
		StandByJobScript jobScript = new JobScriptDAO().saveOrUpdateStandbyJob(job);
		ScheduleService.getInstance().scheduleHeartBeatJob(jobScript);
		initSourceNodeMap(job);
		if(jobScript == null){
			return -1;
		}
		return 0;
	}
	
	/**
	 * Existing entries keep their failure count and only take the job's heartbeat time as the new
	 * threshold.
	 */
	public void initSourceNodeMap(StandByJobScript job){
		for(TargetMachineInfo machine : job.getSourceNodeList())
		{
			HeartBeatNodeStatus nodeStatus = sourceNodeMap.get(machine.getName());
			if(nodeStatus == null)
			{
				nodeStatus = new HeartBeatNodeStatus();
				nodeStatus.setFailedTime(0);
				nodeStatus.setNodeName(machine.getName());
				nodeStatus.setFailedTimeSetting(job.getHeartBeatTime());
				sourceNodeMap.put(machine.getName(), nodeStatus);
			}
			else
			{
				nodeStatus.setFailedTimeSetting(job.getHeartBeatTime());
			}
		}
	}

	public PhysicalStandByJobScript getPhysicalStandByJobScript(String jobUUID) throws ServiceException{
		// The cast throws ClassCastException if the stored script is another StandByJobScript
		// subtype.
		PhysicalStandByJobScript jobScript = (PhysicalStandByJobScript)new JobQueueDAO().getStandbyJobScriptByUUID(jobUUID);
		EncryptionService.getInstance().filterStandbyJobScript(jobScript);
		return jobScript;
	}

	/**
	 * Returns -1 only on a database error. A scheduler error is logged and 0 is returned, since
	 * the script has already been deleted by then.
	 */
	public int deleteStandbyJob(String jobUUID){
		JobQueueDAO jobQueueDAO = new JobQueueDAO();
		StandByJobScript js = jobQueueDAO.getStandbyJobScriptByUUID(jobUUID);
		try 
		{
			jobQueueDAO.deleteStandByJobScript(js);
			List<JobScript> jobQueueList = jobQueueDAO.getJobQueueByTemplateID(js.getTemplateID());
			// The heartbeat job is deleted by template ID, so it is removed only when no queued
			// job for that template remains.
			if(jobQueueList == null || jobQueueList.size() == 0){
				ScheduleService.getInstance().deleteHeartBeatJob(js.getTemplateID());
			}
		} 
		catch (SQLException e) 
		{
			logger.error("delete standby job error db error", e);
			return -1;
		} 
		catch (SchedulerException e) 
		{
			logger.error("delete standby job error scheduler error", e);
		}

		return 0;
	}

	/**
	 * A scheduler failure for one job is logged and the loop goes on to the next; a null or empty
	 * list does nothing.
	 */
	public void scheduleStandbyJob(){
		List<StandByJobScript> jobList = new JobScriptDAO().getStandByJobScript();
		if (jobList != null && jobList.size() > 0){
			for(StandByJobScript job : jobList){
				try 
				{
					ScheduleService.getInstance().scheduleHeartBeatJob(job);
					initSourceNodeMap(job);
				} 
				catch (SchedulerException e) 
				{
					logger.error("Failed to schedule standby job", e);
				}
			}
		}
	}
}
