/*
 * Pairs a started Process with its pid and can end it by signalling the whole process group
 * through the shell kill command.
 */
package com.ca.arcserve.linuximaging.webservice.service.internal;

import java.io.IOException;

import org.apache.log4j.Logger;

public class LinuxProcess {
    private static Logger logger = Logger.getLogger(LinuxProcess.class);
    private Process process;
    private int pid;
    public Process getProcess() {
        return process;
    }
    public void setProcess(Process process) {
        this.process = process;
    }
    public int getPid() {
        return pid;
    }
    public void setPid(int pid) {
        this.pid = pid;
    }
    
    /**
     * Runs "kill -- -pid": the leading minus makes kill target the process group whose id is pid,
     * and "--" stops the negative number being read as an option. Returns kill's exit code, or -1
     * when kill cannot be run or the wait is interrupted. Returns 0 without killing anything when
     * pid is 1 or lower.
     */
    public int killProcess(){
        if ( pid > 1 ) {
            try {
                String killCommand = "kill -- -" + pid;
                logger.debug( killCommand );
                Process p = Runtime.getRuntime().exec( killCommand );
                return p.waitFor();
            } catch ( IOException e ) {
                logger.error("kill process failed IOException", e);
                return -1;
            } catch ( InterruptedException e ) {
                logger.error("kill process failed InterruptedException", e);
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
                return -1;
            }
        }else{
            logger.error( "kill process pid less than 1" + pid );
        }
        return 0;
    }
}
