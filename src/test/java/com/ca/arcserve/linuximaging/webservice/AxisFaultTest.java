/*
 * Checks that a failure reaches a remote SOAP client with its error code as fault code and its
 * filled-in message as fault string. Each fault is passed through the JAX-WS runtime's own write
 * and read of a SOAP 1.1 message. Two sources are covered: a ServiceException converted by
 * LinuximagingServiceImpl, and a fault built from a code alone by AxisFault.fromAxisFault.
 */
package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.Test;

import com.ca.arcserve.linuximaging.webservice.service.ServiceException;
import com.sun.xml.ws.api.SOAPVersion;
import com.sun.xml.ws.api.message.Messages;
import com.sun.xml.ws.fault.SOAPFaultBuilder;
import com.sun.xml.ws.model.CheckedExceptionImpl;

public class AxisFaultTest {

	/** The fault as the JAX-WS runtime writes it on the server and reads it back in a client. */
	private static SOAPFaultException overTheWire(SOAPFaultException fault) throws Exception {
		// Writes the fault as a SOAP 1.1 message with no checked-exception model. Then parses the
		// bytes as a client would and rebuilds the exception from the received fault.
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		SOAPFaultBuilder.createSOAPFaultMessage(SOAPVersion.SOAP_11, (CheckedExceptionImpl) null, fault)
				.readAsSOAPMessage().writeTo(wire);
		SOAPMessage received = MessageFactory.newInstance().createMessage(null,
				new ByteArrayInputStream(wire.toByteArray()));
		return (SOAPFaultException) SOAPFaultBuilder.create(Messages.create(received)).createException(null);
	}

	@Test
	public void serviceExceptionCodeAndMessageReachTheRemoteCaller() throws Exception {
		// The argument 2 fills the count in the message, as the expected text shows.
		ServiceException error = new ServiceException(FlashServiceErrorCode.Login_WrongCredential_Failure_Time, 2);

		SOAPFaultException remote = overTheWire(new LinuximagingServiceImpl().convertServiceException2AxisFault(error));

		assertEquals(FlashServiceErrorCode.Login_WrongCredential_Failure_Time, remote.getFault().getFaultCode());
		assertEquals("The user name or password is wrong. The account will be locked after 2 more failed logins.",
				remote.getFault().getFaultString());
	}

	@Test
	public void codeOnlyFaultCarriesTheMessageTheCodeNames() throws Exception {
		// No arguments, so the fault string is the code's message alone.
		SOAPFaultException remote = overTheWire(AxisFault.fromAxisFault(FlashServiceErrorCode.Common_ErrorOccursInService));

		assertEquals(FlashServiceErrorCode.Common_ErrorOccursInService, remote.getFault().getFaultCode());
		assertEquals("An error occurred in the backup server service.", remote.getFault().getFaultString());
	}
}
