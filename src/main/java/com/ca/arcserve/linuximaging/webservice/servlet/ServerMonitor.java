/*
 * Asks the common service every five minutes to clear crashed jobs if needed, running the first
 * check at once. An interrupt during the sleep ends the loop.
 */
package com.ca.arcserve.linuximaging.webservice.servlet;

import com.ca.arcserve.linuximaging.webservice.service.CommonService;

import org.apache.log4j.Logger;

public class ServerMonitor implements Runnable {

    //monitor per 5 minutes
    private static final int INTERVAL = 1000 * 60 * 5;

    public static final Logger logger = Logger.getLogger(ServerMonitor.class);

    @Override
    public void run() {
        while (true) {
            logger.debug("monitor server to clear crash job if needs.");
            CommonService.getInstance().clearCrashJobIfNeed();
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

}
