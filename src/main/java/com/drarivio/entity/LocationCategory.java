package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class LocationCategory.
 */
public class LocationCategory implements ListableTreeAdapter.Listable {
	
	/** The id. */
	public final String id;
	
	/** The name. */
	public final String name;
	
	/** The count. */
	public final String count;
	
	/** The url. */
	public final String url;
	
	/** The parent id. */
	public final String parentId;
	
	/** The children. */
	private final ArrayList<LocationCategory> children = new ArrayList<LocationCategory>();
	
	/**
	 * Parcel Constructor
	 *
	 * @param in the in
	 */
	private LocationCategory(final Parcel in) {
		// The read order must match writeToParcel: id, name, count, url, parentId, then children.
		this.id = in.readString();
		this.name = in.readString();
		this.count = in.readString();
		this.url = in.readString();
		this.parentId = in.readString();
		// Children are read recursively, so the whole subtree is restored.
		in.readList(this.children, LocationCategory.class.getClassLoader());
	}
	
	/**
	 * Constructor for inserting the default "All"
	 *
	 * @param id the id
	 * @param name the name
	 * @param count the count
	 * @param url the url
	 * @param parentId the parent id
	 */
	public LocationCategory(String id, String name, String count, String url, String parentId) {
		// Children start empty here. This constructor is used for the synthetic "All Locations"
		// entry.
		this.id = id;
		this.name = name;
		this.count = count;
		this.url = url;
		this.parentId = parentId;
	}
	
	/**
	 * Json constructor
	 *
	 * @param obj the obj
	 * @throws JSONException the jSON exception
	 */
	public LocationCategory(JSONObject obj) throws JSONException {
		// id, name and count are required and throw JSONException if absent. url defaults to ""
		// and parentId to "0".
		this.id = obj.getString("id");
		this.name = obj.getString("name");
		this.count = obj.getString("count");
		this.url = obj.optString("url");
		this.parentId = obj.optString("parentId", "0");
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
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeString(this.count);
		dest.writeString(this.url);
		dest.writeString(this.parentId);
		dest.writeList(this.children);
	}
	
	/**
	 * Adds the child.
	 *
	 * @param child the child
	 */
	public void addChild(LocationCategory child) {
		this.children.add(child);
	}
	
	/**
	 * Insert child.
	 *
	 * @param child the child
	 */
	public void insertChild(LocationCategory child) {
		// insertChild puts the child first, while addChild appends it.
		this.children.add(0, child);
	}
	
	/**
	 * The parcelable.
	 */
	public static Parcelable.Creator<LocationCategory> CREATOR =
		new Parcelable.Creator<LocationCategory>() {
			public LocationCategory createFromParcel(final Parcel in) {
				return new LocationCategory(in);
			}

			public LocationCategory[] newArray(final int size) {
				return new LocationCategory[size];
			}
	};

	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#compare(com.drarivio.adapters.ListableTreeAdapter.Listable, com.drarivio.adapters.ListableTreeAdapter.Listable)
	 */
	public int compare(ListableTreeAdapter.Listable object1, ListableTreeAdapter.Listable object2) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getTitle()
	 */
	public String getTitle() {
		return this.name;
	}

	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getSummary()
	 */
	public String getSummary() {
		// A count of "-1" means no summary is shown.
		if ("-1".equals(this.count)) {
			return null;
		}
		return this.count;
	}

	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getDefaultIconId()
	 */
	public int getDefaultIconId() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getId()
	 */
	public long getId() {
		// The id must be a numeric string: "12" gives 12, and anything else throws
		// NumberFormatException.
		return Long.parseLong(id);
	}
	
	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getIcon()
	 */
	public Image getIcon() {
		// An empty url means no icon. The image id is derived from the url's hash, so equal urls
		// give equal ids.
		if (this.url.length() > 0) {
			return new Image(this.url.hashCode(), 0L, this.url);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.drarivio.adapters.ListableTreeAdapter.Listable#getChildren()
	 */
	public ListableTreeAdapter.Listable[] getChildren() {
		// Returns a copy, so changes to the array do not affect the children list.
		return this.children.toArray(new LocationCategory[this.children.size()]);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// For example, "Parks:5".
		return this.name + ":" + this.count;
	}
}
