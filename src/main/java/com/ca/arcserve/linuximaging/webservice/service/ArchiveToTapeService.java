/*
 * Archives a machine's newest recovery point to an LTFS folder as a tar file, and lets callers
 * list, browse and restore from those archives through a per-machine SQLite database. startArchive
 * mounts the recovery point and reads the last session number and time from the database. It
 * exports environment variables that name the database and the next session, then runs d2dtar,
 * limited by modification time when an earlier session exists. getMachineList pages the folders
 * under the archive data folder, getRecoveryPointList pages the session table, and browseArchive
 * pages the path table entries under one directory. restoreFiles extracts the chosen paths from a
 * session's tar into a temp folder.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcserve.linuximaging.webservice.DAO.DBFactory;
import com.ca.arcserve.linuximaging.webservice.archive.ArchiveBrowseInfo;
import com.ca.arcserve.linuximaging.webservice.archive.ArchiveSessionInfo;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.browse.CatalogItem;
import com.ca.arcserve.linuximaging.webservice.data.browse.PagedCatalogItem;
import com.ca.arcserve.linuximaging.webservice.data.restore.BackupMachine;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.jni.WSJNI;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ArchiveToTapeService extends BaseService {
	public static final String BROWSE_DB_NAME = "browse.db";
	public static final String TIME_STAMP_FILE = "latestdate";
	public static final String BROWSE_DETIAL_TABLE_NAME = "path";
	public static final String BROWSE_SESSION_TABLE_NAME = "session";
	public static final String BROWSE_TAPE_TABLE_NAME = "tape";
	public static final String ARCHIVE_PREFIX = "archive_";
	
	private static Logger logger = Logger.getLogger(ArchiveToTapeService.class);
	/**
	 * Created eagerly when the class loads; getInstance always hands out this one object, so
	 * callers share it.
	 */
	private static ArchiveToTapeService service = new ArchiveToTapeService();
		
	public static ArchiveToTapeService getInstance()
	{
		return service;
	}

	/**
	 * Returns session 0 and time 0 when the database file does not exist yet or the session table
	 * is empty, and returns null when the driver cannot load or a query fails. startArchive relies
	 * on this split: zero means "archive everything", while null aborts the job.
	 */
	public ArchiveSessionInfo getLastSessionInfo(String machine)
	{
		Connection conn = null;
		String dbPath = getArchiveDBPath(machine);
		File db = new File(dbPath);
		ArchiveSessionInfo sessInfo = new ArchiveSessionInfo();
		sessInfo.setSessionNo(0);
		sessInfo.setLatestTime(0);
		// getArchiveDBPath has already created the machine folder, but not the database file, so
		// the first archive for a machine stops here with the zero defaults.
		if (!db.exists())
			return sessInfo;
		
		DBFactory df = new DBFactory(DBFactory.Database.SQLITE);
		try {
			conn = df.getConnection(dbPath, true);
			Statement stmt = conn.createStatement();
			String query = "select sessno,time from " 
							+ BROWSE_SESSION_TABLE_NAME + " ORDER BY id DESC limit 1";
			ResultSet rs = stmt.executeQuery(query);
			if (rs.next())
			{
				String sessNo = rs.getString(1);
				// Session numbers are stored with a one-character prefix, matching the "S%010d"
				// format used by startArchive; "S0000000007" becomes 7 here. A value that is not
				// numeric after the prefix throws NumberFormatException, which is not caught in
				// this method.
				sessInfo.setSessionNo(Integer.parseInt(sessNo.substring(1)));
				sessInfo.setLatestTime(rs.getLong(2));
			}
			else
			{
				// An empty session table only logs; the zero defaults set above are still
				// returned.
				logger.error("Failed to execute query: " + query);
			}
			rs.close();
			stmt.close();
		} catch (ClassNotFoundException e) {
			logger.error(e);
			return null;
		} catch (SQLException e) {
			logger.error(e);
			return null;
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(e);
				}
		}
	
		return  sessInfo;
	}
	
	/**
	 * Returns -1 for a null job script, -3 when mounting fails, -4 without an LTFS path, -5 when
	 * session info cannot be read, and -2 on any exception. Otherwise it returns the exit status
	 * of mkdir when that fails, or else the exit status of d2dtar. get(0) throws on an empty
	 * recovery point list, and that lands in the -2 path.
	 */
	public int startArchive(String sessionID, BackupConfiguration jobscript)
	{
		String mountpoint = null;
		if (jobscript == null)
			return -1;
		
		try {
			// the machine's latest recovery point (the list is sorted newest first)
			RecoveryPoint rp = RestoreService.getInstance().getRecoveryPointList(
					jobscript.getBackupLocationInfo(), jobscript.getTargetServer(), null, null).get(0);
			// mountpoint is assigned before any later check returns, so the finally block unmounts
			// it on every exit that follows a successful mount.
			mountpoint = BrowseService.getInstance().mountRecoveryPoint(sessionID, 
					jobscript.getBackupLocationInfo(), jobscript.getTargetServer(), rp);
			if (mountpoint == null || mountpoint.isEmpty())
				return -3;
			
			String ltfsPath = jobscript.getArchiveInfo().getLtfsPath();
			if (ltfsPath == null || ltfsPath.isEmpty())
				return -4;
			
			ArchiveSessionInfo sessInfo = getLastSessionInfo(jobscript.getTargetServer());
			if (sessInfo == null)
			{
				logger.error("Failed to get last session number.");
				return -5;
			}
			
			int sessNo = sessInfo.getSessionNo();
			// With last session 7 and server "host", the folder becomes
			// <ltfsPath>/host/S0000000008, and the tar inside it is host.tar.
			String archivePath = ltfsPath + File.separator +
								jobscript.getTargetServer() + File.separator +
								String.format("S%010d", sessNo + 1);
			// Runs before mkdir and d2dtar, so the variables naming the database and session
			// number are already set when those commands start.
			setArchiveEnv(jobscript.getTargetServer(), String.format("S%010d", sessNo + 1));
			int ret = getNativeFacade().executeCommand(new String[] {"mkdir", "-p", archivePath}, true);
			if (ret == 0)
			{
				String[] cmdArray = null;
				// The array length must equal the number of index++ writes below: six fixed
				// arguments, plus two for --newer-mtime and its value when a previous time exists.
				if (sessInfo.getLatestTime() > 0)
					cmdArray = new String[8];
				else
					cmdArray = new String[6];
				int index = 0;
				cmdArray[index++] = "d2dtar";
				cmdArray[index++] = "-C";
				
				cmdArray[index++] = mountpoint;
				if (sessInfo.getLatestTime() > 0)
				{
					Calendar cld = Calendar.getInstance();
			        // Session times are stored in seconds, so they are scaled to milliseconds for
			        // Calendar.
			        cld.setTimeInMillis(sessInfo.getLatestTime() * 1000);
			        logger.info("latest time: " + cld.getTime());
			        
			        // The time string is produced in the JVM's default locale, using a short date
			        // and a medium time.
			        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
			        cmdArray[index++] = "--newer-mtime";
			        cmdArray[index++] = df.format(cld.getTime());
				}
				cmdArray[index++] = "-cf";
				
				cmdArray[index++] = archivePath + File.separator + jobscript.getTargetServer() + ".tar" ;
				// Because -C changes into the mount point, "." archives the whole mounted recovery
				// point with relative member names.
				cmdArray[index++] = ".";

				ret = getNativeFacade().executeCommand(cmdArray, true);		
			}
			return ret;				
		} catch (ServiceException e) {
			logger.error(e);
			return -2;
		} catch (Exception e) {
			logger.error(e);
			return -2;
		} finally {
			// Unmounting happens even after the -4 and -5 returns and after exceptions.
			if (mountpoint != null && !mountpoint.isEmpty())
				BrowseService.getInstance().removeMountPoint(mountpoint, sessionID);
		}		
	}

	/**
	 * Performs no work and always reports 0.
	 */
	public int stopArchive(String sessionID, BackupConfiguration jobscript) {
		return 0;
	}

	/**
	 * Every entry under the archive data folder, directory or file, becomes one machine name.
	 * Returns null when the folder is missing or cannot be listed.
	 */
	public PagingResult<BackupMachine> getMachineList(PagingConfig config) {
		String archivePath = this.getArchivePath();
		File parent = new File(archivePath);
		if (!parent.exists())
		{
			logger.error("LTFS dir " + archivePath + " doesn't exist.");
			return null;
		}
		
		File[] files = parent.listFiles();
		if (files == null)
		{
			logger.error("LTFS dir " + archivePath + " is empty.");
			return null;
		}
		
		List<File> fileList = Arrays.asList(files);		
		// Arrays.asList is backed by the array, so the in-place sort works even though the list
		// cannot grow. Directories sort before files, and each group is ordered by name, ignoring
		// case.
		Collections.sort(fileList, new Comparator<File>() {			
			@Override
			public int compare(File file1, File file2) {
				boolean file1Dir = file1.isDirectory();
				boolean file2Dir = file2.isDirectory();
				if (file1Dir && file2Dir)
				{
					return compareName(file1, file2);
				}
				else if (file1Dir && !file2Dir)
				{
					return -1;
				}
				else if (!file1Dir && file2Dir)
				{
					return 1;
				}
				
				return compareName(file1, file2);
			}
			
			private int compareName(File file1, File file2)
			{
				return file1.getName().compareToIgnoreCase(file2.getName());
			}
		});
		
		int start = config.getStartIndex();
		int size = config.getCount();		
		// With 10 entries, start 8 and count 5, size is clamped to 2. If start is past the end,
		// size goes negative, the loop does not run, and the page comes back empty.
		if (start + size > fileList.size())
			size = fileList.size() - start;
		
		PagingResult<BackupMachine> ml = new PagingResult<BackupMachine>();
		List<BackupMachine> bl = new ArrayList<BackupMachine>();
		for (int i = 0; i < size; i++)
		{
			BackupMachine m = new BackupMachine();
			m.setMachineName(fileList.get(start + i).getName());
			bl.add(m);
		}
		ml.setData(bl);
		ml.setStartIndex(start);
		ml.setTotalCount(fileList.size());
		
		return ml;
	}

	/**
	 * Returns null when the session table is empty, when the start index exceeds the row count, or
	 * on a database error. Otherwise it returns one page of sessions, with the full row count as
	 * the total.
	 */
	public PagingResult<RecoveryPoint> getRecoveryPointList(String machine,
															PagingConfig config)
	{
		String dbPath = getArchiveDBPath(machine);
		
		DBFactory df = new DBFactory(DBFactory.Database.SQLITE);
		Connection conn = null;
		try {
			conn = df.getConnection(dbPath, true);
			String query = "select count(*) from " + BROWSE_SESSION_TABLE_NAME;
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			int totalCount = 0;
			if (rs.next())
			{
				totalCount = rs.getInt(1);
			}
			rs.close();
			if (totalCount == 0 || config.getStartIndex() > totalCount)
			{
				logger.error("Total count is: " + totalCount 
						+ ". Started from: " + config.getStartIndex());
				stmt.close();
				conn.close();
				return null;	
			}
			
			
			String condition = " limit " + config.getCount();
			// With 12 sessions, start 10 and count 5, the query becomes "limit 2 offset 10". A
			// start equal to the total passes the earlier check and gives limit 0, an empty page.
			if (config.getStartIndex() + config.getCount() > totalCount)
			{
				condition = " limit " + (totalCount - config.getStartIndex());
			}
			query = "select * from " + BROWSE_SESSION_TABLE_NAME + condition +
						" offset " + config.getStartIndex();
			
			rs = stmt.executeQuery(query);
			PagingResult<RecoveryPoint> rppr = new PagingResult<RecoveryPoint>();
			rppr.setStartIndex(config.getStartIndex());
			rppr.setTotalCount(totalCount);
			List<RecoveryPoint> rpl = new ArrayList<RecoveryPoint>();
			rppr.setData(rpl);

			while (rs.next()) 
			{
				RecoveryPoint rp = new RecoveryPoint();
				// The recovery point name is the raw session number such as "S0000000008";
				// restoreFiles uses it as the folder name that holds the tar.
				rp.setName(rs.getString("sessno"));
				rp.setBackupType(rs.getInt("archivetype"));
				// starttime is stored in seconds and converted to milliseconds.
				rp.setTime(rs.getLong("starttime") * 1000);
				rpl.add(rp);
			}
			return rppr;
		} catch (ClassNotFoundException e) {
			logger.error(e);
		} catch (SQLException e) {
			logger.error(e);
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(e);
				}
		}
		return null;
	}
	
	/**
	 * Returns one page of entries directly under parentDir for the session named by the recovery
	 * point. Any failure yields an empty result with total 0, never null. A positive totalCount
	 * from an earlier page is trusted and skips the count query.
	 */
	public PagedCatalogItem browseArchive(ArchiveBrowseInfo browseInfo, String parentDir,
									int startIndex, int count, long totalCount)
	{
		PagedCatalogItem result = new PagedCatalogItem();
		if (browseInfo == null)
		{			
			result.setTotal(0);
			return result;
		}
		
		DBFactory df = new DBFactory(DBFactory.Database.SQLITE);
		Connection conn = null;
		try {
			String dbFile = this.getArchiveDBPath(browseInfo.getNodeName());
			// single quotes are doubled to keep the values inside the SQL literals
			String cond = " AND sessid=(select id from " + 
							BROWSE_SESSION_TABLE_NAME + " where sessno='" + 
							browseInfo.getRecoveryPoint().getName().replace("'", "''") + "')";

			conn = df.getConnection(dbFile, true);
			String getRoot = "select * from " + BROWSE_DETIAL_TABLE_NAME 
								+ " where parentid=0";
			
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(getRoot);
			if (!rs.next())
			{
				logger.error("Failed to get root infomation from " + dbFile);
				rs.close();
				stmt.close();
				result.setTotal(0);
				conn.close();
				return result;
			}
			
			// Columns are read by position: 1 is id, 3 is path, 4 is time in seconds and 5 is
			// size.
			long rootId = rs.getLong(1);
			String rootPath = rs.getString(3);
			rs.close();
			String condition = null;
			
			if (parentDir == null || parentDir.isEmpty() || parentDir.equals("/"))
				condition = " where parentid=" + rootId + cond;
			else
			{				
				String parentDirInDB = parentDir;
				// parentDir is relative to the archived root. With root "/mnt/x" and parentDir
				// "/etc", the lookup path is "/mnt/x/etc"; with root "/", parentDir is used as is.
				if (!rootPath.equals("/"))
					parentDirInDB = rootPath + parentDir;
				
				rs = stmt.executeQuery("select id from "  + BROWSE_DETIAL_TABLE_NAME
						+ " where path='" + parentDirInDB.replace("'", "''") + "'");
				if (!rs.next())
				{
					logger.error("Failed to get id for " + parentDir);
					rs.close();
					stmt.close();
					conn.close();
					result.setTotal(0);
					return result;
				}
				long id = rs.getLong(1);
				rs.close();
				condition = " where parentid=" + id + cond;
			}
			
			if (totalCount <= 0)
			{
				String getCount = "select count(*) from " + BROWSE_DETIAL_TABLE_NAME
						+ condition;
				rs = stmt.executeQuery(getCount);
				if (!rs.next())
				{
					logger.error("Failed to get count for " + condition);
					rs.close();
					stmt.close();
					conn.close();
					result.setTotal(0);
					return result;
				}
				totalCount = rs.getLong(1);
				rs.close();
			}
			
			result.setTotal(totalCount);
			// If startIndex is beyond totalCount, count goes negative, the array allocation below
			// throws, and the generic handler returns total 0.
			if (startIndex + count > totalCount)
				count = (int) (totalCount - startIndex);
			// Sized to the clamped count; slots beyond the rows the query actually returns stay
			// null.
			CatalogItem items[] = new CatalogItem[count];
			
			String queryCmd = "select * from " + BROWSE_DETIAL_TABLE_NAME
						+ condition + " limit " + count + " offset " + startIndex;
			rs = stmt.executeQuery(queryCmd);
			int index = 0;
			while (rs.next())
			{
				// Only the first occurrence of the root path is stripped, and it is quoted so
				// characters in it are taken literally rather than as regex syntax, turning
				// "/mnt/x/etc/hosts" into "/etc/hosts".
				String path = rs.getString(3).replaceFirst(Pattern.quote(rootPath), "");
				long dateTime = rs.getLong(4);
				long size = rs.getLong(5);
				items[index] = new CatalogItem();
				
				// a size of -1 marks a directory
				if (size == -1)
				{
					// Type 6 is used for directories and 7 for files, with directories reported as
					// size 0.
					items[index].setType(6);
					items[index].setSize(0);
				} else {
					items[index].setType(7);
					items[index].setSize(size);
				}
				Calendar cld = Calendar.getInstance();
		        cld.setTimeInMillis(dateTime * 1000);
				items[index].setDate(cld.getTime());
				items[index].setId(0);
				items[index].setPath(path);
				int pos = path.lastIndexOf("/");
				// The bare "/" entry gets no name; every other path takes the text after its last
				// slash.
				if (!path.equals("/"))
					items[index].setName(path.substring(pos + 1));
				index++;
			}
			result.setCaltalogItems(items);
			
			rs.close();
			stmt.close();
			conn.close();
			return result;
		} catch (ClassNotFoundException e) {
			logger.error(e);
		} catch (SQLException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(e);
				}
		}
		
		result.setTotal(0);
		return result;
	}
	
	/**
	 * Writes the database path and session number into three process environment variables through
	 * the native layer. It also creates the machine folder as a side effect of getArchiveDBPath,
	 * and it always returns 0.
	 */
	public int setArchiveEnv(String machine, String sessno)
	{
	    WSJNI.setenv("ARCHIVE_WRITE_DB", "1", 1);

		String dbPath = this.getArchiveDBPath(machine);
		WSJNI.setenv("ARCHIVE_DB_PATH", dbPath, 1);
		WSJNI.setenv("ARCHIVE_SESSION_NO", sessno, 1);
		
		return 0;
	}
	
	/**
	 * Archive root under the service temp folder; each subfolder here holds one machine's
	 * browse.db.
	 */
	public String getArchivePath()
	{
		return ServiceContext.getInstance().getTempFolder()
				+ File.separator + "data";
	}
	
	/**
	 * Creates the machine folder on demand. A failed mkdir is only logged, and the path is
	 * returned anyway.
	 */
	public String getArchiveDBPath(String machine)
	{
		String dbPath = this.getArchivePath()
					+ File.separator + machine;
		File db = new File(dbPath);
		if (!db.exists())
		{
			try {
				this.getNativeFacade().executeCommand(new String[] {"mkdir", "-p", dbPath}, true);
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		return dbPath + File.separator + BROWSE_DB_NAME;
	}
	
	public String getArchiveDestPath(String machine, RecoveryPoint point)
	{
		// No separator is placed between machine and point name: "host" with point "S0000000003"
		// gives <temp>/archive_hostS0000000003.
		String mountPoint = ServiceContext.getInstance().getTempFolder()
				+ File.separator + ARCHIVE_PREFIX
				+ machine + point.getName();
		
		return mountPoint;
	}

	/**
	 * Returns -1 for a missing script or recovery point, -2 for an empty file list, the mkdir
	 * status if it fails, -3 on an exception, and otherwise the exit status of d2dtar.
	 */
	public int restoreFiles(RestoreConfiguration script) 
	{
		if (script == null || script.getRecoveryPoint() == null)
		{
			logger.error("invalid parameter!");
			return -1;
		}
		
		List<CatalogItem> fileList = script.getRecoveryPoint().getFileList();
		if (fileList == null || fileList.size() == 0)
		{
			logger.error("File list is empty.");
			return -2;
		}
		
		// get tar file
		String ltfsDir = script.getBackupLocationInfo().getBackupDestLocation();
		// Follows the layout startArchive writes: <ltfs>/<machine>/<session>/<machine>.tar, where
		// the session folder is the recovery point name.
		String tarPath = ltfsDir + File.separator +
						script.getMachine() + File.separator +
						script.getRecoveryPoint().getName() +
						File.separator + script.getMachine() + ".tar";
		
		// untar files to archive data folder
		String destDir = this.getArchiveDestPath(script.getMachine(), 
								script.getRecoveryPoint());
		String[] mkdirCmd = new String[] {"mkdir", "-p", destDir};
		
		try {
			int ret = this.getNativeFacade().executeCommand(mkdirCmd, true);
			if (ret != 0)
				return ret;
			
			List<String> extractFiles = new ArrayList<String>();
			extractFiles.add("d2dtar");
			extractFiles.add("-C");
			extractFiles.add(destDir);
			extractFiles.add("-xf");
			extractFiles.add(tarPath);
			for (CatalogItem fi : fileList)
			{
				// Each selected catalog path is passed to d2dtar as a member name to extract.
				extractFiles.add(fi.getPath());				
			}
			
			ret = this.getNativeFacade().executeCommand(
					extractFiles.toArray(new String[extractFiles.size()]), true);
			return ret;
		} catch (Exception e) {
			logger.error(e);
			return -3;
		}
	}
}
