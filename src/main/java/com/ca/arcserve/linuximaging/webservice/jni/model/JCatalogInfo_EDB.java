/*
 * Mutable pair of a name string and a catalog-created flag, each read and written directly; the
 * fields are declared after their accessors.
 */
package com.ca.arcserve.linuximaging.webservice.jni.model;

public class JCatalogInfo_EDB {
 public String getEdbName() {
        return edbName;
    }
    public void setEdbName(String edbName) {
        this.edbName = edbName;
    }
    public boolean isCatalogCreated() {
        return isCatalogCreated;
    }
    public void setCatalogCreated(boolean isCatalogCreated) {
        this.isCatalogCreated = isCatalogCreated;
    }
    private String edbName;
 /**
  * Defaults to false until setCatalogCreated is called.
  */
 private boolean isCatalogCreated;   
}
