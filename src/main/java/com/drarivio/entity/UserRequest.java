/*
 * Parses a getUser response in its constructor and exposes the status and, when the call
 * succeeded, the user.
 */
package com.drarivio.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the status and the user of a getUser response:
 * {"userRequest":{"status":{..},"user":{..}}}.
 */
public class UserRequest {

	private Status status;
	private User user;

	/**
	 * "userRequest" and its "status" are required. The user is read only for status type 0 and
	 * stays null when it is absent.
	 */
	public UserRequest(JSONObject json) throws JSONException {
		JSONObject ur = json.getJSONObject("userRequest");
		status = new Status(ur.getJSONObject("status"));
		// A non-zero status leaves user null even when the response carries one, so a null user
		// means either a failed status or no "user" key.
		if (status.getStatusType() == 0 && ur.has("user")) {
			user = new User(ur.getJSONObject("user"));
		}
	}

	public Status getStatus() {
		return status;
	}

	public User getUser() {
		return user;
	}
}
