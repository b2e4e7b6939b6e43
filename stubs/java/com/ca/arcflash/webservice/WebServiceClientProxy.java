// Stands in for the Windows agent's web service client.
package com.ca.arcflash.webservice;

public class WebServiceClientProxy {
	private IAssuredRecoveryService assuredRecoveryService;

	public IAssuredRecoveryService getAssuredRecoveryService() {
		return assuredRecoveryService;
	}

	public void setAssuredRecoveryService(IAssuredRecoveryService assuredRecoveryService) {
		this.assuredRecoveryService = assuredRecoveryService;
	}
}
