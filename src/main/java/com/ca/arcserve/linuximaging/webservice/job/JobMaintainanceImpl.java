/*
 * Tracks job statuses by job UUID in one static, synchronized map shared by every instance.
 * Submitting adds a status or merges it into an existing entry, updates merge into existing
 * entries only, and listing copies the current values. A background thread started by each
 * constructor call removes completed jobs every ten seconds.
 */
package com.ca.arcserve.linuximaging.webservice.job;

import com.ca.arcserve.linuximaging.search.fackclass.Logger;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JobMaintainanceImpl implements IJobMaintainance {

	private Logger logger = Logger.getLogger(JobMaintainanceImpl.class);
	/**
	 * Static, so all instances and their cleanup threads share one pool.
	 */
	static Map<String, JobStatus > jobStatusPool = Collections.synchronizedMap(new HashMap<String, JobStatus> ());
	private static volatile JobMaintainanceImpl instance;
	private Thread maintenanceThread;
	
	public static JobMaintainanceImpl getInstance(){
		if(instance==null){
			synchronized(JobMaintainanceImpl.class){
				if(instance==null){
					instance = new JobMaintainanceImpl();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Each construction starts another cleanup thread, so getInstance is the path that yields a
	 * single thread.
	 */
	public JobMaintainanceImpl(){
		startMaintanaceThread();
	}
	
	@Override
	public void submitJob(JobScript jobScript) throws JobMaintainaceException {
		JobStatus status = new JobStatus(jobScript);
		status.setStatus(5);
		// The check and the put run under the map's lock, so two submits with the same UUID cannot
		// both insert.
		synchronized(jobStatusPool){
			if(!jobStatusPool.containsKey(jobScript.getUuid())){
				jobStatusPool.put(jobScript.getUuid(), status);
			}else{
				// A duplicate UUID merges into the queued entry, so its original status object is
				// kept.
				updateJobStatus(status);
			}
		}
	}

	@Override
	public void updateJobStatus(JobStatus status) throws JobMaintainaceException {
		JobStatus statusInQueue = jobStatusPool.get(status.getUuid());
		if(statusInQueue!=null){
			statusInQueue.updateStatus(status);
		}else {
			JobMaintainaceException e = new JobMaintainaceException();
			e.setError(JobMaintainaceException.JobMaintainaceError.INVALID_JOB_UUID);
			// Thrown when the UUID is not in the pool, for example after the cleanup thread has
			// removed a completed job.
			throw e;
		}
	}

	@Override
	public JobStatus[] getJobStatusList() {
		// A zero-length array lets toArray allocate an array of the right size.
		JobStatus[] statusArray = new JobStatus[0];
		return jobStatusPool.values().toArray(statusArray);
	}
	
	protected void startMaintanaceThread(){
		maintenanceThread = new Thread(){
			@Override
			public void run() {
				while(true){
					try{
						// remove completed job
						synchronized(jobStatusPool){
							for(Iterator<JobStatus> iter = jobStatusPool.values().iterator(); iter.hasNext();){
								JobStatus s = iter.next();
								if(s.isJobComplete()){
									iter.remove();
								}
							}
						}
						Thread.sleep(10000);
					}catch(Exception e){
						logger.error(e.getMessage());
					}
				}
			}
		};
		maintenanceThread.start();
	}
}
