/*
 * Wraps the media items from one query reply together with its status, for parceling and for
 * display in ListableTreeAdapter as a parent whose children are the items. The JSON constructor
 * accepts a reply wrapped in a mediaList object with a status, or an unwrapped one, and parses
 * each item with DrarivioMedia. Parcel reading and writing keep the order media array, then
 * status.
 */
package com.drarivio.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.entity.Image;
import com.drarivio.entity.Status;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a media query intent
 */
public class MediaList implements ListableTreeAdapter.Listable, Parcelable {

	private DrarivioMedia[] mMedia;

	private Status status;

	public MediaList(JSONObject json) throws JSONException {
		JSONObject medialist = null;
		try {
			medialist = json.getJSONObject("mediaList");
		} catch (JSONException e) {
			// do nothing, the response may not be wrapped in a mediaList object
		}

		try {
			if (medialist != null) {
				status = new Status(medialist.getJSONObject("status"));
			}
		} catch (JSONException e) {
			// do nothing, the response may carry no status
		}

		// Status type 0 parses the wrapped list; with no status the top-level object is parsed;
		// any other status leaves an empty array, so getMedia is not null once the JSON
		// constructor returns.
		if ((status != null && status.getStatusType() == 0)) {
			extractMedia(medialist);
		} else if (status == null) {
			extractMedia(json);
		} else {
			mMedia = new DrarivioMedia[0];
		}

	}

	private void extractMedia(JSONObject medialist) throws JSONException {
		try {
			// mediaList may be an array, giving one item per element, or a single object, which
			// ends up in a one-element array; if it is neither, the JSONException from the
			// fallback leaves the constructor.
			JSONArray vals = medialist.getJSONArray("mediaList");
			mMedia = new DrarivioMedia[vals.length()];
			for (int i = 0; i < vals.length(); i++) {
				mMedia[i] = new DrarivioMedia(vals.getJSONObject(i));
			}
		} catch (JSONException e) {
			// a single media item is sent as an object rather than an array
			mMedia = new DrarivioMedia[1];
			mMedia[0] = new DrarivioMedia(medialist.getJSONObject("mediaList"));
		}
	}

	public DrarivioMedia[] getMedia() {
		return mMedia;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static Parcelable.Creator<MediaList> CREATOR = new Parcelable.Creator<MediaList>() {
		public MediaList createFromParcel(Parcel in) {
			return new MediaList(in);
		}

		public MediaList[] newArray(int size) {
			return new MediaList[size];
		}
	};

	private MediaList(Parcel source) {
		// readParcelableArray returns a plain Parcelable[], so the items are cast one by one
		// rather than casting the array.
		Parcelable[] rawMedia = source.readParcelableArray(DrarivioMedia.class.getClassLoader());
		mMedia = new DrarivioMedia[rawMedia.length];
		for (int i = 0; i < rawMedia.length; i++) {
			mMedia[i] = (DrarivioMedia) rawMedia[i];
		}
		status = source.readParcelable(Status.class.getClassLoader());
	}

	public DrarivioMedia getMediaAt(int index) {
		return mMedia == null ? null : mMedia[index];
	}

	public DrarivioMedia[] getMediaByType(String mediaType) {
		DrarivioMedia[] ret = null;
		if (mMedia != null && mMedia.length != 0) {
			ArrayList<DrarivioMedia> mediaByType = new ArrayList<DrarivioMedia>();

			for (DrarivioMedia media : mMedia) {
				// Matches category exactly and keeps order: categories video, audio, video asked
				// for video give two items.
				if (mediaType.equals(media.getCategory())) {
					mediaByType.add(media);
				}
			}

			ret = new DrarivioMedia[mediaByType.size()];
			mediaByType.toArray(ret);
		} else {
			ret = new DrarivioMedia[0];
		}
		return ret;
	}

	@Override
	public int compare(ListableTreeAdapter.Listable object1, ListableTreeAdapter.Listable object2) {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int param) {
		parcel.writeParcelableArray(mMedia, 0);
		parcel.writeParcelable(status, 0);
	}

	@Override
	public String getTitle() {
		// The first item's category serves as the list's title, null when the list is empty.
		String category = null;
		if (mMedia != null && mMedia.length > 0 && mMedia[0] != null) {
			category = mMedia[0].getCategory();
		}
		return category;
	}

	@Override
	public String getSummary() {
		return null;
	}

	@Override
	public Image getIcon() {
		return null;
	}

	@Override
	public int getDefaultIconId() {
		return 0;
	}

	@Override
	public long getId() {
		return 0;
	}

	@Override
	public com.drarivio.adapters.ListableTreeAdapter.Listable[] getChildren() {
		return mMedia;
	}

	public Status getStatus() {
		return status;
	}

}
