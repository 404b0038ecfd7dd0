/*
 * An immutable product entry parsed from JSON with a sku, a title and a distribution; it can be
 * passed through a Parcel and listed through ListableTreeAdapter.Listable. The distribution is
 * either a single amount or a min-max range, and -1 marks whichever form is not in use.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class EpayProduct implements ListableTreeAdapter.Listable {

	public static Parcelable.Creator<EpayProduct> CREATOR = new Parcelable.Creator<EpayProduct>() {
		public EpayProduct createFromParcel(Parcel in) {
			return new EpayProduct(in);
		}
		
		public EpayProduct[] newArray(int size) {
			return new EpayProduct[size];
		}
	};
	public final String id;
	public final String description;
	/**
	 * -1 when the JSON gives a range, in which case minDistribution and maxDistribution hold the
	 * bounds.
	 */
	public final long distribution;
	public final long minDistribution;
	public final long maxDistribution;
	
	/**
	 * The field order here must match the order the Parcel constructor reads in.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.description);
		dest.writeLong(this.distribution);
		dest.writeLong(this.minDistribution);
		dest.writeLong(this.maxDistribution);
	}
	
	private EpayProduct(Parcel in) {
		this.id = in.readString();
		this.description = in.readString();
		this.distribution = in.readLong();
		this.minDistribution = in.readLong();
		this.maxDistribution = in.readLong();
	}
	
	/**
	 * Every field is null or 0; unlike in the JSON constructor, 0 rather than -1 marks the unused
	 * distribution values here.
	 */
	public EpayProduct() {
		this.id = null;
		this.description = null;
		this.distribution = 0;
		this.minDistribution = 0;
		this.maxDistribution = 0;
	}

	public EpayProduct(JSONObject jProduct) throws JSONException {
		this.id = jProduct.getString("sku");
		this.description = jProduct.getString("title");
		final String d = jProduct.getString("distribution");
		// distribution is either a single value or a "min-max" range
		if (d.indexOf('-') > -1) {
			// Example: "5-10" gives min 5, max 10 and distribution -1, while "25" takes the else
			// branch and gives distribution 25 with both bounds set to -1.
			final String[] ds = d.split("\\-");
			this.minDistribution = Long.parseLong(ds[0]);
			this.maxDistribution = Long.parseLong(ds[1]);
			this.distribution = -1l;
		} else {
			this.distribution = Long.parseLong(d);
			this.maxDistribution = -1l;
			this.minDistribution = -1l;
		}
		
	}

	@Override
	public int compare(ListableTreeAdapter.Listable arg0, ListableTreeAdapter.Listable arg1) {
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getTitle() {
		return this.description;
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
		// Parses the sku as a long on each call; a sku that is not numeric makes Long.parseLong
		// throw NumberFormatException.
		return Long.parseLong(this.id);
	}

	@Override
	public ListableTreeAdapter.Listable[] getChildren() {
		return null;
	}
	
	@Override
	public String toString() {
		// Returns the title, so converting the product to a string shows its title.
		return this.description;
	}

}
