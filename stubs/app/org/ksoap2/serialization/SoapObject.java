package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * Stand-in for ksoap2's SoapObject: an element in a namespace with named properties in order. A
 * request is a SoapObject(namespace, method) with addProperty; in a reply, an element with child
 * elements (a string array, say) reads as a SoapObject whose properties are its items.
 */
public class SoapObject {

	String namespace;
	String name;
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
	}

	public int getPropertyCount() {
		return values.size();
	}

	/** The item's text; "" for an empty or nil item. */
	public String getPropertyAsString(int index) {
		Object value = values.get(index);
		return value == null ? "" : value.toString();
	}

	/** The element's text: its items' texts one after another, so "" for an empty element. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			text.append(getPropertyAsString(i));
		}
		return text.toString();
	}
}
