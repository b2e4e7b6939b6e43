/*
 * Samples the aggregate cpu line of /proc/stat every five seconds and turns the change between two
 * samples into a whole-number busy percentage. The percentage is published in a static volatile
 * field. The previous totals live in the instance, so each result depends on the sample before it.
 */
package com.ca.arcserve.linuximaging.webservice.servlet;

import com.ca.arcserve.linuximaging.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class CPUMonitor implements Runnable {

    private static final Logger logger = Logger.getLogger( CPUMonitor.class );

    private static final int INTERVAL = 5000;

    private long lastIdle = 0;
    private long lastTotal = 0;

    /**
     * Shared by all instances and read without locking through getCpuUsage; stays 0 until a second
     * sample exists.
     */
    private static volatile long cpuUsage;

    @Override
    public void run() {
        // Samples at once, then sleeps; an interrupt during the sleep ends the loop.
        while ( true ) {
            calculateCpuUsage();
            try {
                Thread.sleep( INTERVAL );
            } catch ( InterruptedException e ) {
                break;
            }
        }
    }

    private void calculateCpuUsage() {
        Scanner scanner = null;
        try {
            scanner = new Scanner( new File( "/proc/stat" ) );
            // first value will be the text ’cpu’, so we ignore it
            if ( scanner.hasNextLine() ) {
                String cpuText = scanner.nextLine();
                parseTotalCpuTime( cpuText );
            }
        } catch ( Exception e ) {
            // Read or parse failures are only logged, and the next cycle tries again.
            logger.error( e );
        } finally {
            if ( scanner != null ) {
                scanner.close();
            }
        }
    }

    private void parseTotalCpuTime(String cpuText) throws Exception {

        // Splits on single spaces; the empty tokens left by runs of spaces are skipped below.
        String[] array = cpuText.replace( "cpu", "" ).trim().split( " " );
        List<Long> list = new ArrayList<Long>();
        for ( String str : array ) {
            if ( !StringUtil.isEmptyOrNull( str ) ) {
                list.add( Long.valueOf( str.trim() ) );
            }
        }

        long currentTotal = 0;
        long currentIdle = 0;

        // user nice system idle iowait irq softirq steal; the guest columns after them are
        // already counted in user and nice
        for ( int i = 0; i < list.size() && i < 8; i++ ) {
            Long num = list.get( i );
            if ( i != 3 && i != 4 ) {
                currentTotal = currentTotal + num;
                continue;
            }
            currentIdle = currentIdle + num;
            currentTotal = currentTotal + num;
        }

        // The first sample only records the baseline. Example: a total change of 500 with an idle
        // change of 400 gives 100 * 100 / 500 = 20 by integer division. A total change of 0 makes
        // the division throw; the caller logs it and the baseline is left unchanged.
        if ( lastTotal != 0 ) {
            long total = currentTotal - lastTotal;
            long idle = currentIdle - lastIdle;
            cpuUsage = 100 * ( total - idle ) / total;
        }

        this.lastTotal = currentTotal;
        this.lastIdle = currentIdle;
    }

    /**
     * Returns the long percentage widened to float, so it never has a fractional part.
     */
    public static float getCpuUsage() {
        return cpuUsage;
    }
}
