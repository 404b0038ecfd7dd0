package com.drarivio.entity;

import android.text.format.Time;

import com.drarivio.util.BigBrother;

/**
 * This object enables clients to manipulate metrics.
 * See {@link BigBrother} for additional documentation.
 */
public class DrarivioMetric {

	/** The m time stamp. */
	private String mTimeStamp;
	
	/** The m event type. */
	private String mEventType; 
	
	/** The m sub type. */
	private String mSubType;
	
	/** The m action. */
	private String mAction;
	
	/** The m status. */
	private String mStatus;
	
	/** The m text. */
	private String mText;
	
	/** The m zip code. */
	private String mZipCode;
	
	/** The m lat. */
	private String mLat;
	
	/** The m long. */
	private String mLong;
		
	/**
	 * Instantiates a new drarivio metric. The zip code and coordinates
	 * are ignored; the current location is used instead.
	 *
	 * @param eventType the event type
	 * @param subType the sub type
	 * @param action the action
	 * @param status the status
	 * @param text the text
	 * @param zipCode the zip code
	 * @param latitude the latitude
	 * @param longitude the longitude
	 */
	public DrarivioMetric(
            final String eventType,
            final String subType,
            final String action,
            final String status,
            final String text,
            final String zipCode,
            final String latitude,
            final String longitude
    ) {
		// Delegating here means mZipCode stays null and is serialized as an empty field.
		this(eventType, subType, action, status, text);
	}
	
	/**
	 * Instantiates a new drarivio metric.
	 *
	 * @param eventType the event type
	 * @param subType the sub type
	 * @param action the action
	 * @param status the status
	 * @param text the text
	 */
	public DrarivioMetric(
            final String eventType,
            final String subType,
            final String action,
            final String status,
            final String text
    ) {
		// The location is read at construction time. When it is null, mLat and mLong stay null and
		// serialize as empty fields.
		this(eventType, subType, action, status, text, BigBrother.getLocation());
	}
	
	/**
	 * Creates a new DrarivioMetric object. This constructor manually determines
	 * the content of each metric.
	 */
	private DrarivioMetric(
            final String eventType,
            final String subType,
            final String action,
            final String status,
            final String text,
			final android.location.Location location
    ) {
		Time t = new Time();
		t.setToNow();
		// The timestamp is stored as epoch milliseconds in a decimal string.
		mTimeStamp = String.valueOf(t.toMillis(true));
		mEventType = eventType;
		mSubType = subType;
		mAction = action;
		mStatus = status;
		mText = text;
		
		if (location != null) {
			mLat = String.valueOf(location.getLatitude());
			mLong = String.valueOf(location.getLongitude());
			// Coordinates are cut to 16 characters, not rounded: "-93.26501081234567" becomes
			// "-93.265010812345".
			if (mLat != null && mLat.length() > 16) {
				mLat = mLat.substring(0, 16);
			}
			if (mLong != null && mLong.length() > 16) {
				mLong = mLong.substring(0, 16);
			}
		}
	}
	
	/**
	 * Converts the metric to its string representation.
	 *
	 * @return the string
	 */
	public String toPayloadString() {
		StringBuilder b = new StringBuilder();
		// There are always nine colon-separated fields in this fixed order. Null fields print as
		// "", so positions never shift. For example, eventType "login", text "ok" and no location
		// give "<millis>:login::::ok:::".
		b.append(getmTimeStamp()).append(':')
		.append(getmEventType()).append(':')
		.append(getmSubType()).append(':')
		.append(getmAction()).append(':')
		.append(getmStatus()).append(':')
		.append(getmText()).append(':')
		.append(getmZipCode()).append(':')
		.append(getmLat()).append(':')
		.append(getmLong());
		
		return b.toString();
	}
	
	/**
	 * Gets the m time stamp.
	 *
	 * @return the m time stamp
	 */
	public String getmTimeStamp() {
		return mTimeStamp;
	}

	/**
	 * Sets the m time stamp.
	 *
	 * @param mTimeStamp the new m time stamp
	 */
	public void setmTimeStamp(String mTimeStamp) {
		this.mTimeStamp = mTimeStamp;
	}
	
	/**
	 * Gets the m event type.
	 *
	 * @return the m event type
	 */
	public String getmEventType() {
		// Null is returned as "" so that toPayloadString keeps an empty field rather than printing
		// "null".
		return mEventType == null ? "" : mEventType;
	}

	/**
	 * Sets the m event type.
	 *
	 * @param mEventType the new m event type
	 */
	public void setmEventType(String mEventType) {
		this.mEventType = mEventType;
	}

	/**
	 * Gets the m sub type.
	 *
	 * @return the m sub type
	 */
	public String getmSubType() {
		return mSubType == null ? "" : mSubType;
	}

	/**
	 * Sets the m sub type.
	 *
	 * @param mSubType the new m sub type
	 */
	public void setmSubType(String mSubType) {
		this.mSubType = mSubType;
	}

	/**
	 * Gets the mAction.
	 *
	 * @return the mAction
	 */
	public String getmAction() {
		return mAction == null ? "" : mAction;
	}
	
	/**
	 * Sets the mAction.
	 *
	 * @param action the new action
	 */
	public void setmAction(String action) {
		this.mAction = action;
	}
	
	/**
	 * Gets the m status.
	 *
	 * @return the m status
	 */
	public String getmStatus() {
		return mStatus == null ? "" : mStatus;
	}
	
	/**
	 * Sets the m status.
	 *
	 * @param status the new status
	 */
	public void setmStatus(String status) {
		this.mStatus = status;
	}
	
	/**
	 * Gets the m text.
	 *
	 * @return the m text
	 */
	public String getmText() {
		return mText == null ? "" : mText;
	}
	
	/**
	 * Sets the m text.
	 *
	 * @param text the new text
	 */
	public void setmText(String text) {
		this.mText = text;
	}
	
	/**
	 * Gets the zip code.
	 *
	 * @return the zip code
	 */
	public String getmZipCode() {
		return mZipCode == null ? "" : mZipCode;
	}
	
	/**
	 * Sets the zip code.
	 *
	 * @param zipCode the new zip code
	 */
	public void setmZipCode(String zipCode) {
		this.mZipCode = zipCode;
	}
	
	/**
	 * Gets the m lat.
	 *
	 * @return the m lat
	 */
	public String getmLat() {
		return mLat == null ? "" : mLat;
	}
	
	/**
	 * Sets the m lat.
	 *
	 * @param mLat the new m lat
	 */
	public void setmLat(String mLat) {
		this.mLat = mLat;
	}
	
	/**
	 * Gets the m long.
	 *
	 * @return the m long
	 */
	public String getmLong() {
		return mLong == null ? "" : mLong;
	}
	
	/**
	 * Sets the m long.
	 *
	 * @param mLong the new m long
	 */
	public void setmLong(String mLong) {
		this.mLong = mLong;
	}

	/**
	 * Builder for the metric.
	 */
	public static class Builder {
		
		/**
		 * Any field left unset is passed as null and serialized as an empty payload field.
		 */
		private String eventType;
		private String subType;
		private String action;
		private String status;
		private String text;

		public Builder eventType(final String eventType) {
			this.eventType = eventType;
			return this;
		}

		public Builder subType(final String subType) {
			this.subType = subType;
			return this;
		}

		public Builder action(final String action) {
			this.action = action;
			return this;
		}

		public Builder status(final String status) {
			this.status = status;
			return this;
		}

		public Builder text(final String text) {
			this.text = text;
			return this;
		}

		public DrarivioMetric build() {
			// The timestamp and location are captured when build() runs, not when the builder is
			// created.
			return new DrarivioMetric(eventType, subType, action, status, text);
		}
	}
}
