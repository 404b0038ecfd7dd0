/*
 * Records which notifications have been received and answers whether one was received after a
 * given time, storing rows through GeoNotificationDBHelper. Each method opens its own helper and
 * database and closes the database before returning. If the database cannot be opened, the method
 * logs a warning and stops.
 */
package com.drarivio.base.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.drarivio.entity.DrarivioNotification;

public final class GeoNotificationManager {
	
	private static final String TAG = GeoNotificationManager.class.getSimpleName();
	private static final String[] GET_ITEM_COL_PROJECTION = {
		GeoNotificationDBHelper.NOTIFICATION_ID_COL,
		GeoNotificationDBHelper.TIMESTAMP_COL
	};

	private final Context context;
	
	public GeoNotificationManager(final Context context) {
		this.context = context;
	}
	
	public boolean isReceivedGeoNotification(final DrarivioNotification geoNotification, long afterTimestamp) {
		final GeoNotificationDBHelper helper = new GeoNotificationDBHelper(context);
		SQLiteDatabase db;
		try {
			db = helper.getWritableDatabase();
		} catch (SQLiteException sqle) {
			Log.w(TAG, "Error while opening database", sqle);
			// A database that cannot be opened reads as not received, so callers may act on the
			// notification again.
			return false;
		}

		Cursor cursor = null;
		boolean found;
		try {
			// The time comparison is strict: a row stamped exactly at afterTimestamp does not
			// count. Both values are bound as strings.
			cursor = db.query(
					GeoNotificationDBHelper.TABLE_NAME,
					GET_ITEM_COL_PROJECTION, 
					GeoNotificationDBHelper.NOTIFICATION_ID_COL + " = ? AND " + GeoNotificationDBHelper.TIMESTAMP_COL + " > ?", 
					new String[] {String.valueOf(geoNotification.getId()), String.valueOf(afterTimestamp)}, 
					null, null, null);
			// Only the row count is used; the projected columns are never read.
			found = cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		
		return found;
	}

	public void addReceivedGeoNotification(final DrarivioNotification geoNotification) {
		final GeoNotificationDBHelper helper = new GeoNotificationDBHelper(context);
		SQLiteDatabase db;
		try {
			db = helper.getWritableDatabase();
		} catch (SQLiteException sqle) {
			Log.w(TAG, "Error while opening database", sqle);
			return;
		}

		try {
			final ContentValues values = new ContentValues();
			values.put(GeoNotificationDBHelper.NOTIFICATION_ID_COL, Long.valueOf(geoNotification.getId()));
			// Stamped in milliseconds from the current clock, the same scale
			// isReceivedGeoNotification compares against.
			values.put(GeoNotificationDBHelper.TIMESTAMP_COL, System.currentTimeMillis());
			// Repeated calls for the same notification add further rows rather than replacing one,
			// because the notification id column is not unique.
			db.insert(GeoNotificationDBHelper.TABLE_NAME, 
					GeoNotificationDBHelper.TIMESTAMP_COL, values);
		} finally {
			db.close();
		}
	}
	
	public void clearReceivedNotifications() {
        final GeoNotificationDBHelper helper = new GeoNotificationDBHelper(context);
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException sqle) {
            Log.w(TAG, "Error while opening database", sqle);
            return;
        }
        
        try {
            // A null where clause deletes every row.
            db.delete(GeoNotificationDBHelper.TABLE_NAME,
                    null, null);
        } finally {
            db.close();
        }
	}
}
