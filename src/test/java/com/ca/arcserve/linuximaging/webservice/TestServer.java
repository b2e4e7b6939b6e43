package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.service.LicenseServerService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;
import com.ca.arcserve.linuximaging.webservice.servlet.ContextListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.ws.soap.SOAPFaultException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as bin/start.sh runs it, for the tests of the jobs: a fresh server home in a
 * temporary folder (stubs/home, then src/main/home, then bin/CreateDatabases.java), the war's
 * web.xml in Jetty 9.4 at /WebServiceImpl on a free port of 127.0.0.1, and SOAP clients made by
 * the program's own client factory. One server per JVM (surefire forks one per test class). Also
 * the helpers the tests share: waits, faults, servlet requests, the server's databases, local
 * users and the job programs' running-job registry.
 */
public final class TestServer {
	public static final boolean ROOT = "root".equals(System.getProperty("user.name"));
	private static final String REGISTRY = "/dev/shm/ARCD2D";
	// A job program while it runs (stubs/native/NativeFacade.c): locks the .lck if named, writes its record, waits.
	private static final String JOB_PROGRAM = "use Fcntl; my ($lck, $rec, $fields) = @ARGV; my ($l, $fl);"
			+ " if ($lck) { open($l, '>>', $lck) or die; $fl = pack('s s x4 q q l x4', F_WRLCK, 0, 0, 0, 0); fcntl($l, F_SETLK, $fl) or die $!; }"
			+ " open(my $r, '>', \"$rec.tmp\") or die; print $r \"pid=$$\\n$fields\"; close $r; rename(\"$rec.tmp\", $rec) or die;"
			+ " $| = 1; print \"ready\\n\"; sleep 600;";
	private static File home;
	private static Server server;

	private TestServer() {
	}

	/** Starts the server once; the given lines are added to the shipped configfiles/server.cfg (a later key wins). */
	public static synchronized File start(String... serverCfgLines) throws Exception {
		if (server != null) {
			return home;
		}
		int port = freePort();
		prepareHome(serverCfgLines);
		System.setProperty("d2d.server.port", String.valueOf(port));
		server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/WebServiceImpl");
		webapp.setParentLoaderPriority(true);
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		return home;
	}

	public static File home() {
		return home;
	}

	/** A fresh home named by d2d.server.home, laid out as bin/start.sh lays it out. */
	public static File prepareHome(String... serverCfgLines) throws Exception {
		Path dir = Files.createTempDirectory("d2dserver");
		System.setProperty("d2d.server.home", dir.toString());
		assertEquals("the home must be this test's own", dir.toString(), CommonUtil.PATH_D2D_SERVER_HOME);
		copy(new File("stubs/home").toPath(), dir);
		copy(new File("src/main/home").toPath(), dir);
		Files.write(dir.resolve("configfiles/server.cfg"), Arrays.asList(serverCfgLines), StandardOpenOption.APPEND);
		// bin is a test source folder: the class of the default package
		Class.forName("CreateDatabases").getMethod("main", String[].class).invoke(null, (Object) new String[] { dir.toString() });
		home = dir.toFile();
		return home;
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

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A new SOAP client of the server on the port, without a session. */
	public static ILinuximagingService client(int port) throws Exception {
		return (ILinuximagingService) new BaseWebServiceFactory().getLinuxImagingWebService("http", "127.0.0.1", port).getService();
	}

	/** A new SOAP client of the started server, without a session. */
	public static ILinuximagingService client() throws Exception {
		return client(CommonUtil.getServicePort());
	}

	/** A SOAP client signed in with validateByKey and the local server's auth key; starts the server if needed. */
	public static ILinuximagingService signedIn() throws Exception {
		start();
		ILinuximagingService service = client();
		assertEquals(0, service.validateByKey(ServiceContext.getInstance().getLocalServer().getAuthKey()));
		return service;
	}

	/** The licence service's lock: while a test holds it, a job program's licence check waits and its job keeps running. */
	public static Lock licenceLock() throws Exception {
		Field field = LicenseServerService.class.getDeclaredField("lock");
		field.setAccessible(true);
		return (Lock) field.get(LicenseServerService.getInstance());
	}

	/** Polls until the value is there (neither null nor false) and returns it; fails after the seconds. */
	public static <T> T waitFor(Callable<T> value, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		T found;
		while ((found = value.call()) == null || Boolean.FALSE.equals(found)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		return found;
	}

	public static void assertFault(String code, Runnable call) {
		try {
			call.run();
			fail("expected " + code);
		} catch (SOAPFaultException e) {
			assertEquals(code, e.getFault().getFaultCode());
		}
	}

	public static URL url(String servletPath) throws Exception {
		return new URL("http://127.0.0.1:" + CommonUtil.getServicePort() + "/WebServiceImpl/" + servletPath);
	}

	/** The answer of one of the web application's servlets to a GET, as the job programs and VMs ask. */
	public static String servlet(String pathAndQuery) throws Exception {
		try (InputStream in = url(pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/**
	 * Runs the statement on the started server's SQLite database data/<db>.db: the first column of
	 * the first row of a query, or the count of rows an update changed.
	 */
	public static int sqlite(String db, String sql, Object... params) throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + home + "/data/" + db + ".db");
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			if (!stmt.execute()) {
				return stmt.getUpdateCount();
			}
			try (ResultSet rows = stmt.getResultSet()) {
				return rows.next() ? rows.getInt(1) : 0;
			}
		}
	}

	/** A new local user of this machine (root only) with the password, expiring tomorrow. */
	public static void localUser(String name, String password, String... useraddOptions) throws Exception {
		removeLocalUser(name);
		List<String> useradd = new ArrayList<String>(Arrays.asList("useradd", "-e", LocalDate.now().plusDays(1).toString()));
		useradd.addAll(Arrays.asList(useraddOptions));
		useradd.add(name);
		new ProcessBuilder(useradd).inheritIO().start().waitFor();
		Process chpasswd = new ProcessBuilder("chpasswd").start();
		chpasswd.getOutputStream().write((name + ":" + password + "\n").getBytes(StandardCharsets.UTF_8));
		chpasswd.getOutputStream().close();
		assertEquals(0, chpasswd.waitFor());
	}

	public static void removeLocalUser(String name) throws Exception {
		new ProcessBuilder("userdel", "-f", name).inheritIO().start().waitFor();
	}

	/**
	 * A job program's side of a running job, as stubs/native/NativeFacade.c's registry asks: a process
	 * that holds the fcntl write lock on lck (when given) and keeps the record /dev/shm/ARCD2D<uuid>
	 * of its pid and the given "key=value" lines until it is ended.
	 */
	public static Process runningJob(String uuid, File lck, String fields) throws Exception {
		Process job = new ProcessBuilder("perl", "-e", JOB_PROGRAM, lck == null ? "" : lck.getPath(), REGISTRY + uuid, fields).start();
		assertEquals("ready", new BufferedReader(new InputStreamReader(job.getInputStream())).readLine());
		return job;
	}

	/** Ends the job program and removes its record and control file. */
	public static void endJob(Process job, String uuid) throws Exception {
		job.destroy();
		job.waitFor();
		new File(REGISTRY + uuid).delete();
		new File(REGISTRY + uuid + ".ctl").delete();
	}

	/**
	 * Starts the application on a home of prepareHome, checks that every table of the schema files
	 * exists in the database each file names, that the start registered this server and logged its
	 * start, then stops it and checks the stop was logged. A login means PostgreSQL, where the
	 * accounts' database ARCserveRealm stays SQLite.
	 */
	public static void startAndStop(String urlPrefix, String urlSuffix, String[] login) throws Exception {
		ContextListener listener = new ContextListener();
		listener.contextInitialized(null);

		File[] schemas = new File(home, "sql/sqlite").listFiles((dir, name) -> login == null || !name.equals("ARCserveRealm.sql"));
		assertTrue(schemas.length > 0);
		for (File schema : schemas) {
			String url = urlPrefix + schema.getName().replace(".sql", "") + urlSuffix;
			Matcher table = Pattern.compile("CREATE TABLE IF NOT EXISTS (\\w+)")
					.matcher(new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8));
			while (table.find()) {
				assertTrue(url + " " + table.group(1), count(url, login, "select count(*) from " + table.group(1)) >= 0);
			}
		}
		assertEquals(1, count(urlPrefix + "ARCserveLinuxD2D" + urlSuffix, login, "select count(*) from D2DServer where IsLocal=1"));
		// stopping deregisters the JDBC driver: the connection to check the stop is opened before
		try (Connection log = connect(urlPrefix + "ActivityLog" + urlSuffix, login)) {
			int started = count(log, "select count(*) from ActivityLog");
			assertTrue(started > 0);

			listener.contextDestroyed(null);
			assertEquals(started + 1, count(log, "select count(*) from ActivityLog"));
		}
	}

	private static Connection connect(String url, String[] login) throws Exception {
		return login == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, login[0], login[1]);
	}

	private static int count(String url, String[] login, String sql) throws Exception {
		try (Connection conn = connect(url, login)) {
			return count(conn, sql);
		}
	}

	private static int count(Connection conn, String sql) throws Exception {
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
