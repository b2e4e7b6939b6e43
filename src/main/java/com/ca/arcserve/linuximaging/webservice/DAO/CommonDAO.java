/*
 * Provides database access for job, target machine and server records in the database named by
 * getDBName, and builds SQL condition text and LIKE patterns from user input. A single JDBC
 * connection from DBFactory is kept in the conn field; each getConnection call replaces it, and
 * BeginTrans, CommitTrans, RollbackTrans and CloseDao act on whatever it holds at that moment.
 * Methods that take a Connection argument use the caller's connection instead and leave commit and
 * close to the caller. updateDataAfterSync runs the whole cycle itself: it opens the connection,
 * runs one update and several deletes in a single transaction, and then closes the DAO.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class CommonDAO {

	public static final String JOB_QUEUE_TABLE = "JobQueue";
	public static String JOB_HISTORY_TABLE_NAME = "JobHistory";
	public static final String TARGET_MACHINE_TABLE = "TargetMachine";
	public static final String BACKUP_LOCATION_TABLE_NAME = "BackupLocation";
	public static final String D2D_SERVER_TABLE_NAME = "D2DServer";
	public static final String ACCOUNT_TABLE_NAME = "Account";
	/**
	 * The LEFT JOIN keeps queue rows whose BackupLocation matches no location UUID; for those rows
	 * the bl columns come back null.
	 */
	public static final String JOB_QUEUE_BACKUPLOCATION_TABLE = JOB_QUEUE_TABLE
			+ " AS jq LEFT JOIN " + BACKUP_LOCATION_TABLE_NAME
			+ " AS bl ON jq.BackupLocation = bl.UUID ";
	/**
	 * The select list names columns through the jq and bl aliases, so it only works with the join
	 * text above; a WHERE clause can be appended.
	 */
	public static final String JOB_QUEUE_BACKUPLOCATION_SELECT = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.BackupLocation, jq.IsRepeat, jq.JobStatus,jq.LastResult,jq.TemplateID,jq.JobMethod, bl.Location, bl.rpsServer, bl.dsName , bl.Type "
			+ "FROM "
			+ JOB_QUEUE_BACKUPLOCATION_TABLE;
	public static final String JOB_SCRIPT_TABLE = "JobScript";
	public static final String JOB_QUEUE_SCRIPT_TABLE = JOB_QUEUE_TABLE
			+ " AS jq LEFT JOIN " + JOB_SCRIPT_TABLE
			+ " AS js ON jq.TemplateID=js.TemplateID";
	/**
	 * getJobScriptListByTemplateID appends " where jq.TemplateID=?" to this text; queue rows
	 * without a matching script row return null script columns.
	 */
	public static final String SELECT_FROM_JOB_QUEUE_SCRIPT_TABLE = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML"
			+ " FROM " + JOB_QUEUE_SCRIPT_TABLE + "";

	public static final int JOB_QUEUE_JOBSTATUS_INIT_VALUE = -1;
	public static final int JOB_QUEUE_JOBSTATUS_INIT_VALUE_FOR_STANDBY = 12;
	public static final int JOB_QUEUE_LASTRESULT_INIT_VALUE = 0;

	public static final String COMMAN_DB_NAME = "ARCserveLinuxD2D";

	/**
	 * Goes after a LIKE pattern built by getEscapedString with isForLike set; that method puts '/'
	 * before %, _ and /, so this clause makes those characters match literally.
	 */
	public static final String ESCAPE_CONDITION = " ESCAPE '/' ";

	public static Logger logger = Logger.getLogger(CommonDAO.class);

	/**
	 * Only one connection is tracked: each getConnection overload overwrites this reference, so
	 * CloseDao closes only the most recent one.
	 */
	private Connection conn = null;

	public CommonDAO() {
		// default constructor
	}

	public String getDBName() {
		return COMMAN_DB_NAME;
	}

	/**
	 * Catches every Throwable and only logs it, so this can run in finally blocks and in finalize
	 * without replacing the exception already in flight.
	 */
	public void CloseDao() {
		try {
			dropConnection();
		} catch (Throwable e) {
			logger.error("------ Close CommonDAO failed." + e.getMessage());
		}
	}

	@Override
	protected void finalize() {
		CloseDao();
	}

	/**
	 * A connection must already be held through getConnection. Auto-commit is turned off until
	 * CommitTrans or RollbackTrans. The savepoint is not kept, so RollbackTrans undoes the whole
	 * transaction. CommitTrans does not turn auto-commit back on.
	 */
	public void BeginTrans() throws DaoException {
		try {
			conn.setAutoCommit(false);
			conn.setSavepoint();
		} catch (SQLException e) {
			throw new DaoException(e.getMessage(), e);
		}
	}

	public void CommitTrans() throws DaoException {
		try {
			conn.commit();
		} catch (SQLException e) {
			throw new DaoException(e.getMessage(), e);
		}
	}

	public void RollbackTrans() throws DaoException {
		try {
			conn.rollback();
		} catch (SQLException e) {
			throw new DaoException(e.getMessage(), e);
		}
	}

	/**
	 * The field is nulled after closing, so later calls, and CloseDao through finalize, do
	 * nothing.
	 */
	public void dropConnection() throws Throwable {
		if (conn != null && !conn.isClosed()) {
			conn.close();
			conn = null;
		}
	}

	/**
	 * Provide a connection to the caller
	 * 
	 */
	public Connection getConnection(boolean readOnly) throws SQLException {
		return getConnection(readOnly, true);
	}

	/**
	 * Stores the new connection in the conn field before returning it. A ClassNotFoundException
	 * from DBFactory is rethrown as an SQLException with the same message, so callers only handle
	 * SQLException.
	 */
	public Connection getConnection(boolean readonly, boolean force)
			throws SQLException {

		try {
			conn = DBFactory.getInstance()
					.getConnection(getDBName(), readonly);
		} catch (ClassNotFoundException e) {
			logger.error("------ get connection failed." + e.getMessage());
			throw new SQLException(e.getMessage());
		}

		return conn;
	}

	/**
	 * Same as the overload above, except that DBFactory gets explicit connection details in
	 * dbInfo.
	 */
	public Connection getConnection(DBInfo dbInfo, boolean readonly,
			boolean force) throws SQLException {

		try {
			conn = DBFactory.getInstance().getConnection(getDBName(), dbInfo,
					readonly);
		} catch (ClassNotFoundException e) {
			logger.error("------ get connection failed." + e.getMessage());
			throw new SQLException(e.getMessage());
		}

		return conn;
	}

	/**
	 * Returns condition unchanged when condition, key or optr is null or key is empty. logicOptr
	 * is only inserted when text already exists. Example: ("", "AND", "JobType", "=", 1) gives
	 * "JobType = 1", and then ("JobType = 1", "AND", "LastResult", "<>", 0) gives "JobType = 1 AND
	 * LastResult <> 0".
	 */
	public String appendSQLCondition(String condition, String logicOptr,
			String key, String optr, long value) {
		if (condition == null || key == null || key.isEmpty() || optr == null)
			return condition;

		if (!condition.isEmpty() && logicOptr != null && !logicOptr.isEmpty())
			condition += " " + logicOptr + " ";

		condition += key + " " + optr + " " + value;

		return condition;
	}

	/**
	 * The value is wrapped in single quotes without escaping. Quotes inside it must already be
	 * doubled, for example by getEscapedString. Example: ("", null, "TargetName", "=", "node1")
	 * gives "TargetName = 'node1'".
	 */
	public String appendSQLCondition(String condition, String logicOptr,
			String key, String optr, String value) {
		if (condition == null || key == null || key.isEmpty() || value == null
				|| optr == null)
			return condition;

		if (!condition.isEmpty() && logicOptr != null && !logicOptr.isEmpty())
			condition += " " + logicOptr + " ";

		condition += key + " " + optr + " '" + value + "'";
		
		return condition;
	}
	
	/**
	 * Does nothing when value is empty. Unlike the String overloads, logicOptr is added even when
	 * the buffer is still empty, so the first call should pass a null or empty logicOptr. Each
	 * term starts with a space: (empty, null, "JobName", "like", "a%") leaves " JobName like
	 * 'a%'".
	 */
	public void appendSQLCondition(StringBuffer condition, String logicOptr,
			String key, String operator, String value)
	{
		if (condition == null || StringUtil.isEmptyOrNull(key) || StringUtil.isEmptyOrNull(operator) || StringUtil.isEmptyOrNull(value))
			return;
		
		if (!StringUtil.isEmptyOrNull(logicOptr))
		{
			condition.append(" ");
			condition.append(logicOptr);
			condition.append(" ");
		}
		condition.append(" ");
		condition.append(key);
		condition.append(" ");
		condition.append(operator);
		condition.append(" '");
		condition.append(value);
		condition.append("'");
	}
	/**
	 * Same joining rules as the StringBuffer overload above, but the value is written unquoted and
	 * no value check is needed.
	 */
	public void appendSQLCondition(StringBuffer condition, String logicOptr,
			String key, String operator, long value)
	{
		if (condition == null || StringUtil.isEmptyOrNull(key) || StringUtil.isEmptyOrNull(operator))
			return;
		
		if (!StringUtil.isEmptyOrNull(logicOptr))
		{
			condition.append(" ");
			condition.append(logicOptr);
			condition.append(" ");
		}
		condition.append(" ");
		condition.append(key);
		condition.append(" ");
		condition.append(operator);
		condition.append(" ");
		condition.append(value);
	}
	
	/**
	 * text must not be null. A null result means the text has no '*', so the caller can use an
	 * exact match; otherwise every '*' becomes '%', including ones preceded by a backslash.
	 */
	public String preprocessAsteriskCharacter(String text){
		if(text.contains("*")){
			return text.replace("*", "%");
		}
		return null;
	}
	
	/**
	 * True only when some '*' is at the start or follows a character other than a backslash.
	 * Examples: "a*" gives true, "*" gives true (index 0), and "a\*" gives false.
	 */
	public boolean useLikeSql(String text){
		if (text == null || text.isEmpty())
			return false;
		boolean ret = false;
		if(text.contains("*")){
			char[] buf = text.toCharArray();
			for(int i = 0; i < buf.length; i++){
				if(buf[i] == '*'){
					if(i <= 0 || (buf[i-1] != '\\')){
						ret = true;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Turns each unescaped '*' into '%' and then "\*" into a literal '*'. Returns null when there
	 * was no unescaped '*', which tells the caller to match exactly; the unescaped text is dropped
	 * in that case. Trace for db\*x*: index 3 follows a backslash and is kept, index 5 becomes
	 * '%', giving db\*x%, and the final replace gives db*x%.
	 */
	public String preprocessWildChar(String text){
		if (text == null || text.isEmpty())
			return null;
		boolean ret = false;
		if(text.contains("*")){
			char[] buf = text.toCharArray();
			for(int i = 0; i < buf.length; i++){
				if(buf[i] == '*'){
					if(i <= 0 || (buf[i-1] != '\\')){
						buf[i] = '%';
						ret = true;
					}
				}
			}
			if (ret)
				text = new String(buf);
		}
		
		text = text.replace("\\*", "*");
		if (ret)
			return text;
		
		return null;
	}

	/**
	 * Appends to list and does not clear it. Rows with null ScriptXML are skipped, including queue
	 * rows that have no matching script. The job type picks the class the XML is read into. The
	 * column values are then written over the parsed object, so the table wins over the XML for
	 * these fields. IsTemplate counts as true only when it is 1.
	 */
	public void getJobScriptListByTemplateID(final Connection conn,
			String templateID, List<JobScript> list) throws SQLException,
			JAXBException {
		String countTotalSQL = SELECT_FROM_JOB_QUEUE_SCRIPT_TABLE
				+ " where jq.TemplateID=?";
		PreparedStatement stmt = conn.prepareStatement(countTotalSQL);
		stmt.setString(1, templateID);
		logger.debug(countTotalSQL);
		ResultSet rs = stmt.executeQuery();
		try {
		while (rs.next()) {

			String scriptXML = rs.getString("ScriptXML");
			logger.debug(scriptXML);
			int jobType = rs.getInt("JobType");
			JobScript config = null;
			if (scriptXML == null) {
				continue;
			}
			if (ServiceUtils.isBackupJob(jobType)) {
				config = (JobScript) CommonUtil.unmarshal(scriptXML,
						BackupConfiguration.class);
			} else if (ServiceUtils.isRestoreJob(jobType)) {
				config = (JobScript) CommonUtil.unmarshal(scriptXML,
						RestoreConfiguration.class);
			} else {
				config = (JobScript) CommonUtil.unmarshal(scriptXML,
						JobScript.class);
			}
			config.setUuid(rs.getString("UUID"));
			config.setJobName(rs.getString("JobName"));
			config.setJobType(jobType);
			config.setTargetServer(rs.getString("TargetName"));
			config.setTemplateID(rs.getString("TemplateID"));
			config.setCompressLevel(rs.getInt("CompressLevel"));
			config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
			config.setTemplate(rs.getInt("IsTemplate") == 1);
			list.add(config);
		}
		} finally {
		rs.close();
		stmt.close();
		}
	}

	/**
	 * Runs on the caller's connection without its own transaction. The queue row is kept when its
	 * JobStatus is 5.
	 */
	public void deleteFromJobQueueTable(final JobScript script,
			final Connection conn) throws SQLException {
		// first try to delete from job queue
		PreparedStatement delete = conn
				.prepareStatement("delete from JobQueue where UUID = ? and JobStatus <> 5");
		delete.setString(1, script.getUuid());
		int result = delete.executeUpdate();
		delete.close();

		// The result > 0 check means the target machine row is only reset when a queue row was
		// really deleted and the job is a backup. The machine is matched by the script's target
		// server name, and its protection, name, excluded volumes, counts and result columns are
		// set to empty or zero.
		if (result > 0 && ServiceUtils.isBackupJob(script.getJobType())) {
			// second set the isProtected and JobName to default in target
			// machine table
			PreparedStatement update = conn
					.prepareStatement("update TargetMachine set IsProtected=?, JobName=?, ExcludeVolumes=?,RecoveryPointCount=?,LastResult=?,BackupLocationType=? where name=?");
			update.setInt(1, 0);
			update.setString(2, "");
			update.setString(3, "");
			update.setInt(4, 0);
			update.setInt(5, 0);
			update.setInt(6, 0);
			update.setString(7, script.getTargetServer());
			update.executeUpdate();
			update.close();
		}
	}

	/**
	 * Deletes whatever the job status is and leaves TargetMachine untouched, unlike
	 * deleteFromJobQueueTable.
	 */
	public void deleteFromJobQueueTableForPlan(JobScript script,
			final Connection conn) throws SQLException {
		// first try to delete from job queue whatever is job status
		PreparedStatement delete = conn
				.prepareStatement("delete from JobQueue where UUID = ?");
		delete.setString(1, script.getUuid());
		delete.executeUpdate();
		delete.close();
	}

	public void deleteTargetMachine(String name, Connection conn)
			throws SQLException {
		PreparedStatement ps = conn
				.prepareStatement("delete from TargetMachine where name=?");
		ps.setString(1, name);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Opens its own writable connection. Returns 0 when all steps commit and -1 on any exception
	 * after a rollback. The finally block's CloseDao closes this same connection, because
	 * getConnection also stored it in the conn field.
	 */
	public int updateDataAfterSync(D2DServer localServer,
			List<BackupConfiguration> syncList,
			List<BackupConfiguration> notSupportList,
			List<BackupTarget> nodeList,
			List<TargetMachineInfo> nonRootNodeList,
			List<TargetMachineInfo> nonDefaultSSHPortNodeList,
			List<TargetMachineInfo> excludeVolumeNodeList) {
		logger.debug("updateDataAfterSync start");
		Connection conn = null;
		int ret = 0;
		try {
			conn = this.getConnection(false, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			// With auto-commit off, the server update and both deletes commit or roll back
			// together, so a failure cannot leave the job tables cleared while the server row is
			// stale.
			conn.setAutoCommit(false);
			updateD2DServer(localServer, conn);
			deleteBackupJob(conn);
			deleteTargetMachine(conn);
			conn.commit();
			conn.setAutoCommit(true);
		} catch (Exception se) {
			logger.error(se);
			if (conn != null) {
				try {
					logger.info("Transaction is being rolled back");
					conn.rollback();
				} catch (SQLException e) {
					logger.error("rollback transaction occur excepiton", e);
				}
			}
			ret = -1;
		} finally {
			logger.debug("updateDataAfterSync finish");
			CloseDao();
		}
		return ret;
	}

	/**
	 * The row is matched by RecordID equal to d2dServer.getId(). Returns the update count, which
	 * is 0 when no record has that ID.
	 */
	private int updateD2DServer(D2DServer d2dServer, Connection conn)
			throws SQLException {
		PreparedStatement prep = conn
				.prepareStatement("update D2DServer set Protocol=?,Port=?,ManagedServerUUID=?,ManagedServerName=?,ManagedServerWSDL=?,AuthKey=?,ManagedServerType=?,ManagedServerURL=? where RecordID=? ");

		prep.setString(1, d2dServer.getProtocol());
		prep.setInt(2, d2dServer.getPort());
		prep.setString(3, d2dServer.getManagedServerUUID());
		prep.setString(4, d2dServer.getManagedServerName());
		prep.setString(5, d2dServer.getManagedServerWSDL());
		prep.setString(6, d2dServer.getAuthKey());
		prep.setInt(7, d2dServer.getManagedServerType());
		prep.setString(8, d2dServer.getManagedServerURL());
		prep.setInt(9, d2dServer.getId());
		int ret = prep.executeUpdate();
		prep.close();
		return ret;
	}

	/**
	 * Returns the batch update counts, or null without touching the database when syncList is null
	 * or empty. Each configuration is written back as marshalled XML under its TemplateID.
	 */
	private int[] updateSyncJobList(List<BackupConfiguration> syncList,
			Connection conn) throws SQLException, JAXBException {
		if (syncList != null && syncList.size() > 0) {
			String updateJobScript = "update JobScript set PlanID=?, ScriptXML=? where TemplateID=?";
			PreparedStatement prep = conn.prepareStatement(updateJobScript);
			for (BackupConfiguration bc : syncList) {
				prep.setInt(1, bc.getId());
				prep.setString(2, CommonUtil.marshal(bc));
				prep.setString(3, bc.getTemplateID());
				prep.addBatch();
			}
			int[] ret = prep.executeBatch();
			prep.close();
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * For each template ID, JobQueue rows are batched and executed before JobScript rows.
	 */
	private int[] deleteNotSupportList(
			List<BackupConfiguration> notSupportList, Connection conn)
			throws SQLException {
		if (notSupportList != null && notSupportList.size() > 0) {
			PreparedStatement deleteJobQueue = conn
					.prepareStatement("delete from JobQueue where TemplateID = ? ");
			PreparedStatement deleteJobScript = conn
					.prepareStatement("delete from JobScript where TemplateID = ? ");
			for (BackupConfiguration bc : notSupportList) {
				deleteJobQueue.setString(1, bc.getTemplateID());
				deleteJobQueue.addBatch();
				deleteJobScript.setString(1, bc.getTemplateID());
				deleteJobScript.addBatch();
			}
			deleteJobQueue.executeBatch();
			deleteJobScript.executeBatch();
			deleteJobQueue.close();
			deleteJobScript.close();
		}
		return null;
	}

	/**
	 * Queue rows are deleted before script rows, and both use the same fixed set of JobType
	 * values.
	 */
	private void deleteBackupJob(Connection conn) throws SQLException {
		PreparedStatement delete_jq = conn
				.prepareStatement("delete from JobQueue where JobType in (1,3,4,5)");
		delete_jq.executeUpdate();
		delete_jq.close();

		PreparedStatement delete_js = conn
				.prepareStatement("delete from JobScript where JobType in (1,3,4,5)");
		delete_js.executeUpdate();
		delete_js.close();
	}

	private void deleteTargetMachine(Connection conn) throws SQLException {
		PreparedStatement delete_tm = conn
				.prepareStatement("delete from TargetMachine");
		delete_tm.executeUpdate();
		delete_tm.close();
	}

	/**
	 * Unsupported nodes are always removed first. If syncList has entries, the other targets of
	 * each unsupported configuration are deleted by name. If syncList is empty, the whole table is
	 * cleared, but only when nodeList has entries. The result is always 0.
	 */
	private int deleteTargetMachineIfNeed(
			List<BackupConfiguration> syncList,
			List<BackupConfiguration> notSupportList,
			List<BackupTarget> nodeList,
			List<TargetMachineInfo> nonRootNodeList,
			List<TargetMachineInfo> nonDefaultSSHPortNodeList,
			List<TargetMachineInfo> excludeVolumeNodeList, Connection conn)
			throws SQLException {
		deleteUnSupportNodeList(nonRootNodeList, conn);
		deleteUnSupportNodeList(nonDefaultSSHPortNodeList, conn);
		deleteUnSupportNodeList(excludeVolumeNodeList, conn);
		if (syncList != null && syncList.size() != 0) {
			if (notSupportList != null && notSupportList.size() > 0) {
				PreparedStatement ps = conn
						.prepareStatement("delete from TargetMachine where name=?");
				for (BackupConfiguration bc : notSupportList) {
					for (BackupTarget bt : bc.getOtherTargets()) {
						ps.setString(1, bt.getName());
						ps.addBatch();
					}
				}
				ps.executeBatch();
				ps.close();
			}
		} else {
			// nothing synced: clear all target machines when nodes were given
			if (nodeList != null && nodeList.size() > 0) {
				PreparedStatement delete_tm = conn
						.prepareStatement("delete from TargetMachine");
				delete_tm.executeUpdate();
				delete_tm.close();
			}
		}
		return 0;
	}

	/**
	 * For each node, one delete removes the TargetMachine row by name and another removes JobQueue
	 * rows whose TargetName matches. The machine batch runs before the queue batch.
	 */
	private void deleteUnSupportNodeList(
			List<TargetMachineInfo> unSupportedNodeList, Connection conn)
			throws SQLException {
		if (unSupportedNodeList != null && unSupportedNodeList.size() > 0) {
			PreparedStatement ps = conn
					.prepareStatement("delete from TargetMachine where name=?");
			PreparedStatement psJQ = conn
					.prepareStatement("delete from JobQueue where TargetName=?");
			for (TargetMachineInfo tm : unSupportedNodeList) {
				ps.setString(1, tm.getName());
				ps.addBatch();

				psJQ.setString(1, tm.getName());
				psJQ.addBatch();
			}
			ps.executeBatch();
			ps.close();

			psJQ.executeBatch();
			psJQ.close();
		}
	}

	public DBFactory.Database getDBType() {
		return DBFactory.getInstance().getDBType();
	}

	/**
	 * Single quotes are doubled so the result can sit inside a '...' literal: it's becomes it''s.
	 * With isForLike, '/' is escaped first; escaping % first would turn 50% into 50/% and then
	 * 50//%, which leaves the % as a wildcard. Example: a_b% becomes a/_b/%.
	 */
	public String getEscapedString(String keyWord, boolean isForLike) {
		if (keyWord == null) {
			return null;
		}

		keyWord = keyWord.replaceAll("\\'", "''");

		if (isForLike) {
			keyWord = keyWord.replace("/", "//");
			keyWord = keyWord.replaceAll("%", "/%");
			keyWord = keyWord.replaceAll("_", "/_");
		}

		return keyWord;
	}

}
