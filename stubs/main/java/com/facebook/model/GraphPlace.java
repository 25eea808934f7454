/*
 * Stand-in for the Facebook SDK's GraphPlace (sign-in service, not rebuilt).
 */
package com.facebook.model;

import java.util.Map;

public class GraphPlace extends GraphObject {
	public GraphPlace(Map<String, Object> properties) {
		super(properties);
	}
}
