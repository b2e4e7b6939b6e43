// Stands in for the VM host library's connection to a VMware or Hyper-V host.
package com.ca.arcserve.hypervisor;

import com.ca.arcserve.hypervisor.data.BootDeviceType;
import com.ca.arcserve.hypervisor.data.CDRomInfo;
import com.ca.arcserve.hypervisor.data.HypervisorInfo;
import com.ca.arcserve.hypervisor.data.NasDatastoreInfo;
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
import java.util.List;
import java.util.Map;

public interface IHypervisor {

	void connect(HypervisorInfo host) throws HypervisorException;

	void close();

	int getHypervisorLevel();

	List<SubHypervisorInfo> getSubHosts();

	List<String> getNetworkList(SubHypervisorInfo subHost);

	List<ResourcePool> getResourcePoolList(SubHypervisorInfo subHost);

	List<StorageInfo> getStorageList(SubHypervisorInfo subHost);

	String checkStorageExist(SubHypervisorInfo subHost, String storageName);

	String createNasDatastore(SubHypervisorInfo subHost, NasDatastoreInfo datastore);

	void refreshDatastore(SubHypervisorInfo subHost, String storageName);

	boolean removeDatastore(SubHypervisorInfo subHost, String storageName);

	VirtualMachineDefaultSetting getVirtualMachineDefaultSetting(String subHost, String guestOsId);

	boolean isSupportedVM(int generation);

	String createVM(SubHypervisorInfo subHost, VMCreationConfiguration configuration);

	VirtualMachineInfo getVirtualMachineInfo(String vmUUID) throws HypervisorException;

	PowerState getVMPowerStatus(String vmUUID) throws HypervisorException;

	boolean startVM(String vmUUID);

	boolean stopVM(String vmUUID) throws HypervisorException;

	boolean shutdownOS(String vmUUID);

	boolean deleteVM(String vmUUID);

	boolean addConfigurationParameter(String vmUUID, String subHost, Map<String, String> parameters) throws HypervisorException;

	void addSerialPort(String vmUUID, String subHost, String storageName, String fileName);

	boolean changeBootOrder(String vmUUID, BootDeviceType bootDevice);

	boolean changeCDRom(String vmUUID, CDRomInfo cdRom);

	boolean uploadVMNvRamFile(String vmUUID, String nvramFile);

	int enableChangeTracking(String vmUUID, boolean enable);

	String createSnapshot(String vmUUID, String name, String description) throws HypervisorException;

	List<SnapshotDiskInfo> getSnapshotDiskInfo(String vmUUID, String snapshotId);

	SnapshotDiskSectorInfo generateBitMapForDisk(String vmUUID, String snapshotId, String changeId, int deviceKey, String bitmapFile,
			int chunkSize, int sectorSize);

	boolean removeSnapshot(String vmUUID, String snapshotId);

	int putFile(HypervisorInfo host, String subHost, String storageName, String fileName, String localFile);

	int deleteFile(HypervisorInfo host, String subHost, String storageName, String fileName);
}
