/*
 * Turns a category count JSON reply into an array of Category objects and carries that array
 * through a Parcel.
 */
package com.drarivio.Chamber;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryRequest implements Parcelable {

	Category[] mCategories;
	
	public CategoryRequest(JSONObject json) throws JSONException
	{
		// The list is read from nameCountPairs.nameCountPairs, which may be an array of name and
		// count objects or, for a single entry, one object that becomes a one-element array; if
		// neither is present mCategories stays null.
		JSONObject object = json.optJSONObject("nameCountPairs");
		JSONArray valuepairs = object.optJSONArray("nameCountPairs");
		if (valuepairs != null)
		{
			mCategories = new Category[valuepairs.length()];
			JSONObject item;
			for (int i = 0; i < valuepairs.length(); i++)
			{
				item = valuepairs.getJSONObject(i);
				// getString and getInt throw JSONException when an entry lacks name or count,
				// which aborts the whole construction.
				mCategories[i] = new Category(item.getString("name"), item.getInt("count"));
			}	
		}
		else
		{
			JSONObject item = object.optJSONObject("nameCountPairs");
			if (item != null)
			{
				mCategories = new Category[1];
				mCategories[0] = new Category(item.getString("name"), item.getInt("count"));
			}
		}
	}
	
	public CategoryRequest()
	{
		mCategories = new Category[0];
	}

	private CategoryRequest(Parcel s) {
		
		// A null array written by writeToParcel reads back as null here, which leaves mCategories
		// null.
		Parcelable[] cats = s.readParcelableArray(Category.class.getClassLoader());
		
		if (cats != null)
		{
			mCategories = new Category[cats.length];
			for (int i = 0; i < cats.length; i++)
				mCategories[i] = (Category)cats[i];
		}
		
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelableArray(mCategories, 0);
	}
	
	public static Parcelable.Creator<CategoryRequest> CREATOR = new Parcelable.Creator<CategoryRequest>() {
		public CategoryRequest createFromParcel(Parcel src) {
			return new CategoryRequest(src);
		}

		public CategoryRequest[] newArray(int size) {
			return new CategoryRequest[size];
		}
	};
}
