package org.ksoap2.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request SoapObject as a SOAP 1.1
 * envelope and reads the reply's body. With dotNet the properties are written in the method's
 * namespace, as an ASP.NET service reads them; without it they are unqualified. A null property
 * is written as xsi:nil.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The reply's result: the first child of the body's response element. A text result is a
	 * SoapPrimitive whose toString is the text; a string array is a SoapObject with one property
	 * per item. A Fault reply throws its SoapFault.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		SoapObject body = (SoapObject) bodyIn;
		if (body == null || body.values.isEmpty()) {
			return null;
		}
		return body.values.get(0);
	}

	/** The request envelope, as HttpTransportSE posts it. */
	public byte[] createRequestData() throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Writer out = new OutputStreamWriter(bytes, "UTF-8");
		out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		out.write("<v:Envelope xmlns:v=\"" + ENV + "\" xmlns:i=\"" + XSI + "\"><v:Body>");
		if (dotNet) {
			out.write("<" + request.name + " xmlns=\"" + escape(request.namespace) + "\">");
		} else {
			out.write("<n0:" + request.name + " xmlns:n0=\"" + escape(request.namespace) + "\">");
		}
		for (int i = 0; i < request.values.size(); i++) {
			String name = request.names.get(i);
			Object value = request.values.get(i);
			if (value == null) {
				out.write("<" + name + " i:nil=\"true\"/>");
			} else {
				out.write("<" + name + ">" + escape(value.toString()) + "</" + name + ">");
			}
		}
		out.write(dotNet ? "</" + request.name + ">" : "</n0:" + request.name + ">");
		out.write("</v:Body></v:Envelope>");
		out.flush();
		return bytes.toByteArray();
	}

	/** Reads a reply envelope into bodyIn: the body's element, or the SoapFault of a Fault. */
	public void parseBody(InputStream in) throws IOException {
		Document reply;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			reply = factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IOException("Not a SOAP reply: " + e.getMessage(), e);
		}
		Element body = child(reply.getDocumentElement(), ENV, "Body");
		Element content = body == null ? null : child(body, null, null);
		if (content == null) {
			throw new IOException("Not a SOAP reply: no Body element");
		}
		if (ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
			bodyIn = new SoapFault(text(child(content, null, "faultcode")), text(child(content, null, "faultstring")));
		} else {
			bodyIn = read(content);
		}
	}

	/** An element with child elements, or none at all, reads as a SoapObject; text as a SoapPrimitive. */
	static Object read(Element element) {
		if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
			return null;
		}
		if (child(element, null, null) != null || !element.hasChildNodes()) {
			SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					object.addProperty(n.getLocalName(), read((Element) n));
				}
			}
			return object;
		}
		return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), element.getTextContent());
	}

	/** The first child element with that name (any name when null), in that namespace when given. */
	static Element child(Element parent, String namespace, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element
					&& (name == null || name.equals(n.getLocalName()))
					&& (namespace == null || namespace.equals(n.getNamespaceURI()))) {
				return (Element) n;
			}
		}
		return null;
	}

	static String text(Element element) {
		return element == null ? "" : element.getTextContent();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
