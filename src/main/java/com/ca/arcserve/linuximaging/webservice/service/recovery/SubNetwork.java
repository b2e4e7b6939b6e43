/*
 * Models one /24 subnet built from a gateway address. The .0, .1, .2 and .3 addresses have fixed
 * roles, and .4 to .254 form a pool leased out per uuid. Lease, release and lookup are
 * synchronized on the instance and keep the free list and the uuid map in step.
 */
package com.ca.arcserve.linuximaging.webservice.service.recovery;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SubNetwork {
    private String name;
    private String networkName;
    private String netMask;
    private String gw;
    private String net;
    private String vpn;
    private String ptp;
    private final List<String> subNetList = new LinkedList<String>();
    private boolean isCreated = false;
    private Map<String, String> assignedIp = new HashMap<String, String>();

    public SubNetwork(String localIp) {
        localIp = localIp.substring( 0, localIp.lastIndexOf( "." ) + 1 );
        for ( int i = 4; i < 255; i++ ) {
            subNetList.add( localIp + i );
        }
        this.net = localIp + 0;
        this.gw = localIp + 1;
        this.ptp = localIp + 2;
        this.vpn = localIp + 3;
        this.netMask = "255.255.255.0";
    }

    /**
     * Repeated calls for one uuid return the same address. A new uuid takes the tail of the free
     * list, which is .254 first, then .253. An empty pool makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    public synchronized String getSubNetIp(String uuid) {
        String ip = assignedIp.get( uuid );
        if ( ip != null ) {
            return ip;
        }
        ip = subNetList.get( subNetList.size() - 1 );
        subNetList.remove( subNetList.size() - 1 );
        assignedIp.put( uuid, ip );
        return ip;
    }

    public synchronized void releaseIp(String uuid) {
        String ip = assignedIp.get( uuid );
        if ( ip != null ) {
            // Appends the address back at the tail, so it is the next one handed out.
            subNetList.add( ip );
            assignedIp.remove( uuid );
        }
    }

    public synchronized String findAsignedIp(String uuid) {
        String ip = assignedIp.get( uuid );
        return ip;
    }

    /**
     * True exactly when the free list holds all 251 addresses, that is, when no uuid holds a
     * lease.
     */
    public synchronized boolean isFull() {
        if ( subNetList.size() == 251 ) {
            return true;
        } else {
            return false;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Also derives networkName, e.g. name "X" gives "arcserve_X".
     */
    public void setName(String name) {
        this.name = name;
        this.networkName = "arcserve_" + name;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetMask() {
        return netMask;
    }

    public String getGw() {
        return gw;
    }

    public String getNet() {
        return net;
    }

    public String getVpn() {
        return vpn;
    }

    public String getPtp() {
        return ptp;
    }

    public boolean isCreated() {
        return isCreated;
    }

    public void setCreated(boolean isCreated) {
        this.isCreated = isCreated;
    }
}
