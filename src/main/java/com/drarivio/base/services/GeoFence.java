/*
 * Raises notifications when the device enters or leaves registered locations, using network fixes
 * to decide when to request GPS and GPS fixes to confirm entry. Callers get the single instance
 * from getInstance, add locations, then call start, which requests network updates.
 * onLocationChanged checks each accepted fix against each location. A location first goes into the
 * network-entered set and then into the GPS-entered map. The enter text shows on the first
 * accurate GPS fix inside, and the exit text once fixes stay beyond the widened radius for longer
 * than the timeout. sendNotification builds those notifications.
 */
package com.drarivio.base.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.drarivio.base.R;
import com.drarivio.base.activities.HomeActivity;
import com.drarivio.entity.Location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GeoFence implements LocationListener {

	// Android services
	private final LocationManager lm;
	private final Context context;

	// Settings
	private final Set<Location> locations = new HashSet<Location>();
	/**
	 * Locations that some fix has placed inside their entry distance; membership keeps GPS
	 * requested and stops GPS being requested again for the same location.
	 */
	private final Set<Location> enteredNetworkLocations = new HashSet<Location>();
	/**
	 * Locations confirmed by a GPS fix, each mapped to the time in milliseconds of its latest fix
	 * inside; the exit timeout counts from that time.
	 */
	private final Map<Location, Long> enteredGpsLocations = new HashMap<Location, Long>();
	private Class<?> notificationActivity = HomeActivity.class;
	private int icon = R.drawable.status_icon;
	/**
	 * In metres; GPS fixes that report a larger accuracy radius are dropped before any fence
	 * check.
	 */
	private float minimumAccuracy = 10;
	private long mTimeout = 1 * 1000 * 60; // 1 minute
	/**
	 * Extra metres a fix must lie beyond the entry distance before a location counts as left, so
	 * fixes near the edge do not flip it between inside and outside.
	 */
	private long mRadiusAddition = 0; // 0 meters
	private boolean mDebugMessages = false;
	private boolean mExitToast = false;

	/**
	 * Name of checkin action so that when geofence notification checkins are
	 * enabled and the user has set an action, that action will be performed
	 * when the notification is clicked.
	 */
	private String checkinAction;

	// State
	private static int notificationCount = 0;
	private static GeoFence sGeoFence;

	private GeoFence(Context c) {
		lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		context = c;
	}

	/**
	 * The context from the first call is kept for the life of the process; contexts passed to
	 * later calls are ignored.
	 */
	public static GeoFence getInstance(Context c) {
		if (sGeoFence == null)
			synchronized (GeoFence.class) {
				if (sGeoFence == null) {
					sGeoFence = new GeoFence(c);
				}
			}
		return sGeoFence;
	}

	public void setNotificationActivity(Class<?> notificationActivity) {
		this.notificationActivity = notificationActivity;
	}

	public void setNotificationIcon(int icon) {
		this.icon = icon;
	}

	public void setCheckinAction(String action) {
		checkinAction = action;
	}

	public void setMinimumAccuracy(float minimumAccuracy) {
		this.minimumAccuracy = minimumAccuracy;
	}

	public void setDebugMessages(boolean b) {
	}

	@Deprecated
	public void setGpsEnabled(boolean b) {
	}

	/**
	 * Takes seconds and stores milliseconds: setTimeout(120) gives 120000.
	 */
	public void setTimeout(long seconds) {
		mTimeout = seconds * 1000;
	}

	public void setRadiusAddition(long r) {
		mRadiusAddition = r;
	}

	public void addLocation(Location l) {
		locations.add(l);
	}

	public void removeLocations() {
		locations.clear();
	}

	@SuppressWarnings("deprecation")
	public void start() {
		// With no locations registered nothing is requested, so locations must be added before
		// this is called.
		if (!locations.isEmpty()) {
			// Only the network provider runs until a fix lands inside some fence; updates arrive
			// on the main looper, so this listener's callbacks run one at a time.
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					this, Looper.getMainLooper());
		}
	}

	public void stop() {
		lm.removeUpdates(this);
	}

	public void onLocationChanged(android.location.Location loc) {
		boolean gpsProvider = LocationManager.GPS_PROVIDER
				.equals(loc.getProvider());

		// Network fixes pass whatever their accuracy; only GPS fixes are filtered here.
		if (gpsProvider && loc.getAccuracy() > minimumAccuracy) {
			// A GPS fix but with too poor accuracy
			if (mDebugMessages) {
				Log.d("GeoFence", "Bad GPS accuracy: " + loc.getAccuracy());
			}
			return;
		}

		for (Location l : locations) {
			android.location.Location androidLoc = l.getAndroidLocation();
			float distance = loc.distanceTo(androidLoc);
			// Fix accuracy widens the fence. With radius 100 m and accuracy 30 m the entry
			// distance is 130 m, and with a radius addition of 20 m the location is only left
			// beyond 150 m; fixes between 130 and 150 m change nothing.
			float minDistance = l.getNotificationRadius() + loc.getAccuracy();
			boolean inside = (distance <= minDistance);
			boolean reallyOutside = (distance > minDistance + mRadiusAddition);
			// Both flags are read before any branch below changes the sets, so every branch sees
			// the state from the start of this fix.
			boolean enteredNetwork = enteredNetworkLocations.contains(l);
			boolean enteredGps = enteredGpsLocations.containsKey(l);

			if (mDebugMessages) {
				if (distance < 1000) {
					Log.d("GeoFence", "Distance = " + distance
							+ ", accuracy = " + loc.getAccuracy()
							+ ", provider = " + loc.getProvider());
					if (!gpsProvider) {
						NotificationManager nm = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification note = new NotificationCompat.Builder(
								context)
								.setSmallIcon(icon)
								.setContentTitle(
										inside ? "inside fence"
												: "outside fence")
								.setContentText(
										"Distance = " + distance + ", accuracy = "
												+ loc.getAccuracy() + " to "
												+ l.getName())
								.setContentIntent(
										PendingIntent.getActivity(context, 0,
												null, 0)).setAutoCancel(true)
								.setDefaults(Notification.DEFAULT_ALL).build();
						// Each notification takes the next value of the shared static counter as
						// its id, so it is posted beside earlier ones instead of replacing them.
						nm.notify(notificationCount++, note);
					}
				}
			}

			// Near a location according to the network provider: turn on GPS
			if (inside && !enteredNetwork) {
				if (mDebugMessages) {
					NotificationManager nm = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification note = new NotificationCompat.Builder(context)
							.setSmallIcon(icon)
							.setContentTitle("Turning on GPS")
							.setContentText("Near " + l.getName())
							.setContentIntent(
									PendingIntent.getActivity(context, 0, null,
											0)).setAutoCancel(true)
							.setDefaults(Notification.DEFAULT_ALL).build();
					nm.notify(notificationCount++, note);
				}
				enteredNetworkLocations.add(l);
				// Any fix inside, network or GPS, turns GPS on once per location; the enter
				// notification waits for a GPS fix.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L,
						0.0f, this, Looper.getMainLooper());
			}

			// Actual GPS fix inside fence so notify the user
			if (inside && !enteredGps && gpsProvider) {
				// This is the first GPS fix we have had for this location, so
				// notify the user if there is an enter text
				// and start the timeout used to exit this location.
				enteredGpsLocations.put(l, System.currentTimeMillis());
				if (l.getEnterNotificationText() != null
						&& l.getEnterNotificationText().length() > 0) {
					sendNotification(l.getEnterNotificationText(), l.isCheckinEnabled());
				}
				// GPS is turned off once every network-entered location has also been entered by GPS.
				if (enteredGpsLocations.keySet().containsAll(
						enteredNetworkLocations)) {
					stop();
					start();
					if (mDebugMessages) {
						NotificationManager nm = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification note = new NotificationCompat.Builder(
								context)
								.setSmallIcon(icon)
								.setContentTitle("Turning off GPS")
								.setContentText("Entered " + l.getName())
								.setContentIntent(
										PendingIntent.getActivity(context, 0,
												null, 0)).setAutoCancel(true)
								.setDefaults(Notification.DEFAULT_ALL).build();
						nm.notify(notificationCount++, note);
					}
				}
			}

			// Fix inside fence: reset the exit timeout for this location
			if (inside && enteredGps) {
				// Refreshing the timestamp restarts the exit timeout each time a fix lands inside.
				enteredGpsLocations.put(l, System.currentTimeMillis());
				if (mExitToast) {
					mExitToast = false;
				}
			}

			// Exit this location once the timeout has passed
			if (reallyOutside && enteredGps) {
				if (!mExitToast) {
					mExitToast = true;
				}
				// Example: with the last inside fix at time T and the default 60000 ms timeout,
				// outside fixes before T plus 60000 skip this location's remaining checks; the
				// first one after that exits.
				if ((enteredGpsLocations.get(l) + mTimeout) > System
						.currentTimeMillis()) {
					// Keep waiting for a timeout
					continue;
				}

				enteredGpsLocations.remove(l);
				// Clearing the local flag lets a network fix also remove the location from the
				// network set in the block below during this same pass.
				enteredGps = false;

				if (l.getExitNotificationText() != null && l.getExitNotificationText().length() > 0) {
					sendNotification(l.getExitNotificationText(), false);
				}
			}

			// No longer near this location according to the network provider
			if (reallyOutside && enteredNetwork && !enteredGps
					&& !gpsProvider) {
				// Only a network fix that finds the location left and no longer GPS-confirmed
				// removes it here; GPS fixes never do.
				enteredNetworkLocations.remove(l);
				// Check if we've left all nearby locations
				// and if so disable gps updates
				if (enteredNetworkLocations.isEmpty()) {
					stop();
					start();
					if (mDebugMessages) {
						NotificationManager nm = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification note = new NotificationCompat.Builder(
								context)
								.setSmallIcon(icon)
								.setContentTitle("Turning off GPS")
								.setContentText("No longer near any locations")
								.setContentIntent(
										PendingIntent.getActivity(context, 0,
												null, 0)).setAutoCancel(true)
								.setDefaults(Notification.DEFAULT_ALL).build();
						nm.notify(notificationCount++, note);
					}
				}
			}
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// Sends a notification, optionally carrying the checkin action
	private void sendNotification(String message, boolean doCheckin) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, notificationActivity);
		// reuse the activity if it is already on top
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
		// The checkin action is attached only for enter notifications of checkin-enabled
		// locations, and only once an action has been set; exit notifications always pass false.
		if (doCheckin && checkinAction != null) {
			notificationIntent.setAction(checkinAction);
		}
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
				context, 0, notificationIntent, 0);
		
		Notification notification = new NotificationCompat.Builder(
				context)
				.setSmallIcon(icon)
				.setContentTitle(message)
				.setContentIntent(
						pendingNotificationIntent)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.build();

		notificationManager.notify(
				notificationCount++, notification);
	}

}
