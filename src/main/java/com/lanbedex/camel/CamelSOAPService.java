/*
 * Wraps a caller's XML payload in a SOAP 1.2 envelope and posts it over HTTP through a Camel
 * route. sendAndReceive parses the JSON configuration and registers a route named after
 * sorConfig.appID. That route logs the exchange, sets POST and a content type carrying the SOAP
 * action, and forwards to the configured host, port and path. The envelope is then sent to the
 * route's direct endpoint, and the response body is returned as text. The header section comes
 * from getSOAPHeaderPayload, which subclasses override. All calls on one instance share a single
 * Camel context, and routes added to it accumulate.
 */
package com.lanbedex.camel;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.model.RouteDefinition;

// sends SOAP message through camel
public class CamelSOAPService {

	/**
	 * Holds the configuration string from the latest sendAndReceive call; it is parsed only within
	 * that call.
	 */
	private String configuration;

	/**
	 * One context per service instance: routes from addRoutesFromConfiguration and
	 * addEndpointRoutes are added here, and it is started after each addition.
	 */
	private CamelContext context = new DefaultCamelContext();

	/**
	 * The pieces are joined as start, header start, header content, header end, body start,
	 * payload, end; the end constant closes both Body and Envelope.
	 */
	private static final String soapEnvelopeStart = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsd=\"http://vendor.example/selfservice/xsd\">";
	private static final String soapEnvelopeHeaderStart = "<soap:Header>";
	private static final String soapEnvelopeHeaderEnd = "</soap:Header>";
	private static final String soapEnvelopeBodyStart = "<soap:Body>";
	private static final String soapEnvelopeEnd = "</soap:Body></soap:Envelope>";

	/**
	 * Returns the response body converted to a String. Any failure is rethrown wrapped in a
	 * RuntimeException, including an HTTP status of 400 or more. For example, a 500 reply yields a
	 * RuntimeException wrapping a RuntimeException whose message is the body.
	 */
	public String sendAndReceive(String operation, String inConfiguration, String xmlPayload) {
		// Placeholder only: a normal return always carries the converted body instead.
		String responseString = "-";

		try {
			this.configuration = inConfiguration;

			JSONObject configObject = (JSONObject) JSONSerializer.toJSON(configuration);

			// The route must exist and the context must be started before the send, or the direct
			// endpoint would have no consumer.
			addRoutesFromConfiguration(configObject.getJSONObject("sorConfig"), operation);

			// appID is both the route id and the direct endpoint name, so the send below reaches
			// the route just added.
			String appID = configObject.getJSONObject("sorConfig").getString("appID");

			ProducerTemplate template = context.createProducerTemplate();

			// With the base header this gives envelope start +
			// "<soap:Header></soap:Header><soap:Body>" + xmlPayload +
			// "</soap:Body></soap:Envelope>".
			final String payload = soapEnvelopeStart + soapEnvelopeHeaderStart + getSOAPHeaderPayload(configObject)
					+ soapEnvelopeHeaderEnd + soapEnvelopeBodyStart + xmlPayload + soapEnvelopeEnd;

			// A direct endpoint runs the route in the calling thread, so the exchange comes back
			// after the HTTP call has finished.
			Exchange senderEx = template.send("direct:" + appID, new Processor() {
				@Override
				public void process(Exchange exchange) throws Exception {
					exchange.getIn().setBody(payload);
				}
			});
			// Stops only the template made for this call; the context keeps running.
			template.stop();

			// A failed send leaves its exception on the exchange and no response code header.
			if (senderEx.getException() != null) {
				throw senderEx.getException();
			}

			Message out = senderEx.getOut();
			int responseCode = out.getHeader(Exchange.HTTP_RESPONSE_CODE, Integer.class);

			// The context's type converter turns the body, which may arrive as a stream, into
			// text.
			responseString = context.getTypeConverter().convertTo(String.class, out.getBody());

			// the route does not throw on HTTP failures, so error responses are raised here
			if (responseCode >= 400) {
				// The server's reply text becomes the message, and the catch below wraps it once
				// more.
				throw new RuntimeException(responseString);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return responseString;
	}

	public void addRoutesFromConfiguration(JSONObject sorConfig, String operation) {
		try {

			context.addRoutes(new RouteBuilder() {
				@Override
				public void configure() throws Exception {

					String host = sorConfig.getString("host");
					String port = sorConfig.getString("port");
					String servicePath = sorConfig.getJSONObject("connectionDetails").getString("pathSuffixForServiceURL");
					String wsdlPortName = sorConfig.getJSONObject("connectionDetails").getString("wsdlPortName");

					String url = host + ":" + port + servicePath;

					String camelBindProtocol = "http4://";
					String camelOptions = "?throwExceptionOnFailure=false";
					String appID = sorConfig.getString("appID");

					getContext().setTracing(true);

					// throwExceptionOnFailure=false makes error statuses return as ordinary
					// responses, which sendAndReceive then checks itself.
					from("direct:" + appID).routeId(appID).to("log:myLog?showAll=true&multiline=true").setHeader(Exchange.HTTP_METHOD, constant("POST"))
							.setHeader(Exchange.CONTENT_TYPE, constant("application/soap+xml;charset=UTF-8;action=" + "\"" + "urn:" + operation + "\""))
							.to(camelBindProtocol + url + camelOptions);

				}

			});

			context.start();

		} catch (Exception e) {
			// Prints the stack trace, then rethrows it wrapped so callers still see the failure.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Registers three fixed direct routes to local ports; their content types carry no action
	 * parameter, and sendAndReceive does not call this method.
	 */
	public void addEndpointRoutes() {
		try {

			context.addRoutes(new RouteBuilder() {

				@Override
				public void configure() throws Exception {

					getContext().setTracing(true);

					from("direct:DMSS").to("log:myLog?showAll=true&multiline=true").setHeader(Exchange.HTTP_METHOD, constant("POST"))
							.setHeader(Exchange.CONTENT_TYPE, constant("application/soap+xml;charset=UTF-8;"))
							.to("http4://localhost:9099/vendor/services/SelfService?throwExceptionOnFailure=false");

					from("direct:DMUP").to("log:myLog?showAll=true&multiline=true").setHeader(Exchange.HTTP_METHOD, constant("POST"))
							.setHeader(Exchange.CONTENT_TYPE, constant("application/soap+xml;charset=UTF-8;"))
							.to("http4://localhost:9095/vendor/services/Uploads?throwExceptionOnFailure=false");

					from("direct:DMSW").to("log:myLog?showAll=true&multiline=true").setHeader(Exchange.HTTP_METHOD, constant("POST"))
							.setHeader(Exchange.CONTENT_TYPE, constant("application/soap+xml;charset=UTF-8;"))
							.to("http4://localhost:9095/vendor/services/Visits?throwExceptionOnFailure=false");

				}

			});

			context.start();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the content placed between the soap:Header tags; the empty result here yields an
	 * empty header element.
	 */
	protected String getSOAPHeaderPayload(JSONObject configObject) {
		return "";
	}

	public static void main(String[] args) {

		CamelSOAPService cs = new CamelSOAPService();

		cs.sendAndReceive("readExpectationsForCases",

				"{\"sorConfig\":{\"_id\":\"58b7c131b7812ce19fdb1c61\",\"appID\":\"DMSW\",\"name\":\"VISITS_JAVA_TEST\",\"locales\":{\"\":\"VISITS_JAVA_TEST\"},\"connectionType\":\"Java Service\",\"host\":\"127.0.0.1\",\"port\":\"9095\",\"connectionDetails\":{\"pathSuffixForServiceURL\":\"/vendor/services/Visits\",\"namespaceURI\":\"http://vendor.example/visits\",\"wsdlPortName\":\"VisitsPort\",\"serviceName\":\"Visits\",\"style\":\"wrapped\",\"javaClassname\":\"com.lanbedex.camel.CamelSOAPService\",\"javaMethod\":\"sendAndReceive\",\"payloadFormatType\":\"XML\"},\"connectAuthDetails\":{\"userName\":\"socialworker\"}},\"operationsMapping\":{\"_id\":\"58b7c130b7812ce19fdb0ebf\",\"dataAdapterID\":\"DMSW_ReadExpectationsForCases\",\"appID\":\"DMSW\",\"sorName\":\"VISITS_JAVA_TEST\",\"moduleName\":\"VisitsDatastore\",\"operationName\":\"readExpectationsForCases\",\"isMappingRequired\":false,\"request\":{\"docName\":\"ReadExpectationsForCasesKey\",\"nameSpaceURI\":\"http://vendor.example/visits\",\"docNameSpaceURI\":\"http://vendor.example/socialworker/xsd\",\"schemaLocation\":\"CommonServices/schemas/Visit.xsd\"},\"response\":{\"root\":\"ReadExpectationsForCasesResult\",\"schemaLocation\":\"CommonServices/schemas/Visit.xsd\",\"nameSpaceURI\":\"http://vendor.example/socialworker/xsd\"}}}",
				"<ns2:ReadExpectationsForCasesKey xmlns:ns2=\"http://vendor.example/socialworker/xsd\">"
				+ "<ns2:username>socialworker</ns2:username>"
				+ "<ns2:caseIDs>[\"1001\",\"1002\",\"1003\"]</ns2:caseIDs>"
				+ "</ns2:ReadExpectationsForCasesKey>");
	}

}
