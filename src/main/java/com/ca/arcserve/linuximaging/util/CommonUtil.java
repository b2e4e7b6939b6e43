package com.ca.arcserve.linuximaging.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Helpers of the server: job scripts to and from XML (the form kept in the database and in export
 * files), the server locale, files as text and machine names of the backup storage.
 */
public class CommonUtil {
	/** Time-out in milliseconds of a call to another backup server; callers take parts of it. */
	public static final int TIME_OUT_VALUE = 60000;

	private static final String DEFAULT_LOCALE = "en_US";
	private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

	/**
	 * The XML of a job script or other data object. A class without a root element is written under
	 * an element named after the class.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String marshal(Object object) throws JAXBException {
		Class type = object.getClass();
		Marshaller marshaller = getContext(type).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		StringWriter writer = new StringWriter();
		if (type.isAnnotationPresent(XmlRootElement.class)) {
			marshaller.marshal(object, writer);
		} else {
			String name = type.getSimpleName();
			QName root = new QName(Character.toLowerCase(name.charAt(0)) + name.substring(1));
			marshaller.marshal(new JAXBElement(root, type, object), writer);
		}
		return writer.toString();
	}

	/**
	 * Reads the XML written by marshal back into an object of the given class, whatever its root
	 * element is named.
	 */
	public static <T> T unmarshal(String xml, Class<T> type) throws JAXBException {
		return getContext(type).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), type)
				.getValue();
	}

	private static JAXBContext getContext(Class<?> type) throws JAXBException {
		JAXBContext context = contexts.get(type);
		if (context == null) {
			context = JAXBContext.newInstance(type);
			contexts.put(type, context);
		}
		return context;
	}

	/**
	 * The server locale in the form language_COUNTRY (e.g. en_US): from D2D_LANG, else LANG, else the
	 * JVM default; en_US when none names a language.
	 */
	public static String getLocaleStr() {
		String value = System.getenv("D2D_LANG");
		if (value == null || value.trim().isEmpty()) {
			value = System.getenv("LANG");
		}
		if (value == null || value.trim().isEmpty()) {
			value = Locale.getDefault().toString();
		}
		value = value.trim();
		int end = value.length();
		for (char mark : new char[] { '.', '@' }) {
			int i = value.indexOf(mark);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		value = value.substring(0, end).replace('-', '_');
		if (value.isEmpty() || "C".equals(value) || "POSIX".equals(value)) {
			return DEFAULT_LOCALE;
		}
		return value;
	}

	/**
	 * The Locale of a language_COUNTRY string; en_US for null or empty.
	 */
	public static Locale getLocaleFromString(String localeStr) {
		if (localeStr == null || localeStr.trim().isEmpty()) {
			localeStr = DEFAULT_LOCALE;
		}
		String[] parts = localeStr.trim().split("_", 3);
		if (parts.length == 1) {
			return new Locale(parts[0]);
		}
		return new Locale(parts[0], parts[1]);
	}

	/**
	 * The help pages of the server for its locale; callers append the topic.
	 */
	public static String getHelpLink() {
		return "help/" + getLocaleStr() + "/";
	}

	/**
	 * The machine name of a backup storage folder: the last part of a path, without the
	 * "[node UUID]" the folder name ends with.
	 */
	public static String findMachineName(String folderName) {
		if (folderName == null) {
			return null;
		}
		String name = folderName;
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (slash >= 0 && slash < name.length() - 1) {
			name = name.substring(slash + 1);
		}
		return findMachineNameWithoutUUID(name);
	}

	/**
	 * The node name without the "[node UUID]" that a machine name of the backup storage ends with
	 * ("host[uuid]" gives "host"); other names are returned unchanged.
	 */
	public static String findMachineNameWithoutUUID(String machineName) {
		if (machineName == null || !machineName.endsWith("]")) {
			return machineName;
		}
		int open = machineName.lastIndexOf('[');
		return open > 0 ? machineName.substring(0, open) : machineName;
	}

	public static String readFileAsString(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	public static void saveStringToFile(String content, String path) throws IOException {
		Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
	}
}
