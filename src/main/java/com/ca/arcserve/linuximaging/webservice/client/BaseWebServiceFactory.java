package com.ca.arcserve.linuximaging.webservice.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.ILinuximagingService;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

/**
 * Makes JAX-WS clients of the SOAP service (LinuximagingServiceImpl) of another backup server,
 * from the WSDL it publishes at the URL ServiceUtils.getWSDL builds. A port built from a WSDL that
 * lacks one of our operations fails with "no corresponding wsdl operation" (an older server).
 */
public class BaseWebServiceFactory {

	/** Namespace, service and port names JAX-WS derives for LinuximagingServiceImpl. */
	public static final String NAMESPACE = "http://webservice.linuximaging.arcserve.ca.com/";
	public static final QName SERVICE_NAME = new QName(NAMESPACE, "LinuximagingServiceImplService");

	/** The JAX-WS RI properties for the connect and request time-outs in milliseconds. */
	private static final String CONNECT_TIMEOUT = "com.sun.xml.ws.connect.timeout";
	private static final String REQUEST_TIMEOUT = "com.sun.xml.ws.request.timeout";

	public BaseWebServiceClientProxy getLinuxImagingWebService(String protocol, String host, int port)
			throws MalformedURLException {
		return getLinuxImagingWebService(protocol, host, port, CommonUtil.TIME_OUT_VALUE);
	}

	/**
	 * A client of the server at protocol://host:port whose connections and calls time out after
	 * timeout milliseconds. A failure to reach the server is a WebServiceException whose cause is
	 * the network error (e.g. a SocketTimeoutException).
	 */
	public BaseWebServiceClientProxy getLinuxImagingWebService(String protocol, String host, int port, int timeout)
			throws MalformedURLException {
		String wsdl = ServiceUtils.getWSDL(protocol, host, port);
		URL wsdlURL = new URL(wsdl);
		checkReachable(wsdlURL, timeout);
		ILinuximagingService service = Service.create(wsdlURL, SERVICE_NAME).getPort(ILinuximagingService.class);
		keepSession(service, wsdl.substring(0, wsdl.indexOf('?')), timeout);
		return new BaseWebServiceClientProxy(service);
	}

	/**
	 * Reads the WSDL with the time-out, so an unreachable server fails within it before JAX-WS
	 * fetches the WSDL without one.
	 */
	public static void checkReachable(URL wsdlURL, int timeout) {
		try {
			URLConnection connection = wsdlURL.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				while (in.read(buffer) != -1) {
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new WebServiceException("Cannot reach " + wsdlURL + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Points the port at the endpoint, keeps the HTTP session cookie between its calls and sets
	 * its time-outs.
	 */
	public static void keepSession(Object port, String endpoint, int timeout) {
		Map<String, Object> context = ((BindingProvider) port).getRequestContext();
		context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
		context.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
		context.put(CONNECT_TIMEOUT, timeout);
		context.put(REQUEST_TIMEOUT, timeout);
	}
}
