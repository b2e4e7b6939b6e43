/*
 * Keeps the list of D2D servers in the database through D2DServerDAO and keeps that list in step
 * with the remote servers, which are reached over SOAP via ILinuximagingService proxies from
 * BaseWebServiceFactory. Adding, modifying and deleting a server each check credentials or the
 * stored auth key on the remote side, make a register, update or unregister call, and only then
 * change the local row. A SOAPFaultException from a remote call is rethrown as a ServiceException
 * carrying the fault code and string, and an SQLException becomes Common_DataBaseError. The shared
 * state is the local server row cached in ServiceContext: addLocalServerIfNeed re-reads it from
 * the database, stores it there, and then starts a daemon thread that pushes the local identity to
 * every related server; the other operations read that cached row for the local UUID, name and
 * WSDL.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.D2DServerDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.ILinuximagingService;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceClientProxy;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.VersionInfo;
import com.ca.arcserve.linuximaging.webservice.data.register.D2DServerRegistrationInfo;
import com.ca.arcserve.linuximaging.webservice.data.register.D2DServerRegistrationResponse;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

public class D2DServerService extends BaseService {

    private static final Logger logger = Logger.getLogger(D2DServerService.class);

    /**
     * Created eagerly, so every caller of getInstance shares this one object; the class keeps no
     * per-call fields of its own.
     */
    private static final D2DServerService instance = new D2DServerService();

    /**
     * These two values are the only ones the protocol fallback in
     * getILinuximagingService(ServerInfo) switches between.
     */
    public static final String PROTOCOL_HTTP = "http";
    public static final String PROTOCOL_HTTPS = "https";

    public static D2DServerService getInstance() {
        return instance;
    }

    /**
     * Validates the user on the remote server to get its auth key, refuses a key that is already
     * stored, and registers this server with the remote. It then saves the UUID and key the remote
     * returns as a non-local row and re-reads that row by name so the result carries its database
     * id. A non-zero insert result gives null rather than an exception. The ServiceException
     * thrown for an already-managed key passes through unchanged, because only SQLException is
     * caught around it.
     */
    public ServerInfo addD2DServer(ServerInfo serverInfo, boolean isForce) throws ServiceException {

        // This call may change serverInfo's protocol to the one that actually connected, and the
        // row saved below stores serverInfo.getProtocol(), so the saved row records the working
        // protocol.
        ILinuximagingService service = getILinuximagingService(serverInfo);
        if (service != null) {
            String authKey = null;
            try {
                authKey = service.validateUser(serverInfo.getUser(), serverInfo.getPassword());
            } catch (SOAPFaultException e) {
                throw new ServiceException(e.getFault().getFaultCode(), e.getFault().getFaultString());
            }
            // A null key with no fault is how the remote reports that it rejected the user and
            // password.
            if (authKey == null) {
                throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Wrong_Credential);
            }

            try {
                D2DServerDAO serverDAO = new D2DServerDAO();
                D2DServer localServer = ServiceContext.getInstance().getLocalServer();
                // The auth key from validateUser is matched against the keys already stored here,
                // and a match means the remote is already in this server's list.
                D2DServer remoteServer = serverDAO.findD2DServerByKey(authKey);
                if (remoteServer != null) {
                    throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Already_Managed);
                }

                D2DServerRegistrationInfo registerInfo = new D2DServerRegistrationInfo();
                registerInfo.setForce(isForce);
                registerInfo.setPassword(serverInfo.getPassword());
                registerInfo.setUsername(serverInfo.getUser());
                registerInfo.setServerUUID(localServer.getUuid());
                // The remote is given a WSDL address built from the local row's protocol, name and
                // port, which it can use to call this server back.
                registerInfo.setServerWSDL(ServiceUtils.getWSDL(localServer.getProtocol(), localServer.getServerName(),
                        localServer.getPort()));
                registerInfo.setServerName(localServer.getServerName());

                D2DServerRegistrationResponse response = null;
                try {
                    response = service.registerD2DServer(registerInfo);
                } catch (SOAPFaultException e) {
                    throw new ServiceException(e.getFault().getFaultCode(), e.getFault().getFaultString());
                }

                D2DServer server = new D2DServer();
                server.setLocal(false);
                server.setPort(serverInfo.getPort());
                server.setProtocol(serverInfo.getProtocol());
                // The name is lowercased both here and in the lookup that follows, so the lookup
                // finds the row just inserted: "Host01" is stored and searched as "host01".
                server.setServerName(serverInfo.getName().toLowerCase());
                server.setUuid(response.getD2dServerUUID());
                server.setAuthKey(response.getD2dServerAuthKey());

                int ret = serverDAO.insert(server);
                if (ret != 0) {
                    return null;
                }
                server = serverDAO.findD2DServerByName(serverInfo.getName().toLowerCase());
                return convertToServerInfo(server);
            } catch (SQLException e) {
                throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
            }
        } else {
            throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Cannot_Connect, serverInfo.getName());
        }
    }

    /**
     * Updates the stored server with this id. With isForce the user and password are checked again
     * on the remote; without it the stored auth key must still be accepted there. Next the local
     * identity is pushed to the remote, the row's port, protocol and name are overwritten, and the
     * member UUID is refreshed if the remote reports a new one. The method returns the serverInfo
     * it was given (its protocol possibly adjusted by getILinuximagingService), not a re-read row,
     * and returns null when the push or the database update returns non-zero.
     */
    public ServerInfo modifyD2DServer(ServerInfo serverInfo, boolean isForce) throws ServiceException {
        ILinuximagingService service = getILinuximagingService(serverInfo);
        if (service != null) {
            try {
                int ret = -1;
                D2DServer localServer = ServiceContext.getInstance().getLocalServer();
                D2DServerDAO serverDAO = new D2DServerDAO();
                D2DServer server = serverDAO.findD2DServerById(serverInfo.getId());
                if (isForce) {
                    String authKey = null;
                    try {
                        authKey = service.validateUser(serverInfo.getUser(), serverInfo.getPassword());
                    } catch (SOAPFaultException e) {
                        throw new ServiceException(e.getFault().getFaultCode(), e.getFault().getFaultString());
                    }
                    if (authKey == null) {
                        throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Wrong_Credential);
                    }
                } else {
                    // A non-zero result means the remote no longer accepts this server's stored
                    // key, which is reported as managed by others.
                    ret = service.validateByKey(server.getAuthKey());
                    if (ret != 0) {
                        throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Managed_By_Others);
                    }
                }

                D2DServerRegistrationInfo registerInfo = new D2DServerRegistrationInfo();
                registerInfo.setServerUUID(localServer.getUuid());
                registerInfo.setServerWSDL(ServiceUtils.getWSDL(localServer.getProtocol(), localServer.getServerName(),
                        localServer.getPort()));
                registerInfo.setServerName(localServer.getServerName());
                // The stored key and the remote's own UUID tell the remote which management
                // registration this update belongs to.
                registerInfo.setAuthKey(server.getAuthKey());
                registerInfo.setManagementServerUUID(server.getUuid());
                registerInfo.setForce(isForce);

                ret = -1;
                try {
                    ret = service.updateSelfInfoToRemoteD2DServer(registerInfo);

                } catch (SOAPFaultException e) {
                    throw new ServiceException(e.getFault().getFaultCode(), e.getFault().getFaultString());
                }
                if (ret != 0) {
                    return null;
                }

                server.setLocal(false);
                server.setPort(serverInfo.getPort());
                server.setProtocol(serverInfo.getProtocol());
                server.setServerName(serverInfo.getName().toLowerCase());

                // Refreshing the UUID is best effort: any failure is only logged, and the row is
                // saved with its old UUID.
                try {
                    VersionInfo versionInfo = service.getVersionInfo();
                    String memberServerUUID = versionInfo.getManagedServer().getUuid();
                    // The UUID is replaced only when the remote reports a non-empty value that
                    // differs, so an empty answer never clears the stored one.
                    if (!StringUtil.isEmptyOrNull(memberServerUUID) && !server.getUuid().equals(memberServerUUID)) {
                        logger.info("Member server uuid is changed update new uuid");
                        server.setUuid(memberServerUUID);
                    }
                } catch (Exception e) {
                    logger.error("Failed to get new member server uuid" + e);
                }
                ret = serverDAO.updateMemberServer(server);
                if (ret != 0) {
                    return null;
                }

                return serverInfo;
            } catch (SQLException e) {
                throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
            }
        } else {
            throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Cannot_Connect, serverInfo.getName());
        }
    }

    /**
     * Unregisters the server with this id and deletes its row. Without isForce, the stored key
     * must validate, unregistering must return 0 without a fault, and the server must be
     * reachable. With isForce, a rejected key, a fault, a non-zero unregister result and an
     * unreachable server are all ignored, and the row is deleted anyway. The result is
     * deleteById's return value, or unRegisterD2DServer's non-zero code in the non-forced case.
     */
    public int deteleD2DServer(int id, boolean isForce) throws ServiceException {

        int ret = -1;
        try {
            D2DServerDAO serverDAO = new D2DServerDAO();
            D2DServer remoteServer = serverDAO.findD2DServerById(id);
            // This overload does not try the other protocol, so only the stored protocol is used.
            ILinuximagingService service = getILinuximagingService(remoteServer.getProtocol(),
                    remoteServer.getServerName(), remoteServer.getPort());
            if (service != null) {
                ret = service.validateByKey(remoteServer.getAuthKey());
                if (ret != 0 && !isForce) {
                    throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Managed_By_Others);
                }

                D2DServer localServer = ServiceContext.getInstance().getLocalServer();

                D2DServerRegistrationInfo registerInfo = new D2DServerRegistrationInfo();
                registerInfo.setServerUUID(localServer.getUuid());
                registerInfo.setAuthKey(remoteServer.getAuthKey());
                registerInfo.setForce(isForce);
                try {
                    ret = service.unRegisterD2DServer(registerInfo);
                } catch (SOAPFaultException e) {
                    // When forced, the fault is swallowed and ret keeps the value from
                    // validateByKey; the check below lets that value through because isForce is
                    // set.
                    if (!isForce) {
                        throw new ServiceException(e.getFault().getFaultCode(), e.getFault().getFaultString());
                    }
                }
                if (ret != 0 && !isForce) {
                    logger.error("Failed to unRegisterD2DServer");
                    return ret;
                }

                ret = serverDAO.deleteById(id);
            } else {
                if (!isForce) {
                    throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Cannot_Connect,
                            remoteServer.getServerName());
                }
                ret = serverDAO.deleteById(id);
            }
        } catch (SQLException e) {
            throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        }
        return ret;
    }

    /**
     * A null result from the DAO gives null here, while an empty table gives an empty list, so
     * callers can tell the two apart.
     */
    public List<ServerInfo> getD2DServerList() {
        D2DServerDAO serverDAO = new D2DServerDAO();
        List<D2DServer> serverList = serverDAO.getD2DServerList();

        if (serverList != null) {
            List<ServerInfo> serverInfoList = new ArrayList<ServerInfo>();
            for (D2DServer server : serverList) {
                serverInfoList.add(convertToServerInfo(server));
            }
            return serverInfoList;
        }
        return null;
    }

    /**
     * Copies id, name, port, protocol, the local flag and the auth key; the UUID and the
     * managed-server fields are not copied.
     */
    private ServerInfo convertToServerInfo(D2DServer server) {
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setId(server.getId());
        serverInfo.setName(server.getServerName());
        serverInfo.setPort(server.getPort());
        serverInfo.setProtocol(server.getProtocol());
        serverInfo.setLocal(server.isLocal());
        serverInfo.setAuthKey(server.getAuthKey());
        return serverInfo;
    }

    /**
     * Makes sure the local server has a row. If none exists, one is inserted with the service port
     * and protocol, the local machine name, a random UUID and an auth key made by encrypting a
     * second, separate random UUID. If a row exists, a changed port or protocol is written back;
     * otherwise an empty key is filled. A missing key is filled only when port and protocol
     * already match, so a call that changes the port leaves an empty key until a later call.
     * Insert and update failures are only logged.
     */
    public D2DServer addLocalServerIfNeed() throws Exception {
        D2DServerDAO serverDAO = new D2DServerDAO();
        try {
            D2DServer localServer = serverDAO.getLocalD2DServer();
            if (localServer == null) {
                localServer = new D2DServer();
                localServer.setLocal(true);
                localServer.setPort(ServiceUtils.getServicePort());
                localServer.setProtocol(ServiceUtils.getServiceProtocol());
                localServer.setServerName(ServiceContext.getInstance().getLocalMachineName());
                // generate one authkey
                String authKey = getNativeFacade().encrypt(UUID.randomUUID().toString());
                localServer.setUuid(UUID.randomUUID().toString());
                localServer.setAuthKey(authKey);

                int ret = serverDAO.insert(localServer);
                if (ret == 0) {
                    logger.info("insert localhost to d2dserver list successfully");
                } else {
                    logger.error("insert localhost to d2dserver list failed");
                }

            } else {
                boolean needUpdate = false;
                if (localServer.getPort() != ServiceUtils.getServicePort()
                        || !localServer.getProtocol().equals(ServiceUtils.getServiceProtocol())) {
                    localServer.setPort(ServiceUtils.getServicePort());
                    localServer.setProtocol(ServiceUtils.getServiceProtocol());
                    needUpdate = true;
                } else {
                    if (localServer.getAuthKey() == null || localServer.getAuthKey().equals("")) {
                        String authKey = getNativeFacade().encrypt(UUID.randomUUID().toString());
                        localServer.setAuthKey(authKey);
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    int ret = serverDAO.update(localServer);
                    if (ret == 0) {
                        logger.info("update localhost to d2dserver list successfully");
                    } else {
                        logger.error("update localhost to d2dserver list failed");
                    }
                }
            }
            // The context gets a fresh database read, so it holds the fields the database
            // assigned, such as the id. The returned object is the in-memory one, which for a new
            // row lacks those fields.
            ServiceContext.getInstance().setLocalServer(serverDAO.getLocalD2DServer());
            updateSelfInfoToOtherD2DServer();
            return localServer;
        } catch (Exception e) {
            logger.error("Failed to add or update local server info", e);
            // Each exception is logged here and rethrown to the caller unchanged.
            throw e;
        }
    }

    /**
     * Describes the server that manages this one, or returns null when the local row has no
     * managed-server UUID. Protocol and port are parsed from the managed-server WSDL, but for
     * server type 1 with a URL they are taken from the URL instead. The UUID set is the local
     * server's own. Any exception, including a missing local row, is logged and gives null.
     */
    public ServerInfo getManagementServer() {
        D2DServerDAO serverDAO = new D2DServerDAO();
        try {
            D2DServer localServer = serverDAO.getLocalD2DServer();
            ServerInfo serverInfo = null;
            if (!StringUtil.isEmptyOrNull(localServer.getManagedServerUUID())) {
                serverInfo = new ServerInfo();
                String managedServerName = localServer.getManagedServerName();
                String protocol = ServiceUtils.getProtocolFromWSDL(localServer.getManagedServerWSDL());
                int port = ServiceUtils.getPortFromWSDL(localServer.getManagedServerWSDL());
                if (localServer.getManagedServerType() == 1){
                    if (localServer.getManagedServerURL() != null ){
                        protocol = ServiceUtils.getProtocolFromWSDL(localServer.getManagedServerURL());
                        port = ServiceUtils.getPortFromWSDL(localServer.getManagedServerURL());
                    }
                }
                serverInfo.setName(managedServerName);
                serverInfo.setProtocol(protocol);
                serverInfo.setPort(port);
                serverInfo.setUuid(localServer.getUuid());
                serverInfo.setServerType(localServer.getManagedServerType());

            }
            return serverInfo;
        } catch (Exception e) {
            logger.error("getManagementServer ", e);
            return null;
        }
    }

    public ILinuximagingService getILinuximagingService(String protocol, String host, int port) {
        BaseWebServiceClientProxy proxy = null;
        try {
            // The timeout passed is 10000 less than CommonUtil.TIME_OUT_VALUE; a failure to build
            // the proxy is logged and gives null instead of an exception.
            proxy = new BaseWebServiceFactory().getLinuxImagingWebService(protocol, host, port, CommonUtil.TIME_OUT_VALUE - 10000);
        } catch (Exception e) {
            logger.error("Failed to create webservice client",e);
            return null;
        }
        return (ILinuximagingService) proxy.getService();
    }

    /**
     * Same as the overload above, but the caller chooses the timeout.
     */
    public ILinuximagingService getILinuximagingService(String protocol, String host, int port, int timeout) {
        BaseWebServiceClientProxy proxy = null;
        try {
            proxy = new BaseWebServiceFactory().getLinuxImagingWebService(protocol, host, port, timeout);
        } catch (Exception e) {
            logger.error("Failed to create webservice client",e);
            return null;
        }
        return (ILinuximagingService) proxy.getService();
    }

    /**
     * Tries the server's protocol first, with a timeout of half of CommonUtil.TIME_OUT_VALUE minus
     * 10000. A socket timeout gives null with no retry. A WebServiceException whose message
     * contains "no corresponding wsdl operation" is reported as Common_Error_Version_Low. Any
     * other failure is retried once with the other protocol: "http" becomes "https", and any other
     * value becomes "http". On success the protocol that worked is written back into server, which
     * callers rely on.
     */
    public ILinuximagingService getILinuximagingService(ServerInfo server) throws ServiceException {
        BaseWebServiceClientProxy proxy = null;
        String protocol = server.getProtocol();
        try {
            proxy = new BaseWebServiceFactory().getLinuxImagingWebService(protocol, server.getName(), server.getPort(),
                    CommonUtil.TIME_OUT_VALUE / 2 - 10 * 1000);
        } catch (Exception e) {
            // The retry is skipped for a timeout, so an unreachable host costs only one wait.
            if (e.getCause() instanceof SocketTimeoutException) {
                logger.error("getILinuximagingService SocketTimeoutException occur",e);
                return null;
            } else if (e instanceof WebServiceException) {
                if (e.getMessage() != null && e.getMessage().contains("no corresponding wsdl operation")) {
                    logger.error("Version is not matched.");
                    throw new ServiceException(FlashServiceErrorCode.Common_Error_Version_Low);
                }
            }
            // retry with the other protocol
            try {
                if (protocol.equals(PROTOCOL_HTTP)) {
                    protocol = PROTOCOL_HTTPS;
                } else {
                    protocol = PROTOCOL_HTTP;
                }
                proxy = new BaseWebServiceFactory().getLinuxImagingWebService(protocol, server.getName(), server.getPort(),
                        CommonUtil.TIME_OUT_VALUE / 2 - 10 * 1000);
            } catch (Exception e1) {
                 if (e1 instanceof WebServiceException) {
                    if (e1.getMessage() != null && e1.getMessage().contains("no corresponding wsdl operation")) {
                        logger.error("Version is not matched.");
                        throw new ServiceException(FlashServiceErrorCode.Common_Error_Version_Low);
                    }
                }
                logger.error("Failed to create webservice client",e1);
                return null;
            }
        }
        server.setProtocol(protocol);
        return (ILinuximagingService) proxy.getService();
    }

    /**
     * The thread is a daemon, so it does not keep the JVM running, and the caller returns as soon
     * as it has started.
     */
    public void updateSelfInfoToOtherD2DServer() {
        logger.info("start thread to update info to othere D2DServer");
        Thread thread = new Thread(new D2DServerManagerThread());
        thread.setName("UpdateSelfInfoToOtherD2DServer");
        thread.setDaemon(true);
        thread.start();
        logger.info("start thread to update info to othere D2DServer successfully");
    }

    /**
     * Goes through every stored row once. For rows without a managed-server UUID, other than the
     * local one, the local identity is pushed to that server after its stored key is validated,
     * and a changed member UUID is saved right away. For rows with a managed-server UUID, the
     * local identity is reported to the managing server unless ServiceUtils.isManagedByOolong is
     * true for the local row. A failure for one row is logged or written to the activity log, and
     * the loop moves on to the next row.
     */
    public class D2DServerManagerThread implements Runnable {
        @Override
        public void run() {

            D2DServerDAO serverDAO = new D2DServerDAO();
            List<D2DServer> serverList = serverDAO.getD2DServerList();
            if (serverList == null) {
                logger.error("Failed to get D2DServer list");
                return;
            }
            D2DServer localServer = ServiceContext.getInstance().getLocalServer();

            for (D2DServer server : serverList) {
                // A null and an empty managed-server UUID are handled the same way.
                if (server.getManagedServerUUID() == null || server.getManagedServerUUID().equals("")) {
                    // Rows are compared by UUID, so the local server never gets its own update.
                    if (!server.getUuid().equals(localServer.getUuid())) {
                        try {
                            ILinuximagingService service = getILinuximagingService(server.getProtocol(),
                                    server.getServerName(), server.getPort());
                            if (service != null) {
                                int ret = service.validateByKey(server.getAuthKey());
                                if (ret != 0) {
                                    // The exception is caught at the end of this row's try and
                                    // logged, so a rejected key skips only this server.
                                    throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Wrong_Credential);
                                }
                                D2DServerRegistrationInfo registerInfo = new D2DServerRegistrationInfo();
                                registerInfo.setServerUUID(localServer.getUuid());
                                registerInfo.setServerWSDL(ServiceUtils.getWSDL(localServer.getProtocol(), localServer.getServerName(),
                                        localServer.getPort()));
                                registerInfo.setServerName(localServer.getServerName());
                                registerInfo.setAuthKey(server.getAuthKey());
                                registerInfo.setManagementServerUUID(server.getUuid());
                                registerInfo.setForce(false);
                                ret = service.updateSelfInfoToRemoteD2DServer(registerInfo);
                                if (ret == 0) {
                                    try {
                                        VersionInfo versionInfo = service.getVersionInfo();
                                        String memberServerUUID = versionInfo.getManagedServer().getUuid();
                                        if (!StringUtil.isEmptyOrNull(memberServerUUID) && !server.getUuid().equals(memberServerUUID)) {
                                            logger.info("Member server uuid is changed update new uuid");
                                            server.setUuid(memberServerUUID);
                                            // Unlike modifyD2DServer, the new UUID is saved at
                                            // once, because nothing else is saved later for this
                                            // row.
                                            serverDAO.updateMemberServer(server);
                                        }
                                    } catch (Exception e) {
                                        logger.error("Failed to get new member server uuid" + e);
                                    }
                                    logger.info("Update self info to server " + server.getServerName() + "successfully");
                                } else {
                                    logger.error("Failed to update self info to server" + server.getServerName());
                                }
                            } else {
                                addActivilog(2L, ServiceUtils.getDateInSecond(),
                                        WebServiceMessages.getResource("D2DManagementCannotConnect", server.getServerName()), "");
                                logger.error("D2DServerManagerThread can't connect to server" + server.getServerName());
                            }
                        } catch (Exception e) {
                            logger.error("Failed to update self info to server" + server.getServerName(),e);
                            continue;
                        }
                    }
                } else {
                    if (ServiceUtils.isManagedByOolong(localServer)) {
                        // if it's managed by oolong, do nothing
                        continue;
                    }
                    // if it's manged by flash, update info to center server
                    ILinuximagingService service = getILinuximagingService(ServiceUtils.getProtocolFromWSDL(localServer.getManagedServerWSDL()),
                            server.getManagedServerName(), ServiceUtils.getPortFromWSDL(localServer.getManagedServerWSDL()));
                    if (service != null) {
                        D2DServerRegistrationInfo registerInfo = new D2DServerRegistrationInfo();
                        registerInfo.setServerUUID(localServer.getUuid());
                        registerInfo.setServerWSDL(ServiceUtils.getWSDL(localServer.getProtocol(), localServer.getServerName(),
                                localServer.getPort()));
                        registerInfo.setServerName(localServer.getServerName());
                        registerInfo.setAuthKey(server.getAuthKey());
                        try {
                            int ret = service.updateSelfInfoToCenterD2DServer(registerInfo);
                            if (ret == 0) {
                                logger.info("update self info to center server successfully");
                            } else {
                                addActivilog(2L, ServiceUtils.getDateInSecond(),
                                        WebServiceMessages.getResource("D2DManagementCannotConnect", server.getServerName()), "");
                            }
                        } catch (SOAPFaultException e) {
                            // Only this fault code changes anything: the managed-server name, UUID
                            // and WSDL are cleared, and the server environment is reset only if
                            // the database update returns 0. Other fault codes are dropped without
                            // being logged, and exceptions other than SOAPFaultException raised in
                            // this branch are not caught here.
                            if (e.getFault().getFaultCode().equals(FlashServiceErrorCode.D2D_Server_Management_Not_Managed_By_Me)) {
                                server.setManagedServerName(null);
                                server.setManagedServerUUID(null);
                                server.setManagedServerWSDL(null);
                                try {
                                    int ret = serverDAO.update(server);
                                    if (ret == 0) {
                                        ServiceUtils.setServerEnv(server);
                                    }
                                } catch (SQLException e1) {
                                    logger.error(e1);
                                }

                            }
                        }
                    } else {
                        addActivilog(2L, ServiceUtils.getDateInSecond(),
                                WebServiceMessages.getResource("D2DManagementCannotConnect", server.getServerName()), "");
                    }

                }

            }
        }
    }

    /**
     * Writes one activity-log row under the local machine name, with the job name from the
     * D2DManagementJobName resource, an empty user and job id 0. Every Throwable is caught, so a
     * logging failure never breaks the caller's loop.
     */
    private void addActivilog(long longType, long longTime, String strMessage, String strErrorCode) {
        try {
            ActivityLogDAO p_clsActiviLog = new ActivityLogDAO();
            p_clsActiviLog.insertData(ServiceContext.getInstance().getLocalMachineName(), "", WebServiceMessages.getResource("D2DManagementJobName"), // jobname
                    "", // username
                    0L, // jobid
                    longType, longTime, strMessage, strErrorCode);
        } catch (Throwable e1) {
            logger.error("Failed to write log to DB");
        }
    }

    /**
     * Returns the row cached in ServiceContext without reading the database, so it reflects the
     * last addLocalServerIfNeed call.
     */
    public D2DServer getLocalD2DServer(){
        return ServiceContext.getInstance().getLocalServer();
    }

    /**
     * Returns 0 when the key matches a stored row, -1 when no row has it, -2 when the database
     * cannot be read, and -3 for a null or empty key; for example, "" gives -3 without a database
     * query.
     */
    public int validateD2DServerByKey(String authKey) {
        if (StringUtil.isEmptyOrNull(authKey)) {
            // Auth key is not exist
            return -3;
        }
        try {

            D2DServerDAO serverDAO = new D2DServerDAO();
            D2DServer server = serverDAO.findD2DServerByKey(authKey);
            if (server == null) {
                // auth key is not exist
                return -1;
            } else {
                return 0;
            }
        } catch (SQLException e) {
            // unable to access db
            logger.error(e);
            return -2;
        }
    }
}
