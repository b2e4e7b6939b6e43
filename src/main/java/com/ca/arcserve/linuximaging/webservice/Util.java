package com.ca.arcserve.linuximaging.webservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

import com.ca.arcserve.linuximaging.util.CommonUtil;

/**
 * Small helpers of the services: the digest kept for the container's credentials, and job files.
 */
public class Util {

	/**
	 * The SHA-1 digest of the text in lower-case hex, the form the container's user table keeps.
	 */
	public static String encryptSha1(String text) {
		return DigestUtils.sha1Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the content to the file, replacing what it held.
	 */
	public static void saveFile(String path, String content) throws IOException {
		CommonUtil.saveStringToFile(content, path);
	}
}
