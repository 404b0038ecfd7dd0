package com.drarivio.test;

import static com.drarivio.test.HomeJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.drarivio.Chamber.CategorySearch;
import com.drarivio.Chamber.ChamberApp;
import com.drarivio.Chamber.MemberDetails;
import com.drarivio.Chamber.NearMeActivity;
import com.drarivio.Chamber.NearMeCategoryFragment;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.chamber2go.R;
import com.drarivio.maps.DrarivioItemizedLocaitonOverlay;
import com.drarivio.maps.DrarivioLocationOverlayItem;
import com.drarivio.widget.DrarivioImageView;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Members near the device or a ZIP code, on a list and a map, and their details. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

	/**
	 * A new AppHost per test, so each test's store, request log, outgoing intents and activity
	 * stack start empty.
	 */
	@Rule
	public AppHost host = new AppHost();

	/**
	 * The application under test, used for system services, string resources and the package
	 * manager.
	 */
	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();

	/** The device's last known position (its location providers have it). */
	private void at(double latitude, double longitude) {
		// Robolectric's location manager, whose shadow holds the last known fixes the app reads.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix, so the app finds a position whichever provider it asks.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			shadowOf(lm).setLastKnownLocation(provider, l);
		}
	}

	/** Puts an app on the device that takes this action (on this scheme, if not null): settings, a browser, mail, a dialer, maps. */
	private void deviceApp(String action, String scheme) {
		// With a null scheme the package name ends in "null"; calls with the same scheme share one
		// component, and each call adds another filter to it.
		ComponentName c = new ComponentName("com.example." + scheme, "com.example.App");
		IntentFilter f = new IntentFilter(action);
		// Implicit activity starts carry CATEGORY_DEFAULT, so a filter without it would not match
		// and the app would find no handler.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null)
			f.addDataScheme(scheme);
		// The activity has to be registered before a filter can be attached to it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
	}

	/** From the launcher, through the home screen's tile: Near Me. */
	private void nearMe() {
		host.home();
		// Every test here that goes home taps Don't Allow before using the home screen.
		host.click("Don't Allow");
		host.click(R.id.nearme);
		// follow() hands back the activity the last tap started, which must be the Near Me screen.
		assertTrue(host.follow() instanceof NearMeActivity);
	}

	/** Whether the app called the back end's call with a query holding these parts. */
	@Test
	public void nearMeListsPremiumMembersNearestFirstOnTheListAndTheMap() {
		// The radius set here shows up as "radius,5" in the payload of the locations query.
		host.store().map("settings").put("defaultLocationRadius", "5");
		// With two members per page, the four rows need two requests, for page 1 and page 2 (4 / 2
		// = 2).
		host.store().data.put("locationPageSize", 2);
		at(45.0566, -92.8077);
		nearMe();

		// the list asks for the next page as it reaches its end
		assertEquals(Arrays.asList("Harbor Coffee Co.", "Main Street Bakery", "River Bistro", "Northwind Bank"), rows(host.current()));
		// The payload is URL-encoded, with %2C for a comma and %3B for a semicolon, so this is
		// "locationLevel,premium;radius,5;page,1" next to the device's coordinates.
		assertTrue(host.requests("/locations?", "latitude=45.0566&longitude=-92.8077", "locationLevel%2Cpremium%3Bradius%2C5%3Bpage%2C1") > 0);
		assertTrue(host.requests("/locations?", "latitude=45.0566&longitude=-92.8077", "locationLevel%2Cpremium%3Bradius%2C5%3Bpage%2C2") > 0);
		// A row's distance from the device, formatted in miles to one decimal.
		assertTrue(host.texts().contains("0.2 mi"));

		host.click("Map");
		// The search starts at the decor view so that it also reaches views inside embedded
		// windows.
		MapView map = map(host.current().getWindow().getDecorView());
		// The member markers are the first overlay on the map.
		DrarivioItemizedLocaitonOverlay markers = (DrarivioItemizedLocaitonOverlay) map.getOverlays().get(0);
		List<Long> ids = new ArrayList<Long>();
		for (DrarivioLocationOverlayItem item : markers.getOverlays())
			ids.add(item.getId());
		// The markers come in the same order as the list rows: 101 and 102 are the first two rows,
		// and 106 and 104 are River Bistro and Northwind Bank.
		assertEquals(Arrays.asList(101L, 102L, 106L, 104L), ids);

		// a marker's tap: the details screen, hosted for the app as no activity of that name exists
		shadowOf(app).checkActivities(true);
		// Marker 3 is id 104. Its geographic point is turned into screen pixels at the map's
		// current zoom and center.
		Point p = map.getProjection().toPixels(markers.getOverlays().get(3).getPoint(), new Point());
		long now = SystemClock.uptimeMillis();
		// The touch lands 2 px above the point, inside the marker image drawn above its foot.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 2, 0));
		// An up at the same place 50 ms later turns the down into a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y - 2, 0));
		assertTrue(host.follow() instanceof FragmentActivity);
		// The address shows as street, newline, then city, state and ZIP.
		assertTrue(host.texts().containsAll(Arrays.asList("Northwind Bank", "300 Water St\nLakeside, MN 55082")));
	}

	/** The map view in the view tree (it lies in the window of the map's own activity, which findViewById does not enter). */
	private static MapView map(View v) {
		// This is a depth-first search that returns the first MapView in child order, or null if
		// the tree has none.
		if (v instanceof MapView)
			return (MapView) v;
		// For a view that is not a ViewGroup the loop condition fails at once, so leaves return
		// null.
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
			if (map(((ViewGroup) v).getChildAt(k)) != null)
				return map(((ViewGroup) v).getChildAt(k));
		return null;
	}

	/**
	 * No call to at() here, so neither provider has a fix and Near Me falls back to its
	 * no-location screen.
	 */
	@Test
	public void withoutALocationNearMeOffersLocationSettingsOrAZipCode() {
		host.store().map("settings").put("defaultLocationRadius", "5");
		// Without an app for the location-settings action, the button's intent would find no
		// handler.
		deviceApp(Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
		nearMe();
		assertTrue(host.texts().contains(app.getString(R.string.location_is_disabled)));
		host.click(app.getString(R.string.button_to_loc_settings));
		// The first intent that left the app is the one for the system's location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outside().get(0).getAction());

		host.menu("Search By Zip");
		// Four digits are rejected on the device: the test expects a toast and no locations
		// request.
		host.type(R.id.reg_zip, "5509");
		host.click(app.getString(R.string.button_search));
		assertEquals(app.getString(R.string.zip_error), host.toast());
		assertEquals(0, host.requests("/locations?"));

		host.menu("Search By Zip");
		// Five digits pass the check and start the search.
		host.type(R.id.reg_zip, "55090");
		host.click(app.getString(R.string.button_search));
		assertEquals(Arrays.asList("Summit Fitness"), rows(host.current()));
		// The ZIP code takes the place of latitude and longitude, and the radius from the settings
		// still goes along.
		assertTrue(host.requests("/locations?", "zipcode=55090", "locationLevel%2Cpremium%3Bradius%2C5") > 0);
	}

	@Test
	public void zipDialogStillSearchesAfterARotation() {
		host.store().map("settings").put("defaultLocationRadius", "5");
		deviceApp(Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
		nearMe();
		host.menu("Search By Zip");
		// The activity is rebuilt while the ZIP dialog is open; typing into reg_zip afterwards
		// proves the dialog and its search button came back with it.
		host.recreate();
		host.type(R.id.reg_zip, "55090");
		host.click(app.getString(R.string.button_search));
		assertEquals(Arrays.asList("Summit Fitness"), rows(host.current()));
	}

	@Test
	public void nearMeCategoryListShowsItsBannerAndReturnsTheChoice() {
		// A browser, so that the banner's tap has a handler for its http link.
		deviceApp(Intent.ACTION_VIEW, "http");
		at(45.0566, -92.8077);
		nearMe();
		host.menu("Search by Category");
		CategorySearch categories = (CategorySearch) host.follow();
		assertTrue(categories.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NearMeCategoryFragment);
		// The category request carries the device's position and a radius of 50, although this
		// test puts no radius in the settings.
		assertTrue(host.requests("/getOutOfBandData?", "serviceName%2CgetLocationCategories%3Blatitude%2C45.0566%3Blongitude%2C-92.8077%3Bradius%2C50") > 0);
		DrarivioImageView banner = (DrarivioImageView) categories.findViewById(R.id.adImage);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner loads the profile's high-resolution near-me image.
		assertEquals(host.store().setting("nearMeImageHiResUrl"), banner.getDrarivioImage().getUrl());
		host.click(R.id.adImage);
		assertEquals(host.store().setting("nearMeImageClickUrl"), host.outside().get(0).getDataString());

		// Each row shows the category name and its member count, with a trailing space, and the
		// text has to match exactly.
		host.clickItem("Financial (1) ");
		// Picking a category goes back to Near Me, which lists only that category's members.
		assertTrue(host.current() instanceof NearMeActivity);
		assertEquals(Arrays.asList("Northwind Bank"), rows(host.current()));
		assertTrue(host.requests("/locations?", "businessCategory%2CFinancial") > 0);
	}

	@Test
	public void detailsStartTheirLinksShowPointsRewardsAndMediaAndCheckIn() {
		// One app per link type (web, map, mail and dialer), so every tap below resolves to an
		// outside app.
		deviceApp(Intent.ACTION_VIEW, "http");
		deviceApp(Intent.ACTION_VIEW, "geo");
		deviceApp(Intent.ACTION_SENDTO, "mailto");
		deviceApp(Intent.ACTION_DIAL, "tel");
		at(45.0566, -92.8077);
		nearMe();
		host.clickItem("Harbor Coffee Co.");
		assertTrue(host.follow() instanceof FragmentActivity);
		assertTrue(host.texts().containsAll(Arrays.asList("Harbor Coffee Co.", "Check-In here to earn 10 points.",
				"Scan a QR code here to earn 25 points.", "Free latte", "100 pts", "What we serve.")));
		// The details screen fetches the member's media by location id, which supplies the "What
		// we serve." item.
		assertTrue(host.requests("/getMediaList?", "locationId%2C101") > 0);

		// The links are tapped in this order, and each tap adds one intent to host.outside() in
		// the same order.
		for (String link : new String[] { "12 Main St\nLakeside, MN 55082", "hello@harborcoffee.example", "6515550111", "Website", "Facebook",
				"Twitter", "YouTube", "What we serve." })
			host.click(link);
		List<String> opened = new ArrayList<String>();
		for (Intent i : host.outside())
			opened.add(i.getAction() + " " + i.getDataString());
		// The map link is the address plus the member name in parentheses, encoded into a geo
		// query at 0,0.
		assertEquals(Arrays.asList(Intent.ACTION_VIEW + " geo:0,0?q=" + android.net.Uri.encode("12 Main St\nLakeside, MN 55082 (Harbor Coffee Co.)"),
				Intent.ACTION_SENDTO + " mailto:hello@harborcoffee.example", Intent.ACTION_DIAL + " tel:6515550111",
				Intent.ACTION_VIEW + " http://harborcoffee.example", Intent.ACTION_VIEW + " http://facebook.example/harborcoffee",
				Intent.ACTION_VIEW + " http://twitter.example/harborcoffee", Intent.ACTION_VIEW + " http://youtube.example/harborcoffee",
				Intent.ACTION_VIEW + " http://sandbox.example:8080/pages/harbor-menu"), opened);

		host.click("Check-In");
		// The check-in goes to the back end with the member's location id.
		assertTrue(host.requests("/checkIn?", "locationId=101") > 0);
		assertTrue(host.texts().contains("You are checked in. Your points have been added."));
		// The points the store holds for member1 once the check-in is done.
		assertEquals(160, host.store().points("member1"));
	}

	@Test
	public void checkInOutsideTheRadiusShowsTheAppsMessage() {
		// A position away from the members, so the check-in below falls outside the allowed
		// radius.
		at(45.1500, -92.9000);
		host.home();
		host.click("Don't Allow");
		// This test reaches the member through the business tile rather than Near Me, and follow()
		// passes over the list screen.
		host.click(R.id.business);
		host.follow();
		host.clickItem("River Bistro");
		assertTrue(host.follow() instanceof MemberDetails);
		host.click("Check-In");
		assertEquals("Not at location", host.toast());
		// The check is made on the device: no check-in request reaches the back end.
		assertEquals(0, host.requests("/checkIn?"));
	}
}
