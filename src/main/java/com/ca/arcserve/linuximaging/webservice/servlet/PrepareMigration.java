/*
 * Starts migration preparation for the job given by jobuuid and reports a failure as two text
 * lines: EC with an error key and MSG with a message. A successful call writes an empty body.
 * Service error codes map to specific keys, and transport and other failures fall back to
 * ERROR_MIGRATION.
 */
package com.ca.arcserve.linuximaging.webservice.servlet;

import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.service.RestoreService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

public class PrepareMigration extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(PrepareMigration.class);

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        String uuid = request.getParameter("jobuuid");
        // EC stays null only on success, which suppresses the response body below.
        String EC = null;
        String MSG = null;
        try {
            RestoreService.getInstance().prepareMigration(uuid);
        } catch (ServiceException e) {
            logger.error("Failed to prepare migration.", e);
            String errorCode = e.getErrorCode();
            MSG = e.getMessage();
            // Service error codes with no match get the generic ERROR_MIGRATION key; MSG always
            // carries the exception's message.
            if (FlashServiceErrorCode.RESTORE_MIGRATION_CAN_NOT_CONNECT_REMOTE_SERVER.equals(errorCode)) {
                EC = "ERROR_MIGRATION_CAN_NOT_CONNECT_REMOTE_SERVER";
            } else if (FlashServiceErrorCode.RESTORE_MIGRATION_INVALID_CREDENTIAL_REMOTE_SERVER.equals(errorCode)) {
                EC = "ERROR_MIGRATION_INVALID_CREDENTIAL_REMOTE_SERVER";
            } else if (FlashServiceErrorCode.RESTORE_MIGRATION_SOURCE_JOB_NOT_EXIST.equals(errorCode)) {
                EC = "ERROR_MIGRATION_SOURCE_JOB_NOT_EXIST";
            } else if (FlashServiceErrorCode.RESTORE_VM_INVALID_HYPERVISOR.equals(errorCode)) {
                EC = "ERROR_MIGRATION_INVALID_HYPERVISOR";
            } else if (FlashServiceErrorCode.VM_REBOOT_FAILED.equals(errorCode)) {
                EC = "ERROR_MIGRATION_REBOOT_FAILED";
            } else if (FlashServiceErrorCode.RESTORE_MIGRATION_VM_NOT_EXIST.equals(errorCode)) {
                EC = "ERROR_MIGRATION_VM_NOT_EXIST";
            } else {
                EC = "ERROR_MIGRATION";
            }
            
        } catch (SOAPFaultException e) {
            // SOAPFaultException is a subclass of WebServiceException, so it must be caught first
            // or the code would not compile; MSG takes the SOAP fault string.
            logger.error("Failed to prepare migration SOAPFaultException.", e);
            MSG = e.getFault().getFaultString();
            EC = "ERROR_MIGRATION";
        } catch (WebServiceException e) {
            logger.error("Failed to prepare migration WebServiceException.", e);
            EC = "ERROR_MIGRATION";
            // Only a timeout cause gets a message, taken from the common request timeout error;
            // other web service failures send an empty MSG.
            if (e.getCause() != null && (e.getCause() instanceof SocketTimeoutException)) {
                logger.error("Failed to prepare migration SocketTimeoutException.");
                MSG = new ServiceException(FlashServiceErrorCode.Common_ServiceRequestTimeout).getMessage();
            }
        } catch (Exception e) {
            logger.error("Failed to prepare migration.", e);
            EC = "ERROR_MIGRATION";
        }
        
        if(EC != null){
            // Example body: "EC=ERROR_MIGRATION" then "MSG=" with nothing after it when no message
            // was captured.
            response.getWriter().print("EC=" + EC + "\nMSG=" + (MSG == null ? "" : MSG));
        }
        
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
    }

}
