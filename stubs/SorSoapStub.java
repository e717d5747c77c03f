// Stand-in for the system of record's SOAP 1.2 web service, which can't be had here. It answers
// each request under any path on 127.0.0.1 with a Result computed from the request: the request
// element's children, the Credentials user and the Content-Type action; a body that is not
// well-formed XML or has no soap:Body gets a 400 Sender fault. Start it with
// `java stubs/SorSoapStub.java [port]` (9095 when no port is given).
package com.lanbedex.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SorSoapStub {

	private static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9095;
		start(port);
		System.out.println("SorSoapStub listening on 127.0.0.1:" + port);
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", SorSoapStub::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String action = contentTypeAction(ex.getRequestHeaders().getFirst("Content-Type"));
		String user = null;
		int status = 200;
		Document reply;
		DocumentBuilder builder;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			builder = f.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		try {
			Document request;
			try {
				request = builder.parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			} catch (SAXException e) {
				throw new IllegalArgumentException("Request is not well-formed XML: " + e.getMessage());
			}
			Element body = first(request.getDocumentElement(), SOAP_NS, "Body");
			if (body == null) {
				throw new IllegalArgumentException("Request has no soap:Body");
			}
			Element key = first(body, null, null);
			if (key == null) {
				throw new IllegalArgumentException("soap:Body holds no request element");
			}
			Element credentials = first(first(request.getDocumentElement(), SOAP_NS, "Header"), null, "Credentials");
			Element username = first(credentials, null, "Username");
			user = username == null ? null : username.getTextContent();

			reply = envelope(builder);
			String name = key.getLocalName();
			name = (name.endsWith("Key") ? name.substring(0, name.length() - 3) : name) + "Result";
			Element result = reply.createElementNS(key.getNamespaceURI(), key.getPrefix() == null ? name : key.getPrefix() + ":" + name);
			for (Node child = key.getFirstChild(); child != null; child = child.getNextSibling()) {
				result.appendChild(reply.importNode(child, true));
			}
			append(result, "user", user);
			append(result, "action", action);
			reply.getDocumentElement().getLastChild().appendChild(result);
		} catch (IllegalArgumentException e) {
			status = 400;
			reply = fault(builder, e.getMessage());
		}
		byte[] out = serialize(reply);
		ex.getResponseHeaders().set("Content-Type", "application/soap+xml;charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
		System.out.println(ex.getRequestURI().getPath() + " action=" + action + " user=" + user + " status=" + status);
	}

	/** The first child element of parent with that namespace and local name; null matches any. */
	private static Element first(Element parent, String ns, String localName) {
		if (parent == null) {
			return null;
		}
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element && (ns == null || ns.equals(n.getNamespaceURI()))
					&& (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String contentTypeAction(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				String p = part.trim();
				if (p.startsWith("action=")) {
					return p.substring(7).replace("\"", "");
				}
			}
		}
		return null;
	}

	private static void append(Element parent, String name, String text) {
		if (text != null) {
			Element e = parent.getOwnerDocument().createElement(name);
			e.setTextContent(text);
			parent.appendChild(e);
		}
	}

	private static Document envelope(DocumentBuilder builder) {
		Document d = builder.newDocument();
		Element env = d.createElementNS(SOAP_NS, "soap:Envelope");
		d.appendChild(env);
		env.appendChild(d.createElementNS(SOAP_NS, "soap:Body"));
		return d;
	}

	private static Document fault(DocumentBuilder builder, String reason) {
		Document d = envelope(builder);
		Element fault = d.createElementNS(SOAP_NS, "soap:Fault");
		Element code = d.createElementNS(SOAP_NS, "soap:Code");
		Element value = d.createElementNS(SOAP_NS, "soap:Value");
		value.setTextContent("soap:Sender");
		code.appendChild(value);
		Element reasonElement = d.createElementNS(SOAP_NS, "soap:Reason");
		Element text = d.createElementNS(SOAP_NS, "soap:Text");
		text.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "en");
		text.setTextContent(reason);
		reasonElement.appendChild(text);
		fault.appendChild(code);
		fault.appendChild(reasonElement);
		d.getDocumentElement().getLastChild().appendChild(fault);
		return d;
	}

	private static byte[] serialize(Document d) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(d), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

}
