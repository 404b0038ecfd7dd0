/*
 * Value holder for a remote picture, built from JSON, from explicit values or from a Parcel. Apart
 * from accessors it only carries its four fields through parcels via CREATOR and writeToParcel,
 * which must agree on field order.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote picture: its server id (the key of the media cache), the URL it is fetched from and a
 * drawable shown until it arrives. A default resource of 0 or less means none.
 */
public class Image implements Parcelable {

	private long imageId;
	private long lastUpdateDate;
	private String url;
	private int defaultResource;

	/**
	 * Android uses it to rebuild an Image from a Parcel, e.g. when a Location's parcel reads its
	 * icon.
	 */
	public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
		public Image createFromParcel(Parcel source) {
			return new Image(source);
		}

		public Image[] newArray(int size) {
			return new Image[size];
		}
	};

	/**
	 * No id, no URL and no default resource.
	 */
	public Image() {
	}

	public Image(long imageId, long lastUpdateDate, String url) {
		// The default resource stays 0 here, so there is no placeholder until setDefaultResource
		// is called.
		this.imageId = imageId;
		this.lastUpdateDate = lastUpdateDate;
		this.url = url;
	}

	/**
	 * Reads {"id":..,"url":..[,"lastUpdateDate":..]}; id and url are required.
	 */
	public Image(JSONObject json) throws JSONException {
		imageId = json.getLong("id");
		url = json.getString("url");
		// optLong gives 0 when the key is absent.
		lastUpdateDate = json.optLong("lastUpdateDate");
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	private Image(Parcel source) {
		imageId = source.readLong();
		lastUpdateDate = source.readLong();
		url = source.readString();
		// defaultResource is never set from JSON, yet it travels through the parcel so a chosen
		// placeholder survives.
		defaultResource = source.readInt();
	}

	public long getImageId() {
		return imageId;
	}

	public void setImageId(long imageId) {
		this.imageId = imageId;
	}

	public void setLastUpdateDate(long lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getDefaultResource() {
		return defaultResource;
	}

	public void setDefaultResource(int defaultResource) {
		this.defaultResource = defaultResource;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(imageId);
		dest.writeLong(lastUpdateDate);
		dest.writeString(url);
		dest.writeInt(defaultResource);
	}
}
