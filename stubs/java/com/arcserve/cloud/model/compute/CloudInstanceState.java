// Stands in for the cloud library's data: the state of a cloud instance.
package com.arcserve.cloud.model.compute;

public enum CloudInstanceState {
	Stopped;
}
