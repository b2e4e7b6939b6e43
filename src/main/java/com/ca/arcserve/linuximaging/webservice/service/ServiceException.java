package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

/**
 * A failure of a service operation: an error code of FlashServiceErrorCode and the message that
 * code names, filled with the arguments. LinuximagingServiceImpl turns it into a SOAP fault.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public ServiceException(String errorCode, Object... arguments) {
		super(WebServiceMessages.getResource(errorCode, arguments));
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
