/*
 * A coupon record that is filled from a deal JSON object, passed between Android components in a
 * Parcel and shown as a list item through ListableTreeAdapter.Listable. The JSON constructor
 * matches each key by name, sets the fields it knows, and then makes sure there is an image and
 * non-null legal text. Purchase and redemption counts are kept as strings and parsed when needed
 * for the available count and the increments. Ordering goes through one static comparator shared
 * by all coupons; it puts new coupons first and then sorts by expiry, unless it is replaced with
 * setComparator.
 */
package com.drarivio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.R;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coupon implements ListableTreeAdapter.Listable {

    /**
     * Builds each coupon with the private Parcel constructor, which reads the fields in the order
     * writeToParcel writes them.
     */
    public static Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
    private long id;
    private String title;
    private String description;
    private String offerCode;
    /**
     * Filled from the JSON key "legalese"; the JSON constructor sets it to an empty string when
     * that key is absent.
     */
    private String leaglease;

    private long startDate;
    private long expiryDate;

    private long lastUpdateDate;

    private boolean isNew;

    private boolean scratchRedemptionEnabled;
    private boolean cardRedemptionEnabled;

    private Image image;

    private String shareBody;

    /**
     * The JSON constructor never sets this, so it stays -1 until setAssociatedStore is called.
     */
    private long storeId = -1;

    /**
     * The counts are stored as the strings the JSON gives; getNumAvailable and the increment
     * methods parse them each time.
     */
    private String points;
    private String numberOfPurchases;
    private String numberOfRedemptions;

    private boolean requiresPurchase;

    public Coupon() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding or moving a field means changing
     * both methods together, or every later field gets the wrong value.
     */
    private Coupon(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.description = in.readString();
        this.offerCode = in.readString();
        this.leaglease = in.readString();
        this.startDate = in.readLong();
        this.expiryDate = in.readLong();
        this.lastUpdateDate = in.readLong();
        this.storeId = in.readLong();
        this.shareBody = in.readString();
        this.image = in.readParcelable(Image.class.getClassLoader());
        // The three flags arrive packed in one boolean array, in the order isNew, scratch, card.
        boolean[] ba = in.createBooleanArray();
        this.isNew = ba[0];
        this.scratchRedemptionEnabled = ba[1];
        this.cardRedemptionEnabled = ba[2];
        this.points = in.readString();
        this.numberOfPurchases = in.readString();
        this.numberOfRedemptions = in.readString();
        // requiresPurchase was written as an int, 1 for true and 0 for false.
        this.requiresPurchase = in.readInt() != 0;
    }

    public Coupon(JSONObject jDeal) throws JSONException {
        // names() and toJSONArray(keys) list keys and values in the same order, so index j pairs
        // each key with its value; keys not matched below are ignored.
        JSONArray keys = jDeal.names();
        JSONArray vals = jDeal.toJSONArray(keys);
        for (int j = 0; j < vals.length(); j++) {
            if (keys.getString(j).equals("description")) {
                setDescription(vals.getString(j));
            } else if (keys.getString(j).equals("expiryDate")) {
                setExpiryDate(vals.getLong(j));
            } else if (keys.getString(j).equals("id")) {
                setId(vals.getLong(j));
            } else if (keys.getString(j).equals("offerCode")) {
                setOfferCode(vals.getString(j));
            } else if (keys.getString(j).equals("startDate")) {
                setStartDate(vals.getLong(j));
            } else if (keys.getString(j).equals("title")) {
                setTitle(vals.getString(j));
            } else if (keys.getString(j).equals("image")) {
                setImage(new Image(vals.getJSONObject(j)));
            } else if (keys.getString(j).equals("lastUpdateDate")) {
                setLastUpdateDate(vals.getLong(j));
            } else if (keys.getString(j).equals("legalese")) {
                setLeaglease(vals.getString(j));
            } else if (keys.getString(j).equals("scratchRedemptionEnabled")) {
                this.scratchRedemptionEnabled = vals.getBoolean(j);
            } else if (keys.getString(j).equals("cardRedemptionEnabled")) {
                this.cardRedemptionEnabled = vals.getBoolean(j);
            } else if (keys.getString(j).equals("points")) {
                setPoints(vals.getString(j));
            } else if (keys.getString(j).equals("numberOfPurchases")) {
                setNumPurchases(vals.getString(j));
            } else if (keys.getString(j).equals("redeemedCount")) {
                setNumRedemptions(vals.getString(j));
            } else if (keys.getString(j).equals("requiresPurchase")) {
                setRequiresPurchase(vals.getBoolean(j));
            }
        }
        // A missing image gets a placeholder with id 0, so getIcon does not return null for a
        // coupon built from JSON.
        if (this.image == null) {
            this.image = new Image();
            this.image.setImageId(0);
        }
        // The generic coupon drawable is set as the default on the image of every JSON-built
        // coupon, including an image that came from the JSON.
        this.image.setDefaultResource(R.drawable.coupongeneric);
        if (this.leaglease == null) {
            this.leaglease = "";
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.offerCode);
        dest.writeString(this.leaglease);
        dest.writeLong(this.startDate);
        dest.writeLong(this.expiryDate);
        dest.writeLong(this.lastUpdateDate);
        dest.writeLong(this.storeId);
        dest.writeString(this.shareBody);
        // Flags come from the image's own describeContents, or 0 when there is no image.
        dest.writeParcelable(this.image, this.image == null ? 0 : this.image
                .describeContents());
        // Packed as one array, which the Parcel constructor unpacks by position.
        dest.writeBooleanArray(new boolean[] { this.isNew,
                this.scratchRedemptionEnabled, this.cardRedemptionEnabled });
        dest.writeString(points);
        dest.writeString(numberOfPurchases);
        dest.writeString(numberOfRedemptions);
        dest.writeInt(this.requiresPurchase ? 1 : 0);
    }

    public boolean isNew() {
        return this.isNew;
    }

    public void setNew(boolean isnew) {
        this.isNew = isnew;
    }

    public boolean requiresPurchase() {
        return this.requiresPurchase;
    }

    public void setRequiresPurchase(boolean require) {
        this.requiresPurchase = require;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOfferCode() {
        return offerCode;
    }

    public void setOfferCode(String offerCode) {
        this.offerCode = offerCode;
    }

    public void setAssociatedStore(long storeId) {
        this.storeId = storeId;
    }

    public long getAssociatedStore() {
        return this.storeId;
    }

    public String getShareBody() {
        return this.shareBody;
    }

    public void setShareBody(String shareBody) {
        this.shareBody = shareBody;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();

        sb.append("Coupon:id=" + id);
        sb.append("|title=" + title);
        sb.append("|description=" + description);
        sb.append("|offerCode=" + offerCode);
        sb.append("|startDate=" + startDate);
        sb.append("|expiryDate=" + expiryDate);
        // getNumAvailable shows 0 here when either count is not a number.
        sb.append("|numAvailable=" + getNumAvailable());
        sb.append("|requiresPurchase=" + requiresPurchase);
        return sb.toString();
    }

    public boolean isScratchRedemptionEnabled() {
        return this.scratchRedemptionEnabled;
    }

    public void setScratchRedemptionEnabled(boolean isEnabled) {
        this.scratchRedemptionEnabled = isEnabled;
    }

    public boolean isCardRedemptionEnabled() {
        return this.cardRedemptionEnabled;
    }

    public long getImageId() {
        // -1 marks a coupon with no image at all, which is different from the placeholder id 0 set
        // by the JSON constructor.
        return this.image == null ? -1 : this.image.getImageId();
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        // Creates an empty image on the first call so callers always get an object; after that,
        // getIcon and getImageId see the new image too.
        if (image == null) {
            image = new Image();
        }
        return this.image;
    }

    public void setLastUpdateDate(long updateDate) {
        this.lastUpdateDate = updateDate;
    }

    public long getLastUpdateDate() {
        return this.lastUpdateDate;
    }

    public void setLeaglease(String l) {
        this.leaglease = l;
    }

    public String getLeaglease() {
        return this.leaglease;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getStartDate() {
        return this.startDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public long getExpiryDate() {
        return this.expiryDate;
    }

    public void setPoints(String pts) {
        this.points = pts;
    }

    public String getPoints() {
        return this.points;
    }

    public void setNumPurchases(String num) {
        this.numberOfPurchases = num;
    }

    public String getNumberOfPurchases() {
        return this.numberOfPurchases;
    }

    public void setNumRedemptions(String num) {
        this.numberOfRedemptions = num;
    }

    public String getNumRedemptions() {
        return this.numberOfRedemptions;
    }

    /**
     * Returns purchases minus redemptions, so "10" and "3" give 7. A null or non-numeric count
     * makes Integer.valueOf throw, and the method then returns 0.
     */
    public int getNumAvailable() {
        try {
            final int numP = Integer.valueOf(this.numberOfPurchases).intValue();
            final int numR = Integer.valueOf(this.numberOfRedemptions).intValue();
            return numP - numR;
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Parses the count, adds one and stores it back as text, so "4" becomes "5". If the count is
     * null or not a number, it stays unchanged and the stack trace is printed.
     */
    public void incrementNumPurchases() {
        try {
            final int num = Integer.valueOf(this.numberOfPurchases).intValue();
            this.numberOfPurchases = String.valueOf(num + 1);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Works like incrementNumPurchases, but on the redemption count.
     */
    public void incrementNumRedemptions() {
        try {
            final int num = Integer.valueOf(this.numberOfRedemptions).intValue();
            this.numberOfRedemptions = String.valueOf(num + 1);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public Image getIcon() {
        return this.image;
    }

    @Override
    public int getDefaultIconId() {
        return R.drawable.coupongeneric;
    }

    @Override
    public ListableTreeAdapter.Listable[] getChildren() {
        return null;
    }

    /**
     * Static, so one comparator orders every coupon list in the process, and setComparator changes
     * all of them.
     */
    private static Comparator<Coupon> sComparator;

    public static void setComparator(Comparator<Coupon> comparator) {
        sComparator = comparator;
    }

    public static Comparator<Coupon> getComparator() {
        // Falls back to StandardCompare on first use when no comparator was set.
        if (sComparator == null) {
            sComparator = new StandardCompare();
        }
        return sComparator;
    }

    /**
     * Hands off to the shared comparator only when both items are non-null coupons; any other pair
     * counts as equal.
     */
    @Override
    public int compare(ListableTreeAdapter.Listable lhs, ListableTreeAdapter.Listable rhs) {
        if (lhs != null && rhs != null && lhs instanceof Coupon && rhs instanceof Coupon) {
            return Coupon.getComparator().compare((Coupon) lhs, (Coupon) rhs);
        }
        return 0;
    }

    /**
     * New coupons come before the others, and among coupons with the same newness the earlier
     * expiry comes first. Example: a new coupon expiring at 200 against an old one at 100 gives
     * -1, so the new one leads; two old ones at 100 and 200 also give -1.
     */
    public static class StandardCompare implements Comparator<Coupon> {
        @Override
        public int compare(Coupon lhs, Coupon rhs) {
            final boolean oneIsNew = lhs.isNew;
            final boolean twoIsNew = rhs.isNew;
            if (oneIsNew != twoIsNew) {
                return oneIsNew ? -1 : 1;
            } else {
                // Compares the two values instead of subtracting them, so a long difference never
                // has to be cast to an int result, where it could change sign.
                return (lhs.expiryDate < rhs.expiryDate) ? -1 : (lhs.expiryDate > rhs.expiryDate) ? 1
                        : 0;
            }
        }
    }
}
