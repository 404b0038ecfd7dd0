/*
 * Creates and opens a local SQLite database with one table, each row holding a notification id and
 * a timestamp; the package-visible constants let GeoNotificationManager query the same table and
 * column names.
 */
package com.drarivio.base.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class GeoNotificationDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "geo_notifications.db";
	private static final int DB_VERSION = 1;
	
	static final String TABLE_NAME = "received_notifications";
	static final String ID_COL = "id";
	static final String NOTIFICATION_ID_COL = "notificationId";
	static final String TIMESTAMP_COL = "timestamp";

	GeoNotificationDBHelper(final Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase sqLiteDatabase) {
		final StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		sb.append(ID_COL).append(" INTEGER PRIMARY KEY, ");
		sb.append(NOTIFICATION_ID_COL).append(" INTEGER, ");
		// Holds milliseconds since the epoch, as the manager writes them.
		sb.append(TIMESTAMP_COL).append(" INTEGER);");
		sqLiteDatabase.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
		// An upgrade discards every stored row and rebuilds the empty table.
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(sqLiteDatabase);
	}
}
