package com.ca.arcserve.linuximaging.webservice.edge;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceFactory;

/**
 * Makes the JAX-WS client of the management console's service for this server from the WSDL it
 * publishes at the URL ServiceUtils and SynchronizeService build (".../EdgeService4LinuxD2DImpl?wsdl").
 * The service name is read from that WSDL; the port is the one of the interface's port type. The
 * client keeps the HTTP session between calls.
 */
public class EdgeWebServiceFactory {

	private static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";

	public static <T> T getEdgeService(String wsdl, Class<T> serviceInterface) throws MalformedURLException {
		URL wsdlURL = new URL(wsdl);
		T port = Service.create(wsdlURL, readServiceName(wsdlURL, CommonUtil.TIME_OUT_VALUE)).getPort(serviceInterface);
		String endpoint = wsdlURL.getQuery() == null ? wsdl : wsdl.substring(0, wsdl.indexOf('?'));
		BaseWebServiceFactory.keepSession(port, endpoint, CommonUtil.TIME_OUT_VALUE);
		return port;
	}

	/**
	 * The name of the service the WSDL describes, read within the time-out; a failure is a
	 * WebServiceException whose cause is the network or parse error.
	 */
	private static QName readServiceName(URL wsdlURL, int timeout) {
		try {
			URLConnection connection = wsdlURL.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setNamespaceAware(true);
			Document document;
			InputStream in = connection.getInputStream();
			try {
				document = factory.newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
			Element service = (Element) document.getElementsByTagNameNS(WSDL_NAMESPACE, "service").item(0);
			if (service == null) {
				throw new WebServiceException("No service in " + wsdlURL);
			}
			return new QName(document.getDocumentElement().getAttribute("targetNamespace"), service.getAttribute("name"));
		} catch (WebServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new WebServiceException("Cannot read " + wsdlURL + ": " + e.getMessage(), e);
		}
	}
}
