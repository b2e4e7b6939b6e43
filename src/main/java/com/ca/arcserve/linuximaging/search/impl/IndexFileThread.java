/*
 * Indexes one recovery point on its own thread. run mounts the point with the mountrp command into
 * the config's mount directory, passes it to LinuxIndexImpl, and unmounts at the end. Each
 * external command has its stdout and stderr drained on daemon threads and is waited on for up to
 * 30 seconds. IndexThreadQueue swaps in a pooled config through setConfig before starting the
 * thread, so that config decides the mount directory.
 */
package com.ca.arcserve.linuximaging.search.impl;

import com.ca.arcserve.linuximaging.search.fackclass.Logger;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfig;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IndexFileThread extends Thread {

	/**
	 * IndexJob selects the job script whose file name contains this value.
	 */
	public static String jobUUID = "187F7F1A-F955-4431-AB9B-BC0B8BDBEE6B";

	private Logger log = Logger.getLogger(IndexFileThread.class);
	private String dest;
	private String rootPath;
	private String d2dhost;
	private String sessGuid;
	private IndexConfig config;
	private JobScript script;
	private RecoveryPoint rp;

	final long timeout = 30000L; // 30 sec

	public IndexFileThread(String dest, String rootPath, String d2dhost,
			String sessGuid, RecoveryPoint rp, IndexConfig config,
			JobScript script) {

		init(dest, rootPath, d2dhost, sessGuid, rp, config, script);
	}

	public void init(String dest, String rootPath, String d2dhost,
			String sessGuid, RecoveryPoint rp, IndexConfig config,
			JobScript script) {
		this.dest = dest;
		this.rootPath = rootPath;
		this.d2dhost = d2dhost;
		this.sessGuid = sessGuid;
		this.config = config;
		this.script = script;
		this.rp = rp;
	}

	@Override
	public void run() {
		try {
			// The early return still passes through finally, so an unmount is attempted even when
			// the mount failed.
			if (!mountRecoveryPoint(dest, d2dhost, sessGuid)) {
				log.error("Failed to mount recovery point " + sessGuid);
				return;
			}

			LinuxIndexImpl indexer = new LinuxIndexImpl();

			indexer.start(dest, rootPath, d2dhost, sessGuid, rp, config);

		} catch (Exception e) {
			// Indexing errors are logged with a stack trace, and the finally block then unmounts.
			log.error(e.getMessage());
			e.printStackTrace();
		} finally {
			// Unmount errors are caught here so they cannot escape run; they are logged without a
			// stack trace.
			try{
				umountRecoveryPoint();
			}catch(Exception e){
				log.error(e.getMessage());
			}
		}

	}

	/**
	 * Builds the path dest/machine/rpName, adding a separator to dest only when it is missing. For
	 * example, dest "/backup", machine "h1" and rpName "S1" give "/backup/h1/S1". The mount
	 * directory is created first if it is absent.
	 */
	private boolean mountRecoveryPoint(String dest, String machine,
			String rpName) throws IOException, InterruptedException {
		String mountCommand = "mountrp -r %s -m %s -p %s";
		String rpPath = dest;
		if (!rpPath.endsWith(File.separator))
			rpPath += File.separator;
		rpPath += machine + File.separator + rpName;
		
		File moutDir = new File(config.getMountDir());
		if (!moutDir.exists())
			moutDir.mkdirs();
		
		String command = String.format(mountCommand, rpPath,
				config.getMountDir(), "a");
		Process p = Runtime.getRuntime().exec(command);
		// Closing stdin tells the child that no input follows. Draining both output streams keeps
		// it from stalling on a full pipe.
		p.getOutputStream().close();
		drain(p.getInputStream());
		drain(p.getErrorStream());
		// wait needs the monitor of p, hence the synchronized block; it returns after at most
		// timeout milliseconds or on a notify.
		synchronized (p) {
			p.wait(timeout);
		}
		// 2 is a complete mount and 0 one still going on, as BrowseService reads them.
		if (p.exitValue() != 0 && p.exitValue() != 2)
			return false;
		return true;
	}

	/**
	 * Always returns true; the unmount command's result is not checked.
	 */
	private boolean umountRecoveryPoint() throws IOException,
			InterruptedException {
		String umountCommand = "mountrp -u %s";
		String command = String.format(umountCommand, config.getMountDir());
		Process p = Runtime.getRuntime().exec(command);
		p.getOutputStream().close();
		drain(p.getInputStream());
		drain(p.getErrorStream());
		synchronized (p) {
			p.wait(timeout);
		}
		return true;
	}

	/**
	 * Each stream is read to its end on a daemon thread, so these readers cannot keep the JVM
	 * alive.
	 */
	private void drain(final InputStream in) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					ServiceUtils.discard(in);
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Called by IndexThreadQueue before start. Mount and unmount both read config, so changing it
	 * while the thread runs would unmount a different directory.
	 */
	public void setConfig(IndexConfig config) {
		this.config = config;
	}

	public IndexConfig getConfig() {
		return config;
	}

	public String getD2dhost() {
		return d2dhost;
	}

	public String getSessGuid() {
		return sessGuid;
	}

	public JobScript getScript() {
		return script;
	}

}
