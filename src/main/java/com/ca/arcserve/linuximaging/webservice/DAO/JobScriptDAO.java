/*
 * Stores job definitions for a backup service in a relational database through JDBC. JobScript
 * rows hold each job's marshalled XML, keyed by TemplateID or by PlanID and TaskUUID. JobQueue
 * rows hold one entry per target machine, BackupLocation rows describe remote destinations, and
 * TargetMachine rows describe protected machines. The public save methods take one connection,
 * turn off auto-commit, and write in a fixed order: backup location, then job script, then job
 * queue rows, and in some cases target machines. They commit only at the end, so a failure on a
 * rollback path discards the whole set. Private helpers share that Connection and pass generated
 * UUIDs and template IDs to each other by setting them on the configuration objects. The read
 * methods unmarshal ScriptXML by job type and then overwrite fields from the table columns; a
 * static NativeFacade is asked whether a job is running before its stale queue row is removed.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.data.ARTarget;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.backup.DataStoreInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.standby.PhysicalStandByJobScript;
import com.ca.arcserve.linuximaging.webservice.data.standby.StandByJobScript;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacade;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacadeImpl;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.xml.bind.JAXBException;

/**
 * Database access for job scripts, job queues and related tables.
 */
public class JobScriptDAO extends CommonDAO {

    /**
     * Held in a static field, so every JobScriptDAO instance uses the same facade. The static
     * block below installs a NativeFacadeImpl when the class loads.
     */
    private static NativeFacade nativeFacade = null;

    static {
        nativeFacade = new NativeFacadeImpl();
    }

    public NativeFacade getNativeFacade() {
        return nativeFacade;
    }

    /**
     * Because the field is static, this replaces the facade for all instances, not only this one.
     * The single-job deleteUnavailableJobQueue reads it through getNativeFacade when it decides
     * whether a queue row may be removed.
     */
    public void setNativeFacade(NativeFacade nf) {
        nativeFacade = nf;
    }

    /**
     * add or update backup configuration.
     * 
     * @param configs
     * @return
     * @throws SQLException
     */
    public BackupConfiguration saveOrUpdateBackupConfigs(BackupConfiguration[] configs, List<String> runningList) throws SQLException {
        // Saves a backup job and its per-target queue entries in one transaction and returns
        // configs[0] with its location UUID and template ID filled in. A null or empty array
        // returns null before any connection is taken. configs[0] supplies the backup location and
        // the job script that are shared by all configs; every element produces one JobQueue row
        // and one TargetMachine row. Names of targets whose stale queue rows are still running are
        // appended to runningList, which the caller supplies.
        if (configs == null || configs.length == 0) {
            return null;
        }
        logger.debug("saveOrUpdateBackupConfigs start");
        Connection conn = null;
        try {
            conn = getConnection(false,false);

            //---------------------------------------------------------------
            // begin to commit
            conn.setAutoCommit(false);
            // backup location
            BackupLocationInfo info = saveOrUpdateBackupLocation(conn, configs[0].getBackupLocationInfo());
            // The returned info carries the BackupLocation UUID, which the job script and job
            // queue writes below store in their BackupLocation column for remote destinations.
            // That is why the location is written first.
            configs[0].setBackupLocationInfo(info);
            // backup job script
            boolean update = saveOrUpdateJobScriptTable(conn, configs[0]);

            // Read only after the job script save, because that save generates a random template
            // ID when configs[0] has none. Every queue row below is then stamped with this ID.
            String templateID = configs[0].getTemplateID();
            // job queue
            saveOrUpdateJobQueueTable(conn, configs, templateID);
            // delete stall job queue
            if (update) {
                // Runs only when an existing template was updated. It removes queue rows of that
                // template whose job is no longer in configs, unless the native layer reports the
                // job as running.
                deleteUnavailableJobQueue(conn, configs, templateID, runningList);
            }
            // add target machine table
            saveOrUpdateTargetMachineTable(conn, configs);
            // commit all, do this lastly
            conn.commit();
            // recover auto commit as default value
            conn.setAutoCommit(true);
            // Each element of configs now holds the JobQueue UUID that was found or generated for
            // it. Only the first element is returned.
            return configs[0];
        } catch (SQLException e) {
            // JDBC can chain a more specific cause through getNextException. When one is present,
            // it is logged and thrown in place of the outer exception; otherwise the original is
            // rethrown.
            logger.error(e.getNextException());
            throw e.getNextException() != null ? e.getNextException() : e;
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
            } else {
                // Failures that are not SQLExceptions, such as marshalling errors, roll the
                // transaction back and are reported to the caller as a null result.
                return null;
            }
        } finally {
            logger.debug("saveOrUpdateBackupConfigs end");
            CloseDao();
        }
    }
    
    public void updateWatingJobNumber(String uuid){
        // A null or empty location UUID does nothing. Failures inside are logged and swallowed, so
        // callers get no signal.
        if(uuid ==null ||uuid.isEmpty()){
            return;
        }
        
        logger.debug("updateWatingJobNumber start");
        Connection conn = null;
        PreparedStatement pstmt_bl_update;
        try {
            
            conn = getConnection(false,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            // refresh the count of waiting jobs on this backup location.
            String updateWaitNumber = "update BackupLocation set WaitingJobCount="
                    + "( select count (*) from JobQueue where Backuplocation= ? and JobStatus=10) where UUID=?";
            // The same location UUID is bound to both placeholders: it matches
            // JobQueue.BackupLocation in the subquery and selects the row to update. For example,
            // three queue rows on location u with JobStatus 10, 10 and 3 set u's WaitingJobCount
            // to 2.
            pstmt_bl_update = conn.prepareStatement(updateWaitNumber);
            pstmt_bl_update.setString(1, uuid);
            pstmt_bl_update.setString(2, uuid);
            pstmt_bl_update.executeUpdate();
            pstmt_bl_update.close();
        } catch (Exception se) {
            // Errors are only logged and a rollback is attempted; the method returns normally
            // either way.
            logger.error(se);
            if (conn != null) {
                try {
                    logger.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    logger.error("rollback transaction occur excepiton", e);
                }
            }
        } finally {
            logger.debug("updateWatingJobNumber end");
            CloseDao();
        }
        
    }

    /**
     * save or update restore plan
     * 
     * @param configs
     * @return
     * @throws SQLException
     */
    public RestoreConfiguration saveOrUpdateRestorePlan(RestoreConfiguration[] configs) throws SQLException {
        // Saves a restore plan: backup location, then the plan-keyed job script row, then one
        // queue row per config, all in one transaction. Unlike the backup variants, no
        // TargetMachine rows are written and stale queue rows are not removed. Empty or null input
        // returns null.
        if (configs == null || configs.length == 0) {
            return null;
        } else{
            logger.debug("saveOrUpdateRestorePlan start");
            Connection conn = null;
            try {
                conn = getConnection(false,false);
                // begin to commit
                conn.setAutoCommit(false);
                // backup location
                BackupLocationInfo info = saveOrUpdateBackupLocation(conn, configs[0].getBackupLocationInfo());
                // The location UUID must be on configs[0] before the script is written, because
                // the script's BackupLocation column uses it for remote destinations.
                configs[0].setBackupLocationInfo(info);
                // backup job script
                saveOrUpdateJobScriptTableForPlan(conn, configs[0]);
                // job queue
                String templateID = configs[0].getTemplateID();
                // The template ID is read after the plan script save, because for job type 28 that
                // save copies the stored TemplateID onto configs[0].
                saveOrUpdateJobQueueTable(conn, configs, templateID);
                // commit all, do this lastly
                conn.commit();
                // recover auto commit as default value
                conn.setAutoCommit(true);
                return configs[0];
            } catch (SQLException e) {
                logger.error(e);
                throw e.getNextException() != null ? e.getNextException() : e;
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
                } else {
                    return null;
                }
            } finally {
                logger.debug("saveOrUpdateRestorePlan end");
                CloseDao();
            }
        }
    }

    /**
     * save or update backup plan
     * 
     * @param configs
     * @return
     * @throws SQLException
     */
    public BackupConfiguration saveOrUpdateBackupPlan(BackupConfiguration[] configs, List<String> runningList) throws SQLException {
        // Saves a backup plan in one transaction: the location, the job script keyed by PlanID and
        // TaskUUID, one queue row per config, and one TargetMachine row per config. Stale queue
        // rows of the plan are not removed here. The return value and error handling match the
        // restore plan variant: configs[0] on success, a rethrown SQLException, or null after
        // rollback for other failures.
        if (configs == null || configs.length == 0) {
            return null;
        } else{
            logger.debug("saveOrUpdateBackupPlan start");
            Connection conn = null;
            try {
                conn = getConnection(false,false);
                // begin to commit
                conn.setAutoCommit(false);
                // backup location
                BackupLocationInfo info = saveOrUpdateBackupLocation(conn, configs[0].getBackupLocationInfo());
                configs[0].setBackupLocationInfo(info);
                // backup job script
                saveOrUpdateJobScriptTableForPlan(conn, configs[0]);
                // job queue
                String templateID = configs[0].getTemplateID();
                saveOrUpdateJobQueueTable(conn, configs, templateID);
                // add target machine table
                saveOrUpdateTargetMachineTable(conn, configs);
                // commit all, do this lastly
                conn.commit();
                // recover auto commit as default value
                conn.setAutoCommit(true);
                return configs[0];
            } catch (SQLException e) {
                logger.error(e);
                throw e.getNextException() != null ? e.getNextException() : e;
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
                } else {
                    return null;
                }
            } finally {
                logger.debug("saveOrUpdateBackupPlan end");
                CloseDao();
            }
        }
    }

    /**
     * Links existing job scripts to plans by setting each script's PlanID to the config's id,
     * matched by TemplateID. Returns 0 on success or for empty input, and -1 after rollback for
     * failures that are not SQLExceptions. SQLExceptions are rethrown.
     */
    public int saveOrUpdateBackupPlan(List<BackupConfiguration> configs) throws SQLException {
        if (configs == null || configs.size() == 0) {
            return 0;
        }
        logger.debug("saveOrUpdateBackupPlan start");
        Connection conn = null;
        try {
            conn = getConnection(false,false);
            // begin to commit
            conn.setAutoCommit(false);
            // backup job script
            String updateJobScript = "update JobScript set PlanID=? where TemplateID=?";
            PreparedStatement prep = conn.prepareStatement(updateJobScript);
            // All updates go into one batch and run with a single executeBatch inside the
            // transaction. A config whose TemplateID matches no row changes nothing and raises no
            // error.
            for (BackupConfiguration bc : configs) {
                prep.setInt(1, bc.getId());
                prep.setString(2, bc.getTemplateID());
                prep.addBatch();
            }
            prep.executeBatch();
            prep.close();
            // commit all, do this lastly
            conn.commit();
            // recover auto commit as default value
            conn.setAutoCommit(true);
            return 0;
        } catch (SQLException e) {
            logger.error(e);
            throw e.getNextException() != null ? e.getNextException() : e;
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
            } else {
                return -1;
            }
        }  finally {
            logger.debug("saveOrUpdateBackupPlan end");
            CloseDao();
        }
    }
    
    /**
     * Inserts imported job scripts together with their PlanID in one transaction and returns 0, or
     * -1 after rollback for non-SQL failures. Only JobScript and BackupLocation rows are written;
     * no JobQueue or TargetMachine rows are created for the imported jobs.
     */
    public int importJobs(List<BackupConfiguration> configs) throws SQLException {
        if (configs == null || configs.size() == 0) {
            return 0;
        }
        logger.debug("importJobs start");
        Connection conn = null;
        try {
            conn = getConnection(false,false);
            // begin to commit
            conn.setAutoCommit(false);
               
            //-----------------------------------------------------------
            // insert the job scripts together with their PlanID
            String insertJobScript = "insert into JobScript (Name, JobType, BackupLocation, CompressLevel, EncryptAlgoName, IsTemplate, ScriptXML, TemplateID,PlanID) values (?,?,?,?,?,?,?,?,?)";
            PreparedStatement pstmt_js = conn.prepareStatement(insertJobScript);
              for (BackupConfiguration config : configs) {
                  BackupLocationInfo info = config.getBackupLocationInfo();
                  //create a new UUID of backup location for import job.
                  info.setUuid(null);
                  // With the UUID cleared, saveOrUpdateBackupLocation first looks the destination
                  // up by path (or by data store UUID for type 5). An existing matching row is
                  // reused; a new UUID is generated only when none matches. For a local
                  // destination it returns before the lookup, so the UUID stays null.
                  info = saveOrUpdateBackupLocation(conn, config.getBackupLocationInfo());
                  pstmt_js.setString(1, config.getJobName());
                  pstmt_js.setInt(2, config.getJobType());
                  // Local destinations store their path in this column and remote ones store the
                  // BackupLocation UUID; the same rule is used by every job script and job queue
                  // write in this class.
                  pstmt_js.setString(3, ServiceUtils.isLocal(info.getBackupDestLocation()) ? info.getBackupDestLocation() : info.getUuid());
                  pstmt_js.setInt(4, config.getCompressLevel());
                  pstmt_js.setString(5, config.getEncryptAlgoName());
                  pstmt_js.setInt(6, config.isTemplate() ? 1 : 0);
                  pstmt_js.setString(7, CommonUtil.marshal(config));
                  pstmt_js.setString(8, config.getTemplateID());
                  // PlanID comes from the config's id, so the imported scripts can later be found
                  // by getJobScriptById.
                  pstmt_js.setInt(9, config.getId());
                
                  pstmt_js.addBatch();
              }
              pstmt_js.executeBatch();
              pstmt_js.close();

            // commit all, do this lastly
            conn.commit();
            // recover auto commit as default value
            conn.setAutoCommit(true);
            return 0;
        } catch (SQLException e) {
            logger.error(e);
            throw e.getNextException() != null ? e.getNextException() : e;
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
            } else {
                return -1;
            }
        }  finally {
            logger.debug("importJobs end");
            CloseDao();
        }
    }

    /**
     * Writes a BackupLocation row for the restore post-job path. Unlike
     * saveOrUpdateBackupLocation, it does not fill in missing ServerInfo or DataStoreInfo, trim
     * the path, or skip local destinations. It relies on loadBackupLocationInfo having run first
     * to fill those objects and any stored UUID. A null UUID inserts a new row; otherwise the row
     * is updated.
     */
    private BackupLocationInfo saveOrUpdateBackupLocationTmp(Connection conn, BackupLocationInfo info) throws SQLException{
        if (info.getUuid() == null) {
            String uuid = UUID.randomUUID().toString();
            // create new backup location in BackupLocation table.
            PreparedStatement insert;
        
            // The fifteen placeholders follow the column list in order; the time column gets the
            // current epoch milliseconds.
            insert = conn
                    .prepareStatement("insert into BackupLocation ( Location,Username,Password,Type,Time,UUID,rpsServer,rpsUserName,rpsPassword,rpsProtocol,rpsPort,dsUuid,dsName,enableDedup,rpsUUID) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
            insert.setString(1, info.getBackupDestLocation());
            insert.setString(2, info.getBackupDestUser());
            insert.setString(3, info.getBackupDestPasswd());
            insert.setInt(4, info.getType());
            // current time.
            insert.setLong(5, (new Date().getTime()));
            insert.setString(6, uuid);
            // rps related info.
            insert.setString(7, info.getServerInfo().getName());
            insert.setString(8, info.getServerInfo().getUser());
            insert.setString(9, info.getServerInfo().getPassword());
            insert.setString(10, info.getServerInfo().getProtocol());
            insert.setInt(11, info.getServerInfo().getPort());
            // datastore info.
            insert.setString(12, info.getDataStoreInfo().getUuid());
            insert.setString(13, info.getDataStoreInfo().getName());
            insert.setInt(14, info.getDataStoreInfo().getEnableDedup());
            insert.setString(15, info.getServerInfo().getUuid());
            insert.addBatch();
            insert.executeBatch();
            insert.close();
            // The new UUID is set on info only after the insert succeeds. Callers then store it in
            // the JobScript and JobQueue BackupLocation columns.
            info.setUuid(uuid);

        } else {
        
            // check if exists.
            queryBackupLocationByPath(conn, info);
            // update backup locaton info.
            PreparedStatement prep = conn
            .prepareStatement("update BackupLocation set Location=?,Username=?,Password=?,Type=?,rpsServer=?,rpsUserName=?,rpsPassword=?,rpsProtocol=?,rpsPort=?,dsUuid=?,dsName=?,enableDedup=?,rpsUUID=? where UUID=?");
            
            // The lookup above may replace the UUID with the one of a row that has the same path
            // (or data store UUID for type 5). In that case the update targets that row rather
            // than the UUID the caller passed.
            prep.setString(1, info.getBackupDestLocation());
            prep.setString(2, info.getBackupDestUser());
            prep.setString(3, info.getBackupDestPasswd());
            prep.setInt(4, info.getType());
            // backup server info.
            prep.setString(5, info.getServerInfo().getName());
            prep.setString(6, info.getServerInfo().getUser());
            prep.setString(7, info.getServerInfo().getPassword());
            prep.setString(8, info.getServerInfo().getProtocol());
            prep.setInt(9, info.getServerInfo().getPort());
            // datastore info.
            prep.setString(10, info.getDataStoreInfo().getUuid());
            prep.setString(11, info.getDataStoreInfo().getName());
            prep.setInt(12, info.getDataStoreInfo().getEnableDedup());
            prep.setString(13, info.getServerInfo().getUuid());
            prep.setString(14, info.getUuid());
            prep.addBatch();
            prep.executeBatch();
            prep.close();
        }
        return info;
    }
    
    /**
     * add or update BackupLocation table when modifying or saving job or plan.
     * 
     * @throws SQLException
     */
    private BackupLocationInfo saveOrUpdateBackupLocation(Connection conn, BackupLocationInfo info) throws SQLException {
        // Inserts or updates the BackupLocation row for a job's destination and returns the same
        // info object with its UUID and JobLimit filled from any existing row. A null info returns
        // null. Local destinations are returned unchanged without touching the table. Type 5 and 6
        // destinations are always recorded. Other destinations are reclassified as CIFS (type 2)
        // or NFS (type 1) by their path.
        if (info == null) {
            return null;
        }
        // Missing server and data store objects are replaced with empty ones, so the column
        // bindings below can call their getters without null checks.
        if (info.getDataStoreInfo() == null) {
            DataStoreInfo dataStoreInfo = new DataStoreInfo();
            info.setDataStoreInfo(dataStoreInfo);
        }

        if (info.getServerInfo() == null) {
            ServerInfo serverInfo = new ServerInfo();
            info.setServerInfo(serverInfo);
        }

        // we need to check backup location of backup plan, also we need to check if it's local.
        info.setBackupDestLocation(info.getBackupDestLocation().trim());
        // Types 5 and 6 keep their type and skip the share check. For any other type, a path that
        // ServiceUtils reports as a CIFS share becomes type 2, an NFS share becomes type 1, and
        // anything else is treated as local.
        if((5 != info.getType()) && (6 != info.getType())){
            // we don't need to record local backup destination into table.
            if (ServiceUtils.isCifsShare(info.getBackupDestLocation())) {
                info.setType(2);
            } else if (ServiceUtils.isNfsShare(info.getBackupDestLocation())) {
                info.setType(1);
            } else {
                logger.debug("We don't record local backup destiatnion");
                // A local destination gets no row, so its UUID stays as passed. The job script and
                // job queue writes store the path itself for it.
                return info;
            }
        }
        // check if exists.
        queryBackupLocationByPath(conn, info);

        // The UUID is null here only when the caller passed none and no row matched the path or
        // data store. Then a new row is inserted; otherwise the matched or passed UUID is updated
        // in place.
        if (info.getUuid() == null) {
            String uuid = UUID.randomUUID().toString();
            // create new backup location in BackupLocation table.
            PreparedStatement insert;
        
            insert = conn
                    .prepareStatement("insert into BackupLocation ( Location,Username,Password,Type,Time,UUID,rpsServer,rpsUserName,rpsPassword,rpsProtocol,rpsPort,dsUuid,dsName,enableDedup,rpsUUID) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
            insert.setString(1, info.getBackupDestLocation());
            insert.setString(2, info.getBackupDestUser());
            insert.setString(3, info.getBackupDestPasswd());
            insert.setInt(4, info.getType());
            // current time.
            insert.setLong(5, (new Date().getTime()));
            // A random UUID is used as the row key that job scripts and job queues refer to.
            insert.setString(6, uuid);

            insert.setString(7, info.getServerInfo().getName());
            insert.setString(8, info.getServerInfo().getUser());
            insert.setString(9, info.getServerInfo().getPassword());
            insert.setString(10, info.getServerInfo().getProtocol());
            insert.setInt(11, info.getServerInfo().getPort());
            // datastore info.
            insert.setString(12, info.getDataStoreInfo().getUuid());
            insert.setString(13, info.getDataStoreInfo().getName());
            insert.setInt(14, info.getDataStoreInfo().getEnableDedup());
            insert.setString(15, info.getServerInfo().getUuid());
            insert.addBatch();
            insert.executeBatch();
            insert.close();
            // The UUID is written back to info so that the caller's later writes store it in their
            // BackupLocation column.
            info.setUuid(uuid);

        } else {
            // update backup locaton info.
            PreparedStatement prep = conn
            .prepareStatement("update BackupLocation set Location=?,Username=?,Password=?,Type=?,rpsServer=?,rpsUserName=?,rpsPassword=?,rpsProtocol=?,rpsPort=?,dsUuid=?,dsName=?,enableDedup=?,rpsUUID=? where UUID=?");
            prep.setString(1, info.getBackupDestLocation());
            prep.setString(2, info.getBackupDestUser());
            prep.setString(3, info.getBackupDestPasswd());
            prep.setInt(4, info.getType());
            // backup server info.
            prep.setString(5, info.getServerInfo().getName());
            prep.setString(6, info.getServerInfo().getUser());
            prep.setString(7, info.getServerInfo().getPassword());
            prep.setString(8, info.getServerInfo().getProtocol());
            prep.setInt(9, info.getServerInfo().getPort());
            // datastore info.
            prep.setString(10, info.getDataStoreInfo().getUuid());
            prep.setString(11, info.getDataStoreInfo().getName());
            prep.setInt(12, info.getDataStoreInfo().getEnableDedup());
            prep.setString(13, info.getServerInfo().getUuid());
            // The update matches by UUID. If the UUID came from the caller and no row has it, no
            // row changes and no error is raised.
            prep.setString(14, info.getUuid());
            prep.addBatch();
            prep.executeBatch();
            prep.close();
        }
        return info;
    }

    // compare backupLocationInfo with one in backupLocationTable by path.
    private void queryBackupLocationByPath(Connection conn, BackupLocationInfo info) throws SQLException {

        // Type 5 destinations are matched by data store UUID and every other type by exact
        // Location string. The saving code trims the path first, so stored and queried paths
        // compare without surrounding spaces.
        PreparedStatement query = null;
        if(info.getType() == 5){
            // use dsUUid rather than path.
            query = conn.prepareStatement("select * from BackupLocation where dsUUID=?");
            query.setString(1, info.getDataStoreInfo().getUuid());
        } else {
            query = conn.prepareStatement("select * from BackupLocation where Location=?");
            query.setString(1, info.getBackupDestLocation());
        }

        ResultSet rs = query.executeQuery();
        // Only the first matching row is used. When nothing matches, info is left as it was,
        // including any UUID the caller already set.
        if (rs.next()) {
            info.setUuid(rs.getString("UUID"));
            info.setJobLimit(rs.getInt("JobLimit"));
            logger.debug("get " + info.getBackupDestLocation() + " from table BackupLocation, UUID is " + info.getUuid());
        }

        query.close();
    }

    /**
     * Removes queue rows of a template whose job is not among the configs being saved. Every
     * stored job for the template is loaded and checked against the given array; membership is
     * decided by JobScript.equals. Each missing job goes through the single-job overload, which
     * keeps running jobs.
     */
    private void deleteUnavailableJobQueue(Connection conn, JobScript[] available, String templateID,
            List<String> runningList) throws SQLException, JAXBException {

        // all available script
        List<JobScript> availableList = new ArrayList<JobScript>();
        for (JobScript js : available) {
            availableList.add(js);

        }

        // all ori script
        List<JobScript> list = new ArrayList<JobScript>();
        getJobScriptListByTemplateID(conn, templateID, list);

        // compare
        for (JobScript job : list) {
            // A job kept in the new array is left alone; only jobs dropped from the configuration
            // reach the running check and deletion.
            if (!availableList.contains(job)) {
                deleteUnavailableJobQueue(conn, job, runningList);
            }
        }
    }

    // delete job queue not in job list
    private void deleteUnavailableJobQueue(Connection conn, JobScript job, List<String> runningList)
            throws SQLException {

        // Starts as true, so a failed running check leaves the row in place rather than deleting a
        // job that might be active.
        boolean isRun = true;// true. means it cannot remove this one
        try {

            // The job's queue UUID identifies the job to the native layer.
            isRun = getNativeFacade().isJobRunning(job.getUuid());

        } catch (ServiceException e) {
            // if as a bug occure , ignore it , and also not remove it
            logger.error("check if job [" + job.getTargetServer() + "] is running occur exception:", e);
        }

        if (isRun) {
            // must be running
            // now only return error information
            logger.info("job [" + job.getTargetServer() + "] is running, so don't remove it.");

            // The caller passes null when it does not collect running targets, such as the restore
            // post-job save.
            if (runningList != null) {
                runningList.add(job.getTargetServer());
            }
        } else {
            // remove it from JobQueue table
            deleteFromJobQueueTable(job, conn);
        }

    }

    /**
     * 
     * delete the job queue which target machine not contained by current source node list, should
     * delete them.
     */
    private void deleteUnavailableJobQueue(Connection conn, StandByJobScript job) {

        // Deletes standby queue rows of this template whose TargetName matches none of the job's
        // source node names. Unlike the backup variant, it does not ask whether those jobs are
        // running. All unmatched UUIDs are collected first and removed with one deleteJobQueue
        // call on the shared connection.
        JobQueueDAO jobQueueDao = new JobQueueDAO();
        List<JobScript> jobQueueList = jobQueueDao.getJobQueueByTemplateID(conn, job.getTemplateID());

        // decide if should delete job queue.
        if (!jobQueueList.isEmpty()) {
            List<String> jobQueueNeedToBeDelete = new ArrayList<String>();
            for (JobScript jobScript : jobQueueList) {
                // For example, source nodes "HostA" and "hostB" keep queue rows targeting "hosta"
                // and "HOSTB" but not one targeting "hostC".
                if (!isInCurrentList(job.getSourceNodeList(), jobScript)) {
                    jobQueueNeedToBeDelete.add(jobScript.getUuid());
                }
            }

            if (!jobQueueNeedToBeDelete.isEmpty()) {
                jobQueueDao.deleteJobQueue(conn, jobQueueNeedToBeDelete);
            }
        }

    }

    /**
     * 
     * check if jobScript in target machine info list, which is input.
     * 
     */
    private boolean isInCurrentList(List<TargetMachineInfo> sourceNodeList, JobScript jobScript) {

        // Names are compared without regard to case. An empty node list returns false, which marks
        // every queue row of the template for deletion.
        for (TargetMachineInfo info : sourceNodeList) {

            if (info.getName().equalsIgnoreCase(jobScript.getTargetServer())) {

                return true;
            }
        }

        return false;
    }

    /**
     * Upserts one TargetMachine row per config, keyed by the target's Name. The three statements
     * are prepared once and reused for every config, then closed after the loop.
     */
    private void saveOrUpdateTargetMachineTable(Connection conn, BackupConfiguration[] configs) throws Exception {
        String querySQL = "select * from TargetMachine where Name = ?";
        String insertSQL = "insert into TargetMachine (\"User\", Password, OperatingSystem, Description, IsProtected, JobName, ExcludeVolumes, Name, LicenseStatus, UUID,BackupLocationType) values (?,?,?,?,?,?,?,?,?,?,?)";
        String updateSQL = "update TargetMachine set \"User\"=?, Password=?, OperatingSystem=?, Description=?, IsProtected=?, JobName=?, ExcludeVolumes=? ,RecoveryPointCount=?,LastResult=?,UUID=?,BackupLocationType=? where name=?";

        PreparedStatement select = conn.prepareStatement(querySQL);
        PreparedStatement update = conn.prepareStatement(updateSQL);
        PreparedStatement insert = conn.prepareStatement(insertSQL);

        for (BackupConfiguration config : configs) {
            BackupTarget target = config.getTarget();
            // The whole BackupTarget is marshalled to XML and stored in the ExcludeVolumes column
            // for both insert and update.
            String excludeVolumes = CommonUtil.marshal(target);
            logger.debug(excludeVolumes);

            // insert or update
            select.setString(1, target.getName());
            ResultSet rs = select.executeQuery();
            // An existing row for the name is updated. Otherwise a new row is inserted; there
            // RecoveryPointCount and LastResult are not bound, so they take whatever the table
            // gives them.
            if (rs.next()) {
                logger.debug(target.getName() + " use SQL: " + updateSQL);
                update.setString(1, target.getUser());
                update.setString(2, target.getPassword());
                update.setString(3, target.getOperatingSystem());
                update.setString(4, target.getDescription());
                update.setInt(5, target.isProtected() ? 1 : 0);
                update.setString(6, target.getJobName());
                update.setString(7, excludeVolumes);
                // a target without a job name gets default recovery point count and last result,
                // otherwise the stored values are kept
                if (StringUtil.isEmptyOrNull(target.getJobName())) {
                    update.setInt(8, 0);
                    update.setInt(9, 0);
                } else {
                    update.setInt(8, rs.getInt("RecoveryPointCount"));
                    update.setInt(9, rs.getInt("LastResult"));
                }
                
                update.setString(10, target.getUUID());
                // The location type recorded here is the one saveOrUpdateBackupLocation may have
                // reassigned (1 or 2 for shares), not necessarily the one the caller sent.
                update.setInt(11, config.getBackupLocationInfo().getType());
                update.setString(12, target.getName());
                update.executeUpdate();
            } else {
                logger.debug(target.getName() + " use SQL: " + insertSQL);
                insert.setString(1, target.getUser());
                insert.setString(2, target.getPassword());
                insert.setString(3, target.getOperatingSystem());
                insert.setString(4, target.getDescription());
                insert.setInt(5, target.isProtected() ? 1 : 0);
                insert.setString(6, target.getJobName());
                insert.setString(7, excludeVolumes);
                insert.setString(8, target.getName());
                // New machines start with LicenseStatus -1; updates do not touch this column.
                insert.setInt(9, -1);
                insert.setString(10, target.getUUID());
                insert.setInt(11, config.getBackupLocationInfo().getType());
                insert.executeUpdate();
            }
        }
        select.close();
        update.close();
        insert.close();
    }

    /**
     * Writes queue rows for the restore post-job path, including the JobMethod column. Unlike
     * saveOrUpdateJobQueueTable, it does no lookup: whether each row is updated or inserted
     * depends only on the UUID that loadJobQueueInfo left on each config.
     */
    private void saveOrUpdateJobQueueTableTmp(Connection conn, JobScript[] configs, String templateID) throws SQLException {
        String insertJobQueue = "insert into JobQueue (JobName, JobType, TemplateID, TargetName, IsRepeat, JobStatus, LastResult, UUID,BackupLocation,Priority,JobMethod) values (?,?,?,?,?,?,?,?,?,?,?)";
        String updateJobQueue = "update JobQueue set JobName=?, JobType=?, TemplateID=?, TargetName=?, IsRepeat=?, BackupLocation=?,Priority=?,JobMethod=? where UUID=?";

        PreparedStatement pstmt_jq_insert = conn.prepareStatement(insertJobQueue);
        PreparedStatement pstmt_jq_update = conn.prepareStatement(updateJobQueue);

        for (JobScript config : configs) {
            // Every config is stamped with the shared template ID before its row is written, so
            // all queue rows point at the same JobScript row.
            config.setTemplateID(templateID);
            saveOrUpdateJobQueueTableTmp(pstmt_jq_insert, pstmt_jq_update, config);
        }
        pstmt_jq_insert.close();
        pstmt_jq_update.close();

    }
    /**
     * Upserts one JobQueue row per config under the given template ID. The query, insert and
     * update statements are prepared once and reused for every config.
     */
    private void saveOrUpdateJobQueueTable(Connection conn, JobScript[] configs, String templateID) throws SQLException {
        String queryJobQueue = "select * from JobQueue where TargetName = ? and JobType=?";
        // The query text is fixed from configs[0] alone. For job type 28 it also matches
        // TemplateID, so type 28 queue rows are distinct per template rather than per target and
        // type.
        if (configs[0].getJobType() == 28) {
            queryJobQueue += " and TemplateID=?";
        }
        String insertJobQueue = "insert into JobQueue (JobName, JobType, TemplateID, TargetName, IsRepeat, JobStatus, LastResult, UUID,BackupLocation,Priority) values (?,?,?,?,?,?,?,?,?,?)";
        String updateJobQueue = "update JobQueue set JobName=?, JobType=?, TemplateID=?, TargetName=?, IsRepeat=?, BackupLocation=?,Priority=? where UUID=?";

        PreparedStatement pstmt_jq_query = conn.prepareStatement(queryJobQueue);
        PreparedStatement pstmt_jq_insert = conn.prepareStatement(insertJobQueue);
        PreparedStatement pstmt_jq_update = conn.prepareStatement(updateJobQueue);

        for (JobScript config : configs) {
            config.setTemplateID(templateID);
            saveOrUpdateJobQueueTable(pstmt_jq_query, pstmt_jq_insert, pstmt_jq_update, config);
        }
        pstmt_jq_query.close();
        pstmt_jq_insert.close();
        pstmt_jq_update.close();

    }

    /**
     * Writes one queue row per source node of a standby job, matched on TargetName and standby
     * type. Queue rows for nodes that were removed are deleted beforehand by the standby
     * deleteUnavailableJobQueue.
     */
    private void saveOrUpdateJobQueueTable(Connection conn, StandByJobScript jobScript) throws SQLException {
        String queryJobQueue = "select * from JobQueue where TargetName = ? and JobType=?";
        String insertJobQueue = "insert into JobQueue (JobName, JobType, TemplateID, TargetName, IsRepeat, JobStatus, LastResult,BackupLocation, UUID) values (?,?,?,?,?,?,?,?,?)";
        String updateJobQueue = "update JobQueue set JobName=?, JobType=?, TemplateID=?, TargetName=?, IsRepeat=? where UUID=?";

        PreparedStatement pstmt_jq_query = conn.prepareStatement(queryJobQueue);
        PreparedStatement pstmt_jq_insert = conn.prepareStatement(insertJobQueue);
        PreparedStatement pstmt_jq_update = conn.prepareStatement(updateJobQueue);
        // Each source node name becomes the TargetName of its own queue row, and all the rows
        // share the job's template ID.
        for (TargetMachineInfo sourceNode : jobScript.getSourceNodeList()) {
            saveOrUpdateJobQueueTable(pstmt_jq_query, pstmt_jq_insert, pstmt_jq_update, jobScript, sourceNode.getName());
        }
        pstmt_jq_query.close();
        pstmt_jq_insert.close();
        pstmt_jq_update.close();
    }

    /**
     * update jobQueue Table for plan
     * 
     * @param conn
     * @param config
     * @throws SQLException
     */
    private void updateJobQueueTableForPlan(Connection conn, BackupConfiguration config) throws SQLException {
        // Rewrites name, type, template, repeat flag and location on every queue row that
        // JobQueueDAO lists for the plan id. All rows receive the same values from config; only
        // the UUID in the where clause differs, and TargetName is left as stored.
        JobQueueDAO dao = new JobQueueDAO();
        List<BackupConfiguration> configs = dao.getBackupConfigsByIDWithoutDetailInfo(config.getId());
        if (configs != null && configs.size() > 0) {
            String updateJobQueue = "update JobQueue set JobName=?, JobType=?, TemplateID=?, IsRepeat=?, BackupLocation=? where UUID=?";
            PreparedStatement pstmt_jq_update = conn.prepareStatement(updateJobQueue);
            BackupLocationInfo backupLocation = config.getBackupLocationInfo();
            // Only the UUID of each listed row is used; the bound values all come from the plan
            // config.
            for (JobScript jq : configs) {
                config.setTemplateID(config.getTemplateID());
                pstmt_jq_update.setString(1, config.getJobName());
                pstmt_jq_update.setInt(2, config.getJobType());
                pstmt_jq_update.setString(3, config.getTemplateID());
                pstmt_jq_update.setInt(4, config.isRepeat() ? 1 : 0);
                pstmt_jq_update.setString(5, ServiceUtils.isLocal(backupLocation.getBackupDestLocation()) ? backupLocation
                        .getBackupDestLocation() : backupLocation.getUuid());
                pstmt_jq_update.setString(6, jq.getUuid());
                pstmt_jq_update.executeUpdate();
            }
        }
    }

    /**
     * Updates the row when the config already carries a UUID, or inserts a new one under a fresh
     * UUID. The UUID is written back to the config.
     */
    private void saveOrUpdateJobQueueTableTmp(PreparedStatement pstmt_jq_insert, PreparedStatement pstmt_jq_update, JobScript config)
            throws SQLException {
        BackupLocationInfo backupLocation = config.getBackupLocationInfo();
        // A null or empty UUID counts as absent and leads to an insert.
        if (config.getUuid() != null && !config.getUuid().isEmpty()) {
            logger.debug("update JobQueue: " + config.getJobName() + " | " + config.getUuid());
            pstmt_jq_update.setString(1, config.getJobName());
            pstmt_jq_update.setInt(2, config.getJobType());
            pstmt_jq_update.setString(3, config.getTemplateID());
            pstmt_jq_update.setString(4, config.getTargetServer());
            pstmt_jq_update.setInt(5, config.isRepeat() ? 1 : 0);
            pstmt_jq_update.setString(6, ServiceUtils.isLocal(backupLocation.getBackupDestLocation()) ? backupLocation
                    .getBackupDestLocation() : backupLocation.getUuid());
            pstmt_jq_update.setInt(7, config.getPriority());
            pstmt_jq_update.setInt(8, config.getJobMethod());
            pstmt_jq_update.setString(9, config.getUuid());
            pstmt_jq_update.executeUpdate();
        } else {
            // The generated UUID is set on the config before the insert, so the caller sees the
            // new queue row's key.
            config.setUuid(UUID.randomUUID().toString());
            logger.debug("insert into JobQueue: " + config.getJobName() + " | " + config.getUuid());
            pstmt_jq_insert.setString(1, config.getJobName());
            pstmt_jq_insert.setInt(2, config.getJobType());
            pstmt_jq_insert.setString(3, config.getTemplateID());
            pstmt_jq_insert.setString(4, config.getTargetServer());
            pstmt_jq_insert.setInt(5, config.isRepeat() ? 1 : 0);
            pstmt_jq_insert.setInt(6, -1);
            // last result
            pstmt_jq_insert.setInt(7, 0);
            pstmt_jq_insert.setString(8, config.getUuid());
            // backup location
            pstmt_jq_insert.setString(9, ServiceUtils.isLocal(backupLocation.getBackupDestLocation()) ? backupLocation
                    .getBackupDestLocation() : backupLocation.getUuid());
            // priority
            pstmt_jq_insert.setInt(10, config.getPriority());
            // JobMethod is bound in both branches, which the saveOrUpdateJobQueueTable variant
            // does not do.
            pstmt_jq_insert.setInt(11, config.getJobMethod());
            pstmt_jq_insert.executeUpdate();
        }
    }
    /**
     * Resolves the queue row for one config and then updates or inserts it. For job types other
     * than 23 the stored row found by target and type (plus template for type 28) decides the
     * UUID, and any UUID on the config is overwritten.
     */
    private void saveOrUpdateJobQueueTable(PreparedStatement pstmt_jq_query, PreparedStatement pstmt_jq_insert,
            PreparedStatement pstmt_jq_update, JobScript config) throws SQLException {
        // Job type 23 skips the lookup and keeps the UUID already on the config, so a blank UUID
        // always produces a new row for that type.
        if (config.getJobType() != 23) {
            pstmt_jq_query.setString(1, config.getTargetServer());
            pstmt_jq_query.setInt(2, config.getJobType());
            // The third placeholder exists only when the query was built with the TemplateID
            // clause. That happens when configs[0] had type 28, so the configs in one call are
            // expected to share that choice.
            if (config.getJobType() == 28) {
                pstmt_jq_query.setString(3, config.getTemplateID());
            }
            ResultSet rs = pstmt_jq_query.executeQuery();
            if (rs.next()) {
                config.setUuid(rs.getString("UUID"));
            } else {
                // Clearing the UUID when no row matches forces an insert below, even if the caller
                // had set one.
                config.setUuid(null);
            }
        }

        BackupLocationInfo backupLocation = config.getBackupLocationInfo();
        if (config.getUuid() != null && !config.getUuid().isEmpty()) {
            logger.debug("update JobQueue: " + config.getJobName() + " | " + config.getUuid());
            pstmt_jq_update.setString(1, config.getJobName());
            pstmt_jq_update.setInt(2, config.getJobType());
            pstmt_jq_update.setString(3, config.getTemplateID());
            pstmt_jq_update.setString(4, config.getTargetServer());
            pstmt_jq_update.setInt(5, config.isRepeat() ? 1 : 0);
            pstmt_jq_update.setString(6, ServiceUtils.isLocal(backupLocation.getBackupDestLocation()) ? backupLocation
                    .getBackupDestLocation() : backupLocation.getUuid());
            pstmt_jq_update.setInt(7, config.getPriority());
            pstmt_jq_update.setString(8, config.getUuid());
            pstmt_jq_update.executeUpdate();
        } else {
            // The fresh UUID is set on the config before the insert so that callers, and the
            // stale-row check that compares configs, see it.
            config.setUuid(UUID.randomUUID().toString());
            logger.debug("insert into JobQueue: " + config.getJobName() + " | " + config.getUuid());
            pstmt_jq_insert.setString(1, config.getJobName());
            pstmt_jq_insert.setInt(2, config.getJobType());
            pstmt_jq_insert.setString(3, config.getTemplateID());
            pstmt_jq_insert.setString(4, config.getTargetServer());
            pstmt_jq_insert.setInt(5, config.isRepeat() ? 1 : 0);
            // New rows start with JobStatus -1 and LastResult 0; updates leave both columns
            // untouched.
            pstmt_jq_insert.setInt(6, -1);
            // last result
            pstmt_jq_insert.setInt(7, 0);
            pstmt_jq_insert.setString(8, config.getUuid());
            // backup location
            pstmt_jq_insert.setString(9, ServiceUtils.isLocal(backupLocation.getBackupDestLocation()) ? backupLocation
                    .getBackupDestLocation() : backupLocation.getUuid());
            // priority
            pstmt_jq_insert.setInt(10, config.getPriority());
            pstmt_jq_insert.executeUpdate();
        }
    }

    /**
     * Upserts the queue row for one standby source node, found by node name and standby type. The
     * UUID stays local to this method and is not written back to the job.
     */
    private void saveOrUpdateJobQueueTable(PreparedStatement pstmt_jq_query, PreparedStatement pstmt_jq_insert,
            PreparedStatement pstmt_jq_update, StandByJobScript jobScript, String sourceNode) throws SQLException {
        pstmt_jq_query.setString(1, sourceNode);
        pstmt_jq_query.setInt(2, jobScript.getStandbyType());
        ResultSet rs = pstmt_jq_query.executeQuery();
        String uuid = null;
        if (rs.next()) {
            uuid = rs.getString("UUID");
        }

        // A missing or empty UUID from the lookup leads to an insert under a new random UUID.
        if (StringUtil.isEmptyOrNull(uuid)) {
            uuid = UUID.randomUUID().toString();
            logger.debug("insert into JobQueue: " + jobScript.getJobName() + " | " + uuid);
            pstmt_jq_insert.setString(1, jobScript.getJobName());
            pstmt_jq_insert.setInt(2, jobScript.getStandbyType());
            pstmt_jq_insert.setString(3, jobScript.getTemplateID());
            pstmt_jq_insert.setString(4, sourceNode);
            // Standby rows are always written with IsRepeat 1. New ones start with JobStatus 5 and
            // LastResult 0.
            pstmt_jq_insert.setInt(5, 1);
            pstmt_jq_insert.setInt(6, 5);
            // last result
            pstmt_jq_insert.setInt(7, 0);
            // Standby rows get an empty BackupLocation, so a location count by UUID never matches
            // them.
            pstmt_jq_insert.setString(8, "");
            pstmt_jq_insert.setString(9, uuid);
            pstmt_jq_insert.executeUpdate();
        } else {
            logger.debug("update JobQueue: " + jobScript.getJobName() + " | " + uuid);

            pstmt_jq_update.setString(1, jobScript.getJobName());
            pstmt_jq_update.setInt(2, jobScript.getStandbyType());
            pstmt_jq_update.setString(3, jobScript.getTemplateID());
            pstmt_jq_update.setString(4, sourceNode);
            pstmt_jq_update.setInt(5, 1);
            pstmt_jq_update.setString(6, uuid);
            pstmt_jq_update.executeUpdate();
        }
    }

    // TODO: check when all values are null, should we over write the jobscript with the null value
    private boolean saveOrUpdateJobScriptTable(Connection conn, JobScript config) throws SQLException, JAXBException {
        // Inserts or updates the JobScript row keyed by TemplateID and returns true when it
        // updated an existing template. Callers use that flag to decide whether to clear stale
        // queue rows. A new template gets a random UUID that is written back to config, so later
        // steps in the same transaction can use it.
        boolean update = false;

        String insertJobScript = "insert into JobScript (Name, JobType, BackupLocation, CompressLevel, EncryptAlgoName, IsTemplate, ScriptXML, TemplateID) values (?,?,?,?,?,?,?,?)";
        String updateJobScript = "update JobScript set Name=?, JobType=?, BackupLocation=?, CompressLevel=?, EncryptAlgoName=?, IsTemplate=?, ScriptXML=? where TemplateID=?";
        PreparedStatement pstmt_js;
        // A non-empty template ID always takes the update path. If no row has that ID, nothing is
        // written and true is still returned.
        if (config.getTemplateID() != null && !config.getTemplateID().isEmpty()) {
            update = true;
            pstmt_js = conn.prepareStatement(updateJobScript);
            logger.debug(config.getJobName() + " | " + config.getTemplateID() + " use SQL: " + updateJobScript);
        } else {
            config.setTemplateID(UUID.randomUUID().toString());
            pstmt_js = conn.prepareStatement(insertJobScript);
            logger.debug(config.getJobName() + " | " + config.getTemplateID() + " use SQL: " + insertJobScript);
        }
        pstmt_js.setString(1, config.getJobName());
        pstmt_js.setInt(2, config.getJobType());
        BackupLocationInfo info = config.getBackupLocationInfo();
        // Local destinations store the path and remote ones the BackupLocation UUID, which
        // saveOrUpdateBackupLocation must have set earlier.
        pstmt_js.setString(3, ServiceUtils.isLocal(info.getBackupDestLocation()) ? info.getBackupDestLocation() : info
                .getUuid());
        pstmt_js.setInt(4, config.getCompressLevel());
        pstmt_js.setString(5, config.getEncryptAlgoName());
        pstmt_js.setInt(6, config.isTemplate() ? 1 : 0);
        // The cast picks the JAXB class from the job type, so the config object must be an
        // instance of the class its type maps to or the cast throws ClassCastException.
        if (ServiceUtils.isBackupJob(config.getJobType())) {
            pstmt_js.setString(7, CommonUtil.marshal((BackupConfiguration) config));
        } else if (ServiceUtils.isRestoreJob(config.getJobType())) {
            pstmt_js.setString(7, CommonUtil.marshal((RestoreConfiguration) config));
        } else {
            pstmt_js.setString(7, CommonUtil.marshal(config));
        }
        pstmt_js.setString(8, config.getTemplateID());

        pstmt_js.executeUpdate();
        pstmt_js.close();

        return update;
    }
    
    /**
     * Standby variant of the JobScript upsert. It writes no location, compression or encryption
     * columns, and stores the standby type as the JobType.
     */
    private boolean saveOrUpdateJobScriptTable(Connection conn, StandByJobScript config) throws SQLException, JAXBException {
        boolean update = false;

        String insertJobScript = "insert into JobScript (Name, JobType, IsTemplate, ScriptXML, TemplateID) values (?,?,?,?,?)";
        String updateJobScript = "update JobScript set Name=?, JobType=?, IsTemplate=?, ScriptXML=? where TemplateID=?";
        PreparedStatement pstmt_js;
        if (config.getTemplateID() != null && !config.getTemplateID().isEmpty()) {
            update = true;
            pstmt_js = conn.prepareStatement(updateJobScript);
            logger.debug(config.getJobName() + " | " + config.getTemplateID() + " use SQL: " + updateJobScript);
        } else {
            config.setTemplateID(UUID.randomUUID().toString());
            pstmt_js = conn.prepareStatement(insertJobScript);
            logger.debug(config.getJobName() + " | " + config.getTemplateID() + " use SQL: " + insertJobScript);
        }
        pstmt_js.setString(1, config.getJobName());
        pstmt_js.setInt(2, config.getStandbyType());
        // IsTemplate is always stored as 1 for standby jobs.
        pstmt_js.setInt(3, 1);
        // Standby type 40 is marshalled as PhysicalStandByJobScript so its extra fields reach the
        // XML, and the other types as StandByJobScript. For type 40 the config must be a
        // PhysicalStandByJobScript.
        if(config.getStandbyType() == 40){
            pstmt_js.setString(4, CommonUtil.marshal((PhysicalStandByJobScript) config));
        } else {
            pstmt_js.setString(4, CommonUtil.marshal(config));
        }
        pstmt_js.setString(5, config.getTemplateID());

        pstmt_js.executeUpdate();
        pstmt_js.close();

        return update;
    }

    /**
     * Upserts the JobScript row of a plan task keyed by PlanID and TaskUUID rather than by
     * TemplateID, and returns whether a row already existed. It first selects the existing row to
     * decide between insert and update. For job type 28 it also carries forward the stored
     * TemplateID and any arTargetMap entries absent from the new config.
     */
    private boolean saveOrUpdateJobScriptTableForPlan(Connection conn, JobScript config) throws SQLException, JAXBException {
        boolean update = false;

        String insertJobScript = "insert into JobScript (Name, JobType, BackupLocation, CompressLevel, EncryptAlgoName, IsTemplate, ScriptXML, TemplateID, PlanID, TaskUUID) values (?,?,?,?,?,?,?,?,?,?)";
        String updateJobScript = "update JobScript set Name=?, JobType=?, BackupLocation=?, CompressLevel=?, EncryptAlgoName=?, IsTemplate=?, ScriptXML=?, TemplateID=? where PlanID=? and TaskUUID=?";
        String selectJobScript = "select PlanID, TemplateID, ScriptXML from JobScript where PlanID=? and TaskUUID=?";
        PreparedStatement pstmt_js;
        // With no task UUID, all three statements use "TaskUUID is null" and the insert drops that
        // column, because "= ?" bound to null never matches in SQL.
        if (config.getTaskUUID() != null) {
            pstmt_js = conn.prepareStatement(selectJobScript);
            pstmt_js.setInt(1, config.getId());
            pstmt_js.setString(2, config.getTaskUUID());
        } else {
            insertJobScript = "insert into JobScript (Name, JobType, BackupLocation, CompressLevel, EncryptAlgoName, IsTemplate, ScriptXML, TemplateID, PlanID) values (?,?,?,?,?,?,?,?,?)";
            selectJobScript = "select PlanID, TemplateID, ScriptXML from JobScript where PlanID=? and TaskUUID is null";
            updateJobScript = "update JobScript set Name=?, JobType=?, BackupLocation=?, CompressLevel=?, EncryptAlgoName=?, IsTemplate=?, ScriptXML=?, TemplateID=? where PlanID=? and TaskUUID is null";
            pstmt_js = conn.prepareStatement(selectJobScript);
            pstmt_js.setInt(1, config.getId());
        }
        ResultSet rs = pstmt_js.executeQuery();
        // Every matching row sets update to true. If several match, the template ID and map
        // entries of the last row processed win.
        while (rs.next()) {
            update = true;
            if (config.getJobType() == 28) {
                String templateID = rs.getString("TemplateID");
                config.setTemplateID(templateID);
                String scriptXML = rs.getString("ScriptXML");
                RestoreConfiguration oldConfig = (RestoreConfiguration) CommonUtil.unmarshal(scriptXML,
                        RestoreConfiguration.class);
                // Old entries are added only for keys the new config lacks. For example, an old
                // map {a, b} and a new map {b, c} give {a, b, c}, with the new config's value kept
                // for b.
                if (!oldConfig.arTargetMap.isEmpty()) {
                    RestoreConfiguration newConfig = (RestoreConfiguration) config;
                    for (Map.Entry<String, ARTarget> entry : oldConfig.arTargetMap.entrySet()) {
                        if (newConfig.arTargetMap.get(entry.getKey()) == null) {
                            newConfig.arTargetMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        }

        rs.close();
        pstmt_js.close();
        // The same column order serves both the insert and the update, so the shared bindings
        // below line up with either statement.
        if (!update) {
            pstmt_js = conn.prepareStatement(insertJobScript);
            logger.debug(config.getJobName() + " | " + config.getId() + " use SQL: " + insertJobScript);
        } else {
            pstmt_js = conn.prepareStatement(updateJobScript);
            logger.debug(config.getJobName() + " | " + config.getId() + " use SQL: " + updateJobScript);
        }

        pstmt_js.setString(1, config.getJobName());
        pstmt_js.setInt(2, config.getJobType());
        BackupLocationInfo info = config.getBackupLocationInfo();
        pstmt_js.setString(3, ServiceUtils.isLocal(info.getBackupDestLocation()) ? info.getBackupDestLocation() : info
                .getUuid());
        pstmt_js.setInt(4, config.getCompressLevel());
        pstmt_js.setString(5, config.getEncryptAlgoName());
        pstmt_js.setInt(6, config.isTemplate() ? 1 : 0);
        if (ServiceUtils.isBackupJob(config.getJobType())) {
            pstmt_js.setString(7, CommonUtil.marshal((BackupConfiguration) config));
        } else if (ServiceUtils.isRestoreJob(config.getJobType())) {
            pstmt_js.setString(7, CommonUtil.marshal((RestoreConfiguration) config));
        } else {
            pstmt_js.setString(7, CommonUtil.marshal(config));
        }
        // For type 28 updates this is the stored TemplateID copied above. Otherwise it is whatever
        // the config carries, which may be null for a new plan task.
        pstmt_js.setString(8, config.getTemplateID());
        pstmt_js.setInt(9, config.getId());
        // The tenth placeholder exists only in the TaskUUID-keyed statements; the null-TaskUUID
        // statements stop at nine.
        if (config.getTaskUUID() != null) {
            pstmt_js.setString(10, config.getTaskUUID());
        }
        pstmt_js.executeUpdate();
        pstmt_js.close();

        return update;
    }

    /**
     * Older single-job save keyed by TemplateID. It stores the raw destination path in
     * BackupLocation and writes no JobType, queue rows or BackupLocation table row. Returns true
     * only after a successful commit.
     */
    @Deprecated
    public boolean addBackupConfiguration(BackupConfiguration config) {

        boolean result = false;

        if (config == null) {
            logger.error("backup configuration is null!");
            return result;
        }

        Connection conn = null;
        PreparedStatement update = null;
        String insertSQL = "insert into JobScript (Name, BackupLocation, CompressLevel, EncryptAlgoName, ScriptXML, TemplateID) values (?,?,?,?,?,?)";
        String updateSQL = "update JobScript set Name=?, BackupLocation=?, CompressLevel=?, EncryptAlgoName=?, ScriptXML=? where TemplateID=?";
        try {
            conn = getConnection(false,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            // update or create backup configuration in JobScript table.
            conn.setAutoCommit(false);
            if (config.getTemplateID() != null && !config.getTemplateID().isEmpty()) {
                update = conn.prepareStatement(updateSQL);
                logger.debug(config.getJobName() + " use SQL: " + updateSQL);
            } else {
                config.setTemplateID(UUID.randomUUID().toString());
                update = conn.prepareStatement(insertSQL);
                logger.debug(config.getJobName() + " use SQL: " + insertSQL);
            }
            update.setString(1, config.getJobName());
            // The path is stored as given, even for remote shares, unlike the UUID rule the newer
            // save methods use.
            update.setString(2, config.getBackupLocationInfo().getBackupDestLocation());
            update.setInt(3, config.getCompressLevel());
            update.setString(4, config.getEncryptAlgoName());
            update.setString(5, CommonUtil.marshal(config));
            update.setString(6, config.getTemplateID());
            update.executeUpdate();

            conn.commit();
            conn.setAutoCommit(true);
            result = true;
        } catch (Exception se) {
            logger.error(se);
            if (conn != null) {
                try {
                    logger.debug("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    logger.error("rollback transaction occur excepiton", e);
                }
            }
        } finally {
            try {
                if (update != null) {
                    update.close();
                }
            } catch (SQLException e) {
                logger.error(e);
            }
            CloseDao();
        }

        return result;
    }

    /**
     * Deletes a job script and its queue rows in one transaction. The queue rows are found by
     * template ID before auto-commit is turned off and deleted one by one by UUID, then the
     * JobScript row by TemplateID. Errors are logged and rolled back, not thrown.
     */
    @Deprecated
    public void deleteJobScript(JobScript script) {
        Connection conn = null;

        try {
            conn = getConnection(false,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            // collect the job queues of this job script.
            List<JobScript> list = new ArrayList<JobScript>();
            // The rows are listed first because the JobQueue deletes below go by each row's UUID.
            getJobScriptListByTemplateID(conn, script.getTemplateID(), list);
            conn.setAutoCommit(false);

            // delete job queue.
            PreparedStatement delete_jq = conn.prepareStatement("delete from JobQueue" + " where UUID = ?");

            // Queue rows go before the script row, so a rollback in between leaves neither half
            // missing.
            for (JobScript config : list) {
                delete_jq.setString(1, config.getUuid());
                delete_jq.executeUpdate();
            }
            delete_jq.close();
            // delete job script.
            PreparedStatement delete_js = conn
            .prepareStatement("delete from JobScript" + " where TemplateID = ?");
            delete_js.setString(1, script.getTemplateID());
            delete_js.executeUpdate();
            delete_js.close();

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
        } finally {
            CloseDao();
        }
    }

    /**
     * Older restore save that finds an existing script by job Name rather than by template ID and
     * reuses its TemplateID for the update. A new name gets a random template ID. Returns true
     * only after commit.
     */
    @Deprecated
    public boolean addRestoreConfiguration(RestoreConfiguration config) {
        boolean result = false;
        Connection conn = null;
        PreparedStatement select = null;

        PreparedStatement update = null;
        String querySQL = "select * from JobScript where Name = ?";

        String insertSQL = "insert into JobScript (Name, BackupLocation, CompressLevel, EncryptAlgoName, ScriptXML, TemplateID) values (?,?,?,?,?,?)";
        String updateSQL = "update JobScript set Name=?, BackupLocation=?, CompressLevel=?, EncryptAlgoName=?, ScriptXML=? where TemplateID=?";

        try {
            conn = getConnection(false,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            // searching jobscript
            conn.setAutoCommit(false);
            select = conn.prepareStatement(querySQL);
            select.setString(1, config.getJobName());
            ResultSet rs = select.executeQuery();
            // When several scripts share the name, only the first row's template ID is used.
            if (rs.next()) {
                config.setTemplateID(rs.getString("TemplateID"));
                update = conn.prepareStatement(updateSQL);
                logger.debug(config.getJobName() + " use SQL: " + updateSQL);
            } else {
                config.setTemplateID(UUID.randomUUID().toString());
                update = conn.prepareStatement(insertSQL);
                logger.debug(config.getJobName() + " use SQL: " + insertSQL);
            }
            update.setString(1, config.getJobName());
            update.setString(2, config.getBackupLocationInfo().getBackupDestLocation());
            update.setInt(3, config.getCompressLevel());
            update.setString(4, config.getEncryptAlgoName());
            update.setString(5, CommonUtil.marshal(config));
            update.setString(6, config.getTemplateID());
            update.executeUpdate();

            conn.commit();
            conn.setAutoCommit(true);
            result = true;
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
        } finally {
            try {
                if (select != null) {
                    select.close();
                }
                if (update != null) {
                    update.close();
                }
            } catch (SQLException e) {
                logger.error(e);
            }
            CloseDao();
        }

        return result;
    }

    /**
     * Saves one restore configuration: its JobScript row, then its single queue row, in one
     * transaction. No BackupLocation row is written, so the config's location must already carry
     * the UUID or local path to store. Any failure is logged, rolled back, and returned as null
     * instead of being thrown.
     */
    public RestoreConfiguration saveOrUpdateRestoreConfiguration(RestoreConfiguration config) {

        if (config == null) {
            return null;
        }

        logger.debug("saveOrUpdateRestoreConfiguration start");

        Connection conn = null;
        try {
            conn = getConnection(false,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            //---------------------------------------------------------------
            // begin to commit
            conn.setAutoCommit(false);
            // A missing template ID is generated here and then used by the queue query below,
            // which for type 28 also matches on TemplateID.
            saveOrUpdateJobScriptTable(conn, config);

            String queryJobQueue = "select * from JobQueue where TargetName = ? and JobType=?";
            if (config.getJobType() == 28) {
                queryJobQueue += " and TemplateID=?";
            }
            String insertJobQueue = "insert into JobQueue (JobName, JobType, TemplateID, TargetName, IsRepeat, JobStatus, LastResult, UUID,BackupLocation,Priority) values (?,?,?,?,?,?,?,?,?,?)";
            String updateJobQueue = "update JobQueue set JobName=?, JobType=?, TemplateID=?, TargetName=?, IsRepeat=?, BackupLocation=?,Priority=? where UUID=?";

            PreparedStatement pstmt_jq_query = conn.prepareStatement(queryJobQueue);
            PreparedStatement pstmt_jq_insert = conn.prepareStatement(insertJobQueue);
            PreparedStatement pstmt_jq_update = conn.prepareStatement(updateJobQueue);
            // The config's UUID is replaced by the stored queue row's UUID, or by a new one on
            // insert, except for type 23, which keeps its own.
            saveOrUpdateJobQueueTable(pstmt_jq_query, pstmt_jq_insert, pstmt_jq_update, config);
            pstmt_jq_query.close();
            pstmt_jq_insert.close();
            pstmt_jq_update.close();

            // commit all, do this lastly
            conn.commit();
            // recover auto commit as default value
            conn.setAutoCommit(true);

            return config;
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
        } finally {
            logger.debug("saveOrUpdateRestoreConfiguration end");
            CloseDao();
        }
        // Reached only after an exception, since the success path returns inside the try.
        return null;
    }

    /**
     * Writes only the JobScript row of the config, with no transaction of its own and no queue or
     * location changes. Errors are logged and swallowed.
     */
    public void updateJobScript(JobScript config) {
        if (config == null) {
            return;
        }

        logger.debug("updateJobScript start");

        Connection conn = null;
        try {
            conn = getConnection(false,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            // A config without a template ID is inserted under a newly generated one, which is
            // left on the object for the caller.
            saveOrUpdateJobScriptTable(conn, config);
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
        } finally {
            logger.debug("updateJobScript end");
            CloseDao();
        }
    }

    /**
     * Saves a standby job in one transaction: its JobScript row, then removal of queue rows for
     * dropped source nodes, then one queue row per current source node. Returns the job with its
     * template ID set, or null after rollback on any failure.
     */
    public StandByJobScript saveOrUpdateStandbyJob(StandByJobScript standbyJob) {
        if (standbyJob == null) {
            return null;
        }

        logger.debug("saveOrUpdateStandbyJob start");

        Connection conn = null;
        try {
            conn = getConnection(false,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            conn.setAutoCommit(false);

            saveOrUpdateJobScriptTable(conn, standbyJob);

            // The script save above assigns a template ID when it was missing, so by this point
            // the ID is set for new jobs as well.
            if (!StringUtil.isEmptyOrNull(standbyJob.getTemplateID())) {

                deleteUnavailableJobQueue(conn, standbyJob);
            }
            // Queue rows are written after the stale ones are deleted, so a node's row that
            // survives is updated in place rather than duplicated.
            saveOrUpdateJobQueueTable(conn, standbyJob);

            conn.commit();
            conn.setAutoCommit(true);

            return standbyJob;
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
        } finally {
            logger.debug("saveOrUpdateStandbyJob end");
            CloseDao();
        }

        return null;
    }

    /**
     * Rewrites only the ScriptXML of the row with the config's TemplateID; the other columns and
     * the queue rows are untouched. Returns the config, or null on failure.
     */
    public BackupConfiguration updateBackupConfiguration(BackupConfiguration config) {
        if (config == null) {
            return null;
        }

        logger.debug("updateBackupConfiguration start");

        Connection conn = null;
        try {
            conn = getConnection(false,false);

            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            // The config is marshalled as a BackupConfiguration whatever its job type.
            String updateJobScript = "update JobScript set ScriptXML=? where TemplateID=?";
            PreparedStatement stmt = conn.prepareStatement(updateJobScript);
            stmt.setString(1, CommonUtil.marshal(config));
            stmt.setString(2, config.getTemplateID());
            stmt.addBatch();

            stmt.executeBatch();
            stmt.close();

            return config;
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
        } finally {
            logger.debug("updateBackupConfiguration end");
            CloseDao();
        }
        return null;
    }


    /**
     * Lists job scripts whose BackupLocation column equals the given value, which is a local path
     * or a BackupLocation UUID under the storage rule used above.
     */
    public List<JobScript> getJobScriptListByBackupLocation(String backupLocation) {
        List<JobScript> list = new ArrayList<JobScript>();

        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                // No connection gives null, while a query failure still returns the list built so
                // far.
                return null;
            }

            PreparedStatement stmt = conn.prepareStatement("select * from JobScript where BackupLocation=?");
            stmt.setString(1, backupLocation);
            ResultSet rs = stmt.executeQuery();

            JobScript jobScript = null;
            while (rs.next()) {
                jobScript = new JobScript();
                list.add(jobScript);
            }

            rs.close();
            stmt.close();
        } catch (Exception e) {
            logger.error("getJobScriptListByBackupLocation exception: " + e.getMessage());
        } finally {
            CloseDao();
        }

        return list;
    }


    /**
     * Returns every job script ordered by Name, each unmarshalled into the class its job type maps
     * to. A failure part way through returns the rows read before it.
     */
    public List<JobScript> getJobScriptList() {
        List<JobScript> list = new ArrayList<JobScript>();
        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            Statement stmt = conn.createStatement();
            String strSQLpostFix = " order by Name ASC";
            String strQuerySQL = "select * from JobScript" + strSQLpostFix;
            ResultSet rs = stmt.executeQuery(strQuerySQL);
            JobScript config = null;

            while (rs.next()) {
                String scriptXML = rs.getString("ScriptXML");
                logger.debug(scriptXML);
                int jobType = rs.getInt("JobType");
                // The JAXB class is chosen by job type so that backup and restore scripts come
                // back with their specific fields.
                if (ServiceUtils.isBackupJob(jobType)) {
                    config = (BackupConfiguration) CommonUtil.unmarshal(scriptXML, BackupConfiguration.class);
                } else if (ServiceUtils.isRestoreJob(jobType)) {
                    config = (RestoreConfiguration) CommonUtil.unmarshal(scriptXML, RestoreConfiguration.class);
                } else {
                    config = (JobScript) CommonUtil.unmarshal(scriptXML, JobScript.class);
                }
                // Column values overwrite the same fields decoded from the XML, so the table
                // columns decide these values.
                config.setTemplateID(rs.getString("TemplateID"));
                config.setJobName(rs.getString("Name"));
                config.setJobType(jobType);
                config.setCompressLevel(rs.getInt("CompressLevel"));
                config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
                config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
                config.setBackupLocation(rs.getString("BackupLocation"));

                list.add(config);
            }

            rs.close();
            stmt.close();
        } catch (Exception se) {
            logger.error(se);
        } finally {
            CloseDao();
        }
        return list;
    }

    /**
     * Same decoding as getJobScriptList, limited to JobType 1, 3, 4 and 5 and without ordering.
     */
    public List<JobScript> getBackupJobScriptList() {
        List<JobScript> list = new ArrayList<JobScript>();

        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            Statement stmt = conn.createStatement();
            String strQuerySQL = "select * from JobScript where JobType in (1,3,4,5)";
            ResultSet rs = stmt.executeQuery(strQuerySQL);
            JobScript config = null;

            while (rs.next()) {
                String scriptXML = rs.getString("ScriptXML");
                logger.debug(scriptXML);
                int jobType = rs.getInt("JobType");
                if (ServiceUtils.isBackupJob(jobType)) {
                    config = (BackupConfiguration) CommonUtil.unmarshal(scriptXML, BackupConfiguration.class);
                } else if (ServiceUtils.isRestoreJob(jobType)) {
                    config = (RestoreConfiguration) CommonUtil.unmarshal(scriptXML, RestoreConfiguration.class);
                } else {
                    config = (JobScript) CommonUtil.unmarshal(scriptXML, JobScript.class);
                }
                config.setTemplateID(rs.getString("TemplateID"));
                config.setJobName(rs.getString("Name"));
                config.setJobType(jobType);
                config.setCompressLevel(rs.getInt("CompressLevel"));
                config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
                config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
                config.setBackupLocation(rs.getString("BackupLocation"));

                list.add(config);
            }

            rs.close();
            stmt.close();
        } catch (Exception se) {
            logger.error(se);
        } finally {
            CloseDao();
        }
        return list;
    }


    // restore job queues joined with their job scripts
    public List<RestoreConfiguration> getRestoreJobScriptList() {
        // Each queue row whose JobType is in 21 to 27 is joined to its script by TemplateID,
        // giving one RestoreConfiguration per queue row rather than per script. A failure returns
        // the rows read so far.
        List<RestoreConfiguration> list = new ArrayList<RestoreConfiguration>();
        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            Statement stmt = conn.createStatement();
            String strQuerySQL = "SELECT jq.UUID, jq.JobName, jq.JobType, jq.TargetName, jq.TemplateID, js.BackupLocation, js.CompressLevel, js.EncryptAlgoName, js.IsTemplate, js.ScriptXML "
                    + "FROM JobQueue AS jq LEFT JOIN JobScript AS js "
                    + "ON jq.TemplateID=js.TemplateID where jq.JobType in (21,22,23,24,25,26,27)";
            ResultSet rs = stmt.executeQuery(strQuerySQL);
            RestoreConfiguration config = null;

            while (rs.next()) {
                String scriptXML = rs.getString("ScriptXML");
                logger.debug(scriptXML);
                int jobType = rs.getInt("JobType");
                // Rows whose type ServiceUtils does not count as restore are skipped.
                if (ServiceUtils.isRestoreJob(jobType)) {
                    config = (RestoreConfiguration) CommonUtil.unmarshal(scriptXML, RestoreConfiguration.class);
                    config.setTemplateID(rs.getString("TemplateID"));
                    // The name, UUID and target come from the queue row; the compression,
                    // encryption and location come from the joined script. IsTemplate is not set.
                    config.setJobName(rs.getString("JobName"));
                    config.setJobType(jobType);
                    config.setCompressLevel(rs.getInt("CompressLevel"));
                    config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
                    config.setBackupLocation(rs.getString("BackupLocation"));
                    config.setUuid(rs.getString("UUID"));
                    config.setTargetServer(rs.getString("TargetName"));
                    list.add(config);
                }
            }

            rs.close();
            stmt.close();
        } catch (Exception se) {
            logger.error(se);
        } finally {
            CloseDao();
        }
        return list;
    }


    /**
     * only for restore postjob
     * 
     * @param configs
     * @return
     */
    public RestoreConfiguration saveOrUpdateRestoreConfigs(RestoreConfiguration[] configs) throws SQLException {
        
        
        // Saves restore configurations on behalf of a restore post-job. It first loads stored
        // UUIDs into the configs on a separate connection, then writes the location, script and
        // queue rows in one transaction using the variants that trust those UUIDs. Empty input
        // returns null. SQLExceptions are rolled back and rethrown; other failures are rolled back
        // and give null.
        if (configs == null || configs.length == 0) {
            return null;
        } 
        
        // Runs before the write transaction and on its own connection. Its SQLExceptions propagate
        // to the caller, so the retry wrapper also retries them.
        loadRestoreConfigs(configs);
   
        
        logger.debug("saveOrUpdateRestoreConfigs start");
        long startTime = System.currentTimeMillis();
        Connection conn = null;
        try {
            conn = getConnection(false,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            //---------------------------------------------------------------
            // begin to commit
            conn.setAutoCommit(false);
            // backup location
            BackupLocationInfo info = saveOrUpdateBackupLocationTmp(conn, configs[0].getBackupLocationInfo());
            configs[0].setBackupLocationInfo(info);
            // backup job script
            boolean update = saveOrUpdateJobScriptTable(conn, configs[0]);
            // job queue
            String templateID = configs[0].getTemplateID();
            // The queue rows are keyed by the UUIDs that loadJobQueueInfo found. Configs whose
            // type it skipped keep the UUID they arrived with.
            saveOrUpdateJobQueueTableTmp(conn, configs, templateID);
            // delete stall job queue
            if (update) {
                // A null running list means running stale jobs are kept but their target names are
                // not collected.
                deleteUnavailableJobQueue(conn, configs, templateID, null);
            }

            // commit all, do this lastly
            conn.commit();
            // recover auto commit as default value
            conn.setAutoCommit(true);
            return configs[0];
        } catch (Exception se) {
        	 // Elapsed milliseconds since the connection attempt are logged to show how long the
        	 // failed save took.
        	 logger.error("Failed to saveOrUpdateRestoreConfigs during: "+ (System.currentTimeMillis() - startTime));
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
            } else {
                return null;
            }
        } finally {
            logger.debug("saveOrUpdateRestoreConfigs end");
            CloseDao();
        }


    }

    /**
     * The number of attempts, not retries: one call plus up to four more after failures.
     */
    private static int MAX_RETRY_SAVE_RESTORE_COUNT=5;
    /**
     * Retries the restore post-job save when it throws SQLException, pausing between attempts. The
     * log text ties these failures to a locked database.
     */
    public RestoreConfiguration saveOrUpdateRestoreConfigsWithRetry(RestoreConfiguration[] configs) throws SQLException {
        int i = 0;
        for ( ; i <MAX_RETRY_SAVE_RESTORE_COUNT; i++) {
            try {
                // A null result, from empty input or a non-SQL failure, is returned immediately
                // and not retried.
                return saveOrUpdateRestoreConfigs(configs);
            } catch (SQLException e) {
                // With 5 attempts, index 4 is the last, so its exception is rethrown. Indices 0 to
                // 3 log a warning and pause.
                if (i==(MAX_RETRY_SAVE_RESTORE_COUNT-1)) {
                    throw e;
                }             
                logger.warn("Maybe database is locked. retry. " + i);
            }

            // nextInt(3) gives 0, 1 or 2, so the pause is 1000, 2000 or 3000 ms; for example 2
            // gives (2+1)*1000 = 3000 ms.
            try {
                // wait 1 to 3 seconds before the next attempt
                Thread.sleep((new Random().nextInt(3) + 1)* 1000);
            } catch (InterruptedException e1) {
                // An interrupted sleep is only logged and the loop continues. Thread.sleep clears
                // the interrupt flag when it throws.
                logger.error(e1);
            }
        }
        return null;
    }
    
    /**
     * only for restore postjob
     * 
     * @param configs
     */
    private void loadRestoreConfigs(RestoreConfiguration[] configs) throws SQLException {
        
        // Fills configs[0]'s backup location and each config's queue UUID from stored rows, so the
        // following save updates existing rows instead of inserting duplicates. Only SQLExceptions
        // propagate; other failures are logged and leave the configs partly filled.
        logger.debug("loadRestoreConfigs start");

        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }
            // The location is loaded first, then the queue UUIDs. Both reads use the same
            // connection.
            loadBackupLocationInfo(conn, configs[0].getBackupLocationInfo());
            loadJobQueueInfo(conn, configs);
            
        } catch (Exception se) {
            logger.error(se);
            // without the stored UUIDs the save would insert the rows again
            if (se instanceof SQLException) {
                throw (SQLException) se;
            }
            // Non-SQL failures stop loading silently, and the save continues with whatever was set
            // so far.
            return;
        } finally {
            logger.debug("loadRestoreConfigs finish");
            CloseDao();
        }
    }
    
    
    /**
     * Prepares a backup location for saveOrUpdateBackupLocationTmp without writing anything. It
     * fills empty server and data store objects, trims the path, reclassifies shares as type 2 or
     * 1, and looks up a stored UUID only when the caller gave none.
     */
    private void loadBackupLocationInfo(Connection conn, BackupLocationInfo info) throws SQLException{
        if(info == null){
            return;
        }
        if (info.getDataStoreInfo() == null) {
            DataStoreInfo dataStoreInfo = new DataStoreInfo();
            info.setDataStoreInfo(dataStoreInfo);
        }

        if (info.getServerInfo() == null) {
            ServerInfo serverInfo = new ServerInfo();
            info.setServerInfo(serverInfo);
        }

        // we need to check backup location of backup plan, also we need to check if it's local.
        info.setBackupDestLocation(info.getBackupDestLocation().trim());
        if((5 != info.getType()) && (6 != info.getType())){
            // we don't need to record local backup destination into table.
            if (ServiceUtils.isCifsShare(info.getBackupDestLocation())) {
                info.setType(2);
            } else if (ServiceUtils.isNfsShare(info.getBackupDestLocation())) {
                info.setType(1);
            } else {
                // Unlike saveOrUpdateBackupLocation, it does not return here, so a local path is
                // still looked up and later saved by the Tmp writer.
                logger.debug("We don't record local backup destiatnion");
            }
        }
        // check if exists.
        if (info.getUuid() == null){
            // A UUID already on the object is kept and never checked against the table.
            queryBackupLocationByPath(conn, info);
        }
      
    }
    
    /**
     * Sets each config's queue UUID from the row matching its target and job type, or clears it
     * when none matches. Job types 23, 24, 27 and 28 are skipped and keep the UUID they arrived
     * with.
     */
    private void loadJobQueueInfo(Connection conn, JobScript[] configs) throws SQLException {
        String queryJobQueue = "select * from JobQueue where TargetName = ? and JobType=?";
        PreparedStatement pstmt_jq_query = conn.prepareStatement(queryJobQueue);
        for (JobScript config : configs) {
            // For the other types a cleared UUID makes saveOrUpdateJobQueueTableTmp insert a new
            // row with a fresh UUID.
            if (config.getJobType() != 23 
                 && config.getJobType() != 24
                 && config.getJobType() != 27
                 && config.getJobType() != 28) {
                pstmt_jq_query.setString(1, config.getTargetServer());
                pstmt_jq_query.setInt(2, config.getJobType());
                ResultSet rs = pstmt_jq_query.executeQuery();
                if (rs.next()) {
                    config.setUuid(rs.getString("UUID"));
                } else {
                    config.setUuid(null);
                }
            }
        }
        pstmt_jq_query.close();
    }

    /**
     * Returns the script with the given name, unmarshalled by job type. If several rows share the
     * name, the last row read wins. Null means no match or an error.
     */
    public JobScript getJobScriptListByJobName(String jobName) {
        JobScript config = null;
        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }
            String strQuerySQL = "select * from JobScript where Name =?";
            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);
            stmt.setString(1, jobName);

            logger.debug(strQuerySQL);
            ResultSet rs = stmt.executeQuery();

            // Each row replaces config, so earlier matches are discarded.
            while (rs.next()) {
                String scriptXML = rs.getString("ScriptXML");
                logger.debug(scriptXML);
                int jobType = rs.getInt("JobType");
                if (ServiceUtils.isBackupJob(jobType)) {
                    config = (BackupConfiguration) CommonUtil.unmarshal(scriptXML, BackupConfiguration.class);
                } else if (ServiceUtils.isRestoreJob(jobType)) {
                    config = (RestoreConfiguration) CommonUtil.unmarshal(scriptXML, RestoreConfiguration.class);
                } else {
                    config = (JobScript) CommonUtil.unmarshal(scriptXML, JobScript.class);
                }
                config.setTemplateID(rs.getString("TemplateID"));
                config.setJobName(rs.getString("Name"));
                config.setJobType(jobType);
                config.setCompressLevel(rs.getInt("CompressLevel"));
                config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
                config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
                config.setBackupLocation(rs.getString("BackupLocation"));
            }
            rs.close();
            stmt.close();
        } catch (Exception se) {
            logger.error(se);
        } finally {
            CloseDao();
        }
        return config;
    }
    
    /**
     * Like getJobScriptListByJobName, but it also resolves a remote destination. A destination
     * value not starting with "/" is used as a BackupLocation UUID, and that row's path,
     * credentials, type and sizes are copied into the location info.
     */
    public JobScript getJobScriptListWithBackupLocationInfoByJobName(String jobName) {
        JobScript config = null;
        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }
            String strQuerySQL = "select * from JobScript where Name =?";
            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);
            stmt.setString(1, jobName);

            logger.debug(strQuerySQL);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                String scriptXML = rs.getString("ScriptXML");
                logger.debug(scriptXML);
                int jobType = rs.getInt("JobType");
                if (ServiceUtils.isBackupJob(jobType)) {
                    config = (BackupConfiguration) CommonUtil.unmarshal(scriptXML, BackupConfiguration.class);
                } else if (ServiceUtils.isRestoreJob(jobType)) {
                    config = (RestoreConfiguration) CommonUtil.unmarshal(scriptXML, RestoreConfiguration.class);
                } else {
                    config = (JobScript) CommonUtil.unmarshal(scriptXML, JobScript.class);
                }
                config.setTemplateID(rs.getString("TemplateID"));
                config.setJobName(rs.getString("Name"));
                config.setJobType(jobType);
                config.setCompressLevel(rs.getInt("CompressLevel"));
                config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
                config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
                config.setBackupLocation(rs.getString("BackupLocation"));
            }
            // Values starting with "/" are taken as local paths and returned as stored.
            if (config != null && !config.getBackupLocationInfo().getBackupDestLocation().startsWith("/")) {
                PreparedStatement backupLocation = conn.prepareStatement("select * from BackupLocation where UUID=?");
                backupLocation.setString(1, config.getBackupLocationInfo().getBackupDestLocation());
                ResultSet rsB = backupLocation.executeQuery();
                BackupLocationInfo info = config.getBackupLocationInfo();
                // When no BackupLocation row has that UUID, the info keeps the UUID as its
                // destination.
                if (rsB.next()) {
                    info.setUuid(rsB.getString("UUID"));
                    info.setBackupDestLocation(rsB.getString("Location"));
                    info.setBackupDestUser(rsB.getString("Username"));
                    info.setBackupDestPasswd(rsB.getString("Password"));
                    info.setType(rsB.getInt("Type"));
                    info.setFreeSize(rsB.getLong("Free"));
                    info.setTotalSize(rsB.getLong("Total"));
                }
                rsB.close();
                backupLocation.close();
            }
            rs.close();
            stmt.close();
        } catch (Exception se) {
            logger.error(se);
        } finally {
            CloseDao();
        }
        return config;
    }

    /**
     * Returns the plan task script whose backup-ness matches the requested type. For instance,
     * type says backup and a stored row is a restore, so that row is skipped. When several rows
     * qualify, the last one read wins.
     */
    public JobScript getJobScriptById(int planId, int type, String taskUUID) {
        JobScript config = null;
        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }
            String strQuerySQL = "select * from JobScript where PlanID =? and TaskUUID =?";
            PreparedStatement stmt;
            // A null task UUID is matched with "TaskUUID is null", since "= ?" bound to null never
            // matches a row.
            if (taskUUID != null) {
                stmt = conn.prepareStatement(strQuerySQL);
                stmt.setInt(1, planId);
                stmt.setString(2, taskUUID);
                logger.debug(strQuerySQL);
            } else {
                strQuerySQL = "select * from JobScript where PlanID =? and TaskUUID is null";
                stmt = conn.prepareStatement(strQuerySQL);
                stmt.setInt(1, planId);
                logger.debug(strQuerySQL);
            }

            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                String scriptXML = rs.getString("ScriptXML");
                logger.debug(scriptXML);
                int jobType = rs.getInt("JobType");
                // Only the backup or non-backup category is compared, not the exact job type.
                if (ServiceUtils.isBackupJob(jobType) != ServiceUtils.isBackupJob(type)) {
                    continue;
                }
                if (ServiceUtils.isBackupJob(jobType)) {
                    config = (BackupConfiguration) CommonUtil.unmarshal(scriptXML, BackupConfiguration.class);
                } else if (ServiceUtils.isRestoreJob(jobType)) {
                    config = (RestoreConfiguration) CommonUtil.unmarshal(scriptXML, RestoreConfiguration.class);
                } else {
                    config = (JobScript) CommonUtil.unmarshal(scriptXML, JobScript.class);
                }
                config.setTemplateID(rs.getString("TemplateID"));
                config.setJobName(rs.getString("Name"));
                config.setJobType(jobType);
                config.setCompressLevel(rs.getInt("CompressLevel"));
                config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
                config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
                config.setBackupLocation(rs.getString("BackupLocation"));
            }
            rs.close();
            stmt.close();
        } catch (Exception se) {
            logger.error(se);
        } finally {
            CloseDao();
        }
        return config;
    }

    /**
     * Returns every script of the plan in the same backup-or-not category as type, regardless of
     * TaskUUID. An error returns the rows read before it.
     */
    public List<JobScript> getJobScriptById(int planId, int type) {
        List<JobScript> jobscriptList = new ArrayList<JobScript>();
        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }
            String strQuerySQL = "select * from JobScript where PlanID =?";
            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);
            stmt.setInt(1, planId);

            logger.debug(strQuerySQL);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                JobScript config = null;
                String scriptXML = rs.getString("ScriptXML");
                logger.debug(scriptXML);
                int jobType = rs.getInt("JobType");
                if (ServiceUtils.isBackupJob(jobType) != ServiceUtils.isBackupJob(type)) {
                    continue;
                }
                if (ServiceUtils.isBackupJob(jobType)) {
                    config = (BackupConfiguration) CommonUtil.unmarshal(scriptXML, BackupConfiguration.class);
                } else if (ServiceUtils.isRestoreJob(jobType)) {
                    config = (RestoreConfiguration) CommonUtil.unmarshal(scriptXML, RestoreConfiguration.class);
                } else {
                    config = (JobScript) CommonUtil.unmarshal(scriptXML, JobScript.class);
                }
                config.setTemplateID(rs.getString("TemplateID"));
                config.setJobName(rs.getString("Name"));
                config.setJobType(jobType);
                config.setCompressLevel(rs.getInt("CompressLevel"));
                config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
                config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
                config.setBackupLocation(rs.getString("BackupLocation"));
                jobscriptList.add(config);
            }

            rs.close();
            stmt.close();
        } catch (Exception se) {
            logger.error(se);
        } finally {
            CloseDao();
        }
        return jobscriptList;
    }

    /**
     * Looks up one script by template ID and, unlike the name lookups, also copies PlanID into the
     * config's id. It returns null when nothing matches or an error occurs.
     */
    public JobScript getJobScriptByTemplateID(String templateId) {
        JobScript config = null;
        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }
            String strQuerySQL = "select * from JobScript where TemplateID =?";
            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);
            stmt.setString(1, templateId);

            logger.debug(strQuerySQL);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                String scriptXML = rs.getString("ScriptXML");
                logger.debug(scriptXML);
                int jobType = rs.getInt("JobType");
                if (ServiceUtils.isBackupJob(jobType)) {
                    config = (BackupConfiguration) CommonUtil.unmarshal(scriptXML, BackupConfiguration.class);
                } else if (ServiceUtils.isRestoreJob(jobType)) {
                    config = (RestoreConfiguration) CommonUtil.unmarshal(scriptXML, RestoreConfiguration.class);
                } else {
                    config = (JobScript) CommonUtil.unmarshal(scriptXML, JobScript.class);
                }
                config.setTemplateID(rs.getString("TemplateID"));
                config.setJobName(rs.getString("Name"));
                config.setJobType(jobType);
                config.setCompressLevel(rs.getInt("CompressLevel"));
                config.setEncryptAlgoName(rs.getString("EncryptAlgoName"));
                config.setTemplate(rs.getInt("IsTemplate") == 1 ? true : false);
                config.setBackupLocation(rs.getString("BackupLocation"));
                // The id links the script back to its plan, so callers can reach the plan's other
                // task scripts through getJobScriptById.
                config.setId(rs.getInt("PlanID"));
            }
            rs.close();
            stmt.close();
        } catch (Exception se) {
            logger.error(se);
        } finally {
            CloseDao();
        }
        return config;
    }


    /**
     *  get a specific standby job
     * 
     * @param templateId
     * 
     * @return StandByJobScript
     */

    public StandByJobScript getStandByJobScriptByTemplateID(String templateId) {
        // Looks up one standby job by template ID, restoring its TemplateID and Name from the
        // columns. Errors are logged and give null.
        StandByJobScript config = null;
        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            String strQuerySQL = "select * from JobScript where TemplateID =?";
            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);
            stmt.setString(1, templateId);

            logger.debug(strQuerySQL);
            ResultSet rs = stmt.executeQuery();


            while (rs.next()) {
                String scriptXML = rs.getString("ScriptXML");
                logger.debug(scriptXML);
                int jobType = rs.getInt("JobType");
                // Type 40 rows are unmarshalled as PhysicalStandByJobScript, types 25 and 26 as
                // StandByJobScript. For any other type the method ends up returning null.
                if (jobType == 40) {
                    config = (StandByJobScript) CommonUtil.unmarshal(scriptXML, PhysicalStandByJobScript.class);
                } else if (jobType == 25 || jobType == 26) {
                    config = (StandByJobScript) CommonUtil.unmarshal(scriptXML, StandByJobScript.class);
                }
                config.setTemplateID(rs.getString("TemplateID"));
                config.setJobName(rs.getString("Name"));
            }

            rs.close();
            stmt.close();
        } catch (Exception se) {
            logger.error(se);
        } finally {
            CloseDao();
        }

        return config;
    }

    /**
     * Lists all standby jobs of types 25, 26 and 40. On any failure it returns null rather than a
     * partial or empty list.
     */
    public List<StandByJobScript> getStandByJobScript() {
        List<StandByJobScript> configList = new ArrayList<StandByJobScript>();
        try {
            Connection conn = getConnection(true,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }

            // Type 40 rows are unmarshalled as PhysicalStandByJobScript, types 25 and 26 as
            // StandByJobScript.
            String strQuerySQL = "select * from JobScript where JobType in (25,26,40)";
            PreparedStatement stmt = conn.prepareStatement(strQuerySQL);

            logger.debug(strQuerySQL);
            ResultSet rs = stmt.executeQuery();


            while (rs.next()) {
                // The placeholder object is always replaced by the unmarshalled one; the query
                // limits rows to the three standby types, so the else branch covers 25 and 26.
                StandByJobScript config = new StandByJobScript();
                String scriptXML = rs.getString("ScriptXML");
                logger.debug(scriptXML);
                int jobType = rs.getInt("JobType");
                if (jobType == 40) {
                    config = (StandByJobScript) CommonUtil.unmarshal(scriptXML, PhysicalStandByJobScript.class);
                } else {
                    config = (StandByJobScript) CommonUtil.unmarshal(scriptXML, StandByJobScript.class);
                }
                config.setTemplateID(rs.getString("TemplateID"));
                config.setJobName(rs.getString("Name"));
                configList.add(config);
            }


            rs.close();
            stmt.close();

            // The list is returned from inside the try; the null at the end is reached only after
            // an exception.
            return configList;
        } catch (Exception se) {
            logger.error(se);
        } finally {
            CloseDao();
        }

        return null;
    }

    /**
     * delete old data and update data from remote d2d when joining the new d2d server.
     * 
     * @param d2dServer
     * @return
     */
    public int deleteOldDataAndUpdateD2DServer(D2DServer d2dServer) {
        // Clears JobQueue, JobScript and TargetMachine and rewrites the D2DServer row for the
        // given record id in one transaction, leaving BackupLocation rows in place. Returns 0 on
        // success and -1 after rollback.
        Connection conn = null;
        int ret = 0;
        try {
            conn = getConnection(false,false);
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }


            // delete old data/record in all associated tables except BackupLocation table and Server
            // table;
            conn.setAutoCommit(false);
            // delete job queue.
            PreparedStatement delete_jq = conn.prepareStatement("delete from JobQueue");
            // Queue rows are deleted before scripts, the same order the single-script delete uses.
            delete_jq.executeUpdate();
            delete_jq.close();
            // delete job script.
            PreparedStatement delete_js = conn.prepareStatement("delete from JobScript");
            delete_js.executeUpdate();
            delete_js.close();
            // delete target machine.
            PreparedStatement delete_tm = conn.prepareStatement("delete from TargetMachine");
            delete_tm.executeUpdate();
            delete_tm.close();

            // The server row is updated by RecordID from d2dServer.getId(). If no row has that id,
            // nothing changes and the method still returns 0.
            PreparedStatement prep = conn
            .prepareStatement("update D2DServer set Protocol=?,Port=?,ManagedServerUUID=?,ManagedServerName=?,ManagedServerWSDL=?,AuthKey=?,ManagedServerType=? where RecordID=? ");
            prep.setString(1, d2dServer.getProtocol());
            prep.setInt(2, d2dServer.getPort());
            prep.setString(3, d2dServer.getManagedServerUUID());
            prep.setString(4, d2dServer.getManagedServerName());
            prep.setString(5, d2dServer.getManagedServerWSDL());
            prep.setString(6, d2dServer.getAuthKey());
            prep.setInt(7, d2dServer.getManagedServerType());
            prep.setInt(8, d2dServer.getId());
            prep.executeUpdate();
            prep.close();

            // commit all, do this lastly
            conn.commit();
            // recover auto commit as default value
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
            // Any failure, including failing to get a connection, is reported as -1 after the
            // rollback attempt.
            ret = -1;
        } finally {
            CloseDao();
        }
        return ret;
    }
}
