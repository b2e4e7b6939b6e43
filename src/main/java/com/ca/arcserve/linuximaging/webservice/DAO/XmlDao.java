package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.configuration.BackupInfoXMLDAO;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPointItem;
import com.ca.arcserve.linuximaging.webservice.data.restore.BackupMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the XML files of a backup destination for the recovery points that have no JSON lists: points
 * straight under the location (tape, machine type 1), host-based backups of virtual machines in a
 * folder named "vm@host" (machine type 2), and the points of a data store. A recovery point is a folder
 * holding backupInfo.xml (see BackupInfoXMLDAO); a host-based point adds OsType, WindowsOs,
 * HypervisorType and EncryptionPasswordHash to it, and its disks in DiskInfo.xml
 * (DiskInfo/Disk with Name, Size in bytes and BusType). The assured recovery test of a point leaves
 * AssuredRecoveryResult.xml in its folder, the result being the root element's text.
 */
public class XmlDao extends BackupInfoXMLDAO {
	public static final String BACKUP_INFO_FILE = "backupInfo.xml";
	public static final String DISK_INFO_FILE = "DiskInfo.xml";
	public static final String AR_RESULT_FILE = "AssuredRecoveryResult.xml";
	public static final int MACHINE_TYPE_TAPE = 1;
	public static final int MACHINE_TYPE_HBBU = 2;

	/**
	 * The folder under location that holds the host-based machine's points: names match ignoring case,
	 * as on the Windows shares they are written to. The machine name itself when none matches.
	 */
	public String findHbbuPathbyMachine(String machine, String location) {
		String[] names = new File(location).list();
		if (names != null) {
			for (String name : names) {
				if (name.equalsIgnoreCase(machine)) {
					return name;
				}
			}
		}
		return machine;
	}

	/**
	 * One machine per "vm@host" folder of the location that holds recovery points. Never null.
	 */
	public List<BackupMachine> getHBBUMachineList(String location) {
		List<BackupMachine> machines = new ArrayList<BackupMachine>();
		File[] folders = new File(location).listFiles();
		if (folders != null) {
			Arrays.sort(folders);
			for (File folder : folders) {
				if (folder.isDirectory() && folder.getName().contains("@")) {
					addMachine(machines, folder.getName(), MACHINE_TYPE_HBBU, folder);
				}
			}
		}
		return machines;
	}

	/**
	 * The points kept straight under the location as one machine without a name (the restore then
	 * passes no machine folder). Never null.
	 */
	public List<BackupMachine> getTapeMachine(String location) {
		List<BackupMachine> machines = new ArrayList<BackupMachine>();
		addMachine(machines, null, MACHINE_TYPE_TAPE, new File(location));
		return machines;
	}

	private void addMachine(List<BackupMachine> machines, String name, int type, File folder) {
		List<RecoveryPoint> points = getRecoveryPointList(folder.getPath(), null);
		if (points.isEmpty()) {
			return;
		}
		long first = Long.MAX_VALUE;
		long last = Long.MIN_VALUE;
		long size = 0;
		for (RecoveryPoint point : points) {
			first = Math.min(first, point.getTime());
			last = Math.max(last, point.getTime());
			if (type == MACHINE_TYPE_TAPE) {
				// the location also holds other machines' folders
				size += folderSize(new File(folder, point.getName()));
			}
		}
		BackupMachine machine = new BackupMachine();
		machine.setMachineName(name);
		machine.setMachineType(type);
		machine.setRecoveryPointCount(points.size());
		machine.setRecoveryPointSize(type == MACHINE_TYPE_TAPE ? size : folderSize(folder));
		machine.setFirstDate(new Date(first));
		machine.setLastDate(new Date(last));
		machines.add(machine);
	}

	private long folderSize(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += folderSize(child);
		}
		return size;
	}

	/**
	 * Every sub-folder of folder with a readable backupInfo.xml, named after the folder.
	 * hbbuPath, when given, is the host-based machine folder the points belong to. Never null.
	 */
	public List<RecoveryPoint> getRecoveryPointList(String folder, String hbbuPath) {
		List<RecoveryPoint> points = new ArrayList<RecoveryPoint>();
		String[] names = folder == null ? null : new File(folder).list();
		if (names == null) {
			return points;
		}
		for (String name : names) {
			RecoveryPoint point = getRecoveryPoint(new File(folder + File.separator + name, BACKUP_INFO_FILE).getPath());
			if (point != null) {
				point.setName(name);
				point.setHbbuPath(hbbuPath);
				points.add(point);
			}
		}
		return points;
	}

	/**
	 * The host-based point in pointFolder with its operating system, hypervisor, password hash and
	 * disks, or null when its backupInfo.xml cannot be read.
	 */
	public RecoveryPoint getRecoveryPointFromSessionForHBBU(String pointFolder, String hbbuPath) {
		String infoFile = pointFolder + File.separator + BACKUP_INFO_FILE;
		Document doc = new File(infoFile).exists() ? loadXmlFile(infoFile) : null;
		Node root = doc == null ? null : doc.getDocumentElement();
		RecoveryPoint point;
		try {
			point = convertNodeToRecoveryPoint(root);
		} catch (Exception e) {
			logger.error(infoFile, e);
			return null;
		}
		if (point == null) {
			return null;
		}
		point.setHbbuPath(hbbuPath);
		point.setOsType(text(root, "OsType"));
		point.setWindowsOs("1".equals(text(root, "WindowsOs")));
		point.setEncryptionPasswordHash(text(root, "EncryptionPasswordHash"));
		String hypervisor = text(root, "HypervisorType");
		try {
			if (hypervisor != null) {
				point.setHypervisorType(Integer.parseInt(hypervisor));
			}
		} catch (NumberFormatException e) {
			logger.error(infoFile, e);
			return null;
		}
		point.setItems(parseXmlToPointItem(pointFolder));
		return point;
	}

	/**
	 * The disks listed in pointFolder's DiskInfo.xml, or null when it is missing or unreadable.
	 */
	public List<RecoveryPointItem> parseXmlToPointItem(String pointFolder) {
		File file = new File(pointFolder, DISK_INFO_FILE);
		Document doc = file.isFile() ? loadXmlFile(file.getPath()) : null;
		NodeList disks = doc == null ? null : selectNodeList(doc, "/DiskInfo/Disk");
		if (disks == null) {
			return null;
		}
		List<RecoveryPointItem> items = new ArrayList<RecoveryPointItem>();
		try {
			for (int i = 0; i < disks.getLength(); i++) {
				RecoveryPointItem item = new RecoveryPointItem();
				item.setName(text(disks.item(i), "Name"));
				item.setSize(Long.parseLong(text(disks.item(i), "Size")));
				item.setBusType(text(disks.item(i), "BusType"));
				items.add(item);
			}
		} catch (NumberFormatException e) {
			logger.error(file.getPath(), e);
			return null;
		}
		return items;
	}

	/**
	 * Sets the point's assured recovery test result from pointFolder, when the point was tested.
	 */
	public void loadAssuredRecoveryTestResult(String pointFolder, RecoveryPoint point) {
		File file = new File(pointFolder, AR_RESULT_FILE);
		Document doc = file.isFile() ? loadXmlFile(file.getPath()) : null;
		if (doc != null) {
			point.setAssuredRecoveryTestResult(doc.getDocumentElement().getTextContent().trim());
		}
	}

	/** The trimmed text of the named child element, or null without one. */
	private String text(Node parent, String child) {
		Node node = selectNode(parent, child);
		return node == null ? null : node.getTextContent().trim();
	}
}
