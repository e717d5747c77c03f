/*
 * Supplies a credentials SOAP header for the envelope that CamelSOAPService builds. The userName
 * and pwd values are taken from sorConfig.connectAuthDetails and XML-escaped; when that object is
 * absent, header creation throws.
 */
package com.lanbedex.camel;

import net.sf.json.JSONObject;

public class CuramSOAPService extends CamelSOAPService {

	@Override
	public String getSOAPHeaderPayload(JSONObject configObject) {

		StringBuilder s = new StringBuilder();
		s.append(
				"<curam:Credentials xmlns:curam=\"http://www.curamsoftware.com\"><Username>");

		if (configObject.getJSONObject("sorConfig").containsKey("connectAuthDetails")) {

			JSONObject connectAuthDetails = configObject.getJSONObject("sorConfig").getJSONObject("connectAuthDetails");

			s.append(escapeXml(connectAuthDetails.getString("userName")));
			s.append("</Username><Password>");

			s.append(escapeXml(connectAuthDetails.getString("pwd")));
			s.append("</Password></curam:Credentials>");

			return s.toString();

		} else {

			throw new RuntimeException("Error creating curam soap header.");

		}

	}

	/**
	 * Replaces &, <, >, " and ' with their XML entities and keeps every other character; null
	 * gives an empty string. For example, a&b<c becomes a&amp;b&lt;c.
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
