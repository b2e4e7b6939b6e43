package com.ca.arcserve.linuximaging.webservice.servlet;

import com.ca.arcserve.linuximaging.webservice.TestServer;

import java.io.File;

import org.junit.Test;

/**
 * Start and stop of the web application on a fresh server home, laid out as bin/start.sh does
 * (TestServer.prepareHome). Needs a JVM of its own (the server home is fixed when CommonUtil
 * loads) and the stand-in libNativeFacade.so on java.library.path.
 */
public class ContextListenerTest {

	@Test
	public void startOnFreshHomeRegistersThisServerInTheNewDatabases() throws Exception {
		File home = TestServer.prepareHome();
		TestServer.startAndStop("jdbc:sqlite:" + home + "/data/", ".db", null);
	}
}
