/*
 * Round-trip checks of two XML-backed stores on temporary files: NodeDiscoverySettingsDAO saves
 * and re-reads settings in a folder, and TargetMachineXMLDAO keeps machines keyed by name. The
 * machine checks open a fresh TargetMachineXMLDAO on the same file before reading. They therefore
 * see what reached the file, not the state left in the object that wrote it.
 */
package com.ca.arcflash.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.configuration.NodeDiscoverySettingsDAO;
import com.ca.arcserve.linuximaging.webservice.configuration.TargetMachineXMLDAO;
import com.ca.arcserve.linuximaging.webservice.data.NodeDiscoverySettings;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupSchedule;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XMLDAOTest {

	@Test
	public void nodeDiscoverySettingsReadBackWhatWasSaved() throws Exception {
		File dir = Files.createTempDirectory("h3xml").toFile();
		NodeDiscoverySettings settings = new NodeDiscoverySettings();
		settings.setScript("discover.sh");
		settings.setSchedule(new BackupSchedule());
		settings.getSchedule().setEnabled(true);
		settings.getSchedule().setInterval(3);
		settings.getSchedule().setIntervalUnit(2);
		NodeDiscoverySettingsDAO dao = new NodeDiscoverySettingsDAO();
		// The settings go to NodeDiscoverySettings.xml in the folder; that same file is
		// overwritten below.
		dao.saveNodeDiscoverySettings(settings, dir.getPath());

		NodeDiscoverySettings read = dao.getNodeDiscoverySettings(dir.getPath());
		assertEquals("discover.sh", read.getScript());
		assertTrue(read.getSchedule().isEnabled());
		assertEquals(3, read.getSchedule().getInterval());
		assertEquals(2, read.getSchedule().getIntervalUnit());

		// A settings file cut off after its opening tag makes the read return null rather than
		// throw.
		Files.write(new File(dir, "NodeDiscoverySettings.xml").toPath(), "<NodeDiscoverySettings>".getBytes());
		assertNull(dao.getNodeDiscoverySettings(dir.getPath()));
	}

	@Test
	public void targetMachinesAreReplacedFoundAndRemovedByName() throws Exception {
		String file = Files.createTempDirectory("h3xml").resolve("TargetMachineList.xml").toString();
		// A name holding both quote characters, so it must survive as a lookup key through writing
		// and reading.
		String quoted = "a'b\"c";
		TargetMachineXMLDAO dao = new TargetMachineXMLDAO(file);
		dao.addTargetMachine(machine(quoted, "first"));
		dao.addTargetMachine(machine("other", "x"));
		// A second machine of the same name replaces the first. The list therefore holds two
		// entries, and the user read back is the later one.
		dao.addTargetMachine(machine(quoted, "second"));

		dao = new TargetMachineXMLDAO(file);
		assertEquals(2, dao.getTargetMachineList().size());
		assertEquals("second", dao.getTargetMachineByName(quoted).getUser());
		// Deleting by name removes only that entry; the other machine keeps its user.
		dao.deleteTargetMachine(new String[] { quoted });
		assertNull(new TargetMachineXMLDAO(file).getTargetMachineByName(quoted));
		assertEquals("x", new TargetMachineXMLDAO(file).getTargetMachineByName("other").getUser());
	}

	private static TargetMachineInfo machine(String name, String user) {
		TargetMachineInfo machine = new TargetMachineInfo();
		machine.setName(name);
		machine.setUser(user);
		return machine;
	}
}
