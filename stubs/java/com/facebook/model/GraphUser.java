/* Stand-in for the Facebook SDK 3.x (not to be had here): the signed-in user's data. */
package com.facebook.model;

import java.util.Map;

/**
 * The user's data under the keys id, username, first_name, last_name and, when allowed, email.
 */
public class GraphUser {

	private final Map<String, Object> mProperties;

	/**
	 * The SDK's GraphUser is an interface; this class wraps a plain map.
	 */
	public GraphUser(Map<String, Object> properties) {
		mProperties = properties;
	}

	public String getId() {
		return (String) mProperties.get("id");
	}

	public String getUsername() {
		return (String) mProperties.get("username");
	}

	public String getFirstName() {
		return (String) mProperties.get("first_name");
	}

	public String getLastName() {
		return (String) mProperties.get("last_name");
	}

	public Object getProperty(String name) {
		return mProperties.get(name);
	}
}
