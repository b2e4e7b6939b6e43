// Stands in for the recovery point server's event kinds: who sent an event.
package com.ca.arcflash.listener.service.event;

public class FlashEvent {

	public static enum Source {
		D2D;
	}
}
