/*
 * Runs virtual-machine operations over HTTP GET or POST, chosen by the op and type parameters and
 * answered as plain text. For type restore, which is also used when type is absent, the restore
 * configuration is loaded by jobuuid, possibly replaced by a cached copy, and decrypted. It is
 * then handed to CloudService or VirtualMachineService depending on the target server type.
 * Replies are key=value lines, EC= error codes or bare integers. For type backup, an ESX server
 * description is built from request parameters and used for snapshot, change-tracking and bitmap
 * calls. An op or type that matches no branch writes an empty body.
 */
package com.ca.arcserve.linuximaging.webservice.servlet;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.hypervisor.data.NetworkInfo;
import com.ca.arcserve.hypervisor.data.SnapshotDiskInfo;
import com.ca.arcserve.hypervisor.data.SnapshotDiskSectorInfo;
import com.ca.arcserve.hypervisor.exception.HypervisorException;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServer;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServerType;
import com.ca.arcserve.linuximaging.webservice.service.CloudService;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;
import com.ca.arcserve.linuximaging.webservice.service.EncryptionService;
import com.ca.arcserve.linuximaging.webservice.service.RestoreService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;
import com.ca.arcserve.linuximaging.webservice.service.VirtualMachineService;
import com.ca.arcserve.linuximaging.webservice.service.internal.TakeSnapshotResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class VirtualMachineOperator extends HttpServlet {

    private static final long serialVersionUID = -639266926805657219L;
    private static final Logger logger = Logger.getLogger(VirtualMachineOperator.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String op = request.getParameter("op");
        String type = request.getParameter("type");
        String jobuuid = request.getParameter("jobuuid");
        // A missing type becomes restore, so the emptiness check below can only reject type when
        // it is an empty string.
        if (type == null) {
            type = "restore";
        }

        // A missing or empty op, or an empty type, gets a plain message and keeps the default
        // response status; comparisons on type and op below are exact and case-sensitive.
        if (StringUtil.isEmptyOrNull(op) || StringUtil.isEmptyOrNull(type)) {
            response.getWriter().println("Invaild parameter.");
            return;
        }

        if (type.equals("restore")) {
            // for VM restore
            RestoreConfiguration config =
                    ConfigurationService.getInstance().getRestoreJobScriptByUUID(jobuuid);
            // An unknown jobuuid yields no configuration and ends the request here, before any
            // service call.
            if (config == null) {
                response.getWriter().println("Invaild parameter jobuuid.");
                return;
            }

            try {
                // For job type 28 whose delete sign is 2, or which carries an ad-hoc job script, a
                // cached copy of the job from CommonService replaces the stored configuration when
                // the cache holds one; otherwise the stored configuration stays.
                if (config.getJobType() == 28
                        && (config.getDeleteSign() == 2 || config.getAdHocArJobScript() != null)) {
                    RestoreConfiguration restore =
                            (RestoreConfiguration) CommonService.getInstance().getArJobFromCache(jobuuid);
                    if (restore != null) {
                        config = restore;
                    }
                }

                // Decryption runs on whichever configuration was chosen above. If it throws
                // ServiceException, the error is only logged, and the request continues with the
                // configuration as it was before this call.
                config = EncryptionService.getInstance().decryptRestoreConfiguration(config);
            } catch (ServiceException e) {
                logger.error("Failed to decrypt restore configuration", e);
            }

            // The flag is set only when isforhbbu is exactly "1"; any other value or absence
            // leaves it false. It reaches the non-cloud prepare and cleanup calls.
            boolean isForHBBU = false;
            if (request.getParameter("isforhbbu") != null
                    && request.getParameter("isforhbbu").equals("1")) {
                isForHBBU = true;
            }

            // Read once here and passed only to the non-cloud prepare call.
            boolean isNeedGenerateJobHistory = config.isNeedGenerateJobHistory();
            if (op.equals("creategw")) {
                logger.info("start to create gw for job: " + config.getJobName());
                /* networkname as output parase */
                NetworkInfo network = new NetworkInfo();
                int ret = VirtualMachineService.getInstance().createGW(config, network);
                StringBuffer output = new StringBuffer();
                // Results 1 to 5 map to fixed EC= codes, for example 3 gives
                // EC=ERROR_CONFIG_NETWORK_GATEWAY. Every other value, 0 included, reaches the
                // default branch and reports IP= with the network name.
                switch (ret) {
                    case 1:
                        output.append("EC=").append("ERROR_CREATE_GW");
                        break;
                    case 2:
                        output.append("EC=").append("ERROR_GET_IP");
                        break;
                    case 3:
                        output.append("EC=").append("ERROR_CONFIG_NETWORK_GATEWAY");
                        break;
                    case 4:
                        output.append("EC=").append("ERROR_CONFIG_TUNNEL");
                        break;
                    case 5:
                        output.append("EC=").append("ERROR_IP_CONFILICT");
                        break;
                    default: {
                        output.append("IP=" + network.getNetworkName());
                        break;
                    }
                }

                // Any nonzero result triggers releaseGW to remove what createGW set up. The
                // release outcome is only logged and does not change the text already built.
                if (ret != 0) {
                    logger.info("Failed to create gw try to delete.");
                    // cleanup
                    ret = VirtualMachineService.getInstance().releaseGW(config);
                    if (ret != 0) {
                        logger.error("Failed to delete gw.");
                    }
                }

                response.getWriter().println(output.toString());
            } else if (op.equals("prepare")) {
                logger.info("start to prepare vm for job: " + config.getJobName());
                String jobid = request.getParameter("jobid");
                // rerun defaults to 0 when absent; a non-numeric value throws
                // NumberFormatException from Integer.valueOf before the try block below.
                int isRerun =
                        request.getParameter("rerun") == null ? 0 : Integer.valueOf(request
                                .getParameter("rerun"));
                StringBuffer output = new StringBuffer();

                try {
                    String instanceUUID = null;
                    // The target server type picks the path: AWS and AWS_CHINA go to CloudService,
                    // and every other type goes to VirtualMachineService, which also receives the
                    // datastore and disk parameters from the request. Cleanup, finalize and
                    // changesettings branch the same way.
                    VirtualizationServerType serverType =
                            VirtualizationServerType.parse(config.getVmRestoreTarget()
                                    .getServerInfo().getServerType());
                    if (VirtualizationServerType.AWS == serverType
                            || VirtualizationServerType.AWS_CHINA == serverType) {
                        instanceUUID =
                                CloudService.getInstance().prepareVirtualMachine(config, isRerun,
                                        jobid);
                    } else {
                        String diskPath = request.getParameter("diskspath");
                        String diskInfo = request.getParameter("disksinfo");
                        String diskDatastore = request.getParameter("dsname");
                        String diskDatastoreUUID = request.getParameter("dsuuid");
                        instanceUUID =
                                VirtualMachineService.getInstance().prepareVirtualMachine(config, jobuuid, jobid, isForHBBU, diskDatastore, diskDatastoreUUID, diskPath, diskInfo, isNeedGenerateJobHistory, isRerun);
                    }
                    // A non-null instance UUID is written into the VM settings, and the whole
                    // configuration is saved through RestoreService before vmuuid= is reported;
                    // null is reported as ERROR_CREATE_VM.
                    if( instanceUUID != null ){
                        config.getVmRestoreTarget().getVmSetting().setVmUUID(instanceUUID);
                        RestoreService.getInstance().updateRestoreConfiguration(config);
                        output.append("vmuuid=").append(instanceUUID);
                    }else{
                        output.append("EC=").append("ERROR_CREATE_VM");
                    }
                } catch (HypervisorException e) {
                    
                    logger.error("Failed to prepare vm", e);
                    output.append("EC=").append(e.getErrorCode());
                    if(e.getHypervisorErrorMessage() != null && !e.getHypervisorErrorMessage().isEmpty()){
                        output.append("\nMSG=").append(e.getHypervisorErrorMessage().replaceAll("\n", " "));
                    }
                } catch (ServiceException e) {
                    logger.error("Faield to parepare vm", e);
                    output.append("EC=").append("ERROR_CREATE_VM");
                    output.append("\n");
                    output.append("MSG=").append(e.getMessage());
                } catch (Exception e) {
                    logger.error("prepare virtual machine", e);
                    output.append("EC=").append("ERROR_CREATE_VM");
                }

                logger.info("finish to prepare vm for job: " + config.getJobName() + " output: " + output.toString());
                response.getWriter().println(output.toString());
            } else if (op.equals("cleanup")) {
                logger.info("start to cleanup vm for job: " + config.getJobName());
                // The instance UUID for cleanup comes from the request parameter, not from the
                // stored VM settings.
                String instanceUUID = request.getParameter("vmuuid");
                // ret is printed as the service returned it; only HypervisorException is caught,
                // and it is turned into -1.
                int ret = 0;
                try {
                    VirtualizationServerType serverType =
                            VirtualizationServerType.parse(config.getVmRestoreTarget()
                                    .getServerInfo().getServerType());
                    if (VirtualizationServerType.AWS == serverType
                            || VirtualizationServerType.AWS_CHINA == serverType) {
                        ret =
                                CloudService.getInstance().cleanupVirtualMachine(config,
                                        instanceUUID);
                    } else {
                        ret = VirtualMachineService.getInstance().cleanupVirtualMachine(config, instanceUUID, isForHBBU);
                    }
                } catch (HypervisorException e) {
                    logger.error("Failed to cleanup vm", e);
                    ret = -1;
                }

                logger.info("finish to cleanup vm for job: " + config.getJobName() + " ret: " + ret);
                response.getWriter().println(ret);
            } else if (op.equals("finalize")) {
                logger.info("start to finalize vm for job: " + config.getJobName());
                // The cached job entry is removed at the start of finalize, whatever the outcome
                // of the finalize call below.
                CommonService.getInstance().removeArJobCache(config.getUuid());
                String instanceUUID = request.getParameter("vmuuid");
                // result is required: a missing or non-numeric value throws NumberFormatException
                // from Integer.valueOf before any VM work. deletevm defaults to 1 when absent.
                int jobresult = Integer.valueOf(request.getParameter("result"));
                int deleteVM =
                    request.getParameter("deletevm") == null ? 1 : Integer.valueOf(request
                            .getParameter("deletevm"));
                // The service return is printed unchanged; a HypervisorException becomes -1.
                int ret = 0;
                try {
                    VirtualizationServerType serverType =
                            VirtualizationServerType.parse(config.getVmRestoreTarget()
                                    .getServerInfo().getServerType());
                    if (VirtualizationServerType.AWS == serverType
                            || VirtualizationServerType.AWS_CHINA == serverType) {

                        ret =
                                CloudService.getInstance().finalizeVM(config, instanceUUID,
                                        jobresult, deleteVM);
                    } else {
                        ret =
                                VirtualMachineService.getInstance().finalizeVM(config,
                                        instanceUUID, jobuuid,jobresult,
                                        deleteVM);
                    }
                } catch (HypervisorException e) {
                    logger.error("Failed to finalize vm", e);
                    ret = -1;
                }
                logger.info("finish to finalize vm for job: " + config.getJobName() + " ret: " + ret);
                response.getWriter().println(ret);
            } else if (op.equals("createds")) {
                // Only the target server info is taken from the configuration; the datastore name
                // and mount point come from the request.
                String dsName = request.getParameter("dsname");
                String mountPoint = request.getParameter("mountpoint");
                StringBuffer output = new StringBuffer();

                try {
                    String dsUUID =
                            VirtualMachineService.getInstance().createNFSDatastore(
                                    config.getVmRestoreTarget().getServerInfo(), dsName,
                                    mountPoint);
                    logger.info("datastore uuid: " + dsUUID);
                    // A null UUID is reported as ERROR_CREATE_DATASTORE. A hypervisor failure is
                    // reported with its own code and a flattened MSG line, as in prepare.
                    if (dsUUID == null) {
                        output.append("EC=ERROR_CREATE_DATASTORE");
                    } else {
                        output.append("dsuuid=" + dsUUID);
                    }

                } catch (HypervisorException e) {
                    logger.error("Failed to create datastore", e);
                    output.append("EC=").append(e.getErrorCode());
                    if(e.getHypervisorErrorMessage() != null && !e.getHypervisorErrorMessage().isEmpty()){
                        output.append("\nMSG=").append(e.getHypervisorErrorMessage().replaceAll("\n", " "));
                    }
                }

                response.getWriter().println(output.toString());
            } else if (op.equals("removeds")) {
                String dsUuid = request.getParameter("dsuuid");
                // Prints the service's integer result, or -1 on HypervisorException.
                int ret = 0;
                try {
                    ret =
                            VirtualMachineService.getInstance().removeNFSDatastore(
                                    config.getVmRestoreTarget().getServerInfo(), dsUuid);
                } catch (HypervisorException e) {
                    logger.error("Failed to remove datastore", e);
                    ret = -1;
                }
                response.getWriter().println(ret);
            } else if (op.equals("changesettings")) {
                logger.info("start to change settings for job: " + config.getJobName());
                String instanceUUID = request.getParameter("vmuuid");
                // changetype is passed only on the cloud path; changeSettings for other server
                // types works from the configuration and instance UUID alone.
                String changetype = request.getParameter("changetype");
                int ret = 0;
                try {
                    VirtualizationServerType serverType =
                            VirtualizationServerType.parse(config.getVmRestoreTarget()
                                    .getServerInfo().getServerType());
                    if (VirtualizationServerType.AWS == serverType
                            || VirtualizationServerType.AWS_CHINA == serverType) {
                        ret =
                                CloudService.getInstance().changeVirtualMachineSettings(config,
                                        instanceUUID, changetype);
                    } else {
                        ret =
                                VirtualMachineService.getInstance().changeSettings(config,
                                        instanceUUID);
                    }

                } catch (HypervisorException e) {
                    logger.error("Failed to change settings for vm", e);
                    ret = -1;
                }
                logger.info("finish to change settings for job: " + config.getJobName() + " ret: " + ret);
                response.getWriter().println(ret);
            }
        } else if (type.equals("backup")) {
            // for VM bit map backup
            String servername = request.getParameter("server");
            String username = request.getParameter("username");
            String password = request.getParameter("password");

            // Every backup op uses an ESX-type server on port 443 with protocol value 1. The name
            // and credentials come from this request, and vmuuid selects the VM.
            VirtualizationServer server = new VirtualizationServer();
            server.setServerName(servername);
            server.setServerType(VirtualizationServerType.ESX.getValue());
            server.setUserName(username);
            server.setPassword(password);
            server.setPort(443);
            server.setProtocol(1);
            
            String vmuuid = request.getParameter("vmuuid");
            if( op.equals("takesnapshot") ){               
                String snapShotName = request.getParameter("snapshotname");

                // result stays null when the service throws and is then printed as -1.
                TakeSnapshotResult result = null;
                try {
                    result = VirtualMachineService.getInstance().takeSnapShot(server, vmuuid, snapShotName);
                } catch (HypervisorException e) {
                    logger.error("Failed to take snapshot", e);
                }

                StringBuffer sb = new StringBuffer();
                if (result == null) {
                    sb.append("-1");
                } else {
                    // The reply starts with snapshotid= and adds one &-separated group per disk,
                    // for example
                    // snapshotid=S&diskurl=A,changeid=C1,devicekey=2000&diskurl=B,changeid=C2,devicekey=2001
                    // for two disks.
                    sb.append("snapshotid=").append(result.getSnapshotId());
                    for (SnapshotDiskInfo disk : result.getDiskInfo()) {
                        sb.append("&")
                                .append("diskurl=").append(disk.getDiskURL())
                                .append(",")
                                .append("changeid=").append(disk.getChangeID())
                                .append(",")
                                .append("devicekey=").append(disk.getDeviceKey());
                    }
                }

                response.getWriter().println(sb.toString());
            } else if( op.equals("removesnapshot") ){
                String snapShotId = request.getParameter("snapshotid");

                boolean result = false;
                try {
                    result = VirtualMachineService.getInstance().removeSnapShot(server, vmuuid, snapShotId);
                } catch (HypervisorException e) {
                    logger.error("Failed to remove snapshot", e);
                }

                // Prints 0 only when removal returned true; -1 when it returned false or threw.
                response.getWriter().println((result == true)? 0 : -1);
            } else if (op.equals("generatebitmap")) {
                String snapShotId = request.getParameter("snapshotid");
                String diskChangeId = request.getParameter("changeid");
                String diskDeviceKey = request.getParameter("devicekey");
                String filePath = request.getParameter("filepath");
                String chunkSize = request.getParameter("chunksize");
                String sectorSize = request.getParameter("sectorsize");

                SnapshotDiskSectorInfo result = null;
                try {
                    // devicekey, chunksize and sectorsize are parsed with Integer.valueOf. A
                    // missing or non-numeric value throws NumberFormatException, which this catch
                    // does not handle.
                    result = VirtualMachineService.getInstance().generateBitmapForDisk(
                                server, vmuuid, snapShotId, diskChangeId, 
                                Integer.valueOf(diskDeviceKey), filePath,
                                Integer.valueOf(chunkSize), Integer.valueOf(sectorSize));
                } catch (HypervisorException e) {
                    logger.error("Failed to generateBitmapForDisk", e);
                }
                
                StringBuffer sb = new StringBuffer();
                // A null result, whether returned by the service or left by a hypervisor failure,
                // prints -1; success prints totalnumsectors=T&usednumsectors=U.
                if( result == null ){
                    sb.append("-1");
                } else {
                    sb.append("totalnumsectors=").append(result.getDiskTotalNumSectors())
                        .append("&")
                        .append("usednumsectors=").append(result.getDiskUsedNumSectors());
                }

                response.getWriter().println(sb.toString());
            } else if (op.equals("enablecbt")) {
                String enableCBT = request.getParameter("enable");
                // Change tracking is enabled only for enable=1; any other value or absence
                // disables it.
                boolean isEnable = "1".equals(enableCBT);

                // The service's integer result is printed; a HypervisorException becomes -1.
                int result = 0;
                try {
                    result = VirtualMachineService.getInstance().enableCBT(server, vmuuid, isEnable);
                } catch (HypervisorException e) {
                    logger.error("Failed to enablecbt", e);
                    result = -1;
                }

                response.getWriter().println(result);
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST is handled exactly like GET, so the same parameters may arrive in the query string
        // or a form body.
        doGet(request, response);
    }
}
