/*
 * Parses the "applicationProfile" section of a JSON response into a status and a name-to-value map
 * of settings, and copies each setting into a private SharedPreferences store so that getString
 * and getBoolean can read them later. The status is parsed first. Settings are read only when its
 * type is 0. Every parsing construction clears the store before writing, so the store holds only
 * the latest profile's settings.
 */
package com.drarivio.entity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationProfile { 

private static final String PREFS_NAME = "app_profile_prefs";

/**
 * setting held as strings
 */
private HashMap<String,String> applicationSettings;

/**
 * status of the response regarding the application
 */
private Status status;

/**
 * Null when the no-argument constructor was used, and the getters then return their defaults.
 */
private SharedPreferences prefs;

public ApplicationProfile(){

}

 public ApplicationProfile(JSONObject jAppProfile, Context context) throws JSONException{
	
	applicationSettings = new HashMap<String, String>();	
	jAppProfile = jAppProfile.getJSONObject("applicationProfile");
	setStatus(new Status(jAppProfile.getJSONObject("status")));
	
	prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor e= prefs.edit();
	// The store is cleared even when the status type is not 0, so in that case it ends up empty.
	e.clear();

	if(getStatus().getStatusType() == 0){

		JSONArray applicationKeys = jAppProfile.names();
		// toJSONArray with the names array returns values in that same order, so index i in both
		// arrays refers to the same entry.
		JSONArray applicationValues = jAppProfile.toJSONArray(applicationKeys);
		for (int i = 0; i < applicationValues.length(); i++) {
			if (applicationKeys.getString(i).equals("applicationSettings")) {
				// getJSONArray throws when the value is a single object, and the catch then reads
				// that one setting instead.
				try {
					final JSONArray settings = applicationValues.getJSONArray(i);
					for(int j = 0;j < settings.length();j++) {
						final String value = settings.getJSONObject(j).getString("value");
						final String name = settings.getJSONObject(j).getString("name");
						applicationSettings.put(name,value);
						e.putString(name, value);
					}
				} catch(JSONException ignored) {
					// a single setting comes as an object instead of an array
					final JSONObject setting = applicationValues.getJSONObject(i);
					final String value = setting.getString("value");
					final String name = setting.getString("name");
					applicationSettings.put(name,value);
					e.putString(name, value);
				}
			}
		}
	}
	// The clear and every put take effect together only here, and commit writes them
	// synchronously.
	e.commit();
}

public HashMap<String, String> getApplicationSettings() {
	return applicationSettings;
}
/**
 * Reads from the preferences store, not from the map; def is turned into a String, and null stays
 * null.
 */
public String getString(String key, CharSequence def) {
	if (prefs == null) {
		return def == null ? null : def.toString();
	}
	return prefs.getString(key, def == null ? null : def.toString());
}

public boolean getBoolean(String key, boolean def) {
	String value;
	if (prefs == null) {
		value = null;
	} else {
		value = prefs.getString(key, null);
	}
	// Boolean.valueOf gives true only for "true" in any letter case, so any other stored text
	// gives false; def is used only when the key is absent.
	return (value != null) ? Boolean.valueOf(value) : def;
}

public void setApplicationSettings(HashMap<String, String> applicationSettings) {
	this.applicationSettings = applicationSettings;
}

public Status getStatus() {
	return status;
}


public void setStatus(Status status) {
	this.status = status;
}

@Override
public String toString() {
	final StringBuffer sb = new StringBuffer();

	sb.append("|status=" + status + "\n");

	sb.append(String.format("Application settings: %s %n",applicationSettings));

	return sb.toString();
}


 

}
