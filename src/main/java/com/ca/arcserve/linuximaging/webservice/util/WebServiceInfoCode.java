/*
 * Numeric info code for a successful node deletion in the web service.
 */
package com.ca.arcserve.linuximaging.webservice.util;

public class WebServiceInfoCode {
    public static final int DELETE_NODE_SUCCESS = 10000;
}
