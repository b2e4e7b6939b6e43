/*
 * Reads and writes rows of the D2DServer table, mapping each row to and from a D2DServer bean.
 * Every method gets a connection from the inherited getConnection, runs one statement and calls
 * CloseDao in its finally block, so CloseDao runs on every exit path, including the early return
 * when no connection is available. Write methods return 0 on success and -1 when there is no
 * connection or a non-SQL exception occurs, while an SQLException propagates to the caller. Lookup
 * methods build the bean from the last matching row and return null when nothing matches.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class D2DServerDAO extends CommonDAO {
    /**
     * Receives the error messages from every method; the start and finish debug lines go through
     * logger instead.
     */
    public final static Logger log = Logger.getLogger(D2DServerDAO.class);

    /**
     * Adds one row built from the bean. RecordID, ManagedServerType and ManagedServerURL are not
     * in the column list, so they are not set from the bean here. Returns 0 on success, -1 when no
     * connection is obtained or a non-SQL exception occurs, and rethrows SQLException.
     */
    public int insert(D2DServer d2dServer) throws SQLException {
        logger.debug("insert start");
        try {
            Connection conn = getConnection(false);
            if (conn == null) {
                return -1;
            }

            // The ten placeholders are bound in the same order as the column list, so adding a
            // column means adding its setter at the matching index.
            PreparedStatement prep = conn.prepareStatement("insert into D2DServer ( Name,Protocol,Port,UUID,IsLocal,ManagedServerUUID,ManagedServerName,ManagedServerWSDL,AuthKey,JobInfoSyncMethod) values (?,?,?,?,?,?,?,?,?,?);");
            prep.setString(1, d2dServer.getServerName());
            prep.setString(2, d2dServer.getProtocol());
            prep.setInt(3, d2dServer.getPort());
            prep.setString(4, d2dServer.getUuid());
            // IsLocal is stored as an integer flag: true becomes 1 and false 0, which matches the
            // IsLocal == 1 test used when reading rows back.
            prep.setInt(5, d2dServer.isLocal() ? 1 : 0);
            prep.setString(6, d2dServer.getManagedServerUUID());
            prep.setString(7, d2dServer.getManagedServerName());
            prep.setString(8, d2dServer.getManagedServerWSDL());
            prep.setString(9, d2dServer.getAuthKey());
            prep.setInt(10, d2dServer.getJobInfoSyncMethod());
            // The single row goes through addBatch and executeBatch. The update counts are not
            // checked, so a return of 0 only means no exception was raised.
            prep.addBatch();

            prep.executeBatch();
            prep.close();
        } catch (Exception e) {
            log.error("insert d2dserver exception: " + e.getMessage());
            // SQL errors propagate after logging; any other exception, such as a
            // NullPointerException from a null bean, is turned into -1.
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            return -1;
        } finally {
            logger.debug("insert finish");
            // Runs on every exit, including the early -1 return, so each getConnection call is
            // paired with a CloseDao call.
            CloseDao();
        }

        return 0;
    }

    /**
     * Rewrites the row whose RecordID equals getId(); Name, UUID and IsLocal are left unchanged.
     * An id that matches no row still returns 0, because the batch counts are ignored.
     */
    public int update(D2DServer d2dServer) throws SQLException {
        logger.debug("update start");

        try {
            Connection conn = getConnection(false);
            if (conn == null) {
                return -1;
            }

            // Nine set columns come before the where clause, so RecordID is bound tenth.
            PreparedStatement prep = conn
                    .prepareStatement("update D2DServer set Protocol=?,Port=?,ManagedServerUUID=?,ManagedServerName=?,ManagedServerWSDL=?,AuthKey=?,ManagedServerType=?,ManagedServerURL=?,JobInfoSyncMethod=? where RecordID=? ");
            prep.setString(1, d2dServer.getProtocol());
            prep.setInt(2, d2dServer.getPort());
            prep.setString(3, d2dServer.getManagedServerUUID());
            prep.setString(4, d2dServer.getManagedServerName());
            prep.setString(5, d2dServer.getManagedServerWSDL());
            prep.setString(6, d2dServer.getAuthKey());
            prep.setInt(7, d2dServer.getManagedServerType());
            prep.setString(8, d2dServer.getManagedServerURL());
            prep.setInt(9, d2dServer.getJobInfoSyncMethod());
            prep.setInt(10, d2dServer.getId());
            prep.addBatch();

            prep.executeBatch();
            prep.close();
        } catch (Exception e) {
            log.error("update d2dserver exception: " + e.getMessage());
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            return -1;
        } finally {
            logger.debug("update finish");
            CloseDao();
        }
        return 0;
    }

    /**
     * Differs from update in the columns it writes: UUID is replaced, while ManagedServerType and
     * JobInfoSyncMethod keep their stored values. The return and exception rules are the same as
     * for insert.
     */
    public int updateMemberServer(D2DServer d2dServer) throws SQLException {
        logger.debug("updateMemberServer start");

        try {
            Connection conn = getConnection(false);
            if (conn == null) {
                return -1;
            }

            PreparedStatement prep = conn
                    .prepareStatement("update D2DServer set Protocol=?,Port=?,ManagedServerUUID=?,ManagedServerName=?,ManagedServerWSDL=?,AuthKey=?,UUID=?,ManagedServerURL=? where RecordID=? ");
            prep.setString(1, d2dServer.getProtocol());
            prep.setInt(2, d2dServer.getPort());
            prep.setString(3, d2dServer.getManagedServerUUID());
            prep.setString(4, d2dServer.getManagedServerName());
            prep.setString(5, d2dServer.getManagedServerWSDL());
            prep.setString(6, d2dServer.getAuthKey());
            prep.setString(7, d2dServer.getUuid());
            prep.setString(8, d2dServer.getManagedServerURL());
            // RecordID is the ninth placeholder here because this statement has only eight set
            // columns.
            prep.setInt(9, d2dServer.getId());
            prep.addBatch();

            prep.executeBatch();
            prep.close();
        } catch (Exception e) {
            log.error("update d2dserver exception: " + e.getMessage());
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            return -1;
        } finally {
            logger.debug("updateMemberServer finish");
            CloseDao();
        }
        return 0;
    }

    /**
     * Removes the row with this RecordID. An id that is not present is not an error and still
     * returns 0.
     */
    public int deleteById(int id) throws SQLException {
        logger.debug("deleteById start");

        try {
            Connection conn = getConnection(false);
            if (conn == null) {
                return -1;
            }

            PreparedStatement prep = conn.prepareStatement("delete from D2DServer where RecordID=? ");
            prep.setInt(1, id);
            prep.addBatch();
            prep.executeBatch();
            prep.close();
        } catch (Exception e) {
            log.error("deleteById d2dserver exception: " + e.getMessage());
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            return -1;
        } finally {
            logger.debug("deleteById end");
            CloseDao();
        }
        return 0;
    }

    /**
     * Removes every row whose Name equals the argument, not just the first, because Name=? matches
     * all of them.
     */
    public int deleteByName(String name) throws SQLException {
        logger.debug("deleteByName start");

        try {
            Connection conn = getConnection(false);
            if (conn == null) {
                return -1;
            }

            PreparedStatement prep = conn.prepareStatement("delete from D2DServer where Name=? ");
            prep.setString(1, name);
            prep.addBatch();
            prep.executeBatch();
            prep.close();
        } catch (Exception e) {
            log.error("deleteByName d2dserver exception: " + e.getMessage());
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            return -1;
        } finally {
            logger.debug("deleteByName end");
            CloseDao();
        }
        return 0;
    }

    /**
     * Returns every row as a bean. Unlike the write methods, no exception escapes: an error is
     * logged and the list built so far is returned, which is empty if the query itself failed. A
     * missing connection returns null instead of an empty list, so callers must handle both.
     */
    public List<D2DServer> getD2DServerList() {
        logger.debug("getD2DServerList start");

        List<D2DServer> list = new ArrayList<D2DServer>();
        try {
            Connection conn = getConnection(true, false);
            if (conn == null) {
                return null;
            }

            // A plain Statement is enough because this query takes no parameters.
            Statement stmt = conn.createStatement();
            String sql = "select * from D2DServer";
            ResultSet rs = stmt.executeQuery(sql);

            D2DServer info = null;
            while (rs.next()) {
                info = new D2DServer();
                info.setId(rs.getInt("RecordID"));
                info.setServerName(rs.getString("Name"));
                info.setProtocol(rs.getString("Protocol"));
                info.setUuid(rs.getString("UUID"));
                info.setPort(rs.getInt("Port"));
                // Any IsLocal value other than 1 maps to false. A SQL NULL reads as 0 through
                // getInt, so it also maps to false. Numeric columns that are NULL likewise become
                // 0, while string columns stay null.
                info.setLocal((rs.getInt("IsLocal") == 1));
                info.setManagedServerName(rs.getString("ManagedServerName"));
                info.setManagedServerUUID(rs.getString("ManagedServerUUID"));
                info.setManagedServerWSDL(rs.getString("ManagedServerWSDL"));
                info.setManagedServerURL(rs.getString("ManagedServerURL"));
                info.setAuthKey(rs.getString("AuthKey"));
                info.setManagedServerType(rs.getInt("ManagedServerType"));
                info.setJobInfoSyncMethod(rs.getInt("JobInfoSyncMethod"));

                list.add(info);
            }

            // These closes run only when the loop finishes without an exception.
            rs.close();
            stmt.close();
        } catch (Exception e) {
            log.error("get d2dserver exception: " + e.getMessage());
        } finally {
            logger.debug("getD2DServerList end");
            CloseDao();
        }

        return list;
    }

    /**
     * Returns the row flagged IsLocal=1, or null when there is none or no connection. If several
     * rows carry the flag, each loop pass replaces info, so the last row returned by the query
     * wins. Every exception, SQL or not, is logged and rethrown, unlike the other lookups.
     */
    public D2DServer getLocalD2DServer() throws Exception {
        logger.debug("getLocalD2DServer start");
        try {
            Connection conn = getConnection(true, false);
            if (conn == null) {
                return null;
            }

            Statement stmt = conn.createStatement();
            String sql = "select * from D2DServer where IsLocal=1";
            ResultSet rs = stmt.executeQuery(sql);

            D2DServer info = null;
            while (rs.next()) {
                info = new D2DServer();
                info.setId(rs.getInt("RecordID"));
                info.setServerName(rs.getString("Name"));
                info.setProtocol(rs.getString("Protocol"));
                info.setUuid(rs.getString("UUID"));
                info.setPort(rs.getInt("Port"));
                info.setLocal((rs.getInt("IsLocal") == 1));
                info.setManagedServerName(rs.getString("ManagedServerName"));
                info.setManagedServerUUID(rs.getString("ManagedServerUUID"));
                info.setManagedServerWSDL(rs.getString("ManagedServerWSDL"));
                info.setManagedServerURL(rs.getString("ManagedServerURL"));
                info.setAuthKey(rs.getString("AuthKey"));
                info.setManagedServerType(rs.getInt("ManagedServerType"));
                info.setJobInfoSyncMethod(rs.getInt("JobInfoSyncMethod"));
            }

            rs.close();
            stmt.close();

            // info is still null if the loop never ran, which is how the no-match case returns
            // null.
            return info;
        } catch (Exception e) {
            log.error("get getLocalD2DServer exception: " + e.getMessage());
            throw e;
        } finally {
            logger.debug("getLocalD2DServer end");
            CloseDao();
        }
    }

    /**
     * Looks up a row by Name. The loop keeps only the last row, so duplicate names yield whichever
     * matching row the query returns last. Returns null on no match, no connection or a non-SQL
     * exception; an SQLException is rethrown.
     */
    public D2DServer findD2DServerByName(String name) throws SQLException {
        logger.debug("findD2DServerByName start");

        try {
            Connection conn = getConnection(true, false);
            if (conn == null) {
                return null;
            }

            PreparedStatement prep = conn.prepareStatement("select * from D2DServer where Name=?");
            prep.setString(1, name);
            ResultSet rs = prep.executeQuery();

            D2DServer info = null;
            while (rs.next()) {
                info = new D2DServer();
                info.setId(rs.getInt("RecordID"));
                info.setServerName(rs.getString("Name"));
                info.setProtocol(rs.getString("Protocol"));
                info.setUuid(rs.getString("UUID"));
                info.setPort(rs.getInt("Port"));
                info.setLocal((rs.getInt("IsLocal") == 1));
                info.setManagedServerName(rs.getString("ManagedServerName"));
                info.setManagedServerUUID(rs.getString("ManagedServerUUID"));
                info.setManagedServerWSDL(rs.getString("ManagedServerWSDL"));
                info.setManagedServerURL(rs.getString("ManagedServerURL"));
                info.setAuthKey(rs.getString("AuthKey"));
                info.setManagedServerType(rs.getInt("ManagedServerType"));
                info.setJobInfoSyncMethod(rs.getInt("JobInfoSyncMethod"));
            }

            rs.close();
            prep.close();

            return info;
        } catch (Exception e) {
            log.error("get findD2DServerByName exception: " + e.getMessage());
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            return null;
        } finally {
            logger.debug("findD2DServerByName end");
            CloseDao();
        }
    }

    /**
     * Same lookup pattern keyed by RecordID; returns null when the id is absent.
     */
    public D2DServer findD2DServerById(int id) throws SQLException {
        logger.debug("findD2DServerById start");

        try {
            Connection conn = getConnection(true, false);
            if (conn == null) {
                return null;
            }

            PreparedStatement prep = conn.prepareStatement("select * from D2DServer where RecordID=?");
            prep.setInt(1, id);
            ResultSet rs = prep.executeQuery();

            D2DServer info = null;
            while (rs.next()) {
                info = new D2DServer();
                info.setId(rs.getInt("RecordID"));
                info.setServerName(rs.getString("Name"));
                info.setProtocol(rs.getString("Protocol"));
                info.setUuid(rs.getString("UUID"));
                info.setPort(rs.getInt("Port"));
                info.setLocal((rs.getInt("IsLocal") == 1));
                info.setManagedServerName(rs.getString("ManagedServerName"));
                info.setManagedServerUUID(rs.getString("ManagedServerUUID"));
                info.setManagedServerWSDL(rs.getString("ManagedServerWSDL"));
                info.setManagedServerURL(rs.getString("ManagedServerURL"));
                info.setAuthKey(rs.getString("AuthKey"));
                info.setManagedServerType(rs.getInt("ManagedServerType"));
                info.setJobInfoSyncMethod(rs.getInt("JobInfoSyncMethod"));
            }

            rs.close();
            prep.close();

            return info;
        } catch (Exception e) {
            log.error("get findD2DServerById exception: " + e.getMessage());
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            return null;
        } finally {
            logger.debug("findD2DServerById end");
            CloseDao();
        }
    }

	/**
	 * Same lookup pattern keyed by UUID; if the value repeats, the last matching row wins.
	 */
	public D2DServer findD2DServerByUuid(String uuid) throws SQLException {
        logger.debug("findD2DServerByUuid start");

        try {
            Connection conn = getConnection(true, false);
            if (conn == null) {
                return null;
            }

            PreparedStatement prep = conn.prepareStatement("select * from D2DServer where UUID=?");
            prep.setString(1, uuid);
            ResultSet rs = prep.executeQuery();

            D2DServer info = null;
            while (rs.next()) {
                info = new D2DServer();
                info.setId(rs.getInt("RecordID"));
                info.setServerName(rs.getString("Name"));
                info.setProtocol(rs.getString("Protocol"));
                info.setUuid(rs.getString("UUID"));
                info.setPort(rs.getInt("Port"));
                info.setLocal((rs.getInt("IsLocal") == 1));
                info.setManagedServerName(rs.getString("ManagedServerName"));
                info.setManagedServerUUID(rs.getString("ManagedServerUUID"));
                info.setManagedServerWSDL(rs.getString("ManagedServerWSDL"));
                info.setManagedServerURL(rs.getString("ManagedServerURL"));
                info.setAuthKey(rs.getString("AuthKey"));
                info.setManagedServerType(rs.getInt("ManagedServerType"));
                info.setJobInfoSyncMethod(rs.getInt("JobInfoSyncMethod"));
            }

            rs.close();
            prep.close();

            return info;
        } catch (Exception e) {
            log.error("get findD2DServerByUuid exception: " + e.getMessage());
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            return null;
        } finally {
            logger.debug("findD2DServerByUuid end");
            CloseDao();
        }
	}

	/**
	 * Same lookup pattern keyed by the AuthKey column, with the same null and rethrow rules.
	 */
	public D2DServer findD2DServerByKey(String key) throws SQLException {
        logger.debug("findD2DServerByKey start");

        try {
            Connection conn = getConnection(true, false);
            if (conn == null) {
                return null;
            }

            PreparedStatement prep = conn.prepareStatement("select * from D2DServer where AuthKey=?");
            prep.setString(1, key);
            ResultSet rs = prep.executeQuery();

            D2DServer info = null;
            while (rs.next()) {
                info = new D2DServer();
                info.setId(rs.getInt("RecordID"));
                info.setServerName(rs.getString("Name"));
                info.setProtocol(rs.getString("Protocol"));
                info.setUuid(rs.getString("UUID"));
                info.setPort(rs.getInt("Port"));
                info.setLocal((rs.getInt("IsLocal") == 1));
                info.setManagedServerName(rs.getString("ManagedServerName"));
                info.setManagedServerUUID(rs.getString("ManagedServerUUID"));
                info.setManagedServerWSDL(rs.getString("ManagedServerWSDL"));
                info.setManagedServerURL(rs.getString("ManagedServerURL"));
                info.setAuthKey(rs.getString("AuthKey"));
                info.setManagedServerType(rs.getInt("ManagedServerType"));
                info.setJobInfoSyncMethod(rs.getInt("JobInfoSyncMethod"));
            }

            rs.close();
            prep.close();

            return info;
        } catch (Exception e) {
            log.error("get findD2DServerByKey exception: " + e.getMessage());
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            return null;
        } finally {
            logger.debug("findD2DServerByKey end");
            CloseDao();
        }
	}
}
