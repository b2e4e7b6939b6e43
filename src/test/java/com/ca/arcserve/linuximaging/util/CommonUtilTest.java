/*
 * Checks CommonUtil of this package: a BackupConfiguration, including its target and its list of
 * other targets, must read back unchanged after marshal then unmarshal. Machine names must also
 * come out of a session path cleanly.
 */
package com.ca.arcserve.linuximaging.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;

public class CommonUtilTest {

	@Test
	public void backupJobScriptSurvivesMarshalAndUnmarshal() throws Exception {
		BackupConfiguration config = new BackupConfiguration();
		config.setJobName("nightly");
		config.setJobType(1);
		config.setThrottle(5000L);
		BackupTarget target = new BackupTarget();
		target.setName("web01");
		target.setPriority(3);
		config.setTarget(target);
		BackupTarget other = new BackupTarget();
		other.setName("db01");
		config.setOtherTargets(Arrays.asList(other));

		// Only the marshalled text is passed on, so every field checked below must be carried in
		// it, nested targets included.
		BackupConfiguration read = CommonUtil.unmarshal(CommonUtil.marshal(config), BackupConfiguration.class);

		assertEquals("nightly", read.getJobName());
		assertEquals(1, read.getJobType());
		assertEquals(5000L, read.getThrottle());
		assertEquals("web01", read.getTarget().getName());
		assertEquals(3, read.getTarget().getPriority());
		assertEquals("db01", read.getOtherTargets().get(0).getName());
	}

	@Test
	public void machineNameDropsPathAndNodeUUID() {
		// The folder part and the bracketed node uuid are both dropped; a name with no brackets
		// passes through as is.
		assertEquals("web01", CommonUtil.findMachineName("/mnt/store/web01[5f1c-22]"));
		assertEquals("web01", CommonUtil.findMachineNameWithoutUUID("web01[5f1c-22]"));
		assertEquals("web01", CommonUtil.findMachineNameWithoutUUID("web01"));
	}
}
