/*
 * Declares an empty class; instances carry no fields and no behaviour.
 */
package com.ca.arcserve.linuximaging.webservice.jni.model;

public class ArchiveSession {

}
