// Stands in for the agent's shared helper library: the server home, this server's own connector,
// its local addresses (read from this machine only, no name service), key = value files and JAXB.
package com.ca.arcflash.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

public class CommonUtil {
	private static final Logger logger = Logger.getLogger(CommonUtil.class);

	static final String DEFAULT_HOME = "/opt/Arcserve/d2dserver";

	/** The server home, from the system property d2d.server.home, else the install path. */
	public static final String PATH_D2D_SERVER_HOME = serverHome();

	static String serverHome() {
		String home = System.getProperty("d2d.server.home");
		if (home == null || home.trim().isEmpty()) {
			return DEFAULT_HOME;
		}
		// Absolute and without a trailing separator: callers append "/tmp" and the like.
		return new File(home.trim()).getAbsolutePath();
	}

	/** The port of the connector this server runs on: system property d2d.server.port. */
	public static int getServicePort() {
		return Integer.getInteger("d2d.server.port", 8014);
	}

	/** http or https, as the connector: system property d2d.server.protocol. */
	public static String getServiceProtocol() {
		return System.getProperty("d2d.server.protocol", "http");
	}

	/** Whether this server sits behind NAT: system property d2d.server.nat. */
	public static boolean isNatEnvironment() {
		return Boolean.getBoolean("d2d.server.nat");
	}

	/** The address the management server reaches this server at (server.cfg nat_ip), or null. */
	public static String getNATIP() {
		String ip = serverConfig().get("nat_ip");
		return StringUtil.isEmptyOrNull(ip) ? null : ip;
	}

	/** Behind NAT the port given in server.cfg nat_port is advertised instead of the own one. */
	public static int getLocalServerPort(int port) {
		if (isNatEnvironment()) {
			try {
				return Integer.parseInt(serverConfig().get("nat_port"));
			} catch (NumberFormatException e) {
				logger.debug("No nat_port in server.cfg, using " + port);
			}
		}
		return port;
	}

	private static Map<String, String> serverConfig() {
		return loadFileAsMap(PATH_D2D_SERVER_HOME + File.separator + "configfiles" + File.separator + "server.cfg");
	}

	/** The IPv4 addresses of this machine's interfaces that are up, loopback left out. */
	public static List<String> getLocalMachineIpList() {
		List<String> ipList = new ArrayList<String>();
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nic.isUp() || nic.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(nic.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						ipList.add(address.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			logger.error("Failed to list the local addresses", e);
		}
		return ipList;
	}

	/** The kernel's host name, read without asking any name service. */
	public static String getLocalHostName() {
		try {
			String name = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")), StandardCharsets.UTF_8).trim();
			if (!name.isEmpty()) {
				return name;
			}
		} catch (IOException e) {
			logger.error("Failed to read the host name", e);
		}
		return "localhost";
	}

	/** The address of this server: the name itself when it is an address, else its first local address. */
	public static String getLocalServerIpFromHostname(String hostname) {
		if (isAddress(hostname)) {
			return hostname;
		}
		List<String> ipList = getLocalMachineIpList();
		return ipList.isEmpty() ? "127.0.0.1" : ipList.get(0);
	}

	/**
	 * An address stays as it is and this machine's own names give its address. Any other name is
	 * returned unchanged: it is not looked up, so nothing leaves this machine.
	 */
	public static String getIpFromHostname(String hostname) {
		if (hostname != null && (hostname.equalsIgnoreCase("localhost") || hostname.equalsIgnoreCase(getLocalHostName()))) {
			return getLocalServerIpFromHostname(hostname);
		}
		return hostname;
	}

	private static boolean isAddress(String name) {
		return name != null && (name.matches("\\d{1,3}(\\.\\d{1,3}){3}") || name.contains(":"));
	}

	/**
	 * Reads "key = value" lines, split at the first '=' with both sides trimmed; lines without a
	 * key and '#' comments are skipped. A missing file gives an empty map, never null.
	 */
	public static Map<String, String> loadFileAsMap(String fileName) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		File file = new File(fileName);
		if (!file.isFile()) {
			return map;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int separator = line.indexOf('=');
				String key = separator < 0 ? "" : line.substring(0, separator).trim();
				if (key.isEmpty() || key.startsWith("#")) {
					continue;
				}
				map.put(key, line.substring(separator + 1).trim());
			}
		} catch (IOException e) {
			logger.error("Failed to read " + fileName, e);
		}
		return map;
	}

	public static String readFileAsString(String fileName) throws IOException {
		return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
	}

	public static <T> T unmarshal(String xml, Class<T> type) throws JAXBException {
		return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
	}
}
