/*
 * Writes each message as one line on standard output, tagged with the simple class name and the
 * level. For example, getLogger(IndexJob.class).error("x") prints "Class:IndexJob Type:error,
 * Message:x". No level is filtered out.
 */
package com.ca.arcserve.linuximaging.search.fackclass;

public class Logger {
	String className;

	public static Logger getLogger(
			@SuppressWarnings("rawtypes") Class className) {
		return new Logger(className.getSimpleName());

	}

	private Logger(String className) {
		this.className = className;
	}

	public void debug(String message) {
		System.out
				.println(String.format("Class:%s Type:%s, Message:%s",
						className, "debug", message));
	}

	public void info(String message) {
		System.out
				.println(String.format("Class:%s Type:%s, Message:%s",
						className, "info", message));
	}

	public void error(String message) {
		System.out
				.println(String.format("Class:%s Type:%s, Message:%s",
						className, "error", message));
	}
}
