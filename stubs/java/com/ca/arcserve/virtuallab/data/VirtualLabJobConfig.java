// Stands in for the virtual lab library's data: a lab gateway's settings.
package com.ca.arcserve.virtuallab.data;

public class VirtualLabJobConfig {
	private String hypervisor;
	private String hypervisorPassword;
	private int hypervisorPort;
	private String hypervisorProtocol;
	private String hypervisorType;
	private String hypervisorUsername;
	private String liveCD_IP;
	private String name;
	private String subHypervisor;
	private boolean createPrivateNetwork;
	private String hypervisorPasswordEncrypt;
	private String linuxBackupServerIp;
	private JobProxyInfo linuxJobProxyInfo;
	private boolean liveCD_DHCP;
	private String liveCD_Gateway;
	private String liveCD_Netmask;
	private String liveCD_Network;
	private String liveCD_ResourcePool;
	private String liveCD_Storage;
	private String subHypervisorDcName;

	public String getHypervisor() {
		return hypervisor;
	}

	public void setHypervisor(String hypervisor) {
		this.hypervisor = hypervisor;
	}

	public String getHypervisorPassword() {
		return hypervisorPassword;
	}

	public void setHypervisorPassword(String hypervisorPassword) {
		this.hypervisorPassword = hypervisorPassword;
	}

	public int getHypervisorPort() {
		return hypervisorPort;
	}

	public void setHypervisorPort(int hypervisorPort) {
		this.hypervisorPort = hypervisorPort;
	}

	public String getHypervisorProtocol() {
		return hypervisorProtocol;
	}

	public void setHypervisorProtocol(String hypervisorProtocol) {
		this.hypervisorProtocol = hypervisorProtocol;
	}

	public String getHypervisorType() {
		return hypervisorType;
	}

	public void setHypervisorType(String hypervisorType) {
		this.hypervisorType = hypervisorType;
	}

	public String getHypervisorUsername() {
		return hypervisorUsername;
	}

	public void setHypervisorUsername(String hypervisorUsername) {
		this.hypervisorUsername = hypervisorUsername;
	}

	public String getLiveCD_IP() {
		return liveCD_IP;
	}

	public void setLiveCD_IP(String liveCD_IP) {
		this.liveCD_IP = liveCD_IP;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubHypervisor() {
		return subHypervisor;
	}

	public void setSubHypervisor(String subHypervisor) {
		this.subHypervisor = subHypervisor;
	}

	public void setCreatePrivateNetwork(boolean createPrivateNetwork) {
		this.createPrivateNetwork = createPrivateNetwork;
	}

	public String getHypervisorPasswordEncrypt() {
		return hypervisorPasswordEncrypt;
	}

	public void setHypervisorPasswordEncrypt(String hypervisorPasswordEncrypt) {
		this.hypervisorPasswordEncrypt = hypervisorPasswordEncrypt;
	}

	public void setLinuxBackupServerIp(String linuxBackupServerIp) {
		this.linuxBackupServerIp = linuxBackupServerIp;
	}

	public void setLinuxJobProxyInfo(JobProxyInfo linuxJobProxyInfo) {
		this.linuxJobProxyInfo = linuxJobProxyInfo;
	}

	public void setLiveCD_DHCP(boolean liveCD_DHCP) {
		this.liveCD_DHCP = liveCD_DHCP;
	}

	public void setLiveCD_Gateway(String liveCD_Gateway) {
		this.liveCD_Gateway = liveCD_Gateway;
	}

	public void setLiveCD_Netmask(String liveCD_Netmask) {
		this.liveCD_Netmask = liveCD_Netmask;
	}

	public void setLiveCD_Network(String liveCD_Network) {
		this.liveCD_Network = liveCD_Network;
	}

	public void setLiveCD_ResourcePool(String liveCD_ResourcePool) {
		this.liveCD_ResourcePool = liveCD_ResourcePool;
	}

	public void setLiveCD_Storage(String liveCD_Storage) {
		this.liveCD_Storage = liveCD_Storage;
	}

	public void setSubHypervisorDcName(String subHypervisorDcName) {
		this.subHypervisorDcName = subHypervisorDcName;
	}
}
