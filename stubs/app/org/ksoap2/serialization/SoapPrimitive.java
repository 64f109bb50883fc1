package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2's SoapPrimitive: a reply element that holds only text, such as a method's
 * single string result. toString is that text.
 */
public class SoapPrimitive {

	String namespace;
	String name;
	String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
