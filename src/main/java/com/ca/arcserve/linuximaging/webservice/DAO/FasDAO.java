/*
 * Looks up user accounts in a separate database whose settings come from ServiceContext's Fas
 * database info, and uses the inherited connection and CloseDao calls.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.DAO.bean.FasUser;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class FasDAO extends CommonDAO{
    public static final String TABLE_USER = "user";
    public static final String TABLE_EMAIL = "email";
    public static Logger logger = Logger.getLogger(FasDAO.class);

    /**
     * Returns the database name from the Fas settings instead of the shared database info.
     */
    @Override
    public String getDBName(){
        return ServiceContext.getInstance().getFasDBInfo().getDbName();
    }

    /**
     * Returns the user with this name and status 1, or null if none matches. The join also needs
     * an email row with the same uid, so a user without an email yields null. The username is
     * copied from the argument rather than read back. Exceptions are logged and rethrown, and
     * CloseDao runs in every case.
     */
    public FasUser getFasUser(String username, String password) throws Exception{
        logger.debug("getFasUser start");

        try{
            Connection conn = getConnection(ServiceContext.getInstance().getFasDBInfo(), true, false);
            if(conn == null){
                return null;
            }
            String sql = "select u.username, u.password, u.isadmin, u.status from "+TABLE_USER+" u, "+TABLE_EMAIL+" e where u.username=? and u.uid=e.uid and u.status=1";
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setString(1, username);
            ResultSet rs = stmt.executeQuery();
            FasUser fasUser = null;
            while(rs.next()){
                fasUser = new FasUser();
                fasUser.setUsername(username);
                fasUser.setPassword(rs.getString("password"));
                fasUser.setIsAdmin(rs.getInt("isadmin"));
                fasUser.setStatus(rs.getInt("status"));
            }
            rs.close();
            stmt.close();
            return fasUser;
        } catch(Exception e){
            logger.error("getFasUser exception: " + e.getMessage());
            throw e;
        } finally{
            logger.debug("getFasUser end");
            CloseDao();
        }
    }
}
