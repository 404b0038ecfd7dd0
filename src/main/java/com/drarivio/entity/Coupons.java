/*
 * A list of coupons parsed from the "deals" section of a JSON response together with its status,
 * which can travel in a Parcel. Coupons are read only when the status type is 0; otherwise the
 * array stays null. The inner "deals" value may be an array or a single object, and both shapes
 * are accepted. getDealWithId searches the array in order for a matching id.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coupons implements Parcelable {
    public static Parcelable.Creator<Coupons> CREATOR = new Parcelable.Creator<Coupons>() {
        public Coupons createFromParcel(Parcel in) {
            return new Coupons(in);
        }

        public Coupons[] newArray(int size) {
            return new Coupons[size];
        }
    };
    private Coupon[] coupons;

    private Status status;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Writes the coupons first and then the status, and the Parcel constructor reads them in
        // that same order.
        dest.writeParcelableArray(this.coupons, 0);
        dest.writeParcelable(this.status, this.status.describeContents());
    }

    private Coupons(Parcel in) {
        Parcelable[] rawCoupons = in.readParcelableArray(Coupon.class.getClassLoader());
        // A null array written to the parcel reads back as null and is kept null here, not turned
        // into an empty array.
        this.coupons = rawCoupons == null ? null : new Coupon[rawCoupons.length];
        for (int i = 0; rawCoupons != null && i < rawCoupons.length; i++) {
            // readParcelableArray returns Parcelable[], so each entry is cast to Coupon one at a
            // time.
            this.coupons[i] = (Coupon) rawCoupons[i];
        }
        this.status = in.readParcelable(Status.class.getClassLoader());
    }

    public Coupons(JSONObject jCoupons) throws JSONException {
        final JSONObject couponObject = jCoupons.getJSONObject("deals");
        setStatus(new Status(couponObject.getJSONObject("status")));
        if (status.getStatusType() == 0) {
            JSONArray coupons;
            try {
                // getJSONArray throws when "deals" is a single object, which sends control to the
                // catch.
                coupons = couponObject.getJSONArray("deals");
            } catch (JSONException ignored) {
                // a single deal comes as an object instead of an array
                this.coupons = new Coupon[1];
                this.coupons[0] = new Coupon(couponObject.getJSONObject("deals"));
                return;
            }
            this.coupons = new Coupon[coupons.length()];
            for (int i = 0; i < coupons.length(); i++) {
                try {
                    // A coupon that fails to parse is logged and its slot is left null, so the
                    // array length still matches the JSON array.
                    this.coupons[i] = new Coupon(coupons.getJSONObject(i));
                } catch (JSONException ignored) {
                    Log.e("Drarivio","coupon in index "+i+" failed to load correctly.");
                }
            }
        }
    }

    /**
     * Skips null slots and returns the first coupon whose id matches. Returns null when none
     * matches or when there are no coupons.
     */
    public Coupon getDealWithId(long id) {
        if (coupons != null) {
            for (Coupon currentCoupon : coupons)
                if (currentCoupon != null && currentCoupon.getId() == id) {
                    return currentCoupon;
                }
        } else {
            return null;
        }
        return null;
    }

    public Coupon[] getCoupons() {
        return coupons;
    }

    public void setCoupons(Coupon[] coupons) {
        this.coupons = coupons;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
