/*
 * Holds SSH connection credentials together with a long handle value. Equality compares host, user
 * and password as one joined string, hashing uses the host alone, and toString prints host, user
 * and handle.
 */
package com.ca.arcserve.linuximaging.webservice.jni.model;

public class JSSHConnecitonInfo {
    private String host;
    private String user;
    private String password;
    /**
     * The constructor does not set this value, so it starts at 0; equals ignores it.
     */
    private long memoryHandle;

    public JSSHConnecitonInfo(String host, String user, String password) {
        this.host = host;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getMemoryHandle() {
        return memoryHandle;
    }

    public void setMemoryHandle(long memoryHandle) {
        this.memoryHandle = memoryHandle;
    }

    @Override
    public boolean equals(Object o) {
        JSSHConnecitonInfo info = (JSSHConnecitonInfo) o;
        StringBuffer infoStr = new StringBuffer();
        // Each side is rendered as host-user-password and the two strings are compared as text; a
        // null field prints as "null" in that string.
        infoStr.append(info.getHost() + "-" + info.getUser() + "-"
                + info.getPassword());

        StringBuffer thisStr = new StringBuffer();
        thisStr.append(this.getHost() + "-" + this.getUser() + "-" + this.getPassword());

        return thisStr.toString().equals(infoStr.toString());
    }

    @Override
    public int hashCode() {
        // Only the host feeds the hash, so objects with the same host land in the same hash bucket
        // whatever their user or password.
        return this.getHost().hashCode();
    }

    @Override
    public String toString()
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("[host: ").append(this.host);
        sbuf.append(", user: ").append(this.user);
        // The password is left out of the printed form, while the handle is included.
        sbuf.append(", memoryHandle: ").append(this.memoryHandle).append("]");
        return sbuf.toString();
    }

}
