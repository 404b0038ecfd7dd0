/*
 * Collects the products parsed from the "products" value of a JSON object and passes them through
 * a Parcel as a list. That value may be an array or a single object.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpayProducts implements Parcelable {
	public static Parcelable.Creator<EpayProducts> CREATOR = new Parcelable.Creator<EpayProducts>() {
		public EpayProducts createFromParcel(Parcel in) {
			return new EpayProducts(in);
		}

		public EpayProducts[] newArray(int size) {
			return new EpayProducts[size];
		}
	};

	/**
	 * Final and filled in place by both constructors; getProducts returns this same list, so
	 * changes a caller makes also change it.
	 */
	private final ArrayList<EpayProduct> products = new ArrayList<EpayProduct>();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeList and readList keep the element order, so a parcel round trip gives back the
		// same sequence.
		dest.writeList(EpayProducts.this.products);
	}

	private EpayProducts(Parcel in) { 
			in.readList(EpayProducts.this.products, EpayProduct.class.getClassLoader());	}

	public EpayProducts(JSONObject jProducts) throws JSONException {
		// Any exception while reading the array leads to the catch, which reads "products" as one
		// object.
		try {
			final JSONArray a = jProducts.getJSONArray("products");
			for (int i = 0; i < a.length(); i++) {
				products.add(new EpayProduct(a.getJSONObject(i)));
			}
		} catch (Exception e) {
			// a single product comes as an object instead of an array
			products.add(new EpayProduct(jProducts.getJSONObject("products")));
		}
	}

	public ArrayList<EpayProduct> getProducts() {
		return this.products;
	}

}
