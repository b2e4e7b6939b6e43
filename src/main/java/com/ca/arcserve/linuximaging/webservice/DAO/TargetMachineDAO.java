/*
 * Reads and writes the TargetMachine table of the local SQLite store, where each row holds a
 * machine's login details, operating system, protection state, job name, result and count columns.
 * Each public method opens its own connection with getConnection, runs its statements and calls
 * CloseDao in a finally block, so calls do not share connection state with each other. Names are
 * lowercased and trimmed before they are stored, so the lookups and updates that compare Name with
 * equality only match when given that same form. Deleting a protected machine also removes its
 * backup job from JobQueue, and the shared JobScript template when no other entry uses it, within
 * a single commit.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.util.StringUtil;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.LicenseStatusSummary;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.TargetSummary;
import com.ca.arcserve.linuximaging.webservice.data.filter.TargetMachineFilter;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes getConnection, CloseDao, the logger, deleteFromJobQueueTable and the filter and SQL
 * helpers from CommonDAO; each method here follows the pattern of getting a connection, running
 * its SQL and then calling CloseDao.
 */
public class TargetMachineDAO extends CommonDAO
{
	/**
	 * Returns every machine sorted by name, as BackupTarget objects. Errors are only logged, so a
	 * failure part-way returns the rows read so far, or an empty list.
	 */
	public List<TargetMachineInfo> getTargetMachineList()
	{
		List<TargetMachineInfo>  list = new ArrayList<TargetMachineInfo> ();
		try
		{
			Connection conn = getConnection(true, false);

	        if(conn == null)
	        {
	            throw new SQLException ("can't create Connection to sqlite.");
	        }

            Statement stmt = conn.createStatement();

            String strSQLpostFix = " order by Name ASC";

            String strQuerySQL = "select * from TargetMachine"  + strSQLpostFix;
            ResultSet rs = stmt.executeQuery(strQuerySQL);

            while(rs.next())
            {
            	BackupTarget target = new BackupTarget();
            	target.setName(rs.getString("Name"));
            	target.setUser(rs.getString("User"));
            	target.setPassword(rs.getString("Password"));
            	target.setOperatingSystem(rs.getString("OperatingSystem"));

            	target.setDescription(rs.getString("Description"));
            	// Only the stored value 1 counts as protected; 0, any other number, or NULL (which
            	// getInt reads as 0) maps to false.
            	target.setProtected(rs.getInt("IsProtected") == 1);
            	target.setJobName(rs.getString("JobName"));
            	target.setRecoveryPointCount(rs.getInt("RecoveryPointCount"));
            	target.setMachineType(rs.getInt("MachineType"));
            	list.add(target);
            }

            rs.close();
            stmt.close();

		}
		catch(Exception se)
		{
			logger.error(se);;
		}
		finally
		{
			CloseDao();
		}
	    return list;
	}
	/**
	 * Unlike the other list readers, each row starts from the BackupTarget that was serialized
	 * into the ExcludeVolumes column, so any exclude-volume data saved there is kept. The columns
	 * read below then overwrite the common fields. Rows come back in no fixed order, and
	 * RecoveryPointCount and MachineType are not read.
	 */
	public List<BackupTarget> getTargetMachineListWithExcludeVolumeInfo()
	{
		List<BackupTarget>  list = new ArrayList<BackupTarget> ();
		try
		{
			Connection conn = getConnection(true, false);

	        if(conn == null)
	        {
	            throw new SQLException ("can't create Connection to sqlite.");
	        }

            Statement stmt = conn.createStatement();

            String strQuerySQL = "select * from TargetMachine";
            ResultSet rs = stmt.executeQuery(strQuerySQL);

            BackupTarget target = null;

            while(rs.next())
            {
            	String exVols = rs.getString("ExcludeVolumes");
            	// A NULL or empty ExcludeVolumes column means nothing was serialized, so a blank
            	// target is used instead of calling unmarshal.
            	if (null == exVols || exVols.isEmpty())
            	{
            		target = new BackupTarget();
            	}else
            	{
            	    target = (BackupTarget)CommonUtil.unmarshal(exVols, BackupTarget.class);
            	}
            	
            	target.setName(rs.getString("Name"));
            	target.setUser(rs.getString("User"));
            	target.setPassword(rs.getString("Password"));
            	target.setOperatingSystem(rs.getString("OperatingSystem"));

            	target.setDescription(rs.getString("Description"));
            	target.setProtected(rs.getInt("IsProtected") == 1);
            	target.setJobName(rs.getString("JobName"));
            	target.setUUID(rs.getString("UUID"));
            	
            	list.add(target);
            }

            rs.close();
            stmt.close();

		}
		catch(Exception se)
		{
			logger.error(se);
		}
		finally
		{
			CloseDao();
		}
	    return list;
	}

	/**
	 * Returns the first row whose name equals the normalized argument or starts with it followed
	 * by a colon. Returns null when name is null, when nothing matches, or when an error is
	 * logged.
	 */
	public TargetMachineInfo getTargetMachineByName(String name)
	{
		TargetMachineInfo result = null;

		try
		{
			if (null == name)
			{
				return result;
			}
			
			Connection conn = getConnection(true, false);
			if (conn == null)
			{
				throw new SQLException("can't create Connection to sqlite.");
			}

            // Stored names are lowercased and trimmed by the add methods, so the argument gets the
            // same treatment; for example " Web01 " becomes "web01".
            name = name.toLowerCase().trim();
            
	        PreparedStatement stmt = null;
	        String strQuerySQL = "select * from TargetMachine where Name=? or Name like ?";
            
            stmt = conn.prepareStatement(strQuerySQL);
            stmt.setString(1, name);
            // The second parameter widens the match to names with a colon suffix: "web01" becomes
            // "web01:%", which matches a stored "web01:anything" as well as the exact "web01"
            // bound to parameter 1.
            name = name + ":%";
            stmt.setString(2, name);

            logger.debug(strQuerySQL);
            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is read, so if both the exact name and a suffixed name
            // exist, which one is returned depends on the order the database yields.
            if (rs.next())
            {
            	BackupTarget small = new BackupTarget();
            	small.setName(rs.getString("Name"));
            	small.setUser(rs.getString("User"));
            	small.setPassword(rs.getString("Password"));
            	small.setOperatingSystem(rs.getString("OperatingSystem"));
            	small.setDescription(rs.getString("Description"));
            	small.setProtected(rs.getInt("IsProtected") == 1);
            	small.setJobName(rs.getString("JobName"));
            	small.setUUID(rs.getString("UUID"));

            	result = small;
            }

            rs.close();
            stmt.close();
		}
		catch(Exception se)
		{
			logger.error(se);
		}
		finally
		{
			CloseDao();
		}

		return result;
	}


	/**
	 * The same value is compared against both UUID and Name, so callers can pass either. Unlike
	 * getTargetMachineByName, the argument is not lowercased, so a name lookup through this method
	 * must already be in stored form.
	 */
	public TargetMachineInfo getTargetMachineByUUID(String uuid)
	{
		TargetMachineInfo result = null;

		try
		{
			if (null == uuid)
			{
				return result;
			}
			
			Connection conn = getConnection(true, false);
			if (conn == null)
			{
				throw new SQLException("can't create Connection to sqlite.");
			}

	        PreparedStatement stmt = null;
	        String strQuerySQL = "select * from TargetMachine where UUID=? or Name=?";
            
            stmt = conn.prepareStatement(strQuerySQL);
            stmt.setString(1, uuid);
            stmt.setString(2, uuid);

            logger.debug(strQuerySQL);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
            	BackupTarget small = new BackupTarget();
            	small.setName(rs.getString("Name"));
            	small.setUser(rs.getString("User"));
            	small.setPassword(rs.getString("Password"));
            	small.setOperatingSystem(rs.getString("OperatingSystem"));
            	small.setDescription(rs.getString("Description"));
            	small.setProtected(rs.getInt("IsProtected") == 1);
            	small.setJobName(rs.getString("JobName"));
            	small.setUUID(rs.getString("UUID"));

            	result = small;
            }

            rs.close();
            stmt.close();
		}
		catch(Exception se)
		{
			logger.error(se);;
		}
		finally
		{
			CloseDao();
		}

		return result;
	}


	/**
	 * Inserts the machine or, when a row with the same normalized name exists, updates it. Both
	 * statements list their first six columns in the same order, so parameters 1 to 6 are bound
	 * once after the branch. On failure a rollback is attempted, and SQLExceptions are rethrown,
	 * while other exceptions are only logged.
	 */
	public void addTargetMachine(TargetMachineInfo target) throws SQLException
	{
		if(target == null || target.getName() == null)
		{
			return;
		}
		logger.debug("addTargetMachine start");

	    Connection conn = null;
	    PreparedStatement select = null;
	    PreparedStatement update = null;
	    String querySQL = "select * from TargetMachine where Name = ?";
        String insertSQL = "insert into TargetMachine (\"User\", Password, OperatingSystem, Description, IsProtected, JobName, Name, LastResult, LicenseStatus, UUID) values (?,?,?,?,?,?,?,?,?,?)";
        String updateSQL = "update TargetMachine set \"User\"=?, Password=?, OperatingSystem=?, Description=?, IsProtected=?, JobName=?, UUID=? where name=?";

		try
		{
			conn = getConnection(false, false);

			if(conn == null)
		    {
		        throw new SQLException ("can't create Connection to sqlite.");
		    }

            String name = target.getName().toLowerCase().trim();
            // The caller's object is changed in place, so after this call target.getName() holds
            // the lowercased, trimmed name that was written.
            target.setName(name);  // normalize name (as it will be used later)
            
            select = conn.prepareStatement(querySQL);
            select.setString(1, target.getName());

            ResultSet rs = select.executeQuery();
            // The update keeps the existing LastResult, LicenseStatus, RecoveryPointCount and
            // MachineType; it changes only the user, password, OS, description, protection flag,
            // job name and UUID.
            if(rs.next())
            {
                //need to update the entry
                update = conn.prepareStatement(updateSQL);

                logger.debug(target.getName() + " use SQL: " + updateSQL);
                
                update.setString(7, target.getUUID());
                update.setString(8, target.getName());
                
            }
            else
            {
                update = conn.prepareStatement(insertSQL);
                update.setString(7, target.getName());
                // A new row starts with LastResult 0 and LicenseStatus -1; queryLicenseStatus
                // groups by this column, so fresh machines appear under status -1.
                update.setInt(8, 0);
                update.setInt(9, -1);
                update.setString(10, target.getUUID());
    
                logger.debug(target.getName() + " use SQL: " + insertSQL);
            }
            
            // These six bindings serve both statements because insertSQL and updateSQL both begin
            // with User, Password, OperatingSystem, Description, IsProtected and JobName, in that
            // order.
            update.setString(1, target.getUser());
            update.setString(2, target.getPassword());
            update.setString(3, target.getOperatingSystem());
            update.setString(4, target.getDescription());
            update.setInt(5, target.isProtected()? 1 : 0);
            update.setString(6, target.getJobName());

           
            update.executeUpdate();

		}
		catch(Exception se)
		{
			logger.error(se);;
			if(conn != null)
			{
				try
				{
					logger.info("Transaction is being rolled back");
					conn.rollback();
				}
				catch(SQLException ex)
				{
				    logger.error("rollback transaction occur excepiton", ex);
				}
			}
            if(se instanceof SQLException)
            {
                throw (SQLException)se;
            }

		}
		finally
		{
			try
			{
				if(select != null)
				{
					select.close();
				}

				if(update != null)
				{
					update.close();
				}
			}
			catch(SQLException e)
			{
				logger.error(e);
			}
			CloseDao();
		    logger.debug("addTargetMachine end");
		}
	}
	
	
	/**
	 * Sets RecoveryPointCount on the row whose Name equals machineName exactly. The name must
	 * already be in the lowercased, trimmed form the add methods store, or no row changes; an
	 * update of zero rows does not raise an error.
	 */
	public void updateTargetMachineRecoveryPointCount(String machineName,
                        int recoveryPointCount) throws SQLException
    {
        logger.debug("updateTargetMachineRecoveryPointCount start");

        Connection conn = null;
        PreparedStatement update = null;
        String updateSQL =
                        "update TargetMachine set RecoveryPointCount=? where Name=?";

        try
        {
            conn = getConnection(false, false);

            if (conn == null)
            {
                throw new SQLException("can't create Connection to sqlite.");
            }

            update = conn.prepareStatement(updateSQL);
            update.setInt(1, recoveryPointCount);
            update.setString(2, machineName);

            update.executeUpdate();

        } catch (Exception se)
        {
            logger.error(se);
            ;
            // A rollback is attempted on any failure; afterwards only SQLExceptions reach the
            // caller, and other exceptions end here after being logged.
            if (conn != null)
            {
                try
                {
                    logger.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException ex)
                {
                    logger.error("rollback transaction occur excepiton", ex);
                }
            }
            if (se instanceof SQLException)
            {
                throw (SQLException) se;
            }

        } finally
        {
            try
            {
                if (update != null)
                {
                    update.close();
                }
            } catch (SQLException e)
            {
                logger.error(e);
            }
            CloseDao();
            logger.debug("updateTargetMachineRecoveryPointCount end");
        }
    }

	
	/**
	 * Sets MachineType on the row with this exact stored name. It handles errors like
	 * updateTargetMachineRecoveryPointCount: it tries a rollback, rethrows SQLExceptions and logs
	 * anything else.
	 */
	public void updateTargetMachineType(String machineName,
                        int machineType) throws SQLException
    {
        logger.debug("updateTargetMachineType start");

        Connection conn = null;
        PreparedStatement update = null;
        String updateSQL =
                        "update TargetMachine set MachineType=? where Name=?";

        try
        {
            conn = getConnection(false, false);

            if (conn == null)
            {
                throw new SQLException("can't create Connection to sqlite.");
            }

            update = conn.prepareStatement(updateSQL);
            update.setInt(1, machineType);
            update.setString(2, machineName);

            update.executeUpdate();

        } catch (Exception se)
        {
            logger.error(se);
            ;
            if (conn != null)
            {
                try
                {
                    logger.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException ex)
                {
                    logger.error("rollback transaction occur excepiton", ex);
                }
            }
            if (se instanceof SQLException)
            {
                throw (SQLException) se;
            }

        } finally
        {
            try
            {
                if (update != null)
                {
                    update.close();
                }
            } catch (SQLException e)
            {
                logger.error(e);
            }
            CloseDao();
            logger.debug("updateTargetMachineType end");
        }
    }

	
	/**
	 * Sets UUID on the row with this exact stored name, so that getTargetMachineByUUID can later
	 * find the row by that value. Its error handling matches the other single-column updates.
	 */
	public void updateTargetMachineUUID(String machineName,
                        String uuid) throws SQLException
    {
        logger.debug("updateTargetMachineUUID start");

        Connection conn = null;
        PreparedStatement update = null;
        String updateSQL =
                        "update TargetMachine set UUID=? where Name=?";

        try
        {
            conn = getConnection(false, false);

            if (conn == null)
            {
                throw new SQLException("can't create Connection to sqlite.");
            }

            update = conn.prepareStatement(updateSQL);
            update.setString(1, uuid);
            update.setString(2, machineName);

            update.executeUpdate();

        } catch (Exception se)
        {
            logger.error(se);
            ;
            if (conn != null)
            {
                try
                {
                    logger.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException ex)
                {
                    logger.error("rollback transaction occur excepiton", ex);
                }
            }
            if (se instanceof SQLException)
            {
                throw (SQLException) se;
            }

        } finally
        {
            try
            {
                if (update != null)
                {
                    update.close();
                }
            } catch (SQLException e)
            {
                logger.error(e);
            }
            CloseDao();
            logger.debug("updateTargetMachineUUID end");
        }
    }

	/**
	 * A variant of addTargetMachine used for discovered machines. It returns 1 when an existing
	 * row was updated, 0 when a row was inserted, and -1 when target or its name is null or a
	 * non-SQL exception occurred. SQLExceptions are rethrown instead of returned.
	 */
	public int addTargetMachineForDiscovery(TargetMachineInfo target) throws SQLException
	{
		if(target == null || target.getName() == null)
		{
			return -1;
		}
		logger.debug("addTargetMachineForDiscovery start");

	    Connection conn = null;
	    PreparedStatement select = null;
	    PreparedStatement update = null;

		int ret = 0;

	    String querySQL = "select * from TargetMachine where Name = ?";
        String insertSQL = "insert into TargetMachine (\"User\", Password, OperatingSystem, Description, IsProtected, JobName, Name, LicenseStatus) values (?,?,?,?,?,?,?,?)";
        String updateSQL = "update TargetMachine set \"User\"=?, Password=?, OperatingSystem=?, Description=? where name=?";

		try
		{
			conn = getConnection(false, false);

			if(conn == null)
		    {
		        throw new SQLException ("can't create Connection to sqlite.");
		    }

            String name = target.getName().toLowerCase().trim();
            target.setName(name);  // normalize name (as it will be used later)

            select = conn.prepareStatement(querySQL);
            select.setString(1, target.getName());

            ResultSet rs = select.executeQuery();
            // For an existing machine only the login details, OS and description are refreshed, so
            // the protection flag and job name already stored for it stay as they are.
            if(rs.next())
            {
                //need to update the entry
                update = conn.prepareStatement(updateSQL);
                update.setString(1, target.getUser());
                update.setString(2, target.getPassword());
                update.setString(3, target.getOperatingSystem());
                update.setString(4, target.getDescription());
                update.setString(5, target.getName());

                ret = 1;

                logger.debug(target.getName() + " use SQL: " + updateSQL);
            }
            else
            {
                // A new row gets no UUID, and LastResult keeps whatever default the table defines;
                // LicenseStatus starts at -1, as it does in addTargetMachine.
                update = conn.prepareStatement(insertSQL);
                update.setString(1, target.getUser());
                update.setString(2, target.getPassword());
                update.setString(3, target.getOperatingSystem());
                update.setString(4, target.getDescription());
                update.setInt(5, target.isProtected()? 1 : 0);
                update.setString(6, target.getJobName());

                update.setString(7, target.getName());

                update.setInt(8, -1);

                ret = 0;

                logger.debug(target.getName() + " use SQL: " + insertSQL);
            }

            update.executeUpdate();

		}
		catch(Exception se)
		{
			logger.error(se);;
			if(conn != null)
			{
				try
				{
					logger.info("Transaction is being rolled back");
					conn.rollback();
				}
				catch(SQLException ex)
				{
				    logger.error("rollback transaction occur excepiton", ex);
				}
			}
            if(se instanceof SQLException)
            {
                throw (SQLException)se;
            }

            // Reached only for non-SQL exceptions, because SQLExceptions were rethrown above, so
            // -1 tells the caller the write did not happen.
            ret = -1;

		}
		finally
		{
			try
			{
				if(select != null)
				{
					select.close();
				}

				if(update != null)
				{
					update.close();
				}
			}
			catch(SQLException e)
			{
				logger.error(e);
			}
			logger.debug("addTargetMachineForDiscovery end");
			CloseDao();

		}

		return ret;
	}

	/**
	 * Deletes the machine row and, when the target is marked protected, its backup job records,
	 * all in one transaction. Whether related jobs are removed depends on the isProtected flag of
	 * the object passed in, not on the value stored in the table.
	 */
	public void deleteTargetMachine(TargetMachineInfo target) throws SQLException
	{
		logger.debug("deleteTargetMachine start");


		try
		{
			Connection conn = getConnection(false, false);

	        if(conn == null)
	        {
	            throw new SQLException ("can't create Connection to sqlite.");
	        }


	        // Auto-commit is turned off so that the JobQueue, JobScript and TargetMachine deletes
	        // below are committed together at conn.commit().
	        conn.setAutoCommit(false);

	        if(target == null || target.getName() == null)
			{
				return;
			}

	        if (target.isProtected())
	        {
	        	// This runs before the machine row is deleted, because deleteRelativeJobScript
	        	// looks up the job through JobQueue.TargetName by the machine's name.
	        	deleteRelativeJobScript(conn, target.getName());
	        }

        	//delete from TargetMachine table
		    PreparedStatement pstmt = conn.prepareStatement("delete from TargetMachine where name = ?");
			pstmt.setString(1, target.getName());
			pstmt.executeUpdate();

			pstmt.close();

            conn.commit();
            // Auto-commit is switched back on after the commit, so later users of this connection
            // do not find it left in manual-commit mode.
            conn.setAutoCommit(true);

		}
		catch(Exception se)
		{
			logger.error(se);;
			if(se instanceof SQLException)
            {
                throw (SQLException)se;
            }
		}
		finally
		{
			logger.debug("deleteTargetMachine end");
			CloseDao();

		}
	}

	/**
	 * Finds the first JobQueue row for this target with JobType 1 and, if ServiceUtils treats that
	 * type as a backup job, removes it. The list of job scripts for the template is gathered
	 * before the queue row is deleted; when it holds exactly one entry, the JobScript rows for
	 * that template are deleted too. This runs on the caller's connection, so its deletes join the
	 * caller's transaction.
	 */
	private void deleteRelativeJobScript(Connection conn, String targetName) throws Exception
	{
		JobScript script = null;

        PreparedStatement pstmt = conn.prepareStatement("select * from JobQueue where TargetName = ? and JobType=1");

        pstmt.setString(1, targetName);

        ResultSet rs = pstmt.executeQuery();
        if(rs.next())
        {
        	script = new JobScript();
        	script.setUuid(rs.getString("UUID"));
        	script.setJobName(rs.getString("JobName"));
        	script.setTemplateID(rs.getString("TemplateID"));
        	script.setTargetServer(rs.getString("TargetName"));
        	script.setJobType(rs.getInt("JobType"));
        }
        rs.close();
        pstmt.close();

        if(script != null)
        {
        	if(ServiceUtils.isBackupJob(script.getJobType()))
	        {
	            List<JobScript> list = new ArrayList<JobScript>();
	            getJobScriptListByTemplateID(conn, script.getTemplateID(), list);
	            // A size of 1 is taken to mean that this queue entry is the template's only user.
	            // With two or more entries the template stays, and only this target's queue row
	            // goes.
	            if(list.size() == 1)
	            {
	                //need to delete from JobScript table
	            	deleteFromJobScriptTable(script, conn);
	            }
	            deleteFromJobQueueTable(script, conn);
	        }
        }
	}

    /**
     * Removes every JobScript row that has the script's TemplateID, and uses the caller's
     * connection without committing.
     */
    private void deleteFromJobScriptTable(JobScript script, Connection conn) throws SQLException
	{
        PreparedStatement pstmt = conn.prepareStatement("delete from JobScript where TemplateID = ?");
        pstmt.setString(1, script.getTemplateID());
        pstmt.executeUpdate();

        pstmt.close();
	}

    /**
     * Overrides the CommonDAO version and deletes the single JobQueue row whose UUID matches the
     * script; the commit is left to the caller.
     */
    @Override
    public void deleteFromJobQueueTable(JobScript script, Connection conn) throws SQLException
	{
        PreparedStatement delete = conn.prepareStatement("delete from JobQueue where UUID = ?");
		delete.setString(1, script.getUuid());
		delete.executeUpdate();

		delete.close();
	}

	/**
	 * Returns one page of machines that match the filter, sorted by name, together with the total
	 * number of matching rows. Returns null when nothing matches, when startIndex is at or past
	 * the total, or when an error occurs, so callers must check for null rather than an empty
	 * page.
	 */
	public PagingResult<TargetMachineInfo> getTargetMachineList(PagingConfig config, TargetMachineFilter filter)
	{
		try
		{
			// The same WHERE clause is used for the count and for the page query, so totalCount
			// and the page contents describe the same set of rows.
			String strSQL = convertFilterToSQL(filter);

			int totalCount = 0;
			int pageCount = config.getCount();
	    	int startIndex = config.getStartIndex();

			Connection conn = getConnection(true, false);

	        if(conn == null)
	        {
	            throw new SQLException ("can't create Connection to sqlite.");
	        }

            Statement stmt = conn.createStatement();

            String countSQL = "select count(*) from TargetMachine" + strSQL;
            logger.debug(countSQL);
            ResultSet rs = stmt.executeQuery(countSQL);
            if(rs.next())
            {
                totalCount = rs.getInt(1);
                logger.debug("totalCount is " + totalCount);
            }

            rs.close();
            stmt.close();
            
            if (totalCount == 0)
            {
            	return null;
            }
            
            if (startIndex >= totalCount)
            {
            	return null;
            }

	    	// The page size is clipped to the rows that remain. For example, with totalCount 25,
	    	// startIndex 20 and count 10, pageCount becomes 5 and the query ends in " limit 5
	    	// offset 20".
	    	if(startIndex + pageCount > totalCount)
	    	{
	    		pageCount = totalCount - startIndex;
			}

	    	List<TargetMachineInfo>  list = new ArrayList<TargetMachineInfo> ();

            stmt = conn.createStatement();

            String strSQLpostFix = " order by Name ASC";
            String pagingCondition = " limit " + pageCount + " offset " + startIndex;

            String strQuerySQL = "select * from TargetMachine" + strSQL + strSQLpostFix + pagingCondition;
            logger.debug(strQuerySQL);
            rs = stmt.executeQuery(strQuerySQL);

            while(rs.next())
            {
            	// These rows carry LastResult, RecoverySetCount and BackupLocationType, which the
            	// other list readers do not read, but they have no UUID or MachineType.
            	BackupTarget target = new BackupTarget();
            	target.setName(rs.getString("Name"));
            	target.setUser(rs.getString("User"));
            	target.setPassword(rs.getString("Password"));
            	target.setOperatingSystem(rs.getString("OperatingSystem"));

            	target.setDescription(rs.getString("Description"));
            	target.setProtected(rs.getInt("IsProtected") == 1);
            	target.setJobName(rs.getString("JobName"));
                target.setLastResult(rs.getInt("LastResult"));
                target.setRecoveryPointCount(rs.getInt("RecoveryPointCount"));
            	target.setRecoverySetCount(rs.getInt("RecoverySetCount"));
                target.setBackupLocationType(rs.getInt("BackupLocationType"));

            	list.add(target);
            }

            rs.close();
            stmt.close();

            PagingResult<TargetMachineInfo> result = new PagingResult<TargetMachineInfo>();
            result.setStartIndex(startIndex);
            result.setTotalCount(totalCount);

            result.setData(list);

            return result;
		}
		catch(Exception se)
		{
			logger.error(se);
		}
		finally
		{
			CloseDao();
		}
		return null;
	}

	/**
	 * Builds the WHERE clause text for getTargetMachineList from the filter and returns "" when
	 * the filter is null or sets nothing. Each condition is added with an AND connector, and the
	 * first AND is then changed to WHERE so the text can be appended directly after the table
	 * name.
	 */
	private String convertFilterToSQL(TargetMachineFilter filter)
	{
		if(filter == null)
        {
            return "";
        }

		StringBuffer condition = new StringBuffer();

        if(!StringUtil.isEmptyOrNull(filter.getTargetName()))
        {
            // The name is lowercased and trimmed to match how names are stored. If
            // preprocessWildChar returns null, an equality test is used; otherwise its result is
            // used as a LIKE pattern with '/' as the escape character, which pairs with
            // getEscapedString.
            String name = filter.getTargetName().toLowerCase().trim();
            
            boolean isUseLike = useLikeSql(name);
            name = getEscapedString(name, isUseLike);
            String str = preprocessWildChar(name);
            if (null == str)
            {
            	appendSQLCondition(condition, "AND", "Name", "=", name);
            }else
            {
            	appendSQLCondition(condition, "AND", "Name", "like", str);
            	condition.append(" ESCAPE '/' ");
            }
        }
        
        // A LastResult of -1 means the filter puts no limit on the result; any other value must
        // match exactly.
        if(filter.getLastResult() != -1)
        {
        	appendSQLCondition(condition, "AND", "LastResult", "=", filter.getLastResult());
        }
        if(!StringUtil.isEmptyOrNull(filter.getOperatingSystem()))
        {
            // The OS name is not lowercased, unlike the machine name, and only asterisk wildcards
            // are handled through preprocessAsteriskCharacter before the same equality-or-LIKE
            // choice.
            String osName = filter.getOperatingSystem();
            
            boolean isUseLike = useLikeSql(osName);
            osName = getEscapedString(osName, isUseLike);
            String str = preprocessAsteriskCharacter(osName);
            if (null == str)
            {
            	appendSQLCondition(condition, "AND", "OperatingSystem", "=", osName);
            }else
            {
            	appendSQLCondition(condition, "AND", "OperatingSystem", "like", str);
            	condition.append(" ESCAPE '/' ");
            }
        }
		
		String result = condition.toString();
		if(!result.isEmpty())
		{
			// replaceFirst turns only the first connector into WHERE, so with both name and OS set
			// the text becomes " WHERE Name... AND OperatingSystem...".
			return result.replaceFirst("AND", "WHERE");
		}

	    return result;
	}

	/**
	 * Fills a TargetSummary from three counts over all machines. Rows with LastResult 1 count as
	 * protected and any other value counts as a failure; by SQL rules a NULL LastResult falls into
	 * neither count. Returns null if a SQLException occurs.
	 */
	public TargetSummary getTargetSummaryInfo()
	{
		try
		{
			Connection conn = getConnection(true, false);

	        if(conn == null)
	        {
	            throw new SQLException ("can't create Connection to sqlite.");
	        }

	        TargetSummary summary = new TargetSummary();
            Statement stmt = conn.createStatement();

            String countTotalSQL = "select count(*) from TargetMachine";
            logger.debug(countTotalSQL);
            ResultSet rs = stmt.executeQuery(countTotalSQL);
            if(rs.next())
            {
                int totalNodes = rs.getInt(1);
                
                summary.setTotalNodes(totalNodes);
                logger.debug("totalNodes is " + totalNodes);
            }

            String countProtectedSQL = "select count(*) from TargetMachine where LastResult = 1";
            logger.debug(countProtectedSQL);
            rs = stmt.executeQuery(countProtectedSQL);
            if(rs.next())
            {
                int protectedNodes = rs.getInt(1);
                summary.setProtectedNodes(protectedNodes);
                logger.debug("protectedNodes is " + protectedNodes);
            }
            
            String countLastFailureSQL = "select count(*) from TargetMachine where LastResult <> 1";
            logger.debug(countLastFailureSQL);
            rs = stmt.executeQuery(countLastFailureSQL);
            if(rs.next())
            {
                int failureNodes = rs.getInt(1);
                summary.setFailureNodes(failureNodes);
                logger.debug("lastFailureNodes is " + failureNodes);
            }

            rs.close();
            stmt.close();
    		return summary;
		}
		catch(SQLException se)
		{
			logger.error(se);
		}
		finally
		{
			CloseDao();
		}
		return null;
	}


	/**
	 * Returns one entry per distinct LicenseStatus value with the number of machines in that
	 * group, for example status -1 for rows newly inserted by the add methods. count(Name) leaves
	 * out rows whose Name is NULL, and the list is empty when the table has no rows or an error is
	 * logged.
	 */
	public List<LicenseStatusSummary> queryLicenseStatus()
	{
		List<LicenseStatusSummary> result = new ArrayList<LicenseStatusSummary>();
		
		try
		{
			Connection conn = getConnection(true, false);

	        if(conn == null)
	        {
	            throw new SQLException ("can't create Connection to sqlite.");
	        }

            Statement stmt = conn.createStatement();

            String countTotalSQL = "select LicenseStatus, count(Name) from TargetMachine group by LicenseStatus";
            logger.debug(countTotalSQL);
            ResultSet rs = stmt.executeQuery(countTotalSQL);
            while(rs.next())
            {
            	LicenseStatusSummary status = new LicenseStatusSummary();
            	status.setStatus(rs.getInt(1));
                status.setCount(rs.getInt(2));
                
                logger.debug(status.toString());
                
                result.add(status);
            }

            rs.close();
            stmt.close();
		}
		catch(SQLException se)
		{
			logger.error(se);;
		}
		finally
		{
			CloseDao();
		}
		return result;
	}
	
	
	/**
	 * Removes every row from TargetMachine without touching JobQueue or JobScript. Returns 0 on
	 * success and -1 if a SQLException was logged; other exceptions are not caught here.
	 */
	public int deleteOldData()
	{
		logger.debug("deleteOldData start");

	    Connection conn = null;
		int ret = 0;

		try
		{
			conn = getConnection(false, false);

			if(conn == null)
		    {
		        throw new SQLException ("can't create Connection to sqlite.");
		    }
			
            PreparedStatement delete_tm = conn.prepareStatement("delete from TargetMachine");

            delete_tm.executeUpdate();
            
            delete_tm.close();

		}
		catch(SQLException se)
		{
			logger.error(se);
			ret = -1;

		}
		finally
		{
			logger.debug("deleteOldData end");
			CloseDao();

		}

		return ret;
	}

}
