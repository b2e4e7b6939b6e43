import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

/**
 * Installer step of the start script: creates the server's databases from the schema files under
 * <home>/sql/sqlite, as DAO/DBFactory opens them. Every <home>/sql/sqlite/<name>.sql becomes
 * <home>/data/<name>.db, unless configfiles/server.cfg says db_type=postgresql: then it becomes the
 * PostgreSQL database "<name>" on db_host/db_port with db_user/db_password, its AUTOINCREMENT keys
 * made SERIAL; only ARCserveRealm, which DAO/TomcatAuthorizationDao always opens as SQLite, stays
 * SQLite. The schema uses CREATE TABLE IF NOT EXISTS, so running it again on an existing home
 * changes nothing.
 *
 * Usage: java -cp <sqlite-jdbc and postgresql jars> CreateDatabases.java <home>
 */
public class CreateDatabases {

	public static void main(String[] args) throws Exception {
		File home = new File(args[0]);
		Properties cfg = new Properties();
		File serverCfg = new File(home, "configfiles/server.cfg");
		if (serverCfg.exists()) {
			try (FileInputStream in = new FileInputStream(serverCfg)) {
				cfg.load(in);
			}
		}
		boolean postgresql = "postgresql".equalsIgnoreCase(cfg.getProperty("db_type", "").trim());
		File[] schemas = new File(home, "sql/sqlite").listFiles((dir, name) -> name.endsWith(".sql"));
		Arrays.sort(schemas);
		new File(home, "data").mkdirs();
		for (File sqliteSchema : schemas) {
			String name = sqliteSchema.getName().replaceFirst("\\.sql$", "");
			String sql = new String(Files.readAllBytes(sqliteSchema.toPath()), StandardCharsets.UTF_8);
			boolean onPostgreSQL = postgresql && !name.equals("ARCserveRealm");
			if (onPostgreSQL) {
				createPostgreSQL(cfg, name, sql.replace("INTEGER PRIMARY KEY AUTOINCREMENT", "SERIAL PRIMARY KEY"));
			} else {
				String url = "jdbc:sqlite:" + new File(home, "data/" + name + ".db").getAbsolutePath();
				try (Connection conn = DriverManager.getConnection(url)) {
					apply(conn, sql);
				}
			}
			System.out.println("database " + name + " ready (" + (onPostgreSQL ? "postgresql" : "sqlite") + ")");
		}
	}

	private static void createPostgreSQL(Properties cfg, String name, String schema) throws SQLException {
		String server = "jdbc:postgresql://" + cfg.getProperty("db_host", "127.0.0.1").trim();
		String port = cfg.getProperty("db_port", "").trim();
		if (!port.isEmpty()) {
			server = server + ":" + port;
		}
		String user = cfg.getProperty("db_user", "").trim();
		String password = cfg.getProperty("db_password", "").trim();
		try (Connection conn = DriverManager.getConnection(server + "/postgres", user, password);
				PreparedStatement exists = conn.prepareStatement("select 1 from pg_database where datname=?")) {
			exists.setString(1, name);
			try (ResultSet rs = exists.executeQuery()) {
				if (!rs.next()) {
					try (Statement stmt = conn.createStatement()) {
						stmt.executeUpdate("CREATE DATABASE \"" + name + "\"");
					}
				}
			}
		}
		try (Connection conn = DriverManager.getConnection(server + "/" + name, user, password)) {
			apply(conn, schema);
		}
	}

	/** Runs each ';'-separated statement of the schema; the schema has no ';' inside a statement. */
	private static void apply(Connection conn, String sql) throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!statement.trim().isEmpty()) {
					stmt.executeUpdate(statement);
				}
			}
		}
	}
}
