/*
 * Runs shell commands and scripts that build a live boot ISO and that check the file-serving
 * daemons used around it. lockFile and unlockFile keep a static map from a normalized path to an
 * OS-level lock on that file. cmdWithLock and ensureNFSFunctioning wrap their work between these
 * two calls. cmd delegates to cmdWithIO, which merges stderr into stdout and returns the exit
 * code, or -1 on an exception. prepareBootISO builds kernel boot arguments from the server's
 * address and hands them to the ISO script through environment variables.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class LiveCDService {

	public final static String RESTORE_PACKAGE_NAME = "LinuxImage-restore-client-x64.tar.gz";
	public final static String MIGRATION_BMR_SCRIPT = "installpackage.sh";
	public final static String MAKE_LIVE_CD_SCRIPT = "ivm_make_iso.sh";
	/**
	 * Get the instance of the log file.
	 */
	private static final Logger logger = Logger.getLogger(LiveCDService.class);

	/**
	 * Holds an exclusive lock on a file together with the stream and channel it was taken through,
	 * so that release can close all three.
	 */
	private static class FileLockObject {
		private File				lockFile;
		private FileOutputStream	stream;
		private FileChannel			channel;
		private FileLock			lock;

		public FileLockObject(String targetFile) throws Exception {
			this.lockFile = null;
			this.stream = null;
			this.channel = null;
			this.lock = null;

			this.lockFile = new File(targetFile);
			// Creates any missing parent directories; a path with no parent makes getParentFile
			// return null, which throws here and reaches lockFile as a failure.
			this.lockFile.getParentFile().mkdirs();

			if (!this.lockFile.exists()) {
				this.lockFile.createNewFile();
			}

			// Append mode opens the file without truncating an existing lock file's contents.
			this.stream = new FileOutputStream(this.lockFile, true);
			this.channel = this.stream.getChannel();
			try {
				// tryLock returns null at once instead of waiting when another process holds the
				// lock, and throws OverlappingFileLockException if this JVM already holds an
				// overlapping one.
				this.lock = channel.tryLock();
			} finally {
				// Closes the stream on a null lock or on an exception from tryLock; a thrown
				// exception still propagates after this block.
				if (this.lock == null) {
					this.stream.close();
				}
			}

			// Because of this check, a constructed object always holds its lock.
			if (this.lock == null) {
				throw new IOException("Failed to acquire lock for " + targetFile);
			}
		}

		/**
		 * Releases the lock, then the channel, then the stream, and attempts each step even when
		 * an earlier one fails; any failure is logged and makes the result false.
		 */
		public Boolean release() {
			Boolean rc = true;

			if (this.lock != null) {
				try {
					this.lock.release();
				} catch (IOException e) {
					rc = false;
					logger.error("Failed to release lock", e);
				}
			}
			if (this.channel != null) {
				try {
					this.channel.close();
				} catch (IOException e) {
					rc = false;
					logger.error("Failed to close channel", e);
				}
			}
			if (this.stream != null) {
				try {
					this.stream.close();
				} catch (IOException e) {
					rc = false;
					logger.error("Failed to close stream", e);
				}
			}

			return rc;
		}
	}

	/**
	 * Locks held by this JVM, keyed by normalized path; it is read and changed only inside the
	 * synchronized lockFile and unlockFile.
	 */
	private final static Map<String, FileLockObject> lockedFiles = new HashMap<String, FileLockObject>();
	/**
	 * A path already in the map returns false at once, so a second call for the same path fails
	 * instead of blocking. Example: "/a/b/../c.lck" normalizes to "/a/c.lck", which is both the
	 * key and the file locked. Invalid URI syntax, such as a space in the path, a lock held
	 * elsewhere, or an IO error is logged and yields false.
	 */
	public static synchronized boolean lockFile(String targetFile) {
		boolean rc = false;
		
		try {
			String normalizedLockFilePath = new URI(targetFile).normalize().getPath();
			
			if (lockedFiles.get(normalizedLockFilePath) != null) {
				return false;
			}
			
			lockedFiles.put(normalizedLockFilePath, new FileLockObject(normalizedLockFilePath));
			rc = true;
		} catch (Exception e) {
			rc = false;
			logger.error("Failed to lock file: " + targetFile);
			logger.error("  Detail: " + e.toString());
		}
		
		return rc;
	}
	
	/**
	 * A path not in the map returns true, so unlocking twice counts as success. The entry is
	 * removed before release, so the key is gone even when release reports false.
	 */
	public static synchronized boolean unlockFile(String targetFile) {
		boolean rc = false;

		try {
			String normalizedLockFilePath = new URI(targetFile).normalize().getPath();
			if (lockedFiles.get(normalizedLockFilePath) == null) {
				return true;
			}
			
			FileLockObject flo = lockedFiles.remove(normalizedLockFilePath);
			rc = flo.release();
		} catch (Exception e) {
			rc = false;
			logger.error("Failed to unlock file: " + targetFile);
			logger.error("  Detail: " + e.toString());
		}
		
		return rc;
	}

	public static int cmd(String... args) {
		return LiveCDService.cmdWithIO(null, null, args);
	}
	/**
	 * Runs args directly without a shell, with stderr merged into stdout. Any input is written and
	 * stdin closed before output is read. Lines are appended without their terminators, so
	 * "a\nb\n" becomes "ab". Returns -1 if starting, IO or waiting throws.
	 */
	public static int cmdWithIO(String input, StringBuilder redirectedOutput,
			String... args) {
		try {
			ProcessBuilder builder = new ProcessBuilder(args);
			builder.redirectErrorStream(true);

			Process proc = builder.start();
			if (input != null) {
				OutputStream stdin = proc.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(stdin));
				writer.write(input);
				writer.close();
			}

			if (redirectedOutput != null) {
				InputStream stdout = proc.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stdout));
				String line;
				while ((line = reader.readLine()) != null) {
					redirectedOutput.append(line);
				}
				reader.close();
			}

			int rc = proc.waitFor();
			// A nonzero exit is only logged, with one argument per line, and is returned for the
			// caller to judge.
			if (rc != 0) {
				logger.warn("Possible failed cmd, rc: " + rc + "; arguments: ");
				for (String arg : args) {
					logger.warn(arg);
				}
			}
			return rc;
		} catch (Exception e) {
			logger.error("Failed to run command: ", e);
			return -1;
		}
	}

	/**
	 * cmd receives cmdstr as its only array element, so the whole string is run as one program
	 * name with no arguments. Returns -1 without running anything when the lock cannot be taken.
	 */
	public static int cmdWithLock(String cmdstr, String lockFile) {
		Integer rc = -1;
		
		if (lockFile(lockFile)) {
			rc = LiveCDService.cmd(cmdstr);
			unlockFile(lockFile);
		} else {
			rc = -1;
		}
		
		return rc;
	}
	
	public static Boolean removePath(String path) {
		try {
			// rm -rf also exits 0 for a path that does not exist, so that case returns true.
			return cmd("rm", "-rf", path) == 0;
		} catch (Exception e) {
			logger.error("Failed to remove target path " + path + "\n" + e.toString());
		}
		return false;
	}

	/**
	 * On success returns the ISO path under the home tmp folder. Returns null when there are no
	 * local addresses or when the script does not exit 0.
	 */
	public static String prepareBootISO(int jobid, String uuid, String bootMAC,
			String netcfg, boolean includeClientPackage, boolean isUEFI,
			boolean isNat, String vpnAddress) {

		List<String> ipList = CommonUtil.getLocalMachineIpList();
		// A null or empty address list ends the method before any script runs.
		if (ipList == null || ipList.size() == 0) {
			logger.error("Failed to get backup server ip.");
			return null;
		}
		String proto = ServiceContext.getInstance().getLocalServer().getProtocol();
		// The server name is resolved to an address; it goes into the callback URL and is excluded
		// from iplist below.
		String ip = ServiceUtils.getIpFromHostname(ServiceContext.getInstance().getLocalServer().getServerName());
		int port = ServiceUtils.getLocalServerPort(ServiceContext.getInstance()
				.getLocalServer().getPort());
		
		String VM_D2D_URL = proto + "://" + ip;
		VM_D2D_URL += ":" + port;
		String APP_SVR_URI = "/WebServiceImpl/ReceiveIP";
		String url = VM_D2D_URL + APP_SVR_URI + "?jobid=" + jobid + "&uuid="
				+ uuid;

		String VM_BOOT_ARGS = netcfg + " BOOTIF=00-" + bootMAC + " svrurl="
				+ url;

		if (ipList.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < ipList.size(); i++) {
				if (!ip.equalsIgnoreCase(ipList.get(i)))
					sb.append(ipList.get(i) + ",");
			}
			if (sb.length() > 0) {
				VM_BOOT_ARGS += " iplist="
						+ sb.substring(0, sb.length() - 1);
			}
		}

		if (isNat) {
			VM_BOOT_ARGS += " vpnaddr=" + vpnAddress;
		}

		// This only computes the name returned on success; nothing here creates the file or checks
		// that it exists.
		String cdname = ServiceContext.getInstance().getHomePath() + File.separator
				+ "tmp" + File.separator + "image-livecd-" + uuid +".iso";

		ProcessBuilder builder = new ProcessBuilder(ServiceContext.getInstance().getHomePath()
				+ File.separator + "sbin" + File.separator + "ivm_make_iso.sh");
		// The script receives its options only through these environment variables, not as
		// arguments.
		builder.environment().put("IVM_NEED_UEFI", isUEFI ? "yes" : "no");
		builder.environment().put("IVM_NEED_BMRPKG", includeClientPackage ? "yes" : "no");
		builder.environment().put("IVM_JOB_UUID", uuid);
		builder.environment().put("IVM_BOOT_ARGS", VM_BOOT_ARGS);
		builder.redirectErrorStream(true);
		int ret = -1;

		try {
			Process p = builder.start();
			// ret stays -1 if start or waitFor throws, and that value falls into the failure
			// branch below.
			ServiceUtils.discard(p.getInputStream());
			ret = p.waitFor();
		} catch (IOException e) {
			logger.error("Failed to generate live cd IOException.", e);
		} catch (InterruptedException e) {
			logger.error("Failed to generate live cd InterruptedException.", e);
		}
		if (ret != 0) {
			logger.error("Failed to create live cd. ret = " + ret);
			return null;
		}
		logger.info("Generate live cd. Name: " + cdname + " mac: " + bootMAC);
		return cdname;
	}

	public static Boolean ensureHttpdFunctioning() {
		StringBuilder output = new StringBuilder();
		// The check exits 0 only when exactly one ps line matches busybox, httpd and the share
		// path together; the count printed by echo is logged in every case.
		int rc = cmdWithIO(null, output, "bash", "-c", "rc=$(ps wwwaux | grep busybox | grep httpd | grep " + CommonUtil.PATH_D2D_SERVER_HOME + "/share | wc -l); echo $rc; [ $rc -eq 1 ] && exit 0; exit 1");
		logger.warn("Output: " + output.toString());

		if (rc == 0) {
			return true;
		}

		// Extracts only sbin/busybox from the gzipped initrd into a new temp folder, starts its
		// httpd on port 8013 serving the share folder, then deletes the folder. The exit status is
		// httpd's own, or the failed test's status when busybox was not extracted.
		rc = cmd("bash", "-c", "D=$(mktemp -d --tmpdir=" + CommonUtil.PATH_D2D_SERVER_HOME + "/tmp); cd $D; gunzip -d -c " + CommonUtil.PATH_D2D_SERVER_HOME + "/bootimage/initrd.img | cpio -idm sbin/busybox; [ -f $D/sbin/busybox ] && $D/sbin/busybox httpd -p 8013 -h " + CommonUtil.PATH_D2D_SERVER_HOME + "/share/; RC=$?; rm -rf $D; exit $RC; ");

		if (rc == 0) {
			return true;
		}

		logger.error("Failed to start httpd. rc = " + rc);
		return false;
	}
	
	// check NFS server, and NFS configuration
	public static Boolean ensureNFSFunctioning() {
		// If APP_ROOT is unset, getenv returns null and the path becomes "null/share".
		String D2D_SHARE_PATH = System.getenv("APP_ROOT") + "/share";
		int rc = 1;
		Boolean res = true;

		// Check whether the NFS Service is running on server.
		rc = cmd("bash", "-c", "ps ww -eo comm | grep nfsd");
		// grep exits nonzero when no process command name contains nfsd.
		if (rc != 0) {
			// NFSD is not running on this server.
			logger.error("The NFS service is not running on this server.");
			return false;
		}

		// The export check and the edit of /etc/exports happen only while the lock is held; when
		// it is held elsewhere, they are skipped and res stays true.
		if (lockFile(System.getenv("APP_ROOT") + "/data/vm/nfs.lck")) {
			// need to check whether the share path is exported on this server
			rc = cmd("bash", "-c", "cat /var/lib/nfs/etab 2>/dev/null | grep " + D2D_SHARE_PATH);
			if (rc != 0) {
				// A match only in /etc/exports also changes nothing and returns true.
				rc = cmd("bash", "-c", "cat /etc/exports 2>/dev/null | grep " + D2D_SHARE_PATH);
				if (rc != 0) {
					// The empty line puts the new entry on its own line even if the file lacks a
					// trailing newline. Only the exit code of exportfs -a decides the result.
					cmd("bash", "-c", "echo \"\" >> /etc/exports");
					cmd("bash", "-c", "echo \"" + D2D_SHARE_PATH + " " + System.getenv("NFS_OPTION") + "\" >> /etc/exports");
					res = cmd("bash", "-c", "exportfs -a") == 0;
				}
			}
			unlockFile(System.getenv("APP_ROOT") + "/data/vm/nfs.lck");
		}
		return res;
	}
}
