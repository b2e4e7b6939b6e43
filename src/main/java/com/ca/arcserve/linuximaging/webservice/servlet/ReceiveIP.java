/*
 * Accepts an IP address reported for a job and has the restore service save it to a file under the
 * job's uuid. The service's integer return code is written as the response body. The jobid
 * parameter is only logged. POST requests are accepted but write nothing.
 */
package com.ca.arcserve.linuximaging.webservice.servlet;

import com.ca.arcserve.linuximaging.webservice.service.RestoreService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ReceiveIP extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger( ReceiveIP.class );

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        String uuid = request.getParameter( "uuid" );
        String ip = request.getParameter( "ip" );
        String jobid = request.getParameter( "jobid" );
        logger.info( "Write ip file for job id:" + jobid + " jobuuid:" + uuid + " ip:" + ip );
        // Parameters are passed as read, so a missing one arrives as null.
        int ret = RestoreService.getInstance().saveIPToFile( uuid, ip );
        response.getWriter().println( ret );
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
    }

}
