/*
 * Checked exception for job-tracking failures that carries an optional error code; the
 * constructors are protected, so only this package and subclasses create it.
 */
package com.ca.arcserve.linuximaging.webservice.job;

public class JobMaintainaceException extends Exception {
	private static final long serialVersionUID = -5873121992101762725L;

	public enum JobMaintainaceError{
		INVALID_JOB_UUID
	}

	/**
	 * Stays null unless the four-argument constructor or setError supplies it.
	 */
	private JobMaintainaceError error;
	
	protected JobMaintainaceException(){
		super();
	}
	
	protected JobMaintainaceException(String message){
		super(message);
	}
	
	protected JobMaintainaceException(String message, Throwable cause){
		super(message, cause);
	}
	
	protected JobMaintainaceException(String message, Throwable cause, JobMaintainaceError error){
		super(message, cause);
		this.error = error;
	}
	
	public JobMaintainaceError getError() {
		return error;
	}

	public void setError(JobMaintainaceError error) {
		this.error = error;
	}
}
