package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as bin/start.sh runs it, for the tests of the jobs: a fresh server home in a
 * temporary folder (stubs/home, then src/main/home, then bin/CreateDatabases.java), the war's
 * web.xml in Jetty 9.4 at /WebServiceImpl on a free port of 127.0.0.1, and SOAP clients made by
 * the program's own client factory. One server per JVM (surefire forks one per test class).
 */
public final class TestServer {
	private static File home;
	private static Server server;

	private TestServer() {
	}

	/** Starts the server once; serverCfg, if given, replaces configfiles/server.cfg. */
	public static synchronized File start(String serverCfg) throws Exception {
		if (server != null) {
			return home;
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		home = prepareHome(serverCfg);
		System.setProperty("d2d.server.port", String.valueOf(port));
		server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/WebServiceImpl");
		webapp.setParentLoaderPriority(true);
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		return home;
	}

	public static File start() throws Exception {
		return start(null);
	}

	/** A fresh home named by d2d.server.home, laid out as bin/start.sh lays it out. */
	public static File prepareHome(String serverCfg) throws Exception {
		Path dir = Files.createTempDirectory("d2dserver");
		System.setProperty("d2d.server.home", dir.toString());
		assertEquals("the home must be this test's own", dir.toString(), CommonUtil.PATH_D2D_SERVER_HOME);
		copy(new File("stubs/home").toPath(), dir);
		copy(new File("src/main/home").toPath(), dir);
		if (serverCfg != null) {
			Files.write(dir.resolve("configfiles/server.cfg"), serverCfg.getBytes(StandardCharsets.UTF_8));
		}
		Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "bin/CreateDatabases.java", dir.toString()).inheritIO().start();
		assertEquals(0, tool.waitFor());
		return dir.toFile();
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}

	/** A new SOAP client of the started server, without a session. */
	public static ILinuximagingService client() throws Exception {
		return (ILinuximagingService) new BaseWebServiceFactory().getLinuxImagingWebService("http", "127.0.0.1", CommonUtil.getServicePort())
				.getService();
	}

	/** A SOAP client signed in with validateByKey and the local server's auth key. */
	public static ILinuximagingService signedIn() throws Exception {
		ILinuximagingService service = client();
		assertEquals(0, service.validateByKey(ServiceContext.getInstance().getLocalServer().getAuthKey()));
		return service;
	}
}
