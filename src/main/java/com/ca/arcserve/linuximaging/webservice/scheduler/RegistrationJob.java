/*
 * Quartz job that, on each trigger, logs the start and asks the RegistrationService singleton to
 * upload the usage summary file.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import com.ca.arcserve.linuximaging.webservice.service.RegistrationService;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RegistrationJob implements Job {

    public static final Logger logger = Logger.getLogger(RegistrationJob.class);
    
    @Override
    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        logger.info("start upload useage summary file");
        RegistrationService.getInstance().upLoadFile();
    }
}
