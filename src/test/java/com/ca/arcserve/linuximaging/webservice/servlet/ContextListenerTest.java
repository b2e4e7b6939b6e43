package com.ca.arcserve.linuximaging.webservice.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Start and stop of the web application on a fresh server home, laid out as bin/start.sh does
 * (TestServer.prepareHome). Needs a JVM of its own (the server home is fixed when CommonUtil
 * loads) and the stand-in libNativeFacade.so on java.library.path.
 */
public class ContextListenerTest {

	@Test
	public void startOnFreshHomeRegistersThisServerInTheNewDatabases() throws Exception {
		File home = TestServer.prepareHome(null);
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
