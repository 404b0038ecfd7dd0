package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class created to parse campaign/advertisement json strings returned from the business services
 */
public class Ad implements Parcelable {

	private String title;
	private String text;
	private String advertiserName;
	private Image image;
	private String clickToCall;
	private String clickToUrl;
	private String campaignID;

	private Status status;


	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match Ad(Parcel): title, text, advertiserName, clickToCall,
		// clickToUrl, status, campaignID, image.
		dest.writeString( title );
		dest.writeString( text );
		dest.writeString( advertiserName );
		dest.writeString( clickToCall );
		dest.writeString( clickToUrl );
		// status must be non-null here, because its describeContents() is called.
		dest.writeParcelable( status, status.describeContents() );

		dest.writeString( campaignID );
		dest.writeParcelable( image,  0 );


	}

	public static Parcelable.Creator<Ad> CREATOR =
		new Parcelable.Creator<Ad>() {
		public Ad createFromParcel(Parcel in) {
			return new Ad(in);
		}

		public Ad[] newArray( int s ) {
			return null;
		}
	};

	/*
	 * Parcelable constructor
	 */
	private Ad(Parcel in) {
		title = in.readString();
		text = in.readString();
		advertiserName = in.readString();
		clickToCall = in.readString();
		clickToUrl = in.readString();
		status = in.readParcelable( Status.class.getClassLoader() );

		campaignID = in.readString();
		image =  in.readParcelable( Image.class.getClassLoader() );

	}

	/**
	 * default constructor
	 */
	public Ad () {
		super();
	}

	/**
	 * 
	 * @param advertisementJSON the JSONObject received from the business services
	 * @throws JSONException
	 */
	public Ad (JSONObject advertisementJSON) throws JSONException {
		// The "ad" and "status" keys are required, or a JSONException is thrown. Other fields are
		// filled only when the status type is 0. Otherwise only status is set.
		JSONObject root = advertisementJSON.getJSONObject("ad");
		Status s = new Status(root.getJSONObject("status"));

		setStatus(s);
		if ( s.getStatusType() == 0 ){
			JSONArray names = root.names();
			// toJSONArray(names) returns the values in the same order as names, so index i pairs a
			// key with its value. Keys not listed below are ignored.
			JSONArray values = root.toJSONArray( names );

			for(int i = 0; i < values.length(); i++) {
				if(names.getString(i).equals("advertiserName")) {
					advertiserName = values.getString(i);
				} else if(names.getString(i).equals("text")) {
					text = values.getString(i);
				} else if(names.getString(i).equals("title")) {
					title = values.getString(i);
				} else if(names.getString(i).equals("clickToCall")) {
					clickToCall = values.getString(i);
				} else if(names.getString(i).equals("clickToUrl")) {
					clickToUrl = values.getString(i);
				} else if(names.getString(i).equals("id")) {
					campaignID = values.getString(i);
				} else if(names.getString(i).equals("image")) {
					// "image" must be a JSON object, or getJSONObject throws.
					image = new Image( values.getJSONObject(i) );
				}
			}
		}
	}

	/**
	 * 
	 * @param status
	 * requires a Status object
	 */
	public Ad(Status status){
		this.status =  status;
	}



	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}
	/**
	 * @return the advertiserName
	 */
	public String getAdvertiserName() {
		return advertiserName;
	}
	/**
	 * @param advertiserName the advertiserName to set
	 */
	public void setAdvertiserName(String advertiserName) {
		this.advertiserName = advertiserName;
	}
	/**
	 * @return the image
	 */
	public Image getImage() {
		return image;
	}
	/**
	 * @param image the image to set
	 */
	public void setImage(Image image) {
		this.image = image;
	}
	/**
	 * @return the clickToCall
	 */
	public String getClickToCall() {
		return clickToCall;
	}
	/**
	 * @param clickToCall the clickToCall to set
	 */
	public void setClickToCall(String clickToCall) {
		this.clickToCall = clickToCall;
	}
	/**
	 * @return the clickToUrl
	 */
	public String getClickToUrl() {
		return clickToUrl;
	}
	/**
	 * @param clickToUrl the clickToUrl to set
	 */
	public void setClickToUrl(String clickToUrl) {
		this.clickToUrl = clickToUrl;
	}

	/**
	 * @return the campaignID
	 */
	public String getCampaignID() {
		return campaignID;
	}

	/**
	 * @return the image id, or -1 if there is no image
	 */
	public long getImageId() {
		// -1 means there is no image.
		return image == null ? -1 : image.getImageId();
	}

	/**
	 * @param campaignID the campaignID to set
	 */
	public void setCampaignID(String campaignID) {
		this.campaignID = campaignID;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}


	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Ad:title=" + title);
		sb.append("|text=" + text);
		sb.append("|advertiserName=" + advertiserName);
		sb.append("|image=" + image);
		sb.append("|clickToCall=" + clickToCall);
		sb.append("|clickToUrl=" + clickToUrl);
		sb.append("|status=" + status);
		
		return sb.toString();
	}

}
