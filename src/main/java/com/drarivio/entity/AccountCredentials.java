/*
 * Parses the credentials response in the constructor into a map from account id to username and
 * password, which getAccountInfoForId then looks up; a non-zero status leaves the map empty, so
 * every lookup returns null.
 */
package com.drarivio.entity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credentials of the child accounts a parent account may switch to, from a
 * getChildAccountCredentials response:
 * {"accountCredentials":{"status":{..},"accounts":[{"accountId":..,"username":..,"password":..}]}}.
 * "accounts" may also be a single object.
 */
public class AccountCredentials {

	private Status status;
	/**
	 * Keyed by the accountId string; a repeated id keeps only the last account.
	 */
	private final HashMap<String, AccountInfo> accounts = new HashMap<String, AccountInfo>();

	/**
	 * "accountCredentials" and its "status" are required; the accounts are read only for status
	 * type 0, and each needs all three keys.
	 */
	public AccountCredentials(JSONObject json) throws JSONException {
		JSONObject ac = json.getJSONObject("accountCredentials");
		status = new Status(ac.getJSONObject("status"));
		if (status.getStatusType() == 0) {
			// optJSONArray gives null when "accounts" is not an array, and the single object is
			// then wrapped; when the key is absent, getJSONObject throws JSONException.
			JSONArray array = ac.optJSONArray("accounts");
			if (array == null) {
				array = new JSONArray().put(ac.getJSONObject("accounts"));
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject account = array.getJSONObject(i);
				accounts.put(account.getString("accountId"),
						new AccountInfo(account.getString("username"), account.getString("password")));
			}
		}
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Null when no account has this id.
	 */
	public AccountInfo getAccountInfoForId(String accountId) {
		return accounts.get(accountId);
	}

	public static class AccountInfo {
		private final String username, password;

		AccountInfo(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}
}
