/*
 * Receives a finished job's status report, builds a JobStatus from the request and hands it to the
 * backup or restore service according to the job type. Every report then clears the job's cache
 * entry and wakes the job history sync thread before the integer result is written back. POST
 * requests write nothing.
 */
package com.ca.arcserve.linuximaging.webservice.servlet;

import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.service.BackupService;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;
import com.ca.arcserve.linuximaging.webservice.service.RestoreService;
import com.ca.arcserve.linuximaging.webservice.service.SynchronizeService;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ReceiveJobStatus extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger( ReceiveJobStatus.class );

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        String uuid = request.getParameter( "jobUUID" );
        String location = request.getParameter( "sessionLocation" );
        String nodename = request.getParameter( "targetName" );
        String status = request.getParameter( "jobStatus" );
        String jobId = request.getParameter( "jobID" );
        String jobType = request.getParameter( "jobType" );
        logger.info( "ReceiveJobStatus uuid: " + uuid );
        // Converts forward slashes to backslashes, e.g. "/a/b" becomes "\a\b"; the replacement
        // "\\\\" stands for one literal backslash. sessionLocation must be present, or this line
        // throws before any service is called.
        location = location.replaceAll( "/", "\\\\" );
        JobStatus jobStatus = new JobStatus();
        jobStatus.setUuid( uuid );
        jobStatus.setBackupLocation( location );
        // jobID, jobType and jobStatus must be numeric, or valueOf throws NumberFormatException.
        jobStatus.setJobID( Long.valueOf( jobId ) );
        jobStatus.setJobType( Integer.valueOf( jobType ) );
        jobStatus.setTargetServer( nodename );
        jobStatus.setStatus( Integer.valueOf( status ) );

        int ret = 0;
        // Backup jobs run assured recovery before the finish handling, and only this branch sets
        // the returned value; other jobs return 0.
        if ( ServiceUtils.isBackupJob( jobStatus.getJobType() ) ) {
        	BackupService.getInstance().runAssureRecoveryJob( jobStatus );
            ret = BackupService.getInstance().handleBackupJobFinish( jobStatus );
        } else {
            // Non-backup jobs of type 28 also run assured recovery before the restore finish
            // handling; other types go straight to it.
            if ( 28 == jobStatus.getJobType() ) {
                RestoreService.getInstance().runAssuredRecoveryJob( jobStatus );
            }
            RestoreService.getInstance().handleRestoreJobFinish( jobStatus );
        }
        // Runs for both branches, after the finish handling.
        CommonService.getInstance().removeJobCache( uuid );
        SynchronizeService.getInstance().notifyJobHistorySyncThread();
        response.getWriter().println( ret );
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
    }

}
