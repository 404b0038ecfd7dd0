/*
 * Drives the app's screenless jobs under Robolectric. Each test starts the app through the AppHost
 * rule, then injects push broadcasts, system broadcasts, location fixes or alarm firings through
 * the helpers, and checks what happened: the notifications posted, the requests logged by the
 * host's store, and the activity a tap opens. Every injecting helper ends with host.settle()
 * before control returns to the test. The application and LocationManager fields are read afresh
 * for each test instance, and the network provider is enabled before each test.
 */
package com.drarivio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

import com.drarivio.Chamber.ChamberApp;
import com.drarivio.Chamber.ChamberHome;
import com.drarivio.base.R;
import com.drarivio.base.activities.EventDetailsActivity;
import com.drarivio.base.activities.LoginActivity;
import com.drarivio.base.activities.SplashScreen;
import com.drarivio.base.services.DrarivioGeoNotificationService;
import com.drarivio.c2dmsupport.Util;
import com.drarivio.entity.Coupon;
import com.drarivio.rewardslibrary.ActivityHome;
import com.drarivio.rewardslibrary.ActivityRewardDetails;
import com.google.android.c2dm.C2DMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Push, geofence, boot, connectivity and the geo notification service: the jobs
 * that run without a screen. The test plays the push server (RECEIVE broadcasts), the system
 * (BOOT_COMPLETED, CONNECTIVITY_CHANGE, alarms) and the device's moves (location fixes).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	@Rule
	public AppHost host = new AppHost();

	/**
	 * Cast to ChamberApp so tests can expire the session token and query the login state.
	 */
	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	/** Inside Harbor Coffee's fence (300 m), outside River Bistro's. */
	private static final double[] HARBOR = { 45.0575, -92.8090 };
	/**
	 * Lies outside Harbor Coffee's fence. Exit tests move here after entering, and the distance
	 * check expects no new request for this move from HARBOR.
	 */
	private static final double[] NORTH = { 45.07, -92.8075 };

	@Before
	public void device() {
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** Plays the push server: a RECEIVE broadcast with the extras BaseReceiver reads. */
	private void push(String message, String payload) {
		// The package restriction limits delivery to this app's receivers. The message becomes the
		// notification text, and the payload carries JSON id lists such as {"deals":[501]}, or
		// null for a plain message.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		i.setPackage(app.getPackageName());
		i.putExtra("message", message);
		i.putExtra("payload", payload);
		app.sendBroadcast(i);
		host.settle();
	}

	/**
	 * Used for system actions such as BOOT_COMPLETED and CONNECTIVITY_ACTION, which carry no
	 * extras here.
	 */
	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		host.settle();
	}

	private void move(String provider, double[] at, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(at[0]);
		l.setLongitude(at[1]);
		// Accuracy lets a test send a coarse network fix (50 m) followed by a finer GPS fix (20 m)
		// at the same spot.
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		host.settle();
	}

	/** The notifications posted, each as "title / text". */
	private List<String> posted() {
		List<String> out = new ArrayList<String>();
		// Lists only notifications still showing, so ones removed by cancelAll() drop out. A null
		// text concatenates as "null", hence the " / null" in the geofence asserts.
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			out.add(shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
		return out;
	}

	/** Taps the notification whose title or text starts with this: the activity its PendingIntent opens. */
	private Activity tap(String text) {
		// Takes the first match in the shadow's order. String.valueOf turns a null title or text
		// into "null" instead of failing on startsWith.
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (String.valueOf(shadowOf(n).getContentTitle()).startsWith(text) || String.valueOf(shadowOf(n).getContentText()).startsWith(text))
				return host.launch(shadowOf(n.contentIntent).getSavedIntent());
		throw new AssertionError("no notification " + text + " among " + posted());
	}

	// ---- push ----

	@Test
	public void pushOptInRegistersDeviceAndLogOutUnregistersIt() {
		host.home();
		// Accepting the opt-in registers the device. The registration id keys the store's device
		// map, and its entry must name the logged-in member.
		host.click("OK");

		String id = C2DMessaging.getRegistrationId(app);
		assertEquals("member1", host.store().devices.get(id).get("uniqueId"));
		assertEquals(id, Util.getRegistrationId());

		host.menu("Log Out");
		assertTrue(host.store().devices.isEmpty());
	}

	@Test
	public void pushedNotificationDealAndEventOpenTheirScreens() {
		host.home();
		// The notification push is posted under the record's own title, so it is tapped as "Near
		// Harbor Coffee". The deal and event pushes keep their message as the title.
		push("News", "{\"notifications\":[301]}");
		push("A deal for you", "{\"deals\":[501]}");
		push("Fair today", "{\"events\":[7]}");
		assertEquals(3, posted().size());

		assertTrue(tap("Near Harbor Coffee") instanceof ChamberHome);
		assertTrue(host.texts().contains("Free latte for 100 points today."));

		// The coupon arrives as a parcelable extra, and its share body still holds the
		// %APP-SHARE-URL% token unreplaced.
		Coupon c = tap("A deal for you").getIntent().getParcelableExtra("com.drarivio.private.intent.EXTRA_COUPON");
		assertEquals(501, c.getId());
		assertEquals("I got a free latte at Harbor Coffee with %APP-SHARE-URL%", c.getShareBody());
		assertTrue(host.follow() instanceof ActivityRewardDetails);
		assertTrue(host.texts().contains("One free latte of any size."));
		// Recreating the remaining screen after the details close must not start the deal screen a
		// second time.
		host.current().finish();
		host.recreate();
		assertNull("a rotation opens the deal again", shadowOf(app).getNextStartedActivity());

		assertTrue(tap("Fair today") instanceof EventDetailsActivity);
		assertTrue(host.texts().contains("Booths, food and music downtown."));
	}

	@Test
	public void pushNamingWhatTheServerLacksPostsNothing() {
		host.home();
		// None of the three ids exists. All three lookups are still made, with the event lookup
		// last, and nothing is posted.
		push("Gone", "{\"notifications\":[999],\"deals\":[999],\"events\":[999]}");
		List<String> asked = host.store().requests;
		assertTrue(asked.get(asked.size() - 1).contains("/getEvent?"));
		assertEquals(Collections.emptyList(), posted());
	}

	@Test
	public void pushWhileLoggedOutLogsInFirstAndShowsIt() {
		host.home();
		// An expiry one millisecond in the past makes the session count as expired.
		app.getToken().setTokenExpiry(System.currentTimeMillis() - 1);
		assertFalse(app.isLoggedIn());

		// The receiver must log in again and then post the plain message under the app's title.
		push("Spring Fair news", null);
		assertTrue(app.isLoggedIn());
		assertEquals(Collections.singletonList("Chamber / Spring Fair news"), posted());
	}

	// ---- geofence, boot ----

	@Test
	public void geofenceEnterAndExitPostTheirTextsAndTheTapOpensCheckIn() {
		// A zero threshold lets the exit text post right after the enter. The next test keeps the
		// server default and expects the exit text to be held.
		host.store().map("settings").put("minimumGeoNotificationTimeThresholdInSeconds", "0");
		host.home();
		// Boot arms the fence, so it must come before any fix.
		broadcast(Intent.ACTION_BOOT_COMPLETED);

		// A network fix followed by a finer GPS fix at HARBOR yields exactly one welcome.
		move(LocationManager.NETWORK_PROVIDER, HARBOR, 50);
		move(LocationManager.GPS_PROVIDER, HARBOR, 20);
		assertEquals(Collections.singletonList("Welcome to Harbor Coffee! Check in for 10 points. / null"), posted());
		assertTrue(tap("Welcome to Harbor Coffee!") instanceof ActivityHome);
		assertTrue(host.texts().contains("Harbor Coffee Co."));
		assertTrue(host.texts().contains("Check In"));

		move(LocationManager.NETWORK_PROVIDER, NORTH, 50);
		assertTrue(posted().contains("Thanks for stopping by. / null"));
	}

	@Test
	public void geofenceHoldsTheExitTextUntilTheServersThreshold() {
		host.home();
		broadcast(Intent.ACTION_BOOT_COMPLETED);

		move(LocationManager.NETWORK_PROVIDER, HARBOR, 50);
		move(LocationManager.GPS_PROVIDER, HARBOR, 20);
		move(LocationManager.NETWORK_PROVIDER, NORTH, 50);
		// Only the welcome is shown, because the exit is held until the threshold passes.
		assertEquals(Collections.singletonList("Welcome to Harbor Coffee! Check in for 10 points. / null"), posted());
	}

	@Test
	public void bootWithExpiredSessionLogsInThenArmsTheFence() {
		host.home();
		app.getToken().setTokenExpiry(System.currentTimeMillis() - 1);
		broadcast(Intent.ACTION_BOOT_COMPLETED);

		assertTrue(app.isLoggedIn());
		move(LocationManager.NETWORK_PROVIDER, HARBOR, 50);
		move(LocationManager.GPS_PROVIDER, HARBOR, 20);
		assertEquals(Collections.singletonList("Welcome to Harbor Coffee! Check in for 10 points. / null"), posted());
	}

	// ---- connectivity ----

	@Test
	public void connectivityChangeTakesTheSystemProxy() throws Exception {
		// Port 0 takes any free port. This socket plays the system proxy: it records each
		// request's first line and answers 502.
		final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("sandbox.example"));
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// The loop ends once close() in the finally block makes accept() throw. That IOException
		// is swallowed, so the loop stops on its isClosed check.
		new Thread(() -> {
			while (!proxy.isClosed())
				try (Socket s = proxy.accept()) {
					seen.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
					s.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (IOException e) {
				}
		}).start();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// The proxy takes effect only after the connectivity broadcast. The first recorded
			// line then shows an absolute-URI authenticate request sent through the proxy.
			shadowOf(cm).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("sandbox.example", proxy.getLocalPort()));
			broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
			host.launch(SplashScreen.class);
			assertTrue(seen.get(0), seen.get(0).startsWith("GET http://sandbox.example:8080/api/authenticate?"));
			assertTrue(host.texts().contains(app.getString(R.string.error_response_timeout)));

			// Clearing the proxy and announcing the change lets the retry go direct and move on to
			// login.
			shadowOf(cm).setProxyForNetwork(null, null);
			broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
			host.click(app.getString(R.string.button_retry));
			assertTrue(host.follow() instanceof LoginActivity);
		} finally {
			proxy.close();
			// Restores direct connections even when an assert fails.
			shadowOf(cm).setProxyForNetwork(null, null);
			broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		}
	}

	// ---- the geo notification service ----

	/** Fires the service's alarm for this action; the service waits for a fix, which comes from here. */
	private void fire(String action, double[] at) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The listener count is taken before firing, so the wait ends only after the service
		// registers a new listener. The fix is sent only then, so it has a listener to reach.
		int listeners = shadowOf(lm).getLocationUpdateListeners().size();
		// Fires only the alarms whose PendingIntent carries this action.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				shadowOf(am).fireAlarm(a);
		host.until(() -> shadowOf(lm).getLocationUpdateListeners().size() > listeners);
		move(LocationManager.NETWORK_PROVIDER, at, 50);
	}

	@Test
	public void geoNotificationAlarmsPostNearbyNotificationsUntilCancelled() {
		host.home();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		DrarivioGeoNotificationService.startNotifications(app, DrarivioGeoNotificationService.createGeoNotificationIntent(app),
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, 10);
		// One alarm for each of the two actions these tests fire.
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());

		fire("com.drarivio.private.intent.GET_NOTIFICATIONS", HARBOR);
		// A fix at HARBOR yields two notifications, the Harbor Coffee deal and the Spring Fair
		// item.
		assertEquals(2, posted().size());
		assertTrue(posted().contains("Near Harbor Coffee / Free latte for 100 points today."));
		assertTrue(tap("Spring Fair") instanceof ChamberHome);
		assertTrue(host.texts().contains("The Spring Fair is on Main Street on May 18."));

		DrarivioGeoNotificationService.cancelNotifications(app);
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void distanceCheckFetchesOnlyAfterALongMoveAndNeverRepostsWithinADay() {
		host.home();
		DrarivioGeoNotificationService.startNotifications(app, DrarivioGeoNotificationService.createGeoNotificationIntent(app), 0, 10);
		String check = "com.drarivio.private.intent.NOTIFICATION_DISTANCE_CHECK";
		fire(check, HARBOR);
		assertEquals(2, posted().size());
		int requests = host.store().requests.size();

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		fire(check, NORTH);
		// The short move to NORTH must send no request.
		assertEquals(requests, host.store().requests.size());
		// The point is 0.2 degrees of latitude, about 22 km, further north: a long enough move to
		// fetch notifications again.
		fire(check, new double[] { 45.0565 + 0.2, -92.8075 });
		assertTrue(host.store().requests.get(requests).startsWith("GET /api/getNotifications?"));
		fire(check, HARBOR);
		assertEquals(Collections.emptyList(), posted());
		host.settle();
		// After settling, the service must have removed every location listener it registered.
		assertEquals("location updates left running", 0, shadowOf(lm).getLocationUpdateListeners().size());
	}
}
