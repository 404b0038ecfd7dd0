/*
 * Holds a session token with its expiry, security level and status, plus whether the account is a
 * parent account, which defaults to true. It can be built empty, copied, set from explicit values,
 * or parsed from a JSON reply. When parsing, the token and expiry are read only when the status
 * type is 0.
 */
package com.drarivio.entity;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityToken {

    private Status status;
    private String securityToken;
    private long tokenExpiry;
    private int securityLevel;
    private boolean isParentAccount = true;

    public SecurityToken() {
        // A new Status has statusType 0, the same value as Status.SUCCESS.
        status = new Status();
    }
    
    /**
     * The Status object is shared with the source rather than duplicated.
     */
    public SecurityToken(SecurityToken toCopy){
        this.securityLevel = toCopy.securityLevel;
        this.securityToken = toCopy.securityToken;
        this.status = toCopy.status;
        this.tokenExpiry = toCopy.tokenExpiry;
    }
    
    public SecurityToken(String token, long expiry, int securityLevel){
    	this.securityToken = token;
    	this.tokenExpiry = expiry;
    	setSecurityLevel(securityLevel);
    	// Builds a success status locally, so a token made from stored values reports
    	// Status.SUCCESS with the message "Success".
    	Status status = new Status();
    	status.setStatusType(Status.SUCCESS);
    	status.setMessage("Success");
    	this.status = status;
    }

    public SecurityToken(JSONObject jSecToken) throws JSONException {
        setStatus(new Status(jSecToken.getJSONObject("status")));
        if (status.getStatusType() == 0) {
            JSONArray names = jSecToken.names();
            // Values come back in the order of names, so index i pairs each key with its value.
            // Keys other than the two below are ignored, and missing ones leave the defaults of
            // null and 0.
            JSONArray values = jSecToken.toJSONArray(names);
            for (int i = 0; i < names.length(); i++) {
                if (names.getString(i).equals("securityToken")) {
                    // The token arrives URL-encoded, so "%3D" becomes "=" here.
                    setSecurityToken(Uri.decode(values.getString(i)));
                } else if (names.getString(i).equals("tokenExpiry")) {
                    setTokenExpiry(values.getLong(i));
                }
            }
        }
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SecurityToken:");
        sb.append("securityToken=" + securityToken);
        sb.append("|status=" + status);
        sb.append("|expiry=" + tokenExpiry);
        return sb.toString();
    }

    public void setTokenExpiry(long tokenExpiry) {
        this.tokenExpiry = tokenExpiry;
    }

    public long getTokenExpiry() {
        return tokenExpiry;
    }

    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    public int getSecurityLevel() {
        return securityLevel;
    }

    public boolean isParentAccount() {
        return isParentAccount;
    }

    public void setIsParentAccount(boolean isParentAccount) {
        this.isParentAccount = isParentAccount;
    }
}
