package com.drarivio.base.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.entity.DrarivioNotification;
import com.drarivio.entity.NotificationsRequest;
import com.drarivio.util.BigBrother;
import com.drarivio.util.IntentSupport;
import com.drarivio.util.DrarivioQueryBuilder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 
 * This Intent Service handles tasks related to local (on-device) geofencing, IE
 * checking when the user leaves the last requested 'circle' so new
 * notifications are requested, and retrieves new notifications from the server.
 * 
 */
public class DrarivioGeoNotificationService extends IntentService {

	/**
	 * Also used as the worker thread name through the no-argument constructor.
	 */
	protected static final String TAG = DrarivioGeoNotificationService.class
			.getSimpleName();
	protected boolean mCorrectBase;
	protected boolean mDebugging;
	protected DrarivioBaseApplication mApp;

	private LocationManager mLocManager;
	private String mBestProvider;
	private Location mLastKnownLocation;
	/**
	 * Created when the service object is built, so it posts to the main thread's looper rather
	 * than to the worker thread that runs onHandleIntent.
	 */
	private Handler mHandler = new Handler();
	/**
	 * A fresh one-shot latch is made before every location request. The listener, or a failure in
	 * requestNewLocation, counts it down to release the waiting worker.
	 */
	private CountDownLatch mNewLocationReady;

	public DrarivioGeoNotificationService(String name) {
		super(name);
	}

	public DrarivioGeoNotificationService() {
		this(TAG);
	}

	@Override
	public void onCreate() {
		// Without a DrarivioBaseApplication, mApp stays null and mDebugging stays false.
		mCorrectBase = checkForBaseApp();
		if (mCorrectBase) {
			mApp = (DrarivioBaseApplication) getApplication();
			mDebugging = DrarivioBaseApplication.isDebugging();
		}
		super.onCreate();

	}

	private boolean checkForBaseApp() {
		boolean ret = false;
		if (!(getApplication() instanceof DrarivioBaseApplication)) {
			Log.w(TAG, String.format(
					"WARNING: %s expects an instance of %s to be its "
							+ "application.", TAG, DrarivioBaseApplication.class
							.getSimpleName()));
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Handling 2 types of Intent coming in - action ==
	 * NOTIFICATION_DISTANCE_CHECK which is fired every 2.5 minutes to
	 * check whether the user moved far enough away that a new set of
	 * notifications should be requested from the server.
	 * 
	 * If action == GET_NOTIFICATIONS then a list of notifications
	 * is requested to be acted on
	 */

	@Override
	protected void onHandleIntent(Intent i) {
		boolean ok = true;

		String action = i.getAction();
		// An intent with no action is dropped.
		if (action == null) {
			ok = false;
		}
		if (ok) {
			// When networkFail returns true, nothing is requested; the repeating alarm tries again
			// later.
			if (DrarivioBusinessService.networkFail(this))
				ok = false;
		}
		if (ok) {
			try {
				if (action
						.equals("com.drarivio.private.intent.NOTIFICATION_DISTANCE_CHECK")) {
					// requests the users current location and checks if it
					// differs
					// sufficiently from the last useful value passed to the
					// server in a geo request.
					// if it does, then fetch new notifications from the server

					mNewLocationReady = new CountDownLatch(1);
					requestNewLocation();
					// The await is bounded by the distance check interval, so the worker waits at
					// most that long for a listener callback or requestNewLocation to release the latch.
					mNewLocationReady.await(DISTANCE_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
					removeLocationUpdates();

					if (mLastKnownLocation != null) {
						boolean issueRequest = false;
						SharedPreferences p = PreferenceManager
								.getDefaultSharedPreferences(this);

						// 91 and 181 lie outside the valid latitude (±90) and longitude (±180)
						// ranges, so they mean no request location is stored yet. The defaults are
						// read back as the same float, which keeps the comparison exact.
						double lastLat = p
								.getFloat(DrarivioGeoNotificationService.LAST_REQUEST_LATITUDE,
										(float) 91.0);
						double lastLon = p
								.getFloat(DrarivioGeoNotificationService.LAST_REQUEST_LONGITUDE,
										(float) 181.0);
						if (lastLat != 91.0 && lastLon != 181.0) {
							Location lastRequestLocation = new Location(
									"custom");
							lastRequestLocation.setLatitude(lastLat);
							lastRequestLocation.setLongitude(lastLon);

							long floorDistance = p
									.getLong(
											DrarivioGeoNotificationService.DISTANCE_CHECK_KM,
											10);
							// distanceTo gives metres, so dividing by 1000 gives kilometres. With
							// the default of 10, a move of 12,500 m gives 12.5 > 10 and triggers a
							// request.
							if ((mLastKnownLocation
									.distanceTo(lastRequestLocation) / 1000) > (floorDistance)) {
								issueRequest = true;
							}
						} else {
							// When no earlier request location is stored, a request is always
							// made.
							issueRequest = true;
						}
						if (issueRequest) {
							// false reuses the fix just obtained instead of waiting for another
							// one.
							requestGeoNotifications(i, false);
						}

						// The current fix is saved whether or not a request was issued.
						SharedPreferences.Editor edit = p.edit();

						edit.putFloat(LAST_KNOWN_LOCATION_LATITUDE,
								(float) mLastKnownLocation.getLatitude());
						edit.putFloat(LAST_KNOWN_LOCATION_LONGITUDE,
								(float) mLastKnownLocation.getLongitude());
						edit.putLong(LAST_KNOWN_LOCATION_TIMESTAMP,
								mLastKnownLocation.getTime());
						edit.commit();
					}
				} else if (action
						.equals("com.drarivio.private.intent.GET_NOTIFICATIONS")) {
					// this is the normal getNotifications -> passed straight to
					// the API after retrieving location (if necessary) - then
					// notifications are generated
					requestGeoNotifications(i, true);
				}
			} catch (Exception e) {
				// Any failure, including an interrupted await, is logged and the intent is
				// dropped.
				Log.e(TAG, e.toString());
			}
		}
	}

	private void requestGeoNotifications(Intent i, boolean requestLocation) {

		try {
			String zip = i
					.getStringExtra("com.drarivio.pirvate.intent.EXTRA_ZIPCODE");
			String payload = i
					.getStringExtra("com.drarivio.private.intent.EXTRA_PAYLOAD");
			String radius = i
					.getStringExtra("com.drarivio.private.intent.EXTRA_RADIUS");

			String lat = null;
			String lon = null;

			// Without EXTRA_INCLUDE_LOC, lat and lon are passed as null.
			boolean getLoc = i.getBooleanExtra(
					"com.drarivio.private.intent.EXTRA_INCLUDE_LOC", false);
			if (getLoc) {

				if (requestLocation) {
					mNewLocationReady = new CountDownLatch(1);
					requestNewLocation();
					mNewLocationReady.await(DISTANCE_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
					removeLocationUpdates();
				}

				if (mLastKnownLocation != null) {
					lat = String.valueOf(mLastKnownLocation.getLatitude());
					// Caps the text at 16 characters. For example, "-122.41941550000001" becomes
					// "-122.41941550000".
					if (lat != null && lat.length() > 16) {
						lat = lat.substring(0, 16); // clip it
					}
					lon = String.valueOf(mLastKnownLocation.getLongitude());
					if (lon != null && lon.length() > 16) {
						lon = lon.substring(0, 16); // clip it
					}
				}
			}
			// With an expired token, login is started and this round of notifications is skipped.
			if (mApp.tokenExpired()) // check the token
			{
				mApp.startLogInRoutine(null);
			} else {

				DrarivioQueryBuilder.QueryInfo q = DrarivioQueryBuilder
						.buildGetNotificationsUri(ApplicationSettingsActivity.getUriInfo(this),
								mApp.getSecurityToken(), zip, lat, lon, radius,
								payload);
				i.setData(q.getDrarivioUri());
				Bundle b = new Bundle();
				DrarivioBusinessService.getNotifications(i, b, mDebugging);
				
	            // Saved only after getNotifications returns, so the distance check measures from
	            // the last position sent to the server.
	            if (mLastKnownLocation != null) {
	                SharedPreferences p = PreferenceManager
	                        .getDefaultSharedPreferences(this);
	                SharedPreferences.Editor edit = p.edit();
	                
	                float f = (float)mLastKnownLocation.getLatitude();
	                edit.putFloat(LAST_REQUEST_LATITUDE, f);
	                f =(float)mLastKnownLocation.getLongitude();
	                edit.putFloat(LAST_REQUEST_LONGITUDE, f);
	                edit.commit();
	            }

				NotificationsRequest geoNot = b
						.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
				if (geoNot != null) {
					DrarivioNotification[] geoNots = geoNot.getNotifications();
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					GeoNotificationManager mgr = new GeoNotificationManager(
							this);

					// only notifications not already received within the
					// last day are recorded and shown to the user
					long oneDayAgoMillis = System.currentTimeMillis()
							- (1000 * 60 * 60 * 24);
					int len = geoNots.length;
					for (int x = 0; x < len; x++) {
						DrarivioNotification notif = geoNots[x];
						// The cutoff is now minus 86,400,000 ms, which is 24 hours.
						if (mgr.isReceivedGeoNotification(notif,
								oneDayAgoMillis) == false) {
							mgr.addReceivedGeoNotification(notif);
							int icon = R.drawable.stat_notify_geo_message;

							String title = notif.getTitle();
							CharSequence tickerText = title;
							long when = System.currentTimeMillis();
							Notification notification = new Notification(icon,
									tickerText, when);

							Context context = getApplicationContext();
							Intent intentNotify = IntentSupport
									.newAppHomeIntent(this, false);
							CharSequence contentTitle = notif.getTitle();
							CharSequence contentText = notif.getMessage();
							intentNotify
									.putExtra(
											"com.drarivio.private.intent.EXTRA_GEO_NOTIFICATION",
											notif);
							// The id is cast to int for both the request code and the notification
							// id. Ids that differ only above 32 bits therefore share one
							// notification slot.
							PendingIntent contentIntent = PendingIntent
									.getActivity(this, (int) notif.getId(),
											intentNotify, 0);

							notification.setLatestEventInfo(context,
									contentTitle, contentText, contentIntent);
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
							notification.defaults |= Notification.DEFAULT_SOUND;
							nm.notify((int) notif.getId(), notification);

						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// request general location update
	private void requestNewLocation() {
		// getLastKnownLocation seeds a cached fix, so a location exists even when the listener
		// reports only a status change. With no enabled provider, the latch is released at once.
		mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mBestProvider = mLocManager.getBestProvider(
				BigBrother.createDefaultCriteria(), true);
		if (mBestProvider != null) {
			try {
				mLastKnownLocation = mLocManager
						.getLastKnownLocation(mBestProvider);

				// location updates are requested on the handler's thread,
				// which has a looper
				mHandler.post(new Runnable() {
					public void run() {
						// A minTime and minDistance of 0 let the first update of any kind arrive.
						mLocManager.requestLocationUpdates(mBestProvider, 0, 0,
								mLocationListener);
					}
				});
			} catch (Exception e) {
				mNewLocationReady.countDown();
			}
		} else {
			mNewLocationReady.countDown();
		}
	}

	// stops location updates on the handler's thread, after the posted request
	private void removeLocationUpdates() {
		mHandler.post(new Runnable() {
			public void run() {
				mLocManager.removeUpdates(mLocationListener);
			}
		});
	}

	// releases the waiting thread on any location or provider change
	private LocationListener mLocationListener = new LocationListener() {

		public void onStatusChanged(String provider, int status, Bundle extras) {
			mNewLocationReady.countDown();
		}

		public void onProviderEnabled(String provider) {
			mNewLocationReady.countDown();
		}

		public void onProviderDisabled(String provider) {
			mNewLocationReady.countDown();
		}

		public void onLocationChanged(Location location) {
			mLastKnownLocation = location;
			mNewLocationReady.countDown();
		}
	};

	/**
	 * Starts the repeating alarms that request notifications and check the
	 * distance moved since the last request, and stores the distance check
	 * threshold.
	 * 
	 * @param context
	 * @param i
	 * @param interval
	 * @param currentRadius
	 */
	public static void startNotifications(Context context, Intent i,
			long interval, long currentRadius) {
		// Cancelling first keeps earlier alarms from firing alongside the new ones.
		cancelNotifications(context);
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pIntent = getGeoNotificationPendingIntent(context, i);
		// getDistanceCheckPendingIntent overwrites the action, so it gets a copy and the caller's
		// intent keeps its own action.
		PendingIntent pIntent1 = getDistanceCheckPendingIntent(context,
				(Intent)i.clone());

		if (interval > 0) {

			// Notification fetches start 5 s from now and repeat every interval ms. Because they
			// are inexact, the system may shift them.
			alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 5000, interval, pIntent);
		}
		if (currentRadius > 0) {

			// The distance check starts now and repeats every 150,000 ms, which is 2.5 minutes.
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(),
					DISTANCE_CHECK_INTERVAL, pIntent1);
		}

		// Stored even when zero. The distance check reads this value as kilometres and falls back
		// to 10 only when the key is absent.
		PreferenceManager.getDefaultSharedPreferences(context) //
				.edit() //
				.putLong(DISTANCE_CHECK_KM, currentRadius) //
				.commit();

	}

	/**
	 * 
	 * Cancels the repeating notification and distance check alarms
	 * 
	 * @param context
	 */
	public static void cancelNotifications(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = createGeoNotificationIntent(context);
		PendingIntent pIntent = getGeoNotificationPendingIntent(context, i);
		// The same intent serves both lookups. Its action is changed only after the first
		// PendingIntent exists, and matching ignores extras, so this finds the alarms set by
		// startNotifications.
		PendingIntent pIntent2 = getDistanceCheckPendingIntent(context, i);

		alarmMgr.cancel(pIntent);
		alarmMgr.cancel(pIntent2);
		pIntent.cancel();
		pIntent2.cancel();
	}

	// driving repeating event alarm - geonotifications should be requested at
	// this interval
	public static Intent createGeoNotificationIntent(Context context) {
		Intent i = new Intent(context, DrarivioGeoNotificationService.class);
		i.setAction("com.drarivio.private.intent.GET_NOTIFICATIONS");
		i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", "filter,ALL");
		i.putExtra("com.drarivio.private.intent.EXTRA_INCLUDE_LOC", true);
		int[] is = { 200 };
		i.putExtra("codes", is);

		return i;
	}

	// driving repeating location check event alarm - distance between requested
	// notifications and current location should be checked at this interval
	
	private static final long DISTANCE_CHECK_INTERVAL = 150000L;
	

	private static PendingIntent getGeoNotificationPendingIntent(
			Context context, Intent i) {
		// Request codes 100 and 101 keep the two PendingIntents separate.
		PendingIntent pIntent = PendingIntent.getService(context,
				100, i, 0);
		return pIntent;
	}

	public static final String DISTANCE_CHECK_KM = "distanceCheckKm";
	public static final String LAST_KNOWN_LOCATION_LATITUDE = "lastKnownLocationLat";
	public static final String LAST_KNOWN_LOCATION_LONGITUDE = "lastKnownLocationLon";
	public static final String LAST_KNOWN_LOCATION_TIMESTAMP = "lastKnownLocationTime";
	public static final String LAST_REQUEST_LATITUDE = "lastRequestLat";
	public static final String LAST_REQUEST_LONGITUDE = "lastRequestLon";

	private static PendingIntent getDistanceCheckPendingIntent(
			Context context, Intent i) {
		// This changes the intent passed in.
		i
				.setAction("com.drarivio.private.intent.NOTIFICATION_DISTANCE_CHECK");
		PendingIntent pIntent = PendingIntent.getService(context,
				101, i, 0);
		return pIntent;
	}

}
