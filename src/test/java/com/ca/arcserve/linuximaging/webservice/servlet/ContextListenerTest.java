package com.ca.arcserve.linuximaging.webservice.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.arcflash.common.CommonUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Start and stop of the web application on a fresh server home, laid out as bin/start.sh does:
 * the shipped files of src/main/home, then bin/CreateDatabases.java. Needs a JVM of its own (the
 * server home is fixed when CommonUtil loads) and the stand-in libNativeFacade.so on
 * java.library.path.
 */
public class ContextListenerTest {

	@Test
	public void startOnFreshHomeRegistersThisServerInTheNewDatabases() throws Exception {
		File home = prepareHome(null);
		startAndStop(home, "sqlite", "jdbc:sqlite:" + home + "/data/", ".db", null);
	}

	/**
	 * Starts the application, checks that every table of the schema files of one kind exists in the
	 * database each file names, that the start registered this server and logged its start, then
	 * stops it and checks the stop was logged.
	 */
	static void startAndStop(File home, String kind, String urlPrefix, String urlSuffix, String[] login) throws Exception {
		ContextListener listener = new ContextListener();
		listener.contextInitialized(null);

		File[] schemas = new File(home, "sql/" + kind).listFiles();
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

	/**
	 * A fresh home in a temporary folder, named by the system property d2d.server.home; serverCfg, if
	 * given, replaces configfiles/server.cfg before the databases are created.
	 */
	static File prepareHome(String serverCfg) throws Exception {
		Path home = Files.createTempDirectory("d2dserver");
		System.setProperty("d2d.server.home", home.toString());
		assertEquals("the home must be this test's own", home.toString(), CommonUtil.PATH_D2D_SERVER_HOME);
		Path shipped = new File("src/main/home").toPath();
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = home.resolve(shipped.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		if (serverCfg != null) {
			Files.write(home.resolve("configfiles/server.cfg"), serverCfg.getBytes(StandardCharsets.UTF_8));
		}
		Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "bin/CreateDatabases.java", home.toString()).inheritIO().start();
		assertEquals(0, tool.waitFor());
		return home.toFile();
	}

	static Connection connect(String url, String[] login) throws Exception {
		return login == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, login[0], login[1]);
	}

	static int count(String url, String[] login, String sql) throws Exception {
		try (Connection conn = connect(url, login)) {
			return count(conn, sql);
		}
	}

	static int count(Connection conn, String sql) throws Exception {
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
