/*
 * Tests WebServiceMessages.getResource against its message texts: arguments fill the placeholders
 * in the order they are passed, numbers included, and a lookup that cannot be filled falls back
 * instead of failing.
 */
package com.ca.arcserve.linuximaging.webservice.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebServiceMessagesTest {

	@Test
	public void argumentsFillThePlaceholdersInTheirOrder() {
		assertEquals("The node web01 is already protected by the job nightly.",
				WebServiceMessages.getResource("Common_Error_ProtectedTarget", "web01", "nightly"));
		// The integer argument is expected as 1445, with no grouping separator.
		assertEquals("The port 1445 is already in use.",
				WebServiceMessages.getResource("Backup_Location_Management_PORT_IN_USE", 1445));
	}

	@Test
	public void missingArgumentIsEmptyAndUnknownKeyIsItself() {
		// No argument is passed, so the placeholder becomes empty text and leaves the space before
		// the period.
		assertEquals("Cannot connect to the backup server .",
				WebServiceMessages.getResource("D2D_Server_Management_Cannot_Connect"));
		assertEquals("noSuchKey", WebServiceMessages.getResource("noSuchKey"));
	}
}
