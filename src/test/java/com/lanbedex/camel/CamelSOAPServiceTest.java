/*
 * Exercises CamelSOAPService end to end against the local SOAP server that StubConfig starts on a
 * free port. That server answers each request with the request element renamed from ...Key to
 * ...Result and its children copied. It then appends user and action elements taken from the
 * Credentials Username and the Content-Type action parameter. So the assertions read the client's
 * outgoing action straight from the reply, and an ill-formed body comes back as a 400 Sender fault
 * whose reason must surface in the thrown exception.
 */
package com.lanbedex.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import com.lanbedex.stubs.SorSoapStub;
import com.sun.net.httpserver.HttpServer;

public class CamelSOAPServiceTest {

	@Test
	public void sendAndReceiveReturnsTheResultWithTheOperationAsAction() {
		String reply = new CamelSOAPService().sendAndReceive("readVisits", StubConfig.config("DMSW", null), StubConfig.PAYLOAD);

		// The exact substring also requires that no user element sits between caseID and action,
		// so this send must carry no Credentials Username when the configuration has no
		// connectAuthDetails.
		assertTrue(reply, reply.contains("<v:ReadVisitsResult xmlns:v=\"urn:v\"><v:caseID>1001</v:caseID><action>urn:readVisits</action></v:ReadVisitsResult>"));
	}

	@Test
	public void aSecondSendReplacesTheRouteAndCarriesItsOwnAction() {
		CamelSOAPService service = new CamelSOAPService();
		String config = StubConfig.config("DMSW", null);

		assertTrue(service.sendAndReceive("opA", config, StubConfig.PAYLOAD).contains("<action>urn:opA</action>"));
		String second = service.sendAndReceive("opB", config, StubConfig.PAYLOAD);
		assertTrue(second, second.contains("<v:ReadVisitsResult xmlns:v=\"urn:v\"><v:caseID>1001</v:caseID><action>urn:opB</action>"));
	}

	@Test
	public void aFaultReplyEndsInAnExceptionCarryingItsReason() {
		// The unclosed v:Open element makes the server's parser throw, which yields a 400 fault
		// whose reason text starts with the expected phrase.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new CamelSOAPService().sendAndReceive("readVisits", StubConfig.config("DMSW", null), "<v:Open xmlns:v=\"urn:v\">"));

		assertTrue(e.getMessage(), e.getMessage().contains("Request is not well-formed XML"));
	}

	@Test
	public void addEndpointRoutesStartsTheThreeLocalRoutes() throws Exception {
		MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
		ObjectName routes = new ObjectName("org.apache.camel:type=routes,*");
		// The platform MBean server is shared by the whole JVM, so routes registered earlier are
		// recorded first and only new, started ones are counted.
		Set<ObjectName> before = mbeans.queryNames(routes, null);

		new CamelSOAPService().addEndpointRoutes();

		Set<String> started = new HashSet<>();
		for (ObjectName route : mbeans.queryNames(routes, null)) {
			if (!before.contains(route) && "Started".equals(mbeans.getAttribute(route, "State"))) {
				started.add((String) mbeans.getAttribute(route, "EndpointUri"));
			}
		}
		assertEquals(Set.of("direct://DMSS", "direct://DMUP", "direct://DMSW"), started);
	}

	@Test
	public void mainSendsItsSampleRequestToTheStandInOn9095() throws Exception {
		HttpServer server = SorSoapStub.start(9095);
		try {
			CamelSOAPService.main(new String[0]);
		} finally {
			// stop(0) in finally frees port 9095 without delay even when main throws, so a later
			// run can bind it again.
			server.stop(0);
		}
	}

}
