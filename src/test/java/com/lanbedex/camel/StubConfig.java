package com.lanbedex.camel;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.lanbedex.stubs.SorSoapStub;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the stand-in once on a free port and builds configurations that point at it.
 */
final class StubConfig {

	/**
	 * This starts on first use of the class and is never stopped; port 0 keeps it clear of the
	 * fixed 9095 that the main test binds.
	 */
	static final HttpServer SERVER = start();

	static final String PAYLOAD = "<v:ReadVisitsKey xmlns:v=\"urn:v\"><v:caseID>1001</v:caseID></v:ReadVisitsKey>";

	static final String AUTH = "{\"userName\":\"socialworker\",\"pwd\":\"secret\"}";

	private static HttpServer start() {
		try {
			return SorSoapStub.start(0);
		} catch (IOException e) {
			// A checked exception cannot leave a static initializer; if the start fails, every
			// later use of this class in the JVM fails too.
			throw new UncheckedIOException(e);
		}
	}

	/** A configuration for appID; connectAuthDetails is a JSON object, or null for none. */
	static String config(String appID, String connectAuthDetails) {
		// Both arguments go in unescaped, so connectAuthDetails must already be JSON object text.
		return "{\"sorConfig\":{\"appID\":\"" + appID + "\",\"host\":\"127.0.0.1\",\"port\":\"" + SERVER.getAddress().getPort()
				+ "\",\"username\":\"plainuser\",\"connectionDetails\":{\"pathSuffixForServiceURL\":\"/vendor/services/Visits\",\"wsdlPortName\":\"VisitsPort\"}"
				+ (connectAuthDetails == null ? "" : ",\"connectAuthDetails\":" + connectAuthDetails) + "}}";
	}

}
