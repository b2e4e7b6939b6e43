// Stands in for the WinRM client library that relays SOAP requests to a Hyper-V host. No such host
// can be had here: every request is answered as by a host that cannot be reached (502), without
// any network access.
package com.arcserve.winrm;

import java.net.URL;
import java.util.List;
import java.util.Map;

public class WinRMRequest {

	private static final int BAD_GATEWAY = 502;

	public static WinRMRequest.Response request(WinRMCredential credential, URL url, String body) throws WinRMRequest.WinRMRequestException {
		throw new WinRMRequestException(BAD_GATEWAY, "Cannot reach " + url.getHost());
	}

	public static class Response {
		private Map<String, List<String>> reponseHeaders;
		private String responseContent;
		private int statusCode;

		public Map<String, List<String>> getReponseHeaders() {
			return reponseHeaders;
		}

		public String getResponseContent() {
			return responseContent;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}

	public static class WinRMRequestException extends Exception {
		private static final long serialVersionUID = 1L;

		private final int statusCode;

		public WinRMRequestException(int statusCode, String message) {
			super(message);
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}
}
