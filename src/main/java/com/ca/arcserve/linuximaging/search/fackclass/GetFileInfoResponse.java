/*
 * Wraps one FileUnit and returns the same instance from getReturn.
 */
package com.ca.arcserve.linuximaging.search.fackclass;

import com.ca.arcserve.linuximaging.search.FileUnit;

public class GetFileInfoResponse {
	FileUnit unit;
	public GetFileInfoResponse(FileUnit unit){
		this.unit=unit;
		
	}
	
	public FileUnit getReturn(){
		return unit;
	}
}
