/*
 * Answers a license check for one machine. It reads the machine's name, type and socket count from
 * the request and records the type for that target. It then asks either the local license service
 * or the central server for a verdict. The verdict's result text becomes the response body, and
 * its status is also stored in the shared service context, except when a parameter is missing or
 * not numeric. Any failure leaves an ERROR result for the Full_Install component.
 */
package com.ca.arcserve.linuximaging.webservice.servlet;

import com.ca.arcserve.linuximaging.webservice.DAO.TargetMachineDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.LicenseStatusInfo;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicensedMachine;
import com.ca.arcserve.linuximaging.webservice.service.D2DServerService;
import com.ca.arcserve.linuximaging.webservice.service.LicenseServerService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class CheckLicenseServlet
 */
public class CheckLicenseServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(CheckLicenseServlet.class);

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        logger.debug("check license servlet start.");
        // Default answer, sent whenever a parameter is missing or cannot be parsed, or the check
        // throws before a result is assigned.
        LicenseResult result = new LicenseResult(LicenseResult.LicenseComponent.Full_Install,
                LicenseResult.LicenseStatus.ERROR);

        String machineName = request.getParameter("machineName");
        String machineType = request.getParameter("machineType");
        String socketNumber = request.getParameter("socketNumber");
        String machineUUID = request.getParameter("machineUUID");
        String dsUUID = request.getParameter("datastoreUUID");

        logger.debug("machineName: " + machineName);
        logger.debug("machineType: " + machineType);
        logger.debug("socketNumber: " + socketNumber);
        logger.debug("machineUUID: " + machineUUID);
        logger.debug("datastoreUUID: " + dsUUID);

        // machineUUID and datastoreUUID are optional; the other three must be present.
        if (machineName != null && machineType != null && socketNumber != null) {

            int type = 0;
            int socket = 0;

            // A non-numeric type or socket count answers ERROR at once, without touching the
            // stored type or the service context status.
            try {
                type = Integer.parseInt(machineType);
                socket = Integer.parseInt(socketNumber);
            } catch (Exception e) {
                logger.error(e);
                PrintWriter writer = response.getWriter();
                writer.println(result.getResult());
                return;
            }

            try {

                TargetMachineDAO tDao = new TargetMachineDAO();
                // Stores the type offset by one, so type 0 is saved as 1.
                tDao.updateTargetMachineType(machineName, type+1);
                
                
                D2DServer localServer = D2DServerService.getInstance().getLocalD2DServer();

                LicensedMachine node = new LicensedMachine();
                node.setHostname(machineName);
                node.setD2dserver(localServer.getServerName());
                node.setMachineType(type);
                node.setSocketNumber(socket);
                node.setHostuuid(machineUUID);
                if (dsUUID != null) {
                    node.setDatastoreuuid(dsUUID);
                }

                // Only the low byte of the type is tested: type 0 or 256 with a socket count of 0
                // counts as one socket, while type 1 keeps 0.
                if ((node.getMachineType() & 0xff) == 0 && node.getSocketNumber() == 0) {
                    node.setSocketNumber(1);
                }

                // A central server decides locally; any other server forwards the node to its
                // central server.
                if (ServiceUtils.isCentralServer(localServer)) {
                    result = LicenseServerService.getInstance().checkCentralLicense(node);
                    logger.debug("check license from local return: " + result);
                } else {
                    result = ServiceUtils.checkLicenseFromCentralServer(localServer, node);
                    logger.debug("check license from " + localServer.getManagedServerName()
                            + " return: " + result);
                }
            } catch (Exception e) {
                // The exception is only logged, and the current result is still recorded and
                // written below.
                logger.error("return: " + result, e);
            }

            // Runs whether the check succeeded or failed.
            ServiceContext.getInstance().setLicenseStatus(
                    new LicenseStatusInfo(result.getStatus().getValue()));

            PrintWriter writer = response.getWriter();
            writer.println(result.getResult());

        } else {
            logger.error("parameter invalid.");
            response.getWriter().println(result.getResult());
        }
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST is handled exactly like GET.
        doGet(request, response);
    }

}
