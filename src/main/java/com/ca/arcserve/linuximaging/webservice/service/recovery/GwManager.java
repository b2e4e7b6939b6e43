/*
 * Hands out one private 192.168.x subnet per hypervisor key from a shared pool of third-octet
 * values, and returns the value to the pool when that subnet is released. Both methods are
 * synchronized on the class, so the map and the stack always change together.
 */
package com.ca.arcserve.linuximaging.webservice.service.recovery;

import com.ca.arcflash.common.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class GwManager {
    private static Map<String, SubNetwork> subNetMap = new HashMap<>();
    private static Stack<Integer> nat = new Stack<>();
    
    static {
        List<String> ipList = CommonUtil.getLocalMachineIpList();
        List<Integer> localIp = new ArrayList<>();
        for ( String ip : ipList ) {
            String[] number = ip.split( "\\." );
            localIp.add( Integer.valueOf( number[2].trim() ) );
        }
        for ( int i = 1; i < 255; i++ ) {
            if ( !localIp.contains( i ) ) {
                nat.push( i );
            }
        }
    }

    public synchronized static SubNetwork getSubNetwork(String hypervisor) {
        SubNetwork subnet = subNetMap.get( hypervisor );
        if ( subnet != null ) {
            return subnet;
        }
        // An empty pool makes pop throw EmptyStackException.
        int gw = nat.pop();
        String ip = "192.168." + gw + ".1";
        subnet = new SubNetwork( ip );
        char[] gwName = new char[2];
        // Builds a two-letter tag from the octet in base 26: 254 gives 254 / 26 = 9 ('J') and 254
        // % 26 = 20 ('U'), so "JU".
        gwName[0] = (char) ( gw / 26 + 65 );
        gwName[1] = (char) ( gw % 26 + 65 );
        List<String> ipList = CommonUtil.getLocalMachineIpList();
        if( ipList.size() > 0 ) {
            subnet.setName( ipList.get( 0 ) + "_" + String.valueOf( gwName ) );
        } else {
            subnet.setName( String.valueOf( gwName ) ); 
        } 
        subNetMap.put( hypervisor, subnet );
        return subnet;
    }

    public synchronized static void releaseSubNetwork(String hypervisor) {
        SubNetwork subnet = subNetMap.get( hypervisor );
        if ( subnet != null ) {
            subNetMap.remove( hypervisor );
            String[] number = subnet.getGw().split( "\\." );
            // Pushes the octet back on top, so the next new hypervisor reuses it first.
            nat.push( Integer.valueOf( number[2].trim() ) );
        }
    }
}
