package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertTrue;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineRestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineSetting;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualNetworkInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServer;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServerType;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * What the instant VM and assured recovery tests start from besides the recovery points of
 * RecoveryPoints: a VM target on the hypervisor stand-in (stubs/home/configfiles/
 * stub-hypervisor.properties), and the job program's side of a running job, which the licence
 * keeps the job programs themselves from reaching.
 */
final class VmJobFixture {
	private VmJobFixture() {
	}

	/** An instant VM on the stand-in ESX host, on the network given by DHCP. */
	static VirtualMachineRestoreTarget target(String vmName) {
		VirtualizationServer host = new VirtualizationServer();
		host.setServerType(VirtualizationServerType.ESX.getValue());
		host.setServerName("esx-standin");
		host.setUserName("root");
		host.setPassword("hostpassword");
		host.setPort(443);
		host.setProtocol(1);
		VirtualNetworkInfo network = new VirtualNetworkInfo();
		network.setVmNetwork("VM Network");
		network.setDHCP(true);
		VirtualMachineSetting vm = new VirtualMachineSetting();
		vm.setVmName(vmName);
		vm.setCpuCount(1);
		vm.setMemory(1024);
		vm.setNetworkList(Collections.singletonList(network));
		VirtualMachineRestoreTarget target = new VirtualMachineRestoreTarget();
		target.setServerInfo(host);
		target.setVmSetting(vm);
		target.setInstant(true);
		return target;
	}

	/**
	 * The record an instant VM job's program keeps while its VM is ready for use (phase 66), in the
	 * registry of stubs/native/NativeFacade.c, by a process that lives until the job is cancelled.
	 */
	static Process runningJob(String uuid, long jobId) throws Exception {
		File record = new File("/dev/shm/ARCD2D" + uuid);
		Process job = new ProcessBuilder("bash", "-c", "printf 'pid=%s\\njobID=" + jobId + "\\njobType=24\\njobPhase=66\\nstatus=0\\n' $$ > "
				+ record + ".tmp && mv " + record + ".tmp " + record + " && exec sleep 600").start();
		waitFor(() -> record.exists(), 10);
		return job;
	}

	static void endJob(Process job, String uuid) throws Exception {
		job.destroy();
		job.waitFor();
		new File("/dev/shm/ARCD2D" + uuid).delete();
		new File("/dev/shm/ARCD2D" + uuid + ".ctl").delete();
	}

	/** A request to one of the web application's servlets, as the job programs and VMs make them. */
	static String servlet(String pathAndQuery) throws Exception {
		URL url = new URL("http://127.0.0.1:" + CommonUtil.getServicePort() + "/WebServiceImpl/" + pathAndQuery);
		try (InputStream in = url.openStream(); Scanner text = new Scanner(in, "UTF-8")) {
			return text.useDelimiter("\\A").hasNext() ? text.next().trim() : "";
		}
	}

	static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(250);
		}
	}
}
