/*
 * Describes one restore destination as flat fields: where to write (address, destination), two
 * sets of login credentials, network settings prefixed network_, and behaviour flags. Every
 * accessor only stores or returns its own field, so setting one flag never changes another. A
 * caller that sets restoreToOriginal, for example, must still fill or clear the other fields
 * itself. Instances appear as RestoreConfiguration.restoreTarget and in its otherTargets list.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;

public class RestoreTarget {
	private String address;
	/**
	 * confignic and fileOption are ints with no named values in this class; both default to 0 and
	 * are stored unchecked.
	 */
	private int confignic;
	private String destination;
	private int fileOption;
	/**
	 * The four network_ strings mirror NetworkInfo's gateway, address and netmask and add a host
	 * name. They are separate fields, and this class holds no NetworkInfo, so values must be
	 * copied across by hand.
	 */
	private String network_gateway;
	private String network_hostName;
	private String network_ipAddress;
	private String network_subnetMask;
	/**
	 * There are two credential pairs, the originalOs ones and userName/password; setting one pair
	 * leaves the other untouched.
	 */
	private String originalOsPassword;
	private String originalOsUsername;
	private String password;
	private String userName;
	private boolean autoRestoreData;
	private boolean createRootDir;
	private boolean enableInstanceBMR;
	private boolean keepSourceSetting;
	/**
	 * Stands beside the network_ strings, which are kept even when this flag is true.
	 */
	private boolean network_isDHCP;
	private boolean reboot;
	private boolean restoreToExistingOs;
	/**
	 * restoreToOriginal and restoreToExistingOs are separate booleans, so both can be true at
	 * once; no rule here chooses between them.
	 */
	private boolean restoreToOriginal;
	private boolean useMac;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getConfignic() {
		return confignic;
	}

	public void setConfignic(int confignic) {
		this.confignic = confignic;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public int getFileOption() {
		return fileOption;
	}

	public void setFileOption(int fileOption) {
		this.fileOption = fileOption;
	}

	public String getNetwork_gateway() {
		return network_gateway;
	}

	public void setNetwork_gateway(String network_gateway) {
		this.network_gateway = network_gateway;
	}

	public String getNetwork_hostName() {
		return network_hostName;
	}

	public void setNetwork_hostName(String network_hostName) {
		this.network_hostName = network_hostName;
	}

	public String getNetwork_ipAddress() {
		return network_ipAddress;
	}

	public void setNetwork_ipAddress(String network_ipAddress) {
		this.network_ipAddress = network_ipAddress;
	}

	public String getNetwork_subnetMask() {
		return network_subnetMask;
	}

	public void setNetwork_subnetMask(String network_subnetMask) {
		this.network_subnetMask = network_subnetMask;
	}

	public String getOriginalOsPassword() {
		return originalOsPassword;
	}

	public void setOriginalOsPassword(String originalOsPassword) {
		this.originalOsPassword = originalOsPassword;
	}

	public String getOriginalOsUsername() {
		return originalOsUsername;
	}

	public void setOriginalOsUsername(String originalOsUsername) {
		this.originalOsUsername = originalOsUsername;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isAutoRestoreData() {
		return autoRestoreData;
	}

	public void setAutoRestoreData(boolean autoRestoreData) {
		this.autoRestoreData = autoRestoreData;
	}

	public boolean isCreateRootDir() {
		return createRootDir;
	}

	public void setCreateRootDir(boolean createRootDir) {
		this.createRootDir = createRootDir;
	}

	public boolean isEnableInstanceBMR() {
		return enableInstanceBMR;
	}

	public void setEnableInstanceBMR(boolean enableInstanceBMR) {
		this.enableInstanceBMR = enableInstanceBMR;
	}

	public boolean isKeepSourceSetting() {
		return keepSourceSetting;
	}

	public void setKeepSourceSetting(boolean keepSourceSetting) {
		this.keepSourceSetting = keepSourceSetting;
	}

	/**
	 * The getter keeps the field's underscore and its doubled "is", so bean introspection reads it
	 * as the boolean property network_isDHCP.
	 */
	public boolean isNetwork_isDHCP() {
		return network_isDHCP;
	}

	public void setNetwork_isDHCP(boolean network_isDHCP) {
		this.network_isDHCP = network_isDHCP;
	}

	public boolean isReboot() {
		return reboot;
	}

	public void setReboot(boolean reboot) {
		this.reboot = reboot;
	}

	public boolean isRestoreToExistingOs() {
		return restoreToExistingOs;
	}

	public void setRestoreToExistingOs(boolean restoreToExistingOs) {
		this.restoreToExistingOs = restoreToExistingOs;
	}

	public boolean isRestoreToOriginal() {
		return restoreToOriginal;
	}

	public void setRestoreToOriginal(boolean restoreToOriginal) {
		this.restoreToOriginal = restoreToOriginal;
	}

	public boolean isUseMac() {
		return useMac;
	}

	public void setUseMac(boolean useMac) {
		this.useMac = useMac;
	}
}
