/*
 * An immutable saved-card record that is built from JSON or a Parcel and shown in lists through
 * ListableTreeAdapter.Listable. For every field except brand, the JSON constructor accepts two key
 * spellings: it uses the first when present and otherwise falls back to the second. In lists the
 * card appears as its brand text plus the last four digits, and its list id comes from the hash of
 * its token.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCard implements ListableTreeAdapter.Listable {
    public static Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
    public final String brandString;
    /**
     * Read with optString, so a missing "brand" gives an empty string instead of an exception.
     */
    public final String brand;
    public final String last4;
    public final String token;
    public final String userId;
    public final String expiration;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes brand before brandString, and the Parcel constructor must read in this same
        // order.
        dest.writeString(this.brand);
        dest.writeString(this.brandString);
        dest.writeString(this.last4);
        dest.writeString(this.token);
        dest.writeString(this.userId);
        dest.writeString(this.expiration);
    }

    private CreditCard(Parcel in) {
        this.brand = in.readString();
        this.brandString = in.readString();
        this.last4 = in.readString();
        this.token = in.readString();
        this.userId = in.readString();
        this.expiration = in.readString();
    }

    public CreditCard(JSONObject jCard) throws JSONException {
        this.brand = jCard.optString("brand");
        // Each field tries one key and then the other. When neither is present, getString throws
        // JSONException and no card is built.
        if (jCard.has("ccBrand")) {
            this.brandString = jCard.getString("ccBrand");
        } else {
            this.brandString = jCard.getString("brand_string");
        }
        if (jCard.has("ccLastFour")) {
            this.last4 = jCard.getString("ccLastFour");
        } else {
            this.last4 = jCard.getString("last4");
        }
        if (jCard.has("cardId")) {
            this.token = jCard.getString("cardId");
        } else {
            this.token = jCard.getString("token");
        }
        if (jCard.has("userId")) {
            this.userId = jCard.getString("userId");
        } else {
            this.userId = jCard.getString("user_id");
        }

        if (jCard.has("ccExpiration")) {
            this.expiration = jCard.getString("ccExpiration");
        } else {
            this.expiration = jCard.getString("expiration");
        }
    }

    @Override
    public int compare(ListableTreeAdapter.Listable arg0, ListableTreeAdapter.Listable arg1) {
        // All cards compare as equal, so sorting keeps the order they already have.
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getTitle() {
        // Example: brand text "Visa" and last4 "1234" give "Visa - xx1234".
        return this.brandString + " - xx" + this.last4;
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
        // The int hash of the token, widened to long; two different tokens can have the same hash.
        return this.token.hashCode();
    }

    @Override
    public ListableTreeAdapter.Listable[] getChildren() {
        return null;
    }

}
