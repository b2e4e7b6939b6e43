/*
 * Persists backup destination records in the BackupLocation table and rebuilds them as
 * BackupLocationInfo objects, each with a nested ServerInfo for the remote server fields and a
 * DataStoreInfo for the data store fields. Every public method follows the same pattern: it gets a
 * connection from the inherited getConnection, runs one statement, and calls CloseDao in a finally
 * block, so no connection or statement is kept between calls. Write methods return 0 or -1 and
 * rethrow SQLException, while readers return null or an empty result. Each reader copies columns
 * to fields with its own copy of the same mapping, so a column change has to be made in all of
 * them. Records are keyed by the generated UUID column, by Location, by dsUuid, or by a substring
 * of rpsServer.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.DataStoreInfo;
import com.ca.arcserve.linuximaging.webservice.service.BackupLocationManageService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Stateless apart from what CommonDAO holds; because every method closes its resources in finally,
 * calls cannot share an open connection or transaction with each other.
 */
public class BackupLocationDAO extends CommonDAO
{
	/**
	 * Class-specific logger that receives the exception messages; start and finish tracing goes
	 * through the inherited logger instead.
	 */
	public final static Logger log = Logger
			.getLogger(BackupLocationDAO.class);
	
	/**
	 * Adds one row for the given destination and returns 0 once the statement has run. Returns -1
	 * when no connection is available or when a non-SQL exception occurs, such as a
	 * NullPointerException from a null ServerInfo or DataStoreInfo. An SQLException is rethrown to
	 * the caller. Duplicate locations are not checked here, so any uniqueness must come from the
	 * table definition or from the caller.
	 */
	public int insert(BackupLocationInfo backupLocationInfo) throws SQLException
	{
		logger.debug("insert start");
		try
		{
			Connection conn = getConnection(false);
			if(conn == null)
			{
				return -1;
			}
			PreparedStatement prep = conn
					.prepareStatement("insert into BackupLocation "
							+ " ( Location,Username,Password,Free,Total,Type,Time,IsRunScript,"
							+ "Script,FreeAlert,FreeAlertUnit,UUID,JobLimit,rpsServer,rpsUserName,rpsPassword,rpsProtocol,rpsPort,dsUuid,dsName,enableDedup) values (?,?,?"
                           + ",?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
			prep.setString(1, backupLocationInfo.getBackupDestLocation());
			prep.setString(2, backupLocationInfo.getBackupDestUser());
			prep.setString(3, backupLocationInfo.getBackupDestPasswd());
			prep.setLong(4, backupLocationInfo.getFreeSize());
			prep.setLong(5, backupLocationInfo.getTotalSize());
			prep.setInt(6, backupLocationInfo.getType());
			// Time holds the epoch milliseconds of this write, not a value taken from the caller.
			prep.setLong(7, new Date().getTime());
			// The flag is stored as 1 or 0, and readers treat only 1 as true.
			prep.setInt(8, (backupLocationInfo.isRunScript() ? 1 : 0));
			prep.setString(9, backupLocationInfo.getScript());
			prep.setLong(10, backupLocationInfo.getFreeSizeAlert());
			prep.setInt(11, backupLocationInfo.getFreeSizeAlertUnit());
			// A fresh random UUID is generated for each insert; any UUID already set on
			// backupLocationInfo is ignored, and the generated value is not returned.
			prep.setString(12, UUID.randomUUID().toString());
			prep.setInt(13, backupLocationInfo.getJobLimit());
			
			// Both getServerInfo() and getDataStoreInfo() are dereferenced without a check, so
			// both must be non-null even for destinations that are not remote servers.
			prep.setString(14, backupLocationInfo.getServerInfo().getName());
			prep.setString(15, backupLocationInfo.getServerInfo().getUser());
			prep.setString(16, backupLocationInfo.getServerInfo().getPassword());
			prep.setString(17, backupLocationInfo.getServerInfo().getProtocol());
			prep.setInt(18, backupLocationInfo.getServerInfo().getPort());
			
			prep.setString(19, backupLocationInfo.getDataStoreInfo().getUuid());
			prep.setString(20, backupLocationInfo.getDataStoreInfo().getName());
			prep.setInt(21, backupLocationInfo.getDataStoreInfo().getEnableDedup());
			
			// With a single set of bound parameters, the batch runs the insert exactly once.
			prep.addBatch();
			prep.executeBatch();

			prep.close();
		}
		catch(Exception e)
		{
			// Only the message is logged; the stack trace is not.
			log.error("insert backup location exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
			else
			{
				return -1;
			}
		}
		finally
		{ 
			logger.debug("insert finish");
			// Runs on every exit path, including the early -1 return and the rethrow.
			CloseDao();
		}
		return 0;
	}
	
	/**
	 * Rewrites Location on every row whose dsUUID matches the search object's data store UUID, so
	 * those rows follow the current share path before findBackupLocationInfo looks them up. It
	 * does nothing for a null argument, a null DataStoreInfo, or a type other than 5. It closes
	 * its own connection in finally, which is why the caller opens a new one afterwards.
	 */
	private void updateRpsLocation(BackupLocationInfo backupLocationInfo) throws SQLException
    {
        logger.debug("update start");
        // only RPS destinations (type 5) are keyed by data store UUID
        if (backupLocationInfo == null || backupLocationInfo.getDataStoreInfo() == null || backupLocationInfo.getType() != 5)
        {
            return;
        }
        try
        {
            Connection conn = getConnection(false);
            if (conn == null)
            {
                return;
            }
            // More than one row can share a dsUUID, and all matching rows are updated; zero
            // matches is not an error.
            PreparedStatement prep = conn
                    .prepareStatement("update BackupLocation set Location=? where dsUUID=? ");
            prep.setString(1, backupLocationInfo.getBackupDestLocation());
            prep.setString(2, backupLocationInfo.getDataStoreInfo().getUuid());
            
            prep.addBatch();
            prep.executeBatch();

            prep.close();
        }
        catch(Exception e)
        {
            log.error("update rps location exception: " + e.getMessage());
            if (e instanceof SQLException)
            {
                throw (SQLException) e;
            }
            else
            {
                return;
            }
        }
        finally
        {
            logger.debug("update finish");
            CloseDao();
        }
        return;
    }
	
	/**
	 * Overwrites the row whose UUID equals backupLocationInfo.getUuid() with every editable field,
	 * and stamps Time with the current epoch milliseconds. CurrentJobCount and WaitingJobCount are
	 * left out of the SET list, so saving an edited destination keeps its live job counters. If no
	 * row has that UUID, nothing changes and 0 is still returned. Error handling matches insert.
	 */
	public int update(BackupLocationInfo backupLocationInfo) throws SQLException
	{
		logger.debug("update start");
		try
		{
			Connection conn = getConnection(false);
			if(conn == null)
			{
				return -1;
			}
			PreparedStatement prep = conn
					.prepareStatement("update BackupLocation set Location=?,Username=?,"
							+ "Password=?,Free=?,Total=?,Type=?,Time=?,IsRunScript=?,"
							+ "Script=?,FreeAlert=?,FreeAlertUnit=?,JobLimit=? , rpsServer=?"
							+ ",rpsUserName=?,rpsPassword=?,rpsProtocol=?,rpsPort=?"
							+ " ,dsUuid=?,dsName=?,enableDedup=? where UUID=? ");
			prep.setString(1, backupLocationInfo.getBackupDestLocation());
			prep.setString(2, backupLocationInfo.getBackupDestUser());
			prep.setString(3, backupLocationInfo.getBackupDestPasswd());
			prep.setLong(4, backupLocationInfo.getFreeSize());
			prep.setLong(5, backupLocationInfo.getTotalSize());
			
			prep.setInt(6, backupLocationInfo.getType());
			prep.setLong(7, new Date().getTime());
			prep.setInt(8, (backupLocationInfo.isRunScript() ? 1 : 0));
			prep.setString(9, backupLocationInfo.getScript());
			prep.setLong(10, backupLocationInfo.getFreeSizeAlert());
			prep.setInt(11, backupLocationInfo.getFreeSizeAlertUnit());
			prep.setInt(12, backupLocationInfo.getJobLimit());
			prep.setString(13, backupLocationInfo.getServerInfo().getName());
			prep.setString(14, backupLocationInfo.getServerInfo().getUser());
			prep.setString(15, backupLocationInfo.getServerInfo().getPassword());
			prep.setString(16, backupLocationInfo.getServerInfo().getProtocol());
			prep.setInt(17, backupLocationInfo.getServerInfo().getPort());
			
			prep.setString(18, backupLocationInfo.getDataStoreInfo().getUuid());
			prep.setString(19, backupLocationInfo.getDataStoreInfo().getName());
			prep.setInt(20, backupLocationInfo.getDataStoreInfo().getEnableDedup());
			
			// The key is the last parameter because it belongs to the WHERE clause after the 20
			// SET values.
			prep.setString(21, backupLocationInfo.getUuid());
			
			prep.addBatch();
			prep.executeBatch();
			prep.close();
			
		}
		catch(Exception e)
		{
			log.error("update backup location exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
			else
			{
				return -1;
			}
		}
		finally
		{ 
			logger.debug("update finish");
			CloseDao();
		}
		return 0;
	}
	
	/**
	 * Refreshes only the capacity columns and the timestamp for one UUID, so a periodic size poll
	 * leaves credentials and settings alone. Returns 0 even if the UUID matches no row.
	 */
	public int updateDestinationSize(BackupLocationInfo backupLocationInfo) throws SQLException
	{
		logger.debug("updateDestinationSize start");
		try
		{
			Connection conn = getConnection(false);
			if(conn == null)
			{
				return -1;
			}
			PreparedStatement prep = conn
					.prepareStatement("update BackupLocation set Free=?,Total=?,Time=?"
							+ " where UUID=? ");
			prep.setLong(1, backupLocationInfo.getFreeSize());
			prep.setLong(2, backupLocationInfo.getTotalSize());
			
			prep.setLong(3, new Date().getTime());
			prep.setString(4, backupLocationInfo.getUuid());
			
			prep.addBatch();
			prep.executeBatch();
			prep.close();
			
		}
		catch(Exception e)
		{
			log.error("update backup location size exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
			else
			{
				return -1;
			}
		}
		finally
		{ 
			logger.debug("updateDestinationSize finish");
			CloseDao();
		}
		return 0;
	}
	
	/**
	 * Removes the row with this UUID and returns 0 whether or not a row existed.
	 */
	public int delete(String uuid) throws SQLException
	{
		logger.debug("delete start");
		try
		{
			Connection conn = getConnection(false);
			if(conn == null)
			{
				return -1;
			}
			PreparedStatement prep = conn
					.prepareStatement("delete from BackupLocation where UUID=?");
			prep.setString(1, uuid);
			
			prep.addBatch();
			prep.executeBatch();

			prep.close();
		}
		catch(Exception e)
		{
			log.error("delete backup location exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
			else
			{
				return -1;
			}
		}
		finally
		{ 
			logger.debug("delete finish");
			CloseDao();
		}
		return 0;
	}
	
	/**
	 * Loads every row, in whatever order the database returns them, as fully populated
	 * BackupLocationInfo objects. Returns null only when no connection is available. On any
	 * exception it logs and returns the list built so far, which may be empty or hold only the
	 * rows read before the failure.
	 */
	public List<BackupLocationInfo> getBackupLocationInfoList()
	{
		logger.debug("getBackupLocationInfoList start");
		List<BackupLocationInfo> list = new ArrayList<BackupLocationInfo>();		
		try
		{  
			// Readers use the two-argument getConnection, while writers use the one-argument form.
			Connection conn = getConnection(true,false);
			if(conn == null)
			{
				return null;
			}
			Statement stmt = conn.createStatement();
			
			String sql = "select * from BackupLocation";
			ResultSet rs = stmt.executeQuery(sql);
			
		    BackupLocationInfo info = null;
		    while (rs.next()) 
			{
		    	info = new BackupLocationInfo();
		    	info.setUuid(rs.getString("UUID"));
		    	info.setBackupDestLocation(rs.getString("Location"));
		    	info.setBackupDestUser(rs.getString("Username"));
		    	info.setBackupDestPasswd(rs.getString("Password"));
		    	info.setType(rs.getInt("Type"));
		    	info.setFreeSize(rs.getLong("Free"));
		    	info.setTotalSize(rs.getLong("Total"));
		    	info.setRunScript(rs.getInt("IsRunScript") == 1);
		    	info.setScript(rs.getString("Script"));
		    	info.setFreeSizeAlert(rs.getLong("FreeAlert"));
		    	info.setFreeSizeAlertUnit(rs.getInt("FreeAlertUnit"));
		    	info.setJobLimit(rs.getInt("JobLimit"));
		    	info.setCurrentJobCount(rs.getInt("CurrentJobCount"));
		    	info.setWaitingJobCount(rs.getInt("WaitingJobCount"));
		    	
		    	ServerInfo serverInfo = new ServerInfo();
		    	serverInfo.setName(rs.getString("rpsServer"));
		    	serverInfo.setUser(rs.getString("rpsUserName"));
		    	serverInfo.setPassword(rs.getString("rpsPassword"));
		    	serverInfo.setProtocol(rs.getString("rpsProtocol"));
		    	serverInfo.setPort(rs.getInt("rpsPort"));
		    	
		    	DataStoreInfo dataStoreInfo = new DataStoreInfo();
                dataStoreInfo.setName(rs.getString("dsName"));
                dataStoreInfo.setUuid(rs.getString("dsUuid"));
                // The data store share path and its credentials are not separate columns; they
                // reuse the Location, Username and Password of the same row.
                dataStoreInfo.setSharePath(info.getBackupDestLocation());
                dataStoreInfo.setSharePathUsername(info.getBackupDestUser());
                dataStoreInfo.setSharePathPassword(info.getBackupDestPasswd());
                dataStoreInfo.setEnableDedup(rs.getInt("enableDedup"));
		    			    	
		    	info.setServerInfo(serverInfo);
		    	info.setDataStoreInfo(dataStoreInfo);
		    	// Each row is passed to the service singleton after all columns are mapped, so it
		    	// sees a complete info object.
		    	BackupLocationManageService.getInstance().loadOfsCfgForAmazonS3(info);
			    list.add(info);
			}
		    rs.close();
		    stmt.close();
		}
		catch(Exception e)
		{
			log.error("get backup location exception: " + e.getMessage());
		}
		finally
		{			
			logger.debug("getBackupLocationInfoList finish");
			CloseDao();
		}
		return list;
	}

	/**
	 * Returns one page of rows plus the full table count. Returns null when no connection is
	 * available, when the table is empty, when startIndex is at or beyond the total, or on any
	 * exception. Unlike the unpaged overload, it never returns a partial list.
	 */
	public PagingResult<BackupLocationInfo> getBackupLocationInfoList(PagingConfig config)
	{
		logger.debug("getBackupLocationInfoList start");
		List<BackupLocationInfo> list = new ArrayList<BackupLocationInfo>();
		try
		{
			String strSQL = "";
			int totalCount = 0;
			// getCount is the requested page size, and getStartIndex is the zero-based row offset.
			int pageCount = config.getCount();
			int startIndex = config.getStartIndex();
			Connection conn = getConnection(true,false);
			if(conn == null)
			{
				return null;
			}
			Statement stmt = conn.createStatement();
			String countSQL = new String();
			// With an empty filter, both the count and the page query run against the whole table.
			if ( strSQL.trim().equalsIgnoreCase("") )
				countSQL = "select count(*) from BackupLocation";
			else
				countSQL = "select count(*) from BackupLocation where " + strSQL;
			logger.debug(countSQL);
			ResultSet rs = stmt.executeQuery(countSQL);
			if(rs.next())
			{
				totalCount = rs.getInt(1);
				logger.debug("totalCount is " + totalCount);
			}
			rs.close();
			stmt.close();
			// A null return here means there is no page, not an error; callers must tell this
			// apart from a successful result with empty data.
			if ( totalCount == 0 || startIndex >= totalCount)
				return null;
			// Clamps the last page. For example, with totalCount 25, startIndex 20 and count 10,
			// pageCount becomes 25 - 20 = 5.
			if (( startIndex + pageCount ) > totalCount )
				pageCount = totalCount - startIndex;
			stmt = conn.createStatement();			
			String strQuerySQL = new String();
			// Continuing the example, this builds " limit 5 offset 20", which returns rows 21 to
			// 25 of the table's default order. No ORDER BY is given, so page boundaries depend on
			// that default order.
			String pagingCondition = " limit " + pageCount + " offset " + startIndex;
			if ( strSQL.equalsIgnoreCase("") )
				strQuerySQL = "select * from BackupLocation" + pagingCondition;
			else
				strQuerySQL = "select * from BackupLocation where " + strSQL + pagingCondition;
			logger.debug(strQuerySQL);
			rs = stmt.executeQuery(strQuerySQL);
		    BackupLocationInfo info = null;
		    while (rs.next()) 
			{
		    	info = new BackupLocationInfo();
		    	info.setUuid(rs.getString("UUID"));
		    	info.setBackupDestLocation(rs.getString("Location"));
		    	info.setBackupDestUser(rs.getString("Username"));
		    	info.setBackupDestPasswd(rs.getString("Password"));
		    	info.setType(rs.getInt("Type"));
		    	info.setFreeSize(rs.getLong("Free"));
		    	info.setTotalSize(rs.getLong("Total"));
		    	info.setRunScript(rs.getInt("IsRunScript") == 1);
		    	info.setScript(rs.getString("Script"));
		    	info.setFreeSizeAlert(rs.getLong("FreeAlert"));
		    	info.setFreeSizeAlertUnit(rs.getInt("FreeAlertUnit"));
		    	info.setJobLimit(rs.getInt("JobLimit"));
		    	info.setCurrentJobCount(rs.getInt("CurrentJobCount"));
		    	info.setWaitingJobCount(rs.getInt("WaitingJobCount"));
		    	
		    	ServerInfo serverInfo = new ServerInfo();
		    	serverInfo.setName(rs.getString("rpsServer"));
		    	serverInfo.setUser(rs.getString("rpsUserName"));
		    	serverInfo.setPassword(rs.getString("rpsPassword"));
		    	serverInfo.setProtocol(rs.getString("rpsProtocol"));
		    	serverInfo.setPort(rs.getInt("rpsPort"));
		    	
		    	DataStoreInfo dataStoreInfo = new DataStoreInfo();
                dataStoreInfo.setName(rs.getString("dsName"));
                dataStoreInfo.setUuid(rs.getString("dsUuid"));
                dataStoreInfo.setSharePath(info.getBackupDestLocation());
                dataStoreInfo.setSharePathUsername(info.getBackupDestUser());
                dataStoreInfo.setSharePathPassword(info.getBackupDestPasswd());
                dataStoreInfo.setEnableDedup(rs.getInt("enableDedup"));
		    			    	
		    	info.setServerInfo(serverInfo);
		    	info.setDataStoreInfo(dataStoreInfo);
		    	BackupLocationManageService.getInstance().loadOfsCfgForAmazonS3(info);
			    list.add(info);
			}
		    rs.close();
		    stmt.close();

		    // totalCount is the size of the whole table, not of this page, so a client can compute
		    // the number of pages from it.
		    PagingResult<BackupLocationInfo> result = new PagingResult<BackupLocationInfo>();
            result.setStartIndex(startIndex);
            result.setTotalCount(totalCount);
            result.setData(list);
            
		    return result;
		}
		catch(Exception e)
		{
			// Reached only when an exception occurs, because the normal path returns from inside
			// try; finally still closes the DAO in both cases.
			log.error("getBackupLocationInfoList exception: " + e.getMessage());
		}
		finally
		{			
			logger.debug("getBackupLocationInfoList finish");
			CloseDao();
		}
		return null;
	}
	
	/**
	 * Looks up an existing destination that matches searchInfo and returns a list holding that one
	 * match, or an empty list. It returns null only when no connection is available. Type 5
	 * destinations are matched on data store UUID, and all other types on Location. A null
	 * searchInfo passes updateRpsLocation but then fails on getType(); the resulting exception is
	 * logged and an empty list is returned. SQLException, including one raised from
	 * updateRpsLocation, is rethrown.
	 */
	public List<BackupLocationInfo> findBackupLocationInfo(BackupLocationInfo searchInfo) throws SQLException
	{
		logger.debug("findBackupLocationInfo start");
		List<BackupLocationInfo> list = new ArrayList<BackupLocationInfo>();
		try
		{
		    // This must run before the select, so that an RPS row found by dsUuid already carries
		    // the new share path in Location; it closes its own connection before this method
		    // opens another.
		    updateRpsLocation(searchInfo);
			
			Connection conn = getConnection(true,false);
			if(conn == null)
			{
				return null;
			}
			
			String sql = "";
			String parameter = "";
			if (searchInfo.getType() == 5)
			{
			    sql = "select * from BackupLocation where dsUuid=?";
			    parameter = searchInfo.getDataStoreInfo().getUuid();
			}
			else
			{
	            sql = "select * from BackupLocation where Location=?";
	            parameter = searchInfo.getBackupDestLocation();
			}
			
			// The search key is bound as a parameter rather than concatenated into the SQL.
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, parameter);
			ResultSet rs = stmt.executeQuery();
			
			BackupLocationInfo info = null;
			// Only the first matching row is read, so the list never holds more than one element
			// even when several rows match. Unlike getBackupLocationInfoByLocation, the result is
			// not passed to loadOfsCfgForAmazonS3.
			if (rs.next()) 
			{
				info = new BackupLocationInfo();
				info.setBackupDestLocation(rs.getString("Location"));
				info.setBackupDestUser(rs.getString("Username"));
				info.setBackupDestPasswd(rs.getString("Password"));
				info.setType(rs.getInt("Type"));
				info.setFreeSize(rs.getLong("Free"));
				info.setTotalSize(rs.getLong("Total"));
				info.setRunScript(rs.getInt("IsRunScript") == 1);
				info.setScript(rs.getString("Script"));
				info.setFreeSizeAlert(rs.getLong("FreeAlert"));
				info.setFreeSizeAlertUnit(rs.getInt("FreeAlertUnit"));
				info.setUuid(rs.getString("UUID"));
				info.setJobLimit(rs.getInt("JobLimit"));
				info.setCurrentJobCount(rs.getInt("CurrentJobCount"));
				info.setWaitingJobCount(rs.getInt("WaitingJobCount"));
								
			    ServerInfo serverInfo = new ServerInfo();
				serverInfo.setName(rs.getString("rpsServer"));
		    	serverInfo.setUser(rs.getString("rpsUserName"));
		    	serverInfo.setPassword(rs.getString("rpsPassword"));
		    	serverInfo.setProtocol(rs.getString("rpsProtocol"));
		    	serverInfo.setPort(rs.getInt("rpsPort"));
		    	
		    	DataStoreInfo dataStoreInfo = new DataStoreInfo();
                dataStoreInfo.setName(rs.getString("dsName"));
                dataStoreInfo.setUuid(rs.getString("dsUuid"));
                dataStoreInfo.setSharePath(info.getBackupDestLocation());
                dataStoreInfo.setSharePathUsername(info.getBackupDestUser());
                dataStoreInfo.setSharePathPassword(info.getBackupDestPasswd());
                dataStoreInfo.setEnableDedup(rs.getInt("enableDedup"));
				
				info.setServerInfo(serverInfo);
				info.setDataStoreInfo(dataStoreInfo);
				list.add(info);
			}
			rs.close();
			stmt.close();
		}
		catch(Exception e)
		{
			log.error("get backup location exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
		}
		finally
		{			
			logger.debug("findBackupLocationInfo finish");
			CloseDao();
		}
		return list;
	}
	
	/**
	 * Returns the first row whose Location equals the argument exactly, or null when none matches,
	 * when no connection is available, or when a non-SQL exception occurs. SQLException is
	 * rethrown.
	 */
	public BackupLocationInfo getBackupLocationInfoByLocation(String location) throws SQLException
	{
		logger.debug("getBackupLocationInfoByLocation start");
		BackupLocationInfo info = null;
		try
		{  
			Connection conn = getConnection(true,false);
			if(conn == null)
			{
				return null;
			}
			PreparedStatement stmt = conn.prepareStatement("select * from BackupLocation where Location=?");
			stmt.setString(1, location);
			ResultSet rs = stmt.executeQuery();
		    
		    // When the Location matches, the result goes through the same service hook as the list
		    // readers; when it does not, null is returned without calling it.
		    if (rs.next()) 
			{
		    	info = new BackupLocationInfo();
		    	info.setBackupDestLocation(rs.getString("Location"));
		    	info.setBackupDestUser(rs.getString("Username"));
		    	info.setBackupDestPasswd(rs.getString("Password"));
		    	info.setType(rs.getInt("Type"));
		    	info.setFreeSize(rs.getLong("Free"));
		    	info.setTotalSize(rs.getLong("Total"));
		    	info.setRunScript(rs.getInt("IsRunScript") == 1);
		    	info.setScript(rs.getString("Script"));
		    	info.setFreeSizeAlert(rs.getLong("FreeAlert"));
		    	info.setFreeSizeAlertUnit(rs.getInt("FreeAlertUnit"));
		    	info.setUuid(rs.getString("UUID"));		    	
		    	info.setJobLimit(rs.getInt("JobLimit"));
		    	info.setCurrentJobCount(rs.getInt("CurrentJobCount"));
		    	info.setWaitingJobCount(rs.getInt("WaitingJobCount"));
				
		    	ServerInfo serverInfo = new ServerInfo();
		    	serverInfo.setName(rs.getString("rpsServer"));
		    	serverInfo.setUser(rs.getString("rpsUserName"));
		    	serverInfo.setPassword(rs.getString("rpsPassword"));
		    	serverInfo.setProtocol(rs.getString("rpsProtocol"));
		    	serverInfo.setPort(rs.getInt("rpsPort"));
		    	
		    	DataStoreInfo dataStoreInfo = new DataStoreInfo();
                dataStoreInfo.setName(rs.getString("dsName"));
                dataStoreInfo.setUuid(rs.getString("dsUuid"));
                dataStoreInfo.setSharePath(info.getBackupDestLocation());
                dataStoreInfo.setSharePathUsername(info.getBackupDestUser());
                dataStoreInfo.setSharePathPassword(info.getBackupDestPasswd());
                dataStoreInfo.setEnableDedup(rs.getInt("enableDedup"));
				
				info.setServerInfo(serverInfo);
				info.setDataStoreInfo(dataStoreInfo);
				BackupLocationManageService.getInstance().loadOfsCfgForAmazonS3(info);
			}
		    rs.close();
		    stmt.close();
		}
		catch(Exception e)
		{
			log.error("get backup location exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
		}
		finally
		{			
			logger.debug("getBackupLocationInfoByLocation finish");
			CloseDao();
		}
		return info;		
	}
	
    /**
     * Finds a destination by a substring of its rpsServer value and returns only the first match,
     * or null. The row is mapped without the loadOfsCfgForAmazonS3 step.
     */
    public BackupLocationInfo getBackupLocationByHostName(String hostName) throws SQLException
    {
        logger.debug("getBackupLocationByHostName start");
        BackupLocationInfo info = null;
        try
        {  
            Connection conn = getConnection(true,false);
            if(conn == null)
            {
                return null;
            }
            PreparedStatement stmt = conn.prepareStatement("select * from BackupLocation where rpsServer like ?");
            // The argument is wrapped in % wildcards, so "rps1" also matches "rps10". Any % or _
            // inside hostName acts as a LIKE wildcard, and a null hostName becomes the literal
            // pattern "%null%".
            stmt.setString(1, "%" + hostName + "%");
            ResultSet rs = stmt.executeQuery();
            
            if (rs.next()) 
            {
                info = new BackupLocationInfo();
                info.setBackupDestLocation(rs.getString("Location"));
                info.setBackupDestUser(rs.getString("Username"));
                info.setBackupDestPasswd(rs.getString("Password"));
                info.setType(rs.getInt("Type"));
                info.setFreeSize(rs.getLong("Free"));
                info.setTotalSize(rs.getLong("Total"));
                info.setRunScript(rs.getInt("IsRunScript") == 1);
                info.setScript(rs.getString("Script"));
                info.setFreeSizeAlert(rs.getLong("FreeAlert"));
                info.setFreeSizeAlertUnit(rs.getInt("FreeAlertUnit"));
                info.setUuid(rs.getString("UUID"));            
                info.setJobLimit(rs.getInt("JobLimit"));
                info.setCurrentJobCount(rs.getInt("CurrentJobCount"));
                info.setWaitingJobCount(rs.getInt("WaitingJobCount"));
                
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setName(rs.getString("rpsServer"));
                serverInfo.setUser(rs.getString("rpsUserName"));
                serverInfo.setPassword(rs.getString("rpsPassword"));
                serverInfo.setProtocol(rs.getString("rpsProtocol"));
                serverInfo.setPort(rs.getInt("rpsPort"));
            
                DataStoreInfo dataStoreInfo = new DataStoreInfo();
                dataStoreInfo.setName(rs.getString("dsName"));
                dataStoreInfo.setUuid(rs.getString("dsUuid"));
                dataStoreInfo.setSharePath(info.getBackupDestLocation());
                dataStoreInfo.setSharePathUsername(info.getBackupDestUser());
                dataStoreInfo.setSharePathPassword(info.getBackupDestPasswd());
                dataStoreInfo.setEnableDedup(rs.getInt("enableDedup"));
                
                info.setServerInfo(serverInfo);
                info.setDataStoreInfo(dataStoreInfo);
            }
            rs.close();
            stmt.close();
        }
        catch(Exception e)
        {
            log.error("get backup location exception: " + e.getMessage());
            if(e instanceof SQLException)
            {
                throw (SQLException) e;
            }
        }
        finally
        {           
            logger.debug("getBackupLocationByHostName finish");
            CloseDao();
        }
        return info;        
    }
    /**
     * Exact-match lookup on dsUUID that returns the first matching row or null, mapped the same
     * way as the host name lookup and without the service hook. Its log lines reuse the host name
     * method's text.
     */
    public BackupLocationInfo getBackupLocationByDSUUID(String dsUUID) throws SQLException
    {
        logger.debug("getBackupLocationByHostName start");
        BackupLocationInfo info = null;
        try
        {  
            Connection conn = getConnection(true,false);
            if(conn == null)
            {
                return null;
            }
            PreparedStatement stmt = conn.prepareStatement("select * from BackupLocation where dsUUID = ?");
            stmt.setString(1, dsUUID);
            ResultSet rs = stmt.executeQuery();
            
            if (rs.next()) 
            {
                info = new BackupLocationInfo();
                info.setBackupDestLocation(rs.getString("Location"));
                info.setBackupDestUser(rs.getString("Username"));
                info.setBackupDestPasswd(rs.getString("Password"));
                info.setType(rs.getInt("Type"));
                info.setFreeSize(rs.getLong("Free"));
                info.setTotalSize(rs.getLong("Total"));
                info.setRunScript(rs.getInt("IsRunScript") == 1);
                info.setScript(rs.getString("Script"));
                info.setFreeSizeAlert(rs.getLong("FreeAlert"));
                info.setFreeSizeAlertUnit(rs.getInt("FreeAlertUnit"));
                info.setUuid(rs.getString("UUID"));            
                info.setJobLimit(rs.getInt("JobLimit"));
                info.setCurrentJobCount(rs.getInt("CurrentJobCount"));
                info.setWaitingJobCount(rs.getInt("WaitingJobCount"));
                
                
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setName(rs.getString("rpsServer"));
                serverInfo.setUser(rs.getString("rpsUserName"));
                serverInfo.setPassword(rs.getString("rpsPassword"));
                serverInfo.setProtocol(rs.getString("rpsProtocol"));
                serverInfo.setPort(rs.getInt("rpsPort"));
            
                DataStoreInfo dataStoreInfo = new DataStoreInfo();
                dataStoreInfo.setName(rs.getString("dsName"));
                dataStoreInfo.setUuid(rs.getString("dsUuid"));
                dataStoreInfo.setSharePath(info.getBackupDestLocation());
                dataStoreInfo.setSharePathUsername(info.getBackupDestUser());
                dataStoreInfo.setSharePathPassword(info.getBackupDestPasswd());
                dataStoreInfo.setEnableDedup(rs.getInt("enableDedup"));
                info.setServerInfo(serverInfo);
                info.setDataStoreInfo(dataStoreInfo);
            }
            rs.close();
            stmt.close();
        }
        catch(Exception e)
        {
            log.error("get backup location exception: " + e.getMessage());
            if(e instanceof SQLException)
            {
                throw (SQLException) e;
            }
        }
        finally
        {           
            logger.debug("getBackupLocationByHostName finish");
            CloseDao();
        }
        return info;        
    }
     
	
	/**
	 * Counts one queued job as started: CurrentJobCount goes up by 1 and, if the caller's snapshot
	 * shows waiting jobs, WaitingJobCount goes down by 1 in the same statement. Returns 0 even if
	 * the UUID matches no row.
	 */
	public int updateJobCountByUUID(BackupLocationInfo location) throws SQLException
	{
		logger.debug("getBackupLocationByHostName start");
		try
		{
			Connection conn = getConnection(false);
			if(conn == null)
			{
				return -1;
			}						
			String condition = "";
			// The decision uses the waiting count held in the passed object, not the value
			// currently in the table. For example, a snapshot with 2 waiting jobs produces "set
			// CurrentJobCount=CurrentJobCount+1 ,WaitingJobCount=WaitingJobCount-1 where UUID=?".
			if (location.getWaitingJobCount() > 0)
			{
				condition = ",WaitingJobCount=WaitingJobCount-1";
			}
			// The arithmetic happens inside SQL, so the new value comes from the stored column
			// rather than from a Java copy that could be stale.
			PreparedStatement prep = conn
					.prepareStatement("update BackupLocation set CurrentJobCount=CurrentJobCount+1 " 
									   + condition + " " 
					                   + " where UUID=? ");
			prep.setString(1, location.getUuid());
			
			prep.addBatch();
			prep.executeBatch();

			prep.close();
			
		}
		catch(Exception e)
		{
			log.error("updateJobCountByUUID exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
			else
			{
				return -1;
			}
		}
		finally
		{ 
			logger.debug("getBackupLocationByHostName finish");
			CloseDao();
		}
		return 0; 
	}
	
	/**
	 * Moves WaitingJobCount one step up or down for a single UUID, with the arithmetic done in
	 * SQL. Returns 0 when the statement runs, even if no row matched.
	 */
	public int updateWaitingJobCountByUUID(boolean isIncrease, String uuid) throws SQLException
	{
		logger.debug("updateWaitingJobCountByUUID start");
		try
		{
			Connection conn = getConnection(false);
			if(conn == null)
			{
				return -1;
			}
			String condition = "WaitingJobCount=WaitingJobCount+1" ;
			// The step is applied as is, and the statement has no check against zero.
			if (!isIncrease)
			{
				condition = "WaitingJobCount=WaitingJobCount-1" ;
			}
			
			PreparedStatement prep = conn
					.prepareStatement("update BackupLocation set " + condition + " where UUID=? ");
			prep.setString(1, uuid);
			
			prep.addBatch();
			prep.executeBatch();

			prep.close();
			
		}
		catch(Exception e)
		{
			log.error("updateCurrentJobCountByUUID exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
			else
			{
				return -1;
			}
		}
		finally
		{ 
			logger.debug("updateWaitingJobCountByUUID finish");
			CloseDao();
		}
		return 0; 
	}
	
	/**
	 * Boolean overload that moves CurrentJobCount one step, unlike the int overload below, which
	 * sets an absolute value. A call such as updateCurrentJobCountByUUID(0, uuid) binds to the int
	 * version and resets the count.
	 */
	public int updateCurrentJobCountByUUID(boolean isIncrease, String uuid) throws SQLException
	{
		logger.debug("updateWaitingJobCountByUUID start");
		try
		{
			Connection conn = getConnection(false);
			if(conn == null)
			{
				return -1;
			}
			String condition = "CurrentJobCount=CurrentJobCount+1" ;
			if (!isIncrease)
			{
				condition = "CurrentJobCount=CurrentJobCount-1" ;
			}
			
			PreparedStatement prep = conn
					.prepareStatement("update BackupLocation set " + condition + " where UUID=? ");
			prep.setString(1, uuid);
			
			prep.addBatch();
			prep.executeBatch();

			prep.close();
			
		}
		catch(Exception e)
		{
			log.error("updateCurrentJobCountByLocation exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
			else
			{
				return -1;
			}
		}
		finally
		{ 
			logger.debug("updateWaitingJobCountByUUID finish");
			CloseDao();
		}
		return 0; 
	}
	
	/**
	 * Sets CurrentJobCount for one UUID to the exact value given, replacing whatever the counters
	 * had accumulated.
	 */
	public int updateCurrentJobCountByUUID(int jobCount, String uuid) throws SQLException
	{
		logger.debug("updateCurrentJobCountByUUID start");
		try
		{
			Connection conn = getConnection(false);
			if(conn == null)
			{
				return -1;
			}
			
			PreparedStatement prep = conn
					.prepareStatement("update BackupLocation set CurrentJobCount=? where UUID=? ");
			prep.setInt(1, jobCount);
			prep.setString(2, uuid);
			
			prep.addBatch();
			prep.executeBatch();

			prep.close();
			
		}
		catch(Exception e)
		{
			log.error("updateCurrentJobCountByUUID exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
			else
			{
				return -1;
			}
		}
		finally
		{ 
			logger.debug("updateCurrentJobCountByUUID finish");
			CloseDao();
		}
		return 0; 
	}
	

	/**
	 * The statement has no WHERE clause, so every row in the table gets this CurrentJobCount; for
	 * example, passing 0 clears the running count on all destinations at once.
	 */
	public int updateCurrentJobCount(int jobCount) throws SQLException
	{
		logger.debug("updateCurrentJobCount start");
		try
		{
			Connection conn = getConnection(false);
			if(conn == null)
			{
				return -1;
			}
			PreparedStatement prep = conn
					.prepareStatement("update BackupLocation set CurrentJobCount=?");
			prep.setInt(1, jobCount);
			
			prep.addBatch();
			prep.executeBatch();

			prep.close();
		}
		catch(Exception e)
		{
			log.error("updateCurrentJobCount exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
			else
			{
				return -1;
			}
		}
		finally
		{ 
			logger.debug("updateCurrentJobCount finish");
			CloseDao();
		}
		return 0;
	}
	
	/**
	 * Primary-key lookup by the UUID assigned in insert. Returns the fully mapped row, passed
	 * through loadOfsCfgForAmazonS3. Returns null when no row matches, when no connection is
	 * available, or when a non-SQL exception occurs; SQLException is rethrown.
	 */
	public BackupLocationInfo getBackupLocationInfoById(String uuid) throws SQLException
	{
		logger.debug("getBackupLocationInfoById start");
		BackupLocationInfo info = null;
		try
		{  
			Connection conn = getConnection(true,false);
			if(conn == null)
			{
				return null;
			}
			PreparedStatement stmt = conn.prepareStatement("select * from BackupLocation where UUID=?");
			stmt.setString(1, uuid);
			ResultSet rs = stmt.executeQuery();
		    
		    if (rs.next()) 
			{
		    	info = new BackupLocationInfo();
		    	info.setBackupDestLocation(rs.getString("Location"));
		    	info.setBackupDestUser(rs.getString("Username"));
		    	info.setBackupDestPasswd(rs.getString("Password"));
		    	info.setType(rs.getInt("Type"));
		    	info.setFreeSize(rs.getLong("Free"));
		    	info.setTotalSize(rs.getLong("Total"));
		    	info.setRunScript(rs.getInt("IsRunScript") == 1);
		    	info.setScript(rs.getString("Script"));
		    	info.setFreeSizeAlert(rs.getLong("FreeAlert"));
		    	info.setFreeSizeAlertUnit(rs.getInt("FreeAlertUnit"));
		    	info.setUuid(rs.getString("UUID"));		    	
		    	info.setJobLimit(rs.getInt("JobLimit"));
		    	info.setCurrentJobCount(rs.getInt("CurrentJobCount"));
		    	info.setWaitingJobCount(rs.getInt("WaitingJobCount"));
				
		    	ServerInfo serverInfo = new ServerInfo();
		    	serverInfo.setName(rs.getString("rpsServer"));
		    	serverInfo.setUser(rs.getString("rpsUserName"));
		    	serverInfo.setPassword(rs.getString("rpsPassword"));
		    	serverInfo.setProtocol(rs.getString("rpsProtocol"));
		    	serverInfo.setPort(rs.getInt("rpsPort"));
		    	
		    	DataStoreInfo dataStoreInfo = new DataStoreInfo();
                dataStoreInfo.setName(rs.getString("dsName"));
                dataStoreInfo.setUuid(rs.getString("dsUuid"));
                dataStoreInfo.setSharePath(info.getBackupDestLocation());
                dataStoreInfo.setSharePathUsername(info.getBackupDestUser());
                dataStoreInfo.setSharePathPassword(info.getBackupDestPasswd());
                dataStoreInfo.setEnableDedup(rs.getInt("enableDedup"));
				
				info.setServerInfo(serverInfo);
				info.setDataStoreInfo(dataStoreInfo);
				BackupLocationManageService.getInstance().loadOfsCfgForAmazonS3(info);
			}
		    rs.close();
		    stmt.close();
		}
		catch(Exception e)
		{
			log.error("get backup location exception: " + e.getMessage());
			if(e instanceof SQLException)
			{
				throw (SQLException) e;
			}
		}
		finally
		{			
			logger.debug("getBackupLocationInfoById finish");
			CloseDao();
		}
		return info;	
	}

}
