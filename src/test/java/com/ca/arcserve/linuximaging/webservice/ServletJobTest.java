/*
 * Calls two servlets of the running server as other machines would, one with a query string and
 * one with a posted SOAP body, and checks the value or HTTP status each returns.
 */
package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;

import com.ca.arcserve.linuximaging.webservice.jni.WSJNI;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What other machines send to the servlets: the address a restored machine reports (ReceiveIP) and
 * the WinRM requests relayed to a Hyper-V host (WinRMRequestDelegator).
 */
public class ServletJobTest {
	private static ILinuximagingService service;

	@BeforeClass
	public static void startServer() throws Exception {
		service = TestServer.signedIn();
	}

	/**
	 * Posts a fixed SOAP envelope to WinRMRequestDelegator, with the target as the last path
	 * segment, and returns the HTTP status without reading the body.
	 */
	private static int relay(String target, String contentType) throws Exception {
		HttpURLConnection post = (HttpURLConnection) TestServer.url("WinRMRequestDelegator/" + target).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", contentType);
		try (OutputStream body = post.getOutputStream()) {
			body.write("<s:Envelope><wsa:To s:mustUnderstand=\"true\">http://127.0.0.1:8014</wsa:To></s:Envelope>"
					.getBytes(StandardCharsets.UTF_8));
		}
		return post.getResponseCode();
	}

	@Test
	public void reportedAddressIsTheOneMigrationWaitsFor() throws Exception {
		String uuid = UUID.randomUUID().toString();
		// The address ReceiveIP stores under the uuid is what getIPForMigration returns for it.
		assertEquals("0", TestServer.servlet("ReceiveIP?uuid=" + uuid + "&ip=192.0.2.7&jobid=3"));
		assertEquals("192.0.2.7", service.getIPForMigration(uuid));
	}

	@Test
	public void winRMRequestGoesToTheHostItsPathNames() throws Exception {
		// The target is an encrypted slash-separated string. A full one with a SOAP content type
		// gives 502 for an unreachable .invalid host, text/xml gives 415, and one without path,
		// user and password gives 400.
		String target = WSJNI.encryptString("http/hyperv.invalid/5985/wsman/Administrator/pass/word");
		// the stand-in answers as a host that cannot be reached
		assertEquals(502, relay(target, "application/soap+xml;charset=UTF-8"));
		assertEquals(415, relay(target, "text/xml"));
		assertEquals(400, relay(WSJNI.encryptString("http/hyperv.invalid/5985"), "application/soap+xml"));
	}
}
