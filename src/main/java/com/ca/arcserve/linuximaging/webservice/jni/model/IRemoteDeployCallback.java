/*
 * Single-method callback interface; implementers receive a JDeployStatus through update.
 */
package com.ca.arcserve.linuximaging.webservice.jni.model;

public interface IRemoteDeployCallback {
    
    void update(JDeployStatus status);

}
