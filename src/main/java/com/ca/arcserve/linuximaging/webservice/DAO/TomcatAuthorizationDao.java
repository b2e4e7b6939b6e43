/*
 * Adds and removes login accounts in a SQLite realm database at data/ARCserveRealm.db under the
 * service home path, writing a users row and a user_roles row per account. Each write method opens
 * its own connection through getConnection, runs two prepared statements in one transaction, and
 * commits only after both succeed. On any exception it rolls back, then closes statements and
 * connection in finally. Only SQLException reaches the caller; other exceptions, such as a missing
 * JDBC driver class, are logged and the method returns normally.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.sqlite.SQLiteConfig;

public class TomcatAuthorizationDao {

    public static Logger logger = Logger.getLogger(TomcatAuthorizationDao.class);

    /**
     * Table names are concatenated into the SQL text, while user values are always bound as
     * parameters.
     */
    private static String users = "users";
    private static String roles = "user_roles";

    /**
     * Each call loads the SQLite driver by class name and opens a new read-write connection; the
     * caller owns it and must commit and close it.
     */
    public Connection getConnection() throws ClassNotFoundException, SQLException {
        Connection conn = null;
        String url_sqlite = "jdbc:sqlite:" + ServiceContext.getInstance().getHomePath()
                + "/data/ARCserveRealm.db";
        Class.forName("org.sqlite.JDBC");
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(false);
        config.setReadUncommited(true);
        conn = DriverManager.getConnection(url_sqlite, config.toProperties());
        // With auto-commit off, the two statements of a write method commit or roll back together.
        conn.setAutoCommit(false);

        return conn;
    }

    public void addUserAndRole(String userName, String password, String role) throws SQLException {

        logger.info("add tomcat authorization  start");
        Connection conn = null;
        PreparedStatement addUser = null;
        PreparedStatement addRole = null;

        String insertUser = "insert into " + users
                + " (user_name, user_pass) values (?,?)";
        String insertRole = "insert into " + roles
                + " (user_name, role_name) values (?,?)";

        try {
            conn = getConnection();
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }
            conn.setAutoCommit(false);

            addUser = conn.prepareStatement(insertUser);
            addUser.setString(1, userName);
            addUser.setString(2, password);
            // The user row goes in first, and the role row reuses the same user_name, so a failure
            // on the role insert rolls back the user as well.
            addUser.executeUpdate();

            addRole = conn.prepareStatement(insertRole);
            addRole.setString(1, userName);
            addRole.setString(2, role);
            addRole.executeUpdate();

            conn.commit();
        } catch (Exception se) {
            logger.error(se);
            //Handle errors for JDBC
            if (conn != null) {
                try {
                    logger.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    logger.error("rollback transaction occur excepiton", e);
                }
            }
            //Handle errors for Class.forName
            if (se instanceof SQLException) {
                throw (SQLException) se;
            }
        } finally {
            // Statements are closed before the connection they belong to; a failed close is
            // logged, not thrown.
            try {
                if (addUser != null) {
                    addUser.close();
                }
                if (addRole != null) {
                    addRole.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.error(e);
            }
            logger.debug("add tomcat authorization end");
        }
    }

    public void deleteUserAndRole(String userName) throws SQLException {

        logger.info("delet tomcat authorization  start");
        Connection conn = null;
        PreparedStatement deleteRoles = null;
        PreparedStatement deleteUsers = null;

        try {
            conn = getConnection();
            if (conn == null) {
                throw new SQLException("can't create Connection to sqlite.");
            }
            conn.setAutoCommit(false);

            // Role rows are deleted before the user row within one transaction. A name with no
            // rows affects zero rows and still commits without error.
            deleteRoles = conn.prepareStatement("delete from " + roles + " where user_name = ?");
            deleteRoles.setString(1, userName);
            deleteRoles.executeUpdate();

            deleteUsers = conn.prepareStatement("delete from " + users + " where user_name = ?");
            deleteUsers.setString(1, userName);
            deleteUsers.executeUpdate();

            conn.commit();
        } catch (Exception se) {
            logger.error(se);
            //Handle errors for JDBC
            if (conn != null) {
                try {
                    logger.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    logger.error("rollback transaction occur excepiton", e);
                }
            }
            //Handle errors for Class.forName
            if (se instanceof SQLException) {
                throw (SQLException) se;
            }

        } finally {

            try {
                if (deleteRoles != null) {
                    deleteRoles.close();
                }
                if (deleteUsers != null) {
                    deleteUsers.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                logger.error(e);
            }

            logger.info("delet tomcat authorizatio end");
        }
    }

}
