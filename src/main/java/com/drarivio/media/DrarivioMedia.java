/*
 * Holds one media item, built from a server JSON object or from a Parcel, and exposes it to
 * ListableTreeAdapter as a leaf sorted by priority. The JSON constructor walks each key once,
 * filling fields, taking the category from the attributes entries and building an Image thumbnail
 * from thumbUrl or imageUrl. The Parcel constructor and writeToParcel share one field order, so a
 * new field needs the same slot in both.
 */
package com.drarivio.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.R;
import com.drarivio.entity.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The glory... the actual media
 */
public class DrarivioMedia implements ListableTreeAdapter.Listable {

	private long id;
	private String mimeType;
	private String name;
	private String description;
	private String path;
	private String imageUrl;
	private int priority;
	private Image thumbnail;
	private String category;

	/**
	 * Orders media by priority
	 */
	@Override
	public int compare(ListableTreeAdapter.Listable object1, ListableTreeAdapter.Listable object2) {
		// Sorts by ascending priority. A null argument compares as equal, and a non-DrarivioMedia
		// argument throws ClassCastException.
		int compare = 0;
		if (object1 != null && object2 != null) {
			DrarivioMedia m1 = (DrarivioMedia) object1;
			DrarivioMedia m2 = (DrarivioMedia) object2;

			// Example: priorities 1 and 3 give a negative result, so the priority-1 item sorts
			// first; equal priorities give 0.
			compare = new Integer(m1.priority).compareTo(new Integer(m2.priority));
		}

		return compare;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Copies field by field; the thumbnail reference is shared with the other instance, not
	 * cloned, so changes to that Image show in both.
	 */
	public DrarivioMedia(DrarivioMedia other) {
		this.id = other.id;
		this.mimeType = other.mimeType;
		this.name = other.name;
		this.description = other.description;
		this.path = other.path;
		this.imageUrl = other.imageUrl;
		this.priority = other.priority;
		this.thumbnail = other.thumbnail;
		this.category = other.category;
	}

	/**
	 * names and values come back in matching order, so index i pairs each key with its value;
	 * unknown keys are ignored and absent ones keep their defaults, e.g. priority stays 0.
	 */
	public DrarivioMedia(JSONObject json) throws JSONException {
		JSONArray names = json.names();
		JSONArray values = json.toJSONArray(names);
		for (int i = 0; i < values.length(); i++) {

			if (names.getString(i).equals("description")) {
				setDescription(values.getString(i));
			} else if (names.getString(i).equals("id")) {
				setId(values.getLong(i));
			} else if (names.getString(i).equals("mimeType")) {
				mimeType = values.getString(i);
			} else if (names.getString(i).equals("name")) {
				name = values.getString(i);
			} else if (names.getString(i).equals("description")) {
				description = values.getString(i);
			} else if (names.getString(i).equals("url")) {
				path = values.getString(i);
			} else if (names.getString(i).equals("imageUrl")) {
				imageUrl = values.getString(i);
			} else if (names.getString(i).equals("priority")) {
				// The value is read as a string so both 3 and "3" parse; text that is not an
				// integer, such as "high", logs the trace and falls back to priority 1.
				String temp = values.getString(i);
				try {
					priority = Integer.valueOf(temp);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					priority = 1;
				}

			}

			// the category is taken from the "category" attribute entry
			if (names.getString(i).equals("attributes")) {
				try {
					JSONObject attributes = values.getJSONObject(i);
					// The entry value may be a single object or an array of objects, and
					// optJSONArray returns null when it is not an array. In the array case the
					// last entry keyed category wins; a malformed entry is logged and leaves
					// category as set so far.
					if (attributes.optJSONArray("entry") == null) {
						JSONObject entry = attributes.getJSONObject("entry");
						String value = entry.getString("value");
						String name = entry.getString("key");
						if ("category".equals(name)) {
							category = value;
						}

					} else {
						JSONArray entry = attributes.getJSONArray("entry");
						for (int j = 0; j < entry.length(); j++) {
							String value = entry.getJSONObject(j).getString("value");
							String name = entry.getJSONObject(j).getString("key");
							if ("category".equals(name)) {
								category = value;
							}
						}
					}
				} catch (JSONException e) {
					Log.e(getClass().getSimpleName(), e.toString());
				}
			} else if (names.getString(i).equals("thumbUrl") || names.getString(i).equals("imageUrl")) {

				// The thumbnail id comes from the imageId query parameter: a URL whose query holds
				// imageId=42 yields 42, while a missing or non-numeric value makes Long.valueOf
				// throw and the id stays 0. When both thumbUrl and imageUrl appear, whichever key
				// is reached later replaces the thumbnail.
				Uri uri = Uri.parse(values.getString(i));
				String thumbid = uri.getQueryParameter("imageId");
				long tidl = 0;
				try {
					tidl = Long.valueOf(thumbid);
				} catch (Exception e) {
				}
				thumbnail = new Image(tidl, System.currentTimeMillis(), values.getString(i));

				// Shows the loading drawable until the real image arrives.
				thumbnail.setDefaultResource(R.drawable.ic_loading);
			}

		}

	}

	public static Parcelable.Creator<DrarivioMedia> CREATOR = new Parcelable.Creator<DrarivioMedia>() {
		public DrarivioMedia[] newArray(int size) {
			return new DrarivioMedia[size];
		}

		@Override
		public DrarivioMedia createFromParcel(Parcel source) {
			return new DrarivioMedia(source);
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; any mismatch shifts every
	 * later value.
	 */
	private DrarivioMedia(Parcel source) {
		id = source.readLong();
		mimeType = source.readString();
		name = source.readString();
		description = source.readString();
		path = source.readString();
		imageUrl = source.readString();
		priority = source.readInt();
		thumbnail = (Image) source.readParcelable(Image.class.getClassLoader());
		category = source.readString();
	}

	public void writeToParcel(Parcel parcel, int param) {
		parcel.writeLong(id);
		parcel.writeString(mimeType);
		parcel.writeString(name);
		parcel.writeString(description);
		parcel.writeString(path);
		parcel.writeString(imageUrl);
		parcel.writeInt(priority);
		// writeParcelable accepts a null thumbnail, and the matching readParcelable then returns
		// null.
		parcel.writeParcelable(thumbnail, thumbnail == null ? 0 : thumbnail.describeContents());
		parcel.writeString(category);
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getSummary() {
		return description;
	}

	@Override
	public Image getIcon() {
		return thumbnail;
	}

	@Override
	public int getDefaultIconId() {
		return 0;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public com.drarivio.adapters.ListableTreeAdapter.Listable[] getChildren() {
		return null;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Image getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Image thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setId(long id) {
		this.id = id;
	}

}
