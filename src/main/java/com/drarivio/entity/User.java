/*
 * Represents an account holder built from a JSON object or filled through setters, and flattens
 * the profile into a "key,value;" payload string. The JSON constructor walks each key, stores the
 * known ones, unpacks an attributes block into a Bundle and then builds the payload once.
 * getPayload rebuilds the string from the current fields on every call, so later setter changes
 * show up in it. Several getters turn the literal text "null" into a real null.
 */
package com.drarivio.entity;

import android.os.Bundle;

import com.drarivio.util.Utils;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	private long id;
	private long accountId;
	/**
	 * Zero counts as unset: setPayload adds storeId only when it differs from zero.
	 */
	private long storeId;
	private String firstName;
	private String lastName;
	private String email;
	private String phone;
	private String uniqueId;
	private String password;
	private boolean messagePermission;
	private boolean emailPermission;
	private int deliveryPreference;

	private String companyName;
	private String dob;
	private String nickName;
	private String eventId;
	private String zip;
	private String age;
	private String gender;

	/**
	 * Holds the result of setPayload; getPayload overwrites it before returning.
	 */
	private String payload;
	private String extraInfo;
	private String newUserName;
	private String social;
	private String socialToken;

	/**
	 * Holds extra profile keys; each key becomes a "key,value;" pair in the payload.
	 */
	private Bundle attributes;

	public User() {
		attributes = new Bundle();
	}

	public User(JSONObject jUser) throws JSONException {

		// names() and toJSONArray(names) give parallel arrays, so values.getString(i) is the value
		// for names.getString(i).
		JSONArray names = jUser.names();
		JSONArray values = jUser.toJSONArray(names);

		for (int i = 0; i < values.length(); i++) {
			// A failure on one key, such as a value of the wrong type, is swallowed so the
			// remaining keys still load.
			try {
				if (names.getString(i).equals("deliveryPreference"))
					this.setDeliveryPreference(jUser.getInt("deliveryPreference"));
				else if (names.getString(i).equals("email"))
					this.setEmail(jUser.getString("email"));
				else if (names.getString(i).equals("emailPermission"))
					this.setEmailPermission(jUser.getBoolean("emailPermission"));
				else if (names.getString(i).equals("age"))
					this.setAge(jUser.getString("age"));
				else if (names.getString(i).equals("gender")) {
					String gender = jUser.getString("gender");
					if (gender != null && !"".equals(gender)) {
						// Gender is cut to its first character, so "female" is stored as "f"; an
						// empty string leaves gender unset.
						if (gender.length() == 1) {
							this.setGender(gender);
						} else {
							this.setGender(String.valueOf(gender.charAt(0)));
						}
					}
				}
				else if (names.getString(i).equals("firstName"))
					this.setFirstName(jUser.getString("firstName"));
				else if (names.getString(i).equals("id"))
					this.setId(jUser.getLong("id"));
				else if (names.getString(i).equals("lastName"))
					this.setLastName(jUser.getString("lastName"));
				else if (names.getString(i).equals("messagePermission"))
					this.setMessagePermission(jUser.getBoolean("messagePermission"));
				else if (names.getString(i).equals("nickName"))
					this.setUsername(values.getString(i));
				else if (names.getString(i).equals("phone"))
					this.setPhone(jUser.getString("phone"));
				else if (names.getString(i).equals("password"))
					this.setPassword(jUser.getString("password"));
				else if (names.getString(i).equals("uniqueId"))
					this.setUniqueId(jUser.getString("uniqueId"));
				else if(names.getString(i).equals("zipcode"))
					this.setZip(jUser.getString("zipcode"));
				else if(names.getString(i).equals("eventId"))
					this.setEventId(jUser.getString("eventId"));
				else if (names.getString(i).equals("attributes")) {
					attributes = new Bundle();
					// The attributes object holds an "entry" list of key and value pairs; a pair
					// missing either field is skipped.
					JSONObject jattribs = values.getJSONObject(i);
					try {
						JSONArray entry = jattribs.getJSONArray("entry");
						for (int j = 0; j < entry.length(); j++) {
							JSONObject pair = entry.getJSONObject(j);
							try {

								String name = pair.getString("key");
								String value = pair.getString("value");
								attributes.putString(name, value);
							} catch (JSONException e) {}
						}
					} catch (JSONException e) {
						// a single attribute arrives as an object instead of an array
						JSONObject entry = jattribs.getJSONObject("entry");
						// If "entry" is neither an array nor an object, this throws and the outer
						// catch drops the attributes, leaving the empty Bundle made above.
						attributes.putString(entry.getString("key"), entry.getString("value"));
					}
					// companyName and dateOfBirth are copied out of the attributes into their own
					// fields.
					this.setCompanyName(attributes.getString("companyName"));
					this.setDob(attributes.getString("dateOfBirth"));
				}
			} catch (Exception e) {}
		}
		// Makes sure attributes is never null after construction, even when the JSON has no
		// attributes key.
		if (attributes == null) {
			attributes = new Bundle();
		}
		setPayload();

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAccountId() {
		return accountId;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public long getStoreId() {
		return storeId;
	}

	public void setStoreId(long storeId) {
		this.storeId = storeId;
	}

	public String getFirstName() {
		// A JSON null read as a string arrives as the text "null", and the getter maps it back to
		// a real null.
		return ((firstName != null) && firstName.equals("null")) ? null : firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return ((lastName != null) && lastName.equals("null")) ? null : lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return ((email != null) && email.equals("null")) ? null : email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUniqueId() {
		return this.uniqueId;
	}
	
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhone() {
		return ((phone != null) && phone.equals("null")) ? null : phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean getMessagePermission() {
		return messagePermission;
	}

	public void setMessagePermission(boolean messagePermission) {
		this.messagePermission = messagePermission;
	}

	public boolean getEmailPermission() {
		return emailPermission;
	}

	public void setEmailPermission(boolean emailPermission) {
		this.emailPermission = emailPermission;
	}

	public int getDeliveryPreference() {
		// Derives the value from the email and message permission flags through Utils, not from
		// the field set by setDeliveryPreference.
		return Utils.getDeliveryPreferece(getEmailPermission(), getMessagePermission());
	}

	public void setDeliveryPreference(int deliveryPreference) {
		this.deliveryPreference = deliveryPreference;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("User:id=" + this.id);
		sb.append("|accountId=" + this.accountId);
		sb.append("|storeId=" + this.storeId);
		sb.append("|firstName=" + this.firstName);
		sb.append("|lastName=" + this.lastName);
		sb.append("|email=" + this.email);
		sb.append("|uniqueId=" + this.uniqueId);
		sb.append("|password=" + this.password);
		sb.append("|phone=" + this.phone);
		sb.append("|messagePermission=" + this.messagePermission);
		sb.append("|emailPermission=" + this.emailPermission);
		sb.append("|deliveryPreference=" + this.deliveryPreference);
		sb.append("|age=" + this.age);
		sb.append("|gender=" + this.gender);
		return sb.toString();
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getAge() {
		return this.age;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getGender() {
		return this.gender;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getZip() {
		return this.zip;
	}

	public String getPayload() {
		// Because the payload is rebuilt here, a value stored with setPayload(String) is replaced
		// on the next call.
		setPayload();
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	/**
	 * Builds "key,value;" pairs in a fixed order: profile fields, attribute entries, extraInfo,
	 * companyName, dateOfBirth and storeId, then both permission flags and the delivery
	 * preference. The last three are always written. Example: with only firstName "Ann", no
	 * attributes and storeId 0, the result is
	 * "firstName,Ann;messagePermission,false;emailPermission,false;deliveryPreference," followed
	 * by the value from Utils, with no trailing ';'.
	 */
	public void setPayload() {
		StringBuilder sb = new StringBuilder();
		String base = "";

		sb.append(base);

		// Blank or whitespace-only values are left out entirely rather than written with an empty
		// value.
		if(! checkEmpty(this.firstName))
			sb.append("firstName,").append(this.firstName).append(';');

		if(! checkEmpty(this.lastName)) 
			sb.append("lastName,").append(this.lastName).append(';');

		if(! checkEmpty(this.nickName))
			sb.append("nickName,").append(this.nickName).append(';');

		if(! checkEmpty(this.phone))
			sb.append("phone,").append(this.phone).append(';');

		if(! checkEmpty(this.email))
			sb.append("email,").append(this.email).append(';');

		if(! checkEmpty(this.age))
			sb.append("age,").append(this.age).append(';');

		if(! checkEmpty(this.gender))
			sb.append("gender,").append(this.gender).append(';');

		if(! checkEmpty(this.eventId))
			sb.append("eventId,").append(this.eventId).append(';');

		// The zip field is written under the key "zipcode", the same key the constructor reads.
		if(! checkEmpty(this.zip))
			sb.append("zipcode,").append(this.zip).append(';');

		if (attributes != null) {
			Set<String> keys = attributes.keySet();
			for (String key : keys) {
				// Attribute pairs follow the order of the Bundle's key set, which does not promise
				// insertion order.
				sb.append(key).append(',').append(attributes.get(key)).append(';');
			}
		}
		if (extraInfo != null) sb.append(extraInfo);
		
		if(! checkEmpty(this.companyName))
			sb.append("companyName,").append(companyName).append(';');
		
		// Only null and "" are skipped here; unlike checkEmpty, a whitespace-only date is still
		// written.
		if(this.dob != null && ! this.dob.equals(""))
			sb.append("dateOfBirth,").append(dob).append(';');

		if(this.storeId != 0) {
			sb.append("storeId,").append(this.storeId).append(';');
		} 
		
		// These three pairs are always added, so the string holds at least one ';' before the trim
		// below.
		sb.append("messagePermission,").append(String.valueOf(this.messagePermission)).append(';');
		sb.append("emailPermission,").append(String.valueOf(this.emailPermission)).append(';');
		sb.append("deliveryPreference,").append(this.getDeliveryPreference()).append(';');
		if (newUserName != null) sb.append("newUsername,")
				.append(newUserName).append(';');
		// drop the trailing separator
		try {
			// Removes only the final ';', so the payload ends with the last value.
			sb.deleteCharAt(sb.lastIndexOf(";"));
		} catch (Exception e) {e.printStackTrace();}

		this.payload = sb.toString();
	}
	
	boolean checkEmpty(final String value) {
		// True for null, for "" and for whitespace-only text such as "  ".
		return ((value == null) || (value != null && value.trim().equals("")));
	}
	
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public String getDob() {
		// Never returns null: an unset date becomes "".
		return dob == null ? "" : dob;
	}

	public void setUsername(String username) {
		this.nickName = username;
	}

	public String getUsername() {
		return nickName;
	}

	public Bundle getAttributes() {
		return attributes;
	}

	public String getNewUserName() {
		return newUserName;
	}

	public void setNewUserName(String newUserName) {
		this.newUserName = newUserName;
	}

	public void setSocial(String social) {
		this.social = social;
	}

	public String getSocial() {
		return this.social;
	}

	public void setSocialToken(String socialToken) {
		this.socialToken = socialToken;
	}

	public String getSocialToken() {
		return this.socialToken;
	}

}
