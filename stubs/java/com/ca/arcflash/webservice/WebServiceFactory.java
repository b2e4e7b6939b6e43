// Stands in for the Windows agent's web service client factory. No agent is contacted: every
// client gets the one in-process stand-in agent, AssuredRecoveryServiceImpl.
package com.ca.arcflash.webservice;

public class WebServiceFactory {
	private static final IAssuredRecoveryService service = new AssuredRecoveryServiceImpl();

	public static WebServiceClientProxy getAssuredRecoveryService(String protocol, String host, int port, String serviceKey) {
		WebServiceClientProxy proxy = new WebServiceClientProxy();
		proxy.setAssuredRecoveryService(service);
		return proxy;
	}
}
