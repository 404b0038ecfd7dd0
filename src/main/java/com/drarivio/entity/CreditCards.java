/*
 * Holds the saved cards parsed from a JSON array and passes them through a Parcel as one array.
 * The cards keep the order of the JSON array, and getCreditCards returns the internal array
 * itself, not a copy.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

public class CreditCards implements Parcelable {
    public static Parcelable.Creator<CreditCards> CREATOR = new Parcelable.Creator<CreditCards>() {
        public CreditCards createFromParcel(Parcel in) {
            return new CreditCards(in);
        }

        public CreditCards[] newArray(int size) {
            return new CreditCards[size];
        }
    };
    private CreditCard[] cards;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(this.cards, 0);
    }

    private CreditCards(Parcel in) {
        Parcelable[] rawCards = in.readParcelableArray(CreditCard.class.getClassLoader());
        // Copies each entry into a typed array, since readParcelableArray returns Parcelable[].
        this.cards = new CreditCard[rawCards.length];
        for (int i = 0; i < rawCards.length; i++) {
            this.cards[i] = (CreditCard) rawCards[i];
        }
    }

    public CreditCards(JSONArray jCards) throws JSONException {
        this.cards = new CreditCard[jCards.length()];
        for (int i = 0; i < jCards.length(); i++) {
            // A card that lacks its required keys throws JSONException here, so the whole list
            // fails to build.
            this.cards[i] = new CreditCard(jCards.getJSONObject(i));
        }
    }

    public CreditCard[] getCreditCards() {
        return this.cards;
    }

}
