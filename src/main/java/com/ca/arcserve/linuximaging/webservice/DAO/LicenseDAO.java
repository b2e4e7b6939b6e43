/*
 * Stores and reads the machines counted against license components, in a LicensedMachine table
 * whose rows tie a machine name and its server to a component code. The loader and
 * saveOrUpdateLicensedMachine put machines into a LicenseStatusInformation's machine list and then
 * recompute its counts through LicenseUtil.calculateCount. The two removal methods delete rows,
 * either by component and hostname or by hostname and server. The paged listing counts the
 * matching rows before it fetches one page. Each public method obtains its connection from
 * getConnection and calls CloseDao in its finally block, so every call runs its own database
 * session; most failures are logged and reported as null or -1.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseStatusInformation;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseUtil;
import com.ca.arcserve.linuximaging.webservice.data.license.LicensedMachine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LicenseDAO extends CommonDAO {
  /**
   * Joined into the text of every SQL statement in this class.
   */
  public static final String LICENSED_MACHINE_TABLE = "LicensedMachine";
  /**
   * Reported through getDBName as the database name of this DAO.
   */
  public static final String LicenseDBName = "License";

  @Override
  public String getDBName() {
    return LicenseDBName;
  }

  /**
   * Appends every row whose ComponentCode equals the license's component ID and keeps entries
   * already in the list. The caller's statement is reused, and only parameter 1 is rebound on each
   * call.
   */
  private void loadLicensedMachine(final PreparedStatement select, final LicenseStatusInformation license)
      throws SQLException {
    select.setString(1, license.getComponentID());
    final ResultSet rs = select.executeQuery();

    while (rs.next()) {
      final LicensedMachine machine = new LicensedMachine();
      machine.setHostname(rs.getString("MachineName"));
      machine.setD2dserver(rs.getString("ServerName"));
      machine.setMachineType(rs.getInt("MachineType"));
      machine.setSocketNumber(rs.getInt("SocketNumber"));

      license.getMachines().add(machine);
    }

    rs.close();

    // Counts are recomputed only after all the rows for this license have been appended.
    LicenseUtil.calculateCount(license);
  }

  /**
   * A null or empty list returns before any connection is opened. Errors are logged, not thrown,
   * so a failure partway leaves the earlier licenses loaded and the later ones untouched.
   */
  public void loadLicensedMachines(final List<LicenseStatusInformation> list) {
    if ((list == null) || (list.size() == 0)) {
      return;
    }

    try {
      final Connection conn = getConnection(true, false);

      if (conn == null) {
        throw new SQLException("can't create Connection to sqlite.");
      }
      final String querySQL =
          "select * from " + LICENSED_MACHINE_TABLE + " where ComponentCode = ?";

      // One prepared statement serves the whole loop, and each license rebinds its component code.
      final PreparedStatement select = conn.prepareStatement(querySQL);
      for (final LicenseStatusInformation license : list) {
        loadLicensedMachine(select, license);
      }
    } catch (final Exception se) {
      logger.error(se);
    } finally {
      CloseDao();
    }
  }

  /**
   * removeLicensedMachines: remove licensed machines from db by component code
   * 
   * @param componentCode
   * @param machines
   * @return int
   */
  public int removeLicensedMachines(final String componentCode, final List<LicensedMachine> machines) {
    // Returns 0 both when there is nothing to delete and on success, and -1 on any exception. A
    // machine with no matching row deletes nothing and raises no error.
    if ((componentCode == null) || (machines == null) || (machines.size() == 0)) {
      return 0;
    }

    logger.debug("removeLicensedMachines start");
    try {
      final Connection conn = getConnection(false, false);

      if (conn == null) {
        throw new SQLException("can't create Connection to sqlite.");
      }
      final PreparedStatement pstmt = conn.prepareStatement("delete from " + LICENSED_MACHINE_TABLE + " where ComponentCode = ? and MachineName =?");

      for (final LicensedMachine machine : machines) {
        // The component code is rebound on each pass along with the hostname, because both
        // parameters make up the delete key.
        pstmt.setString(1, componentCode);
        pstmt.setString(2, machine.getHostname());
        pstmt.executeUpdate();
      }

      pstmt.close();
      return 0;
    } catch (final Exception se) {
      logger.error(se);
      return -1;
    } finally {
      logger.debug("removeLicensedMachines end");
      CloseDao();
    }
  }

  /**
   * removeLicensedMachines: remove machine from db by hostname and d2dserver
   * 
   * @param machine
   * @return int
   */
  public int removeLicensedMachines(final LicensedMachine machine) {
    // A null machine or hostname returns 0 without touching the database.
    if ((machine == null) || (machine.getHostname() == null)) {
      return 0;
    }

    logger.debug("removeLicensedMachines start");
    try {
      final Connection conn = getConnection(false, false);

      if (conn == null) {
        throw new SQLException("can't create Connection to sqlite.");
      }
      // Unlike the other overload, the component code is ignored here, so the row goes whichever
      // component holds it.
      final PreparedStatement pstmt = conn.prepareStatement("delete from " + LICENSED_MACHINE_TABLE + " where MachineName =? and ServerName =?");
      pstmt.setString(1, machine.getHostname());
      pstmt.setString(2, machine.getD2dserver());
      pstmt.executeUpdate();

      pstmt.close();
      return 0;
    } catch (final Exception se) {
      logger.error(se);
      return -1;
    } finally {
      logger.debug("removeLicensedMachines end");
      CloseDao();
    }
  }

  /**
   * saveOrUpdateLicensedMachine: save or update licensed machines to db
   * 
   * @param license
   * @param node
   * @return HashMap
   */
  public HashMap<String, LicensedMachine> saveOrUpdateLicensedMachine(
      final LicenseStatusInformation license, final LicensedMachine node) throws SQLException {
    // The hostname is the key. For example, if node "hostA" is stored under component X and the
    // license is Y, the map returns {X: stored machine}, the row is updated to Y, and the node
    // joins Y's list.
    logger.debug("saveOrUpdateLicensedMachine start");

    Connection conn = null;
    try {
      conn = getConnection(false, false);

      if (conn == null) {
        throw new SQLException("can't create Connection to sqlite.");
      }
      final String querySQL =
          "select * from " + LICENSED_MACHINE_TABLE + " where MachineName = ?";
      final String insertSQL =
          "insert into "
              + LICENSED_MACHINE_TABLE
              + " (ComponentCode, ServerName, MachineType, SocketNumber, MachineName) values (?,?,?,?,?)";
      final String updateSQL =
          "update "
              + LICENSED_MACHINE_TABLE
              + " set ComponentCode=?, ServerName=?, MachineType=?, SocketNumber=? where MachineName=?";

      final PreparedStatement select = conn.prepareStatement(querySQL);
      final HashMap<String, LicensedMachine> map = new HashMap<String, LicensedMachine>();
      select.setString(1, node.getHostname());

      PreparedStatement pstmt;
      final ResultSet rs = select.executeQuery();

      // Only the first row with this hostname is looked at.
      if (rs.next()) {
        final String component = rs.getString("ComponentCode");
        final LicensedMachine machine = new LicensedMachine();
        machine.setHostname(rs.getString("MachineName"));
        machine.setD2dserver(rs.getString("ServerName"));
        machine.setMachineType(rs.getInt("MachineType"));
        machine.setSocketNumber(rs.getInt("SocketNumber"));

        if (license.getComponentID().equalsIgnoreCase(component)) {
          // Same component: the stored entry is removed from the list before the node is added at
          // the end. The match depends on LicensedMachine equality with this freshly built object.
          license.getMachines().remove(machine);
        } else { //record the machine previously held under another component
          map.put(component, machine);
        }

        // Update and insert bind their parameters in the same order, with MachineName last, so the
        // single binding block below serves both statements.
        pstmt = conn.prepareStatement(updateSQL);
      } else {
        pstmt = conn.prepareStatement(insertSQL);
      }

      rs.close();

      pstmt.setString(1, license.getComponentID());
      pstmt.setString(2, node.getD2dserver());
      pstmt.setInt(3, node.getMachineType());
      pstmt.setInt(4, node.getSocketNumber());
      pstmt.setString(5, node.getHostname());
      pstmt.executeUpdate();

      pstmt.close();

      // The node is added even on update, which is why the same-component entry was removed above.
      license.getMachines().add(node);
      LicenseUtil.calculateCount(license);
      return map;
    } catch (final Exception se) {
      logger.error(se);
      if (conn != null) {
        try {
          logger.info("Transaction is being rolled back");
          conn.rollback();
        } catch (SQLException e) {
          logger.error("rollback transaction occur excepiton", e);
        }
      }
      if (se instanceof SQLException) {
        throw ((SQLException)se);
      }
      return null;
    } finally {
      logger.debug("saveOrUpdateLicensedMachine end");
      CloseDao();
    }
  }

  /**
   * Counts the component's rows first, then fetches one page ordered by server and machine name,
   * so page boundaries stay stable between calls.
   */
  public PagingResult<LicensedMachine> getLicensedMachineList(
      final PagingConfig config, String componentid) {
    try {
      final String strSQL = convertFilterToSQL(componentid);

      int totalCount = 0;
      int pageCount = config.getCount();
      final int startIndex = config.getStartIndex();
      final Connection conn = getConnection(true, false);

      if (conn == null) {
        throw new SQLException("can't create Connection to sqlite.");
      }

      Statement stmt = conn.createStatement();
      final String countSQL = "select count(*) from " + LICENSED_MACHINE_TABLE + strSQL;

      logger.debug(countSQL);

      ResultSet rs = stmt.executeQuery(countSQL);

      if (rs.next()) {
        totalCount = rs.getInt(1);
        logger.debug("totalCount is " + totalCount);
      }

      rs.close();
      stmt.close();

      // No rows, or a start index at or past the end, gives null rather than an empty result.
      if ((totalCount == 0) || (startIndex >= totalCount)) {
        return null;
      }

      // Clamps the page to the rows that remain. For example, 25 rows with start 20 and count 10
      // give pageCount 5, so the query ends in "limit 5 offset 20".
      if ((startIndex + pageCount) > totalCount) {
        pageCount = totalCount - startIndex;
      }

      final List<LicensedMachine> list = new ArrayList<LicensedMachine>();
      stmt = conn.createStatement();

      final String strSQLpostFix = " order by ServerName ASC, MachineName ASC";
      final String pagingCondition = " limit " + pageCount + " offset " + startIndex;
      final String strQuerySQL =
          "select * from " + LICENSED_MACHINE_TABLE + strSQL + strSQLpostFix + pagingCondition;

      logger.debug(strQuerySQL);

      rs = stmt.executeQuery(strQuerySQL);
      while (rs.next()) {
        final LicensedMachine target = new LicensedMachine();
        target.setD2dserver(rs.getString("ServerName"));
        target.setHostname(rs.getString("MachineName"));
        target.setMachineType(rs.getInt("MachineType"));
        target.setSocketNumber(rs.getInt("SocketNumber"));
        list.add(target);
      }

      rs.close();
      stmt.close();

      final PagingResult<LicensedMachine> result = new PagingResult<LicensedMachine>();
      result.setStartIndex(startIndex);
      result.setTotalCount(totalCount);
      result.setData(list);
      return result;
    } catch (final Exception se) {
      logger.error(se);
      return null;
    } finally {
      CloseDao();
    }
  }

  /**
   * The escaped ID is quoted as a literal, and the clause starts with a space so it can be
   * appended directly after the table name.
   */
  private String convertFilterToSQL(String componentid) {
    componentid = getEscapedString(componentid, false);

    return " where ComponentCode = '" + componentid + "'";
  }

}
