/*
 * Holds one store as a map marker, keeping its id, contact details, banner and separate address
 * parts next to a combined address string.
 */
package com.drarivio.maps;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class DrarivioLocationOverlayItem extends OverlayItem {

	private String mStreet;
	private String mCity;
	private String mState;
	private String mZip;

	private Bitmap mBanner;
	private String mAddress;
	private String mPhone;
	private String mEmail;
	
	private long mId;

	public DrarivioLocationOverlayItem(GeoPoint point, long id, String title, String street, String city, String state, String zip, String email, String phone, Bitmap banner) {
		super(point, title, street);
		mBanner = banner;
		// %n inserts the platform line separator. For example, "1 Main St", "Springfield", "IL",
		// "62701" becomes "1 Main St" followed by a new line and "Springfield IL 62701". A null
		// part is printed as "null".
		mAddress = String.format("%s%n%s %s %s", street, city, state, zip);
		mPhone = phone;
		mEmail = email;

		// The separate address setters do not rebuild mAddress, so changing a part later leaves
		// getAddress unchanged.
		setId(id);
		setStreet(street);
		setState(state);
		setCity(city);
		setZip(zip);
	}
	
	public Bitmap getBanner() {
		return mBanner;
	}
	
	public void setBanner(Bitmap banner) {
		this.mBanner = banner;
	}
	
	
	public void setAddress(String address) {
		this.mAddress = address;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setPhone(String mPhone) {
		this.mPhone = mPhone;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setEmail(String mEmail) {
		this.mEmail = mEmail;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setStreet(String mStreet) {
		this.mStreet = mStreet;
	}

	public String getStreet() {
		return mStreet;
	}

	public void setState(String mState) {
		this.mState = mState;
	}

	public String getState() {
		return mState;
	}

	public void setCity(String mCity) {
		this.mCity = mCity;
	}

	public String getCity() {
		return mCity;
	}

	public void setZip(String mZip) {
		this.mZip = mZip;
	}

	public String getZip() {
		return mZip;
	}

	public void setId(long mId) {
		this.mId = mId;
	}

	public long getId() {
		return mId;
	}
}
