/*
 * Eagerly created singleton that serves activity log queries and inserts on top of ActivityLogDAO.
 * Paging first asks the DAO for the filtered row count, then clamps the requested window to it
 * before fetching rows. Each call creates its own DAO. The insert methods close it on both success
 * and failure paths.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.data.log.ActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.log.LogFilter;
import com.ca.arcserve.linuximaging.webservice.data.log.LogPagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.log.LogPagingResult;

import java.util.List;

import org.apache.log4j.Logger;

public class ActivityLogService extends BaseService {
    private static Logger log = Logger.getLogger(ActivityLogService.class);
    
    private static ActivityLogService service = new ActivityLogService();
    
    public static ActivityLogService getInstance() {
        return service;
    }
    
    /**
     * Returns null for a null config, a failed count or data query, zero matching rows, or a start
     * index at or past the end.
     */
    public LogPagingResult getLogList(LogPagingConfig config, LogFilter filter) {
        if (null == config) {
            return null;
        }

        ActivityLogDAO aActivityLog = new ActivityLogDAO();
        long totalCount = 0;
        long pageCount = config.getCount();
        long startIndex = config.getStartIndex();

        try {
            totalCount = aActivityLog.getActivityLogDataSize(filter);
        } catch (Throwable e) {
            log.error("------ getActivityLogDataSize failed." + e.getMessage());
            return null;
        }
        
        // A count of -1 skips all range checks, and the requested start and count go to the DAO as
        // given.
        if (totalCount != -1) {
            // If the totalCount is 0 or StartIndex is greater than the totalCount, then return null
            if (0 == totalCount || startIndex >= totalCount) {
                return null;
            }
            
            // If startIndex + pageCount > totalCount, then pageCount = totalCount - startIndex
            if (startIndex + pageCount > totalCount) {
                // For example, with 25 rows, startIndex 20 and count 10, the page is cut to 5
                // rows.
                pageCount = totalCount - startIndex;
            }
        }
        
        List<ActivityLog> logs = null;

        try {
            logs = aActivityLog.getActivityLogData(filter, (int) startIndex, (int) pageCount);
        } catch (Throwable e) {
            log.error("------ getActivityLogData failed." + e.getMessage());
            return null;
        }

        // The start index and total count are narrowed to int for the result object.
        LogPagingResult retval = new LogPagingResult();
        retval.setStartIndex((int) startIndex);
        retval.setTotalCount((int) totalCount);
        retval.setData(logs);

        return retval;
    }
    
    /**
     * Returns the DAO's insert result, 0 for a null log, or -1 on any failure.
     */
    public int InsertActivityLog(ActivityLog actLog) {
        if (null == actLog) {
            return 0;
        }
        
        ActivityLogDAO aActivityLog = new ActivityLogDAO();
        try {
            int ret = aActivityLog.insertData(actLog.getServerName(),
                    actLog.getTargetName(), actLog.getJobName(),
                    actLog.getJobUUID(), actLog.getJobID(), actLog.getType(),
                    actLog.getTime(), actLog.getMessage(), actLog.getErrorCode());
            
            aActivityLog.CloseDao();
            
            return ret;
        } catch (Throwable e) {
            aActivityLog.CloseDao();
            log.error("------ insertData failed." + e.getMessage());
            return -1;
        }
    }
    
    /**
     * Returns the sum of the per-row insert results, or 0 for a null or empty list.
     */
    public int InsertActivityLog(List<ActivityLog> actLogs) {
        if (null == actLogs || 0 == actLogs.size()) {
            return 0;
        }
        
        ActivityLogDAO aActivityLog = new ActivityLogDAO();
        try {
            int ret = 0;
            
            for(ActivityLog actLog : actLogs) {
                // Rows are inserted one by one through the same DAO instance.
                ret += aActivityLog.insertData(actLog.getServerName(),
                    actLog.getTargetName(), actLog.getJobName(),
                    actLog.getJobUUID(), actLog.getJobID(), actLog.getType(),
                    actLog.getTime(), actLog.getMessage(), actLog.getErrorCode());
            }
            
            aActivityLog.CloseDao();
            
            return ret;
        } catch (Throwable e) {
            aActivityLog.CloseDao();
            log.error("------ insertData failed." + e.getMessage());
            // If any row fails, the running total is discarded and -1 is returned, even when
            // earlier rows were already passed to the DAO.
            return -1;
        }
    }
}
