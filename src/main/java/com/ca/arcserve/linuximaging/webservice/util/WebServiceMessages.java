package com.ca.arcserve.linuximaging.webservice.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import com.ca.arcserve.linuximaging.util.CommonUtil;

/**
 * The server's messages (activity log, job names, error texts), read from WebServiceMessages.properties
 * in this package for the server locale. Error codes of FlashServiceErrorCode are keys too.
 */
public class WebServiceMessages {

	private static final Logger logger = Logger.getLogger(WebServiceMessages.class);
	private static final String BUNDLE_NAME = WebServiceMessages.class.getName();
	private static final Locale LOCALE = CommonUtil.getLocaleFromString(CommonUtil.getLocaleStr());

	/**
	 * Returns the message of the key with {0}, {1}... replaced by the arguments; a placeholder with
	 * no argument becomes empty. An unknown key is returned as it is.
	 */
	public static String getResource(String key, Object... arguments) {
		String pattern;
		try {
			pattern = ResourceBundle.getBundle(BUNDLE_NAME, LOCALE).getString(key);
		} catch (MissingResourceException | NullPointerException e) {
			logger.warn("No message for key " + key);
			return key;
		}
		MessageFormat format = new MessageFormat(pattern, LOCALE);
		int count = Math.max(arguments.length, format.getFormatsByArgumentIndex().length);
		Object[] texts = new Object[count];
		for (int i = 0; i < count; i++) {
			texts[i] = i < arguments.length ? String.valueOf(arguments[i]) : "";
		}
		return format.format(texts);
	}
}
