/*
 * Reads, writes and prunes job history rows through the connection helpers this class inherits,
 * and maps them to JobStatus, JobHistory, JobSummary and NodeBackupInfo objects. A JobFilter is
 * turned into a SQL condition string by convertJobFilter2SQL. The paged getJobHistory and the
 * count in getJobHistorySize then place that string in their WHERE clause, and both always leave
 * out JobType 60 rows. Incremental export uses two calls together: getNotSynchronizedData returns
 * rows whose RecordID is above the value kept in the sync-flag table, and setSynchronizeFlag
 * stores a new value there. Each method that opens a connection calls CloseDao in its finally
 * block, on success, early return and error alike.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.NodeBackupInfo;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.DataStoreInfo;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.JobSummary;
import com.ca.arcserve.linuximaging.webservice.data.filter.JobSummaryFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobHistory;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Extends CommonDAO. The connection calls, CloseDao, the debug logger and the condition helpers
 * used in convertJobFilter2SQL all come from that superclass.
 */
public class JobHistoryDAO extends CommonDAO {
    /**
     * Returned by getDBName. It is final, unlike the table name below.
     */
    public static final String JobHistoryDBName = "JobHistory";
    /**
     * A public static that is not final. Assigning it changes the table that every query in every
     * instance of this class uses.
     */
    public static String JOB_HISTORY_TABLE_NAME = "JobHistory";
    /**
     * Holds the last exported RecordID. getNotSynchronizedData reads the first column of its first
     * row, and setSynchronizeFlag inserts or updates it.
     */
    public static final String SYNC_FLAG_TABLE_NAME = "SyncFlag";
    
    /**
     * Used for error logging. The inherited logger carries the start and end debug traces.
     */
    public static final Logger log = Logger.getLogger(JobHistoryDAO.class);

    /**
     * When true, getJobHistorySize returns -1 at once and never queries. It is set only by the
     * constructor.
     */
    private boolean skipGettingCount=false;
    public JobHistoryDAO() {
    	Map<String, String> scfg;
    	// The server configuration may be null or may lack the key. In both cases counting stays
    	// enabled.
    	scfg = ServiceUtils.getServerConfig();
    	if(scfg != null)
    	{
    		String skip;
    		skip = scfg.get("skip_getting_job_history_count");
    		if(skip != null){
    			// Boolean.parseBoolean ignores case and treats any value other than "true" as
    			// false, so a malformed value also leaves counting on.
    			skipGettingCount = Boolean.parseBoolean(skip);
    		}
    	}
    }
    
    @Override
    public String getDBName() {
        return JobHistoryDBName;
    }

    /**
     * A null filter converts to an empty condition, which selects every row except JobType 60.
     */
    public java.util.List<JobStatus> getJobHistory(JobFilter filter, int startNum, int limit) throws Throwable {
        String strSQL = convertJobFilter2SQL(filter);
        return this.getJobHistory(strSQL, startNum, limit);
    }

    /**
     * Shares the filter conversion with getJobHistory, so a page list and its total are computed
     * under the same condition.
     */
    public long getJobHistorySize(JobFilter filter) throws Throwable{
    	String strSQL = convertJobFilter2SQL(filter);
        return this.getJobHistorySize(strSQL);
    }

    /**
     * Returns up to limit rows, newest JobID first, after skipping startNum rows. For example,
     * startNum 20 and limit 10 produce "limit 10 offset 20", which is the third page of ten.
     * strSQL is placed in the WHERE clause as written, so it must be a complete boolean expression
     * with no leading AND.
     */
    public List<JobStatus> getJobHistory(String strSQL, int startNum, int limit) throws Throwable {
        logger.debug("getJobHistory start");
        try {
            // Bad paging returns null rather than an empty list, the same as a null condition, a
            // missing connection or zero rows. Callers must check for null.
            if (limit <= 0 || startNum < 0) {
                return null;
            }

            if (strSQL == null) {
                return null;
            }
            java.util.List<JobStatus> list = new java.util.ArrayList<JobStatus>();

            Connection conn = getConnection(true, false);
            if (conn == null) {
                return null;
            }

            Statement stmt = conn.createStatement();
            String strQuerySQL = new String();
            // Appended after the caller's condition with AND. Every page therefore excludes
            // JobType 60 and has a fixed descending order, which keeps the offsets stable between
            // calls.
            String strSQLpostFix= " JobType <> 60 order by JobID DESC";
            // Only an exactly empty condition takes this branch, in which case the WHERE clause
            // holds only the postfix.
            if (strSQL.equalsIgnoreCase("")) {
		strQuerySQL = "select * from " + JOB_HISTORY_TABLE_NAME + " where "
                        + strSQLpostFix
                        + " limit "+ limit + " offset "
                        + startNum;
            } else {
                strQuerySQL = "select * from " + JOB_HISTORY_TABLE_NAME + " where "
                        + strSQL + " and " + strSQLpostFix+ " limit " + limit + " offset "+ startNum;
            }

            ResultSet rs = stmt.executeQuery(strQuerySQL);

            // This first next() both detects an empty result and moves the cursor to the first
            // row, which the loop reads before it advances.
            if (!rs.next()) {
                rs.close();
                stmt.close();
                log.debug("No job history for start=" + startNum + ", count=" + limit);
                return null;
            }
            // Each pass maps the current row and then advances. The loop stops either when the
            // result set runs out or after limit rows, whichever comes first.
            for(int j=0; j<limit; j++){
                JobStatus data = new JobStatus();
                data.setJobName(rs.getString("JobName"));
                data.setUuid(rs.getString("JobUUID"));
                data.setJobID(rs.getLong("JobID"));
                data.setJobType(rs.getInt("JobType"));
                data.setTargetServer(rs.getString("TargetName"));
                data.setExecuteTime(rs.getLong("ExecuteTime"));
                data.setFinishTime(rs.getLong("FinishTime"));
                // DestinationLocation, RpsHostName and DataStoreName are nested into a new
                // BackupLocationInfo built for each row, with its own ServerInfo and
                // DataStoreInfo.
                BackupLocationInfo backupLocationInfo=new BackupLocationInfo();
                backupLocationInfo.setBackupDestLocation(rs.getString("DestinationLocation"));
                ServerInfo serverInfo=new ServerInfo();
                serverInfo.setName(rs.getString("RpsHostName"));
                backupLocationInfo.setServerInfo(serverInfo);
                DataStoreInfo dataStoreInfo=new DataStoreInfo();
                dataStoreInfo.setName(rs.getString("DataStoreName"));
                backupLocationInfo.setDataStoreInfo(dataStoreInfo);
                data.setBackupLocationInfo(backupLocationInfo);
                data.setCompressLevel(rs.getInt("CompressLevel"));
                data.setEncryptAlgoName(rs.getString("EncryptionAlgoName"));
                data.setStatus(rs.getInt("Status"));
                data.setThroughput(rs.getLong("Throughput"));
                data.setProcessedData(rs.getLong("ProcessedData"));
                data.setWriteData(rs.getLong("WriteData"));
                data.setWriteThroughput(rs.getLong("WriteThroughput"));
                data.setJobMethod(rs.getInt("JobMethod"));
                list.add(data);
                if(!rs.next())
            	break;
            }
            rs.close();
            stmt.close();

            return list;

        } catch (SQLException e) {
            // Both handlers log and then rethrow the original exception. The finally block still
            // runs CloseDao, and it also runs for the early null returns above.
            log.error("GetJobHistory (" + e.getSQLState() + "), exception: "
                    + e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("GetJobHistory exception: " + e.getMessage());
            throw e;
        } finally {
            logger.debug("getJobHistory end");
            CloseDao();
        }

    }
    
    /**
     * Returns the matching row count, excluding JobType 60. It returns -1 when counting is
     * disabled, when the condition is null or when a PostgreSQL count is canceled, and -2 when
     * there is no connection. Other errors are rethrown.
     */
    public long getJobHistorySize(String strSQL) throws Throwable{
        // Read before the try block because the SQLException handler needs it to recognise the
        // cancel case.
        DBFactory.Database dbType =  getDBType(); 
    	if(skipGettingCount)return -1;
    	logger.debug("getJobHistorySize start");
    	try {
        	long tmp=-1;
            if (strSQL == null) {
                return -1;
            }

            Connection conn =  getConnection(true,false);
            
            if (conn == null) {
            	return -2;

            }

            Statement stmt = conn.createStatement();
            String strQuerySQL = new String();

            // Unlike getJobHistory, this trims the condition first, so a whitespace-only condition
            // counts every non-60 row.
            if (strSQL.trim().equalsIgnoreCase("") ){
                strQuerySQL = "select count(*) from " + JOB_HISTORY_TABLE_NAME + " where JobType <> 60";
            } else {
                strQuerySQL = "select count(*) from " + JOB_HISTORY_TABLE_NAME + " where " + strSQL + " and JobType <> 60";
            }

            ResultSet rs = stmt.executeQuery(strQuerySQL);

            // count(*) always yields exactly one row, so the result of next() is not checked
            // before reading column 1.
            rs.next();
            tmp = rs.getLong(1);

            rs.close();
            stmt.close();
            
            return tmp;
        } catch (SQLException e) {
            log.error("getJobHistorySize exception: " + e.getSQLState() + ". message: " + e.getMessage());
            // 57014: PostgreSQL query canceled
            if(dbType != null && dbType==DBFactory.Database.PostgreSQL && e.getSQLState().equalsIgnoreCase("57014")){
                return -1;
            }
            throw e;
        } catch (Exception e) {
            log.error("getJobHistorySize exception: " + e.getMessage());
            throw e;
        } finally {
            logger.debug("getJobHistorySize end");
            CloseDao();
        }  
    }

    /**
     * Deletes the rows whose JobID matches the given status object's JobID. A null argument counts
     * as success. The row count from executeUpdate is ignored, so true does not mean a row
     * existed. SQL errors are logged and rethrown, while other errors and a missing connection
     * return false.
     */
    public boolean deleteJobHistory(JobStatus jobHistory) throws SQLException {
        if (jobHistory == null) {
            return true;
        }
        logger.debug("deleteJobHistory start");
        try {
            Connection conn = getConnection(false);
            if (conn == null) {
                return false;
            }

            String strQuerySQL = new String("delete from " + JOB_HISTORY_TABLE_NAME
                    + " where JobID=?");

            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);

            // Only the JobID is used. Name, UUID and the other fields of jobHistory play no part
            // in choosing the rows.
            stmt.setLong(1, jobHistory.getJobID());

            stmt.executeUpdate();

            stmt.close();

            return true;
        } catch (Throwable e) {
            log.error("deleteJobHistory exception: " + e.getMessage());
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
        } finally {
            logger.debug("deleteJobHistory end");
            CloseDao();
        }
        return false;
    }

    /**
     * Deletes by each ID in turn, reusing one prepared statement. A null array and an empty array
     * both return true without touching the database. A null connection raises an exception at
     * prepareStatement, and the catch turns it into false.
     */
    public boolean deleteJobHistory(long[] jobIDs) throws SQLException {
        if (jobIDs == null) {
            return true;
        }
        logger.debug("deleteJobHistory start");
        try {
            Connection conn = getConnection(false);
            PreparedStatement pstmt = conn.prepareStatement("delete from " + JOB_HISTORY_TABLE_NAME + " where JobID=?");
            // A failure on one ID ends the loop, so the IDs after it are not attempted before the
            // exception is handled.
            for (long jobID : jobIDs) {
                pstmt.setLong(1, jobID);
                pstmt.executeUpdate();
            }
            pstmt.close();
        } catch (Exception ex) {
            log.error("deleteJobHistory exception: " + ex.getMessage());
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }

            return false;
        } finally {
            logger.debug("deleteJobHistory end");
            CloseDao();
        }
        return true;
    }

    /**
     * Returns the newest row for a job UUID. getJobHistory orders by JobID descending, so limit 1
     * at offset 0 gives the highest JobID carrying that UUID, still excluding JobType 60. A null
     * or empty UUID, no match and any error all return null.
     */
    public JobStatus getLastJobHistoryByUuid(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        // Single quotes are doubled because the UUID is embedded in a SQL string literal. For
        // example, a'b becomes JobUUID='a''b'.
        String condition = "JobUUID='" + uuid.replace("'", "''") + "'";

        try {
            List<JobStatus> list = this.getJobHistory(condition, 0, 1);

            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (Throwable e) {
            log.error("getJobHistoryByUuid exception: " + e.getMessage());
        }

        return null;
    }

    /**
     * Inserts one row built from a JobStatus. It returns 0 on success, -1 for null input or any
     * error (which is logged, not thrown), and -2 when there is no connection.
     */
    public int insertJobHistory(JobStatus s) {
        logger.debug("insertJobHistory start");
        Connection conn = null;
        try {
            if (s == null) {
                return -1;
            }
            conn = getConnection(false);
            if (conn == null) {
                return -2;
            }
            // This column list leaves out RpsHostName, DataStoreName, WriteData, WriteThroughput
            // and JobMethod, even though getJobHistory reads all of them back.
            String strQuerySQL = new String("INSERT INTO " + JOB_HISTORY_TABLE_NAME
                    + " (ServerName, TargetName, JobName, JobUUID, JobID, JobType, DestinationLocation, EncryptionAlgoName, CompressLevel,"
                    + " ExecuteTime, FinishTime, Throughput, ProcessedData, Status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);

            // ServerName is always written as an empty string.
            stmt.setString(1, "");
            stmt.setString(2, s.getTargetServer());
            stmt.setString(3, s.getJobName());
            stmt.setString(4, s.getUuid());
            stmt.setInt(5, (int)s.getJobID());
            stmt.setInt(6, s.getJobType());
            // A missing BackupLocationInfo or destination becomes an empty string rather than a
            // SQL NULL. The encryption name below gets the same default.
            stmt.setString(7, (s.getBackupLocationInfo() != null && s.getBackupLocationInfo().getBackupDestLocation() != null ) ? s.getBackupLocationInfo().getBackupDestLocation() : "" );
            stmt.setString(8, s.getEncryptAlgoName() == null ? "" : s.getEncryptAlgoName());
            stmt.setInt(9, s.getCompressLevel());
            stmt.setInt(10, (int)s.getExecuteTime());
            // FinishTime is set to the moment of insertion from ServiceUtils.getDateInSecond, not
            // to a value taken from s.
            stmt.setInt(11, (int)ServiceUtils.getDateInSecond());
            stmt.setLong(12, s.getThroughput());
            stmt.setLong(13, s.getProcessedData());
            stmt.setInt(14, s.getStatus());

            stmt.execute();

            stmt.close();
            return 0;
        } catch (Throwable e) {
            log.error("insertJobHistory error : " + e.getMessage());
        } finally {
            logger.debug("insertJobHistory end");
            CloseDao();
        }
        return -1;
    }  
    
    /**
     * Uses the same return codes as the JobStatus overload, but has no argument check. This form
     * records source machine, RPS and data store identity, but writes no throughput, size,
     * compression or encryption columns.
     */
    public int insertJobHistory(String targetName, String jobName, String jobUUID, 
                                long jobID, long jobType, long startTime, long finishTime, 
                                int status, String sourceMachineUUID,String rpsHostname,String rpsUUID,
                                String datastoreName,String datastoreUUID,String destination,String sourceMachineName) {
        logger.debug("insertJobHistory start");
        Connection conn = null;
        try {
            conn = getConnection(false);
            if (conn == null) {
                return -2;
            }
            String strQuerySQL = new String("INSERT INTO " 
            		+ JOB_HISTORY_TABLE_NAME + " (ServerName, TargetName, JobName, JobUUID, JobID, "
                    + "JobType, ExecuteTime, FinishTime, Status, SourceMachineUUID,DestinationLocation,"
                    + "RpsHostName,RpsUUID,DataStoreName,DataStoreUUID,SourceMachineName) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);

            stmt.setString(1, "");
            stmt.setString(2, targetName);
            stmt.setString(3, jobName);
            stmt.setString(4, jobUUID);
            stmt.setInt(5, (int) jobID);
            stmt.setInt(6, (int) jobType);
            // startTime fills ExecuteTime. FinishTime is again the insertion time.
            stmt.setInt(7, (int) startTime);
            stmt.setInt(8, (int)ServiceUtils.getDateInSecond());
            stmt.setInt(9, status);
            stmt.setString(10, sourceMachineUUID);
            // Only destination gets an empty-string default. The other strings are bound exactly
            // as passed, so nulls are stored as given.
            stmt.setString(11, destination==null?"":destination);
            stmt.setString(12, rpsHostname);
            stmt.setString(13, rpsUUID);
            stmt.setString(14, datastoreName);
            stmt.setString(15, datastoreUUID);
            stmt.setString(16, sourceMachineName);
            
            

            stmt.execute();

            stmt.close();
            return 0;
        } catch (Throwable e) {
            log.error("insertJobHistory error : " + e.getMessage());
        } finally {
            logger.debug("insertJobHistory end");
            CloseDao();
        }
        return -1;
    }   

    /**
     * Produces a WHERE fragment without the WHERE keyword, or "" for a null filter or a filter
     * with nothing set. A zero or negative number, or a null or empty string, means that field
     * adds no constraint.
     */
    public String convertJobFilter2SQL(JobFilter filter) {
        if (filter == null) {
            return "";
        }

        String condition = "";
        int type;
        // Job types 1 and 2 are group selectors. Type 1 matches JobType 1, 3, 4 or 5, and type 2
        // matches 2 or 21 through 28. Any other positive type matches exactly.
        if (filter.getJobType() > 0) {
            type = filter.getJobType();
            if(type == 1){
                // These groups are built while condition is still empty, so they open with a bare
                // parenthesis and join their first term with an empty connector.
                condition+="(";
                condition=appendSQLCondition(condition,"","JobType","=",1L);
                condition=appendSQLCondition(condition,"OR","JobType","=",3L);
                condition=appendSQLCondition(condition,"OR","JobType","=",4L);
                condition=appendSQLCondition(condition,"OR","JobType","=",5L);
                condition+=")";
            }else if (type == 2){
                condition+="(";
                condition=appendSQLCondition(condition,"","JobType","=",2L);
                condition=appendSQLCondition(condition,"OR","JobType","=",21L);
                condition=appendSQLCondition(condition,"OR","JobType","=",22L);
                condition=appendSQLCondition(condition,"OR","JobType","=",23L);
                condition=appendSQLCondition(condition,"OR","JobType","=",24L);
                condition=appendSQLCondition(condition,"OR","JobType","=",25L);
                condition=appendSQLCondition(condition,"OR","JobType","=",26L);
                condition=appendSQLCondition(condition,"OR","JobType","=",27L);
                condition=appendSQLCondition(condition,"OR", "JobType", "=", 28L);
                condition+=")";
            }else{
                condition=appendSQLCondition(condition, "AND", "JobType", "=", filter.getJobType());
            }
        }

        // Status and JobID are exact matches added with AND after the type clause.
        if (filter.getJobResult() > 0) {
            condition=appendSQLCondition(condition, "AND", "Status", "=", filter.getJobResult());
        }

        if (filter.getJobId() > 0) {
            condition=appendSQLCondition(condition, "AND", "JobID", "=", filter.getJobId());
        }

        // Each text field goes through the same steps. useLikeSql decides the escaping mode,
        // getEscapedString applies it, and a non-null result from preprocessWildChar replaces the
        // value and switches the operator from = to LIKE.
        String strTmp = filter.getJobName();
        if (strTmp != null && !strTmp.isEmpty()) {
        	boolean isUseLike = useLikeSql(strTmp);
        	strTmp = getEscapedString(strTmp,isUseLike);
        	// Only the job name is trimmed. Node name and session location are used as given.
        	strTmp = strTmp.trim();
            String ret = preprocessWildChar(strTmp);
            String optr = "=";
            if (ret != null)
            {
                optr = "LIKE";
                strTmp = ret;
            }
            condition=appendSQLCondition(condition, "AND", "JobName", optr, strTmp);
            if(isUseLike){
            	// When the escaping mode chosen above is for LIKE, an ESCAPE '/' clause follows
            	// this field's condition, making / the escape character for it.
            	condition += " ESCAPE '/' ";
            }
        }

        // Same steps as the job name, matched against the TargetName column.
        strTmp = filter.getNodeName();
        if (strTmp != null && !strTmp.isEmpty()) {
        	boolean isUseLike = useLikeSql(strTmp);
        	strTmp = getEscapedString(strTmp,isUseLike);
            String ret = preprocessWildChar(strTmp);
            String optr = "=";
            if (ret != null)
            {
                optr = "LIKE";
                strTmp = ret;
            }
            condition=appendSQLCondition(condition, "AND", "TargetName", optr, strTmp);
            if(isUseLike){
            	condition += " ESCAPE '/' ";
            }
        }
        
        // Same steps again, matched against DestinationLocation.
        strTmp = filter.getSessionLocation();
        if (strTmp != null && !strTmp.isEmpty()) {
        	boolean isUseLike = useLikeSql(strTmp);
        	strTmp = getEscapedString(strTmp,isUseLike);
            String ret = preprocessWildChar(strTmp);
            String optr = "=";
            if (ret != null)
            {
                optr = "LIKE";
                strTmp = ret;
            }
            condition=appendSQLCondition(condition, "AND", "DestinationLocation", optr, strTmp);
            if(isUseLike){
            	condition += " ESCAPE '/' ";
            }
        }

        Date start = filter.getStart();
        if (start != null) {
            // ExecuteTime is compared in seconds, so the start time is divided down from
            // milliseconds. For example, 1700000000500 ms gives ExecuteTime >= 1700000000.
            condition=appendSQLCondition(condition, "AND", "ExecuteTime", ">=", start.getTime() / 1000L);
        }

        // The end bound is exclusive and moved one day later, so a midnight end date covers that
        // whole day. An end at 00:00 on day D gives ExecuteTime < 00:00 on day D+1. Calendar
        // handles month and year rollover in the default time zone.
        Date end  = filter.getEnd();
        if(end != null){
            Calendar cld=Calendar.getInstance();
            cld.setTime(end);
            cld.add(Calendar.DAY_OF_MONTH,1);
            condition=appendSQLCondition(condition, "AND", "ExecuteTime", "<", cld.getTimeInMillis() / 1000L);
        }

        return condition;
    }
    
    /**
     * Counts over the whole table, JobType 60 included: all rows as total, Status 1 as success, 3,
     * 7 or 9 as failure and 4 as incomplete. Other statuses appear only in the total. A missing
     * connection throws a SQLException that the local catch logs, so the method returns null.
     */
    public JobSummary getJobSummaryInfo(){
        logger.debug("getJobSummaryInfo start");
        
        try{
            Connection conn = getConnection(true, false);
            
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }
            
            JobSummary summary = new JobSummary();
            Statement stmt = conn.createStatement();
            String countTotalSQL = "select count(*) from " + JOB_HISTORY_TABLE_NAME;
            logger.debug(countTotalSQL);
            ResultSet rs = stmt.executeQuery(countTotalSQL);
            
            if( rs.next() ){
                int count = rs.getInt(1);
                
                summary.setTotalJobs(count);
                logger.debug("The total number of jobs is " + count);
            }
            
            String countSuccessSQL = "select count(*) from " + JOB_HISTORY_TABLE_NAME + " where Status = 1";
            logger.debug(countSuccessSQL);
            // One Statement is reused for all four counts. Under JDBC, executing it again closes
            // the previous ResultSet, so only the last one is closed explicitly.
            rs = stmt.executeQuery(countSuccessSQL);
            
            if( rs.next() ){
                int count = rs.getInt(1);
                
                summary.setSuccess(count);
                logger.debug("The number of success jobs is " + count);
            }
            
            String countFailureSQL = "select count(*) from " + JOB_HISTORY_TABLE_NAME + " where Status in (3,7,9)";
            logger.debug(countFailureSQL);
            rs = stmt.executeQuery(countFailureSQL);
            
            if( rs.next() ){
                int count = rs.getInt(1);
                
                summary.setFailure(count);
                logger.debug("The number of failure jobs is " + count);
            }
            String countIncompleteSQL = "select count(*) from " + JOB_HISTORY_TABLE_NAME + " where Status = 4"; // incomplete jobs
            logger.debug(countIncompleteSQL);
            rs = stmt.executeQuery(countIncompleteSQL);

            if( rs.next() ){
                int count = rs.getInt(1);

                summary.setIncomplete(count);
                logger.debug("The number of failure jobs is " + count);
            }

            rs.close();
            stmt.close();
            
            return summary;
        } catch (SQLException se) {
            logger.error(se);
        } finally {
            logger.debug("getJobSummaryInfo end");
            CloseDao();
        }
        
        return null;
    }
    
    /**
     * Returns a clause starting with " where" that bounds ExecuteTime between two epoch-second
     * values, both ends inclusive. The start is today's local midnight, moved back 7 days for
     * range 1 or 30 days for range 2; any other nonzero range keeps today's midnight. The end is
     * now. For example, a call at 15:00 with range 1 spans from midnight seven days ago to 15:00
     * today.
     */
    private String convertFilterToSQL(JobSummaryFilter filter) {
        StringBuffer sbuf = new StringBuffer(" where ExecuteTime between ");
        Calendar current = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        
        //set the start time
        // 1: last 7 days; 2: last 30 days
        if( filter.getTimeRange() == 1 ){
            start.add(Calendar.DATE, -7);
        }else if ( filter.getTimeRange() == 2 ){
            start.add(Calendar.DATE, -30);
        }
        
        logger.debug("start time is: " + start.getTime());
        logger.debug("end time is: " + current.getTime());
        
        sbuf.append(start.getTime().getTime() / 1000);
        sbuf.append(" and ");
        sbuf.append(current.getTime().getTime() / 1000);
        
        return sbuf.toString();
    }
    
    public JobSummary getJobSummaryInfo(JobSummaryFilter filter){
        // A null filter or time range 0 falls through to counting the whole table.
        if( filter != null && filter.getTimeRange() != 0 ){
            String startSQL = convertFilterToSQL(filter);
            
            return getJobSummaryInfo(startSQL);
        }
        
        return getJobSummaryInfo();
    }
    
    /**
     * Runs the same four counts as the no-argument form, limited by strSQL. strSQL must begin with
     * a WHERE clause because the status tests are appended to it with AND.
     */
    private JobSummary getJobSummaryInfo(String strSQL){

        logger.debug("getJobSummaryInfo start");
        
        try{
            Connection conn = getConnection(true, false);
            
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }
            
            JobSummary summary = new JobSummary();
            Statement stmt = conn.createStatement();
            String countTotalSQL = "select count(*) from " + JOB_HISTORY_TABLE_NAME + strSQL;
            logger.debug(countTotalSQL);
            ResultSet rs = stmt.executeQuery(countTotalSQL);
            
            if( rs.next() ){
                int count = rs.getInt(1);
                
                summary.setTotalJobs(count);
                logger.debug("The total number of jobs is " + count);
            }
            
            String countSuccessSQL = "select count(*) from " + JOB_HISTORY_TABLE_NAME + strSQL + " and Status = 1 ";
            logger.debug(countSuccessSQL);
            rs = stmt.executeQuery(countSuccessSQL);
            
            if( rs.next() ){
                int count = rs.getInt(1);
                
                summary.setSuccess(count);
                logger.debug("The number of success jobs is " + count);
            }
            
            String countFailureSQL = "select count(*) from " + JOB_HISTORY_TABLE_NAME + strSQL + " and Status in (3,7,9)";
            logger.debug(countFailureSQL);
            rs = stmt.executeQuery(countFailureSQL);
            
            if( rs.next() ){
                int count = rs.getInt(1);
                
                summary.setFailure(count);
                logger.debug("The number of failure jobs is " + count);
            }

            String countIncompleteSQL = "select count(*) from " + JOB_HISTORY_TABLE_NAME + strSQL + " and Status = 4"; // incomplete jobs
            logger.debug(countIncompleteSQL);
            rs = stmt.executeQuery(countIncompleteSQL);

            if( rs.next() ){
                int count = rs.getInt(1);

                summary.setIncomplete(count);
                logger.debug("The number of failure jobs is " + count);
            }
            
            rs.close();
            stmt.close();
            
            return summary;
        } catch (SQLException se) {
            logger.error(se);
        } finally {
            logger.debug("getJobSummaryInfo start");
            CloseDao();
        }
        
        return null;
    }

	/**
	 * Returns the highest JobID among rows whose ExecuteTime is before date, 0 when none match, or
	 * -2 without a connection. date is compared directly with ExecuteTime, so it must be in the
	 * same seconds unit the filters use. The result can be passed to deleteJobHistoryByMaxJobID,
	 * which removes every row at or below a JobID.
	 */
	public long getMaxJobIdByDate(long date) throws Throwable{		
		logger.debug("getMaxJobIdByDate start");
        try {    
            Connection conn = getConnection(true, false);
            
        	if (conn == null) {
            	return -2;
        	}   
    		
            String strQuerySQL = "select JobID from " + JOB_HISTORY_TABLE_NAME + " where " + "ExecuteTime" 
            +" < ? order by JobID DESC LIMIT 1";
            PreparedStatement stmt = getConnection(true).prepareStatement(strQuerySQL);
    		stmt.setLong(1, date);
            ResultSet rs = stmt.executeQuery();

            // Stays 0 when no row qualifies.
            long jobId = 0;
        	if(rs.next()){
            	jobId = rs.getLong(1);
            }
        	rs.close();
            stmt.close();
            return jobId;
        } catch (Exception e) {
        	log.error("getMaxJobIdByDate exception: " + e.getMessage());
        	throw e;
        } finally {
        	logger.debug("getMaxJobIdByDate start");
            CloseDao();
        }
	}
    
    /**
     * Deletes every row with JobID at or below jobId, JobType 60 included, and returns the number
     * of deleted rows, or -2 without a connection. Passing 0, which getMaxJobIdByDate returns when
     * nothing matches, deletes only rows whose JobID is zero or less.
     */
    public long deleteJobHistoryByMaxJobID(long jobId) throws Throwable {
        logger.debug("deleteJobHistoryByMaxJobID start");
        try {
            Connection conn = getConnection(false);         
            if (conn == null) {
                return -2;
            }
            
            String strQuerySQL = "delete from " + JOB_HISTORY_TABLE_NAME + " where JobID <=?";
            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);
            stmt.setLong(1, jobId);
            int count = stmt.executeUpdate();
            stmt.close();
            return count;
    	} catch (SQLException e) {
            log.error("deleteJobHistoryByMaxJobID exception: " + e.getSQLState() + ". message: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("deleteJobHistoryByMaxJobID exception: " + e.getMessage());
            throw e;
        } finally {
            logger.debug("deleteJobHistoryByMaxJobID end");
            CloseDao();
        }
    }
    /**
     * Returns up to limit rows whose RecordID is above the stored mark, in ascending RecordID
     * order, as JobHistory objects with every column including session and source machine fields.
     * An empty sync-flag table gives a mark of 0, so the first call starts from the lowest
     * RecordIDs. Errors are logged and the rows collected so far are returned, and the result is
     * never null.
     */
    public List<JobHistory> getNotSynchronizedData(int limit){
    	logger.debug("getNotSynchronizedData start");
    	List<JobHistory> list = new ArrayList<JobHistory>();
        try{
            if(limit <= 0)
                return list;
            
            Connection conn = getConnection(true, false);
            if(conn == null)
                return list;
            
            String querySyncFlag = "select * from " + SYNC_FLAG_TABLE_NAME;
            long lastJobID = 0;
            Statement stmt = conn.createStatement();

            ResultSet rs = stmt.executeQuery(querySyncFlag);
            if(rs.next()){
                // Only the first column of the first row is read. setSynchronizeFlag inserts only
                // when the table is empty, so it normally holds one row.
                lastJobID = rs.getLong(1);
            }
            // Ascending order lets a caller store the last returned RecordID with
            // setSynchronizeFlag, and the next call then resumes just after it.
            String querySql = "select * from " + JOB_HISTORY_TABLE_NAME + " where RecordID > " + lastJobID + " order by RecordID ASC limit " + limit;
            logger.debug(querySql);
            rs = stmt.executeQuery(querySql);
            
            while(rs.next()){
                JobHistory data = new JobHistory();
                data.setRecordID(rs.getInt("RecordID"));
                data.setJobName(rs.getString("JobName"));
                data.setUuid(rs.getString("JobUUID"));
                data.setJobID(rs.getLong("JobID"));
                data.setJobType(rs.getInt("JobType"));
                data.setTargetName(rs.getString("TargetName"));
                data.setExecuteTime(rs.getLong("ExecuteTime"));
                data.setFinishTime(rs.getLong("FinishTime"));
                data.setBackupLocation(rs.getString("DestinationLocation"));
                data.setCompressLevel(rs.getInt("CompressLevel"));
                data.setEncryptAlgoName(rs.getString("EncryptionAlgoName"));
                data.setStatus(rs.getInt("Status"));
                data.setThroughput(rs.getLong("Throughput"));
                data.setProtectedData(rs.getLong("ProtectedData"));
                data.setProcessedData(rs.getLong("ProcessedData"));
                data.setWriteData(rs.getLong("WriteData"));
                data.setWriteThroughput(rs.getLong("WriteThroughput"));
                data.setRpsHostname(rs.getString("RpsHostName"));
                data.setRpsUUID(rs.getString("RpsUUID"));
                data.setDatastoreName(rs.getString("DataStoreName"));
                data.setDatastoreUUID(rs.getString("DataStoreUUID"));
                data.setSourceMachineName(rs.getString("SourceMachineName"));
                data.setSourceMachineUUID(rs.getString("SourceMachineUUID"));
                data.setSessionGUID(rs.getString("SessionGUID"));
                data.setSessionOpt(rs.getInt("OperationType"));
                list.add(data);
            }
            rs.close();
            stmt.close();
        } catch(SQLException e){
    	    log.error("getActivityLogData exception: " + e.getSQLState() + ". message: " + e.getMessage());
    	    if( e.getNextException() != null ) {
                log.error(e.getNextException());
    	    }
    	} finally{
    		logger.debug("getNotSynchronizedData end");
    		CloseDao();
    	}
    	return list;	
    }
    /**
     * Upserts the mark: when any row exists, every row is updated, which has no WHERE clause;
     * otherwise one row is inserted. Errors are logged, not thrown, so after a failure the old
     * mark stays and the same rows come back on the next read.
     */
    public void setSynchronizeFlag(int recordID){
    	logger.debug("setSynchronizeFlag start");
        try{
            Connection conn = getConnection(false, false);
            if(conn == null)
                return;
            
            String querySQL = "select * from " + SYNC_FLAG_TABLE_NAME;
            String insertSQL = "insert into " + SYNC_FLAG_TABLE_NAME + " (RecordID) values (" + recordID + ")";
            String updateSQL = "update " + SYNC_FLAG_TABLE_NAME + " set RecordID = " + recordID; 
            Statement stmt = conn.createStatement();

            ResultSet rs = stmt.executeQuery(querySQL);    
            // The query only tests whether a row exists. Its contents are not read before the
            // update.
            if(rs.next()){
            	logger.debug(updateSQL);
                stmt.executeUpdate(updateSQL);
            }
            else{
            	logger.debug(insertSQL);
                stmt.executeUpdate(insertSQL);
            }
            rs.close();
            stmt.close();
        } catch(SQLException e){
    	    log.error("setSynchronizeFlag " + recordID + " exception: " + e.getSQLState() + ". message: " + e.getMessage());
    	    if( e.getNextException() != null ) {
                log.error(e.getNextException());
    	    }
    	} finally{
    		logger.debug("setSynchronizeFlag end");
    		CloseDao();
    	}
    }
    
    /**
     * Returns the largest RecordID, 0 for an empty table, -2 without a connection, or -1 on any
     * error. Storing this value with setSynchronizeFlag moves the mark past every existing row.
     */
    public int getMaxRecordID(){
    	logger.debug("getMaxRecordID start");
    	try 
    	{
    		Connection conn = getConnection(true, false);
    		if(conn == null) 
    		{
    			return -2;
    		}
    		String strQuerySQL = "select RecordID from " + JOB_HISTORY_TABLE_NAME + " order by RecordID DESC LIMIT 1";
    		PreparedStatement stmt = conn.prepareStatement(strQuerySQL);
    		ResultSet rs = stmt.executeQuery();
    		int recordID = 0;
    		if(rs.next())
    		{
    			recordID = rs.getInt(1);
    		}
    		rs.close();
    		stmt.close();
    		return recordID;
    	}
    	catch (Exception e)
    	{
    		log.error("getMaxRecordID exception: " + e.getMessage());
    	}
    	finally
    	{
    		logger.debug("getMaxRecordID end");
    		CloseDao();
    	}
    	return -1;
    }
    
    /**
     * For each node, sums WriteData, ProcessedData and ProtectedData over its newest successful
     * rows with JobType 1, 3, 4 or 5, taking as many rows as the node's recovery point count. A
     * missing connection or any error returns null and discards any partial results.
     */
    public List<NodeBackupInfo> getNodeBackupInfo( List <TargetMachineInfo> nodeList) {
    	logger.debug("getNodeBackupInfo start");
        try  {          
            Connection conn = getConnection(true, false);
            
            if (conn == null) {
                return null;
            }          
            List <NodeBackupInfo> result = new ArrayList<NodeBackupInfo>();
            String strQuerySQL ="select TargetName,WriteData, ProcessedData ,ProtectedData,DestinationLocation,RpsHostName from " + JOB_HISTORY_TABLE_NAME
                    + " where TargetName=? and JobType in (1,3,4,5) and Status=1 order by JobID desc limit ?";
            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);  
            ResultSet rs = null;              
            // One prepared statement serves every node. Each executeQuery closes the previous
            // ResultSet under JDBC, so only the last one needs closing after the loop.
            for(TargetMachineInfo node: nodeList) 
            
            {
            	// The port is removed from the name used for matching TargetName, but the reported
            	// node name below keeps the full value.
            	stmt.setString(1, ServiceUtils.getNodeNameWithoutPort(node.getName()));
            	// For example, a count of 3 sums the three rows with the highest JobID. A count of
            	// 0 gives LIMIT 0, which returns no rows, so the node is left out.
            	stmt.setInt(2, node.getRecoveryPointCount());
	            rs = stmt.executeQuery();	            
	            long dataSize = 0;
	            long rawDataSize = 0;
	            long restorableSize = 0;
	            String backupDestination = null;
	            String rpsHostName = null;
	            boolean existData = false;
	            while(rs.next()){
	            	dataSize += rs.getLong("WriteData");
	            	rawDataSize += rs.getLong("ProcessedData");
		            restorableSize += rs.getLong("ProtectedData");
		            // Destination and RPS name come from the newest row where each is non-null,
		            // since a null value lets a later row fill it in.
		            if(backupDestination == null) {
		            	backupDestination = rs.getString("DestinationLocation");
		            }
		            if(rpsHostName == null) {
		            	rpsHostName = rs.getString("RpsHostName");
		            }	            
		            existData = true;
	            }
	            // only nodes backed up without an RPS server are reported
	            if(existData && (rpsHostName == null || rpsHostName.isEmpty())) {
	            	NodeBackupInfo backupInfo = new NodeBackupInfo();
	            	backupInfo.setBackupDestination(backupDestination);
	            	backupInfo.setDataSize(dataSize);
	            	backupInfo.setRawDataSize(rawDataSize);
	            	backupInfo.setRestoreableSize(restorableSize);
	            	backupInfo.setNodeName(node.getName());
	            	result.add(backupInfo);	   
	            }
            }
            if (rs != null) {
                rs.close();
            }
            stmt.close();           
            return result;       
        } catch (Exception e) {
        	log.error("getNodeBackupInfo exception: " + e.getMessage());
        } finally {
        	logger.debug("getNodeBackupInfo end");          
        	CloseDao();            
        }           
        return null;     
    } 
}
