// Stands in for the licensing library's error.
package com.ca.lic98.jni;

public class lic98jException extends Exception {
	private static final long serialVersionUID = 1L;
}
