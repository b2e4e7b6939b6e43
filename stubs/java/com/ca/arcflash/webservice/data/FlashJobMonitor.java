// Stands in for the agent's job monitor, the base of the monitors sent to the recovery point server.
package com.ca.arcflash.webservice.data;

public class FlashJobMonitor {
}
