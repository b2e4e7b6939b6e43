/*
 * Holds the code produced by initFileUnit and returns it unchanged from getReturn.
 */
package com.ca.arcserve.linuximaging.search.fackclass;

public class StartMountingFilesResponse {
	String hashCode;
	public StartMountingFilesResponse(String hashCode){
		this.hashCode=hashCode;
	}
	public String getReturn(){
		return this.hashCode;
	}
}
