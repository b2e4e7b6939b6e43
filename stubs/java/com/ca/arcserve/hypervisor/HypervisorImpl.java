// Stands in for a VMware or Hyper-V host. What the host holds from the start (login, sub hosts,
// networks, storage, resource pools) comes from <home>/configfiles/stub-hypervisor.properties,
// read at each connect so a run can edit it; the virtual machines created, their power state,
// settings and snapshots, the datastores added and the files put are kept in memory.
package com.ca.arcserve.hypervisor;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.common.StubSettings;
import com.ca.arcserve.hypervisor.data.BootDeviceType;
import com.ca.arcserve.hypervisor.data.CDRomInfo;
import com.ca.arcserve.hypervisor.data.DiskInfo;
import com.ca.arcserve.hypervisor.data.HypervisorInfo;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HypervisorImpl implements IHypervisor {
	// a null id finds no VM, as an unknown one
	private static final Map<String, Vm> vms = Collections.synchronizedMap(new HashMap<String, Vm>());
	private static final List<StorageInfo> nasDatastores = new ArrayList<StorageInfo>();
	private static final Map<String, String> files = new ConcurrentHashMap<String, String>();
	private static final Random random = new Random();

	private Map<String, String> settings = new HashMap<String, String>();

	private static class Vm {
		String name;
		VMCreationConfiguration configuration;
		PowerState state = PowerState.PoweredOff;
		final Map<String, String> parameters = new HashMap<String, String>();
		final List<String> snapshots = new ArrayList<String>();
		CDRomInfo cdRom;
		BootDeviceType bootDevice;
		boolean changeTracking;
		String nvramFile;
	}

	/** No settings file means no host; a host name and a login set there must match. */
	public void connect(HypervisorInfo host) throws HypervisorException {
		settings = StubSettings.settings("stub-hypervisor.properties");
		String name = settings.get("host");
		// With no host name or no user set in the file, any host name or login is accepted, where
		// a real host would check them.
		if (settings.isEmpty() || (!StringUtil.isEmptyOrNull(name) && !name.equalsIgnoreCase(host.getName()))) {
			throw new HypervisorException("ERROR_INVALID_HOST", "Cannot connect to " + host.getName());
		}
		String user = settings.get("user");
		if (!StringUtil.isEmptyOrNull(user) && !(user.equalsIgnoreCase(host.getUsername())
				&& String.valueOf(host.getPassword()).equals(settings.get("password")))) {
			throw new HypervisorException("ERROR_INVALID_CREDENTIAL", "Wrong user name or password for " + host.getName());
		}
	}

	/**
	 * Nothing is released: connect opens no session with a host and only reads the settings file.
	 */
	public void close() {
	}

	private List<String> list(String key) {
		List<String> values = new ArrayList<String>();
		for (String value : settings.containsKey(key) ? settings.get(key).split(",") : new String[0]) {
			if (!value.trim().isEmpty()) {
				values.add(value.trim());
			}
		}
		return values;
	}

	/** 0 for a host managed directly, 1 for a manager of several hosts. */
	public int getHypervisorLevel() {
		return "1".equals(settings.get("level")) ? 1 : 0;
	}

	public List<SubHypervisorInfo> getSubHosts() {
		List<SubHypervisorInfo> subHosts = new ArrayList<SubHypervisorInfo>();
		for (String name : list("subhosts")) {
			SubHypervisorInfo subHost = new SubHypervisorInfo();
			subHost.setName(name);
			subHost.setDcName(settings.get("datacenter"));
			subHosts.add(subHost);
		}
		return subHosts;
	}

	public List<String> getNetworkList(SubHypervisorInfo subHost) {
		return list("networks");
	}

	public List<ResourcePool> getResourcePoolList(SubHypervisorInfo subHost) {
		List<ResourcePool> pools = new ArrayList<ResourcePool>();
		for (String name : list("resourcepools")) {
			ResourcePool pool = new ResourcePool();
			pool.setId(pools.size() + 1);
			pool.setName(name);
			pools.add(pool);
		}
		return pools;
	}

	/** Storage "storage.<id>.<field>" in id order, then the datastores added. */
	public List<StorageInfo> getStorageList(SubHypervisorInfo subHost) {
		List<StorageInfo> storages = new ArrayList<StorageInfo>();
		for (String id : StubSettings.ids(settings, "storage")) {
			String prefix = "storage." + id + ".";
			StorageInfo storage = new StorageInfo();
			storage.setName(settings.get(prefix + "name"));
			storage.setDevice(settings.get(prefix + "device"));
			storage.setFreeSize(StubSettings.number(settings.get(prefix + "free")));
			storage.setType((int) StubSettings.number(settings.get(prefix + "type")));
			storage.setAccessiable(!"false".equalsIgnoreCase(settings.get(prefix + "accessible")));
			storages.add(storage);
		}
		synchronized (nasDatastores) {
			storages.addAll(nasDatastores);
		}
		return storages;
	}

	public String checkStorageExist(SubHypervisorInfo subHost, String storageName) {
		for (StorageInfo storage : getStorageList(subHost)) {
			if (storage.getName() != null && storage.getName().equalsIgnoreCase(storageName)) {
				return storage.getName();
			}
		}
		return null;
	}

	/** The datastore's device is its mount point "host:path". */
	public String createNasDatastore(SubHypervisorInfo subHost, NasDatastoreInfo datastore) {
		StorageInfo storage = new StorageInfo();
		storage.setName(datastore.getDataStoreName());
		storage.setDevice(datastore.getRemoteHost() + ":" + datastore.getRemotePath());
		storage.setAccessiable(true);
		synchronized (nasDatastores) {
			nasDatastores.add(storage);
		}
		return storage.getDevice();
	}

	public void refreshDatastore(SubHypervisorInfo subHost, String storageName) {
		synchronized (nasDatastores) {
			for (StorageInfo storage : nasDatastores) {
				if (storage.getName().equalsIgnoreCase(storageName)) {
					storage.setAccessiable(true);
				}
			}
		}
	}

	public boolean removeDatastore(SubHypervisorInfo subHost, String storageName) {
		synchronized (nasDatastores) {
			return nasDatastores.removeIf(storage -> storage.getName().equalsIgnoreCase(storageName));
		}
	}

	public VirtualMachineDefaultSetting getVirtualMachineDefaultSetting(String subHost, String guestOsId) {
		VirtualMachineDefaultSetting setting = new VirtualMachineDefaultSetting();
		setting.setGuestOsID(guestOsId);
		setting.setIdeController("IDE");
		setting.setScsiController("SCSI");
		setting.setNetworkAdapterType(settings.get("networkadapter"));
		setting.setSupportedMaxVmVersion(settings.get("maxvmversion"));
		return setting;
	}

	/** Hyper-V machine generations 1 and 2. */
	public boolean isSupportedVM(int generation) {
		return generation == 1 || generation == 2;
	}

	/** Gives each network adapter of the configuration a MAC address. */
	public String createVM(SubHypervisorInfo subHost, VMCreationConfiguration configuration) {
		Vm vm = new Vm();
		vm.name = configuration.getName();
		vm.configuration = configuration;
		vm.cdRom = configuration.getCdInfo();
		vm.bootDevice = configuration.getBootOption();
		if (configuration.getTargetNetwork() != null) {
			for (NetworkInfo adapter : configuration.getTargetNetwork()) {
				adapter.setMacAddress(String.format("02:00:%02x:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256),
						random.nextInt(256), random.nextInt(256)));
			}
		}
		// The id is a random UUID made here, not one given by a host, and keys the static map that
		// every instance shares.
		String uuid = UUID.randomUUID().toString();
		vms.put(uuid, vm);
		return uuid;
	}

	/** The VM of the id; an unknown one is an error with the code, as a host answers. */
	private static Vm vm(String vmUUID, String errorCode) throws HypervisorException {
		Vm vm = vms.get(vmUUID);
		if (vm == null) {
			throw new HypervisorException(errorCode, "No virtual machine " + vmUUID);
		}
		return vm;
	}

	public VirtualMachineInfo getVirtualMachineInfo(String vmUUID) throws HypervisorException {
		Vm vm = vm(vmUUID, "ERROR_GET_VM_INFO");
		VirtualMachineInfo info = new VirtualMachineInfo();
		info.setUuid(vmUUID);
		info.setVmName(vm.name);
		info.setNetworkAdapters(vm.configuration.getTargetNetwork());
		return info;
	}

	public PowerState getVMPowerStatus(String vmUUID) throws HypervisorException {
		return vm(vmUUID, "ERROR_GET_VM_POWER_STATUS").state;
	}

	private boolean setState(String vmUUID, PowerState state) {
		Vm vm = vms.get(vmUUID);
		if (vm != null) {
			vm.state = state;
		}
		return vm != null;
	}

	public boolean startVM(String vmUUID) {
		// The state changes at once and no guest boots, so a caller waiting for the machine sees
		// it powered on right away.
		return setState(vmUUID, PowerState.PoweredOn);
	}

	public boolean stopVM(String vmUUID) {
		return setState(vmUUID, PowerState.PoweredOff);
	}

	public boolean shutdownOS(String vmUUID) {
		// A guest shutdown on a host asks the guest system to stop; here it sets the same
		// powered-off state as stopVM at once.
		return setState(vmUUID, PowerState.PoweredOff);
	}

	public boolean deleteVM(String vmUUID) {
		return vms.remove(vmUUID) != null;
	}

	public boolean addConfigurationParameter(String vmUUID, String subHost, Map<String, String> parameters) {
		Vm vm = vms.get(vmUUID);
		if (vm != null) {
			vm.parameters.putAll(parameters);
		}
		return vm != null;
	}

	public void addSerialPort(String vmUUID, String subHost, String storageName, String fileName) {
		addConfigurationParameter(vmUUID, subHost, Collections.singletonMap("serial.file", storageName + "/" + fileName));
	}

	public boolean changeBootOrder(String vmUUID, BootDeviceType bootDevice) {
		Vm vm = vms.get(vmUUID);
		if (vm != null) {
			vm.bootDevice = bootDevice;
		}
		return vm != null;
	}

	public boolean changeCDRom(String vmUUID, CDRomInfo cdRom) {
		Vm vm = vms.get(vmUUID);
		if (vm != null) {
			vm.cdRom = cdRom;
		}
		return vm != null;
	}

	public boolean uploadVMNvRamFile(String vmUUID, String nvramFile) {
		Vm vm = vms.get(vmUUID);
		if (vm == null || !new File(nvramFile).isFile()) {
			return false;
		}
		// Only the path is kept and the file's bytes go nowhere.
		vm.nvramFile = nvramFile;
		return true;
	}

	public int enableChangeTracking(String vmUUID, boolean enable) {
		Vm vm = vms.get(vmUUID);
		if (vm == null) {
			return -1;
		}
		vm.changeTracking = enable;
		return 0;
	}

	public String createSnapshot(String vmUUID, String name, String description) throws HypervisorException {
		Vm vm = vm(vmUUID, "ERROR_CREATE_SNAPSHOT");
		synchronized (vm.snapshots) {
			vm.snapshots.add(name + "-" + (vm.snapshots.size() + 1));
			return vm.snapshots.get(vm.snapshots.size() - 1);
		}
	}

	/** One entry per disk of the machine, keyed by its position. */
	public List<SnapshotDiskInfo> getSnapshotDiskInfo(String vmUUID, String snapshotId) {
		Vm vm = vms.get(vmUUID);
		List<SnapshotDiskInfo> disks = new ArrayList<SnapshotDiskInfo>();
		if (vm == null || !vm.snapshots.contains(snapshotId) || vm.configuration.getDisks() == null) {
			return disks;
		}
		for (int i = 0; i < vm.configuration.getDisks().size(); i++) {
			DiskInfo disk = vm.configuration.getDisks().get(i);
			SnapshotDiskInfo info = new SnapshotDiskInfo();
			info.setDeviceKey(String.valueOf(i));
			info.setChangeID(snapshotId);
			info.setDiskURL(disk.getStorage() + "/" + vm.name + "/disk" + i);
			disks.add(info);
		}
		return disks;
	}

	/** Without change tracking data every sector of the disk (size in GB) counts as used. */
	public SnapshotDiskSectorInfo generateBitMapForDisk(String vmUUID, String snapshotId, String changeId, int deviceKey,
			String bitmapFile, int chunkSize, int sectorSize) {
		Vm vm = vms.get(vmUUID);
		if (vm == null || vm.configuration.getDisks() == null || deviceKey < 0 || deviceKey >= vm.configuration.getDisks().size()
				|| sectorSize <= 0) {
			return null;
		}
		// Nothing is written to bitmapFile, and changeId and chunkSize are not read; e.g. a 40 GB
		// disk with 512-byte sectors gives 40 × 1024³ / 512 = 83,886,080 sectors, all counted as
		// used.
		SnapshotDiskSectorInfo info = new SnapshotDiskSectorInfo();
		info.setDiskTotalNumSectors(vm.configuration.getDisks().get(deviceKey).getSize() * 1024L * 1024L * 1024L / sectorSize);
		info.setDiskUsedNumSectors(info.getDiskTotalNumSectors());
		return info;
	}

	/** A null id removes every snapshot. */
	public boolean removeSnapshot(String vmUUID, String snapshotId) {
		Vm vm = vms.get(vmUUID);
		if (vm == null) {
			return false;
		}
		synchronized (vm.snapshots) {
			if (snapshotId == null) {
				vm.snapshots.clear();
				return true;
			}
			return vm.snapshots.remove(snapshotId);
		}
	}

	public int putFile(HypervisorInfo host, String subHost, String storageName, String fileName, String localFile) {
		if (checkStorageExist(null, storageName) == null || !new File(localFile).isFile()) {
			return -1;
		}
		// Nothing is uploaded: only the local path is recorded under storageName/fileName, and
		// host and subHost are not read.
		files.put(storageName + "/" + fileName, localFile);
		return 0;
	}

	public int deleteFile(HypervisorInfo host, String subHost, String storageName, String fileName) {
		return files.remove(storageName + "/" + fileName) != null ? 0 : -1;
	}
}
