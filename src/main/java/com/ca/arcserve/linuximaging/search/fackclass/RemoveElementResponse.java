/*
 * Carries no data; it only marks that removeElementAsync returned.
 */
package com.ca.arcserve.linuximaging.search.fackclass;

public class RemoveElementResponse {

	public RemoveElementResponse() {
	}
}
