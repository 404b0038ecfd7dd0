/*
 * Defines the coupons table: its column names, the CREATE TABLE statement built from them, a
 * default sort order and the projection the adapter reads coupons with. Each coupon row can point
 * at a media row through its image column. The projection renames cid to _id, so cursors expose
 * the coupon's server id as the row id.
 */
package com.drarivio.providers;

import android.provider.BaseColumns;

public interface CouponConstants extends BaseColumns {
	public static final String COUPON_TABLE = "coupons";
	/**
	 * The column constants are compile-time Strings, so their values are inlined here even though
	 * they are declared further down. cid is UNIQUE, so there is at most one row per coupon id.
	 * Deleting the referenced media row cascades to the coupon.
	 */
	public static final String CREATE_COUPON_TABLE = "CREATE TABLE " + COUPON_TABLE
	+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
	+ CouponConstants.TITLE + " TEXT, "
	+ CouponConstants.DESC + " TEXT, "
	+ CouponConstants.STARTDATE + " INTEGER, "
	+ CouponConstants.EXPIRY + " INTEGER, "
	+ CouponConstants.CID + " INTEGER UNIQUE, "
	+ CouponConstants.OFFERCODE + " TEXT DEFAULT \"OFFER CODE\", "
	+ CouponConstants.IMAGEID + " INTEGER DEFAULT NULL, "
	+ CouponConstants.ISONSERVER + " BOOLEAN DEFAULT TRUE, "
	+ CouponConstants.SHAREBODY + " TEXT, "
	+ CouponConstants.ISOPEN + " BOOLEAN DEFAULT FALSE, "
	+ CouponConstants.ISNEW + " BOOLEAN DEFAULT TRUE, "
	+ CouponConstants.REQUIRESPURCHASE + " BOOLEAN DEFAULT TRUE, "
	+ CouponConstants.LEGALEASE + " TEXT, "
	+ CouponConstants.SCRATCH_ENABLED + " BOOLEAN DEFAULT FALSE, "
	+ CouponConstants.POINTS + " TEXT, "
	+ CouponConstants.NUM_PURCHASE + " TEXT, "
	+ CouponConstants.NUM_REDEMPTIONS + " TEXT, "
	+ "FOREIGN KEY(" + CouponConstants.IMAGEID +") REFERENCES " + MediaConstants.MEDIA_TABLE +"(" +MediaConstants.DRARIVIO_ID + ") ON DELETE CASCADE);";
	
	/**
	 * Rows with new=1 sort before new=0, then by expiry ascending, so a new coupon expiring later
	 * still comes before an old one expiring sooner.
	 */
	public static final String DEFAULT_SORT_ORDER = CouponConstants.ISNEW + " desc, " + CouponConstants.EXPIRY;
	
	public static final String TITLE = "title";
	public static final String DESC = "desc";
	public static final String STARTDATE = "start";
	public static final String EXPIRY = "expiry";
	public static final String CID = "cid";
	public static final String OFFERCODE = "offer";
	public static final String IMAGEID = "imageid";
	public static final String ISONSERVER = "isonserver";
	public static final String SHAREBODY = "sharebody";
	public static final String ISOPEN = "isopen";
	public static final String ISNEW = "new";
	public static final String REQUIRESPURCHASE = "requirespurchase";
	public static final String LEGALEASE = "legalease";
	public static final String SCRATCH_ENABLED = "scratch";
	public static final String POINTS = "points";
	public static final String NUM_PURCHASE = "numberofpurchases";
	public static final String NUM_REDEMPTIONS = "numberofredemptions";

	/**
	 * Code reading the _ID column of this projection gets the coupon's cid, not the autoincrement
	 * key; isonserver and isopen are not selected.
	 */
	public static final String[] PROJ_COUPONS = {
			CID + " AS " + _ID,
			TITLE,
			DESC,
			EXPIRY,
			OFFERCODE,
			STARTDATE,
			ISNEW,
			REQUIRESPURCHASE,
			SHAREBODY,
			IMAGEID,
			LEGALEASE,
			SCRATCH_ENABLED,
			POINTS,
			NUM_PURCHASE,
			NUM_REDEMPTIONS
	};
}
