package com.ca.arcserve.linuximaging.webservice.jni.model;

/**
 * The progress of a remote deployment, handed to IRemoteDeployCallback.update.
 */
public class JDeployStatus {
}
