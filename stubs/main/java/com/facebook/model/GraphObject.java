/*
 * Stand-in for the Facebook SDK's GraphObject (sign-in service, not rebuilt): the properties
 * of one object of the graph.
 */
package com.facebook.model;

import java.util.Collections;
import java.util.Map;

public class GraphObject {
	private final Map<String, Object> properties;

	public GraphObject(Map<String, Object> properties) {
		this.properties = properties;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public Map<String, Object> asMap() {
		return Collections.unmodifiableMap(properties);
	}

	@Override
	public String toString() {
		return "GraphObject" + properties;
	}
}
