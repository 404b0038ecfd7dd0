/*
 * Defines the media table, where each row links a server image id to the Uri-encoded local path of
 * its image. Coupon image ids refer to that server id.
 */
package com.drarivio.providers;

import android.provider.BaseColumns;

public interface MediaConstants extends BaseColumns{
	
	public static final String MEDIA_TABLE = "media";
	/**
	 * DRARIVIO_ID is UNIQUE and is the key coupons.imageid references. A second insert with the
	 * same moblicoid under a different path fails.
	 */
	public static final String CREATE_MEDIA_TABLE = "CREATE TABLE "+
	MEDIA_TABLE + "(" +
	_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
	MediaConstants.DRARIVIO_ID + " INTEGER UNIQUE, " +
	MediaConstants.NAME + " TEXT, " +
	MediaConstants.DESCRIPTION + " TEXT, " +
	MediaConstants.PRIORITY + " INTEGER DEFAULT 1, " +
	MediaConstants.CATEGORY + " TEXT, " +
	MediaConstants.MIME_TYPE + " TEXT, " +
	MediaConstants.PATH + " TEXT, " +
	MediaConstants.THUMB_PATH + " TEXT);";
	
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String PRIORITY = "priority";
	public static final String CATEGORY = "category";
	public static final String MIME_TYPE = "mimetype";
	/**
	 * Holds the Uri-encoded URL, which the adapter also uses as the private file name and as the
	 * key it upserts on.
	 */
	public static final String PATH = "path";
	public static final String THUMB_PATH = "thumbpath";
	/**
	 * The column is named moblicoid; coupons.imageid holds values of it.
	 */
	public static final String DRARIVIO_ID = "moblicoid";
}
