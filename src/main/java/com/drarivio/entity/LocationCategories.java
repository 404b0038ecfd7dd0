package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Class LocationCategories.
 */
public class LocationCategories implements Parcelable {
	
	/**
	 * Constructor for LocationCategories
	 *
	 * @param array the array
	 * @throws JSONException the jSON exception
	 */
	public LocationCategories(JSONArray array) throws JSONException {
		// All categories are built before linking, so a parent that appears after its child in the
		// array is still found.
		LocationCategory [] cats = new LocationCategory[array.length()];
		for (int i = 0; i < array.length(); i++) {
			cats[i] = new LocationCategory(array.getJSONObject(i));
		}
		/*
		 * Run through the categories putting the categories that have
		 * a parent in array as children to that parent in a final ArrayList of LocationCategories.(in this instance)
		 */
		for (LocationCategory l : cats) {
			boolean hasParent = false;
			// "0" marks a top-level category, and the JSON constructor defaults a missing parentId
			// to "0".
			if (!l.parentId.equals("0")) {
				// Find parent for l in array cats
				for (LocationCategory p : cats) {
					// The first category whose id matches is used, so with duplicate ids only one
					// of them gets the child.
					if (p.id.equals(l.parentId)) {
						p.addChild(l);
						hasParent = true;
						break;
					}
				}
				// A category whose parent is not in the array is kept as top-level rather than
				// dropped.
				if (!hasParent) {
					// Can't find parent add the category to this class's categories
					categories.add(l);
				}
			} else {
				categories.add(l);
			}
		}
		
		/*
		 * Scrub categories adding the 'all' category.
		 */
		for (LocationCategory c : cats) {
			// This runs after all linking. Every category with children gets an "All Locations"
			// child at index 0. It reuses the parent's id, count and url, and uses the parent's id
			// as its parentId.
			if (c.getChildren().length > 0) {
				LocationCategory l = new LocationCategory(c.id, "All Locations", c.count, c.url, c.id);
				c.insertChild(l);
			}
		}
	}
	
	/**
	 * Parcelable Constructor
	 *
	 * @param in the in
	 */
	private LocationCategories(final Parcel in) {
		// The categories field initializer runs before this body, so the list is non-null even
		// though it is declared below.
		in.readList(categories, LocationCategory.class.getClassLoader());
	}
		
	/**
	 * The categories.
	 */
	private final ArrayList<LocationCategory> categories = new ArrayList<LocationCategory>();
	
	
	/**
	 * Gets the location categories.
	 *
	 * @return the location categories
	 */
	public LocationCategory[] getLocationCategories() {
		return this.categories.toArray(new LocationCategory[this.categories.size()]);
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The parcelable.
	 */
	public static Parcelable.Creator<LocationCategories> CREATOR =
		new Parcelable.Creator<LocationCategories>() {
			public LocationCategories createFromParcel(final Parcel in) {
				return new LocationCategories(in);
			}

			public LocationCategories [] newArray(final int size) {
				return new LocationCategories [size];
			}
	};
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Only the top-level list is written. Each child subtree travels through
		// LocationCategory.writeToParcel.
		dest.writeList(this.categories);
	}
}
