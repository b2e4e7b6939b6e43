/*
 * Mutable holder pairing a volume ID string with a drive-letter string, each read and written
 * directly with no checks.
 */
package com.ca.arcserve.linuximaging.webservice.jni.model;

public class JVolume {
    private String volumeID;
    private String driverLetter;

    public String getVolumeID() {
        return volumeID;
    }

    public void setVolumeID(String volumeID) {
        this.volumeID = volumeID;
    }

    public String getDriverLetter() {
        return driverLetter;
    }

    public void setDriverLetter(String driverLetter) {
        this.driverLetter = driverLetter;
    }

}
