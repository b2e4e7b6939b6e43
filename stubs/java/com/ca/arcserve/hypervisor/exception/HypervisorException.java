// Stands in for the VM host library's error: a code the callers tell apart, and the host's message.
package com.ca.arcserve.hypervisor.exception;

public class HypervisorException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final String hypervisorErrorMessage;

	public HypervisorException(String errorCode, String hypervisorErrorMessage) {
		super(hypervisorErrorMessage);
		this.errorCode = errorCode;
		this.hypervisorErrorMessage = hypervisorErrorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getHypervisorErrorMessage() {
		return hypervisorErrorMessage;
	}
}
