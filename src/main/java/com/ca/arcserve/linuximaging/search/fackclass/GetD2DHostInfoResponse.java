/*
 * Holds the host list given to its constructor and returns that same list, not a copy, from
 * getReturn.
 */
package com.ca.arcserve.linuximaging.search.fackclass;

import com.ca.arcserve.linuximaging.search.D2DHostInfo;

import java.util.List;

public class GetD2DHostInfoResponse {
	List<D2DHostInfo> hostInfos;
	public GetD2DHostInfoResponse (List<D2DHostInfo> hostInfos)
	{
		this.hostInfos=hostInfos;
	}
	
	public List<D2DHostInfo> getReturn(){
		return this.hostInfos;
	}
}
