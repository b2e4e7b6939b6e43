package com.ca.arcserve.linuximaging.webservice.jni.model;

import com.ca.arcserve.linuximaging.common.NotPrintAttribute;

/**
 * Fields are package-private, so code in this package can read and write them without going
 * through the accessors.
 */
public class JNetConnInfo {
    String szDomain;
    String szUsr;
    /**
     * Only the password carries NotPrintAttribute.
     */
    @NotPrintAttribute
    String szPwd;
    String szDir;

    /**
     * @return the szDomain
     */
    public String getSzDomain() {
        return szDomain;
    }

    /**
     * @param szDomain the szDomain to set
     */
    public void setSzDomain(String szDomain) {
        this.szDomain = szDomain;
    }

    /**
     * @return the szUsr
     */
    public String getSzUsr() {
        return szUsr;
    }

    /**
     * @param szUsr the szUsr to set
     */
    public void setSzUsr(String szUsr) {
        this.szUsr = szUsr;
    }

    /**
     * @return the szPwd
     */
    public String getSzPwd() {
        return szPwd;
    }

    /**
     * @param szPwd the szPwd to set
     */
    public void setSzPwd(String szPwd) {
        this.szPwd = szPwd;
    }

    /**
     * @return the szDir
     */
    public String getSzDir() {
        return szDir;
    }

    /**
     * @param szDir the szDir to set
     */
    public void setSzDir(String szDir) {
        this.szDir = szDir;
    }
}
