/*
 * Every instance returns the same fixed local download address from getReturn.
 */
package com.ca.arcserve.linuximaging.search.fackclass;

public class RestoreFilesResponse {
	String downloadPath;
	
	public RestoreFilesResponse(){
		this.downloadPath="http://localhost:8015/index.html";
	}
	public String getReturn()
	{
		return this.downloadPath;
	}
}
