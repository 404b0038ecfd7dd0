/*
 * A single product category with a string id and name, read from JSON or a Parcel and shown as a
 * leaf entry through the ListableTreeAdapter.Listable methods: its title and toString are the
 * name, and it has no summary, icon or children.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategory implements ListableTreeAdapter.Listable {
	 public static Parcelable.Creator<ProductCategory> CREATOR = new Parcelable.Creator<ProductCategory>() {

		@Override
		public ProductCategory createFromParcel(Parcel source) {
			return new ProductCategory(source);
		}

		@Override
		public ProductCategory[] newArray(int size) {
			return new ProductCategory[size];
		}
	};
	
	public final String id;
	public final String name;
	/**
	 * Writes id then name, the order the Parcel constructor reads them back in.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}
	
	private ProductCategory(Parcel source) {
		id = source.readString();
		name = source.readString();
	}
	
	public ProductCategory(JSONObject json) throws JSONException {
		id = json.getString("id");
		name = json.getString("name");
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns 0 for every pair, so any two entries compare as equal.
	 */
	@Override
	public int compare(ListableTreeAdapter.Listable lhs, ListableTreeAdapter.Listable rhs) {
		return 0;
	}

	@Override
	public String getTitle() {
		return name;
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
		// The id is kept as a string and parsed on each call; a non-numeric id such as "abc"
		// throws NumberFormatException.
		return Long.parseLong(id);
	}
	
	@Override
	public String toString(){
		return name;
	}

	@Override
	public ListableTreeAdapter.Listable[] getChildren() {
		return null;
	}

}
