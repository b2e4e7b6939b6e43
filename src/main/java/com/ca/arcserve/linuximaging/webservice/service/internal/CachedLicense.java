/*
 * Keeps per-component license results in memory so a machine can be checked again without a new
 * query. update refreshes an existing component entry with the current time and adds the hostname
 * to it. check answers VALID only for a fresh entry that lists the host. Entries are keyed by
 * component code in a synchronized map, and nothing here inserts a code that is not already
 * present.
 */
package com.ca.arcserve.linuximaging.webservice.service.internal;

import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseStatusInformation;
import com.ca.arcserve.linuximaging.webservice.data.license.LicensedMachine;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedLicense implements Serializable {
    private static final long serialVersionUID = 1L;
    // 1 days
    private static final long EXPIRED_INTERVAL = 24 * 3600 * 1000;

    private Map<String, LicenseStatusInformation> licenseMap;

    public CachedLicense() {
        licenseMap = Collections.synchronizedMap(new HashMap<String, LicenseStatusInformation>());
    }

    /**
     * Builds a new entry instead of changing the old one, so the timestamp restarts at now while
     * the old machine list carries over; a component code absent from the map stays absent.
     */
    public void update(String componentCode, String machineName) {
        LicenseStatusInformation license = new LicenseStatusInformation();
        license.setComponentID(componentCode);
        license.setTimestamp(System.currentTimeMillis());

        // Holds the map lock across the lookup, the list change and the put, so two updates of one
        // code cannot lose a hostname.
        synchronized (licenseMap) {
            if (licenseMap.containsKey(componentCode)) {
                LicenseStatusInformation existing = licenseMap.get(componentCode);
                List<LicensedMachine> machines = existing.getMachines();
                LicensedMachine machine = new LicensedMachine();
                machine.setHostname(machineName);
                // A fresh object is compared, so duplicate detection relies on LicensedMachine's
                // equality.
                if (!machines.contains(machine)) {
                    machines.add(machine);
                }

                license.setMachines(machines);
                licenseMap.put(componentCode, license);
            }
        }

    }

    /**
     * Starts from TERMINATE and switches to VALID only when the component has an entry no older
     * than one day whose machine list holds the host; unknown components also give TERMINATE.
     * Example: an entry refreshed 25 hours ago gives TERMINATE even if the host is listed.
     */
    public LicenseResult check(String componentCode, String machineName) {

        LicenseResult result = new LicenseResult(
                LicenseResult.LicenseComponent.parseComponentCode(componentCode),
                LicenseResult.LicenseStatus.TERMINATE);

        if (licenseMap.containsKey(componentCode)) {
            LicenseStatusInformation license = licenseMap.get(componentCode);
            long current = System.currentTimeMillis();
            if (current - license.getTimestamp() > EXPIRED_INTERVAL) {
                return result;
            }

            List<LicensedMachine> machines = license.getMachines();
            for (LicensedMachine machine : machines) {
                // Hostnames match case-insensitively, so "HostA" matches "hosta".
                if (machine.getHostname().equalsIgnoreCase(machineName)) {
                    result.setStatus(LicenseResult.LicenseStatus.VALID);
                    break;
                }
            }
        }

        return result;
    }

}
