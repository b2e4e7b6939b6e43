/*
 * For every constant, parse accepts both its numeric value and its lowercase name; 0 and an
 * unknown name give null.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VirtualizationServerTypeTest {

	@Test
	public void parsesValuesAndNames() {
		for (VirtualizationServerType type : VirtualizationServerType.values()) {
			assertEquals(type, VirtualizationServerType.parse(type.getValue().intValue()));
			assertEquals(type, VirtualizationServerType.parse(type.name().toLowerCase()));
		}
		// source machine sub types of recovery points: 2 VMware, 5 Hyper-V
		assertEquals(VirtualizationServerType.ESX, VirtualizationServerType.parse(2));
		assertEquals(VirtualizationServerType.HYPERV, VirtualizationServerType.parse(5));
		assertNull(VirtualizationServerType.parse(0));
		assertNull(VirtualizationServerType.parse("vbox"));
	}
}
