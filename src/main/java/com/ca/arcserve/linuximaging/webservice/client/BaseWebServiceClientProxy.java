package com.ca.arcserve.linuximaging.webservice.client;

/**
 * A client of another backup server's SOAP service, made by BaseWebServiceFactory. The service is
 * an ILinuximagingService port that keeps its HTTP session between calls.
 */
public class BaseWebServiceClientProxy {
	private final Object service;

	public BaseWebServiceClientProxy(Object service) {
		this.service = service;
	}

	public Object getService() {
		return service;
	}
}
