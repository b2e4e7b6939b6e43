/*
 * Bundles a server's version and state: build number and version string, locale, time zone offset
 * and UI logout time, a set of feature and state flags, and three nested objects. These are the
 * managed server's ServerInfo, a ServerCapability map and a ServerCloudInfo. Nested objects are
 * stored by reference, so a caller that changes a returned ServerInfo changes the one held here.
 * All fields start at Java defaults (null, false, 0) until set.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class VersionInfo {
	private String buildNumber;
	/**
	 * This is null until set, so code that walks into getManagedServer().getName() must check it
	 * first or get a NullPointerException.
	 */
	private ServerInfo managedServer;
	private String version;
	private boolean inCloud;
	private String defaultUser;
	private boolean enableExcludeFile;
	private boolean enableNonRootUser;
	private boolean licensed;
	private boolean liveCD;
	private boolean liveCDIsoExist;
	private String locale;
	/**
	 * serverCapability and serverCloudInfo stay null until set, even when inCloud is true; nothing
	 * here ties the flag to the presence of cloud info.
	 */
	private ServerCapability serverCapability;
	private ServerCloudInfo serverCloudInfo;
	private boolean showDefaultUserWhenLogin;
	private boolean supportWakeOnLan;
	/**
	 * timeZoneOffset and uiLogoutTime are stored as raw ints, with no unit conversion or bounds; 0
	 * is both the default and a settable value.
	 */
	private int timeZoneOffset;
	/**
	 * The capitalised field name gives the accessors isUDPArchiveInstalled and
	 * setUDPArchiveInstalled; under bean naming the property is UDPArchiveInstalled, because its
	 * first two letters are capitals.
	 */
	private boolean UDPArchiveInstalled;
	private int uiLogoutTime;

	public String getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public ServerInfo getManagedServer() {
		return managedServer;
	}

	public void setManagedServer(ServerInfo managedServer) {
		this.managedServer = managedServer;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isInCloud() {
		return inCloud;
	}

	public void setInCloud(boolean inCloud) {
		this.inCloud = inCloud;
	}

	public String getDefaultUser() {
		return defaultUser;
	}

	public void setDefaultUser(String defaultUser) {
		this.defaultUser = defaultUser;
	}

	public boolean isEnableExcludeFile() {
		return enableExcludeFile;
	}

	public void setEnableExcludeFile(boolean enableExcludeFile) {
		this.enableExcludeFile = enableExcludeFile;
	}

	public boolean isEnableNonRootUser() {
		return enableNonRootUser;
	}

	public void setEnableNonRootUser(boolean enableNonRootUser) {
		this.enableNonRootUser = enableNonRootUser;
	}

	public boolean isLicensed() {
		return licensed;
	}

	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

	public boolean isLiveCD() {
		return liveCD;
	}

	public void setLiveCD(boolean liveCD) {
		this.liveCD = liveCD;
	}

	public boolean isLiveCDIsoExist() {
		return liveCDIsoExist;
	}

	public void setLiveCDIsoExist(boolean liveCDIsoExist) {
		this.liveCDIsoExist = liveCDIsoExist;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public ServerCapability getServerCapability() {
		return serverCapability;
	}

	public void setServerCapability(ServerCapability serverCapability) {
		this.serverCapability = serverCapability;
	}

	public ServerCloudInfo getServerCloudInfo() {
		return serverCloudInfo;
	}

	public void setServerCloudInfo(ServerCloudInfo serverCloudInfo) {
		this.serverCloudInfo = serverCloudInfo;
	}

	public boolean isShowDefaultUserWhenLogin() {
		return showDefaultUserWhenLogin;
	}

	public void setShowDefaultUserWhenLogin(boolean showDefaultUserWhenLogin) {
		this.showDefaultUserWhenLogin = showDefaultUserWhenLogin;
	}

	public boolean isSupportWakeOnLan() {
		return supportWakeOnLan;
	}

	public void setSupportWakeOnLan(boolean supportWakeOnLan) {
		this.supportWakeOnLan = supportWakeOnLan;
	}

	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public void setTimeZoneOffset(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public boolean isUDPArchiveInstalled() {
		return UDPArchiveInstalled;
	}

	public void setUDPArchiveInstalled(boolean UDPArchiveInstalled) {
		this.UDPArchiveInstalled = UDPArchiveInstalled;
	}

	public int getUiLogoutTime() {
		return uiLogoutTime;
	}

	public void setUiLogoutTime(int uiLogoutTime) {
		this.uiLogoutTime = uiLogoutTime;
	}
}
