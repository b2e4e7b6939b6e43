// Stands in for the client factory of the recovery point server's web service. No server is
// contacted: every client gets the one in-process stand-in server, RPSService4D2DImpl.
package com.ca.arcflash.rps.webservice;

import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.rps.webservice.endpoint.RPSService4D2DImpl;

public class RPSWebServiceFactory {
	private static final IRPSService4D2D service = new RPSService4D2DImpl();

	public static IRPSService4D2D getRPSService4D2D(String wsdlUrl, Class<IRPSService4D2D> type) {
		return service;
	}
}
