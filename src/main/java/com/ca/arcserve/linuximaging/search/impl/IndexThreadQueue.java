/*
 * Runs queued IndexFileThreads with concurrency limited by a pool of IndexConfig objects: each
 * started thread takes one config and returns it when it ends. A single maintainer thread, started
 * by the first getInstance call, loops every five seconds. On each pass it reclaims configs from
 * finished threads, starts waiting threads while configs remain, and keeps one JobStatus current.
 * When both queues empty after work has started, it records the job as finished in history and
 * resets, so the next batch opens a new status.
 */
package com.ca.arcserve.linuximaging.search.impl;

import com.ca.arcserve.linuximaging.search.fackclass.Logger;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfig;
import com.ca.arcserve.linuximaging.webservice.DAO.JobHistoryDAO;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.job.IJobMaintainance;
import com.ca.arcserve.linuximaging.webservice.job.JobMaintainaceException;
import com.ca.arcserve.linuximaging.webservice.job.JobMaintainanceImpl;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class IndexThreadQueue {

	/**
	 * configQueue is the pool, and its size caps how many threads run at once; with one seeded
	 * config, threads run one after another.
	 */
	private BlockingQueue<IndexConfig> configQueue = new LinkedBlockingQueue<IndexConfig>();
	/**
	 * executingQueue holds started threads until the maintainer sees them dead; waitingQueue holds
	 * threads not yet started.
	 */
	private BlockingQueue<Thread> executingQueue = new LinkedBlockingQueue<Thread>();
	private BlockingQueue<Thread> waitingQueue = new LinkedBlockingQueue<Thread>();
	private Logger logger = Logger.getLogger(IndexThreadQueue.class);

	Thread maintainThread = new MaintainQueue();
	private static volatile IndexThreadQueue instance = null;

	public static IndexThreadQueue getInstance() {
		if (instance == null) {
			synchronized (IndexThreadQueue.class) {
				if (instance == null) {
					instance = new IndexThreadQueue();
					// Started inside the lock, so the maintainer starts once for the one instance.
					instance.maintainThread.start();
				}
			}
		}

		return instance;
	}

	/**
	 * Only IndexFileThread instances belong here, because the maintainer casts every entry to that
	 * type.
	 */
	public void addThread(Thread t) {

		waitingQueue.add(t);
	}

	public void addConfig(List<IndexConfig> configList) {
		for (IndexConfig config : configList) {
			configQueue.add(config);
		}

	}

	public void addConfig(IndexConfig config) {
		configQueue.add(config);
	}

	public synchronized boolean isConfigEmpty() {
		return configQueue.isEmpty();
	}

	public synchronized boolean isStarted() {
		if (instance == null)
			return false;

		return instance.maintainThread.isAlive();
	}

	public void stated() {

		maintainThread.start();

	}

	/**
	 * Returns null when the pool is empty.
	 */
	private synchronized IndexConfig getFreeConfig() {
		if (configQueue.isEmpty())
			return null;
		return configQueue.poll();
	}

	public class MaintainQueue extends Thread {

		JobStatus status = null;
		/**
		 * bFirst true means no status is open: the next started thread opens one, and an idle pass
		 * while a status is open closes it.
		 */
		boolean bFirst = true;

		@Override
		public void run() {
			while (true) {
				try {
					if (executingQueue.isEmpty() && waitingQueue.isEmpty()) {
						if (!bFirst) {
							try {
								submitIndexJobCompleted();
							} catch (Exception e) {

							}
							bFirst = true;
						}
					} else {

						if (!bFirst) {
							updateStatus();
						}

						// finished threads give their config back to the pool
						for (Thread t : executingQueue) {
							// Removing during iteration is allowed because this queue's iterator
							// is weakly consistent and does not throw
							// ConcurrentModificationException.
							if (!t.isAlive()) {
								IndexConfig config = (((IndexFileThread) t)
										.getConfig());

								addConfig(config);
								executingQueue.remove(t);
							}
						}

						// Starts threads while both a waiting thread and a free config exist; for
						// example, with 3 waiting and 1 config, one starts now and the rest on
						// later passes as configs come back.
						while (!waitingQueue.isEmpty()
								&& !configQueue.isEmpty()) {
							Thread t = null;
							while (t == null && !waitingQueue.isEmpty()) {
								t = waitingQueue.poll();
							}

							IndexFileThread thread = (IndexFileThread) t;

							// The pooled config replaces the one given at construction, so the
							// thread mounts into that config's directory.
							thread.setConfig(getFreeConfig());
							executingQueue.add(thread);

							// The first thread of a batch opens the job status, and its script and
							// host stand for the whole batch.
							if (bFirst) {
								initJobStatus(thread.getScript(),
										thread.getD2dhost());
								bFirst = false;
							}

							t.start();
						}
					}
					// A finished thread's config can be reclaimed up to five seconds after the
					// thread ends.
					Thread.sleep(5000);
				} catch (Exception e) {
					// Exceptions are printed and the loop continues, so the maintainer does not
					// exit.
					e.printStackTrace();
				}

			}
		}

		private void initJobStatus(JobScript script, String nodename) {
			// Times are in epoch seconds, so the elapsed time starts at about zero.
			long executeTime = Calendar.getInstance().getTimeInMillis() / 1000;
			status = new JobStatus(script);
			status.setJobID(0);
			status.setExecuteTime(executeTime);
			status.setElapsedTime(System.currentTimeMillis() / 1000
					- executeTime);
			status.setStatus(5);
			status.setFinishTime(0);
			status.setThroughput(0);
			status.setProgress(0);
			status.setJobPhase(0);
			status.setProcessedData(0);
			status.setVolume("");
			status.setRepeat(false);
			status.setTargetServer(nodename);

			updateStatus();
		}

		/**
		 * Does nothing when no status was opened. Otherwise it stamps the finish time, writes the
		 * history record and pushes the final status.
		 */
		private void submitIndexJobCompleted() {

			long currentSec = Calendar.getInstance().getTimeInMillis() / 1000;
			if (status != null) {
				status.setElapsedTime(currentSec
						- status.getExecuteTime());
				status.setFinishTime(currentSec);
				status.setLastResult(1);
				status.setStatus(100);
				JobHistoryDAO dao = new JobHistoryDAO();
				dao.insertJobHistory(status);
				updateStatus();
			}
		}

		/**
		 * Needs status to be set. The elapsed time is recomputed from the execute time on each
		 * call, and update failures are logged with the error's ordinal.
		 */
		private void updateStatus() {

			IJobMaintainance maintainance = JobMaintainanceImpl.getInstance();
			try {
				status.setElapsedTime(Calendar.getInstance()
						.getTimeInMillis() / 1000 - status.getExecuteTime());
				maintainance.updateJobStatus(status);
			} catch (JobMaintainaceException e) {

				logger.error(String.format("JobMaintainaceException error :%d",
						e.getError().ordinal()));
			}

		}
	}

}
