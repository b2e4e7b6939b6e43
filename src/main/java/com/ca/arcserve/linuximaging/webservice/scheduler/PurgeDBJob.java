/*
 * Quartz job that clears out old data on each run. It reads the server config once, purges job
 * history and activity log rows older than a configurable number of days (default 90), then
 * deletes per-job log files up to a cutoff set by a second setting (default 30). Both steps get a
 * midnight-aligned cutoff from getBeforeDate and ask JobHistoryDAO for the highest job id at that
 * cutoff. A result of 0 means there is nothing to do. Each step catches its own failures, so the
 * file cleanup still runs when the DB purge fails.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobHistoryDAO;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PurgeDBJob implements Job {
    private static final int DEFAULT_KEEY_DAY = 90;
    
    private static final int D2D_LOG_KEEY_DAY = 30;
    
    public static final Logger log = Logger.getLogger(PurgeDBJob.class);
    
    private JobHistoryDAO jobHistoryDAO = new JobHistoryDAO();
    
    private ActivityLogDAO activityLogDAO = new ActivityLogDAO();
    
    /**
     * Day-only pattern used for two things: dropping the time of day in getBeforeDate, and
     * printing the cutoff in the success message.
     */
    private SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
    
    /**
     * The DB purge and the log-file purge run in sequence with the same reference time and config
     * snapshot, but each works out its own cutoff.
     */
    public void execute(JobExecutionContext arg0) throws JobExecutionException {
        Date current = new Date();
        
        Map<String, String> config = ServiceUtils.getServerConfig();
        
        purgeDB(current, config);
        
        purgeD2DLog(current, config);
    }
    
    private void purgeDB(Date current, Map<String, String> config) {
        // The keep-day count is negated so getBeforeDate moves backwards, e.g. 90 gives midnight
        // 90 days before today.
        Date before = getBeforeDate(current, -getDBKeeyDay(config));
        
        try {
            // The cutoff is passed in epoch seconds, hence the division of the millisecond time by
            // 1000.
            long maxJobID = jobHistoryDAO.getMaxJobIdByDate(before.getTime() / 1000);
            
            if (maxJobID == 0) {
                log.info("No need to purge db");
            } else {
                // Activity log rows are removed before the job history rows they belong to, by the
                // same max job id. Job-0 rows are then matched by date instead of by job id.
                long deleteActivityLogResult = activityLogDAO.deleteActivityLogByMaxJobID(maxJobID);
                log.info("deleteActivityLogResult count:" + deleteActivityLogResult);
                
                long deleteActivityLogForJob0 = activityLogDAO.deleteActivityLogByDateForJob0(before.getTime() / 1000);
                log.info("deleteActivityLogForJob0 count:" + deleteActivityLogForJob0);
                
                long deleteJobHistory = jobHistoryDAO.deleteJobHistoryByMaxJobID(maxJobID);
                log.info("deleteJobHistory count:" + deleteJobHistory);
                
                // A success entry of type 1 is written, with the cutoff date formatted as
                // MM/dd/yyyy.
                addActivilog(1L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("purgeDBSucceeed", format.format(before)), "");
            }   
        } catch (ParseException e1) {
            // A ParseException from the block is only logged, and no failure entry is written to
            // the activity log.
            log.error("Error to parse before date", e1);
        } catch (Throwable e) {
            // Any other failure records a type 2 activity entry before logging, so the purge error
            // is visible in the activity log.
            addActivilog(2L, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource("purgeDBFailed"), "");
            log.error("Failed to purge DB", e);
        }
        
    }
    
    private void purgeD2DLog(Date current, Map<String, String> config) {
        // Same cutoff logic as purgeDB but with the shorter log retention, e.g. 30 days by
        // default.
        Date before = getBeforeDate(current, -getLogKeeyDay(config));
        
        try {
            long maxJobID = jobHistoryDAO.getMaxJobIdByDate(before.getTime() / 1000);
            
            if (maxJobID == 0) {
                log.info("No need to delete d2d log");
            } else {
                log.info("Begin to delete d2d log max job id is " + maxJobID);
                
                // Resolves to <home>/logs/logs/ with a trailing separator, so file names can be
                // appended directly.
                String d2dLogFolder = 
                        ServiceContext.getInstance().getHomePath() + File.separator + "logs" + File.separator + "logs" + File.separator;
                
                File file = null;
                String fileName;
                // Delete the logs of jobs 1 .. maxJobID
                for (int i = 0; i < maxJobID; i++) {
                    // With maxJobID 3, the loop visits d2d-job-1.log, d2d-job-2.log and
                    // d2d-job-3.log.
                    fileName = d2dLogFolder + "d2d-job-" + (i + 1) + ".log";
                    file = new File(fileName);
                    
                    // Missing files are skipped silently. A failed delete is logged and the loop
                    // moves on to the next id.
                    if (file.exists()) {
                        if (!file.delete()) {
                            log.error("Failed to delete d2d log" + fileName);
                        }
                    } 
                } 
                
                log.info("Finish delete d2d log max job id is " + maxJobID);
            }   
        } catch (ParseException e1) {
            log.error("Error to parse before date", e1);
        } catch (Throwable e) {
            log.error("Failed to delete d2d log", e);
        }
        
    }
    
    /**
     * Formatting and re-parsing through the day-only pattern truncates the time to midnight before
     * adding day. If parsing fails, the calendar keeps the current time and only the offset is
     * applied.
     */
    private Date getBeforeDate(Date current, int day) {
        Calendar cal = Calendar.getInstance(); 
        try {
            cal.setTime(format.parse(format.format(current)));
        } catch (ParseException e1) {
            log.error("Error to parse date", e1);
        }
        cal.add(Calendar.DATE, day);

        return cal.getTime();
    }
    
    /**
     * Returns the DB retention in days. A missing or empty setting gives 90. A non-numeric value
     * such as "abc" is logged and also falls back to 90.
     */
    private int getDBKeeyDay(Map<String, String> config) {
        String data = config.get("job_history_activity_log_keep_day");
        int keeyDay = DEFAULT_KEEY_DAY;
        
        if (data == null || data.equals("")) {
            return keeyDay;
        }
        
        try {
            keeyDay = Integer.parseInt(data);
        } catch (Exception e) {
            log.error("Error occur parse in from " + "getDBKeeyDay", e);
        }
        
        return keeyDay;
    }
    
    /**
     * Same rules as getDBKeeyDay for the d2d_log_keep_day setting, with a fallback of 30.
     */
    private int getLogKeeyDay(Map<String, String> config) {
        String data = config.get("d2d_log_keep_day");
        int keeyDay = D2D_LOG_KEEY_DAY;
        
        if (data == null || data.equals("")) {
            return keeyDay;
        }
        
        try {
            keeyDay = Integer.parseInt(data);
        } catch (Exception e) {
            log.error("Error occur parse in from " + "getLogKeeyDay", e);
        }
        
        return keeyDay;
    }
    
    /**
     * Writes a server-maintenance activity entry under the local machine name with job id 0. Any
     * failure is logged without the exception and swallowed, so the purge outcome is not affected.
     */
    private void addActivilog(long longType, long longTime, String strMessage, String strErrorCode) {
        try
        {
            activityLogDAO.insertData(ServiceContext.getInstance().getLocalMachineName(),
                            "",
                            WebServiceMessages.getResource("serverMaintenanceJobName"),
                            "",
                            0,
                            longType,
                            longTime,
                            strMessage,
                            strErrorCode);
        }
        catch (Throwable e1)
        {
            log.error("Failed to write log to DB"); 
        }
    }
}
