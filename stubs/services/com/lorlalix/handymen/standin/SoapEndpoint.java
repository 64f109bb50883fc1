package com.lorlalix.handymen.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the SOAP 1.1 side of HandyMenWebService.asmx: reads the posted envelope, routes on
 * the body element's name (the app's SOAPActions vary, so they are not read) and writes the reply
 * as ASP.NET does: <MethodResponse><MethodResult>text</MethodResult></MethodResponse>, a string
 * array as <string> items. An unknown method or a request it cannot read gets a Fault (HTTP 500).
 */
public class SoapEndpoint implements HttpHandler {

	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String NAMESPACE = "http://handymen.example/";

	final HandyMenWebService service;

	public SoapEndpoint(HandyMenWebService service) {
		this.service = service;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// ASP.NET answers a GET on an .asmx with an HTML help page; this gives 405 to anything but
		// POST.
		if (!exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			Element body = child(request.getDocumentElement(), "Body");
			Element method = body == null ? null : child(body, null);
			if (method == null || !ENV.equals(body.getNamespaceURI())) {
				fault(exchange, "soap:Client", "The request is not a SOAP 1.1 envelope with a body.");
				return;
			}
			if (!NAMESPACE.equals(method.getNamespaceURI())) {
				fault(exchange, "soap:Client", "Server did not recognize the namespace " + method.getNamespaceURI() + ".");
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					boolean nil = "true".equals(((Element) n).getAttributeNS(XSI, "nil"));
					// An xsi:nil parameter becomes an empty string here, where ASP.NET would bind
					// it as null.
					params.put(n.getLocalName(), nil ? "" : n.getTextContent());
				}
			}
			// By default ASP.NET picks the method from the SOAPAction header; here the body
			// element's name alone decides.
			String name = method.getLocalName();
			Object result = service.call(name, params);
			if (result == null) {
				fault(exchange, "soap:Client", "Server did not recognize the method " + name + ".");
				return;
			}
			StringBuilder reply = new StringBuilder("<" + name + "Response xmlns=\"" + NAMESPACE + "\"><" + name + "Result>");
			if (result instanceof List) {
				for (Object item : (List<?>) result) {
					reply.append("<string>").append(escape(item.toString())).append("</string>");
				}
			} else {
				reply.append(escape(result.toString()));
			}
			reply.append("</" + name + "Result></" + name + "Response>");
			send(exchange, 200, reply.toString());
		} catch (SAXException e) {
			fault(exchange, "soap:Client", "The request is not XML: " + e.getMessage());
		} catch (Exception e) {
			fault(exchange, "soap:Server", "Server was unable to process request. " + e);
		}
	}

	void fault(HttpExchange exchange, String code, String message) throws IOException {
		send(exchange, 500, "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(message)
				+ "</faultstring><detail/></soap:Fault>");
	}

	void send(HttpExchange exchange, int status, String bodyContent) throws IOException {
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\" xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
				+ bodyContent + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** The first child element with that local name (any name when null). */
	static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
