/*
 * Counts live HTTP sessions in one process-wide counter. Each creation raises the count and each
 * destruction lowers it, both under the class lock, and the new count is logged. Before a
 * session's count is dropped, its id is passed to BrowseService.removeSession.
 */
package com.ca.arcserve.linuximaging.webservice.servlet;

import com.ca.arcserve.linuximaging.webservice.service.BrowseService;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class SessionListener implements HttpSessionListener {
    
    private static final Logger logger = Logger.getLogger(SessionListener.class);
    /**
     * Shared by every listener instance; it is read and written only inside synchronized
     * (SessionListener.class) blocks, so concurrent create and destroy events cannot lose an
     * update.
     */
    private static int sesCount = 0;
   
    public void sessionCreated(HttpSessionEvent hse) {
        
        int count;
        synchronized (SessionListener.class) {
            // The value is copied into a local inside the lock so the logged number is the one
            // this event produced, not a later one.
            count = ++sesCount;
        }

        String sessid = hse.getSession().getId();
        logger.debug("Create session: " + sessid);
        logger.debug("The number of sessions is " + count);
    }

    public void sessionDestroyed(HttpSessionEvent hse) {

        String sessid = hse.getSession().getId();
        logger.debug("remove session: " + sessid);
        BrowseService.getInstance().removeSession(sessid);
        int count;
        synchronized (SessionListener.class) {
            count = --sesCount;
        }
        logger.debug("The number of sessions is " + count);
    }
}
