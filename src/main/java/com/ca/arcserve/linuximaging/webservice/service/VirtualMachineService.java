/*
 * Sets up and tears down the target virtual machine for Linux restore and instant-VM jobs on ESX
 * and Hyper-V hosts, working through the IHypervisor interface. prepareVirtualMachine checks the
 * request, creates the VM from the restore settings, builds and uploads a boot ISO for it, tags it
 * and powers it on. changeSettings and finalizeVM later detach the ISO, update the tag and delete
 * the VM and uploaded files. For job type 28 a gateway VM per sub-network is built through the
 * virtual lab library and tunnelled to this server by shell scripts; createGW, releaseGW and
 * deleteGW are synchronized on the single instance. Connections are cached per server name in a
 * static map that nearly every method reuses and that shutdown closes.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.hypervisor.HypervisorManager;
import com.ca.arcserve.hypervisor.IHypervisor;
import com.ca.arcserve.hypervisor.data.BootDeviceType;
import com.ca.arcserve.hypervisor.data.CDRomInfo;
import com.ca.arcserve.hypervisor.data.CDRom_Type;
import com.ca.arcserve.hypervisor.data.DiskInfo;
import com.ca.arcserve.hypervisor.data.HypervisorInfo;
import com.ca.arcserve.hypervisor.data.HypervisorType;
import com.ca.arcserve.hypervisor.data.NasDatastoreInfo;
import com.ca.arcserve.hypervisor.data.NetworkInfo;
import com.ca.arcserve.hypervisor.data.PowerState;
import com.ca.arcserve.hypervisor.data.ResourcePool;
import com.ca.arcserve.hypervisor.data.SnapshotDiskInfo;
import com.ca.arcserve.hypervisor.data.SnapshotDiskSectorInfo;
import com.ca.arcserve.hypervisor.data.StorageInfo;
import com.ca.arcserve.hypervisor.data.SubHypervisorInfo;
import com.ca.arcserve.hypervisor.data.VMCreationConfiguration;
import com.ca.arcserve.hypervisor.data.VirtualMachineDefaultSetting;
import com.ca.arcserve.hypervisor.data.VirtualMachineInfo;
import com.ca.arcserve.hypervisor.exception.HypervisorException;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualDisk;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineRestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineSetting;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualNetworkInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServer;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServerType;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacade;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacadeImpl;
import com.ca.arcserve.linuximaging.webservice.service.internal.TakeSnapshotResult;
import com.ca.arcserve.linuximaging.webservice.service.recovery.GwManager;
import com.ca.arcserve.linuximaging.webservice.service.recovery.SubNetwork;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;
import com.ca.arcserve.virtuallab.VirtualLab;
import com.ca.arcserve.virtuallab.VirtualLabJob;
import com.ca.arcserve.virtuallab.data.JobProxyInfo;
import com.ca.arcserve.virtuallab.data.VirtualLabJobConfig;
import com.ca.arcserve.virtuallab.gateway.NetworkSetup;
import com.ca.arcserve.virtuallab.gateway.OnServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * A single shared instance is reached through getInstance; the private constructor keeps every
 * caller on the same monitor for the synchronized gateway methods.
 */
public class VirtualMachineService {

	/**
	 * OS type prefixes that make createVM use the E1000 adapter as the default, in place of the
	 * hypervisor's default, when the isForHbbu flag is off.
	 */
	public final static String OS_NAME_SLES_11 = "sles11";
	public final static String OS_NAME_SLES_10 = "sles10";
	public final static String NETWORK_ADAPTER_E1000 = "E1000";
	public final static String ORACLE_UEK_KENERL_FLAG = "uek";

	private static final Logger logger = Logger.getLogger(VirtualMachineService.class);

	/**
	 * Threshold that findBestDatastore compares the largest local datastore's free size against
	 * with >=; at 0, any local datastore it finds wins over a larger shared one.
	 */
	public static final long MIN_LOCAL_STORAGE_FREE_SIZE = 0L;
	/**
	 * Datastores whose names begin with this prefix are never picked by findBestDatastore as the
	 * default target datastore.
	 */
	public static final String ARCSERVE_DATASTORE_PREFIX = "arcserve_UDP";
	/**
	 * Script under the home sbin folder that deleteVMForJob runs for HBBU-to-VMware jobs, passing
	 * the job UUID and the server name.
	 */
	public static final String VM_CLEAN_SCRIPT = "d2dvmcleanup.sh";
	/**
	 * Script under the home sbin folder that creates and destroys the local end of a gateway
	 * tunnel; its first argument is d2d_tun under NAT and ip_tun otherwise.
	 */
	public static final String CONFIG_TUNEL_SCRIPT = "configtun.sh";
	
	/**
	 * ESX configuration parameter keys that mark a VM built by this service; getFlagParamterMap
	 * picks the ARIVM key for job type 28 and the IVM key otherwise.
	 */
	public final static String IVM_FLAG_FOR_LINUX = "UDP_IVM_LINUX";
	public final static String ARIVM_FLAG_FOR_LINUX = "UDP_ARIVM_LINUX";
	/**
	 * On servers other than ESX the flag text is written into this Notes parameter in place of a
	 * separate key.
	 */
	public final static String VM_FLAG_NOTES_KEY_ON_HYPERV = "Notes";

	/**
	 * Disk type names compared case-insensitively with VirtualDisk.getDiskType in createVM; the
	 * NVMe string is also set directly as the controller name.
	 */
	public final static String DISK_TYPE_IDE = "IDE";
	public final static String DISK_TYPE_SCSI = "SCSI";
	public final static String DISK_TYPE_NVME = "NVMe";

	private static final VirtualMachineService instance = new VirtualMachineService();

	/**
	 * Keyed by server name only, so two VirtualizationServer objects with the same name share one
	 * connection whatever their port, protocol or credentials; removeHypervisorCache drops an
	 * entry without closing it.
	 */
	public static Map<String, IHypervisor> hypervisorCache = new ConcurrentHashMap<String, IHypervisor>();

	private VirtualMachineService() {

	}

	public static VirtualMachineService getInstance() {
		return instance;
	}

	/**
	 * Returns the UUID of the VM the job will boot. With isRerun 0 it creates and prepares a new
	 * VM and deletes it again if a HypervisorException or ServiceException escapes after creation;
	 * with any other value it reuses the VM UUID stored in the settings and only starts it when it
	 * is powered off. The ISO name is always built from jobUUID.
	 */
	public String prepareVirtualMachine(RestoreConfiguration config, String jobUUID, String jobId,
			boolean isHbbuToVMWare, String dsName, String dsUUID, String diskPath, String diskInfo, boolean needGenerateLog, int isRerun)
			throws HypervisorException, ServiceException {
		// A server with no local IP address fails before any hypervisor is contacted, since the
		// guest must later reach this server over the network.
		List<String> ipList = CommonUtil.getLocalMachineIpList();
		if (ipList == null || ipList.size() == 0) {
			throw new ServiceException(FlashServiceErrorCode.Common_Error_Linux_Backup_NO_IP);
		} else {
			VirtualMachineRestoreTarget target = config.getVmRestoreTarget();
			VirtualizationServer server = target.getServerInfo();
			RecoveryPoint recoveryPoint = config.getRecoveryPoint();
			
			// In a virtual lab the VM lives on the hypervisor recorded in the lab configuration,
			// so the server is rebuilt from it; only the datacenter name is copied from the
			// original target because the lab configuration does not carry it.
			if (target.isRunningInVirtualLab()) {
				//real hypervisor has changed
				server = getVirtualizationServerFromVirtualLab(target.getVirtualLabName());
				server.setSubServerDcName(target.getServerInfo().getSubServerDcName());
			}			
			VirtualMachineSetting vmSetting = target.getVmSetting();

			// Support checks run only for job type 28; the VMware-to-HyperV path checks just the
			// generation, any other path calls checkSupportedVM with isHbbuMachine set when
			// machine type is 2. Both checks log and swallow HypervisorException, so only their
			// ServiceException stops the job here.
			if (config.getJobType() == 28) {
				if (isVMwareToHyperV(server, config.getMachineSubType())) {
					checkVMwareToHyperv(server, recoveryPoint);
				} else {
					checkSupportedVM(server, recoveryPoint, config.getMachineType() == 2);
				}
			}
			IHypervisor hypervisor = getHypervisor(server);
			String vmUUID = null;
			// A rerun (isRerun other than 0) skips creation, ISO and tagging entirely and works on
			// the VM that already exists.
			if (isRerun == 0)
			{
				try {
					if (needGenerateLog) {
						// The job phase is reported as phase 2 with -100 before creation and 0
						// after it; the same pattern is used for phase 3 around starting the VM.
						// Reporting happens only when needGenerateLog is set.
						InstantVMService.getInstance().updateJobPhaseForStartJob(jobUUID, 2, -100, Integer.valueOf(jobId));
					}
					// diskInfo is a comma-separated list of disk file names whose positions must
					// match the disk list order, for example "a.vmdk,b.vmdk" gives index 0 and 1;
					// a null list is passed on as null.
					VirtualMachineInfo vmInfo = createVM(hypervisor, server, vmSetting, config.getMachineSubType(),
							config.getUuid(), getGustOsId(recoveryPoint), recoveryPoint, isHbbuToVMWare, dsName, dsUUID, diskPath, diskInfo == null? null : diskInfo.split(",")
							, config.getMachineType() == 2);
					// vmUUID is assigned only after createVM returns, so a failure inside createVM
					// leaves it null and the catch blocks delete nothing; every later failure
					// deletes the new VM.
					vmUUID = vmInfo.getUuid();
					if (needGenerateLog)
						InstantVMService.getInstance().updateJobPhaseForStartJob(jobUUID, 2, 0, Integer.valueOf(jobId));

					// reconfig real hypervisor network
					if (target.isRunningInVirtualLab()) {
						// Each configured network gets a MAC reconfiguration on the lab live CD
						// from a MAC derived from the machine UUID plus the adapter index, for
						// example UUID followed by 0, then 1; every pass maps to the same live CD
						// adapter MAC and a failure is only logged.
						String liveCDIP = getLiveCDIPFromVirtualLab(target.getVirtualLabName());
						for (int i = 0; i < vmSetting.getNetworkList().size(); i++) {
							try {								
								NetworkSetup.reconfigMACAddress(liveCDIP, 
																com.ca.arcserve.virtuallab.common.CommonUtil.fakeMACForString(config.getMachineUUID() + i),  
																getMacForLiveCD(vmSetting, vmInfo) );
							} catch (Exception e) {
								logger.error("Failed to reconfig mac address.", e);
							}
						}
					}

					// The NVRAM file is uploaded right after creation and before the VM is
					// started; its boolean result is not checked here.
					if (isHbbuToVMWare) {
						uploadNvramFileForHbbu(config, hypervisor, vmUUID);
					}

					// In debug mode the VM gets a serial port logging to vm-console.log inside its
					// own folder on the datastore, plus a parameter answering the file-open
					// question with Append so a rerun appends to the existing log.
					if (isInstantVMDebugMode()) {
						hypervisor.addSerialPort(vmUUID, server.getSubServer(), vmSetting.getDsName(), vmSetting.getVmName() + "/vm-console.log");
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("answer.msg.serial.file.open", "Append");
						hypervisor.addConfigurationParameter(vmUUID, server.getSubServer(), parameters);
					}

					String liveCDPath = null;
					// For job type 28 the ISO is built with the NAT setting of this server and the
					// VPN address of the shared sub-network, looked up with the same key createGW
					// uses; other jobs build it with NAT off and no VPN.
					if (config.getJobType() == 28) {
						SubNetwork subNet = GwManager.getSubNetwork(getSubNetworkKey(target));
						liveCDPath = generateLiveCD(jobId, jobUUID, getMacForLiveCD(vmSetting, vmInfo),
								getNetcfgString(vmSetting), recoveryPoint.isUEFI(), ServiceUtils.isNatEnvironment(), subNet.getVpn());
					} else {
						liveCDPath = generateLiveCD(jobId, jobUUID, getMacForLiveCD(vmSetting, vmInfo),
								getNetcfgString(vmSetting), recoveryPoint.isUEFI(), false, null);
					}

					// A missing ISO aborts the job with a ServiceException; vmUUID is already set,
					// so the catch block below deletes the new VM.
					if (liveCDPath == null) {
						throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_FAILED_TO_CREATE_LIVE_CD);
					}
					// A failed upload is only logged; the CD is still pointed at the expected ISO
					// name on the VM datastore.
					int ret = putFile(hypervisor, server, vmSetting.getDsName(), getLiveCDName(jobUUID), liveCDPath);
					if (ret != 0) {
						logger.error("Failed to put file on hypervisor " + server.getServerName());
					}

					// The CD is attached after the upload so it names the file just placed on the
					// datastore; a false result is logged and preparation goes on.
					CDRomInfo cdRom = new CDRomInfo();
					cdRom.setFilename(getLiveCDName(jobUUID));
					cdRom.setStorage(vmSetting.getDsName());
					cdRom.setType(CDRom_Type.ISO);
					if (!changeCDRom(hypervisor, server, vmInfo.getUuid(), cdRom)) {
						logger.error("Failed to config cd rom for vm");
					}

					// The tag is written before the VM starts; addVMFlag never throws and its
					// result is ignored.
					addVMFlag(hypervisor, server, vmUUID, config.getJobType());

					// With bootLater set the VM is left powered off; a failed start is logged, not
					// thrown, so the VM stays and its UUID is still returned.
					if (!target.isBootLater()) {
						if (needGenerateLog)
							InstantVMService.getInstance().updateJobPhaseForStartJob(jobUUID, 3, -100, Integer.valueOf(jobId));
						if (!startVM(hypervisor, server, vmInfo.getUuid())) {
							logger.error("Failed to start vm");
						} else {
							if (needGenerateLog)
								InstantVMService.getInstance().updateJobPhaseForStartJob(jobUUID, 3, 0, Integer.valueOf(jobId));
						}
					}
				} catch (HypervisorException e) {
					// deleteVM stops the VM, waits for power-off and retries deletion; a failure
					// during that cleanup is logged with the original exception, which is then
					// rethrown unchanged.
					if (vmUUID != null) {
						logger.error("HypervisorException Prepare vm failed and try to delete vm");
						try {
							deleteVM(hypervisor, server, vmUUID);
						} catch (Exception ex) {
							logger.error("Prepare vm failed and try to delete vm failed", e);
						}
					}
					throw e;
				} catch (ServiceException e) {
					if (vmUUID != null) {
						logger.error("ServiceException Prepare vm failed and try to delete vm");
						try {
							deleteVM(hypervisor, server, vmUUID);
						} catch (Exception ex) {
							logger.error("Prepare vm failed and try to delete vm failed", e);
						}
					}
					throw e;
				}
			}
			else
			{
				// Rerun path: the VM must still exist or ERROR_GET_VM_INFO is thrown; only the
				// PoweredOff state triggers a start, any other state is left as it is.
				vmUUID = config.getVmRestoreTarget().getVmSetting().getVmUUID();
				VirtualMachineInfo vmInfo = getVMInfo(hypervisor, server, vmUUID);
				if (vmInfo == null) {
					throw new HypervisorException("ERROR_GET_VM_INFO", "Failed to get virtual machine info");
				}
				int powerStatus = getVMStatus(hypervisor, server, vmUUID);
				if (powerStatus == PowerState.PoweredOff.getValue()) {
					boolean ret = startVM(hypervisor, server, vmUUID);
					if (!ret) {
						throw new HypervisorException("ERROR_START_VM", "Failed to start vm");
					}
				}
			}
			return vmUUID;
		}
	}

	/**
	 * Returns 0 when a gateway is reused or built, 1 when the lab cannot be created or an
	 * exception occurs, 2 when the gateway has no IP, 3 when its tunnel setup fails, 4 when the
	 * local tunnel setup fails and 5 when a static gateway address already answers. On success
	 * networkInfo's network name holds the gateway address.
	 */
	public synchronized int createGW(RestoreConfiguration config, NetworkInfo networkInfo) {
		VirtualMachineRestoreTarget virtualTarget = (VirtualMachineRestoreTarget) config.getVmRestoreTarget();
		VirtualNetworkInfo gatewayNetwork = virtualTarget.getGateway().getNetworkList().get(0);
		String key = getSubNetworkKey(virtualTarget);

		SubNetwork subNetwork = GwManager.getSubNetwork(key);
		// An existing gateway is probed for up to 30000 ms; when it does not answer it is torn
		// down with deleteGW and rebuilt below under the same sub-network.
		if (subNetwork.isCreated()) {
			logger.info("Using existing gw. " + key);
			if (checkGateway(subNetwork.getGw(), 30000) != 0) {
				logger.info("Can't Connect to existing gw.");
				deleteGW(subNetwork.getName());
			} else {
				// On reuse the network name is the sub-network's gw value, while a new gateway
				// reports the live CD IP of the lab.
				networkInfo.setNetworkName(subNetwork.getGw());
				logger.info("Connect to existing gw.");
				return 0;
			}
		}
		// The sub-network is marked created before the build starts; the early returns 1 to 5
		// leave the mark set, so the next call for this key goes through the probe path above.
		subNetwork.setCreated(true);

		VirtualLabJob lab = new VirtualLabJob(false);
		VirtualLabJobConfig jobConfig = new VirtualLabJobConfig();

		if (gatewayNetwork.isDHCP()) {
			jobConfig.setLiveCD_DHCP(true);
		} else {
			// For a static address a single probe is made; an answer means some machine already
			// holds that address, so the build stops with 5.
			if (checkGateway(gatewayNetwork.getIpAddress(), 0) == 0) {
				logger.info("ip conflict:" + gatewayNetwork.getIpAddress());
				return 5;
			}
			jobConfig.setLiveCD_DHCP(false);
			jobConfig.setLiveCD_IP(gatewayNetwork.getIpAddress());
			jobConfig.setLiveCD_Netmask(gatewayNetwork.getNetmask());
			jobConfig.setLiveCD_Gateway(gatewayNetwork.getGateway());
		}

		jobConfig.setName(subNetwork.getName());

		VirtualMachineRestoreTarget target = (VirtualMachineRestoreTarget) config.getVmRestoreTarget();
		VirtualizationServer server = target.getServerInfo();
		VirtualMachineSetting vmSetting = target.getVmSetting();
		jobConfig.setSubHypervisorDcName(server.getSubServerDcName());
		jobConfig.setHypervisor(server.getServerName());
		jobConfig.setSubHypervisor(server.getSubServer());
		jobConfig.setHypervisorType(VirtualizationServerType.parse(server.getServerType()).name());
		jobConfig.setHypervisorUsername(server.getUserName());
		jobConfig.setHypervisorPassword(server.getPassword());
		// Protocol 0 maps to http and any other value to https here, while getHypervisorInfo maps
		// only 1 to https.
		jobConfig.setHypervisorProtocol(server.getProtocol() == 0 ? "http" : "https");
		jobConfig.setHypervisorPort(server.getPort());
		List<String> ipList = CommonUtil.getLocalMachineIpList();
		// The first local IP is handed to the lab as the backup server address; the list is
		// assumed non-empty, as prepareVirtualMachine checks.
		jobConfig.setLinuxBackupServerIp(ipList.get(0));
		jobConfig.setLiveCD_Storage(vmSetting.getDsName());
		jobConfig.setLiveCD_ResourcePool(vmSetting.getResourcePoolName());
		jobConfig.setLiveCD_Network(gatewayNetwork.getVmNetwork());

		// The local backup server is registered as the job proxy so the lab can reach it with its
		// name, port, protocol and auth key.
		D2DServer d2dServer = D2DServerService.getInstance().getLocalD2DServer();
		JobProxyInfo proxyInfo = new JobProxyInfo();
		proxyInfo.setProxyName(d2dServer.getServerName());
		proxyInfo.setProxyPort(d2dServer.getPort());
		proxyInfo.setProxyProtocol(d2dServer.getProtocol());
		proxyInfo.setProxyUUID(d2dServer.getAuthKey());
		jobConfig.setLinuxJobProxyInfo(proxyInfo);
		jobConfig.setCreatePrivateNetwork(true);
		
		try {
			// The lab configuration receives the password both as given and in encrypted form;
			// deleteGW later decrypts the stored value before deleting the lab.
			String password = EncryptionService.getInstance().encryptString(server.getPassword());
			jobConfig.setHypervisorPasswordEncrypt(password);

			// The gateway address is read back from the lab configuration saved under the same
			// name, so it is only available after create has succeeded.
			int ret = lab.create(jobConfig);
			if (ret != 0)
				return 1;
			String liveCDIP = getLiveCDIPFromVirtualLab(jobConfig.getName());
			if (liveCDIP == null) {
				logger.info("gateway can not get ip");
				return 2;
			}
			
			boolean isNat = ServiceUtils.isNatEnvironment();
			networkInfo.setNetworkName(liveCDIP);
			// The gateway side of the tunnel is configured first, then the local side; neither
			// failure removes the gateway in this method.
			int result = configLiveCDNetwork(lab, subNetwork, liveCDIP, isNat);
			logger.info("Start to config live cd network.");
			if (result != 0) {
				logger.error("confige gateway failed");
				return 3;
			}
			logger.info("Start to config linux backup server network.");
			result = configLinuxBackupServerNetwork(subNetwork, liveCDIP, isNat);
			if (result != 0) {
				return 4;
			}

		} catch (Exception e) {
			logger.error(e.getMessage());
			return 1;
		}

		return 0;
	}

	private String getSubNetworkKey(VirtualMachineRestoreTarget virtualTarget) {
		String key = null;
		VirtualNetworkInfo gatewayNetwork = virtualTarget.getGateway().getNetworkList().get(0);
		if (gatewayNetwork.isDHCP()) {
			key = virtualTarget.getServerInfo().getServerName();
		} else {
			key = virtualTarget.getServerInfo().getServerName() + gatewayNetwork.getIpAddress();
		}
		return key;
	}

	/**
	 * Runs on the gateway, through the lab, a command such as "configgw.sh d2d_tun <gw> <ptp>
	 * <vpn>" under NAT or "configgw.sh ip_tun <gw>" otherwise; the exit code is returned and a
	 * failure is logged with the command.
	 */
	private int configLiveCDNetwork(VirtualLabJob lab, SubNetwork subNetwork, String liveCDIP, boolean isNat) {
		String cmd = "configgw.sh";
		
		if (isNat) {
			cmd += " d2d_tun " + subNetwork.getGw() + " " + subNetwork.getPtp() + " " + subNetwork.getVpn();
		} else {
			cmd += " ip_tun " + subNetwork.getGw();
		}

		int result = lab.config(liveCDIP, cmd);
		if (result != 0) {
			logger.error("Failed to configLiveCDNetwork " + cmd);
		}
		return result;
	}

	/**
	 * Runs the local tunnel script with type, create, sub-network name and gateway IP, then the
	 * VPN and point-to-point addresses under NAT or the sub-network otherwise; note the VPN comes
	 * before ptp here, the reverse of the gateway-side command. Returns the script's exit code.
	 */
	private int configLinuxBackupServerNetwork(SubNetwork subNetwork, String liveCDIP, boolean isNat) {
		List<String> cmds = new ArrayList<String>();
		cmds.add(ServiceContext.getInstance().getHomePath() + File.separator + "sbin" + File.separator + CONFIG_TUNEL_SCRIPT);
		String tuntype = (isNat) ? "d2d_tun" : "ip_tun";
		cmds.add(tuntype);
		cmds.add("create");

		cmds.add(subNetwork.getName());
		cmds.add(liveCDIP);

		if (isNat) {
			cmds.add(subNetwork.getVpn());
			cmds.add(subNetwork.getPtp());
		} else {
			cmds.add(subNetwork.getNet());
		}

		int result = ServiceUtils.executeCmd(cmds);
		return result;
	}

	/**
	 * Returns 2 without running anything for a null address, else the exit code of the status
	 * script probing port 22 with fixed arguments. With a timeout the probe repeats every 10 s
	 * until it succeeds or the elapsed time measured before the run reaches the timeout.
	 */
	private int checkGateway(String ip, long timeout) {
		if (ip == null)
			return 2;

		List<String> cmds = new ArrayList<String>();
		cmds.add(CommonUtil.PATH_D2D_SERVER_HOME + "/sbin/checkmachinestatus.sh");
		cmds.add(ip);
		cmds.add("22");
		cmds.add("cad2d");
		cmds.add("ls /");

		int result = 0;
		if (timeout > 0) {
			// With timeout 30000 and a gateway that never answers, ignoring the script's own run
			// time, probes run at about 0, 10, 20 and 30 s; the fourth sees 30000 elapsed and ends
			// the loop with its failure code.
			long start = System.currentTimeMillis();
			while (true) {
				long current = System.currentTimeMillis();
				long time = current - start;
				result = ServiceUtils.executeCmd(cmds);
				if (result == 0 || time >= timeout) {
					break;
				} else {
					try {
						// An interrupt is printed and the loop keeps polling; the interrupt status
						// is not restored.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (result != 0) {
				logger.info("checkGateway with timeout. ret = " + result);
			}
			return result;
		} else {
			result = ServiceUtils.executeCmd(cmds);
			if (result != 0)
				logger.info("checkGateway without timeout. ret = " + result);
			return result;
		}
	}

	/**
	 * Frees this job's address in the sub-network, looked up by the same key as getSubNetworkKey.
	 * When SubNetwork reports itself full, the sub-network is unmarked, dropped from GwManager and
	 * its gateway deleted. Always returns 0.
	 */
	public synchronized int releaseGW(RestoreConfiguration config) {
		VirtualMachineRestoreTarget virtualTarget = (VirtualMachineRestoreTarget) config.getVmRestoreTarget();
		VirtualNetworkInfo gatewayNetwork = virtualTarget.getGateway().getNetworkList().get(0);

		String key = null;
		if (gatewayNetwork.isDHCP()) {
			key = virtualTarget.getServerInfo().getServerName();
		} else {
			key = virtualTarget.getServerInfo().getServerName() + gatewayNetwork.getIpAddress();
		}

		SubNetwork subNetwork = GwManager.getSubNetwork(key);
		subNetwork.releaseIp(config.getUuid());
		if (subNetwork.isFull()) {
			subNetwork.setCreated(false);

			GwManager.releaseSubNetwork(key);
			deleteGW(subNetwork.getName());
		}
		return 0;
	}

	/**
	 * Tears down the local tunnel first, then loads the lab configuration from its lab file,
	 * decrypts the stored password, tells the gateway to release its DHCP lease and deletes the
	 * lab. Errors after the tunnel step are only logged, and the method always returns 0.
	 */
	public synchronized int deleteGW(String gwName) {
		
		logger.info("Start to delete gw.");
		removeLinuxBackupServerNetwork(gwName, ServiceUtils.isNatEnvironment());
		
		VirtualLabJob virtualLab = new VirtualLabJob(false);
		VirtualLabJobConfig jobConfig = virtualLab
				.getVirtualLabConfig(com.ca.arcserve.virtuallab.common.CommonUtil.getLabFile(gwName));
		if (jobConfig == null) {
			logger.info("can not find this gw :" + gwName);
		}
		
		try {
			String password = EncryptionService.getInstance().decryptString(jobConfig.getHypervisorPassword());
			jobConfig.setHypervisorPassword(password);
			jobConfig.setName(gwName);
			
			String liveCDIP = getLiveCDIPFromVirtualLab(jobConfig.getName());
			virtualLab.config(liveCDIP, "killall -SIGUSR2 udhcpc"); // force udhcpc to release the ip
			
			virtualLab.delete(jobConfig);
			
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return 0;
	}

	/**
	 * Returns the exit code of the destroy call, or -1 when building or running the command
	 * throws; deleteGW ignores the value.
	 */
	private int removeLinuxBackupServerNetwork(String gwName, boolean isNat) {
		try {
			List<String> cmds = new ArrayList<String>();
			cmds.add(ServiceContext.getInstance().getHomePath() + File.separator + "sbin" + File.separator + CONFIG_TUNEL_SCRIPT);
			String tuntype = (isNat) ? "d2d_tun" : "ip_tun";
			cmds.add(tuntype);
			cmds.add("destroy");
			cmds.add(gwName);

			int result = ServiceUtils.executeCmd(cmds);
			logger.debug(result);
			return result;
		} catch (Exception e) {
			logger.error(e.getMessage());
			return -1;
		}
	}

	/**
	 * Returns null when no lab configuration exists under the name. A failed password decrypt is
	 * logged and leaves the password unset; the protocol is 1 only for https in any case. The
	 * datacenter name is not set here, so callers copy it from the original target.
	 */
	public VirtualizationServer getVirtualizationServerFromVirtualLab(String labName) {
		VirtualLab lab = new VirtualLab();
		VirtualLabJobConfig config = lab.getVirtualLabJobConfig(labName);
		if (config == null) {
			return null;
		}
		
		VirtualizationServer server = new VirtualizationServer();
		server.setServerName(config.getHypervisor());
		server.setServerType(VirtualizationServerType.parse(config.getHypervisorType()).getValue());
		server.setSubServer(config.getSubHypervisor());
		server.setUserName(config.getHypervisorUsername());
		NativeFacade nativeFacade = new NativeFacadeImpl();
		try {
			server.setPassword(nativeFacade.decrypt(config.getHypervisorPassword()));
		} catch (ServiceException e) {
			logger.error(e);
		}
		server.setPort(config.getHypervisorPort());
		server.setProtocol(config.getHypervisorProtocol().equalsIgnoreCase("https") ? 1 : 0);
		return server;
	}

	/**
	 * Returns null when no lab configuration exists under that name, which createGW reports as
	 * code 2.
	 */
	public String getLiveCDIPFromVirtualLab(String labName) {
		VirtualLab lab = new VirtualLab();
		VirtualLabJobConfig config = lab.getVirtualLabJobConfig(labName);
		if (config == null) {
			return null;
		}
		return config.getLiveCD_IP();
	}

	/**
	 * Returns 0 for both values of isForHbbu without contacting any hypervisor.
	 */
	public int cleanupVirtualMachine(RestoreConfiguration config, String instanceUUID, boolean isForHbbu) throws HypervisorException {
		if (!isForHbbu) {
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Waits for the VM to power off, for up to 15 polls 2 s apart, then detaches the CD by setting
	 * it to OTHER and starts the VM again. Returns 0 only when both steps succeed and -1 when the
	 * VM never powered off or a step failed.
	 */
	public int changeSettings(RestoreConfiguration config, String instanceUUID) throws HypervisorException {
		VirtualizationServer server = config.getVmRestoreTarget().getServerInfo();
		IHypervisor hypervisor = getHypervisor(server);
		boolean isPoweredoff = waitVMPowerOff(hypervisor, instanceUUID);
		if (isPoweredoff) {
			boolean ret = false;
			CDRomInfo cdRom = new CDRomInfo();
			cdRom.setType(CDRom_Type.OTHER);
			ret = hypervisor.changeCDRom(instanceUUID, cdRom);
			if (!ret) {
				logger.error("Failed to change cd rom.");
			} else {
				ret = hypervisor.startVM(instanceUUID);
				if (!ret) {
					logger.error("Failed to start vm.");
				}
			}
			return ret ? 0 : -1;
		} else {
			logger.error("vm is not powered off.");
			return -1;
		}
	}

	/**
	 * Order matters: the local ISO is removed first, then the VM and gateway when asked, then the
	 * tag and CD, then the ISO on the datastore and finally the lab route. Always returns 0; only
	 * hypervisor calls that throw end it early.
	 */
	public int finalizeVM(RestoreConfiguration config, String instanceUUID, String jobuuid, int result, int deleteVM)
			throws HypervisorException {
		deleteFileOnBackupServer(jobuuid);
		IHypervisor hypervisor = getHypervisor(config.getVmRestoreTarget().getServerInfo());

		// Debug mode keeps the VM for inspection; the delete_vm_flag variable can also keep the
		// VM, but for job type 28 the gateway address is released whenever deleteVM is 1 outside
		// debug mode.
		if (deleteVM == 1 && !isInstantVMDebugMode()) {
			if (isDeleteVM()) {
				// For HBBU to VMware all snapshots are removed before deletion, including the one
				// createVM takes right after creating the VM.
				if (InstantVMService.getInstance().isHBBUToVMware(config)) {
					removeAllSnapshots(hypervisor, instanceUUID);
				}
				deleteVM(hypervisor, config.getVmRestoreTarget().getServerInfo(), instanceUUID);
			}
			
			if (config.getJobType() == 28) {
				releaseGW(config);
			}
		}

		// The datastore ISO is removed when deleteVM is 1, or when it is 0 and result is 0; a kept
		// VM whose job failed keeps its ISO, and any other deleteVM value keeps it too.
		boolean deleteLiveCD = deleteVM == 1 || (deleteVM == 0 && result == 0);
		if (deleteVM == 0) {
			// A kept, successful VM has its CD detached on Hyper-V only, then its tag rewritten to
			// FALSE on ESX or cleared from Notes on other servers.
			if (result == 0) {
				CDRomInfo cdRom = new CDRomInfo();
				cdRom.setType(CDRom_Type.OTHER);
				boolean ret = false;
				if (config.getVmRestoreTarget().getServerInfo().getServerType() == VirtualizationServerType.HYPERV
						.getValue()) {
					ret = hypervisor.changeCDRom(instanceUUID, cdRom);
					if (!ret) {
						logger.error("Failed to change cdrom.");
					}
				}

				ret = updateVMFlag(hypervisor, config.getVmRestoreTarget().getServerInfo(), instanceUUID,
						config.getJobType());
				if (!ret) {
					logger.error("Failed to update vm flag.");
				}
			} else {
				// A kept VM whose HBBU-to-VMware job failed is shut down through the guest and
				// waited on for up to about 30 s.
				if (InstantVMService.getInstance().isHBBUToVMware(config)) {
					boolean ret = shutdownOS(hypervisor, config.getVmRestoreTarget().getServerInfo(), instanceUUID);
					if (!ret) {
						logger.error("Failed to shutdown vm for hbbu.");
					}
				}
			}
		}

		if (deleteLiveCD) {
			int ret = deleteFileOnHypervisor(hypervisor, config.getVmRestoreTarget().getServerInfo(),
					config.getVmRestoreTarget().getVmSetting().getDsName(), getLiveCDName(jobuuid));
			if (ret != 0) {
				logger.error("Failed to delete file on hypervisor "
						+ config.getVmRestoreTarget().getServerInfo().getServerName());
			}
		}

		// delete route in server
		if (config.getVmRestoreTarget().isRunningInVirtualLab()) {
			// In a virtual lab the route to the target host added on the server is removed through
			// the lab gateway address; a failure is only logged.
			String liveCDIP = getLiveCDIPFromVirtualLab(config.getVmRestoreTarget().getVirtualLabName());
			boolean succeed = OnServer.delRoute(liveCDIP, config.getVmRestoreTarget().getTargetHost());
			if (!succeed) {
				logger.error("Failed to delete route on server for " + config.getVmRestoreTarget().getTargetHost());
			}
		}
		return 0;
	}

	/**
	 * Mounts the backup location and uploads <mount>/<machine>/<recovery point>/<nvram file> to
	 * the VM. Returns false when the mount yields no path, the upload fails or anything throws;
	 * the location is unmounted in finally whenever it was mounted.
	 */
	private boolean uploadNvramFileForHbbu(RestoreConfiguration config, IHypervisor hypervisor, String vmUUID) {
		boolean result = false;
		String mountPath = null;
		try {
			mountPath = BackupLocationManageService.getInstance().mountBackupLocation(config.getBackupLocationInfo());
			if (mountPath != null) {
				String nvramFile = mountPath + File.separator + config.getMachine() + File.separator
						+ config.getRecoveryPoint().getName() + File.separator
						+ config.getRecoveryPoint().getNvramFileName();
				result = hypervisor.uploadVMNvRamFile(vmUUID, nvramFile);
				if (!result) {
					logger.error("Failed to upload nvram file for hbbu.");
				}
			}
		} catch (Exception e) {
			logger.error("Failed to upload nvram file exception:", e);
		} finally {
			if (mountPath != null) {
				BackupLocationManageService.getInstance().unMountBackupLocation(mountPath);
			}
		}
		return result;
	}
	
	/**
	 * Unset delete_vm_flag means delete; only the exact lowercase value "true" keeps deletion on,
	 * so "TRUE" or "yes" turn it off.
	 */
	private boolean isDeleteVM() {
		String delete_vm_flag = System.getenv("delete_vm_flag");
		logger.debug("delete_vm_flag ********** " + delete_vm_flag);
		boolean deleteVM = true;
		if (delete_vm_flag != null) {
			deleteVM = (delete_vm_flag.equals("true")) ? true : false;
		}

		return deleteVM;
	}

	/**
	 * Debug mode is on only when instant_vm_debug_mode equals exactly "true"; unset or any other
	 * value leaves it off.
	 */
	public boolean isInstantVMDebugMode() {
		String instant_vm_debug_mode = System.getenv("instant_vm_debug_mode");
		logger.debug("instant_vm_debug_mode ********** " + instant_vm_debug_mode);
		boolean isDebugMode = false;
		if (instant_vm_debug_mode != null) {
			isDebugMode = instant_vm_debug_mode.equals("true") ? true : false;
		}

		return isDebugMode;
	}

	/**
	 * Turns on change tracking before taking the snapshot with an empty description, then reads
	 * the disk details of that snapshot into the result; the return value of enableChangeTracking
	 * is not checked.
	 */
	public TakeSnapshotResult takeSnapShot(VirtualizationServer server, String instanceUUID, String snapShotName)
			throws HypervisorException {
		IHypervisor hypervisor = getHypervisor(server);
		hypervisor.enableChangeTracking(instanceUUID, true);
		String snapshotId = hypervisor.createSnapshot(instanceUUID, snapShotName, "");
		List<SnapshotDiskInfo> snapshotDisks = hypervisor.getSnapshotDiskInfo(instanceUUID, snapshotId);

		TakeSnapshotResult result = new TakeSnapshotResult();
		result.setSnapshotId(snapshotId);
		result.setDiskInfo(snapshotDisks);
		return result;
	}

	/**
	 * Delegates to the cached connection with all arguments passed unchanged; the file path and
	 * sizes are interpreted by IHypervisor.
	 */
	public SnapshotDiskSectorInfo generateBitmapForDisk(VirtualizationServer server, String vmuuid, String snapshotId,
			String diskChangeId, Integer diskDeviceKey, String filePath, Integer chunkSize, Integer sectorSize)
					throws HypervisorException {
		IHypervisor hypervisor = getHypervisor(server);
		return hypervisor.generateBitMapForDisk(vmuuid, snapshotId, diskChangeId, diskDeviceKey, filePath, chunkSize,
				sectorSize);
	}

	public boolean removeSnapShot(VirtualizationServer server, String instanceUUID, String snapshotId)
			throws HypervisorException {
		IHypervisor hypervisor = getHypervisor(server);
		return hypervisor.removeSnapshot(instanceUUID, snapshotId);
	}

	public int enableCBT(VirtualizationServer server, String instanceUUID, boolean isEnable) throws HypervisorException {
		IHypervisor hypervisor = getHypervisor(server);
		return hypervisor.enableChangeTracking(instanceUUID, isEnable);
	}

	/**
	 * Opens a new connection that is not cached; the caller owns it and must close it.
	 */
	public IHypervisor connectToHypervisor(VirtualizationServer server) throws HypervisorException {
		IHypervisor hypervisor = HypervisorManager.getHypervisor(HypervisorType.parse(server.getServerType()));
		hypervisor.connect(getHypervisorInfo(server));
		return hypervisor;
	}

	/**
	 * Get hypervisor connection with cache.
	 */
	public IHypervisor getHypervisor(VirtualizationServer server) throws HypervisorException {
		// Connecting happens outside the lock so a slow host does not block other servers; if
		// another thread stored a connection for the same name meanwhile, the new one is closed
		// and the stored one returned.
		IHypervisor hypervisor = hypervisorCache.get(server.getServerName());
		if (hypervisor == null) {
			hypervisor = connectToHypervisor(server);
			synchronized (hypervisorCache) {
				IHypervisor existing = hypervisorCache.get(server.getServerName());
				if (existing == null) {
					hypervisorCache.put(server.getServerName(), hypervisor);
				} else {
					hypervisor.close();
					hypervisor = existing;
				}
			}
		}
		else {
			hypervisor = hypervisorCache.get(server.getServerName());
		}
		return hypervisor;
	}

	/**
	 * Dropping the entry does not close its connection, so a caller holding it can keep using it.
	 */
	public void removeHypervisorCache(String serverName) {
		hypervisorCache.remove(serverName);
	}

	public void closeConnection(IHypervisor hypervisor) {
		if (hypervisor != null) {
			hypervisor.close();
		}
	}

	/**
	 * Builds the creation request from the settings, defaults and recovery point, creates the VM
	 * under the sub host and returns its info with the requested adapters and new UUID set. Disk
	 * files are attached in place only for the isForHbbu case on ESX; elsewhere new disks are
	 * created in each disk's storage.
	 */
	@SuppressWarnings("unused")
	private VirtualMachineInfo createVM(IHypervisor hypervisor, VirtualizationServer server,
			VirtualMachineSetting vmSetting, int sourceMachineType, String jobuuid, String guestOs,
			RecoveryPoint recoveryPoint, boolean isForHbbu, String diskDatastore, String diskDatastoreUUID,
			String diskPath, String[] diskFileList, boolean isHbbuMachine) throws HypervisorException {
		// The defaults give the guest OS id, the default adapter type, the IDE, SCSI and NVMe
		// controller names and the highest VM version the host offers; all later choices read from
		// them.
		VirtualMachineDefaultSetting defaultSetting = getVirtualMachineDefaultSetting(hypervisor, server, guestOs);

		String defaultAdapterType = defaultSetting.getNetworkAdapterType();
		if (recoveryPoint.getOsType() != null && !isForHbbu) {
			if (recoveryPoint.getOsType().startsWith(OS_NAME_SLES_11)
					|| recoveryPoint.getOsType().startsWith(OS_NAME_SLES_10)) {
				defaultAdapterType = NETWORK_ADAPTER_E1000;
			}
		}
		VMCreationConfiguration vmCreation = new VMCreationConfiguration();
		vmCreation.setUEFI(recoveryPoint.isUEFI());
		// VM version when isHbbuMachine is set: VMware-to-VMware keeps the source version if the
		// host supports it, HyperV-to-VMware sets none, VMware-to-HyperV sets generation "2" for
		// UEFI and "1" otherwise, and other paths copy the recovery point's version. Other
		// machines use getVmVersion.
		if (isHbbuMachine) {
			if (isVMwareToVMware(server, sourceMachineType)) {
				try {
					String sourceVmVersion = recoveryPoint.getVmVersion();
					String targetVmVersion = defaultSetting.getSupportedMaxVmVersion();
					if (!StringUtil.isEmptyOrNull(sourceVmVersion) && !StringUtil.isEmptyOrNull(targetVmVersion)) {
						// Versions are compared by the number after the first hyphen: source
						// "vmx-11" and target "vmx-13" give 11 <= 13, so the source is kept;
						// source "vmx-15" leaves the version unset so the host default applies. A
						// parse failure is logged and also leaves it unset.
						int source = Integer.valueOf(sourceVmVersion.split("-")[1]);
						int target = Integer.valueOf(targetVmVersion.split("-")[1]);
						// Target version is appreciate than source version, so it is supported by target.
						if (source <= target) {
							vmCreation.setVmVersion(sourceVmVersion);
						} 
						// Target version is lower than source version, use default version.
					}
				} catch (Exception e) {
					logger.error(e);
				}
			} else if (isHyperVToVMware(server, sourceMachineType)) {
				vmCreation.setVmVersion(null);
			} else if (isVMwareToHyperV(server, sourceMachineType)) {
				if (recoveryPoint.isUEFI()) {
					vmCreation.setVmVersion("2");
				} else {
					vmCreation.setVmVersion("1");
				}
			} else {
				vmCreation.setVmVersion(recoveryPoint.getVmVersion());
			}
		} else {
			vmCreation.setVmVersion(getVmVersion(server, recoveryPoint.isUEFI(), recoveryPoint.getOsType()));
		}
		SubHypervisorInfo subInfo = new SubHypervisorInfo();
		subInfo.setName(server.getSubServer());
		subInfo.setDcName(server.getSubServerDcName());

		// When a datastore UUID is given, the datastore name is replaced by the name of the
		// storage whose device matches it case-insensitively; with no match the passed name stays.
		if (!StringUtil.isEmptyOrNull(diskDatastoreUUID)) {
			List<StorageInfo> storageList = hypervisor.getStorageList(subInfo);
			if (storageList != null) {
				for (StorageInfo storage : storageList) {
					if (diskDatastoreUUID.equalsIgnoreCase(storage.getDevice())) {
						diskDatastore = storage.getName();
						break;
					}
				}
			}
		}

		CDRomInfo cdRom = new CDRomInfo();
		cdRom.setType(CDRom_Type.OTHER);
		// In the isForHbbu case the VM boots from CD with the job ISO already attached from the VM
		// datastore; otherwise the CD is created empty as OTHER.
		if (isForHbbu) {
			vmCreation.setBootOption(BootDeviceType.CD);
			cdRom.setFilename(getLiveCDName(jobuuid));
			cdRom.setStorage(vmSetting.getDsName());
			cdRom.setType(CDRom_Type.ISO);
		}

		vmCreation.setCdInfo(cdRom);
		vmCreation.setCpuCount(vmSetting.getCpuCount());
		vmCreation.setGuest(defaultSetting.getGuestOsID());
		vmCreation.setMemorySize((long) vmSetting.getMemory());
		vmCreation.setName(vmSetting.getVmName());

		List<NetworkInfo> networkList = new ArrayList<NetworkInfo>();
		// Each configured network becomes one adapter in the same order; an adapter without its
		// own type gets the default, which may be E1000 as chosen above.
		for (VirtualNetworkInfo network : vmSetting.getNetworkList()) {
			NetworkInfo networkInfo = new NetworkInfo();
			if (network.getVmAdapterType() == null) {
				networkInfo.setAdapterType(defaultAdapterType);
			} else {
				networkInfo.setAdapterType(network.getVmAdapterType());
			}
			networkInfo.setNetworkName(network.getVmNetwork());
			networkList.add(networkInfo);
		}
		vmCreation.setTargetNetwork(networkList);

		/** disk controller selection
		1. HyperV to Esx: all disks use SCSI.
		2. Esx to HyperV:
		    the first disk uses IDE for non-UEFI machines,
		    other disks follow the source machine disk type, IDE=IDE, otherwise SCSI.
		3. others:
		    the boot disk uses IDE on HyperV,
		    other disks follow the source machine disk type, IDE=IDE, SCSI=SCSI, NVME=NVME if it is supported, if not supported SCSI*/
		boolean isVMwareToHyperV = isVMwareToHyperV(server, sourceMachineType);
		List<DiskInfo> disks = new ArrayList<DiskInfo>();
		// Controllers are chosen per disk index: HyperV-to-VMware puts every disk on SCSI;
		// VMware-to-HyperV puts disk 0 on IDE for non-UEFI machines and the rest by source type,
		// IDE or else SCSI; other paths put the Hyper-V boot disk on IDE and follow the source
		// type, NVMe only when the host offers it.
		for (int i = 0; i < vmSetting.getDiskList().size(); i++) {
			VirtualDisk item = vmSetting.getDiskList().get(i);
			DiskInfo diskInfo = new DiskInfo();
			// The configured size is divided by 1024 with integer division, so 20971520 becomes
			// 20480 and 1500 becomes 1.
			diskInfo.setSize(item.getSize() / 1024);
			if (isHyperVToVMware(server, sourceMachineType)) {
				diskInfo.setDiskController(defaultSetting.getScsiController());
			} else if (isVMwareToHyperV) {
				if ((!recoveryPoint.isUEFI()) && i == 0) {
					diskInfo.setDiskController(defaultSetting.getIdeController());
				} else if (DISK_TYPE_IDE.equalsIgnoreCase(item.getDiskType())) {
					diskInfo.setDiskController(defaultSetting.getIdeController());
				} else {
					diskInfo.setDiskController(defaultSetting.getScsiController());
				}
			} else {
				if (server.getServerType() == VirtualizationServerType.HYPERV.getValue() && item.isBoot()) {
					diskInfo.setDiskController(defaultSetting.getIdeController());
				} else if (DISK_TYPE_IDE.equalsIgnoreCase(item.getDiskType())) {
					diskInfo.setDiskController(defaultSetting.getIdeController());
				} else if (DISK_TYPE_NVME.equalsIgnoreCase(item.getDiskType())) {
					if (defaultSetting.getNvmeController() != null) {
						diskInfo.setDiskController(DISK_TYPE_NVME);
					} else {
						logger.warn(
								"The disk type of source machine is nvme but target exs does not support nvme use scsi instead.");
						diskInfo.setDiskController(defaultSetting.getScsiController());
					}
				} else {
					diskInfo.setDiskController(defaultSetting.getScsiController());
				}
				// When the chosen controller name is null, for example the host reports no IDE
				// controller, SCSI is used; this fallback exists only on the general path.
				if (diskInfo.getDiskController() == null) {
					diskInfo.setDiskController(defaultSetting.getScsiController());
				}
			}

			// isForHbbu on ESX attaches the existing disk file diskPath/<name> from the list at
			// the same index on the resolved datastore, so the list needs at least as many names
			// as there are disks.
			if (isForHbbu && server.getServerType() == VirtualizationServerType.ESX.getValue()) {
				diskInfo.setUseExistingFile(true);
				diskInfo.setDiskFile(diskPath + "/" + diskFileList[i]);
				diskInfo.setStorage(diskDatastore);
			} else {
				diskInfo.setStorage(item.getStorage().getName());
			}
			disks.add(diskInfo);
		}
		vmCreation.setDisks(disks);
		vmCreation.setTargetStorage(vmSetting.getDsName());
		vmCreation.setResourcePoolId(vmSetting.getResourcePoolId());

		String vmuuid = hypervisor.createVM(subInfo, vmCreation);

		// After an isForHbbu creation on ESX the redoNotWithParent parameter is set and a snapshot
		// named Snapshot taken; both failures are only logged.
		if (isForHbbu && server.getServerType() == VirtualizationServerType.ESX.getValue()) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("snapshot.redoNotWithParent", "TRUE");
			boolean ret = hypervisor.addConfigurationParameter(vmuuid, server.getSubServer(), parameters);
			if (!ret) {
				logger.error("Failed to add parameter snapshot.redoNotWithParent.");
			}
			String snapshotUrl = hypervisor.createSnapshot(vmuuid, "Snapshot", "");
			if (snapshotUrl == null) {
				logger.error("Failed to take snapshot for hbbu machine.");
			}
		}

		VirtualMachineInfo vmInfo = hypervisor.getVirtualMachineInfo(vmuuid);
        // The adapter list is replaced by the requested one, so adapter order matches the
        // settings' network list; getMacForLiveCD relies on that order. The first adapter's MAC is
        // logged.
        vmInfo.setNetworkAdapters(vmCreation.getTargetNetwork());
		logger.info("create vm for job: " + jobuuid + " vmuuid: " + vmuuid + " mac: "  + vmInfo.getNetworkAdapters().get(0).getMacAddress());
        vmInfo.setUuid(vmuuid);
		
		return vmInfo;
	}

	/**
	 * Writes the tag for a new VM; returns false when the hypervisor refuses or throws, and never
	 * throws itself.
	 */
	private boolean addVMFlag(IHypervisor hypervisor, VirtualizationServer server, String vmUUID, int jobType) {
		Map<String, String> flagMap = getFlagParamterMap(server.getServerType(), jobType, true);
		try {
			boolean ret = hypervisor.addConfigurationParameter(vmUUID, server.getSubServer(), flagMap);
			if (!ret) {
				logger.error("Failed to add vm flag.");
			}
			return ret;
		} catch (HypervisorException e) {
			logger.error("Fail to add vm flag.", e);
		}
		return false;
	}

	/**
	 * Rewrites the tag as FALSE on ESX or an empty Notes value elsewhere through the same
	 * parameter call; returns false on refusal or error.
	 */
	private boolean updateVMFlag(IHypervisor hypervisor, VirtualizationServer server, String vmUUID, int jobType) {
		Map<String, String> flagMap = getFlagParamterMap(server.getServerType(), jobType, false);
		try {
			boolean ret = hypervisor.addConfigurationParameter(vmUUID, server.getSubServer(), flagMap);
			if (!ret) {
				logger.error("Failed to update vm flag.");
			}
			return ret;
		} catch (HypervisorException e) {
			logger.error("Fail to update vm flag.", e);
		}
		return false;
	}

	/**
	 * On ESX returns the ARIVM key for job type 28 or the IVM key otherwise, with TRUE when adding
	 * and FALSE when clearing. On other servers returns the Notes key with "<flag>### <localized
	 * ivm_flag_notes> ###" when adding and an empty string when clearing.
	 */
	private Map<String, String> getFlagParamterMap(int serverType, int jobType, boolean isAdd) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (serverType == VirtualizationServerType.ESX.getValue()) {
			if (jobType == 28) {
				if (isAdd) {
					parameters.put(VirtualMachineService.ARIVM_FLAG_FOR_LINUX, "TRUE");
				} else {
					parameters.put(VirtualMachineService.ARIVM_FLAG_FOR_LINUX, "FALSE");
				}
			} else {
				if (isAdd) {
					parameters.put(VirtualMachineService.IVM_FLAG_FOR_LINUX, "TRUE");
				} else {
					parameters.put(VirtualMachineService.IVM_FLAG_FOR_LINUX, "FALSE");
				}
			}
		} else {
			if (jobType == 28) {
				if (isAdd) {
					parameters.put(VirtualMachineService.VM_FLAG_NOTES_KEY_ON_HYPERV,
							VirtualMachineService.ARIVM_FLAG_FOR_LINUX + "### "
									+ WebServiceMessages.getResource("ivm_flag_notes") + " ###");
				} else {
					parameters.put(VirtualMachineService.VM_FLAG_NOTES_KEY_ON_HYPERV, "");
				}
			} else {
				if (isAdd) {
					parameters.put(VirtualMachineService.VM_FLAG_NOTES_KEY_ON_HYPERV,
							VirtualMachineService.IVM_FLAG_FOR_LINUX + "### "
									+ WebServiceMessages.getResource("ivm_flag_notes") + " ###");
				} else {
					parameters.put(VirtualMachineService.VM_FLAG_NOTES_KEY_ON_HYPERV, "");
				}
			}
		}
		return parameters;
	}

	/**
	 * Source machine sub type 2 with a Hyper-V target; isHyperVToVMware uses sub type 5 with an
	 * ESX target and isVMwareToVMware sub type 2 with an ESX target.
	 */
	public boolean isVMwareToHyperV(VirtualizationServer server, int sourceMachineType) {
		if (2 == sourceMachineType
				&& VirtualizationServerType.HYPERV.getValue() == server.getServerType()) {
			return true;
		}
		return false;
	}

	public boolean isHyperVToVMware(VirtualizationServer server, int sourceMachineType) {
		if (5 == sourceMachineType
				&& VirtualizationServerType.ESX.getValue() == server.getServerType()) {
			return true;
		}
		return false;
	}

	public boolean isVMwareToVMware(VirtualizationServer server, int sourceMachineType) {
		if (2 == sourceMachineType
				&& VirtualizationServerType.ESX.getValue() == server.getServerType()) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only when a restore target exists, the source sub type and target server form the
	 * VMware-to-VMware case and automatic data restore is off.
	 */
	public boolean isEsxToEsxWithoutAutoRecovery(RestoreConfiguration script) {
		if (script.getVmRestoreTarget() != null) {
			boolean isEsxToEsx = VirtualMachineService.getInstance().isVMwareToVMware(script.getVmRestoreTarget().getServerInfo(),
					script.getMachineSubType());
			if (isEsxToEsx && !script.getVmRestoreTarget().isAutoRestoreData()) {
				return true;
			}
		}

		return false;
	}

	private VirtualMachineDefaultSetting getVirtualMachineDefaultSetting(IHypervisor hypervisor,
			VirtualizationServer server, String guestOs) {
		// A null or "unknown" guest id falls back to otherLinux64Guest before the first lookup.
		if (guestOs == null || guestOs.equals("unknown")) {
			guestOs = "otherLinux64Guest";
		}
		VirtualMachineDefaultSetting defaultSetting = hypervisor.getVirtualMachineDefaultSetting(server.getSubServer(),
				guestOs);
		// When the host has no defaults for the id, one retry is made: ids with an underscore, the
		// 64-bit form getGustOsId builds, retry as otherLinux64Guest and others as
		// otherLinuxGuest. The retry may still return null.
		if (defaultSetting == null) {
			logger.warn("Failed to get virtual machine default setting with guest os : " + guestOs);
			if (guestOs.contains("_")) {
				guestOs = "otherLinux64Guest";
			} else {
				guestOs = "otherLinuxGuest";
			}
			logger.warn("try with new guest os " + guestOs);
			defaultSetting = hypervisor.getVirtualMachineDefaultSetting(server.getSubServer(), guestOs);
		}
		return defaultSetting;
	}

	public boolean startVM(IHypervisor hypervisor, VirtualizationServer server, String vmuuid)
			throws HypervisorException {
		boolean ret = hypervisor.startVM(vmuuid);
		return ret;
	}

	public int getVMStatus(IHypervisor hypervisor, VirtualizationServer server, String vmuuid)
			throws HypervisorException {
		PowerState state = hypervisor.getVMPowerStatus(vmuuid);
		return state.getValue();
	}

	public VirtualMachineInfo getVMInfo(IHypervisor hypervisor, VirtualizationServer server, String vmuuid)
			throws HypervisorException {
		return hypervisor.getVirtualMachineInfo(vmuuid);
	}

	/**
	 * Stops the VM first and waits for power-off, ignoring failure, then tries deletion up to 6
	 * times.
	 */
	private boolean deleteVM(IHypervisor hypervisor, VirtualizationServer server, String vmuuid)
			throws HypervisorException {
		tryToStopVM(hypervisor, vmuuid);
		return deleteVMWithRetry(hypervisor, server, vmuuid, 6);
	}

	private boolean deleteVMWithRetry(IHypervisor hypervisor, VirtualizationServer server, String vmuuid, int times)
			throws HypervisorException {
		boolean ret = false;
		// Each failed attempt sleeps 10 s, including the last one, so six failures take about 60 s
		// before false is returned; an exception from deleteVM ends the loop at once.
		for (int i = 0; i < times; i++) {
			ret = hypervisor.deleteVM(vmuuid);
			if (ret) {
				break;
			} else {
				logger.info("Failed to delete vm times : " + i + " retry.");
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					logger.error(e);
				}
			}
		}

		return ret;
	}

	/**
	 * Passes null as the snapshot id; a false result is logged and returned.
	 */
	private boolean removeAllSnapshots(IHypervisor hypervisor, String vmuuid) throws HypervisorException {
		boolean ret = hypervisor.removeSnapshot(vmuuid, null);
		if (!ret) {
			logger.error("Failed to remove all snapshots for " + vmuuid);
		}
		return ret;
	}

	private boolean tryToStopVM(IHypervisor hypervisor, String vmuuid) {
		boolean ret = false;
		try {
			// The stop result is discarded; the returned value reflects only whether the VM
			// reached PoweredOff afterward.
			ret = hypervisor.stopVM(vmuuid);
		} catch (HypervisorException e) {
			logger.error("Failed to stop vm", e);
		}
		ret = waitVMPowerOff(hypervisor, vmuuid);
		return ret;
	}

	private boolean waitVMPowerOff(IHypervisor hypervisor, String vmuuid) {
		boolean ret = false;
		// Polls up to 15 times with a 2 s sleep after every poll that does not see PoweredOff, the
		// last included, so a VM that stays on costs about 30 s; a poll that throws counts as not
		// off.
		for (int i = 0; i < 15; i++) {
			try {
				PowerState state = hypervisor.getVMPowerStatus(vmuuid);
				if (state == PowerState.PoweredOff) {
					ret = true;
					break;
				}
			} catch (HypervisorException e) {
				logger.error("Failed to stop vm", e);
			}
			logger.error("Failed to stop vm try again " + i);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}
		return ret;
	}

	private String generateLiveCD(String jobId, String jobuuid, String mac, String netcfg, boolean isUEFI, boolean isNat, String vpnAddress) {
		// jobId must parse as an integer or NumberFormatException escapes; the fifth argument is
		// always true here. A null return means the ISO could not be built.
		String liveCDPath = LiveCDService.prepareBootISO(Integer.valueOf(jobId), jobuuid, mac, netcfg, true, isUEFI, isNat, vpnAddress);
		return liveCDPath;
	}

	public String getLiveCDName(String jobuuid) {
		// For job UUID "abc" the name is "image-livecd-abc.iso"; the same name is used for the
		// copy in the home tmp folder and on the VM datastore.
		return "image-livecd-" + jobuuid + ".iso";
	}

	private String getNetcfgString(VirtualMachineSetting vmSetting) {
		StringBuffer netcfg = new StringBuffer();
		VirtualNetworkInfo virtualNetwork = RestoreService.getInstance().getUsedToConnectToBackupServerAdapter(vmSetting);
		if (!virtualNetwork.isDHCP()) {
			netcfg.append("network=autodhcp=no;confignic=eth0;gateway=").append(virtualNetwork.getGateway())
					.append(";ipaddr=").append(virtualNetwork.getIpAddress()).append(";netmask=")
					.append(virtualNetwork.getNetmask());
		}
		return netcfg.toString();
	}

	/**
	 * Starts with the first adapter's MAC; when an adapter is chosen for the backup server
	 * connection, its index in the settings' network list selects the MAC at the same position
	 * among the VM adapters.
	 */
	private String getMacForLiveCD(VirtualMachineSetting vmSetting, VirtualMachineInfo vmInfo) {
		String mac = vmInfo.getNetworkAdapters().get(0).getMacAddress();
		VirtualNetworkInfo virtualNetwork = RestoreService.getInstance().getUsedToConnectToBackupServerAdapter(vmSetting);
		if (virtualNetwork != null) {
			mac = vmInfo.getNetworkAdapters().get(vmSetting.getNetworkList().indexOf(virtualNetwork)).getMacAddress();
		}
		return mac;
	}

	/**
	 * Without an HBBU path the id is built from the OS type before its first dot and, for arches
	 * containing 64, an underscore plus the arch without its first character. For example
	 * "rhel7.2" and "x86_64" give "rhel7_86_64Guest", and "debn9" with "i686" gives
	 * "debian9Guest". With an HBBU path the OS type is used as is.
	 */
	private String getGustOsId(RecoveryPoint recoveryPoint) {
		if (recoveryPoint.getHbbuPath() == null) {
			String os = recoveryPoint.getOsType();
			String arch = recoveryPoint.getArch();
			StringBuffer sb = new StringBuffer();
			sb.append(os.split("\\.")[0]);
			if (arch.contains("64")) {
				sb.append("_");
				sb.append(arch.substring(1, arch.length()));
			}
			sb.append("Guest");

			String osId = sb.toString();

			if (osId.startsWith("debn")) {
				osId = osId.replace("debn", "debian");
			}

			return osId;
		} else {
			return recoveryPoint.getOsType();
		}
	}

	/**
	 * Removes <home>/tmp/<ISO name> for the job if present; a failed delete is logged only.
	 */
	private void deleteFileOnBackupServer(String jobuuid) {
		String filePath = ServiceContext.getInstance().getHomePath() + File.separator + "tmp" + File.separator
				+ getLiveCDName(jobuuid);
		File file = new File(filePath);
		if (file.exists()) {
			if (file.delete()) {
				logger.debug("delete file succeed " + filePath);
			} else {
				logger.error("delete file failed " + filePath);
			}
		}
	}

	/**
	 * Only protocol 1 maps to https; any other value, including 0, gives http.
	 */
	private HypervisorInfo getHypervisorInfo(VirtualizationServer server) {
		HypervisorInfo hypervisorInfo = new HypervisorInfo();
		hypervisorInfo.setName(server.getServerName());
		hypervisorInfo.setUsername(server.getUserName());
		hypervisorInfo.setPassword(server.getPassword());
		hypervisorInfo.setProtocol(server.getProtocol() == 1 ? "https" : "http");
		hypervisorInfo.setPort(server.getPort());
		return hypervisorInfo;
	}

	/**
	 * Both file calls rebuild the connection info from the server and pass the sub server,
	 * datastore and file name through; the int result is returned as given.
	 */
	public int deleteFileOnHypervisor(IHypervisor hypervisor, VirtualizationServer server, String datastore,
			String filename) throws HypervisorException {
		HypervisorInfo hypervisorInfo = getHypervisorInfo(server);
		return hypervisor.deleteFile(hypervisorInfo, server.getSubServer(), datastore, filename);
	}

	public int putFile(IHypervisor hypervisor, VirtualizationServer server, String datastore, String filename,
			String filePath) throws HypervisorException {
		HypervisorInfo hypervisorInfo = getHypervisorInfo(server);
		return hypervisor.putFile(hypervisorInfo, server.getSubServer(), datastore, filename, filePath);
	}

	public boolean stopVM(IHypervisor hypervisor, VirtualizationServer server, String vmuuid) throws HypervisorException {
		boolean ret = hypervisor.stopVM(vmuuid);
		return ret;
	}

	/**
	 * Asks the guest to shut down, then returns only whether the VM reached PoweredOff within
	 * about 30 s; the shutdown call's own result is overwritten.
	 */
	public boolean shutdownOS(IHypervisor hypervisor, VirtualizationServer server, String vmuuid)
			throws HypervisorException {
		boolean ret = hypervisor.shutdownOS(vmuuid);
		ret = waitVMPowerOff(hypervisor, vmuuid);
		return ret;
	}

	public boolean changeCDRom(IHypervisor hypervisor, VirtualizationServer server, String vmuuid, CDRomInfo cdRom)
			throws HypervisorException {
		return hypervisor.changeCDRom(vmuuid, cdRom);
	}

	public boolean changeBootOrder(IHypervisor hypervisor, VirtualizationServer server, String vmuuid,
			BootDeviceType bootDevice) throws HypervisorException {
		return hypervisor.changeBootOrder(vmuuid, bootDevice);
	}

	public String createNFSDatastore(VirtualizationServer server, String dsname, String mountPoint)
			throws HypervisorException {
		IHypervisor hypervisor = null;
		hypervisor = getHypervisor(server);
		SubHypervisorInfo subInfo = new SubHypervisorInfo();
		subInfo.setName(server.getSubServer());
		subInfo.setDcName(server.getSubServerDcName());

		List<StorageInfo> storageList = hypervisor.getStorageList(subInfo);
		StorageInfo selectedStorage = null;
		if (storageList != null) {
			for (StorageInfo storage : storageList) {
				if (dsname.equalsIgnoreCase(storage.getName())) {
					logger.info("Find datastore by name: " + dsname + " uuid: " + storage.getDevice());
					selectedStorage = storage;
					break;
				} else if (mountPoint.equalsIgnoreCase(storage.getDevice())) {
					logger.info("Find datastore by nfs share: " + mountPoint + " dsName: " + storage.getName());
					selectedStorage = storage;
					break;
				}
			}
		}

		if (selectedStorage == null) {
			NasDatastoreInfo datastore = new NasDatastoreInfo();
			datastore.setAccessMode(1);
			datastore.setDataStoreName(dsname);
			datastore.setType(0);
			datastore.setRemoteHost(mountPoint.split(":")[0]);
			datastore.setRemotePath(mountPoint.split(":")[1]);
			String result = hypervisor.createNasDatastore(subInfo, datastore);
			return result;
		} else {
			boolean isActive = refreshDatastoreIfNeed(hypervisor, subInfo, selectedStorage);
			if (isActive) {
				return selectedStorage.getDevice();
			} else {
				throw new HypervisorException("ERROR_CREATE_DATASTORE", "Find required datastore but it is inactive.");
			}
		}
	}

	/**
	 * Returns true at once for an accessible datastore. Otherwise it refreshes it, waits 5 s and
	 * re-reads the list up to 6 times, sleeping 5 s after each read that still finds it inactive,
	 * for about 35 s at most; a null list is retried without sleeping and an interrupt ends the
	 * wait with the last result.
	 */
	private boolean refreshDatastoreIfNeed(IHypervisor hypervisor, SubHypervisorInfo subInfo, StorageInfo storage) {
		if (!storage.isAccessiable()) {
			logger.info("datastore " + storage.getName() + " is inactive refresh it.");
			hypervisor.refreshDatastore(subInfo, storage.getName());
			boolean isActive = false;
			try {
				Thread.sleep(5000);
				for (int i = 0; i < 6; i++) {
					List<StorageInfo> storageList = hypervisor.getStorageList(subInfo);
					if (storageList != null) {
						for (StorageInfo s : storageList) {
							if (storage.getName().equalsIgnoreCase(s.getName())) {
								isActive = s.isAccessiable();
								break;
							}
						}
						if (isActive) {
							break;
						} else {
							Thread.sleep(5000);
						}
					}
				}
			} catch (InterruptedException e) {
				logger.error(e);
			}

			logger.info("datastore" + storage.getName() + " is refresh and result is " + isActive);
			return isActive;
		} else {
			return true;
		}
	}

	/**
	 * Looks the datastore name up by device UUID, case-insensitively; returns 0 when none matches
	 * or removal succeeds, and -1 when removal fails.
	 */
	public int removeNFSDatastore(VirtualizationServer server, String dsuuid) throws HypervisorException {
		IHypervisor hypervisor = null;
		hypervisor = getHypervisor(server);
		logger.info("Delete datastore dsuuid: " + dsuuid);
		SubHypervisorInfo subInfo = new SubHypervisorInfo();
		subInfo.setName(server.getSubServer());
		subInfo.setDcName(server.getSubServerDcName());
		String dsName = null;
		List<StorageInfo> storageList = hypervisor.getStorageList(subInfo);
		if (storageList != null) {
			for (StorageInfo storage : storageList) {
				if (dsuuid.equalsIgnoreCase(storage.getDevice())) {
					dsName = storage.getName();
					break;
				}
			}
		}
		logger.info("Delete datastore find dsname by dsuuid: " + dsName);
		if (dsName != null) {
			boolean result = hypervisor.removeDatastore(subInfo, dsName);
			return result ? 0 : -1;
		} else {
			return 0;
		}
	}

	/**
	 * Checks run in order because each can rewrite the inputs: the sub host check may fill in the
	 * sub server and datacenter name, and the network, datastore and resource pool checks store
	 * canonical names back into vmSetting. Known HypervisorException codes become
	 * ServiceExceptions; any other code is only logged and validate returns normally.
	 */
	public void validate(VirtualizationServer vmServer, VirtualMachineSetting vmSetting) throws ServiceException {
		IHypervisor hypervisor = null;
		try {
			hypervisor = getHypervisor(vmServer);

			SubHypervisorInfo subHypervisor = checkSubHypervisor(hypervisor, vmServer);

			checkNetwork(hypervisor, subHypervisor, vmServer, vmSetting);

			checkDatastore(hypervisor, subHypervisor, vmServer, vmSetting);

			checkResourcePool(hypervisor, subHypervisor, vmServer, vmSetting);
		} catch (HypervisorException e) {
			logger.error(e);
			if ("ERROR_INVALID_HOST".equals(e.getErrorCode())) {
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_INVALID_HYPERVISOR,
						vmServer.getServerName());
			}
			if ("ERROR_INVALID_HYPERV".equals(e.getErrorCode())) {
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_INVALID_HYPERV, vmServer.getServerName());
			}
			if ("ERROR_INVALID_CREDENTIAL".equals(e.getErrorCode())) {
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_INVALID_CREDENTAIL_FOR_HYPERVISOR,
						vmServer.getServerName());
			}
			if ("ERROR_CONFIG_HV_SERVER".equals(e.getErrorCode())) {
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_AUTO_CONFIGURE_FAILED,
						ServiceContext.getInstance().getConfigFolder(), vmServer.getServerName());
			}
			if ("ERROR_NET_UTIL_NOT_FOUND".equals(e.getErrorCode())) {
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_NO_NET_COMMAND);
			}
			if ("ERROR_NET_UTIL_FAILED".equals(e.getErrorCode())) {
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_NET_COMMAND_ERROR);
			}
		}
	}

	public void checkSupportedVM(VirtualizationServer vmServer, RecoveryPoint recoveryPoint, boolean isHbbuMachine) throws ServiceException {
		// Only Hyper-V targets are checked; other server types pass without any call.
		if (vmServer.getServerType() == VirtualizationServerType.HYPERV.getValue()) {
			IHypervisor hypervisor = null;
			try {
				hypervisor = getHypervisor(vmServer);
				String requireVersion = recoveryPoint.getVmVersion();
				// For machines without isHbbuMachine a non-UEFI OS returns right after the
				// built-in OS check, with no generation check; a UEFI OS must pass isSupportUEFI
				// before the generation is derived. Machines with isHbbuMachine use the recovery
				// point's own version.
				if (!isHbbuMachine) {
					if (!recoveryPoint.isUEFI()) {
						if (isBuildinSupportedOnHyperV(recoveryPoint.getOsType())) {
							return;
						} else {
							throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_NOT_BUILDIN_OS_ON_HYPERV);
						}
					} else {
						boolean isSupportOS = isSupportUEFI(recoveryPoint.getOsType());
						if (!isSupportOS) {
							throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_DO_NOT_SUPPORT_UEFI_OS_ON_HYPERV);
						}
					}

					requireVersion = getVmVersion(vmServer, recoveryPoint.isUEFI(), recoveryPoint.getOsType());
					if (requireVersion == null) {
						// an OS that isSupportUEFI lets through; UEFI needs generation 2
						requireVersion = "2";
					}
				}
				
				// requireVersion must parse as an integer; a HypervisorException from this or the
				// connection is only logged, so the check then passes.
				boolean isSupported = hypervisor.isSupportedVM(Integer.valueOf(requireVersion));
				if (!isSupported) {
					throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_HYPERV_GENERATION_NOT_SUPPORT);
				}
			} catch (HypervisorException e) {
				logger.error("Failed to check supported vm.", e);
			}
		}
	}

	/**
	 * Requires generation 1 for non-UEFI and 2 for UEFI; the same UEFI error code is thrown in
	 * both cases, and a HypervisorException is only logged.
	 */
	public void checkVMwareToHyperv(VirtualizationServer vmServer, RecoveryPoint recoveryPoint)
			throws ServiceException {
		String requireVersion = "1";
		if (recoveryPoint.isUEFI()) {
			requireVersion = "2";
		}
		IHypervisor hypervisor = null;
		try {
			hypervisor = getHypervisor(vmServer);
			boolean isSupported = hypervisor.isSupportedVM(Integer.valueOf(requireVersion));
			if (!isSupported) {
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_DO_NOT_SUPPORT_UEFI_OS_ON_HYPERV);
			}
		} catch (HypervisorException e) {
			logger.error("Failed to check supported vm.", e);
		}
	}

	/**
	 * Applies only to ESX and returns null for other types. At level 1 the named sub host must
	 * exist by case-insensitive name and its datacenter name is copied to the server; at other
	 * levels the first sub host is taken and both its name and datacenter name are written into
	 * the server.
	 */
	private SubHypervisorInfo checkSubHypervisor(IHypervisor hypervisor, VirtualizationServer vmServer)
			throws ServiceException {
		SubHypervisorInfo subHypervisor = null;
		if (HypervisorType.parse(vmServer.getServerType()) == HypervisorType.ESX) {
			int level = hypervisor.getHypervisorLevel();
			if (level == 1) {
				if (StringUtil.isEmptyOrNull(vmServer.getSubServer())) {
					logger.error("sub hypervisor is null.");
					throw new ServiceException(FlashServiceErrorCode.Common_NullParameter, "sub hypervisor");
				}

				List<SubHypervisorInfo> subList = hypervisor.getSubHosts();
				boolean isExist = false;
				for (SubHypervisorInfo sub : subList) {
					if (sub.getName().equalsIgnoreCase(vmServer.getSubServer())) {
						subHypervisor = sub;
						vmServer.setSubServerDcName(subHypervisor.getDcName());
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					logger.error("sub hypervisor " + vmServer.getServerName() + " doesn't exist.");
					throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_INVALID_SUB_HYPERVISOR,
							vmServer.getServerName());
				}
			} else { // direct esx server
				List<SubHypervisorInfo> subList = hypervisor.getSubHosts();
				if (subList.size() <= 0) {
					logger.error("sub hypervisor " + vmServer.getServerName() + " doesn't exist.");
					throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_INVALID_SUB_HYPERVISOR,
							vmServer.getServerName());
				}
				subHypervisor = subList.get(0);
				vmServer.setSubServer(subHypervisor.getName());
				vmServer.setSubServerDcName(subHypervisor.getDcName());
			}
		}
		return subHypervisor;
	}

	/**
	 * Only the first network in the settings is checked; a case-insensitive match rewrites its
	 * name with the hypervisor's own spelling.
	 */
	private void checkNetwork(IHypervisor hypervisor, SubHypervisorInfo subHypervisor, VirtualizationServer vmServer,
			VirtualMachineSetting vmSetting) throws ServiceException {
		VirtualNetworkInfo virtualNetwork = vmSetting.getNetworkList().get(0);
		if (StringUtil.isEmptyOrNull(virtualNetwork.getVmNetwork()))
			throw new ServiceException(FlashServiceErrorCode.Common_NullParameter, "network");

		List<String> networkList = hypervisor.getNetworkList(subHypervisor);
		if (networkList == null || networkList.size() == 0) {
			logger.error("There is no network.");
			throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_NO_NETWORK_ON_HYPERVISOR);
		} else {
			boolean isNetworkExist = false;
			for (String network : networkList) {
				if (network.equalsIgnoreCase(virtualNetwork.getVmNetwork())) {
					virtualNetwork.setVmNetwork(network);
					isNetworkExist = true;
					break;
				}
			}

			if (!isNetworkExist) {
				logger.error("network " + virtualNetwork.getVmNetwork() + " doesn't exist.");
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_INVALID_NETWORK,
						virtualNetwork.getVmNetwork());
			}
		}
	}

	private void checkDatastore(IHypervisor hypervisor, SubHypervisorInfo subHypervisor, VirtualizationServer vmServer,
			VirtualMachineSetting vmSetting) throws ServiceException {
		// On ESX an empty list of datastores fails, and an empty datastore name is replaced by
		// findBestDatastore's pick, which may be null.
		if (HypervisorType.parse(vmServer.getServerType()) == HypervisorType.ESX) {
			List<StorageInfo> datastoreList = hypervisor.getStorageList(subHypervisor);
			if (datastoreList == null || datastoreList.size() == 0) {
				logger.error("There is no datastore.");
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_NO_DATASTORE_ON_HYPERVISOR);
			}

			if (StringUtil.isEmptyOrNull(vmSetting.getDsName())) {
				StorageInfo storageSelected = findBestDatastore(datastoreList);
				if (storageSelected != null) {
					vmSetting.setDsName(storageSelected.getName());
				}
			}
		}

		// The hypervisor returns the canonical name, stored back into the settings, or null when
		// the datastore is missing; ESX reports an invalid datastore, other types an invalid file
		// path.
		String dsName = hypervisor.checkStorageExist(subHypervisor, vmSetting.getDsName());
		if (dsName == null) {
			logger.error("datastore " + vmSetting.getDsName() + " doesn't exist.");
			if (HypervisorType.parse(vmServer.getServerType()) == HypervisorType.ESX) {
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_INVALID_DATASTORE, vmSetting.getDsName());
			} else {
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_INVALID_FILE_PATH, vmSetting.getDsName());
			}
		} else {
			vmSetting.setDsName(dsName);
		}
	}

	/**
	 * Considers only accessible datastores whose names lack the product prefix, tracking the
	 * largest free size overall and among type 1 storage; ties keep the earlier one. For shared A
	 * with 500 free and type 1 B with 300 free, B is returned because 300 >= 0. Returns null when
	 * none qualifies.
	 */
	private StorageInfo findBestDatastore(List<StorageInfo> datastoreList) {
		StorageInfo maxFreeStorage = null;
		StorageInfo maxFreeLocalStorage = null;
		for (StorageInfo storage : datastoreList) {
			if (storage.isAccessiable() && !storage.getName().startsWith(ARCSERVE_DATASTORE_PREFIX)) {
				if (maxFreeStorage == null) {
					maxFreeStorage = storage;
				} else {
					if (storage.getFreeSize() > maxFreeStorage.getFreeSize()) {
						maxFreeStorage = storage;
					}
				}

				if (storage.getType() == 1) {
					if (maxFreeLocalStorage == null) {
						maxFreeLocalStorage = storage;
					} else {
						if (storage.getFreeSize() > maxFreeLocalStorage.getFreeSize()) {
							maxFreeLocalStorage = storage;
						}
					}
				}
			}
		}

		if (maxFreeLocalStorage == null) {
			logger.info("maxFreeLocalStorage does not exist. return maxFreeStorage "
					+ (maxFreeStorage == null ? null : maxFreeStorage.getName()));
			return maxFreeStorage;
		} else {
			if (maxFreeLocalStorage.getFreeSize() >= MIN_LOCAL_STORAGE_FREE_SIZE) {
				logger.info("maxFreeLocalStorage exists and free size is larger than 200G : "
						+ maxFreeLocalStorage.getFreeSize());
				return maxFreeLocalStorage;
			} else {
				logger.info("maxFreeLocalStorage exists and but free size is less than 200G : "
						+ maxFreeLocalStorage.getFreeSize() + " return maxFreeStorage " + maxFreeStorage.getName());
				return maxFreeStorage;
			}
		}
	}

	/**
	 * Runs only for ESX with a pool name set; the pool is matched case-insensitively and its exact
	 * name and id are written back into the settings.
	 */
	private void checkResourcePool(IHypervisor hypervisor, SubHypervisorInfo subHypervisor,
			VirtualizationServer vmServer, VirtualMachineSetting vmSetting) throws ServiceException {
		if (HypervisorType.parse(vmServer.getServerType()) == HypervisorType.ESX
				&& !StringUtil.isEmptyOrNull(vmSetting.getResourcePoolName())) {
			List<ResourcePool> resourcePoolList = hypervisor.getResourcePoolList(subHypervisor);
			if (resourcePoolList == null || resourcePoolList.size() == 0) {
				logger.error("resource pool " + vmSetting.getResourcePoolId() + " doesn't exist.");
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_NO_RESOURCE_POOL);
			}

			boolean exist = false;
			for (ResourcePool r : resourcePoolList) {
				if (r.getName().equalsIgnoreCase(vmSetting.getResourcePoolName())) {
					exist = true;
					vmSetting.setResourcePoolName(r.getName());
					vmSetting.setResourcePoolId(r.getId());
					break;
				}
			}
			if (!exist) {
				logger.error("resource pool " + vmSetting.getResourcePoolName() + " doesn't exist.");
				throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_INVALID_RESOURCE_POOL,
						vmSetting.getResourcePoolName());
			}
		}

	}

	/**
	 * Closes every cached connection but leaves the entries in the map.
	 */
	public void shutdown() {
		for (IHypervisor hypervisor : hypervisorCache.values()) {
			if (hypervisor != null) {
				hypervisor.close();
			}
		}
	}

	/**
	 * Returns null for servers other than Hyper-V. On Hyper-V non-UEFI gives "1"; UEFI gives "2"
	 * for sles from 11.4 (text after "sles" read as a number, so "sles11.4" gives 11.4), rhel 7
	 * and up or 6.8 and up, and any debn type, and null otherwise.
	 */
	private String getVmVersion(VirtualizationServer server, boolean isUEFI, String osType) {
		String vmVersion = null;
		if (server.getServerType() == VirtualizationServerType.HYPERV.getValue()) {
			if (!isUEFI) {
				return "1";
			} else {
				if (osType.startsWith("sles")) {
					double osVersion = Double.valueOf(osType.substring(4, osType.length()));
					if (osVersion >= 11.4) {
						vmVersion = "2";
					}
				} else if (osType.startsWith("rhel")) {
					int majorVersion = getMajorVersion(osType);
					if (majorVersion >= 7) {
						vmVersion = "2";
					} else if (majorVersion == 6) {
						int minorVersion = getMinorVersion(osType);
						if (minorVersion >= 8) {
							vmVersion = "2";
						}
					}
				} else if (osType.startsWith("debn")) {
					vmVersion = "2";
				}
			}
		}

		return vmVersion;
	}

	/**
	 * Returns true for null or types of four characters or fewer, for unknown prefixes and when
	 * parsing throws; for example "ubuntu" fails to parse "tu" and so gives true. sles below 11.4
	 * and rhel below 6.8 give false, so "rhel6.7" is false and "rhel6.8" true.
	 */
	private boolean isSupportUEFI(String osType) {
		try {
			if (osType == null || osType.length() <= 4)
				return true;

			int majorVersion = getMajorVersion(osType);
			int minorVersion = getMinorVersion(osType);

			if (osType.startsWith("sles")) {
				if (majorVersion < 11) {
					return false;
				} else if (majorVersion == 11 && minorVersion < 4) {
					return false;
				}
			} else if (osType.startsWith("rhel")) {
				if (majorVersion < 7 && (!(majorVersion == 6 && minorVersion >= 8))) {
					return false;
				}
			} else if (osType.startsWith("debn")) {
				return true;
			}
		} catch (Exception e) {
			logger.error("isSupportUEFI ", e);
		}

		return true;
	}

	/**
	 * Returns true for null, short or unparsable types and unknown prefixes. sles below 11.2 gives
	 * false; for rhel a version with major below 6 and minor below 9, or major 6 and minor below
	 * 4, gives false, so "rhel6.3" is false and "rhel6.4" true.
	 */
	private boolean isBuildinSupportedOnHyperV(String osType) {
		try {
			if (osType == null || osType.length() <= 4)
				return true;

			int majorVersion = getMajorVersion(osType);
			int minorVersion = getMinorVersion(osType);

			if (osType.startsWith("sles")) {
				if (majorVersion < 11) {
					return false;
				} else if (majorVersion == 11 && minorVersion < 2) {
					return false;
				}
			} else if (osType.startsWith("rhel")) {
				if (majorVersion < 6 && minorVersion < 9) {
					return false;
				} else if (majorVersion == 6 && minorVersion < 4) {
					return false;
				}
			} 
		} catch (Exception e) {
			logger.error("isBuildinSupportedOnHyperV ", e);
		}

		return true;
	}

	public int getMajorVersion(String osType) {
		// The first four characters are taken as the OS prefix, so "rhel7.2" gives 7 and "sles12"
		// gives 12; a non-numeric rest throws NumberFormatException to the caller.
		String osVersion = osType.substring(4, osType.length());
		int majorVersion = 0;
		if (osVersion.contains(".")) {
			majorVersion = Integer.valueOf(osVersion.split("\\.")[0]);
		} else {
			majorVersion = Integer.valueOf(osVersion);
		}

		return majorVersion;
	}

	public int getMinorVersion(String osType) {
		// The number after the first dot, so "rhel7.2" gives 2 and "sles11.4.1" gives 4; a type
		// with no dot gives 0.
		String osVersion = osType.substring(4, osType.length());
		int minorVersion = 0;
		if (osVersion.contains(".")) {
			minorVersion = Integer.valueOf(osVersion.split("\\.")[1]);
		}

		return minorVersion;
	}

	/**
	 * Deletes the job's VM, rebuilt against the lab hypervisor when running in a virtual lab, plus
	 * the ISO named from the config UUID on the VM datastore, only when a VM UUID is stored and
	 * the VM still exists. For HBBU to VMware it then runs the cleanup script, whose exit status
	 * replaces the result.
	 */
	public boolean deleteVMForJob(RestoreConfiguration config) {

		VirtualMachineRestoreTarget target = config.getVmRestoreTarget();
		VirtualizationServer server = target.getServerInfo();

		if (target.isRunningInVirtualLab()) {
			server = getVirtualizationServerFromVirtualLab(target.getVirtualLabName());
			server.setSubServerDcName(target.getServerInfo().getSubServerDcName());
		}
		VirtualizationServer oringnalServer = target.getServerInfo();

		VirtualMachineSetting vmSetting = target.getVmSetting();
		boolean ret = true;
		if (!StringUtil.isEmptyOrNull(vmSetting.getVmUUID())) {
			try {
				IHypervisor hypervisor = getHypervisor(server);
				VirtualMachineInfo vmInfo = hypervisor.getVirtualMachineInfo(vmSetting.getVmUUID());
				if (vmInfo != null) {
					ret = deleteVM(hypervisor, server, vmSetting.getVmUUID());
					int delete_ret = deleteFileOnHypervisor(hypervisor,
							server,
							config.getVmRestoreTarget().getVmSetting().getDsName(),
							getLiveCDName(config.getUuid()));
					if (delete_ret != 0) {
						logger.error("Failed to delete file on hypervisor "
								+ config.getVmRestoreTarget().getServerInfo().getServerName());
					}
				}
			} catch (HypervisorException e) {
				logger.error("Failed to delete vm for job.", e);
				ret = false;
			}
		}

		if (InstantVMService.getInstance().isHBBUToVMware(config)) {
			String[] cmd = {ServiceContext.getInstance().getHomePath() + File.separator + "sbin" + File.separator + VM_CLEAN_SCRIPT, 
					config.getUuid(), config.getVmRestoreTarget().getServerInfo().getServerName()};
			Process p;
			try {
				// Standard error is merged, input closed and output drained so the script cannot
				// block on full pipes; exit code 0 means success. An IO or interrupt failure is
				// logged and leaves the earlier result.
				p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
				p.getOutputStream().close();
				ServiceUtils.discard(p.getInputStream());
				ret = p.waitFor() == 0;
			} catch (IOException e) {
				logger.error(e);
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}

		return ret;
	}
}
