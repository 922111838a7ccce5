/*
 * Parallel name and value lists; toString gives "name[a, b]", unlike ksoap2's "name{key=value; }"
 * form.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for ksoap2-android's SoapObject: a named element in a namespace with ordered, named
 * properties.
 */
public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public int getPropertyCount() {
		return values.size();
	}

	public String getPropertyName(int index) {
		return names.get(index);
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	@Override
	public String toString() {
		return name + values;
	}
}
