/*
 * Unit checks of the shared helpers in this package: CommonUtil reading key=value files, taking
 * the server home, port and protocol from system properties, and handling host names and local
 * addresses, plus StringUtil splitting a domain-qualified user name. The second test restores or
 * clears each system property it sets, so later tests see the defaults.
 */
package com.ca.arcflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class CommonUtilTest {

	@Test
	public void loadFileAsMapReadsKeyValueLines() throws Exception {
		File file = File.createTempFile("h3map", ".cfg");
		file.deleteOnExit();
		// Only two of these five lines should load. The '#' line is a comment, and the lines with
		// no '=' or with an empty key are dropped. The value splits at the first '=' and loses its
		// blanks, so url maps to a=b.
		Files.write(file.toPath(), Arrays.asList("# db_port = 1", "db_type = postgresql", "url=a=b ", "no separator", " = x"),
				StandardCharsets.UTF_8);
		Map<String, String> map = CommonUtil.loadFileAsMap(file.getPath());
		assertEquals("postgresql", map.get("db_type"));
		assertEquals("a=b", map.get("url"));
		assertEquals(2, map.size());
		// A missing file gives an empty map, not an exception.
		assertTrue(CommonUtil.loadFileAsMap(file.getPath() + ".missing").isEmpty());
	}

	@Test
	public void homePortAndProtocolComeFromSystemProperties() {
		String home = System.getProperty("d2d.server.home");
		try {
			System.setProperty("d2d.server.home", "h3home/");
			// The home is made absolute and loses its trailing slash.
			assertEquals(new File("h3home").getAbsolutePath(), CommonUtil.serverHome());
			System.clearProperty("d2d.server.home");
			assertEquals("/opt/Arcserve/d2dserver", CommonUtil.serverHome());
		} finally {
			if (home != null) {
				System.setProperty("d2d.server.home", home);
			}
		}
		assertEquals(8014, CommonUtil.getServicePort());
		assertEquals("http", CommonUtil.getServiceProtocol());
		System.setProperty("d2d.server.port", "8443");
		System.setProperty("d2d.server.protocol", "https");
		try {
			assertEquals(8443, CommonUtil.getServicePort());
			assertEquals("https", CommonUtil.getServiceProtocol());
		} finally {
			System.clearProperty("d2d.server.port");
			System.clearProperty("d2d.server.protocol");
		}
	}

	@Test
	public void otherHostNamesAreNotLookedUp() {
		// A name that is not this machine comes back unchanged. The .invalid domain is reserved,
		// so it never resolves.
		assertEquals("rps.example.invalid", CommonUtil.getIpFromHostname("rps.example.invalid"));
		assertEquals("10.1.2.3", CommonUtil.getLocalServerIpFromHostname("10.1.2.3"));
		for (String ip : CommonUtil.getLocalMachineIpList()) {
			assertTrue(ip, ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
		}
	}

	@Test
	public void userNameSplitsAtTheDomainSeparator() {
		// Both '\' and '/' separate the domain. A name with neither has a null domain.
		assertEquals("user", StringUtil.getUsername("dom\\user"));
		assertEquals("dom", StringUtil.getDomainNameFromUsername("dom/user"));
		assertEquals("user", StringUtil.getUsername("user"));
		assertNull(StringUtil.getDomainNameFromUsername("user"));
	}
}
