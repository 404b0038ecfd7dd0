/*
 * Turns a user's transaction-summary JSON into eight immutable display strings and moves them
 * between components through a Parcel. The strings are currency saved and spent and points earned
 * and spent, each with a count. The JSON constructor and the Parcel constructor both fill every
 * field, and writeToParcel and the Parcel constructor must keep the same field order. In tree
 * lists only the points totals are shown, in the title.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionSummary implements ListableTreeAdapter.Listable {

	/**
	 * Rebuilds instances through the private Parcel constructor, which reads the strings in the
	 * order writeToParcel wrote them.
	 */
	public static Parcelable.Creator<TransactionSummary> CREATOR = new Parcelable.Creator<TransactionSummary>() {
		@Override
		public TransactionSummary createFromParcel(Parcel source) {
			return new TransactionSummary(source);
		}

		@Override
		public TransactionSummary[] newArray(int size) {
			return new TransactionSummary[size];
		}
	};

	public final String currencySaved;
	public final String currencySavedCount;
	public final String currencySpent;
	public final String currencySpentCount;
	public final String pointsEarned;
	public final String pointsEarnedCount;
	public final String pointsSpent;
	public final String pointsSpentCount;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.currencySaved);
		dest.writeString(this.currencySavedCount);
		dest.writeString(this.currencySpent);
		dest.writeString(this.currencySpentCount);
		dest.writeString(this.pointsEarned);
		dest.writeString(this.pointsEarnedCount);
		dest.writeString(this.pointsSpent);
		dest.writeString(this.pointsSpentCount);
	}

	/**
	 * Reads the eight strings in exactly the order writeToParcel writes them; reordering either
	 * side shifts every value into the wrong field.
	 */
	private TransactionSummary(Parcel source) {
		this.currencySaved = source.readString();
		this.currencySavedCount = source.readString();
		this.currencySpent = source.readString();
		this.currencySpentCount = source.readString();
		this.pointsEarned = source.readString();
		this.pointsEarnedCount = source.readString();
		this.pointsSpent = source.readString();
		this.pointsSpentCount = source.readString();
	}

	public TransactionSummary(JSONObject json) throws JSONException {

		// getJSONObject throws JSONException if either wrapper object is absent, so construction
		// fails instead of producing an empty summary.
		JSONObject jsonObject = json.getJSONObject("userTransactionsSummaryRequest").getJSONObject("userTransactionsSummary");
		// optString gives an empty string for a missing key, which emptyToZero turns into "0".
		currencySaved = emptyToZero(jsonObject.optString("currencySaved"));
		currencySavedCount = emptyToZero(jsonObject.optString("currencySavedCount"));
		currencySpent = emptyToZero(jsonObject.optString("currencySpent"));
		currencySpentCount = emptyToZero(jsonObject.optString("currencySpentCount"));
		pointsEarned = emptyToZero(jsonObject.optString("pointsEarned"));
		pointsEarnedCount = emptyToZero(jsonObject.optString("pointsEarnedCount"));
		pointsSpent = emptyToZero(jsonObject.optString("pointsSpent"));
		pointsSpentCount = emptyToZero(jsonObject.optString("pointsSpentCount"));

	}

	private static final String emptyToZero(String s) {
		// Null, empty or whitespace-only input becomes "0"; for example "  " gives "0", while
		// "12.50" is kept unchanged.
		return s == null || s.trim().length() == 0 ? "0" : s;
	}

	@Override
	public int compare(ListableTreeAdapter.Listable arg0, ListableTreeAdapter.Listable arg1) {
		return 0;
	}

	@Override
	public String getTitle() {
		// With pointsEarned "120" and pointsSpent "30" this gives two lines: "Points Earned: 120"
		// and "Points Used: 30".
		return "Points Earned: " + pointsEarned + "\nPoints Used: " + pointsSpent;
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
		// Uses the hash of the pointsEarned text, so two summaries with the same points earned get
		// the same id.
		return pointsEarned.hashCode();
	}

	@Override
	public ListableTreeAdapter.Listable[] getChildren() {
		return null;
	}
}
