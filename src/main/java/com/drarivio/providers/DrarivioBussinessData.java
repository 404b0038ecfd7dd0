/*
 * Creates and upgrades the SQLite database behind the coupon and media cache. SQLiteOpenHelper
 * calls onCreate the first time the database is opened, and onUpgrade when the version given to
 * the constructor is higher than the stored one.
 */
package com.drarivio.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the coupon and media cache database. The media table is created first, because the
 * coupon table references it.
 */
class DrarivioBussinessData extends SQLiteOpenHelper {

	/**
	 * The name, factory and version are passed straight to SQLiteOpenHelper.
	 */
	DrarivioBussinessData(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MediaConstants.CREATE_MEDIA_TABLE);
		db.execSQL(CouponConstants.CREATE_COUPON_TABLE);
	}

	/**
	 * Both tables only cache what the server sends, so an upgrade drops them and starts empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The coupon table is dropped before the media table, the reverse of creation, because it
		// refers to the media table.
		db.execSQL("DROP TABLE IF EXISTS " + CouponConstants.COUPON_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + MediaConstants.MEDIA_TABLE);
		onCreate(db);
	}
}
