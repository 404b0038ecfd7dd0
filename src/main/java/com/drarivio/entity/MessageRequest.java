package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the status and message of a requestMessages response.
 */
public class MessageRequest implements Parcelable {
	
	/** The status. */
	Status status;
	
	/** The message. */
	String message;

	/**
	 * Json Constructor.
	 *
	 * @param responseBodyAsJSON the response body as json
	 * @throws JSONException the jSON exception
	 */
	public MessageRequest(JSONObject responseBodyAsJSON) throws JSONException {
		// Both "messageRequest" and its "status" are required; a missing one throws JSONException.
		JSONObject mr = responseBodyAsJSON.getJSONObject("messageRequest");
		this.status = new Status(mr.getJSONObject("status"));
		// message is read, and required, only for status type 0. For other statuses it stays null.
		if (this.status.getStatusType() == 0) {
			this.message = mr.getString("message");
		}
	}
	
	/**
	 * Parcel Constructor.
	 *
	 * @param in the in
	 */
	public MessageRequest(final Parcel in) {
		// The read order must match writeToParcel: status first, then message.
		this.status = in.readParcelable(Status.class.getClassLoader());
		this.message = in.readString();
	}
	
	/**
	 * The parcelable.
	 */
	public static Parcelable.Creator<MessageRequest> CREATOR =
		new Parcelable.Creator<MessageRequest>() {
			public MessageRequest createFromParcel(final Parcel in) {
				return new MessageRequest(in);
			}

			public MessageRequest[] newArray(final int size) {
				return new MessageRequest[size];
			}
	};
		
	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}
	
	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.status, 0);
		dest.writeString(this.message);		
	}
}
