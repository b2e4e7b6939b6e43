/*
 * Builds JDBC connections for SQLite, PostgreSQL or MySQL and deregisters drivers on shutdown. One
 * shared instance is created when the class loads and reads the database type from ServiceContext,
 * so ServiceContext must already hold database settings at that point; a second public constructor
 * sets the type directly. The connection methods pick a URL and driver by type, and each returned
 * connection has auto-commit turned on.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.sqlite.SQLiteConnection;
import org.sqlite.JDBC;
import org.sqlite.SQLiteConfig;

public class DBFactory {
	public static enum Database{
		SQLITE,
		PostgreSQL,
		Mysql
	}
	private static final Logger logger = Logger.getLogger(DBFactory.class);
	/**
	 * Multiplied by 1000 where it is used, because the SQLite busy timeout is set in milliseconds:
	 * 60 becomes 60000.
	 */
	public static final int BUSY_TIME_OUT = 60; //seconds
	public static final String DB_SQLITE = "sqlite";
	public static final String DB_PostgreSQL = "postgresql";
	public static final String DB_MYSQL = "mysql";
	
	private static final DBFactory instance = new DBFactory();
	private Database current_db;
	
	private DBFactory(){
		current_db = Database.SQLITE; //default
		String db = ServiceContext.getInstance().getDbInfo().getDbType();
		current_db = parseDatabase(db);
	}
	
	/**
	 * Matches case-insensitively and falls back to SQLITE for null or unrecognised names: "MySQL"
	 * gives Mysql, while "oracle" gives SQLITE.
	 */
	private Database parseDatabase(String db){
		Database database = Database.SQLITE; //default
		if(db != null){
			if(db.equalsIgnoreCase(DB_PostgreSQL)) {
				database = Database.PostgreSQL;
			} else if(db.equalsIgnoreCase(DB_MYSQL)) {
				database = Database.Mysql;
			} else {
				database = Database.SQLITE;
			}			
		}
		return database;
	}
	
	/**
	 * Sets the type directly without reading ServiceContext; getConnection(String, boolean),
	 * getDBType and shutdown all act on this value.
	 */
	public DBFactory(Database dbType){
		current_db = dbType;
	}
	
	public Database getDBType(){
		return current_db;
	}
	
	public static DBFactory getInstance(){
		return instance;
	}
	
	public Connection getConnection(String dbname)throws ClassNotFoundException,SQLException{
		return getConnection(dbname, false);
	}
	
	public Connection getConnection(String dbname, boolean readonly)throws ClassNotFoundException,SQLException{		
		Connection conn = null;
		switch(current_db){
		case SQLITE:
			String url_sqlite = null;
			// A bare name is placed under the home data directory with a .db suffix, so "linux"
			// becomes jdbc:sqlite:<home>/data/linux.db. A name that contains the platform
			// separator is used unchanged as a path.
			if(!dbname.contains(File.separator)){
				url_sqlite = "jdbc:sqlite:" + ServiceContext.getInstance().getHomePath() +"/data/"+dbname+".db";
			} else{
				url_sqlite = "jdbc:sqlite:"+dbname;
			}
			Class.forName("org.sqlite.JDBC");
			SQLiteConfig config = new SQLiteConfig();
			config.setReadOnly(readonly);
			// Readers may see uncommitted writes, and the busy timeout makes a call on a locked
			// database wait up to 60 seconds before it fails.
			config.setReadUncommited(true);
			conn = DriverManager.getConnection(url_sqlite, config.toProperties());
      	  	if(conn instanceof SQLiteConnection){
	      		((SQLiteConnection)conn).setBusyTimeout(BUSY_TIME_OUT*1000);      		
      	  	}
			break;
		case PostgreSQL:
			DBInfo info = ServiceContext.getInstance().getDbInfo();
			String url = info.getHostAddress();
			if(info.getPort() > 0){
				url = url + ":" + info.getPort();
			}
			String url_postgresql = "jdbc:postgresql://" + url + "/"+dbname;
			Class.forName("org.postgresql.Driver");
			conn = DriverManager.getConnection(url_postgresql, info.getUser(), info.getPassword());
			break;
		case Mysql:
			conn = getMysqlConnection(dbname, ServiceContext.getInstance().getDbInfo());
			break;
		}
		// Applied to every database type, so each statement is committed as soon as it runs.
		conn.setAutoCommit(true);
		return conn;
	}
	
	/**
	 * Works like the two-argument form but takes the type and the PostgreSQL or MySQL settings
	 * from dbInfo instead of the shared instance; the SQLite path still uses the ServiceContext
	 * home directory.
	 */
	public Connection getConnection(String dbname, DBInfo dbInfo, boolean readonly)throws ClassNotFoundException,SQLException{
		Connection conn = null;
		Database database =  parseDatabase(dbInfo.getDbType());
		switch(database){
		case SQLITE:
			String url_sqlite = null;
			if(!dbname.contains(File.separator)){
				url_sqlite = "jdbc:sqlite:" + ServiceContext.getInstance().getHomePath() +"/data/"+dbname+".db";
			} else{
				url_sqlite = "jdbc:sqlite:"+dbname;
			}
			Class.forName("org.sqlite.JDBC");
			SQLiteConfig config = new SQLiteConfig();
			config.setReadOnly(readonly);
			config.setReadUncommited(true);
			conn = DriverManager.getConnection(url_sqlite, config.toProperties());
      	  	if(conn instanceof SQLiteConnection){
	      		((SQLiteConnection)conn).setBusyTimeout(BUSY_TIME_OUT*1000);      		
      	  	}
			break;
		case PostgreSQL:
			String url = dbInfo.getHostAddress();
			if(dbInfo.getPort() > 0){
				url = url + ":" + dbInfo.getPort();
			}
			String url_postgresql = "jdbc:postgresql://" + url + "/"+dbname;
			Class.forName("org.postgresql.Driver");
			conn = DriverManager.getConnection(url_postgresql, dbInfo.getUser(), dbInfo.getPassword());
			break;
		case Mysql:
			conn = getMysqlConnection(dbname, dbInfo);
		}
		conn.setAutoCommit(true);
		return conn;
	}

	private static Connection getMysqlConnection(String dbname, DBInfo dbInfo) throws ClassNotFoundException, SQLException {
		// Unlike the PostgreSQL URL, the port is always included, and user and password are passed
		// as URL query parameters.
		String url_mysql = "jdbc:mysql://"+dbInfo.getHostAddress()+":"+dbInfo.getPort()+"/"+dbname+"?characterEncoding=utf8&user="+dbInfo.getUser()+"&password="+dbInfo.getPassword();
		Class.forName("com.mysql.jdbc.Driver");
		return DriverManager.getConnection(url_mysql);
	}
	
	// shutdown databases
	public void shutdown(){
		// Only SQLite and PostgreSQL drivers are deregistered; there is no Mysql case, so nothing
		// is done for it.
		switch(current_db){
		case SQLITE:
			deregisterDriver_sqlite();
			break;
		case PostgreSQL:
			deregisterDriver_postgresql();
			break;
		}
	}
	
	private void deregisterDriver_sqlite(){
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		try {
			while (drivers.hasMoreElements()) {
				Driver driver = drivers.nextElement();
				if (driver instanceof JDBC) {
					DriverManager.deregisterDriver(driver);
					logger.info("deregister sqlite driver.");
				}
			}
		} catch (SQLException e) {
			// The first failed deregistration ends the loop and is raised as an unchecked
			// exception.
			throw new RuntimeException("Error unloading the JDBC Drivers",e);
		}
	}
	
	private void deregisterDriver_postgresql(){
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		try{
			while(drivers.hasMoreElements()){
				Driver driver = drivers.nextElement();
				// The driver is matched by class name rather than instanceof, so this code needs
				// no compile-time reference to the PostgreSQL driver class.
				if(driver.getClass().getName().equals("org.postgresql.Driver")){
					DriverManager.deregisterDriver(driver);
					logger.info("deregister postgresql driver.");
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException("Error unloading the JDBC Drivers",e);
		}
	}
}
