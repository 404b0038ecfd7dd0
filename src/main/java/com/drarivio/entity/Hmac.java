/*
 * Reads seven string fields from a JSON object into public final fields. Every key except user_id
 * is required, and getString throws JSONException when one is absent, while a missing user_id
 * leaves userId null.
 */
package com.drarivio.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Hmac {
    public final String apiUrl;
    public final String timestamp;
    public final String publisherId;
    public final String hmac;
    public final String businessId;
    public final String securityToken;
    public final String userId;
    
    public Hmac(JSONObject json) throws JSONException {
        apiUrl = json.getString("api_url");
        timestamp = json.getString("timestamp");
        publisherId = json.getString("publisher_id");
        hmac = json.getString("hmac");
        businessId = json.getString("business_id");
        securityToken = json.getString("security_token");
        userId = json.optString("user_id", null);
    }
}
