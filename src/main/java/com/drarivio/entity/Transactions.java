/*
 * Holds a growing, paged list of Transaction objects built from JSON arrays and remembers whether
 * the server may have more. The JSON constructor loads the first page and addTransactions appends
 * later pages. Each of them sets hasMore by comparing the page size with the count asked for.
 * getLastId exposes the id of the last loaded item, and the whole list travels through a Parcel as
 * an array followed by the flag.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

public class Transactions implements Parcelable {

	public static Parcelable.Creator<Transactions> CREATOR = new Parcelable.Creator<Transactions>() {
		@Override
		public Transactions createFromParcel(Parcel source) {
			return new Transactions(source);
		}

		@Override
		public Transactions[] newArray(int size) {
			return new Transactions[size];
		}
	};

	private Transaction[] transactions;
	private boolean hasMore;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag is written after the array as 1 or 0, and the Parcel constructor reads them in
		// the same order.
		dest.writeParcelableArray(transactions, 0);
		dest.writeInt((hasMore) ? 1 : 0);
	}

	private Transactions(Parcel source) {
		Parcelable[] rawTransactions = source
				.readParcelableArray(CreditCard.class.getClassLoader());
		transactions = new Transaction[rawTransactions.length];
		for (int i = 0; i < rawTransactions.length; i++) {
			transactions[i] = (Transaction) rawTransactions[i];
		}
		hasMore = (source.readInt() == 1) ? true : false;
	}

	public Transactions() {
		transactions = new Transaction[0];
	}

	public Transactions(JSONArray json, int requestedCount) throws JSONException {
		transactions = new Transaction[json.length()];
		for (int i = 0; i < json.length(); i++) {
			transactions[i] = new Transaction(json.getJSONObject(i));
		}
		// A full page means more may follow: asking for 20 and getting 20 sets hasMore, while
		// getting 12 clears it.
		hasMore = transactions.length >= requestedCount;
	}

	public void addTransactions(JSONArray json, int requestedCount) throws JSONException {
		int curLen = transactions.length;
		// A null array counts as an empty page, so the list stays as is and hasMore becomes true
		// only when requestedCount is zero or below.
		int newLen = json == null ? 0 : json.length();
		Transaction[] combined = new Transaction[curLen + newLen];

		// Old items keep their positions, and the new page fills the slots after them.
		System.arraycopy(transactions, 0, combined, 0, transactions.length);
		transactions = combined;
		for (int i = 0; i < newLen; i++) {
			transactions[i + curLen] = new Transaction(json.getJSONObject(i));
		}
		hasMore = newLen >= requestedCount;
	}

	public String getLastId() {
		// Returns "0" for an empty list; otherwise it returns the id of the most recently appended
		// transaction.
		return (transactions.length == 0) ? "0"
				: transactions[transactions.length - 1].id;
	}

	public Transaction[] getTransactions() {
		// Returns the internal array itself, so changes the caller makes to it alter this list.
		return transactions;
	}

	public boolean hasMore() {
		return hasMore;
	}

}
