package com.ca.arcserve.linuximaging.webservice;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

/**
 * Builds the SOAP fault an operation throws to its client. The error code of FlashServiceErrorCode is
 * the fault code, unqualified, so a remote caller reads it back unchanged from
 * getFault().getFaultCode(); the message is the fault string.
 */
public class AxisFault {

	/**
	 * The fault of an error code, with the message the code names.
	 */
	public static SOAPFaultException fromAxisFault(String errorCode) {
		return fromAxisFault(WebServiceMessages.getResource(errorCode), errorCode);
	}

	public static SOAPFaultException fromAxisFault(String message, String errorCode) {
		try {
			SOAPFactory factory = SOAPFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
			QName faultCode = (errorCode == null || errorCode.isEmpty())
					? new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server") : new QName(errorCode);
			SOAPFault fault = factory.createFault(message == null ? String.valueOf(errorCode) : message, faultCode);
			return new SOAPFaultException(fault);
		} catch (SOAPException e) {
			throw new WebServiceException(message, e);
		}
	}
}
