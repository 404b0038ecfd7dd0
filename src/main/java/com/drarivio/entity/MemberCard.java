package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MemberCard.
 */
public class MemberCard implements Parcelable {
	
	/** The member card number. */
	private String memberCard;
	
	/** The pin. */
	private String pin;
	
	/** The status. */
	private Status status;
	
	/**
	 * Instantiates a new member card.
	 */
	public MemberCard() {
		
	}
	
	/**
	 * Instantiates a new member card.
	 *
	 * @param obj the obj
	 * @throws JSONException the jSON exception
	 */
	public MemberCard(JSONObject obj) throws JSONException {
		// The parameter is replaced by the required inner "memberCard" object. JSONException is
		// thrown if it is missing.
		obj = obj.getJSONObject("memberCard");
		// names and values share index order, so names.getString(i) labels values[i].
		JSONArray names = obj.names();
		JSONArray values = obj.toJSONArray(names);
		
		for (int i = 0; i < values.length(); i++) {
			if (names.getString(i).equals("cardNumber")) {
				setMemberCard(values.getString(i));
			} else if (names.getString(i).equals("pin")) {
				this.pin = values.getString(i);
			}  else if (names.getString(i).equals("status")) {
				this.status = new Status(values.getJSONObject(i));
				// A non-zero status stops the scan. Fields that come after "status" in iteration
				// order stay unset, while earlier ones keep their values.
				if (this.status.getStatusType() != 0){
					break;
				}
			}
		}
	}
	
	/**
	 * Parcel Constructor.
	 *
	 * @param in the in
	 */
	public MemberCard(final Parcel in) {
		// The read order must match writeToParcel: card number, pin, status.
		this.memberCard = in.readString();
		this.pin = in.readString();
		this.status = in.readParcelable(Status.class.getClassLoader());
	}
	
	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}
	
	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	public void setStatus(Status status) {
		this.status = status;
	}
	
	/**
	 * Sets the member card.
	 *
	 * @param memberCard the new member card
	 */
	public void setMemberCard(String memberCard) {
		this.memberCard = memberCard;
	}
	
	/**
	 * Gets the member card.
	 *
	 * @return the member card
	 */
	public String getMemberCard() {
		// Never returns null; an unset card number gives "".
		return memberCard == null ? "" : memberCard;
	}
	
	/**
	 * Gets the pin.
	 *
	 * @return the pin
	 */
	public String getPin() {
		return pin;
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
		dest.writeString(this.memberCard);
		dest.writeString(this.pin);
		dest.writeParcelable(this.status, 0);
	}

	/**
	 * The parcelable.
	 */
	public static final Parcelable.Creator<MemberCard> CREATOR = new Parcelable.Creator<MemberCard>() {
		public MemberCard createFromParcel(Parcel source) {
		     return new MemberCard(source);
		 }
	
		public MemberCard[] newArray(int size) {
		     return new MemberCard[size];
		 }
	};
}
