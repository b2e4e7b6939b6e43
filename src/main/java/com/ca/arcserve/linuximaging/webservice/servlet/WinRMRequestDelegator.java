/*
 * Relays WinRM SOAP requests. The path after the servlet mapping is an encrypted string that WSJNI
 * decrypts into protocol, target host, port, URL prefix, user name and password, separated by '/'.
 * POST checks that the body is SOAP XML, rewrites the WS-Addressing To header to the decrypted
 * target, and sends the body through WinRMRequest. It then copies the remote status, headers and
 * body back with Connection: close. GET writes the raw path and two system properties.
 */
package com.ca.arcserve.linuximaging.webservice.servlet;

import com.arcserve.winrm.WinRMCredential;
import com.arcserve.winrm.WinRMRequest;
import com.ca.arcserve.linuximaging.webservice.jni.WSJNI;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WinRMRequestDelegator extends HttpServlet {

    private static final long serialVersionUID = 9198236709309704726L;
    private static final Logger logger = Logger.getLogger(WinRMRequestDelegator.class);
    
    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        try {
            logger.debug("Begin handling request");
            // Split limit 6 keeps any further '/' inside the last field, so
            // "https/host/5985/wsman/user/p/w" gives password "p/w". Fewer than six fields gets
            // 400. A request without path info fails in substring and ends as 500 from the outer
            // catch.
            String[] decrypted = WSJNI.decryptString(req.getPathInfo().substring(1)).split("/", 6);
            if (decrypted.length != 6) {
                res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                res.setHeader("Connection", "close");
                return;
            }
            String protocol = decrypted[0], target = decrypted[1], prefix = decrypted[3], username = decrypted[4], password = decrypted[5];
            // A non-numeric port throws NumberFormatException, which the outer catch answers with
            // 400.
            int port = Integer.parseInt(decrypted[2]);
            
            // A declared length of zero is refused with 415; -1, meaning the length is unknown,
            // passes this check.
            if (req.getContentLength() == 0) {
                res.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
                res.setHeader("Connection", "close");
                return;
            }
            String reqContentType = req.getContentType();
            if (reqContentType == null || !reqContentType.startsWith("application/soap+xml")) {
                logger.debug("Recieved invalid request content " + reqContentType);
                res.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
                res.setHeader("Connection", "close");
                return;
            }
            
            logger.debug("Reading request content");
            String request = "";
            String line = null;
            // Lines are joined with no separator, so line breaks in the incoming body are dropped
            // before forwarding.
            while ((line = req.getReader().readLine()) != null) {
                request += line;
            }
            
            if (request.indexOf("<wsa:To s:mustUnderstand=\"true\"") >= 0) {
                logger.debug("Correcting the 'To' field");
                request = request.replaceAll("<wsa:To.*/wsa:To>", String.format("<wsa:To s:mustUnderstand=\"true\">%s://%s:%d</wsa:To>",
                        protocol, target, port));
            }
            
            try {
                WinRMRequest.Response winrmRes = WinRMRequest.request(
                        WinRMCredential.get(null, username, password),
                        new URL(String.format("%s://%s:%d/%s", protocol, target, port, prefix)),
                        request);
                // Remote headers whose names start with "content", in any case, are skipped
                // because type and length are set below for the re-encoded body. For other headers
                // the first value replaces and later values are added; a null key passes this
                // check.
                for (Map.Entry<String, List<String>> e : winrmRes.getReponseHeaders().entrySet()) {
                    String[] hValues = e.getValue().toArray(new String[e.getValue().size()]); 
                    if (e.getKey() != null && e.getKey().toUpperCase().startsWith("Content".toUpperCase())) {
                        continue; 
                    }
                    if (hValues.length >= 1){
                        res.setHeader(e.getKey(), hValues[0]);
                    }
                    for (int i = 1; i < hValues.length; ++i) {
                        res.addHeader(e.getKey(), hValues[i]);
                    }
                }
                                
                // getBytes uses the platform default charset, and Content-Length is computed from
                // these same bytes so it matches what is written.
                byte[] bytesToWrite = winrmRes.getResponseContent().getBytes();
                res.setHeader("Content-Type", "application/soap+xml");
                res.setHeader("Content-Length", "" + bytesToWrite.length);
                res.setHeader("Connection", "close");
                res.setStatus(winrmRes.getStatusCode());
                res.getOutputStream().write(bytesToWrite);
                res.getOutputStream().flush();
            } catch (IllegalArgumentException e) {
                logger.info("Invalid request argument", e);
                res.setHeader("Connection", "close");
                res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                res.getOutputStream().flush();
            } catch (WinRMRequest.WinRMRequestException e) {
                logger.info("Recieved invalid response", e);
                res.setHeader("Connection", "close");
                res.setStatus(e.getStatusCode());
                res.getOutputStream().flush();
            }

        } catch (NumberFormatException e) {
            logger.info("Invalid request argument", e);
            res.setHeader("Connection", "close");
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception e) {
            logger.error("Failed to handle request", e);
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Echoes the path info, the same path without its first character, and the d2dserverport and
     * d2dserverprotocol system properties; any exception gives 500.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) {
        try {
            res.getWriter().println(req.getPathInfo());
            res.getWriter().println(req.getPathInfo().substring(1));
            res.getWriter().println(System.getProperty("com.arcserve.hyperv.d2dserverport"));
            res.getWriter().println(System.getProperty("com.arcserve.hyperv.d2dserverprotocol"));
        } catch (Exception e) {
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
