package com.ca.arcserve.linuximaging.webservice.servlet;

import static org.junit.Assume.assumeNotNull;

import com.ca.arcserve.linuximaging.webservice.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/**
 * The start of ContextListenerTest with server.cfg db_type=postgresql. The server is named by the
 * environment variable D2D_TEST_POSTGRESQL as host:port:user:password; its databases of the
 * server's own names are dropped first, so it must be a throw-away server.
 */
public class ContextListenerPostgreSQLTest {

	@Test
	public void startOnFreshPostgreSQLRegistersThisServerInTheNewDatabases() throws Exception {
		String server = System.getenv("D2D_TEST_POSTGRESQL");
		assumeNotNull(server);
		String[] part = server.split(":", 4);
		String url = "jdbc:postgresql://" + part[0] + ":" + part[1] + "/";
		String[] login = { part[2], part[3] };
		try (Connection conn = DriverManager.getConnection(url + "postgres", login[0], login[1]);
				Statement stmt = conn.createStatement()) {
			for (String db : new String[] { "ARCserveLinuxD2D", "ActivityLog", "JobHistory", "License" }) {
				stmt.executeUpdate("DROP DATABASE IF EXISTS \"" + db + "\"");
			}
		}
		TestServer.prepareHome("db_type=postgresql", "db_host=" + part[0], "db_port=" + part[1], "db_user=" + login[0],
				"db_password=" + login[1]);
		TestServer.startAndStop(url, "", login);
	}
}
