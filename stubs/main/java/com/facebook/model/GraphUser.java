/*
 * Stand-in for the Facebook SDK's GraphUser (sign-in service, not rebuilt): a user's profile;
 * its location, when it has one, is a GraphPlace.
 */
package com.facebook.model;

import java.util.Map;

public class GraphUser extends GraphObject {
	public GraphUser(Map<String, Object> properties) {
		super(properties);
	}

	public String getId() {
		return (String) getProperty("id");
	}

	public String getName() {
		return (String) getProperty("name");
	}

	public GraphPlace getLocation() {
		Object location = getProperty("location");
		return location instanceof GraphPlace ? (GraphPlace) location : null;
	}
}
