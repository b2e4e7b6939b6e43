/*
 * Checks a user's password against the stored MD5-crypt hash from FasDAO, using the shared
 * instance returned by getService.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcserve.linuximaging.webservice.DAO.FasDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.FasUser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.digest.Md5Crypt;
import org.apache.log4j.Logger;

public class FasService {

    private final static Logger logger = Logger.getLogger(FasService.class);

    private final static FasService instance = new FasService();

    public static FasService getService(){
        return instance;
    }

    private FasService() {
    }

    /**
     * Returns 0 on a match, -2 on a wrong password, and -1 when no user is found or any exception
     * occurs. Passing the stored crypt string as the salt makes Md5Crypt reuse its salt, so a
     * correct password reproduces the stored string exactly. The byte comparison uses
     * MessageDigest.isEqual.
     */
    public int validateFasUser(String user, String password) {
        FasDAO fasDAO = new FasDAO();
        int ret = -1;
        try {
            FasUser fasUser = fasDAO.getFasUser(user, password);
            if (fasUser == null) {
                logger.error("User " + user + " doesn't exist in FAS.");
            } else {
                // Encrypt the input password with the same seed.
                String passwd  = Md5Crypt.md5Crypt(password.getBytes(), fasUser.getPassword());
                // Compare the password hashes.
                if(MessageDigest.isEqual(passwd.getBytes(StandardCharsets.UTF_8),
                        fasUser.getPassword().getBytes(StandardCharsets.UTF_8))) {
                    logger.info("Successfully login with fas user " + user + ".");
                    ret = 0;
                }else{
                    logger.error("Invalid password for fas user "+user);
                    ret = -2;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to validate fas user.",e);
        }
        return ret;
    }
}
