package com.ca.arcserve.linuximaging.webservice.jni.model;

/**
 * Records where a backed-up VM originally lived. Every field stays null until its setter is
 * called.
 */
public class JBackupVMOriginalInfo {
    private String originalVcName;
    private String originalEsxServer;
    private String originalResourcePool;

    /**
     * @return the originalVcName
     */
    public String getOriginalVcName() {
        return originalVcName;
    }

    /**
     * @param originalVcName
     *            the originalVcName to set
     */
    public void setOriginalVcName(String originalVcName) {
        this.originalVcName = originalVcName;
    }

    /**
     * @return the originalEsxServer
     */
    public String getOriginalEsxServer() {
        return originalEsxServer;
    }

    /**
     * @param originalEsxServer
     *            the originalEsxServer to set
     */
    public void setOriginalEsxServer(String originalEsxServer) {
        this.originalEsxServer = originalEsxServer;
    }

    /**
     * @return the originalResourcePool
     */
    public String getOriginalResourcePool() {
        return originalResourcePool;
    }

    /**
     * @param originalResourcePool
     *            the originalResourcePool to set
     */
    public void setOriginalResourcePool(String originalResourcePool) {
        this.originalResourcePool = originalResourcePool;
    }

}
