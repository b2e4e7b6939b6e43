/*
 * Tests how XmlDao reads recovery points straight from a folder tree, where each point is a
 * session folder containing a backupInfo.xml. write creates a file, with its parent folders, under
 * a fresh temporary folder; point writes the minimal backupInfo.xml and appends any extra elements
 * it is given. The first test builds a machine folder of points beside a node1 folder, and the
 * second puts points directly at the top level of the location.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.restore.BackupMachine;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlDaoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * BackupTime is written in seconds; a time of 300 is read back by getLastDate as 300000
	 * milliseconds.
	 */
	private void point(String path, long time, String extra) throws Exception {
		write(path + "/backupInfo.xml", "<BackupInfo><BackupType>1</BackupType><BackupTime>" + time
				+ "</BackupTime><CompressLevel>1</CompressLevel>" + extra + "</BackupInfo>");
	}

	@Test
	public void hostBasedMachinesAndTheirPointsAreReadFromTheirFolders() throws Exception {
		point("VM1@esx/S0000000001", 100, "");
		point("VM1@esx/S0000000002", 300, "<OsType>Windows</OsType><WindowsOs>1</WindowsOs>"
				+ "<HypervisorType>2</HypervisorType><EncryptionPasswordHash>$6$s$h</EncryptionPasswordHash>");
		write("VM1@esx/S0000000002/DiskInfo.xml", "<DiskInfo><Disk><Name>disk0</Name><Size>1024</Size></Disk></DiskInfo>");
		// A session folder without backupInfo.xml is not counted, so the machine has two points,
		// not three.
		write("VM1@esx/S0000000003/note", "no backupInfo.xml: not a point");
		// node1 is left out by getHBBUMachineList, which returns only VM1@esx.
		point("node1/S0000000001", 200, "");
		String location = folder.getRoot().getPath();
		XmlDao dao = new XmlDao();

		List<BackupMachine> machines = dao.getHBBUMachineList(location);
		assertEquals(1, machines.size());
		assertEquals("VM1@esx", machines.get(0).getMachineName());
		assertEquals(2, machines.get(0).getRecoveryPointCount());
		// The last date is the newest point's time, 300 seconds, given as 300000 ms.
		assertEquals(300000L, machines.get(0).getLastDate().getTime());
		// All points here sit inside machine folders, so getTapeMachine finds none at the top
		// level.
		assertTrue(dao.getTapeMachine(location).isEmpty());
		// The lookup ignores case and returns the folder's own spelling.
		assertEquals("VM1@esx", dao.findHbbuPathbyMachine("vm1@ESX", location));

		RecoveryPoint point = dao.getRecoveryPointFromSessionForHBBU(location + "/VM1@esx/S0000000002", "VM1@esx");
		assertTrue(point.isWindowsOs());
		assertEquals(2, point.getHypervisorType());
		assertEquals("$6$s$h", point.getEncryptionPasswordHash());
		assertEquals("VM1@esx", point.getHbbuPath());
		// Disks read from DiskInfo.xml are rendered as name:size, here disk0:1024.
		assertEquals("disk0:1024", point.vmDisKToString());

		// A size that is not a number makes the whole point unreadable: parseXmlToPointItem
		// returns null rather than throwing.
		write("VM1@esx/S0000000002/DiskInfo.xml", "<DiskInfo><Disk><Name>disk0</Name><Size>big</Size></Disk></DiskInfo>");
		assertNull(dao.parseXmlToPointItem(location + "/VM1@esx/S0000000002"));
	}

	@Test
	public void pointsWithoutMachineFolderMakeOneUnnamedMachineAndKeepTheirTestResult() throws Exception {
		point("S0000000001", 100, "");
		write("S0000000001/AssuredRecoveryResult.xml", "<AssuredRecoveryResult> passed </AssuredRecoveryResult>");
		point("S0000000002", 200, "");
		String location = folder.getRoot().getPath();
		XmlDao dao = new XmlDao();

		// Points lying directly under the location form one machine with no name.
		List<BackupMachine> machines = dao.getTapeMachine(location);
		assertEquals(1, machines.size());
		assertNull(machines.get(0).getMachineName());
		assertEquals(2, machines.get(0).getRecoveryPointCount());

		RecoveryPoint tested = new RecoveryPoint();
		dao.loadAssuredRecoveryTestResult(location + "/S0000000001", tested);
		// The whitespace around the result element's text is trimmed.
		assertEquals("passed", tested.getAssuredRecoveryTestResult());
		RecoveryPoint untested = new RecoveryPoint();
		dao.loadAssuredRecoveryTestResult(location + "/S0000000002", untested);
		// Without the result file, the field stays null.
		assertNull(untested.getAssuredRecoveryTestResult());
	}
}
