/*
 * Parses a password reset reply nested under "resetPassword" into a status and, when the status
 * type is 0, a url. Both travel across a Parcel in url-then-status order.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordReset implements Parcelable {
	
	private String url;
	private Status status;
	
	public static final Parcelable.Creator<PasswordReset> CREATOR = new Parcelable.Creator<PasswordReset>(){

		@Override
		public PasswordReset[] newArray(int size) {
			return new PasswordReset[size];
		}

		@Override
		public PasswordReset createFromParcel(Parcel source) {
			return new PasswordReset(source);
		}
		
	};

	private PasswordReset(Parcel source){
		url = source.readString();
		status = source.readParcelable(Status.class.getClassLoader());
	}
	
	public PasswordReset(JSONObject jPassword) throws JSONException{
		// If any lookup fails, the catch reads "status" from jPassword. That is the outer object
		// when "resetPassword" is missing, and the inner one when only "url" failed.
		try{
			jPassword = jPassword.getJSONObject("resetPassword");
			status = new Status(jPassword.getJSONObject("status"));
			if(status.getStatusType()==0){
				this.url = jPassword.getString("url");
			}
		} catch(JSONException e){
			status = new Status(jPassword.getJSONObject("status"));
		}
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Order must match the Parcel constructor: url first, then status.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeParcelable(status, 0);
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	public String getUrl(){
		return this.url;
	}

	public void setStatus(Status status){
		this.status = status;
	}
	
	public Status getStatus(){
		return this.status;
	}
}
