/*
 * Checks CuramSOAPService's security header. The user name from connectAuthDetails must reach the
 * server, which echoes it back as a user element. XML specials in the user name and password must
 * become entities. A configuration without connectAuthDetails must fail with the header-creation
 * message.
 */
package com.lanbedex.camel;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.sf.json.JSONObject;

public class CuramSOAPServiceTest {

	@Test
	public void sendAndReceiveSendsTheUserNameOfConnectAuthDetails() {
		String reply = new CuramSOAPService().sendAndReceive("readVisits",
				StubConfig.config("DMSW", StubConfig.AUTH), StubConfig.PAYLOAD);

		assertTrue(reply, reply.contains("<user>socialworker</user>"));
	}

	@Test
	public void theHeaderEscapesXmlSpecialsInUserNameAndPassword() {
		// The JSON escapes decode to user name a&b<c and password p"q, so &amp;, &lt; and &quot;
		// are all expected.
		String header = new CuramSOAPService().getSOAPHeaderPayload(
				JSONObject.fromObject(StubConfig.config("DMSW", "{\"userName\":\"a&b<c\",\"pwd\":\"p\\\"q\"}")));

		assertTrue(header, header.contains("<Username>a&amp;b&lt;c</Username><Password>p&quot;q</Password>"));
	}

	@Test
	public void withoutConnectAuthDetailsTheSendFails() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new CuramSOAPService().sendAndReceive("readVisits", StubConfig.config("DMSW", null), StubConfig.PAYLOAD));

		assertTrue(e.getMessage(), e.getMessage().contains("Error creating curam soap header."));
	}

}
