// Stands in for the recovery point server's job event: a node's job monitors sent to that server.
package com.ca.arcflash.listener.service.event;

import java.util.List;

public class JobEvent {
	private FlashEvent.Source source;
	private String serverUuid;
	private List<JobEventArg> args;

	public JobEvent(FlashEvent.Source source, String serverUuid, List<JobEventArg> args) {
		this.source = source;
		this.serverUuid = serverUuid;
		this.args = args;
	}

	public String getServerUuid() {
		return serverUuid;
	}
}
