/*
 * Mutable holder for the values that describe one backup item: its type, naming, identifiers,
 * size, catalog location, child count and two volume flags. Each getter returns its field and each
 * setter overwrites it, with no validation or conversion. Null or empty strings therefore pass
 * through unchanged.
 */
package com.ca.arcserve.linuximaging.webservice.jni.model;

public class JBackupItem {

    private String type;
    private String displayName;
    private String guid;
    /**
     * The size is kept as text rather than a number, so any caller needing arithmetic must parse
     * it; nothing here checks its format.
     */
    private String volDataSizeB;
    private String subSessionID;
    private String catalogFilePath;
    /**
     * Stays 0 until setChildrenCount is called, so an unset count looks the same as an item with
     * no children.
     */
    private long childrenCount;
    
    /**
     * Both flags default to false until their setters run; the accessors drop the "is" prefix, as
     * in isBootVol and setBootVol.
     */
    private boolean isBootVol;
    private boolean isSysVol;
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public String getGuid() {
        return guid;
    }
    public void setGuid(String guid) {
        this.guid = guid;
    }
    public String getSubSessionID() {
        return subSessionID;
    }
    public void setSubSessionID(String subSessionID) {
        this.subSessionID = subSessionID;
    }
    public String getCatalogFilePath() {
        return catalogFilePath;
    }
    public void setCatalogFilePath(String catalogFilePath) {
        this.catalogFilePath = catalogFilePath;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    /**
     * @return the volDataSizeB
     */
    public String getVolDataSizeB() {
        return volDataSizeB;
    }
    /**
     * @param volDataSizeB the volDataSizeB to set
     */
    public void setVolDataSizeB(String volDataSizeB) {
        this.volDataSizeB = volDataSizeB;
    }
    /**
     * @param childrenCount the childrenCount to set
     */
    public void setChildrenCount(long childrenCount) {
        this.childrenCount = childrenCount;
    }
    /**
     * @return the childrenCount
     */
    public long getChildrenCount() {
        return childrenCount;
    }
    public boolean isBootVol() {
        return isBootVol;
    }
    public void setBootVol(boolean isBootVol) {
        this.isBootVol = isBootVol;
    }
    public boolean isSysVol() {
        return isSysVol;
    }
    public void setSysVol(boolean isSysVol) {
        this.isSysVol = isSysVol;
    }
    
}
