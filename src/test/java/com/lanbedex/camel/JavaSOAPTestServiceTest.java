/*
 * Runs JavaSOAPTestService against the local SOAP server from StubConfig, which returns the
 * request element as a Result with the Credentials Username appended as a user element. The tests
 * check that the connectAuthDetails user name is sent and that a non-ASCII character survives the
 * round trip. They also check that a fault reply becomes a RuntimeException and that, without
 * connectAuthDetails, the header falls back to sorConfig's username with an empty password.
 */
package com.lanbedex.camel;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.sf.json.JSONObject;

public class JavaSOAPTestServiceTest {

	@Test
	public void sendAndReceiveReturnsTheResultWithTheUserNameOfConnectAuthDetails() {
		String reply = new JavaSOAPTestService().sendAndReceive("readVisits", StubConfig.config("DMSW", StubConfig.AUTH), StubConfig.PAYLOAD);

		assertTrue(reply, reply.contains("<v:ReadVisitsResult xmlns:v=\"urn:v\"><v:caseID>1001</v:caseID><user>socialworker</user></v:ReadVisitsResult>"));
	}

	@Test
	public void charactersBeyondAsciiTravelAsUtf8() {
		// The root <a> has no Key suffix, so the server names the result aResult, copies the text
		// Zoë and then appends the user element.
		String reply = new JavaSOAPTestService().sendAndReceive("readVisits", StubConfig.config("DMSW", StubConfig.AUTH), "<a>Zo\u00eb</a>");

		assertTrue(reply, reply.contains("<aResult>Zo\u00eb<user>"));
	}

	@Test
	public void aFaultReplyEndsInAnException() {
		assertThrows(RuntimeException.class,
				() -> new JavaSOAPTestService().sendAndReceive("readVisits", StubConfig.config("DMSW", StubConfig.AUTH), "<v:Open xmlns:v=\"urn:v\">"));
	}

	@Test
	public void withoutConnectAuthDetailsTheHeaderCarriesSorConfigUsernameAndNoPassword() {
		String header = new JavaSOAPTestService().getSOAPHeaderPayload(JSONObject.fromObject(StubConfig.config("DMSW", null)));

		assertTrue(header, header.contains("<Username>plainuser</Username><Password></Password>"));
	}

}
