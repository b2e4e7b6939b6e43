package com.ca.arcserve.linuximaging.webservice.jni.model;

/**
 * Carries one option word as a long. It defaults to 0 and is stored unchecked.
 */
public class JJobScriptBackupOptionExch
{
    private long ulOptions;
    /**
     * @return the ulOptions
     */
    public long getUlOptions() {
        return ulOptions;
    }
    /**
     * @param ulOptions the ulOptions to set
     */
    public void setUlOptions(long ulOptions) {
        this.ulOptions = ulOptions;
    } 
    
}
