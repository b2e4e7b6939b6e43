/*
 * Reads and writes rows of the Account table: inserting, updating, locking, unlocking, counting
 * login failures, deleting and looking up accounts. Every write method follows one pattern. It
 * gets a connection with getConnection(false) and returns -1 if that connection is null. It binds
 * a PreparedStatement and runs it as a single batch. It rethrows SQLException after logging it,
 * turns any other exception into -1, and calls CloseDao in finally. The read methods use
 * getConnection(true, false) and build Account beans column by column. Debug messages go to the
 * logger field that comes from CommonDAO, and errors go to the static log field.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.DAO.bean.Account;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AccountDAO extends CommonDAO {

	public final static Logger log = Logger.getLogger(AccountDAO.class);
	
	public AccountDAO() {
		super();
	}
	
	/**
	 * Returns 0 when the statement runs. Returns -1 when no connection is available or a non-SQL
	 * exception occurs.
	 */
	public int insert(Account account) throws SQLException {
		int ret = 0;
		logger.debug("insert start");
		try {
			Connection conn = getConnection(false);
			if(conn == null)
				return -1;
			PreparedStatement prep = conn
					.prepareStatement("insert into Account "
							+ "( Username,Password,LoginFailureTime,Status,LastLoginTime) values (?,?,?,?,?);");
			prep.setString(1, account.getUsername());
			prep.setString(2, account.getPassword());
			prep.setInt(3, account.getLoginFailureTime());
			prep.setInt(4,account.getStatus());
			// The cast keeps only the low 32 bits of the long, so a value above 2147483647 is
			// stored wrapped.
			prep.setInt(5, (int)account.getLastLoginTime());

			// One parameter set is batched, so the statement executes once. The affected row count
			// is never read.
			prep.addBatch();
			prep.executeBatch();
			prep.close();
		} catch (Exception e) {
			log.error("insert account exception: " + e.getMessage());
			if(e instanceof SQLException ){
				throw (SQLException)e;
			}else{
				ret = -1;
			}
		}finally{
			logger.debug("insert finish");
			// CloseDao runs on every exit, including the early return taken when no connection was
			// obtained.
			CloseDao();
		}
		return ret;
	}

	/**
	 * Matches on Username and leaves LastLoginTime and LoginIP untouched. An unknown username
	 * changes no rows but still returns 0.
	 */
	public int update(Account account) throws SQLException {
		int ret = 0;
		logger.debug("update start");
		try{
			
			Connection conn = getConnection(false);
			if(conn == null)
				return -1;
			PreparedStatement prep = conn
					.prepareStatement("update Account set " +
							"Password=?,LoginFailureTime=?,Status=? where Username=? ");
			prep.setString(1, account.getPassword());
			prep.setInt(2, account.getLoginFailureTime());
			prep.setInt(3, account.getStatus());
			prep.setString(4, account.getUsername());

			prep.addBatch();
			prep.executeBatch();
			prep.close();
		}catch(Exception e){
			log.error("update account exception: " + e.getMessage());
			if(e instanceof SQLException ){
				throw (SQLException)e;
			}else{
				ret = -1;
			}
		}finally{
			logger.debug("update finish");
			CloseDao();
		}
		return ret;
	}
	
	/**
	 * Changes only Password. The failure count and the status stay as they were.
	 */
	public int resetPassword(Account account) throws SQLException {
		int ret = 0;
		logger.debug("resetPassword start");
		try{
			
			Connection conn = getConnection(false);
			if(conn == null)
				return -1;
			PreparedStatement prep = conn
					.prepareStatement("update Account set " +
							"Password=? where Username=? ");
			prep.setString(1, account.getPassword());
			prep.setString(2, account.getUsername());

			prep.addBatch();
			prep.executeBatch();
			prep.close();
		}catch(Exception e){
			log.error("resetPassword exception: " + e.getMessage());
			if(e instanceof SQLException ){
				throw (SQLException)e;
			}else{
				ret = -1;
			}
		}finally{
			logger.debug("resetPassword finish");
			CloseDao();
		}
		return ret;
		
	}
	
	public int lockUser(Account account) throws SQLException {
		int ret = 0;
		logger.debug("lockUser start");
		try{

			Connection conn = getConnection(false);
			if(conn == null)
				return -1;
			PreparedStatement prep = conn
					.prepareStatement("update Account set " +
							"Status=? where Username=? ");
			// Status 1 is what lockUser writes, and unLockUser writes 0.
			prep.setInt(1,1);
			prep.setString(2, account.getUsername());

			prep.addBatch();
			prep.executeBatch();
			prep.close();
		}catch(Exception e){
			log.error("lockUser exception: " + e.getMessage());
			if(e instanceof SQLException ){
				throw (SQLException)e;
			}else{
				ret = -1;
			}
		}finally{
			logger.debug("lockUser finish");
			CloseDao();
		}
		return ret;
		
	}
	
	public int unLockUser(Account account) throws SQLException {
		int ret = 0;
		logger.debug("unLockUser start");
		try{

			Connection conn = getConnection(false);
			if(conn == null)
				return -1;
			PreparedStatement prep = conn
					.prepareStatement("update Account set " +
							"Status=?,LoginFailureTime=0 where Username=? ");
			prep.setInt(1,0);
			prep.setString(2, account.getUsername());

			prep.addBatch();
			prep.executeBatch();
			prep.close();
		}catch(Exception e){
			log.error("unLockUser exception: " + e.getMessage());
			if(e instanceof SQLException ){
				throw (SQLException)e;
			}else{
				ret = -1;
			}
		}finally{
			logger.debug("unLockUser finish");
			CloseDao();
		}
		return ret;	
	}
	
	public int increseFailureTime(Account account) throws SQLException {
		int ret = 0;
		logger.debug("increseFailureTime start");
		try{
			
			Connection conn = getConnection(false);
			if(conn == null)
				return -1;
			PreparedStatement prep = conn
					.prepareStatement("update Account set " +
							"LoginFailureTime=LoginFailureTime+1,LoginIP=? where Username=? ");
			prep.setString(1,account.getLoginIP());
			prep.setString(2, account.getUsername());

			prep.addBatch();
			prep.executeBatch();
			prep.close();
		}catch(Exception e){
			log.error("increseFailureTime exception: " + e.getMessage());
			if(e instanceof SQLException ){
				throw (SQLException)e;
			}else{
				ret = -1;
			}
		}finally{
			logger.debug("increseFailureTime finish");
			CloseDao();
		}
		return ret;
	}

	/**
	 * Clears the failure count and stores the login IP and the last login time. The time is
	 * narrowed to int in the same way as in insert.
	 */
	public int resetFailureTime(Account account) throws SQLException {
		int ret = 0;
		logger.debug("resetFailureTime start");
		try{
			
			Connection conn = getConnection(false);
			if(conn == null)
				return -1;
		
			PreparedStatement prep = conn
					.prepareStatement("update Account set " +
							"LoginFailureTime=0,LastLoginTime=?,LoginIP=? where Username=? ");
			prep.setInt(1,(int)account.getLastLoginTime());
			prep.setString(2,account.getLoginIP());
			prep.setString(3, account.getUsername());
			
			prep.addBatch();
			prep.executeBatch();
			prep.close();
		}catch(Exception e){
			log.error("resetFailureTime exception: " + e.getMessage());
			if(e instanceof SQLException ){
				throw (SQLException)e;
			}else{
				ret = -1;
			}			
		}finally{
			logger.debug("resetFailureTime finish");
			CloseDao();
		}
		return ret;
	}
	
	/**
	 * Deletes by the RecordID key. deleteByUsername does the same by Username.
	 */
	public int deleteById(int id) throws SQLException {
		int ret = 0;
		logger.debug("deleteById start");
		try{
			Connection conn = getConnection(false);
			if(conn == null)
				return -1;
			PreparedStatement prep = conn
					.prepareStatement("delete from Account where RecordID=? ");
			prep.setInt(1, id);

			prep.addBatch();
			prep.executeBatch();
			prep.close();
		}catch(Exception e){
			log.error("deleteById account exception: " + e.getMessage());
			if(e instanceof SQLException ){
				throw (SQLException)e;
			}else{
				ret = -1;
			}
		}finally{
			logger.debug("deleteById end");
			CloseDao();
		}
		return ret;
	}

	public int deleteByUsername(String username) throws SQLException {
		int ret = 0;
		logger.debug("deleteByUsername start");
		try{
			Connection conn = getConnection(false);
			if(conn == null)
				return -1;

			PreparedStatement prep = conn
					.prepareStatement("delete from Account where Username=? ");
			prep.setString(1, username);
	
			prep.addBatch();
			prep.executeBatch();
			prep.close();
		}catch(Exception e){
			log.error("deleteByUsername account exception: " + e.getMessage());
			if(e instanceof SQLException ){
				throw (SQLException)e;
			}else{
				ret = -1;
			}
		}finally{
			logger.debug("deleteByUsername end");
			CloseDao();
		}
		return ret;
	}

	/**
	 * Never throws. With no connection it returns null. An exception during the read is only
	 * logged, and the rows read up to that point are returned, possibly none.
	 */
	public List<Account> getAccountList()  {
		logger.debug("getAccountList start");
		List<Account> list = new ArrayList<Account>();
		try {
			Connection conn = getConnection(true, false);
			if(conn == null)
				return null;
			Statement stmt = conn.createStatement();
			String sql = "select * from Account";
			ResultSet rs = stmt.executeQuery(sql);
			Account info = null;
			while (rs.next()) {
				info = new Account();
				info.setId(rs.getInt("RecordID"));
				info.setUsername(rs.getString("Username"));
				info.setPassword(rs.getString("Password"));
				info.setLoginFailureTime(rs.getInt("LoginFailureTime"));
				info.setLastLoginTime(rs.getLong("LastLoginTime"));
				info.setLoginIP(rs.getString("LoginIP"));
				info.setStatus(rs.getInt("Status"));
				list.add(info);
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			log.error("get account list exception: " + e.getMessage());
		}finally{
			logger.debug("getAccountList end");
			CloseDao();
		}
		return list;
	}
	
	public Account findAccountByUsername(String username) throws SQLException {
		logger.debug("findAccountByUsername start");
		Account info = null;
		int ret = 0;
		try {
			Connection conn = getConnection(true, false);
			if(conn == null)
				return null;
			PreparedStatement prep = conn
					.prepareStatement("select * from Account where Username=?");
			prep.setString(1, username);
			ResultSet rs = prep.executeQuery();
			// If several rows share the username, each one overwrites info and the last is
			// returned. If no row matches, info stays null.
			while (rs.next()) {
				info = new Account();
				info.setId(rs.getInt("RecordID"));
				info.setUsername(rs.getString("Username"));
				info.setPassword(rs.getString("Password"));
				info.setLoginFailureTime(rs.getInt("LoginFailureTime"));
				info.setLastLoginTime(rs.getLong("LastLoginTime"));
				info.setLoginIP(rs.getString("LoginIP"));
				info.setStatus(rs.getInt("Status"));
			}
			rs.close();
			prep.close();
		} catch (Exception e) {
			log.error("get findAccountByUsername exception: " + e.getMessage());
			if(e instanceof SQLException ){
				throw (SQLException)e;
			}else{
				ret = -1;
			}
		}finally{
			logger.debug("findAccountByUsername end");
			CloseDao();
		}
		// A non-SQL exception may occur after info was filled, so in that case the partial bean is
		// discarded and null is returned.
		if(ret < 0 ){
			info = null;
		}
		return info;
	}

	/**
	 * Works like findAccountByUsername but looks the row up by RecordID.
	 */
	public Account findAccountById(int id) throws SQLException {
		logger.debug("findAccountById start");
		Account info = null;
		int ret = 0;
		try {
			Connection conn = getConnection(true, false);
			if(conn == null)
				return null;
			PreparedStatement prep = conn
					.prepareStatement("select * from Account where RecordID=?");
			prep.setInt(1, id);
			ResultSet rs = prep.executeQuery();
			while (rs.next()) {
				info = new Account();
				info.setId(rs.getInt("RecordID"));
				info.setUsername(rs.getString("Username"));
				info.setPassword(rs.getString("Password"));
				info.setLoginFailureTime(rs.getInt("LoginFailureTime"));
				info.setLastLoginTime(rs.getLong("LastLoginTime"));
				info.setLoginIP(rs.getString("LoginIP"));
				info.setStatus(rs.getInt("Status"));
			}
			rs.close();
			prep.close();
		} catch (Exception e) {
			log.error("get findAccountById exception: " + e.getMessage());
			if(e instanceof SQLException ){
				throw (SQLException)e;
			}else{
				ret = -1;
			}
		}finally{
			logger.debug("findAccountById end");
			CloseDao();
		}
		if(ret < 0 ){
			info = null;
		}
		return info;
	}	

}
