/*
 * Represents one account transaction read from JSON or a Parcel, with every value kept as a
 * string, and presents it as a leaf list entry. getTitle turns the type and amount into a label,
 * and getSummary joins the name and description.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction implements ListableTreeAdapter.Listable {
	 public static Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {

		@Override
		public Transaction createFromParcel(Parcel source) {
			return new Transaction(source);
		}

		@Override
		public Transaction[] newArray(int size) {
			return new Transaction[size];
		}
	};

	public final String accountId;
	public final String amount;
	public final String createDate;
	public final String description;
	public final String id;
	public final String name;
	public final String type;
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(accountId);
		dest.writeString(amount);
		dest.writeString(createDate);
		dest.writeString(description);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(type);
	}
	
	private Transaction(Parcel source) {
		accountId = source.readString();
		amount = source.readString();
		createDate = source.readString();
		description = source.readString();
		id = source.readString();
		name = source.readString();
		type = source.readString();
	}
	
	public Transaction(JSONObject jTransaction) throws JSONException {
		accountId = jTransaction.getString("accountId");
		amount = jTransaction.getString("amount");
		createDate = jTransaction.getString("createDate");
		// Only description is optional: optString yields an empty string when it is absent, while
		// any other missing key throws JSONException.
		description = jTransaction.optString("description");
		id = jTransaction.getString("id");
		name = jTransaction.getString("name");
		type = jTransaction.getString("type");
	}
	
	public int describeContents() {
		return 0;
	}

	@Override
	public int compare(ListableTreeAdapter.Listable lhs, ListableTreeAdapter.Listable rhs) {
		return 0;
	}


	@Override
	public String getTitle() {
		String ret = null;
		
		if ("POINTS_EARNED".equals(type)) {
			// Singular only when amount is exactly "1": "1" gives "Earned 1 Point" and "5" gives
			// "Earned 5 Points".
			ret = String.format("Earned %s Point%s", amount, amount.equals("1") ? "" : "s");
		}
		else if ("POINTS_SPENT".equals(type)) {
			ret = String.format("Used %s Point%s", amount, amount.equals("1") ? "" : "s");
		}
		else if ("CURRENCY_SAVED".equals(type)) {
			// The amount is taken in hundredths, so "250" becomes "Saved $2.50"; a non-numeric
			// amount throws NumberFormatException.
			double amountd = Double.parseDouble(amount);
			amountd /= 100;
			ret = String.format("Saved $%.2f", amountd);
		}
		else {
			// Any other type, including null, is treated as a purchase with the same division by
			// 100.
			double amountd = Double.parseDouble(amount);
			amountd /= 100;
			ret = String.format("Purchase of $%.2f", amountd);
		}
		return ret;
	}

	@Override
	public String getSummary() {
		// A name of "Coffee" with a description of "Large" gives "Coffee\nLarge"; a null
		// description gives the name alone.
		return name + (description == null ? "" : "\n" + description);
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
		return Long.parseLong(id);
	}

	@Override
	public ListableTreeAdapter.Listable[] getChildren() {
		return null;
	}

}
