/*
 * Posts the same SOAP envelope straight to the server with HttpURLConnection, without a Camel
 * route. sendAndReceive delegates to sendPost. sendPost parses the configuration, builds an http
 * URL, writes the UTF-8 envelope with a credentials header, and returns the response read line by
 * line. The header takes its user and password from connectAuthDetails when present, or a bare
 * username otherwise.
 */
package com.lanbedex.camel;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

// sends SOAP message direct to java server
public class JavaSOAPTestService extends CamelSOAPService {

	/**
	 * These constants repeat the parent's private constants and build the same envelope.
	 */
	private static final String soapEnvelopeStart = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsd=\"http://vendor.example/selfservice/xsd\">";
	private static final String soapEnvelopeHeaderStart = "<soap:Header>";
	private static final String soapEnvelopeHeaderEnd = "</soap:Header>";
	private static final String soapEnvelopeBodyStart = "<soap:Body>";
	private static final String soapEnvelopeEnd = "</soap:Body></soap:Envelope>";

	private final String USER_AGENT = "JavaClient/1.0";

	/**
	 * Any Throwable, errors included, is printed and then rethrown wrapped in a RuntimeException.
	 */
	@Override
	public String sendAndReceive(String operation, String inConfiguration, String xmlPayload) {

		try {

			return sendPost(inConfiguration, xmlPayload);

		} catch (Throwable e) {

			e.printStackTrace();
			throw new RuntimeException(e);

		}

	}

	// HTTP POST request
	private String sendPost(String configuration, String xmlPayload) throws Exception {

		JSONObject configObject = (JSONObject) JSONSerializer.toJSON(configuration);

		JSONObject sorConfig = configObject.getJSONObject("sorConfig");

		String host = sorConfig.getString("host");
		String port = sorConfig.getString("port");
		String servicePath = sorConfig.getJSONObject("connectionDetails").getString("pathSuffixForServiceURL");
		String wsdlPortName = sorConfig.getJSONObject("connectionDetails").getString("wsdlPortName");

		String url = "http://" + host + ":" + port + servicePath;

		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		final String payload = soapEnvelopeStart + soapEnvelopeHeaderStart + getSOAPHeaderPayload(configObject) + soapEnvelopeHeaderEnd
				+ soapEnvelopeBodyStart + xmlPayload + soapEnvelopeEnd;

		// add request header
		con.setRequestMethod("POST");
		con.setRequestProperty("User-Agent", USER_AGENT);
		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		con.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8;");

		// Send post request
		con.setDoOutput(true);
		// The bytes are encoded as UTF-8 to match the charset declared in Content-Type.
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.write(payload.getBytes(StandardCharsets.UTF_8));
		wr.flush();
		wr.close();

		// Reading the status completes the request; the code is only printed. For a status of 400
		// or more, getInputStream below throws an IOException, which sendAndReceive wraps.
		int responseCode = con.getResponseCode();
		System.out.println("\nSending 'POST' request to URL : " + url);
		System.out.println("Response Code : " + responseCode);

		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
		String inputLine;
		StringBuffer response = new StringBuffer();

		try {
			// readLine strips line terminators, so a multi-line reply is joined with no
			// separators.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
		} finally {
			// Closes the reader even when reading fails.
			in.close();
		}

		return response.toString();

	}

	/**
	 * With connectAuthDetails, userName and pwd fill the header. Otherwise sorConfig.username is
	 * used with an empty Password. For example, a username of "sw" gives
	 * <Username>sw</Username><Password></Password> inside the Credentials element.
	 */
	@Override
	public String getSOAPHeaderPayload(JSONObject configObject) {

		StringBuilder s = new StringBuilder();
		s.append("<curam:Credentials xmlns:curam=\"http://www.curamsoftware.com\"><Username>");

		if (configObject.getJSONObject("sorConfig").containsKey("connectAuthDetails")) {

			JSONObject connectAuthDetails = configObject.getJSONObject("sorConfig").getJSONObject("connectAuthDetails");

			s.append(escapeXml(connectAuthDetails.getString("userName")));
			s.append("</Username><Password>");

			s.append(escapeXml(connectAuthDetails.getString("pwd")));
			s.append("</Password></curam:Credentials>");
		} else {

			s.append(escapeXml(configObject.getJSONObject("sorConfig").getString("username")));
			s.append("</Username><Password>");

			s.append("</Password></curam:Credentials>");
		}

		return s.toString();

	}

	/**
	 * Private, so this class keeps its own copy: the five XML special characters become entities,
	 * and null becomes an empty string.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

}
