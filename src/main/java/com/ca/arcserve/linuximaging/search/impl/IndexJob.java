/*
 * Turns a submitted job into per-recovery-point index work. submit finds the job script file
 * tagged with IndexFileThread.jobUUID, registers the job, and loads the index config from that
 * file. Then, for every backup destination, it lists machines and their recovery points and queues
 * one IndexFileThread for each on the shared IndexThreadQueue, which starts them as pooled configs
 * free up.
 */
package com.ca.arcserve.linuximaging.search.impl;

import com.ca.arcserve.linuximaging.search.fackclass.Logger;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfig;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfigFactory;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.restore.BackupMachine;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacade;
import com.ca.arcserve.linuximaging.webservice.job.IJobMaintainance;
import com.ca.arcserve.linuximaging.webservice.job.JobMaintainanceImpl;
import com.ca.arcserve.linuximaging.webservice.service.BackupLocationManageService;
import com.ca.arcserve.linuximaging.webservice.service.RestoreService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class IndexJob {
	NativeFacade facadeInstance;

	private Logger log = Logger.getLogger(IndexJob.class);
	/**
	 * Static so that the config pool is seeded at most once per JVM, even when two submits race
	 * past the empty check.
	 */
	private static final AtomicBoolean configSeeded = new AtomicBoolean(false);
	IndexConfig config;

	public IndexJob(NativeFacade facade) {

		this.facadeInstance = facade;
	}

	public void submit(JobScript script) {
		String jobScriptDirectoryPath = ServiceContext.getInstance()
				.getJobScriptFolder();
		String jobName = "";
		// listFiles gives null when the folder is missing or unreadable; then, or when no name
		// matches, jobName stays empty. Only the first matching file in listing order is used, and
		// that order is not defined.
		File[] files = new File(jobScriptDirectoryPath).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().contains(IndexFileThread.jobUUID)) {
					jobName = jobScriptDirectoryPath + File.separator
							+ f.getName();
					break;
				}
			}

		}
		IJobMaintainance maintainance = JobMaintainanceImpl.getInstance();
		// A failure of submitJob is ignored, so indexing goes ahead whether or not the job was
		// registered.
		try {
			maintainance.submitJob(script);
		} catch (Exception e) {
		}
		config = IndexConfigFactory.getIndexConfiguration(jobName);

		List<String> destsList = config.getBackupDests();
		for (String dest : destsList) {
			try {
				// The first getInstance call also starts the queue's maintainer thread.
				IndexThreadQueue queue = IndexThreadQueue.getInstance();
				if (queue.isConfigEmpty() && configSeeded.compareAndSet(false, true)) {
					queue.addConfig(config);
				}

				// Ensures dest ends with a separator; for example, "/backup" becomes "/backup/".
				if (!dest.endsWith(File.separator)) {
					dest += File.separator;
				}

				BackupLocationInfo backupLocationInfo = new BackupLocationInfo();
				backupLocationInfo.setBackupDestLocation(dest);
				// a folder of this server: IndexFileThread mounts the recovery points from this path
				backupLocationInfo.setType(BackupLocationManageService.BACKLOCATION_TYPE_SERVER_LOCAL);
				List<BackupMachine> machines = RestoreService.getInstance()
						.getMachineList(backupLocationInfo);

				for (BackupMachine machine : machines) {
					List<RecoveryPoint> rpList = RestoreService.getInstance()
							.getRecoveryPointListByDate(backupLocationInfo,
									machine.getMachineName(), null, null);

					for (RecoveryPoint rp : rpList) {
						try {
							// Each thread gets the job's config and its mount directory as root;
							// the queue replaces the config from its pool before starting the
							// thread.
							IndexFileThread thread = new IndexFileThread(dest,
									config.getMountDir(),
									machine.getMachineName(), rp.getName(), rp,
									config, script);

							queue.addThread(thread);
						} catch (Exception e) {
							log.error(e.getMessage());
						}
					}

				}

			} catch (Throwable e) {
				// Catching Throwable confines any failure to this destination, so the remaining
				// destinations are still scanned.
				log.error(e.getMessage());
			}
		}
	}

}
