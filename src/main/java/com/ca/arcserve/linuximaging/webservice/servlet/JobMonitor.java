/*
 * Polls the instant VM service every five seconds to see whether started instant VM jobs have
 * finished, checking first and then sleeping. An interrupt restores the thread's flag and ends the
 * loop.
 */
package com.ca.arcserve.linuximaging.webservice.servlet;

import com.ca.arcserve.linuximaging.webservice.service.InstantVMService;

import org.apache.log4j.Logger;

public class JobMonitor implements Runnable {

    public static final Logger logger = Logger.getLogger(JobMonitor.class);

    //detect per 5 seconds
    private static final int INTERVAL = 5000;

    @Override
    public void run() {
        while ( true ) {
            InstantVMService.getInstance().checkIfStartInstantVMJobFinished();
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                logger.error(e);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

}
