/*
 * Numeric error code for a failed node deletion in the web service.
 */
package com.ca.arcserve.linuximaging.webservice.util;

public class WebServiceErrorCode {
    
    public static final int DELETE_NODE_FAILED = 15000;
}
