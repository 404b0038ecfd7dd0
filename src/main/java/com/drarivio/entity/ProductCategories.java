/*
 * Wraps a list of product categories. The list is built from a JSON array element by element in
 * array order, or restored from a Parcel through writeList and readList.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductCategories implements Parcelable {
	
	public static Parcelable.Creator<ProductCategories> CREATOR = new Creator<ProductCategories>() {

		@Override
		public ProductCategories createFromParcel(Parcel source) {
			return new ProductCategories(source);
		}

		@Override
		public ProductCategories[] newArray(int size) {
			return new ProductCategories[size];
		}
	};
	
	private final ArrayList<ProductCategory> categories;
	
	@SuppressWarnings("unchecked")
	private ProductCategories(Parcel source) {
		categories = new ArrayList<ProductCategory>();
		// The class loader lets readList locate ProductCategory's CREATOR for each stored element.
		source.readList(categories, ProductCategory.class.getClassLoader());
	}
	
	public ProductCategories(JSONArray json) throws JSONException {
		categories = new ArrayList<ProductCategory>();
		// An empty array gives an empty list; any element that is not an object, or that lacks
		// "id" or "name", throws JSONException.
		for(int i=0; i<json.length(); i++){
			categories.add(new ProductCategory(json.getJSONObject(i)));
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(categories);
	}
	
	public ArrayList<ProductCategory> getCategories(){
		return categories;
	}

}
