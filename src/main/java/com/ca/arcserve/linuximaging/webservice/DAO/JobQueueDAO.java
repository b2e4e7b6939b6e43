/*
 * Persists and loads backup, restore and standby jobs kept in the JobQueue table, joining
 * JobScript for the stored script XML, BackupLocation for destination details and TargetMachine
 * for node credentials. Most public methods get a connection from CommonDAO through getConnection,
 * map rows onto the data classes and call CloseDao in a finally block; the overloads that take a
 * Connection leave it open for the caller. Loaders unmarshal ScriptXML into a configuration and
 * let table columns overwrite fields from the XML. They then resolve location and target through
 * getBackupLocationInfo and getBackupTargetInfo, with statements prepared once per call. Writers
 * that change several rows turn autocommit off so the changes share one transaction, and most of
 * them roll back in their catch block. Read methods log SQL failures and return null or the list
 * built so far instead of throwing.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.util.StringUtil;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.backup.DataStoreInfo;
import com.ca.arcserve.linuximaging.webservice.data.filter.JobStatusFilter;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.standby.PhysicalStandByJobScript;
import com.ca.arcserve.linuximaging.webservice.data.standby.StandByJobScript;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobHistory;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.xml.bind.JAXBException;

/**
 * Connection access goes through getConnection and CloseDao from CommonDAO; methods here call
 * getConnection(true, false) when they only read and getConnection(false, false) when they change
 * rows. Each public method that opens a connection itself turns a null connection into an
 * SQLException that its own catch logs, so a missing connection ends as that method's normal
 * failure result.
 */
public class JobQueueDAO extends CommonDAO {

	/**
	 * Returns one page of jobs matching the filter together with the total match count. A count
	 * query runs first with the same FROM clause and WHERE text; the page query then sorts and
	 * applies limit and offset. Null is returned both when nothing matches or startIndex is past
	 * the end and when any exception occurs, so callers cannot tell an empty result from a
	 * failure.
	 */
	public PagingResult<JobStatus> getJobStatusList(PagingConfig config,
			JobStatusFilter filter) {
		try{
			// Either an empty string or a clause starting with WHERE; it is appended unchanged to
			// both queries below.
			String strSQL = convertFilterToSQL(filter);
			
			int totalCount = 0;
			int pageCount = config.getCount();
			int startIndex = config.getStartIndex();
			
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			//get count first
			Statement stmt = conn.createStatement();
			// The count needs the same LEFT JOIN as the page query because the backup location
			// filter can test bl.Location.
			String countSQL = "select count(*) "
					+ "from JobQueue AS jq LEFT JOIN BackupLocation AS bl ON jq.BackupLocation = bl.UUID "
					+ strSQL;
			
			ResultSet rs = stmt.executeQuery(countSQL);
			if(rs.next())
			{
				totalCount = rs.getInt(1);
			}			
			rs.close();
			stmt.close();
			
			// Example: 25 matches and startIndex 30 return null here instead of an empty page.
			if(totalCount == 0 || startIndex >= totalCount)
			{
				return null;
			}
			
			// Clamps the page to the remaining rows. Example: totalCount 25, startIndex 20 and
			// count 10 give pageCount 5 and the clause " limit 5 offset 20".
			if(startIndex + pageCount > totalCount)
			{
				pageCount = totalCount - startIndex;
			}
			
			List<JobStatus> list = new ArrayList<JobStatus>();
			stmt = conn.createStatement();			
			
			// Offset paging gives consistent pages only because of this fixed ordering; the name
			// sort breaks ties between jobs with the same status.
			String strSQLpostFix = " order by jq.JobStatus DESC, jq.JobName ASC";
			String pagingCondition = " limit " +  pageCount + " offset " + startIndex;
			// The LEFT JOIN keeps jobs whose BackupLocation value matches no BackupLocation.UUID;
			// for those rows every bl column is SQL NULL.
			String strQuerySQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.BackupLocation, jq.IsRepeat, jq.JobStatus,jq.LastResult,jq.TemplateID,jq.JobMethod, "
					+ "bl.Location, bl.rpsServer, bl.dsName , bl.Type "
					+ "FROM JobQueue AS jq LEFT JOIN BackupLocation AS bl ON jq.BackupLocation = bl.UUID "
					+ strSQL
					+ strSQLpostFix
					+ pagingCondition;
			rs = stmt.executeQuery(strQuerySQL);
			
			while (rs.next()) {
				JobStatus status = new JobStatus();
				status.setUuid(rs.getString("UUID"));
				status.setJobName(rs.getString("JobName"));
				status.setJobType(rs.getInt("JobType"));
				status.setTargetServer(rs.getString("TargetName"));
				status.setRepeat(rs.getInt("IsRepeat") == 1 ? true : false);				
				status.setStatus(rs.getInt("JobStatus"));
				status.setLastResult(rs.getInt("LastResult"));	
				status.setTemplateID(rs.getString("TemplateID"));
				//for job method
				status.setJobMethod(rs.getInt("JobMethod"));
				// Rewrites the stored status for display. A stored 10 is kept, and this first
				// branch stops the repeat branch from turning it into -1. A one-time job whose
				// status is neither -1 nor 5 and whose LastResult is nonzero becomes 100; a
				// repeating job not at 5 becomes -1. Example: a repeating job stored as 3 shows
				// -1; a one-time job stored as 3 shows 100 with LastResult 2 and keeps 3 with
				// LastResult 0.
				if (status.getStatus() == 10) {
					status.setStatus(10);
				} else if (!status.isRepeat() && status.getStatus() != -1 && status.getLastResult() != 0
						&& status.getStatus() != 5) {
					// finished one-time job
					status.setStatus(100);
				} else if (status.isRepeat() && status.getStatus() != 5) {
					// for next run
					status.setStatus(-1);
				}
				// Standby job types carry job phase 12 in the listing whatever their stored
				// status.
				if(ServiceUtils.isStandbyJob(rs.getInt("JobType")))
				{
					status.setJobPhase(12);
				}
				// Location is null when the join found no BackupLocation row, and the raw
				// jq.BackupLocation value is shown instead. Type reads back as 0 in that case,
				// because ResultSet.getInt returns 0 for SQL NULL.
				String location = rs.getString("Location");
				BackupLocationInfo info = new BackupLocationInfo();
				info.setType(rs.getInt("Type"));
				DataStoreInfo dataStore = new DataStoreInfo();
				dataStore.setName(rs.getString("dsName"));
				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setName(rs.getString("rpsServer"));
				info.setDataStoreInfo(dataStore);
				info.setServerInfo(serverInfo);
				if(location == null)
					info.setBackupDestLocation(rs.getString("BackupLocation"));
				else
					info.setBackupDestLocation(location);
				status.setBackupLocationInfo(info);
				list.add(status);
			}
			rs.close();
			stmt.close();

			PagingResult<JobStatus> result = new PagingResult<JobStatus>();
			result.setStartIndex(startIndex);
			result.setTotalCount(totalCount);
			result.setData(list);
			return result;
		}
		catch(Exception se)
		{
			logger.error(se);
			return null;
		} finally {
			CloseDao();
		}
	}
	
	/**
	 * Turns the filter into SQL text. Each condition is appended with an AND connector and the
	 * first AND is finally replaced with WHERE, so the result is either empty or a complete WHERE
	 * clause. Name, target and location values go through useLikeSql and getEscapedString; when
	 * preprocessWildChar then returns null an equality test is used, otherwise a LIKE with '/'
	 * declared as escape character. A null filter, or one with no active field, yields the empty
	 * string.
	 */
	private String convertFilterToSQL(JobStatusFilter filter) {
		if (filter == null)
			return "";
		StringBuffer condition = new StringBuffer();
		if (!StringUtil.isEmptyOrNull(filter.getJobName())) {
			String jobNameStr = filter.getJobName();
			
			// The LIKE decision is made before escaping because getEscapedString takes it as a
			// parameter.
			boolean isUseLike = useLikeSql(jobNameStr);
			jobNameStr = getEscapedString(jobNameStr, isUseLike);
			
			String likeStr = preprocessWildChar(jobNameStr);
			if (likeStr == null) {
				this.appendSQLCondition(condition, "AND", "JobName", "=", jobNameStr);
			} else {
				this.appendSQLCondition(condition, "AND", "JobName", "like", likeStr);
				// Appended right after the LIKE condition so the ESCAPE clause belongs to that
				// comparison.
				condition.append(" ESCAPE '/' ");
			}
		}
		// JobType filter values: 0 or negative adds no condition, 1 selects JobType 1, 2 selects
		// every type except 1, and any other positive value must match exactly. Example: 3 adds
		// JobType = 3.
		if(filter.getJobType() > 0) {
			if(filter.getJobType() == 1)
			{	
				this.appendSQLCondition(condition, "AND", "JobType", "=", 1L);
			}
			else if(filter.getJobType() == 2)
			{	
				this.appendSQLCondition(condition, "AND", "JobType", "<>", 1L);
			}
			else
			{
				this.appendSQLCondition(condition, "AND", "JobType", "=", filter.getJobType());		
			}
		}
		if (!StringUtil.isEmptyOrNull(filter.getTargetName())) {
			String targetNameStr = filter.getTargetName();

			boolean isUseLike = useLikeSql(targetNameStr);
			targetNameStr = getEscapedString(targetNameStr, isUseLike);
			
			String likeStr = preprocessWildChar(targetNameStr);
			if (likeStr == null) {
				this.appendSQLCondition(condition, "AND", "TargetName", "=", targetNameStr);
			} else {
				this.appendSQLCondition(condition, "AND", "TargetName", "like", likeStr);
				condition.append(" ESCAPE '/' ");
			}
		}
		// Status filter values map to stored statuses: 1 gives JobStatus 5, 2 gives 10, 0 gives
		// everything but 5; any other value adds no condition.
		if(filter.getStatus() == 1)
		{
			appendSQLCondition(condition, "AND", "JobStatus", "=", 5L);
		}
		else if(filter.getStatus() == 2)
		{
			this.appendSQLCondition(condition, "AND", "JobStatus", "=", 10L);
		}
		else if(filter.getStatus() == 0)
		{
			this.appendSQLCondition(condition, "AND", "JobStatus", "<>", 5L);
		}
		
		// -1 leaves LastResult unfiltered; every other value, including 0, must match exactly.
		if(filter.getLastResult() != -1)
		{
			this.appendSQLCondition(condition, "AND", "LastResult", "=", filter.getLastResult());		
		}
		
		// The location filter matches either the queue's own BackupLocation value or the joined
		// BackupLocation.Location, the two values getJobStatusList shows as the destination.
		if (!StringUtil.isEmptyOrNull(filter.getBackupLocation())) {
			String fieldName = "jq.BackupLocation";
			String fieldNameLocation = "bl.Location";
			String locationStr = filter.getBackupLocation();	
			
			boolean isUseLike = useLikeSql(locationStr);
			locationStr = getEscapedString(locationStr, isUseLike);
			
			String likeStr = preprocessWildChar(locationStr);
			if (likeStr == null) {
				// The parentheses are needed because AND binds tighter than OR: without them "x
				// AND a OR b" would let any row matching b through regardless of the earlier
				// conditions.
				this.appendSQLCondition(condition, "AND (", fieldName, "=", locationStr);
				this.appendSQLCondition(condition, "OR", fieldNameLocation, "=", locationStr);
				condition.append(")");
			} else {
				this.appendSQLCondition(condition, "AND (", fieldName, "like", likeStr);
				this.appendSQLCondition(condition, "OR", fieldNameLocation, "like", likeStr);
				condition.append(" ESCAPE '/' ");
				condition.append(")");
			}
			
		}
		
		String result = condition.toString();
		if(result.isEmpty()) {
			return result;
		}
		// replaceFirst treats "AND" as a regular expression, which here is plain text. It relies
		// on the first AND in the text being the connector of the first condition, so "AND ("
		// becomes "WHERE (" when the location filter is the only one.
		return result.replaceFirst("AND", "WHERE");
	}

	/**
	 * Lists every queue row that has a JobScript, ordered by job name. Rows with null ScriptXML,
	 * which the LEFT JOIN gives when no script shares the TemplateID, are skipped. The repeat flag
	 * or restore job method comes from the script XML through setIsRepeat. Only SQLException is
	 * caught; it is logged and the rows gathered so far are returned.
	 */
	public List<JobStatus> getJobStatusList() {
		List<JobStatus> list = new ArrayList<JobStatus>();
		try{	
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			Statement stmt = conn.createStatement();
			String strQuerySQL = 
				"SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
				+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
				+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
				+ "order by JobName ASC";
			ResultSet rs = stmt.executeQuery(strQuerySQL);
			while(rs.next())
			{
				String scriptXML = rs.getString("ScriptXML");
				if(scriptXML != null)
				{
					JobStatus status = new JobStatus();
					status.setUuid(rs.getString("UUID"));
					status.setJobName(rs.getString("JobName"));
					status.setJobType(rs.getInt("JobType"));
					status.setTargetServer(rs.getString("TargetName"));
					status.setTemplateID(rs.getString("TemplateID"));
					BackupLocationInfo backupLocationInfo = new BackupLocationInfo();
					backupLocationInfo.setBackupDestLocation(rs.getString("BackupLocation"));
					status.setBackupLocationInfo(backupLocationInfo);
					status.setCompressLevel(rs.getInt("CompressLevel"));
					status.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
					setIsRepeat(status, scriptXML);
					list.add(status);
				}
				
			}
			rs.close();
			stmt.close();
		}
		catch(SQLException se)
		{
			logger.error(se);
			return list;
		} finally {
			CloseDao();
		}
		return list;
	}

	/**
	 * Fills in fields that live only inside the script XML. Backup job types get the repeat flag
	 * from the unmarshalled BackupConfiguration and fall back to false when the XML does not
	 * parse. Restore job types get a job method: 2 when auto restore is on, else 1 when instant
	 * restore is on, else 0, so auto restore wins when both are set. Other job types are left
	 * unchanged.
	 */
	private void setIsRepeat(JobStatus status, String scriptXML) {
		if(status == null)
			return;
		if(ServiceUtils.isBackupJob(status.getJobType()))
		{
			try {
				BackupConfiguration config = CommonUtil.unmarshal(scriptXML, BackupConfiguration.class);
				if(ServiceUtils.isRepeatJob(config))
				{
					status.setRepeat(true);
				}
				else
				{
					status.setRepeat(false);
				}
			} catch (JAXBException e) {
				logger.error("unmarshal " + status.getUuid(), e);
				status.setRepeat(false);
			}
		}
		else if(ServiceUtils.isRestoreJob(status.getJobType()))
		{
			try {
				RestoreConfiguration config = CommonUtil.unmarshal(scriptXML, RestoreConfiguration.class);
				boolean instantEnabled = false;
				boolean autoRestoreEnabled = false;
				// Types 24 and 28 keep their flags on the VM restore target and every other
				// restore type on the plain restore target; a missing target leaves both flags
				// false and the job method 0.
				if (config.getJobType() == 24
						|| config.getJobType() == 28) {
					if (config.getVmRestoreTarget() != null) {
						instantEnabled = config.getVmRestoreTarget().isInstant();
						autoRestoreEnabled = config.getVmRestoreTarget().isAutoRestoreData();
					}
				} else {
					if (config.getRestoreTarget() != null) {
						instantEnabled = config.getRestoreTarget().isEnableInstanceBMR();
						autoRestoreEnabled = config.getRestoreTarget().isAutoRestoreData();
					}
				}
				int jobMethod = 0;
				if (autoRestoreEnabled) 
				{
					jobMethod = 2;
				}
				else if(instantEnabled)
				{
					jobMethod = 1;
				}
				status.setJobMethod(jobMethod);
			} catch (JAXBException e) {
				// A parse failure leaves the job method at whatever the JobStatus already held.
				logger.error("unmarshal " + status.getUuid(), e);
			}
		}
	}
	
	/**
	 * Maps every JobQueue row onto a JobScript that carries only identity fields: UUID, name,
	 * template, target and type. No script XML is read, so configuration fields are not set here.
	 */
	public List<JobScript> getJobScriptList() {
		List<JobScript> list = new ArrayList<JobScript>();
		try{	
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			Statement stmt = conn.createStatement();
			
			String strSQLpostFix = " order by JobName ASC" ;
			String strQuerySQL = "select * from JobQueue" + strSQLpostFix;
			ResultSet rs = stmt.executeQuery(strQuerySQL);
			while (rs.next()) {
				JobScript target = new JobScript();
				target.setUuid(rs.getString("UUID"));
				target.setJobName(rs.getString("JobName"));
				target.setTemplateID(rs.getString("TemplateID"));
				target.setTargetServer(rs.getString("TargetName"));
				target.setJobType(rs.getInt("JobType"));
				list.add(target);
			}
			rs.close();
			stmt.close();
		}
		catch(SQLException se)
		{
			logger.error(se);
			return list;
		} finally {
			CloseDao();
		}
		return list;
	}
	
	/**
	 * Reads rows whose JobStatus is 5, 6 or 0, the same set that updateJobStatus() resets to -1.
	 * Only identity fields are filled.
	 */
	public List<JobStatus> getActiveJobList() {
		List<JobStatus> list = new ArrayList<JobStatus>();
		try{	
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			Statement stmt = conn.createStatement();
			
			String strQuerySQL = "select * from JobQueue where JobStatus in (5,6,0)";
			ResultSet rs = stmt.executeQuery(strQuerySQL);
			while (rs.next()) {
				JobStatus target = new JobStatus();
				target.setUuid(rs.getString("UUID"));
				target.setJobName(rs.getString("JobName"));
				target.setTemplateID(rs.getString("TemplateID"));
				target.setTargetServer(rs.getString("TargetName"));
				target.setJobType(rs.getInt("JobType"));
				list.add(target);
			}
			rs.close();
			stmt.close();
		}
		catch(SQLException se)
		{
			logger.error(se);
			return list;
		} finally {
			CloseDao();
		}
		return list;
	}
	
	/**
	 * Adds two restrictions to the 5, 6 and 0 status set. JobType must be 1, 3, 4 or 5, the list
	 * getBackupConfigurationByNodeName also filters on, and BackupLocation must equal the given
	 * value exactly.
	 */
	public List<JobStatus> getActiveBackupJobListByLocation(String location) {
		List<JobStatus> list = new ArrayList<JobStatus>();
		try{	
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			String strQuerySQL = "select * from JobQueue where JobStatus in (5,6,0) and JobType in (1,3,4,5) and BackupLocation=?";
			PreparedStatement    stmt = conn.prepareStatement(strQuerySQL)  ;
			stmt.setString(1, location);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				JobStatus target = new JobStatus();
				target.setUuid(rs.getString("UUID"));
				target.setJobName(rs.getString("JobName"));
				target.setTemplateID(rs.getString("TemplateID"));
				target.setTargetServer(rs.getString("TargetName"));
				target.setJobType(rs.getInt("JobType"));
				list.add(target);
			}
			rs.close();
			stmt.close();
		}
		catch(SQLException se)
		{
			logger.error(se);
			return list;
		} finally {
			CloseDao();
		}
		return list;
	}
	
	/**
	 * Moves every row with status 5, 6 or 0 back to -1 in a single statement. Returns the number
	 * of rows changed, so 0 means nothing matched and -1 means the update failed.
	 */
	public int updateJobStatus() {
		logger.debug("updateJobStatus start");
		try {
			Connection conn = getConnection(false, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			Statement stmt = conn.createStatement();
			String strQuerySQL = "update JobQueue set JobStatus=-1 where JobStatus in (5,6,0)";
			int ret = stmt.executeUpdate(strQuerySQL);
			stmt.close();
			return ret;
		} catch (SQLException se) {
			logger.error(se);
			return -1;
		} finally {
			logger.debug("updateJobStatus end");
			CloseDao();
		}
	}
	
	/**
	 * Returns the queue row with this UUID only when its JobStatus is 10, and null otherwise. If
	 * several rows matched, the loop keeps the last one read. Null is also returned on failure.
	 */
	public JobStatus getWaitingInJobQueueJobByUUID(String UUID) {
		JobStatus jobStatus = null;
		try{	
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String strQuerySQL = "select * from JobQueue where JobStatus=10 and UUID=?";
			PreparedStatement    stmt = conn.prepareStatement(strQuerySQL)  ;
			stmt.setString(1, UUID);
			ResultSet rs = stmt.executeQuery();
						
			while (rs.next()) {
				jobStatus = new JobStatus();
				jobStatus.setUuid(rs.getString("UUID"));
				jobStatus.setJobName(rs.getString("JobName"));
				jobStatus.setTemplateID(rs.getString("TemplateID"));
				jobStatus.setTargetServer(rs.getString("TargetName"));
				jobStatus.setJobType(rs.getInt("JobType"));	
			}
			rs.close();
			stmt.close();
		}
		catch(SQLException se)
		{
			logger.error(se);
			return jobStatus;
		} finally {
			CloseDao();
		}
		return jobStatus;
	}
	
	/**
	 * Sets the job's status and adds one to WaitingJobCount of its backup location inside one
	 * transaction, so both updates commit together. The returned count comes from the second
	 * update: 1 when the location row exists, 0 when the location UUID matches no row even though
	 * the job row changed, -1 on SQLException. Autocommit is switched back on after the commit.
	 */
	public int updateJobStatus(int jobStatus, BackupConfiguration jobScript) {
		logger.debug("updateJobStatus start");
		try {
			Connection conn = getConnection(false, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			conn.setAutoCommit(false);	
			String strQuerySQL = "update JobQueue set JobStatus=? where UUID=?";
			PreparedStatement stmt = conn.prepareStatement(strQuerySQL);
			stmt.setInt(1, jobStatus);
			stmt.setString(2, jobScript.getUuid());
			int ret = stmt.executeUpdate();
			stmt.close();
			
			PreparedStatement stmtLocation = conn.prepareStatement("update BackupLocation set WaitingJobCount=WaitingJobCount+1 where UUID=? ");
			stmtLocation.setString(1, jobScript.getBackupLocationInfo().getUuid());
			ret = stmtLocation.executeUpdate();			
			stmtLocation.close();
			
			conn.commit();
			conn.setAutoCommit(true);	
			return ret;
		} catch (SQLException se) {
			logger.error(se);
			return -1;
		} finally {
			logger.debug("updateJobStatus end");
			CloseDao();
		}
	}
	
	/**
	 * Runs the given SQL text unchanged, so callers must select the columns read below: ScriptXML,
	 * UUID, JobName, JobType, TargetName, TemplateID, CompressLevel, EncryptAlgoName, IsTemplate
	 * and BackupLocation, as the join in getBackupConfigsByTemplateID does. Each row becomes a
	 * BackupConfiguration unmarshalled from ScriptXML with the columns laid over it, and a second
	 * pass resolves location and target for every config. On any exception the list built so far
	 * is returned, possibly with entries whose location and target were not yet resolved.
	 */
	public List<BackupConfiguration> getBackupConfigsBySql(String sql) {
		List<BackupConfiguration> list = new ArrayList<BackupConfiguration>();
		try {
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			Statement stmt = conn.createStatement();
			logger.debug(sql);
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				// The XML gives the base object; the columns set next override whatever the XML
				// held for the same fields.
				BackupConfiguration config = CommonUtil.unmarshal(scriptXML,
						BackupConfiguration.class);
				config.setUuid(rs.getString("UUID"));
				config.setJobName(rs.getString("JobName"));
				config.setJobType(rs.getInt("JobType"));
				config.setTargetServer(rs.getString("TargetName"));
				config.setTemplateID(rs.getString("TemplateID"));
				config.setCompressLevel(rs.getInt("CompressLevel"));
				config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
				
				//backup location info
				config.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
				list.add(config);
			}
			// Every row is read and this result set closed before the lookups below start, so no
			// lookup runs while the first cursor is still open.
			rs.close();
			stmt.close();
			
			// Each statement is prepared once and rebound per config by the helpers, which close
			// only their result sets; both are closed here after the loop.
			PreparedStatement backupLocation = conn.prepareStatement("select * from BackupLocation where UUID=?");
			PreparedStatement backupTarget = conn.prepareStatement("select * from TargetMachine where Name = ?");
			for(BackupConfiguration config : list) {
				//update backup location
				BackupLocationInfo info = getBackupLocationInfo(backupLocation, config.getBackupLocationInfo());
				config.setBackupLocationInfo(info);
				
				BackupTarget target = getBackupTargetInfo(backupTarget, config.getTargetServer());
				config.setTarget(target);
				// Credentials are copied from the TargetMachine row onto the config; for a machine
				// with no row the target carries only its name.
				config.setTargetServerUser(target.getUser());
				config.setTargetServerPwd(target.getPassword());
			}
			backupLocation.close();
			backupTarget.close();
		} catch (SQLException se) {
			logger.error(se);
			return list;
		} catch (Exception e) {
			logger.error(e);
			return list;
		} finally {
			CloseDao();
		}
		return list;
	}
	
	/**
	 * Collects backup configurations waiting on one backup location. The uuid parameter is matched
	 * against jq.BackupLocation, only JobStatus 10 rows are taken, and the list follows ascending
	 * Priority. Location and target are resolved as in getBackupConfigsBySql.
	 */
	public List<BackupConfiguration> getWaitingBackupConfigsByUUID(String uuid) {
		List<BackupConfiguration> list = new ArrayList<BackupConfiguration>();
		try {
			Connection conn = getConnection(true, false);
			
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String countTotalSQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.BackupLocation=? and jq.JobStatus=10 order by jq.Priority";
			

			PreparedStatement stmt = conn.prepareStatement(countTotalSQL);
			stmt.setString(1, uuid);
			logger.debug(countTotalSQL);
			
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				BackupConfiguration config = CommonUtil.unmarshal(scriptXML,
						BackupConfiguration.class);
				config.setUuid(rs.getString("UUID"));
				config.setJobName(rs.getString("JobName"));
				config.setJobType(rs.getInt("JobType"));
				config.setTargetServer(rs.getString("TargetName"));
				config.setTemplateID(rs.getString("TemplateID"));
				config.setCompressLevel(rs.getInt("CompressLevel"));
				config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
				
				//backup location info
				config.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
				list.add(config);
			}
			rs.close();
			stmt.close();
			
			PreparedStatement backupLocation = conn.prepareStatement("select * from BackupLocation where UUID=?");
			PreparedStatement backupTarget = conn.prepareStatement("select * from TargetMachine where Name = ?");
			for(BackupConfiguration config : list) {
				//update backup location
				BackupLocationInfo info = getBackupLocationInfo(backupLocation, config.getBackupLocationInfo());
				config.setBackupLocationInfo(info);
				
				BackupTarget target = getBackupTargetInfo(backupTarget, config.getTargetServer());
				config.setTarget(target);
				config.setTargetServerUser(target.getUser());
				config.setTargetServerPwd(target.getPassword());
			}
			backupLocation.close();
			backupTarget.close();
		} catch (SQLException se) {
			logger.error(se);
			return list;
		} catch (Exception e) {
			logger.error(e);
			return list;
		} finally {
			CloseDao();
		}
		return list;
	}

	/**
	 * Loads configurations for a job name without the location and target lookups, so
	 * BackupLocationInfo holds only the raw BackupLocation column and no target is set.
	 */
	public List<BackupConfiguration> getBackupConfigsByJobNameWithoutDetailInfo(String jobName) {
		List<BackupConfiguration> list = new ArrayList<BackupConfiguration>();
		try {
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String sql = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.JobName=?";

			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, jobName);
			logger.debug(sql);
			
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				BackupConfiguration config = CommonUtil.unmarshal(scriptXML,
						BackupConfiguration.class);
				config.setUuid(rs.getString("UUID"));
				config.setJobName(rs.getString("JobName"));
				config.setJobType(rs.getInt("JobType"));
				config.setTargetServer(rs.getString("TargetName"));
				config.setTemplateID(rs.getString("TemplateID"));
				config.setCompressLevel(rs.getInt("CompressLevel"));
				config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
				
				//backup location info
				config.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
				list.add(config);
			}
			rs.close();
			stmt.close();
		} catch (SQLException se) {
			logger.error(se);
			return list;
		} catch (Exception e) {
			logger.error(e);
			return list;
		} finally {
			CloseDao();
		}
		return list;
	}
	
	/**
	 * Selects by JobScript.PlanID. Because the condition is on js, queue rows with no matching
	 * script drop out even though the join is a LEFT JOIN. Location and target are not resolved.
	 */
	public List<BackupConfiguration> getBackupConfigsByIDWithoutDetailInfo(int planId) {
		List<BackupConfiguration> list = new ArrayList<BackupConfiguration>();
		try {
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to sqlite.");
			}
			
			String sql = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where js.PlanID=?";

			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setInt(1, planId);
			logger.debug(sql);
			
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				BackupConfiguration config = CommonUtil.unmarshal(scriptXML,
						BackupConfiguration.class);
				config.setUuid(rs.getString("UUID"));
				config.setJobName(rs.getString("JobName"));
				config.setJobType(rs.getInt("JobType"));
				config.setTargetServer(rs.getString("TargetName"));
				config.setTemplateID(rs.getString("TemplateID"));
				config.setCompressLevel(rs.getInt("CompressLevel"));
				config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
				
				//backup location info
				config.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
				list.add(config);
			}
			rs.close();
			stmt.close();
		} catch (SQLException se) {
			logger.error(se);
			return list;
		} catch (Exception e) {
			logger.error(e);
			return list;
		} finally {
			CloseDao();
		}
		return list;
	}

	/**
	 * The "TaskUUID is null" condition keeps only scripts without a task UUID, which leaves out
	 * the rows getRestoreConfiguration4NodeByTaskUUID selects. needQueryDetailInfo decides whether
	 * location and target are resolved; when it is false the result matches the WithoutDetailInfo
	 * loaders.
	 */
	public List<BackupConfiguration> getBackupConfigsByIDAndNodename(int planId, String nodeName, boolean needQueryDetailInfo) {
		List<BackupConfiguration> list = new ArrayList<BackupConfiguration>();
		try {
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to sqlite.");
			}
			
			String sql = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where js.PlanID=? and jq.TargetName=? and js.TaskUUID is null ";

			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setInt(1, planId);
			stmt.setString(2, nodeName);
			logger.debug(sql);
			
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				BackupConfiguration config = CommonUtil.unmarshal(scriptXML,
						BackupConfiguration.class);
				config.setUuid(rs.getString("UUID"));
				config.setJobName(rs.getString("JobName"));
				config.setJobType(rs.getInt("JobType"));
				config.setTargetServer(rs.getString("TargetName"));
				config.setTemplateID(rs.getString("TemplateID"));
				config.setCompressLevel(rs.getInt("CompressLevel"));
				config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
				
				//backup location info
				config.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
				list.add(config);
			}
			rs.close();
			stmt.close();
			
			if(needQueryDetailInfo) {
				PreparedStatement backupLocation = conn.prepareStatement("select * from BackupLocation where UUID=?");
				PreparedStatement backupTarget = conn.prepareStatement("select * from TargetMachine where Name = ?");
				for(BackupConfiguration config : list) {
					//update backup location
					BackupLocationInfo info = getBackupLocationInfo(backupLocation, config.getBackupLocationInfo());
					config.setBackupLocationInfo(info);
					
					BackupTarget target = getBackupTargetInfo(backupTarget, config.getTargetServer());
					config.setTarget(target);
					config.setTargetServerUser(target.getUser());
					config.setTargetServerPwd(target.getPassword());
				}
				backupLocation.close();
				backupTarget.close();
			}
		} catch (SQLException se) {
			logger.error(se);
			return list;
		} catch (Exception e) {
			logger.error(e);
			return list;
		} finally {
			CloseDao();
		}
		return list;
	}

	/**
	 * Builds the SQL text and hands it to getBackupConfigsBySql, so results follow ascending
	 * Priority. A null templateID concatenates as the text null, giving jq.TemplateID='null',
	 * which matches only a TemplateID stored as that text.
	 */
	public List<BackupConfiguration> getBackupConfigsByTemplateID(String templateID) {
		// quotes are doubled since the ID is embedded in a string literal
		String countTotalSQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
				+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
				+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
				+ "where jq.TemplateID='"
				+ (templateID == null ? null : templateID.replace("'", "''"))
				+ "' order by jq.Priority";
		return getBackupConfigsBySql(countTotalSQL);
	}
	
	/**
	 * get all BackupConfiguration whose jobName equal to input jobName
	 * 
	 * @param jobName
	 * @return backup configuration list 
	 */
	public List<BackupConfiguration> getBackupConfigsByJobName(String jobName) {
		
		// Rows with no matching JobScript (null ScriptXML) are not returned; their queue UUIDs are
		// gathered here and deleted after the lookups.
		List<BackupConfiguration> list = new ArrayList<BackupConfiguration>();
		List<String> notExistJobList = new ArrayList<String>();
		try {
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String sql = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.JobName=?";
			
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, jobName);
			logger.debug(sql);
			
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				if (scriptXML!= null) {
					logger.debug(scriptXML);
					BackupConfiguration config = CommonUtil.unmarshal(scriptXML,
							BackupConfiguration.class);
					config.setUuid(rs.getString("UUID"));
					config.setJobName(rs.getString("JobName"));
					config.setJobType(rs.getInt("JobType"));
					config.setTargetServer(rs.getString("TargetName"));
					config.setTemplateID(rs.getString("TemplateID"));
					config.setCompressLevel(rs.getInt("CompressLevel"));
					config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
					config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
					
					//backup location info
					config.getBackupLocationInfo().setBackupDestLocation(
							rs.getString("BackupLocation"));
					list.add(config);
				} else {
					notExistJobList.add(rs.getString("UUID"));
					logger.error("getBackupConfigsByJobName scriptXML is NULL");
				}
			}
			
			rs.close();
			stmt.close();
			
			PreparedStatement backupLocation = conn.prepareStatement("select * from BackupLocation where UUID=?");
			PreparedStatement backupTarget = conn.prepareStatement("select * from TargetMachine where Name = ?");
			for(BackupConfiguration config : list) {
				//update backup location
				BackupLocationInfo info = getBackupLocationInfo(backupLocation, config.getBackupLocationInfo());
				config.setBackupLocationInfo(info);
				
				BackupTarget target = getBackupTargetInfo(backupTarget, config.getTargetServer());
				config.setTarget(target);
				config.setTargetServerUser(target.getUser());
				config.setTargetServerPwd(target.getPassword());
			}
			backupLocation.close();
			backupTarget.close();
			//delete job in JQ not exist in JS
			if (notExistJobList.size() > 0) {
				// deleteJobQueue(List) gets its own connection and calls CloseDao before
				// returning; this method's finally calls CloseDao again afterwards.
				deleteJobQueue(notExistJobList);
			}
		} catch (SQLException se) {
			logger.error(se);
			return list;
		} catch (Exception e) {
			logger.error(e);
			return list;
		} finally {
			CloseDao();
		}
		return list;
	}
	
	/**
	 * Same mapping and lookups as getBackupConfigsBySql, limited to one job name and one node
	 * name. Unlike getBackupConfigsByJobName, rows without a script are neither filtered out nor
	 * deleted.
	 */
	public List<BackupConfiguration> getBackupConfigsByJobNameAndNodeName(String jobName, String nodeName){
		List<BackupConfiguration> list = new ArrayList<BackupConfiguration>();
		try {
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String sql = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.JobName=? and jq.TargetName=?";

			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, jobName);
			stmt.setString(2, nodeName);
			logger.debug(sql);
			
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				BackupConfiguration config = CommonUtil.unmarshal(scriptXML,
						BackupConfiguration.class);
				config.setUuid(rs.getString("UUID"));
				config.setJobName(rs.getString("JobName"));
				config.setJobType(rs.getInt("JobType"));
				config.setTargetServer(rs.getString("TargetName"));
				config.setTemplateID(rs.getString("TemplateID"));
				config.setCompressLevel(rs.getInt("CompressLevel"));
				config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
				
				//backup location info
				config.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
				list.add(config);
			}
			rs.close();
			stmt.close();
			
			PreparedStatement backupLocation = conn.prepareStatement("select * from BackupLocation where UUID=?");
			PreparedStatement backupTarget = conn.prepareStatement("select * from TargetMachine where Name = ?");
			for(BackupConfiguration config : list) {
				//update backup location
				BackupLocationInfo info = getBackupLocationInfo(backupLocation, config.getBackupLocationInfo());
				config.setBackupLocationInfo(info);
				
				BackupTarget target = getBackupTargetInfo(backupTarget, config.getTargetServer());
				config.setTarget(target);
				config.setTargetServerUser(target.getUser());
				config.setTargetServerPwd(target.getPassword());
			}
			backupLocation.close();
			backupTarget.close();
			
		} catch (SQLException se) {
			logger.error(se);
			return list;
		} catch (Exception e) {
			logger.error(e);
			return list;
		} finally {
			CloseDao();
		}
		
		return list;
	}
	
	/**
	 * Returns a target holding only the name when no TargetMachine row has this name. Parameter 1 of pstmt must be the
	 * machine name. The caller owns pstmt and closes it; only the result set is closed here.
	 */
	private BackupTarget getBackupTargetInfo(PreparedStatement pstmt, String targetName) throws Exception
	{
		BackupTarget target = null;
		pstmt.setString(1, targetName);
		ResultSet rs = pstmt.executeQuery();
		if(rs.next())
		{
			// ExcludeVolumes holds the whole BackupTarget marshalled by
			// addBackupSourceToTargetMachineTable; an empty or null value gives a fresh target
			// instead.
			String exVols = rs.getString("ExcludeVolumes");
			if(exVols == null || exVols.isEmpty())
			{
				target = new BackupTarget();
			}
			else
			{
				//exclude volumes is object
				target = CommonUtil.unmarshal(exVols, BackupTarget.class);
			}
			// The columns below override the same fields from the XML, so the table row wins over
			// the stored copy.
			target.setName(rs.getString("Name"));
			target.setUser(rs.getString("User"));
			target.setPassword(rs.getString("Password"));
			target.setOperatingSystem(rs.getString("OperatingSystem"));
			target.setDescription(rs.getString("Description"));
			target.setProtected(rs.getInt("IsProtected") == 1 ? true : false);
			target.setJobName(rs.getString("JobName"));
			target.setUUID(rs.getString("UUID"));
		}
		else
		{
			logger.error("can't find target machine: " + targetName);
			target = new BackupTarget();
			target.setName(targetName);
		}
		rs.close();
		
		return target;
	}
	
	/**
	 * Resolves a backup destination in place and returns the same object. A value starting with
	 * "/" is kept as a local path and no query runs; any other value is taken as a BackupLocation
	 * UUID. When a row matches, path, credentials, type, sizes, job limit, rps server and data
	 * store are filled from it. When none matches, the info comes back unchanged, still holding
	 * the UUID as its path. Parameter 1 of pstmt must be the UUID, and the caller closes pstmt.
	 */
	private BackupLocationInfo getBackupLocationInfo(PreparedStatement pstmt, BackupLocationInfo info) throws NumberFormatException, SQLException
	{
		String location = info.getBackupDestLocation();
		if(!location.startsWith("/"))
		{
			pstmt.setString(1, location);
			ResultSet rs = pstmt.executeQuery();
			if(rs.next())
			{
				info.setUuid(rs.getString("UUID"));
				info.setBackupDestLocation(rs.getString("Location"));
				info.setBackupDestUser(rs.getString("Username"));
				info.setBackupDestPasswd(rs.getString("Password"));
				info.setType(rs.getInt("Type"));
				info.setFreeSize(rs.getLong("Free"));
				info.setTotalSize(rs.getLong("Total"));
				info.setJobLimit(rs.getInt("JobLimit"));
				//set backup rps server and datastore
				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setName(rs.getString("rpsServer"));
				serverInfo.setUser(rs.getString("rpsUserName"));
				serverInfo.setPassword(rs.getString("rpsPassword"));
				serverInfo.setProtocol(rs.getString("rpsProtocol"));
				serverInfo.setPort(rs.getInt("rpsPort"));
				serverInfo.setUuid(rs.getString("rpsUUID"));
				
				DataStoreInfo dataStoreInfo = new DataStoreInfo();
				dataStoreInfo.setName(rs.getString("dsName"));
				dataStoreInfo.setUuid(rs.getString("dsUuid"));
				// The data store share path and credentials copy the values just resolved for the
				// location, so both describe the same share.
				dataStoreInfo.setSharePath(info.getBackupDestLocation());
				dataStoreInfo.setSharePathUsername(info.getBackupDestUser());
				dataStoreInfo.setSharePathPassword(info.getBackupDestPasswd());
				dataStoreInfo.setEnableDedup(rs.getInt("enableDedup"));
				
				info.setServerInfo(serverInfo);
				info.setDataStoreInfo(dataStoreInfo);
			}
			rs.close();
		}
		return info;
	}

	/**
	 * Returns the first matching row's script as a plain JobScript with the columns laid over it,
	 * or null when no row matches or on any error. The uuid argument, not the column, becomes the
	 * result's UUID.
	 */
	public JobScript getJobScriptByUUID(String uuid) {
		JobScript result = null;
		try {
			Connection conn = getConnection(true, false);
			
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String countTotalSQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.UUID=?";
			
			PreparedStatement stmt = conn.prepareStatement(countTotalSQL);
			stmt.setString(1, uuid);
			logger.debug(countTotalSQL);
			
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				result = CommonUtil.unmarshal(scriptXML,JobScript.class);
				result.setUuid(uuid);
				result.setJobName(rs.getString("JobName"));
				result.setJobType(rs.getInt("JobType"));
				result.setTargetServer(rs.getString("TargetName"));
				result.setTemplateID(rs.getString("TemplateID"));
				result.setCompressLevel(rs.getInt("CompressLevel"));
				result.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				result.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
			}
			rs.close();
			stmt.close();
			
		} catch (SQLException se) {
			logger.error(se);
			return result;
		} catch (Exception e) {
			logger.error(e);
			return result;
		} finally {
			CloseDao();
		}
		return result;
	}
	
	/**
	 * Loads one backup configuration with its location, target machine and the job's other
	 * targets. When the queue row exists but has no JobScript, the queue row is deleted and null
	 * is returned. Null is also returned when no row matches and on any error.
	 */
	public BackupConfiguration getBackupConfigurationByUUID(String uuid) {
		BackupConfiguration result = null;
		try {
			Connection conn = getConnection(true, false);
			
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String countTotalSQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.UUID=?";
			
			PreparedStatement stmt = conn.prepareStatement(countTotalSQL);
			stmt.setString(1, uuid);
			ResultSet rs = stmt.executeQuery();
			
			// Set only for a queue row without a script; the delete runs after this result set and
			// statement are closed.
			boolean isExistInJQNotInJS = false;
			
			if (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				//both JQ and JS exist
				if (scriptXML != null) {
					logger.debug(scriptXML);
					result = CommonUtil.unmarshal(scriptXML,BackupConfiguration.class);
					result.setUuid(uuid);
					result.setJobName(rs.getString("JobName"));
					result.setJobType(rs.getInt("JobType"));
					result.setTargetServer(rs.getString("TargetName"));
					result.setTemplateID(rs.getString("TemplateID"));
					//for backup
					result.setBackupLocation(rs.getString("BackupLocation"));
					result.setCompressLevel(rs.getInt("CompressLevel"));
					result.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
					result.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);				
					//backup location info
					result.getBackupLocationInfo().setBackupDestLocation(
							rs.getString("BackupLocation"));
				} else {
					//JS not exist, JQ exist
					isExistInJQNotInJS = true;
					logger.error("getBackupConfigurationByUUID scriptXML is NULL");
				}
				
			}
			rs.close();
			stmt.close();
			
			if(result!= null){
				PreparedStatement pstmt_bl = conn.prepareStatement("select * from BackupLocation where UUID=?");
				BackupLocationInfo info = getBackupLocationInfo(pstmt_bl, result.getBackupLocationInfo());
				result.setBackupLocationInfo(info);		
				
				// The same TargetMachine statement is passed to loadOtherTargetInfo, so it is
				// closed only after that call.
				PreparedStatement backupTarget = conn.prepareStatement("select * from TargetMachine where Name = ?");
				BackupTarget target = getBackupTargetInfo(backupTarget, result.getTargetServer());
				result.setTarget(target);
				result.setTargetServerUser(target.getUser());
				result.setTargetServerPwd(target.getPassword());
								
				// Selects the other queue rows of the same template by excluding this job's UUID.
				PreparedStatement jobQueue = conn.prepareStatement("select * from JobQueue where TemplateID = ? and UUID <> ?");
				loadOtherTargetInfo(jobQueue, backupTarget, result);
				pstmt_bl.close();
				backupTarget.close();
				jobQueue.close();
			}
			
			//delete record in JQ not exist in JS
			if (isExistInJQNotInJS) {
				List<String> jobList = new ArrayList<String>();
				jobList.add(uuid);
				deleteJobQueue(jobList);
			}
		} catch (SQLException se) {
			logger.error(se);
			return null;
		} catch (Exception e) {
			logger.error(e);
			return null;
		} finally {
			CloseDao();
		}
		return result;
	}
	
	/**
	 * Loads one standby script by queue UUID. Only JobType 40 is unmarshalled, as a
	 * PhysicalStandByJobScript. As in getBackupConfigurationByUUID, a queue row with no JobScript
	 * is deleted and null is returned.
	 */
	public StandByJobScript getStandbyJobScriptByUUID(String uuid) {
		StandByJobScript result = null;
		try {
			Connection conn = getConnection(true, false);
			
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String countTotalSQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.UUID=?";
			
			PreparedStatement stmt = conn.prepareStatement(countTotalSQL);
			stmt.setString(1, uuid);
			ResultSet rs = stmt.executeQuery();
			
			boolean isExistInJQNotInJS = false;
			
			if (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				// both JQ and JS exist
				if (scriptXML != null) {
					logger.debug(scriptXML);
					int jobType = rs.getInt("JobType");
					if(jobType == 40) {
						result = CommonUtil.unmarshal(scriptXML,PhysicalStandByJobScript.class);
					}
					
					result.setUuid(uuid);
					result.setJobName(rs.getString("JobName"));
					result.setStandbyType(rs.getInt("JobType"));
					result.setTemplateID(rs.getString("TemplateID"));
				} else {
					// JS not exist, JQ exist
					isExistInJQNotInJS = true;
					logger.error("getBackupConfigurationByUUID scriptXML is NULL");
				}
			}
			rs.close();
			stmt.close();
			
			// delete record in JQ not exist in JS
			if (isExistInJQNotInJS) {
				List<String> jobList = new ArrayList<String>();
				jobList.add(uuid);
				deleteJobQueue(jobList);
			}
		} catch (SQLException se) {
			logger.error(se);
			return null;
		} catch (Exception e) {
			logger.error(e);
			return null;
		} finally {
			CloseDao();
		}
		return result;
	}

	/**
	 * Looks up by template rather than by queue UUID and reads only the first row. The UUID is not
	 * set from the row, and a queue row without a script is neither reported nor deleted.
	 */
	public StandByJobScript getStandbyJobScriptByTemplateID(String templateID) {
		StandByJobScript result = null;
		try {
			Connection conn = getConnection(true, false);
			
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String countTotalSQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.TemplateID=?";
			
			PreparedStatement stmt = conn.prepareStatement(countTotalSQL);
			stmt.setString(1, templateID);
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				// both JQ and JS exist
				if (scriptXML != null) {
					logger.debug(scriptXML);
					int jobType = rs.getInt("JobType");
					if(jobType == 40) {
						result = CommonUtil.unmarshal(scriptXML,PhysicalStandByJobScript.class);
					}
					
					result.setJobName(rs.getString("JobName"));
					result.setStandbyType(rs.getInt("JobType"));
					result.setTemplateID(rs.getString("TemplateID"));
				} 
			}
			rs.close();
			stmt.close();
			
		} catch (SQLException se) {
			logger.error(se);
			return null;
		} catch (Exception e) {
			logger.error(e);
			return null;
		} finally {
			CloseDao();
		}
		return result;
	}

	/**
	 * Deletes the given queue rows as one JDBC batch on a connection of its own. Failures are only
	 * logged, so callers get no signal.
	 */
	public void deleteJobQueue(List<String> jobList) {
		
		logger.debug("deleteJobQueue start");
		try {
			Connection conn = getConnection(false, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			PreparedStatement deleteJQ = conn.prepareStatement("delete from JobQueue where UUID=?");
			for(String uuid : jobList) {
				deleteJQ.setString(1, uuid);
				deleteJQ.addBatch();
			}
			deleteJQ.executeBatch();
			deleteJQ.close();
		} catch (SQLException se) {
			logger.error(se);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			logger.debug("deleteJobQueue end");
			CloseDao();
		}
		
	}
	
	/**
	 * Runs the same batch on the caller's connection and leaves it open, so the delete takes part
	 * in the caller's transaction. Errors are logged and not rethrown.
	 */
	public void deleteJobQueue(Connection conn, List<String> jobList) {
		try {
			
			PreparedStatement deleteJQ = conn.prepareStatement("delete from JobQueue where UUID=?");
			for (String uuid : jobList) {
				deleteJQ.setString(1, uuid);
				deleteJQ.addBatch();
			}
			deleteJQ.executeBatch();
			deleteJQ.close();
		} catch (SQLException se) {
			logger.error(se);
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * Loads the first row with this job name. Several queue rows can share a job name, as
	 * getBackupConfigsByJobName shows by returning a list, and with no ORDER BY the row used is
	 * whichever the database returns first. Only the location is resolved, not the target machine.
	 */
	public BackupConfiguration getBackupConfigurationByJobName(String jobName) {
		BackupConfiguration result = null;
		try {
			Connection conn = getConnection(true, false);
			
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String sql = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.JobName=?";
				
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, jobName);
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				result = CommonUtil.unmarshal(scriptXML,BackupConfiguration.class);
				result.setUuid(rs.getString("UUID"));
				result.setJobName(rs.getString("JobName"));
				result.setJobType(rs.getInt("JobType"));
				result.setTargetServer(rs.getString("TargetName"));
				result.setTemplateID(rs.getString("TemplateID"));
				result.setCompressLevel(rs.getInt("CompressLevel"));
				result.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				result.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
				//backup location info
				result.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
			}
			rs.close();
			stmt.close();
			
			if(result!= null){
				PreparedStatement pstmt_bl = conn.prepareStatement("select * from BackupLocation where UUID=?");
				BackupLocationInfo info = getBackupLocationInfo(pstmt_bl, result.getBackupLocationInfo());
				result.setBackupLocationInfo(info);				
			}
		} catch (SQLException se) {
			logger.error(se);
			return null;
		} catch (Exception e) {
			logger.error(e);
			return null;
		} finally {
			CloseDao();
		}
		return result;
	}
	
	/**
	 * Takes the first queue row for the node among job types 1, 3, 4 and 5 and resolves only its
	 * location. With no ORDER BY, the database decides which row is used when several match.
	 */
	public BackupConfiguration getBackupConfigurationByNodeName(String nodeName) {
		BackupConfiguration result = null;
		try {
			Connection conn = getConnection(true, false);
			
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String sql = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.TargetName=? and jq.JobType in (1,3,4,5)";
				
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, nodeName);
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				result = CommonUtil.unmarshal(scriptXML,BackupConfiguration.class);
				result.setUuid(rs.getString("UUID"));
				result.setJobName(rs.getString("JobName"));
				result.setJobType(rs.getInt("JobType"));
				result.setTargetServer(rs.getString("TargetName"));
				result.setTemplateID(rs.getString("TemplateID"));
				result.setCompressLevel(rs.getInt("CompressLevel"));
				result.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				result.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
				//backup location info
				result.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
			}
			rs.close();
			stmt.close();
			
			if(result!= null){
				PreparedStatement pstmt_bl = conn.prepareStatement("select * from BackupLocation where UUID=?");
				BackupLocationInfo info = getBackupLocationInfo(pstmt_bl, result.getBackupLocationInfo());
				result.setBackupLocationInfo(info);				
			}
		} catch (SQLException se) {
			logger.error(se);
			return null;
		} catch (Exception e) {
			logger.error(e);
			return null;
		} finally {
			CloseDao();
		}
		return result;
	}
	
	/**
	 * @param jobQueue prepared statement for job queue
	 * @param backupTarget prepared statement for backup target
	 * @param result, result
	 * @throws Exception
	 */
	private void loadOtherTargetInfo(PreparedStatement jobQueue, PreparedStatement backupTarget, BackupConfiguration result) throws Exception{
		// All rows are read and the result set closed before the target lookups reuse
		// backupTarget.
		List<JobScript> list = new ArrayList<JobScript>();
		jobQueue.setString(1, result.getTemplateID());
		jobQueue.setString(2, result.getUuid());
		ResultSet rs = jobQueue.executeQuery();
		while (rs.next()) {
			JobScript target = new JobScript();
			target.setUuid(rs.getString("UUID"));
			target.setJobName(rs.getString("JobName"));
			target.setTemplateID(rs.getString("TemplateID"));
			target.setTargetServer(rs.getString("TargetName"));
			target.setPriority(rs.getInt("Priority"));
			target.setJobType(rs.getInt("JobType"));
			list.add(target);
		}
		rs.close();
		
		List<BackupTarget> targetList = new ArrayList<BackupTarget>(list.size());
		for(JobScript script : list) {
			BackupTarget target = getBackupTargetInfo(backupTarget, script.getTargetServer());
			// Priority comes from the queue row, not from TargetMachine.
			target.setPriority(script.getPriority());
			targetList.add(target);
		}
		result.setOtherTargets(targetList);
	}

	/**
	 * Removes one job from its template. The template's entries are listed through
	 * getJobScriptListByTemplateID on the same connection. With more than one entry only this
	 * queue row is deleted; with exactly one the queue row and the JobScript row are both deleted
	 * and committed; with none nothing is deleted. Any exception triggers a rollback, after which
	 * an SQLException is rethrown and any other exception is swallowed.
	 */
	public void deleteJobScript(JobScript script) throws SQLException {
		logger.debug("deleteJobScript start");
		Connection conn = null;
		try {
			conn = getConnection(false, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			// Autocommit is turned off so the queue and script deletes share one transaction.
			conn.setAutoCommit(false);
			List<JobScript> list = new ArrayList<JobScript>();
			getJobScriptListByTemplateID(conn, script.getTemplateID(), list);
			if(list.size() > 1) {
				//delete job queue
				this.deleteFromJobQueueTable(script, conn);
				logger.debug(list.size() + " job queues under job script: " + script.getTemplateID() + ", only delete job queue: " + script.getUuid());
			} 
			else if(list.size() == 1) {
				//delete job queue
				this.deleteFromJobQueueTable(script, conn);

				//delete job script
				this.deleteFromJobScriptTable(script, conn);

				conn.commit();
				logger.debug("delete job script: " + script.getTemplateID() + " and delete job queue: " + script.getUuid());
			}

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
			if(se instanceof SQLException) {
				throw (SQLException)se;
			} else {
				return;
			}
		} finally {
			logger.debug("deleteJobScript end");
			CloseDao();
		}		
	}
	
	/**
	 * Calls deleteJobScript up to five times and stops at the first success. After each
	 * SQLException except the fifth it sleeps 1 to 3 whole seconds, from Random.nextInt(3), which
	 * yields 0 to 2, plus 1. The fifth failure is rethrown without sleeping. Exceptions other than
	 * SQLException never reach this loop because deleteJobScript swallows them.
	 */
	public void deleteJobScriptWithRetry(JobScript script) throws SQLException{
		
		for(int i = 0; i < 5; i++) {
			try {
				this.deleteJobScript(script);
				break;
			} catch (SQLException e){
				if(i == 4) {
					throw e;
				}
				logger.warn("Maybe database is locked. retry. " + i);
				try {
					Thread.sleep((new Random().nextInt(3) + 1) * 1000);
				} catch (InterruptedException e1) {
					logger.error(e1);
				}
			}
		}
		
	}
	
	/**
	 * Removes every queue row of the template on its own connection; errors are only logged.
	 */
	public void deleteJobQueueBytemplateId(String templateId) {
		logger.debug("deleteJobQueue start");
		try {
			Connection conn = getConnection(false, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			PreparedStatement deleteJQ = conn.prepareStatement("delete from JobQueue where templateid=?");
			deleteJQ.setString(1, templateId);
			deleteJQ.executeUpdate();
			deleteJQ.close();
		} catch (SQLException se) {
			logger.error(se);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			logger.debug("deleteJobQueue end");
			CloseDao();
		}
		
	}
	
	/**
	 * Standby counterpart of deleteJobScript. The row count comes from
	 * getJobQueueByTemplateID(String), which gets a connection of its own and calls CloseDao
	 * before returning, not from the overload that would use conn. With more than one queue row
	 * only this job's row is deleted; otherwise the row and the template's JobScript are both
	 * deleted through conn.
	 */
	public void deleteStandByJobScript(StandByJobScript script) throws SQLException {
		logger.debug("deleteStandByJobScript start");
		Connection conn = null;
		try {
			conn = getConnection(false, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			conn.setAutoCommit(false);
			List<JobScript> jobQueueList = getJobQueueByTemplateID(script.getTemplateID());
			List<String> uuidList = new ArrayList<String>();
			uuidList.add(script.getUuid());
			if (jobQueueList.size() > 1) {
				// delete job queue
				this.deleteJobQueue(conn, uuidList);
			} else {
				// delete job queue and script
				this.deleteJobQueue(conn, uuidList);
				this.deleteFromJobScriptTable(script.getTemplateID(), conn);
			}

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
			if (se instanceof SQLException) {
				throw (SQLException) se;
			} else {
				return;
			}
		} finally {
			logger.debug("deleteStandByJobScript end");
			CloseDao();
		}
	}

	/**
	 * Finds a type 28 restore job on the given backup location whose target name contains
	 * targetName. The LIKE pattern is "%" + targetName + "%", so "web" matches both "web01" and
	 * "myweb", and any % or _ inside targetName also acts as a wildcard. Only the first row is
	 * used; the location is resolved and the other targets of the same template are loaded.
	 */
	public RestoreConfiguration getRestoreConfigurationByLocation(String backupLocation, String targetName) {
		RestoreConfiguration result = null;
		try {
			Connection conn = getConnection(true, false);
			
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String countTotalSQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.JobType=28 and jq.BackupLocation=? and jq.TargetName like ?";
			
			PreparedStatement stmt = conn.prepareStatement(countTotalSQL);
			stmt.setString(1, backupLocation);
			stmt.setString(2, "%" + targetName + "%");
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				result = CommonUtil.unmarshal(scriptXML,RestoreConfiguration.class);
				// JDBC matches column labels case-insensitively, so "uuid" reads the UUID column.
				result.setUuid(rs.getString("uuid"));
				result.setJobName(rs.getString("JobName"));
				result.setJobType(rs.getInt("JobType"));
				result.setTargetServer(rs.getString("TargetName"));
				result.setTemplateID(rs.getString("TemplateID"));
				result.setCompressLevel(rs.getInt("CompressLevel"));
				result.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				//backup location info
				result.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
			}
			rs.close();
			stmt.close();
			
			if(result!=null){				
				PreparedStatement pstmt_bl = conn.prepareStatement("select * from BackupLocation where UUID=?");
				BackupLocationInfo info = getBackupLocationInfo(pstmt_bl, result.getBackupLocationInfo());
				result.setBackupLocationInfo(info);	
				
				//load other target from same job script
				loadOtherRestoreTargetInfo(conn, result);
			}
		} catch (SQLException se) {
			logger.error(se);
			return null;
		} catch (Exception e) {
			logger.error(e);
			return null;
		} finally {
			CloseDao();
		}
		return result;
	}

	/**
	 * Like deleteJobScript, but queue rows go through deleteFromJobQueueTableForPlan and
	 * deleteTargetMachine is called for the job's target server in both branches, on the same
	 * connection. With exactly one entry for the template the JobScript row is deleted as well and
	 * the transaction is committed.
	 */
	public void deleteJobScriptAndTargetMachine(JobScript script) throws SQLException {
		logger.debug("deleteJobScriptAndTargetMachine start");
		Connection conn = null;
		try {
			conn = getConnection(false, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to sqlite.");
			}
			conn.setAutoCommit(false);
			
			List<JobScript> list = new ArrayList<JobScript>();
			getJobScriptListByTemplateID(conn, script.getTemplateID(), list);
			if(list.size() > 1) {
				//delete job queue
				this.deleteFromJobQueueTableForPlan(script, conn);
				//delete target machine
				this.deleteTargetMachine(script.getTargetServer(), conn);
				
				logger.debug(list.size() + " job queues under job script: " + script.getTemplateID() + ", only delete job queue: " + script.getUuid());
			} 
			else if(list.size() == 1) {
				//delete job queue
				this.deleteFromJobQueueTableForPlan(script, conn);
				//delete target machine
				this.deleteTargetMachine(script.getTargetServer(), conn);
				
				//delete job script
				this.deleteFromJobScriptTable(script, conn);

				conn.commit();
				logger.debug("delete job script: " + script.getTemplateID() + " and delete job queue: " + script.getUuid());
			}
			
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
			if(se instanceof SQLException) {
				throw (SQLException)se;
			} else {
				return;
			}
		} finally {
			logger.debug("deleteJobScriptAndTargetMachine end");
			CloseDao();
		}
		
	}
	
	/**
	 * Deletes the JobScript row of the script's template on the caller's connection without
	 * committing, leaving that to the caller's transaction.
	 */
	private void deleteFromJobScriptTable(JobScript script, Connection conn) throws SQLException{
		PreparedStatement pstmt = conn.prepareStatement("delete from JobScript where TemplateID = ?");
		pstmt.setString(1, script.getTemplateID());
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	
	/**
	 * The same delete, keyed by a bare template ID.
	 */
	private void deleteFromJobScriptTable(String templateID, Connection conn) throws SQLException {
		PreparedStatement pstmt = conn
				.prepareStatement("delete from JobScript where TemplateID = ?");
		pstmt.setString(1, templateID);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Loads one restore configuration by queue UUID, resolves its location and loads the restore
	 * targets of the other entries under the same template. Returns null when no row matches or on
	 * any error.
	 */
	public RestoreConfiguration getRestoreConfigurationByUUID(String uuid)
	{
		RestoreConfiguration result = null;
		try{
			Connection conn = getConnection(true, false);
			if(conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String countTotalSQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.UUID=?";
			
			PreparedStatement stmt = conn.prepareStatement(countTotalSQL);
			stmt.setString(1, uuid);
			ResultSet rs = stmt.executeQuery();
			
			if(rs.next())
			{
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				result = CommonUtil.unmarshal(scriptXML,RestoreConfiguration.class);
				result.setUuid(uuid);
				result.setJobName(rs.getString("JobName"));
				result.setJobType(rs.getInt("JobType"));
				result.setTargetServer(rs.getString("TargetName"));
				result.setTemplateID(rs.getString("TemplateID"));
				result.setCompressLevel(rs.getInt("CompressLevel"));
				result.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				//backup location info
				result.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
			}
			rs.close();
			stmt.close();
			
			if(result!=null){				
				PreparedStatement pstmt_bl = conn.prepareStatement("select * from BackupLocation where UUID=?");
				BackupLocationInfo info = getBackupLocationInfo(pstmt_bl, result.getBackupLocationInfo());
				result.setBackupLocationInfo(info);	
				
				//load other target from same job script
				loadOtherRestoreTargetInfo(conn, result);
			}
		}
		catch(SQLException se)
		{
			logger.error(se);
			return null;
		}
		catch(Exception e)
		{
			logger.error(e);
			return null;
		} finally {
			CloseDao();
		}
		return result;
	}
	
	/**
	 * Restore loader by node name over job types 21 to 25; type 28, which
	 * getRestoreConfigurationByLocation reads, is outside this set. Only the first row is used.
	 */
	public RestoreConfiguration getRestoreConfigurationByNodeName(String nodeName)
	{
		logger.debug("getRestoreConfigurationByNodeName start");
		RestoreConfiguration result = null;
		try{
			Connection conn = getConnection(true, false);
			if(conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String countTotalSQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.TargetName=? and jq.JobType in (21,22,23,24,25)";
			
			PreparedStatement stmt = conn.prepareStatement(countTotalSQL);
			stmt.setString(1, nodeName);
			ResultSet rs = stmt.executeQuery();
			
			if(rs.next())
			{
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				result = CommonUtil.unmarshal(scriptXML,RestoreConfiguration.class);
				result.setUuid(rs.getString("UUID"));
				result.setJobName(rs.getString("JobName"));
				result.setJobType(rs.getInt("JobType"));
				result.setTargetServer(rs.getString("TargetName"));
				result.setTemplateID(rs.getString("TemplateID"));
				result.setCompressLevel(rs.getInt("CompressLevel"));
				result.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				//backup location info
				result.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
			}
			rs.close();
			stmt.close();
			
			if(result!=null){				
				PreparedStatement pstmt_bl = conn.prepareStatement("select * from BackupLocation where UUID=?");
				BackupLocationInfo info = getBackupLocationInfo(pstmt_bl, result.getBackupLocationInfo());
				result.setBackupLocationInfo(info);	
				
				//load other target from same job script
				loadOtherRestoreTargetInfo(conn, result);
			}
		}
		catch(SQLException se)
		{
			logger.error(se);
			return null;
		}
		catch(Exception e)
		{
			logger.error(e);
			return null;
		} finally {
			logger.debug("getRestoreConfigurationByNodeName end");
			CloseDao();
		}
		return result;
	}

	/**
	 * The template's entries come from getJobScriptListByTemplateID and each is cast to
	 * RestoreConfiguration, so for restore templates that helper must produce RestoreConfiguration
	 * objects or the cast throws. list.remove(Object) drops the first entry equal to restore under
	 * JobScript's equals before the other targets are collected.
	 */
	private void loadOtherRestoreTargetInfo(Connection conn,
			RestoreConfiguration restore) throws SQLException, JAXBException {
		List<RestoreTarget> result = new ArrayList<RestoreTarget>();
		List<JobScript> list = new ArrayList<JobScript>();
		getJobScriptListByTemplateID(conn, restore.getTemplateID(), list);
		list.remove(restore);
		for(JobScript script : list) {
			RestoreConfiguration config = (RestoreConfiguration)script;
			result.add(config.getRestoreTarget());
		}
		
		restore.setOtherTargets(result);
	}
	
	/**
	 * Loads every restore configuration of a template with its location resolved; target machines
	 * are not looked up. On failure the list built so far is returned.
	 */
	public List<RestoreConfiguration> getRestoreConfigsByTemplateID(String templateID)
	{
		logger.debug("getRestoreConfigsByTemplateID start");
		List<RestoreConfiguration> list = new ArrayList<RestoreConfiguration>();
		try{
			Connection conn = getConnection(true, false);
			if(conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String countTotalSQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.TemplateID=?";
			
			PreparedStatement stmt = conn.prepareStatement(countTotalSQL);
			stmt.setString(1, templateID);
			ResultSet rs = stmt.executeQuery();
			
			while(rs.next())
			{
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				RestoreConfiguration config = CommonUtil.unmarshal(scriptXML,RestoreConfiguration.class);
				config.setUuid(rs.getString("UUID"));
				config.setJobName(rs.getString("JobName"));
				config.setJobType(rs.getInt("JobType"));
				config.setTargetServer(rs.getString("TargetName"));
				config.setTemplateID(rs.getString("TemplateID"));
				config.setCompressLevel(rs.getInt("CompressLevel"));
				config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);				
				//backup location info
				config.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
				list.add(config);
			}
			rs.close();
			stmt.close();
						
			PreparedStatement backupLocation = conn.prepareStatement("select * from BackupLocation where UUID=?");
			for(RestoreConfiguration config : list) {
				//update backup location
				BackupLocationInfo info = getBackupLocationInfo(backupLocation, config.getBackupLocationInfo());
				config.setBackupLocationInfo(info);
			}
			backupLocation.close();
		}
		catch(SQLException se)
		{
			logger.error(se);
			return list;
		}
		catch(Exception e)
		{
			logger.error(e);
			return list;
		} finally {
			logger.debug("getRestoreConfigsByTemplateID end");
			CloseDao();
		}
		return list;
	}
	
	/**
	 * Reads queue rows for a set of target names and one job type. When names is null or empty,
	 * convertToSQL returns an empty string, the query has no WHERE clause, and every JobQueue row
	 * is returned whatever jobType is.
	 */
	public List<JobScript> getJobScriptByTargetNames(List<String> names, int jobType) {
		logger.debug("getJobScriptByTargetNames start");
		List<JobScript> list = new ArrayList<JobScript>();
		try {
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			Statement stmt = conn.createStatement();

			String condition = convertToSQL(names, jobType);
			String strQuerySQL = "select * from JobQueue" + condition;
			logger.debug(strQuerySQL);
			ResultSet rs = stmt.executeQuery(strQuerySQL);
			while (rs.next()) {
				JobScript target = new JobScript();
				target.setUuid(rs.getString("UUID"));
				target.setJobName(rs.getString("JobName"));
				target.setTemplateID(rs.getString("TemplateID"));
				target.setTargetServer(rs.getString("TargetName"));
				target.setJobType(rs.getInt("JobType"));
				list.add(target);
			}
			rs.close();
			stmt.close();
		} catch (SQLException se) {
			logger.error(se);
			return list;
		} finally {
			logger.debug("getJobScriptByTargetNames end");
			CloseDao();
		}
		return list;
	}

	/**
	 * Builds " where TargetName in (...) and JobType = n" with each name as a quoted literal.
	 * Example: names a and b'c with jobType 1 give " where TargetName in ('a','b''c') and JobType
	 * = 1". A null name becomes the text null through String.valueOf.
	 */
	private String convertToSQL(List<String> names, int jobType) {
		if(names == null || names.size() == 0)
		{
			return "";
		}
		
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(" where TargetName in (");
		for(String name : names)
		{
			sbuf.append("'");
			// quotes are doubled since the name is embedded in a string literal
			sbuf.append(String.valueOf(name).replace("'", "''"));
			sbuf.append("',");
		}
		
		// Removes the comma after the last literal; the list is non-empty here, so there is always
		// one.
		sbuf.deleteCharAt(sbuf.length() - 1);
		sbuf.append(") and JobType = ");
		sbuf.append(jobType);
		
		return sbuf.toString();
	}
	
	
	/**
	 * Adds one queue row per target to an existing job script and marks each target machine as
	 * protected by that job, all in one transaction. Each row gets a new random UUID, JobStatus -1
	 * and LastResult 0, and the UUIDs are returned in list order. A target with no TargetMachine
	 * row still gets its queue row, and the update changes nothing. On SQLException the
	 * transaction is rolled back and the exception rethrown.
	 */
	public List<String> addBackupTargetIntoJobScript(List<BackupTarget> list, JobScript script) throws SQLException{
		logger.debug("addBackupTargetIntoJobScript start");
		List<String> result = new ArrayList<String>();
		Connection conn = null;
		
		String insertJobQueue = "insert into JobQueue (JobName, JobType, TemplateID, " +
				"TargetName, IsRepeat, JobStatus, LastResult, UUID, BackupLocation) " +
				"values (?,?,?,?,?,?,?,?,?)";
		
		String updateTargetMachine = "update TargetMachine set IsProtected=?, JobName=? where name=?";
		try{
			conn = getConnection(false, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			conn.setAutoCommit(false);		

			PreparedStatement pstmt_jq_insert = conn.prepareStatement(insertJobQueue);
			PreparedStatement pstmt_tm_update = conn.prepareStatement(updateTargetMachine);
			
			for(BackupTarget target : list)
			{
				// These random UUIDs become the queue keys that lookups such as
				// getBackupConfigurationByUUID take.
				String uuid = UUID.randomUUID().toString();
				logger.debug("insert into JobQueue: " + script.getJobName() + " | " + uuid);
				pstmt_jq_insert.setString(1, script.getJobName());
				pstmt_jq_insert.setInt(2, script.getJobType());
				pstmt_jq_insert.setString(3, script.getTemplateID());
				pstmt_jq_insert.setString(4, target.getName());
				pstmt_jq_insert.setInt(5, script.isRepeat() ? 1 : 0);
				pstmt_jq_insert.setInt(6, -1);
				pstmt_jq_insert.setInt(7, 0);
				pstmt_jq_insert.setString(8, uuid);
				pstmt_jq_insert.setString(9, script.getBackupLocation());
				pstmt_jq_insert.executeUpdate();
				
				logger.debug("update " + target.getName() + " for protected in table" + "TargetMachine");
				pstmt_tm_update.setInt(1, 1);
				pstmt_tm_update.setString(2, script.getJobName());
				pstmt_tm_update.setString(3, target.getName());
				pstmt_tm_update.executeUpdate();
				result.add(uuid);
			}
			pstmt_jq_insert.close();
			pstmt_tm_update.close();
			conn.commit();
			conn.setAutoCommit(true);

			return result;
		} catch (SQLException se) {
			logger.error(se);
			if (conn != null) {
				try {
					logger.info("Transaction is being rolled back");
					conn.rollback();
				} catch (SQLException e) {
					logger.error("rollback transaction occur excepiton", e);
				}
			}
			throw se;
		} finally {
			logger.debug("addBackupTargetIntoJobScript end");
			CloseDao();
		}
	}

	/**  
	* @Title: addBackupSourceIntoBackupPlan  
	* @Description: save source into target machine and create job queue
	* @param list
	* @param script
	* @return
	 * @throws SQLException 
	 */
	public List<String> addBackupSourceIntoBackupPlan(List<BackupTarget> list, JobScript script) throws SQLException
	{
		// Queue rows are created only for targets that have no TargetMachine row yet. Then every
		// target in the list, skipped ones included, is inserted or updated in TargetMachine on
		// the same connection, and both steps commit together. Example: targets m1 (already known)
		// and m2 (new) give one queue row for m2, a result with one UUID, and TargetMachine writes
		// for both. SQLExceptions roll back and rethrow the chained next exception when there is
		// one; other exceptions roll back and make the method return null.
		logger.debug("addBackupSourceIntoBackupPlan start");
		List<String> result = new ArrayList<String>();
		Connection conn = null;
		String insertJobQueue = "insert into JobQueue (JobName, JobType, TemplateID, " +
				"TargetName, IsRepeat, JobStatus, LastResult, UUID, BackupLocation) " +
				"values (?,?,?,?,?,?,?,?,?)";
		try{
			conn = getConnection(false, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			conn.setAutoCommit(false);		

			PreparedStatement pstmt_jq_insert = conn.prepareStatement(insertJobQueue);
			for(BackupTarget target : list)
			{
				//need to check whether exist or not
				TargetMachineInfo machine = getTargetMachineByName(target.getName());
				if(machine != null) {
					continue;
				}
				
				String uuid = UUID.randomUUID().toString();
				logger.debug("insert into JobQueue: " + script.getJobName() + " | " + uuid);
				pstmt_jq_insert.setString(1, script.getJobName());
				pstmt_jq_insert.setInt(2, script.getJobType());
				pstmt_jq_insert.setString(3, script.getTemplateID());
				pstmt_jq_insert.setString(4, target.getName());
				pstmt_jq_insert.setInt(5, script.isRepeat() ? 1 : 0);
				pstmt_jq_insert.setInt(6, -1);
				pstmt_jq_insert.setInt(7, 0);
				pstmt_jq_insert.setString(8, uuid);
				pstmt_jq_insert.setString(9, script.getBackupLocation());
				pstmt_jq_insert.executeUpdate();
				
				result.add(uuid);
			}
			pstmt_jq_insert.close();
			// Runs after the queue inserts, so a failure here rolls back those inserts too.
			this.addBackupSourceToTargetMachineTable(conn, list, script);
			conn.commit();
			conn.setAutoCommit(true);
			
		} catch (SQLException se) {
			logger.error(se);			
			if (conn != null) {
				try {
					logger.info("Transaction is being rolled back");
					conn.rollback();
				} catch (SQLException e) {
					logger.error("rollback transaction occur excepiton", e);
				}
			}
			// getNextException holds a chained SQLException when the driver attached one, and it
			// is thrown in place of the outer exception when present.
			throw se.getNextException() != null ? se.getNextException() : se;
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
			if(se instanceof SQLException){
				throw (SQLException)se;
			}
			else{
				return null;
			}
		} finally {
			logger.debug("addBackupSourceIntoBackupPlan end");
			CloseDao();
		}
		
		return result;
	}

	/**  
	* @Title: getBackupConfigurationList  
	* @Description: add target list for backup plan
	* @param jobList
	* @return 
	*/
	public List<BackupConfiguration> getBackupConfigurationList(List<JobScript> jobList) {
		logger.debug("getBackupConfigurationList start");
		List<BackupConfiguration> result = new ArrayList<BackupConfiguration>();
		
		try {
			Connection conn = getConnection(true, false);
			
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			for(JobScript job : jobList)
			{
				if(!ServiceUtils.isBackupJob(job.getJobType()))
				{
					continue;
				}
				BackupConfiguration configuration = (BackupConfiguration)job;
				List<BackupTarget> machineList = new ArrayList<BackupTarget>();
				String countTotalSQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
						+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
						+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
						+ "where jq.TemplateID=?";
				
				PreparedStatement stmt = conn.prepareStatement(countTotalSQL);
				stmt.setString(1, job.getTemplateID());
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					BackupTarget bt = new BackupTarget();
					bt.setName(rs.getString("TargetName"));
					machineList.add(bt);			
				}
				rs.close();
				stmt.close();
				configuration.setOtherTargets(machineList);
				result.add(configuration);
			}			
		} catch (SQLException se) {
			logger.error(se);
			return null;
		} catch (Exception e) {
			logger.error(e);
			return null;
		} finally {
			logger.debug("getBackupConfigurationList end");
			CloseDao();
		}
		
		return result;
	}
	
	/**
	 * Each call creates a new TargetMachineDAO and returns its lookup result.
	 */
	public TargetMachineInfo getTargetMachineByName(String name) {
		TargetMachineDAO targetDAO = new TargetMachineDAO();
		return targetDAO.getTargetMachineByName(name);
	}
	
	/**
	 * Inserts or updates one TargetMachine row per target, keyed by Name, on the caller's
	 * connection without committing. The whole BackupTarget is marshalled into ExcludeVolumes,
	 * which getBackupTargetInfo later unmarshals. Exceptions propagate to the caller, whose
	 * transaction handling decides the outcome.
	 */
	public void addBackupSourceToTargetMachineTable(Connection conn, List<BackupTarget> list, JobScript script) throws Exception {		
		String querySQL = "select * from TargetMachine where Name = ?";
		// "User" is quoted as an identifier because USER is a reserved word in SQL.
		String insertSQL = "insert into TargetMachine (\"User\", Password, OperatingSystem, Description, IsProtected, JobName, ExcludeVolumes, Name, LicenseStatus) values (?,?,?,?,?,?,?,?,?)";
		String updateSQL = "update TargetMachine set \"User\"=?, Password=?, OperatingSystem=?, Description=?, IsProtected=?, JobName=?, ExcludeVolumes=? ,RecoveryPointCount=?,LastResult=? where name=?";

		PreparedStatement select = conn.prepareStatement(querySQL);
		PreparedStatement update = conn.prepareStatement(updateSQL);
		PreparedStatement insert = conn.prepareStatement(insertSQL);
		
		for(BackupTarget target : list)
		{
			String excludeVolumes = CommonUtil.marshal(target);
			logger.debug(excludeVolumes);
			
			select.setString(1, target.getName());
			ResultSet rs = select.executeQuery();
			if(rs.next()) {
				logger.debug(target.getName() + " use SQL: " + updateSQL);
				update.setString(1, target.getUser());
				update.setString(2, target.getPassword());
				update.setString(3, target.getOperatingSystem());
				update.setString(4, target.getDescription());
				update.setInt(5, target.isProtected() ? 1 : 0);
				update.setString(6, target.getJobName());
				update.setString(7, excludeVolumes);
				// An empty or null job name resets RecoveryPointCount and LastResult to 0; with a
				// job name the values already in the row are written back unchanged.
				if (StringUtil.isEmptyOrNull(target.getJobName())) {
					// remove job name, set 0 as recovery point count and not
					// backup as last result
					update.setInt(8, 0);
					update.setInt(9, 0);
				} else {
					// RecoveryPointCount/LastResult is only updated by deleting recovery point.
					// for first time creating job and assigning nodes, we do not need to set them, 
					// just set what we get from SQLITE.
					update.setInt(8, rs.getInt("RecoveryPointCount"));
					update.setInt(9, rs.getInt("LastResult"));
				}
				update.setString(10, target.getName());

				update.executeUpdate();
			}
			else {
				logger.debug(target.getName() + " use SQL: " + insertSQL);
				insert.setString(1, target.getUser());
				insert.setString(2, target.getPassword());
				insert.setString(3, target.getOperatingSystem());
				insert.setString(4, target.getDescription());
				insert.setInt(5, target.isProtected() ? 1 : 0);
				insert.setString(6, target.getJobName());
				insert.setString(7, excludeVolumes);
				insert.setString(8, target.getName());
				// New machines start with LicenseStatus -1. RecoveryPointCount and LastResult are
				// not listed, so they take the column defaults.
				insert.setInt(9, -1);
				insert.executeUpdate();
			}
		}
		
		select.close();
		update.close();
		insert.close();
	}
	
	/**
	 * Restore loader by job name: only the first row is used, the location is resolved, and no
	 * other targets are loaded.
	 */
	public RestoreConfiguration getRestoreConfigurationByJobName(String jobName) {
		logger.debug("getRestoreConfigurationByJobName start");
		RestoreConfiguration result = null;
		try{
			Connection conn = getConnection(true, false);
			if(conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String sql = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where jq.JobName=?";

			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, jobName);
			ResultSet rs = stmt.executeQuery();
			
			if(rs.next())
			{
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				result = CommonUtil.unmarshal(scriptXML,RestoreConfiguration.class);
				result.setUuid(rs.getString("UUID"));
				result.setJobName(rs.getString("JobName"));
				result.setJobType(rs.getInt("JobType"));
				result.setTargetServer(rs.getString("TargetName"));
				result.setTemplateID(rs.getString("TemplateID"));
				result.setCompressLevel(rs.getInt("CompressLevel"));
				result.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				//backup location info
				result.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
			}
			rs.close();
			stmt.close();
			
			if(result != null){
				PreparedStatement pstmt_bl = conn.prepareStatement("select * from BackupLocation where UUID=?");			
				BackupLocationInfo info = getBackupLocationInfo(pstmt_bl, result.getBackupLocationInfo());
				result.setBackupLocationInfo(info);
			}
		}
		catch(SQLException se)
		{
			logger.error(se);
			return null;
		}
		catch(Exception e)
		{
			logger.error(e);
			return null;
		} finally {
			logger.debug("getRestoreConfigurationByJobName end");
			CloseDao();
		}
		return result;
	}
	
	/**
	 * Restore loader for one node of the script identified by JobScript.TaskUUID; rows whose
	 * script has no TaskUUID never match. Only the first row is used, and the location is
	 * resolved.
	 */
	public RestoreConfiguration getRestoreConfiguration4NodeByTaskUUID(String taskUUID, String nodeName){
		logger.debug("getRestoreConfiguration4NodeByTaskUUID start");
		RestoreConfiguration result = null;
		try{
			Connection conn = getConnection(true, false);
			if(conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			String sql = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, "
					+ "js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
					+ "FROM JobQueue AS jq LEFT JOIN JobScript AS js ON jq.TemplateID=js.TemplateID "
					+ "where js.TaskUUID=? and jq.TargetName=?";

			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, taskUUID);
			stmt.setString(2, nodeName);
			
			ResultSet rs = stmt.executeQuery();
			
			if(rs.next())
			{
				String scriptXML = rs.getString("ScriptXML");
				logger.debug(scriptXML);
				result = CommonUtil.unmarshal(scriptXML,RestoreConfiguration.class);
				result.setUuid(rs.getString("UUID"));
				result.setJobName(rs.getString("JobName"));
				result.setJobType(rs.getInt("JobType"));
				result.setTargetServer(rs.getString("TargetName"));
				result.setTemplateID(rs.getString("TemplateID"));
				result.setCompressLevel(rs.getInt("CompressLevel"));
				result.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
				//backup location info
				result.getBackupLocationInfo().setBackupDestLocation(
						rs.getString("BackupLocation"));
			}
			rs.close();
			stmt.close();
			
			if(result != null){
				PreparedStatement pstmt_bl = conn.prepareStatement("select * from BackupLocation where UUID=?");				
				BackupLocationInfo info = getBackupLocationInfo(pstmt_bl, result.getBackupLocationInfo());
				result.setBackupLocationInfo(info);
			}
		}
		catch(SQLException se)
		{
			logger.error(se);
			return null;
		}
		catch(Exception e)
		{
			logger.error(e);
			return null;
		}  finally {
			logger.debug("getRestoreConfiguration4NodeByTaskUUID end");
			CloseDao();
		}
		return result;
	}
	
	/**
	 * Sets both JobStatus and LastResult to 3 for the job. True means the statement ran without an
	 * SQLException, even if no row had this UUID; false means it failed.
	 */
	public boolean markJobStautsAsFailed(String uuid){
		logger.debug("markJobStautsAsFailed start");
		boolean result = false;
		Connection conn = null;
		
		String update = "update JobQueue set JobStatus=?, LastResult=? where UUID=?";
		try{
			conn = getConnection(false, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			
			PreparedStatement pstmt_update = conn.prepareStatement(update);
			
			pstmt_update.setInt(1, 3);
			pstmt_update.setInt(2, 3);
			pstmt_update.setString(3, uuid);
			pstmt_update.executeUpdate();
			logger.debug("mark JobStatus as failed for job: " + uuid);
			
			pstmt_update.close();
			result = true;				
		} catch (SQLException se) {
			logger.error(se);
			if (conn != null) {
				try {
					logger.info("Transaction is being rolled back");
					conn.rollback();
				} catch (SQLException e) {
					logger.error("rollback transaction occur excepiton", e);
				}
			}
			return result;
		} finally {
			logger.debug("markJobStautsAsFailed end");
			CloseDao();
		}
		return result;		
	}
	
	/**
	 * Fills the plan ID of each history entry. Type 0 entries take the TemplateID of their queue
	 * row, type 28 entries take the plan UUID of their restore script from ConfigurationService,
	 * and other types are left alone. An entry whose queue row is gone keeps its previous plan ID.
	 * Any exception ends the loop, so later entries keep their old values.
	 */
	public void loadPlanID4History(List<SyncJobHistory> syncHistorys){
		if(syncHistorys == null || syncHistorys.size() == 0) {
			return ;
		}
		logger.debug("loadPlanID4History start");
		try{
			
			String sql = "SELECT TemplateID FROM JobQueue where UUID=?";
				Connection conn = getConnection(true, false);
				if (conn == null) {
					throw new SQLException("can't create Connection to DB.");
				}
				ResultSet rs = null;
				PreparedStatement pstmt = conn.prepareStatement(sql);
				for(SyncJobHistory history : syncHistorys){					
					if (history.getJobType() == 0) {
						pstmt.setString(1, history.getJobUuid());
						// Executing the statement again closes its previous result set, as JDBC
						// statements do, so only the last one is closed after the loop.
						rs = pstmt.executeQuery();
						if (rs.next()) {
							String templateID = rs.getString("TemplateID");
							history.setPlanId(templateID);
						}
					}
					
					if(history.getJobType() == 28){
						JobScript jobScript=ConfigurationService.getInstance().getRestoreJobScriptByUUID(history.getJobUuid());
						history.setPlanId(jobScript.getPlanUUID());
					}
				}
				if(rs!=null){
					rs.close();
				}
				pstmt.close();
			} 
			catch(SQLException se)
			{
				logger.error(se);
			}
			catch(Exception e)
			{
				logger.error(e);
			}  finally {
				logger.debug("loadPlanID4History end");
				CloseDao();
			}
	}
	
	/**
	 * Same as loadPlanID4History but for activity logs and without a job type check. Each log's
	 * UUID is looked up in JobQueue, and when it is found its TemplateID becomes the plan ID.
	 */
	public void loadPlanID4Log(List<SyncActivityLog> syncLogs){
		if(syncLogs == null || syncLogs.size() == 0) {
			return ;
		}
		logger.debug("loadPlanID4Log start");
		try{
			
			String sql = "SELECT TemplateID FROM JobQueue where UUID=?";
				Connection conn = getConnection(true, false);
				if (conn == null) {
					throw new SQLException("can't create Connection to DB.");
				}
				ResultSet rs = null;
				PreparedStatement pstmt = conn.prepareStatement(sql);
				for(SyncActivityLog log : syncLogs){
					pstmt.setString(1, log.getJobUuid());						
					rs = pstmt.executeQuery();					
					if (rs.next()) {
						String templateID = rs.getString("TemplateID");
						log.setPlanId(templateID);
					}
				}
				rs.close();
				pstmt.close();
			} 
			catch(SQLException se)
			{
				logger.error(se);				
			}
			catch(Exception e)
			{
				logger.error(e);
			} finally {
				logger.debug("loadPlanID4Log end");
				CloseDao();
			}
		
	}
	
	/**
	 * Uses the caller's connection and neither closes it nor calls CloseDao, so it can run inside
	 * the caller's transaction. A null connection is logged and gives an empty list.
	 */
	public List<JobScript> getJobQueueByTemplateID(Connection conn, String templateID) {
		List<JobScript> list = new ArrayList<JobScript>();
		try {
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			// Only SQLException is caught; it is logged and the rows read so far are returned.
			String strQuerySQL = "select * from JobQueue where TemplateID=?";
			PreparedStatement pstmt = conn.prepareStatement(strQuerySQL);
			pstmt.setString(1, templateID);
			logger.debug(strQuerySQL);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				JobScript target = new JobScript();
				target.setUuid(rs.getString("UUID"));
				target.setJobName(rs.getString("JobName"));
				target.setTemplateID(rs.getString("TemplateID"));
				target.setTargetServer(rs.getString("TargetName"));
				target.setJobType(rs.getInt("JobType"));
				list.add(target);
			}
			rs.close();
			pstmt.close();
		} catch (SQLException se) {
			logger.error(se);
		}
		return list;
	}
	
	/**
	 * Opens and releases its own connection.
	 */
	public List<JobScript> getJobQueueByTemplateID(String templateID) {
		logger.debug("getJobQueueByTemplateID start");
		List<JobScript> list = new ArrayList<JobScript>();
		try {
			Connection conn = getConnection(true, false);
			if (conn == null) {
				throw new SQLException("can't create Connection to DB.");
			}
			String strQuerySQL = "select * from JobQueue where TemplateID=?";
			PreparedStatement pstmt = conn.prepareStatement(strQuerySQL);
			pstmt.setString(1, templateID);
			logger.debug(strQuerySQL);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				JobScript target = new JobScript();
				target.setUuid(rs.getString("UUID"));
				target.setJobName(rs.getString("JobName"));
				target.setTemplateID(rs.getString("TemplateID"));
				target.setJobType(rs.getInt("JobType"));
				target.setTargetServer(rs.getString("TargetName"));
				
				list.add(target);
			}
			rs.close();
			pstmt.close();
		} catch (SQLException se) {
			logger.error(se);
			return list;
		} finally {
			logger.debug("getJobQueueByTemplateID end");
			CloseDao();
		}
		return list;
	}
}
