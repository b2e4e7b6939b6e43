/*
 * Stores activity-log messages as rows of one table over JDBC, and reads them back by page, by
 * count or after a stored position. Writers insert one row per message. Readers turn a LogFilter
 * into a WHERE fragment with convertLogFilterToSQL and then page or count the matching rows.
 * Deletes prune rows by a free condition, a job ID ceiling, age for job 0 or an ID list. Each
 * method that calls getConnection does so inside a try whose finally calls CloseDao, so no
 * connection is kept between calls. getNotSynchronizedData reads rows past the RecordID held in
 * the SyncFlag table, and setSynchronizeFlag moves that stored RecordID forward.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.data.log.ActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.log.LogFilter;
import com.ca.arcserve.linuximaging.webservice.data.log.Severity;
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

public class ActivityLogDAO extends CommonDAO {

    /**
     * Returned by getDBName. It has the same text as the table name but is a separate constant.
     */
    public static final String ActivityLogDBName = "ActivityLog";
    public static final String ACTIVITY_LOG_TABLE_NAME = "ActivityLog";
    public static final String SYNC_FLAG_TABLE_NAME = "SyncFlag";
    public static final Logger log = Logger.getLogger(ActivityLogDAO.class);
    /**
     * When true, getActivityLogDataSize returns -1 at once and runs no count query.
     */
    private boolean skipGettingCount = false;

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case. Any other value, a
     * missing key or a null config map leaves counting on.
     */
    public ActivityLogDAO() {
        Map<String, String> scfg = ServiceUtils.getServerConfig();
        if (scfg != null) {
            String skip = scfg.get("skip_getting_activity_log_count");
            if (skip != null) {
                skipGettingCount = Boolean.parseBoolean(skip);
            }
        }
    }

    @Override
    public String getDBName() {
        return ActivityLogDBName;
    }

    /**
     * Delegates with a null SourceMachineUUID and JobType 0. Both overloads log "insertData
     * start", so one call logs it twice.
     */
    public int insertData(String strServerName, String strTargetName, String strJobName, String strJobUUID, long longJobID, long longType, long longTime, String strMessage, String strErrorCode) throws Throwable {
        logger.debug("insertData start");
        return insertData(strServerName, strTargetName, strJobName, strJobUUID, longJobID,
                longType, longTime, strMessage, strErrorCode, null, 0L);
    }

    /**
     * Returns -1 when no connection is available and 0 after the row is written; database errors
     * are logged and rethrown. Filters from convertLogFilterToSQL compare Time with epoch seconds,
     * so longTime must be in seconds for date filters to match it.
     */
    public int insertData(String strServerName, String strTargetName, String strJobName, String strJobUUID, long longJobID, long longType, long longTime, String strMessage, String strErrorCode,
            String sourceMachineUUID, long jobType) throws Throwable {
        logger.debug("insertData start");
        try {
            Connection conn = getConnection(false);
            if (conn == null) {
                return -1;
            }

            PreparedStatement prep = conn.prepareStatement("insert into " + ACTIVITY_LOG_TABLE_NAME + " ( ServerName,TargetName, JobName,JobUUID,JobID,Type, Time, Message, ErrorCode,SourceMachineUUID, JobType) values (?,?,?,?,?,?,?,?,?,?,?);");

            prep.setString(1, strServerName);
            prep.setString(2, strTargetName);
            prep.setString(3, strJobName);
            prep.setString(4, strJobUUID);
            prep.setLong(5, longJobID);
            prep.setLong(6, longType);
            prep.setLong(7, longTime);
            prep.setString(8, strMessage);
            prep.setString(9, strErrorCode);
            prep.setString(10, sourceMachineUUID);
            prep.setLong(11, jobType);

            // The single row goes through addBatch and executeBatch, so a failure can arrive as a
            // batch exception that wraps the real cause.
            prep.addBatch();
            prep.executeBatch();

            prep.close();

        } catch (SQLException e) {
            // When a next exception is chained, it is logged and thrown in place of the outer one,
            // because it usually names the statement's actual cause.
            SQLException next = e.getNextException();
            log.error(next != null ? next : e);
            throw next != null ? next : e;
        } catch (Exception e) {
            log.error("insert exception: " + e.getMessage());
            throw e;
        } finally {
            logger.debug("insertData finish");
            // Runs on every exit, including the early -1 return.
            CloseDao();
        }
        return 0;
    }

    /**
     * Builds the WHERE body without the "where" keyword. Terms are added in this order: severity,
     * job ID, job name, node name, start, end. A null filter, or one with nothing set, gives "",
     * which callers treat as no condition.
     */
    private String convertLogFilterToSQL(LogFilter filter) {
        String condition = "";
        if (filter != null) {
            Severity type = filter.getSeverity();

            //add severity
            if (type != Severity.All) {
                // The OR pair is wrapped in parentheses so that later AND terms apply to both
                // Error and Warning rows. A single severity needs no grouping.
                if (type == Severity.ErrorAndWarning) {
                    condition += "(";
                    condition = appendSQLCondition(condition, "", "Type", "=", Severity.Error.getValue());
                    condition = appendSQLCondition(condition, "OR", "Type", "=", Severity.Warning.getValue());
                    condition += ")";
                } else {
                    condition = appendSQLCondition(condition, null, "Type", "=", type.getValue());
                }
            }

            //add job
            if (filter.getJobId() >= 0) {
                condition = appendSQLCondition(condition, "AND", "JobID", "=", filter.getJobId());
            }

            String strTmp = filter.getJobName();
            if (strTmp != null && !strTmp.isEmpty()) {
                // Whether LIKE syntax is needed is decided on the raw name before escaping. The
                // same flag later appends ESCAPE '/' to this term.
                final boolean isUseLike = useLikeSql(strTmp);

                strTmp = getEscapedString(strTmp, isUseLike);

                // The job name is trimmed after escaping. The node name below is not trimmed.
                strTmp = strTmp.trim();

                // A non-null result from preprocessWildChar replaces the value and switches the
                // match to LIKE. Null keeps an exact "=" match on the escaped text.
                String ret = preprocessWildChar(strTmp);
                String optr = "=";
                if (ret != null) {
                    optr = "LIKE";
                    strTmp = ret;
                }
                condition = appendSQLCondition(condition, "AND", "JobName", optr, strTmp);
                if (isUseLike) {
                    condition += " ESCAPE '/' ";
                }
            }


            // Matches the TargetName column in the same way as the job name, through escaping,
            // wildcard handling and an optional ESCAPE clause.
            strTmp = filter.getNodeName();
            if (strTmp != null && !strTmp.isEmpty()) {
                final boolean isUseLike = useLikeSql(strTmp);

                strTmp = getEscapedString(strTmp, isUseLike);

                String ret = preprocessWildChar(strTmp);
                String optr = "=";
                if (ret != null) {
                    optr = "LIKE";
                    strTmp = ret;
                }

                condition = appendSQLCondition(condition, "AND", "TargetName", optr, strTmp);
                if (isUseLike) {
                    condition += " ESCAPE '/' ";
                }
            }



            //add time from
            Date start = filter.getStart();

            // Time is held in seconds, so milliseconds are divided by 1000. For example, 90,500 ms
            // becomes 90, and the term selects rows with Time >= 90.
            if (start != null) {
                condition = appendSQLCondition(
                        condition, "AND",
                        "Time", ">=",
                        start.getTime() / 1000);
            }

            //add time to
            Date end = filter.getEnd();
            // One calendar day is added in the default time zone, and the bound is strict, so the
            // whole end day is included. An end at midnight of day D keeps rows before midnight of
            // D+1. An end that carries a time of day extends 24 hours past that instant.
            if (end != null) {
                Calendar cld = Calendar.getInstance();
                cld.setTime(end);
                cld.add(Calendar.DATE, 1);

                condition = appendSQLCondition(
                        condition, "AND",
                        "Time", "<",
                        cld.getTimeInMillis() / 1000);
            }
        }

        return condition;
    }

    /**
     * An empty filter becomes "", which reads every row by page.
     */
    public List<ActivityLog> getActivityLogData(LogFilter filter, int startNum, int limit) throws Throwable {
        return getActivityLogData(convertLogFilterToSQL(filter), startNum, limit);
    }

    /**
     * Returns null rather than an empty list for limit <= 0, a negative startNum, null SQL, no
     * connection or no matching rows. Otherwise it returns up to limit rows, newest RecordID
     * first. JobType and the source machine columns are not read here.
     */
    public List<ActivityLog> getActivityLogData(String strSQL, int startNum, int limit) throws Throwable {
        logger.debug("getActivityLogData start");
        try {
            if (limit <= 0 || startNum < 0) {
                return null;
            }
            if (strSQL == null) {
                return null;
            }

            List<ActivityLog> list = new ArrayList<ActivityLog>();

            Connection conn = getConnection(true, false);
            if (conn == null) {
                return null;
            }
            Statement stmt = conn.createStatement();

            String strQuerySQL = new String();

            String strSQLpostFix = " order by RecordID DESC";

            // startNum is a zero-based row offset. For example, limit 20 with startNum 40 returns
            // rows 41 to 60 of the ordered result.
            String pagingCondition = " limit " + limit + " offset " + startNum;

            // Only the exact empty string skips the WHERE clause. A whitespace-only condition is
            // still placed after "where".
            if (strSQL.equalsIgnoreCase("")) {
                strQuerySQL = "select * from " + ACTIVITY_LOG_TABLE_NAME + strSQLpostFix + pagingCondition;
            } else {
                strQuerySQL = "select * from " + ACTIVITY_LOG_TABLE_NAME + " where " + strSQL + strSQLpostFix + pagingCondition;
            }
            log.debug("get activity log start.");
            ResultSet rs = stmt.executeQuery(strQuerySQL);
            log.debug("get activity log end.");

            // The first next() both checks for an empty result and positions on row one. The loop
            // then reads the current row before it advances.
            if (!rs.next()) {
                rs.close();
                stmt.close();

                return null;
            }

            int j;

            // The SQL limit already caps the rows, and the counter caps them again. For example,
            // with 3 rows and limit 20, j reaches 2, next() returns false and the loop breaks.
            for (j = 0; j < limit; j++) {
                ActivityLog data = new ActivityLog();
                data.setRecordID(rs.getLong("RecordID"));
                data.setServerName(rs.getString("ServerName"));
                // JDBC matches column labels without regard to case, so targetName and jobName
                // read the TargetName and JobName columns.
                data.setTargetName(rs.getString("targetName"));
                data.setJobName(rs.getString("jobName"));
                data.setJobUUID(rs.getString("JobUUID"));
                data.setJobID(rs.getLong("JobID"));
                data.setType(rs.getLong("Type"));
                data.setTime(rs.getLong("Time"));
                data.setMessage(rs.getString("Message"));
                data.setErrorCode(rs.getString("ErrorCode"));
                list.add(data);

                if (!rs.next()) {
                    break;
                }
            }

            rs.close();
            stmt.close();

            return list;
        } catch (SQLException e) {
            log.error("getActivityLogData exception: " + e.getSQLState() + ". message: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("getActivityLogData exception: " + e.getMessage());
            throw e;
        } finally {
            logger.debug("getActivityLogData finish");
            CloseDao();
        }
    }

    public long getActivityLogDataSize(LogFilter filter) throws Throwable {
        return getActivityLogDataSize(convertLogFilterToSQL(filter));
    }

    /**
     * Returns -1 when counting is skipped or the query is cancelled on PostgreSQL, -2 for null
     * SQL, and 0 when no connection is available, which looks the same as an empty match.
     */
    public long getActivityLogDataSize(String strSQL) throws Throwable {
        // dbType is read before the try so that the catch block can test it.
        DBFactory.Database dbType = getDBType();
        if (skipGettingCount) {
            return -1L;
        }

        logger.debug("getActivityLogDataSize start");
        try {
            if (strSQL == null) {
                return -2;
            }

            Connection conn = getConnection(true, false);
            if (conn == null) {
                return 0L;
            }
            Statement stmt = conn.createStatement();

            String strQuerySQL = new String();

            // Here, unlike in getActivityLogData, a whitespace-only condition counts as empty and
            // counts the whole table.
            if (strSQL.trim().equalsIgnoreCase("")) {
                strQuerySQL = "select count(*) from " + ACTIVITY_LOG_TABLE_NAME;
            } else {
                strQuerySQL = "select count(*) from " + ACTIVITY_LOG_TABLE_NAME + " where " + strSQL;
            }
            log.debug("get count of activity log start.");
            ResultSet rs = stmt.executeQuery(strQuerySQL);
            log.debug("get count of activity log end.");
            // count(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            long tmp = rs.getLong(1);

            rs.close();
            stmt.close();

            return tmp;
        } catch (SQLException e) {
            log.error("getActivityLogDataSize exception: " + e.getSQLState() + ". message: " + e.getMessage());
            // PostgreSQL uses SQLState 57014 when a statement is cancelled, for example by a
            // statement timeout. That case is reported as -1, the same as a skipped count, instead
            // of being thrown.
            if ((dbType != null) && (dbType == DBFactory.Database.PostgreSQL) && (e.getSQLState().equalsIgnoreCase("57014"))) {
                return -1L;
            }
            throw e;
        } catch (Exception e) {
            log.error("exception: " + e.getMessage());
            throw e;
        } finally {
            logger.debug("getActivityLogDataSize finish");
            CloseDao();
        }
    }

    /**
     * Returns -1 for null SQL, -2 when no connection is available, and otherwise the number of
     * deleted rows. An empty or blank condition deletes every row in the table.
     */
    public long deleteActivityLogData(String strSQL) throws Throwable {
        logger.debug("deleteActivityLogData start");
        try {
            if (strSQL == null) {
                return -1;
            }

            Connection conn = getConnection(false);
            if (conn == null) {
                return -2;
            }
            Statement stmt = conn.createStatement();

            String strQuerySQL = new String();

            if (strSQL.trim().equalsIgnoreCase("")) {
                strQuerySQL = "delete from " + ACTIVITY_LOG_TABLE_NAME;
            } else {
                strQuerySQL = "delete from " + ACTIVITY_LOG_TABLE_NAME + " where " + strSQL;
            }
            int count = stmt.executeUpdate(strQuerySQL);

            stmt.close();
            return count;

        } catch (SQLException e) {
            log.error("deleteActivityLogData exception: " + e.getSQLState() + ". message: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("deleteActivityLogData exception: " + e.getMessage());
            throw e;
        } finally {
            logger.debug("deleteActivityLogData finish");
            CloseDao();
        }
    }

    /**
     * Deletes every row whose JobID is at or below jobId, negatives included, but never JobID 0.
     * Those rows are pruned by age in deleteActivityLogByDateForJob0. For example, jobId 100
     * removes JobIDs 1 to 100 and any below 0.
     */
    public long deleteActivityLogByMaxJobID(long jobId) throws Throwable {
        logger.debug("deleteActivityLogByMaxJobID start");
        try {
            Connection conn = getConnection(false);
            if (conn == null) {
                return -2L;
            }

            String strQuerySQL = "delete from " + ACTIVITY_LOG_TABLE_NAME + " where JobID <=? and JobID <> 0";

            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);

            stmt.setLong(1, jobId);

            int count = stmt.executeUpdate();

            stmt.close();
            return count;

        } catch (SQLException e) {
            log.error("deleteActivityLogByMaxJobID exception: " + e.getSQLState() + ". message: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("deleteActivityLogByMaxJobID exception: " + e.getMessage());
            throw e;
        } finally {
            logger.debug("deleteActivityLogByMaxJobID finish");
            CloseDao();
        }
    }

    /**
     * date is compared with Time by strict less-than, so it must be in the same unit as the stored
     * Time. Only rows with JobID 0 are touched.
     */
    public long deleteActivityLogByDateForJob0(long date) throws Throwable {
        logger.debug("deleteActivityLogByDateForJob0 start");
        try {
            Connection conn = getConnection(false);
            if (conn == null) {
                return -2L;
            }

            String strQuerySQL = "delete from " + ACTIVITY_LOG_TABLE_NAME + " where Time < ? and JobID = 0";

            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);

            stmt.setLong(1, date);

            int count = stmt.executeUpdate();

            stmt.close();
            return count;

        } catch (SQLException e) {
            log.error("deleteActivityLogByMaxJobID exception: " + e.getSQLState() + ". message: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("deleteActivityLogByMaxJobID exception: " + e.getMessage());
            throw e;
        } finally {
            logger.debug("deleteActivityLogByDateForJob0 finish");
            CloseDao();
        }
    }

    /**
     * The connection is opened before the empty check, so a null or empty array still opens and
     * closes one and returns 0.
     */
    public long deleteActivityLogByIDs(long[] jobIDs) throws Throwable {
        logger.debug("deleteActivityLogByIDs start");
        try {
            Connection conn = getConnection(false);
            if (conn == null) {
                return -2L;
            }

            if (jobIDs == null || jobIDs.length == 0) {
                return 0L;
            }

            StringBuffer sb = new StringBuffer();
            for (long id : jobIDs) {
                sb.append(id + ",");
            }

            // The IDs are longs, so the list holds only numbers. For example, {3,7} builds "3,7,",
            // the last comma is cut, and the query ends "JobID in (3,7)". Duplicate IDs do not
            // change the result.
            String strQuerySQL = "delete from " + ACTIVITY_LOG_TABLE_NAME + " where JobID in (" + sb.substring(0, (sb.length() - 1)) + ")";

            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);

            int count = stmt.executeUpdate();

            stmt.close();
            return count;

        } catch (SQLException e) {
            log.error("deleteActivityLogByMaxJobID exception: " + e.getSQLState() + ". message: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("deleteActivityLogByMaxJobID exception: " + e.getMessage());
            throw e;
        } finally {
            logger.debug("deleteActivityLogByIDs finish");
            CloseDao();
        }
    }

    /**
     * Never throws a SQLException. Errors are logged, and the rows collected so far are returned.
     * Unlike getActivityLogData, it returns an empty list rather than null when there is nothing
     * to return.
     */
    public List<ActivityLog> getNotSynchronizedData(int limit) {
        logger.debug("getNotSynchronizedData start");
        List<ActivityLog> list = new ArrayList<ActivityLog>();

        try {
            if (limit <= 0) {
                return list;
            }

            Connection conn = getConnection(true, false);
            if (conn == null) {
                return list;
            }

            String querySyncFlag = "select * from SyncFlag";
            long lastRecordID = 0;

            Statement stmt = conn.createStatement();

            ResultSet rs = stmt.executeQuery(querySyncFlag);

            // The first column of the first SyncFlag row is the last recorded RecordID. With no
            // row, the start is 0 and reading begins with the oldest records.
            if (rs.next()) {
                lastRecordID = rs.getLong(1);
            }

            // Ascending order with limit returns the next batch right after the recorded position,
            // oldest first.
            String querylog = "select * from " + ACTIVITY_LOG_TABLE_NAME + " where RecordID > " + lastRecordID + " order by RecordID ASC limit " + limit;
            logger.debug(querylog);
            // Running a new query on the same Statement closes the SyncFlag result set under JDBC
            // rules.
            rs = stmt.executeQuery(querylog);

            while (rs.next()) {
                ActivityLog data = new ActivityLog();
                data.setRecordID(rs.getLong("RecordID"));
                data.setServerName(rs.getString("ServerName"));
                data.setTargetName(rs.getString("targetName"));
                data.setJobName(rs.getString("jobName"));
                data.setJobUUID(rs.getString("JobUUID"));
                data.setJobID(rs.getLong("JobID"));
                data.setType(rs.getLong("Type"));
                data.setTime(rs.getLong("Time"));
                data.setMessage(rs.getString("Message"));
                data.setErrorCode(rs.getString("ErrorCode"));
                data.setJobType(rs.getInt("JobType"));
                data.setSourceMachineName(rs.getString("SourceMachineName"));
                data.setSourceMachineUUID(rs.getString("SourceMachineUUID"));

                list.add(data);
            }

            rs.close();
            stmt.close();
        } catch (SQLException e) {
            log.error("getActivityLogData exception: " + e.getSQLState() + ". message: " + e.getMessage());
            if (e.getNextException() != null) {
                log.error(e.getNextException());
            }
        } finally {
            logger.debug("getNotSynchronizedData finish");
            CloseDao();
        }

        return list;
    }

    /**
     * Updates every SyncFlag row when one exists and inserts one otherwise, so writes made only
     * through this method keep at most one row. Errors are logged and not thrown.
     */
    public void setSynchronizeFlag(long recordid) {
        logger.debug("setSynchronizeFlag start");
        try {
            Connection conn = getConnection(false, false);
            if (conn == null) {
                return;
            }

            String querySQL = "select * from SyncFlag";
            String insertSQL = "insert into " + SYNC_FLAG_TABLE_NAME + " (RecordID) values (" + recordid + ")";
            String updateSQL = "update " + SYNC_FLAG_TABLE_NAME + " set RecordID = " + recordid;

            Statement stmt = conn.createStatement();

            ResultSet rs = stmt.executeQuery(querySQL);

            if (rs.next()) {
                logger.debug(updateSQL);
                // Running the update on the statement that produced rs closes rs, so the later
                // rs.close() has no further effect.
                stmt.executeUpdate(updateSQL);
            } else {
                logger.debug(insertSQL);
                stmt.executeUpdate(insertSQL);
            }

            rs.close();
            stmt.close();
        } catch (SQLException e) {
            log.error("setSynchronizeFlag " + recordid + " exception: " + e.getSQLState() + ". message: " + e.getMessage());

            if (e.getNextException() != null) {
                log.error(e.getNextException());
            }
        } finally {
            logger.debug("setSynchronizeFlag finish");
            CloseDao();
        }
    }

    /**
     * Returns the highest RecordID, 0 for an empty table, -2 when no connection is available and
     * -1 after any exception. The value is read as an int.
     */
    public int getMaxRecordID() {
        logger.debug("getMaxRecordID start");
        try {
            Connection conn = getConnection(true, false);
            if (conn == null) {
                return -2;
            }

            String strQuerySQL = "select RecordID from " + ACTIVITY_LOG_TABLE_NAME + " order by RecordID DESC LIMIT 1";

            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);

            ResultSet rs = stmt.executeQuery();

            int recordID = 0;

            if (rs.next()) {
                recordID = rs.getInt(1);
            }

            rs.close();
            stmt.close();
            return recordID;

        } catch (Exception e) {
            log.error("getMaxRecordID exception: " + e.getMessage());
            return -1;
        } finally {
            logger.debug("getMaxRecordID finish");
            CloseDao();
        }
    }
}
