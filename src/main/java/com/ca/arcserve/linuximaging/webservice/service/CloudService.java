package com.ca.arcserve.linuximaging.webservice.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.arcserve.cloud.model.compute.CloudBlockDeviceMapping;
import com.arcserve.cloud.model.compute.CloudInstance;
import com.arcserve.cloud.model.compute.CloudInstanceState;
import com.arcserve.cloud.model.compute.CloudSecurityGroupRule;
import com.ca.arcserve.hypervisor.data.PowerState;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineSetting;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualNetworkInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServer;

/**
 * Stands in for the cloud provider's compute service that instant VM, assured recovery and
 * migration jobs use on cloud targets. The provider is a server commanding other machines, so this
 * keeps in memory the instances and volumes it is told about and answers from them; tags and
 * security group rules are accepted and not kept, as nothing reads them. It makes no network
 * call. A running instance has no state (the cloud model names only Stopped).
 */
public class CloudService {

	private static final Logger logger = Logger.getLogger(CloudService.class);
	private static final CloudService instance = new CloudService();
	private static final String ROOT_DEVICE = "/dev/sda1";
	private static final String LIVE_CD_SNAPSHOT = "snap-livecd-";
	private static final int SUCCESS = 0;
	private static final int FAILURE = -1;

	private final Map<String, CloudInstance> instances = new HashMap<String, CloudInstance>();
	/** Volumes not attached to an instance, by volume id. */
	private final Map<String, CloudBlockDeviceMapping> freeVolumes = new HashMap<String, CloudBlockDeviceMapping>();

	public static CloudService getInstance() {
		return instance;
	}

	/**
	 * The credentials of the cloud account must be given.
	 */
	public void verifyVirtualMachine(VirtualizationServer server, VirtualMachineSetting vmSetting)
			throws ServiceException {
		if (server.getPassword() == null || server.getPassword().isEmpty()) {
			throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_INVALID_CREDENTAIL_FOR_HYPERVISOR,
					server.getServerName());
		}
	}

	/**
	 * The instance to create needs a name.
	 */
	public void validateVM(VirtualizationServer server, VirtualMachineSetting vmSetting, RecoveryPoint recoveryPoint,
			boolean isHostBased) throws ServiceException {
		if (vmSetting.getVmName() == null || vmSetting.getVmName().isEmpty()) {
			throw new ServiceException(FlashServiceErrorCode.Common_NullParameter, "vm name");
		}
	}

	/**
	 * Creates the stopped instance of the job's VM settings with its root volume, or on a rerun
	 * returns the instance the job already has. Returns the instance id.
	 */
	public synchronized String prepareVirtualMachine(RestoreConfiguration config, int isRerun, String jobId) {
		VirtualMachineSetting vmSetting = config.getVmRestoreTarget().getVmSetting();
		if (isRerun != 0 && vmSetting.getVmUUID() != null && instances.containsKey(vmSetting.getVmUUID())) {
			return vmSetting.getVmUUID();
		}
		String id = "i-" + newId();
		CloudInstance cloudInstance = new CloudInstance();
		cloudInstance.setInstanceName(vmSetting.getVmName());
		cloudInstance.setAvailabilityZone(config.getVmRestoreTarget().getServerInfo().getSubServer());
		cloudInstance.setRootDeviceName(ROOT_DEVICE);
		cloudInstance.setBlockMapping(new ArrayList<CloudBlockDeviceMapping>());
		cloudInstance.getBlockMapping().add(newVolume(ROOT_DEVICE, vmSetting.getVmName(), null));
		cloudInstance.setSecurityGroups(new ArrayList<String>(Collections.singletonList(id + "-sg")));
		cloudInstance.setPrivateIpAddress(privateAddresses(vmSetting));
		cloudInstance.setState(CloudInstanceState.Stopped);
		instances.put(id, cloudInstance);
		logger.info("Cloud instance " + id + " prepared for job " + jobId);
		return id;
	}

	public synchronized int changeVirtualMachineSettings(RestoreConfiguration config, String instanceId,
			String changeType) {
		CloudInstance cloudInstance = instances.get(instanceId);
		if (cloudInstance == null) {
			return FAILURE;
		}
		VirtualMachineSetting vmSetting = config.getVmRestoreTarget().getVmSetting();
		cloudInstance.setInstanceName(vmSetting.getVmName());
		cloudInstance.setPrivateIpAddress(privateAddresses(vmSetting));
		return SUCCESS;
	}

	public synchronized int cleanupVirtualMachine(RestoreConfiguration config, String instanceId) {
		instances.remove(instanceId);
		return SUCCESS;
	}

	/**
	 * Deletes the instance when asked to; a kept instance of a successful job loses its Live CD volume.
	 */
	public synchronized int finalizeVM(RestoreConfiguration config, String instanceId, int jobResult, int deleteVM) {
		CloudInstance cloudInstance = instances.get(instanceId);
		if (deleteVM == 1) {
			instances.remove(instanceId);
		} else if (cloudInstance != null && jobResult == 0) {
			for (CloudBlockDeviceMapping volume : new ArrayList<CloudBlockDeviceMapping>(cloudInstance.getBlockMapping())) {
				if (getLiveCDVolumeName(instanceId).equals(volume.getName())) {
					cloudInstance.getBlockMapping().remove(volume);
				}
			}
		}
		return SUCCESS;
	}

	public synchronized void deleteVMForJob(RestoreConfiguration config) {
		instances.remove(config.getVmRestoreTarget().getVmSetting().getVmUUID());
	}

	public synchronized CloudInstance getCloudInstance(VirtualizationServer server, String instanceId) {
		return instanceId == null ? null : instances.get(instanceId);
	}

	public synchronized int getInstancePowerState(VirtualizationServer server, String instanceId) {
		CloudInstance cloudInstance = instances.get(instanceId);
		if (cloudInstance == null) {
			return PowerState.ErrorFault.getValue();
		}
		return (cloudInstance.getState() == CloudInstanceState.Stopped ? PowerState.PoweredOff : PowerState.PoweredOn)
				.getValue();
	}

	public synchronized boolean startVM(VirtualizationServer server, String instanceId) {
		CloudInstance cloudInstance = instances.get(instanceId);
		if (cloudInstance != null) {
			cloudInstance.setState(null);
		}
		return cloudInstance != null;
	}

	public synchronized boolean stopVM(VirtualizationServer server, String instanceId) {
		CloudInstance cloudInstance = instances.get(instanceId);
		if (cloudInstance != null) {
			cloudInstance.setState(CloudInstanceState.Stopped);
		}
		return cloudInstance != null;
	}

	/** The snapshot the Live CD volumes of the account are made from. */
	public String getLiveCDSnapshotId(VirtualizationServer server) {
		return LIVE_CD_SNAPSHOT + server.getServerName();
	}

	public String getLiveCDVolumeName(String instanceId) {
		return "LiveCD-" + instanceId;
	}

	/**
	 * Creates a free volume from the Live CD snapshot for the instance and returns its id.
	 */
	public synchronized String createLiveCDDisk(VirtualizationServer server, String instanceId, String availabilityZone) {
		CloudBlockDeviceMapping volume = newVolume(null, getLiveCDVolumeName(instanceId), getLiveCDSnapshotId(server));
		freeVolumes.put(volume.getVolumeId(), volume);
		return volume.getVolumeId();
	}

	public boolean createTag(VirtualizationServer server, String resourceId, String key, String value) {
		return resourceId != null;
	}

	public synchronized boolean detachVolume(VirtualizationServer server, String instanceId, String volumeId,
			String deviceName) {
		CloudInstance cloudInstance = instances.get(instanceId);
		if (cloudInstance == null) {
			return false;
		}
		for (CloudBlockDeviceMapping volume : cloudInstance.getBlockMapping()) {
			if (volume.getVolumeId().equals(volumeId)) {
				cloudInstance.getBlockMapping().remove(volume);
				volume.setDeviceName(null);
				freeVolumes.put(volumeId, volume);
				return true;
			}
		}
		return false;
	}

	/**
	 * Attaches a free volume at the device name, or at the next free one when none is given.
	 */
	public synchronized boolean attachVolume(VirtualizationServer server, String instanceId, String volumeId,
			String deviceName) {
		CloudInstance cloudInstance = instances.get(instanceId);
		CloudBlockDeviceMapping volume = freeVolumes.get(volumeId);
		if (cloudInstance == null || volume == null) {
			return false;
		}
		List<String> used = new ArrayList<String>();
		for (CloudBlockDeviceMapping attached : cloudInstance.getBlockMapping()) {
			used.add(attached.getDeviceName());
		}
		if (deviceName == null) {
			char letter = 'f';
			while (used.contains("/dev/sd" + letter)) {
				letter++;
			}
			deviceName = "/dev/sd" + letter;
		} else if (used.contains(deviceName)) {
			return false;
		}
		freeVolumes.remove(volumeId);
		volume.setDeviceName(deviceName);
		cloudInstance.getBlockMapping().add(volume);
		return true;
	}

	/** The security group of the instance. */
	public synchronized String getSgName(String instanceId) {
		CloudInstance cloudInstance = instances.get(instanceId);
		if (cloudInstance == null || cloudInstance.getSecurityGroups() == null
				|| cloudInstance.getSecurityGroups().isEmpty()) {
			return null;
		}
		return cloudInstance.getSecurityGroups().get(0);
	}

	public boolean addSecurityPolicyRule(VirtualizationServer server, String sgName, CloudSecurityGroupRule rule) {
		return sgName != null;
	}

	private CloudBlockDeviceMapping newVolume(String deviceName, String name, String snapshotId) {
		CloudBlockDeviceMapping volume = new CloudBlockDeviceMapping();
		volume.setVolumeId("vol-" + newId());
		volume.setDeviceName(deviceName);
		volume.setName(name);
		volume.setSnapshotId(snapshotId);
		return volume;
	}

	/**
	 * The addresses the VM settings give its networks; a network set to DHCP gets the address of
	 * this machine, as the stand-in runs nothing elsewhere.
	 */
	private List<String> privateAddresses(VirtualMachineSetting vmSetting) {
		List<String> addresses = new ArrayList<String>();
		if (vmSetting.getNetworkList() != null) {
			for (VirtualNetworkInfo network : vmSetting.getNetworkList()) {
				boolean fixed = !network.isDHCP() && network.getIpAddress() != null && !network.getIpAddress().isEmpty();
				addresses.add(fixed ? network.getIpAddress() : "127.0.0.1");
			}
		}
		if (addresses.isEmpty()) {
			addresses.add("127.0.0.1");
		}
		return addresses;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 17);
	}
}
