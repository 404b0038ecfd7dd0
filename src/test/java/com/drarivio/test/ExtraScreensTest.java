/*
 * Robolectric tests of screens and widgets in the code base that no Chamber screen opens: events,
 * the tabbed store map and list, media, terms, the image map, the barcode view and the scan-result
 * handlers. The screen tests build the intents a caller would send, with extras under the keys
 * defined here. They launch those intents through AppHost and check rows, markers, requests and
 * outgoing intents. The widget tests instead build each view in a bare Activity, idle the main
 * looper so layout runs, and then touch the view or draw it. premiumMembersHost reuses the store
 * activity's extras to host its map or list fragments in a FragmentActivity.
 */
package com.drarivio.test;

import static com.drarivio.test.HomeJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.Chamber.ChamberApp;
import com.drarivio.Chamber.ChamberSettings;
import com.drarivio.Chamber.ChamberTabbedStoreActivity;
import com.drarivio.Chamber.Member;
import com.drarivio.Chamber.MemberDetails;
import com.drarivio.Chamber.MemberMapFragment;
import com.drarivio.Chamber.PremiumListFragment;
import com.drarivio.barcodes.Interleaved2of5Barcode;
import com.drarivio.base.R;
import com.drarivio.base.activities.DrarivioWebActivity;
import com.drarivio.base.activities.EventDetailsActivity;
import com.drarivio.base.activities.EventsActivity;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.MediaFragment;
import com.drarivio.maps.DrarivioItemizedLocaitonOverlay;
import com.drarivio.maps.DrarivioLocationOverlayItem;
import com.drarivio.registration.TOSFragment;
import com.drarivio.scanit.result.ResultHandler;
import com.drarivio.scanit.result.ResultHandlerFactory;
import com.drarivio.scanit.result.TelResultHandler;
import com.drarivio.scanit.result.TextResultHandler;
import com.drarivio.scanit.result.URIResultHandler;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screens and views the tree offers that no Chamber screen starts, started as their caller would. */
@RunWith(RobolectricTestRunner.class)
public class ExtraScreensTest {

	/**
	 * The intent extra key carrying the query payload the store activity searches with.
	 */
	private static final String EXTRA_PAYLOAD = "com.drarivio.private.intent.EXTRA_PAYLOAD";
	/**
	 * The intent extra key under which MemberDetails receives its Member.
	 */
	private static final String EXTRA_LOCATION = "com.drarivio.private.intent.EXTRA_LOCATION";

	@Rule
	public AppHost host = new AppHost();

	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();

	/** The device's location fix, as the platform's location service has it. */
	private void at(double lat, double lon) {
		// Both providers get the same fix, so the app finds it whichever one it asks.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		android.location.Location l = new android.location.Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		shadowOf(lm).setLastKnownLocation("gps", l);
		shadowOf(lm).setLastKnownLocation("network", l);
	}

	@Test
	public void eventsListedAndTapOpensDetails() {
		Activity home = host.home();
		// The title extra becomes the screen's title.
		host.launch(new Intent(home, EventsActivity.class).putExtra(DrarivioBaseActivity.EXTRA_TITLE, "Chamber Events"));
		assertEquals("Chamber Events", host.current().getTitle());
		assertTrue(host.texts().containsAll(Arrays.asList("Spring Fair", "Business After Hours")));
		// The events come from a GET to the v3 getEvents call.
		assertTrue(host.store().requests.stream().anyMatch(r -> r.startsWith("GET /api/v3/getEvents?")));

		host.clickItem("Spring Fair");
		assertTrue(host.follow() instanceof EventDetailsActivity);
		assertTrue(host.texts().containsAll(Arrays.asList("Booths, food and music downtown.", "events@lakeside-chamber.example")));
	}

	@Test
	public void membersAroundDeviceOnMap() {
		host.store().map("settings").put("defaultLocationRadius", "5");
		at(45.0565, -92.8075);
		Activity home = host.home();
		// ACTION_SEARCH_NEARME with a premium payload makes the activity search around the device.
		host.launch(new Intent(home, ChamberTabbedStoreActivity.class).setAction(ChamberTabbedStoreActivity.ACTION_SEARCH_NEARME)
				.putExtra(EXTRA_PAYLOAD, "locationLevel,premium"));

		// the premium (and featured) members within 5 miles: Harbor Coffee, Main Street Bakery, Northwind Bank, River Bistro
		assertEquals(Arrays.asList(101L, 102L, 104L, 106L), markers());
		// The activity appends the settings' radius to the payload it was given:
		// "locationLevel,premium" becomes "locationLevel,premium;radius,5".
		assertTrue(host.store().requests.stream().anyMatch(r -> r.startsWith("GET /api/v3/locations?")
				&& r.contains("latitude=45.0565&longitude=-92.8075&payload=locationLevel%2Cpremium%3Bradius%2C5")));
	}

	@Test
	public void placeSearchedThroughSearchDialog() {
		host.store().map("settings").put("defaultLocationRadius", "5");
		Activity home = host.home();
		// EXTRA_LISTFIRST opens the list tab first, which is where the loading text lives.
		ChamberTabbedStoreActivity stores = (ChamberTabbedStoreActivity) host.launch(new Intent(home, ChamberTabbedStoreActivity.class)
				.setAction(ChamberTabbedStoreActivity.ACTION_SEARCH_NEARME).putExtra(EXTRA_PAYLOAD, "locationLevel,premium")
				.putExtra(ChamberTabbedStoreActivity.EXTRA_LISTFIRST, true));

		// no location fix: the list keeps loading (its LoadingTextView counts dots) and says why
		assertEquals(app.getString(R.string.no_location_service), host.toast());
		TextView loading = (TextView) stores.findViewById(R.id.loading);
		// Four frames 400 ms apart cover the cycle of dot counts. They are sorted because the
		// cycle may start on any frame.
		List<String> frames = new ArrayList<String>();
		for (int k = 0; k < 4; k++) {
			frames.add(loading.getText().toString());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		}
		Collections.sort(frames);
		assertEquals(Arrays.asList("Loading", "Loading.", "Loading..", "Loading..."), frames);

		// the search key opens the system search dialog with the activity's searchable; the
		// query typed there comes back to it as ACTION_SEARCH
		assertTrue(stores.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()).putExtra(SearchManager.QUERY, "55090");
		// The searchable activity is found the way the system finds it: the app's ACTION_SEARCH
		// handler and its android.app.searchable meta-data.
		android.content.pm.ActivityInfo searchable = app.getPackageManager().resolveActivity(search, PackageManager.GET_META_DATA).activityInfo;
		assertEquals(ChamberTabbedStoreActivity.class.getName(), searchable.name);
		assertEquals(R.xml.searchable, searchable.metaData.getInt("android.app.searchable"));
		// The query reaches the running activity as a new intent, as it would from the search
		// dialog.
		host.newIntent(search.setClassName(app, searchable.name));

		assertTrue(host.texts().contains("Summit Fitness"));
		// The ZIP results replace the earlier list, so no member outside that ZIP code remains.
		assertFalse(host.texts().contains("Harbor Coffee Co."));
		assertTrue(host.store().requests.stream().anyMatch(r -> r.startsWith("GET /api/v3/locations?") && r.contains("zipcode=55090")));
	}

	/** Premium members near the device, as ChamberTabbedStoreActivity hands them to its map and list: its intent's extras. */
	private Intent premiumMembersHost(Class<?> fragment) {
		host.store().map("settings").put("defaultLocationRadius", "5");
		at(45.0565, -92.8075);
		Activity home = host.home();
		// Launching the store activity runs its search, and its intent then holds the extras the
		// fragments need.
		Activity stores = host.launch(new Intent(home, ChamberTabbedStoreActivity.class).setAction(ChamberTabbedStoreActivity.ACTION_SEARCH_NEARME)
				.putExtra(EXTRA_PAYLOAD, "locationLevel,premium"));
		// The hosting intent gets the store's extras plus the class of the fragment to show.
		return new Intent(stores, FragmentActivity.class).putExtras(stores.getIntent().getExtras()).putExtra(FragmentActivity.EXTRA_FRAGMENT_CLASS, fragment);
	}

	@Test
	public void premiumListWithBannerOpensMember() {
		host.launch(premiumMembersHost(PremiumListFragment.class));
		// Rows are sorted because the list's order is not under test here.
		assertEquals(Arrays.asList("Harbor Coffee Co.", "Main Street Bakery", "Northwind Bank", "River Bistro"), sorted(rows(host.current())));
		// the banner is the near-me image of the profile, its tap the near-me link
		assertTrue(host.store().requests.contains("GET " + Uri.parse(ChamberSettings.getNearMeImageUrl()).getPath()));
		// A browser has to be present before the banner tap, or the link would have no handler.
		browser();
		host.click(R.id.adImage);
		assertEquals(host.store().setting("nearMeImageClickUrl"), host.outside().get(0).getDataString());

		// Northwind Bank may be below the visible rows, so tapRow scrolls to it first.
		tapRow("Northwind Bank");
		Activity details = host.follow();
		assertTrue(details instanceof MemberDetails);
		// The details screen receives the tapped member, id 104, as a Member extra.
		assertEquals(104, ((Member) details.getIntent().getParcelableExtra(EXTRA_LOCATION)).getId());
	}

	@Test
	public void memberMapMarkerOpensMember() {
		host.launch(premiumMembersHost(MemberMapFragment.class));
		assertEquals(Arrays.asList(101L, 102L, 104L, 106L), markers());

		MapView map = (MapView) host.current().findViewById(R.id.mapview);
		for (Overlay o : map.getOverlays())
			for (DrarivioLocationOverlayItem item : ((DrarivioItemizedLocaitonOverlay) o).getOverlays())
				if (item.getId() == 104) {
					// a finger on the marker, whose foot is the member's place
					Point p = map.getProjection().toPixels(item.getPoint(), new Point());
					// The touch is 4 px above the point, inside the marker image, with the up 50
					// ms after the down.
					map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
					map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
				}
		Activity details = host.follow();
		assertTrue(details instanceof MemberDetails);
		assertEquals(104, ((Member) details.getIntent().getParcelableExtra(EXTRA_LOCATION)).getId());
	}

	@Test
	public void mediaListOpensItem() {
		Activity home = host.home();
		host.launch(new Intent(home, FragmentActivity.class).putExtra(FragmentActivity.EXTRA_FRAGMENT_CLASS, MediaFragment.class)
				.putExtra(MediaFragment.EXTRA_CATEGORY, "gallery"));
		// The gallery's media titles, sorted.
		assertEquals(Arrays.asList("Dining room", "Fresh bread", "Menu", "Our lobby", "Our roastery"), sorted(rows(host.current())));
		// The category goes to getMediaList in the payload, as "category,gallery" URL-encoded.
		assertTrue(host.store().requests.stream().anyMatch(r -> r.contains("getMediaList?") && r.contains("payload=category%2Cgallery")));

		tapRow("Menu");
		Activity page = host.follow();
		assertTrue(page instanceof DrarivioWebActivity);
		// The Menu item opens its page in the app's web screen.
		assertEquals("http://sandbox.example:8080/pages/harbor-menu", page.getIntent().getDataString());
	}

	@Test
	public void termsPageAsRegistrationStep() {
		Activity home = host.home();
		host.launch(new Intent(home, FragmentActivity.class).putExtra(FragmentActivity.EXTRA_FRAGMENT_CLASS, TOSFragment.class));
		WebView web = (WebView) host.current().findViewById(R.id.webView);
		// The terms page loads the profile's tosUrl.
		assertEquals(host.store().setting("tosUrl"), shadowOf(web).getLastLoadedUrl());
		// Until the page reports its title, the screen shows Loading....
		assertEquals("Loading...", host.current().getTitle());
		// the page's title, as the web view reports it, becomes the screen's
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Terms of service");
		assertEquals("Terms of service", host.current().getTitle());
		TOSFragment step = (TOSFragment) ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The terms step returns true for the Next button.
		assertTrue(step.handleNextButton());
	}

	/** README.md's example: a site plan with a booth; a tap on its marker shows the booth's bubble, a tap on that a toast. */
	@Test
	public void imageMapShowsBubbleOfTappedPoint() {
		// A bare Activity is enough, because the map view is built and set as content by hand.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final com.drarivio.maps.MapView map = new com.drarivio.maps.MapView(activity, null);
		// An 800 × 600 blank image gives the map its size in image coordinates.
		map.setImageBitmap(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
		map.addPoi(R.drawable.marker_default, 120, 80);
		map.setSingleTapListener((x, y, zoom) -> {
			// The listener receives image coordinates and the zoom. A hit is within ±16/zoom of x
			// = 120 and within 32/zoom above y = 80, the marker's area above its point. At zoom 1,
			// for example, that is x 104–136 and y 48–80.
			if (Math.abs(x - 120) > 16 / zoom || y > 80 || y < 80 - 32 / zoom)
				return false;
			map.setBubble("<b>Booth 12</b><br/>Harbor Coffee Co.", 120, 80, null, true, 32);
			return true;
		});
		map.setBubbleTapListener(() -> {
			Toast.makeText(activity, "Booth 12: Harbor Coffee Co.", Toast.LENGTH_SHORT).show();
			return true;
		});
		activity.setContentView(map);
		shadowOf(Looper.getMainLooper()).idle();

		// where the booth lies on the screen, at the zoom the map starts with
		float[] booth = { 120, 80 };
		// Maps the booth's image point to screen pixels through the view's current matrix.
		map.getImageMatrix().mapPoints(booth);
		// This tap is 40 screen px to the side, which is 40/zoom in the image and outside ±16/zoom
		// at any zoom, so it misses.
		tap(map, booth[0] + 40, booth[1] - 8);
		// This tap, 8 px above the booth, is a hit and shows the bubble; the bubble itself has not
		// been tapped yet, so no toast.
		tap(map, booth[0], booth[1] - 8);
		assertNull(ShadowToast.getLatestToast());
		// the bubble stands 32 px above the booth
		tap(map, booth[0], booth[1] - 32 - 10);
		assertEquals("Booth 12: Harbor Coffee Co.", ShadowToast.getTextOfLatestToast());
	}

	private static void tap(View v, float x, float y) {
		// Down and up share one down time, 50 ms apart, which the gesture detector reads as a tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// a single tap is one no second tap follows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
	}

	/** README.md's example: the bars of "12", a wide bar three modules, a narrow one one, 27 modules of 10 px. */
	@Test
	public void barcodeDrawsBarsOfItsDigits() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Interleaved2of5Barcode bars = new Interleaved2of5Barcode(activity);
		bars.setBarcode("12");
		LinearLayout layout = new LinearLayout(activity);
		// 270 px across 27 modules gives 10 px per module, and the 100 px height is the full
		// height every bar must have.
		layout.addView(bars, new ViewGroup.LayoutParams(270, 100));
		activity.setContentView(layout);
		shadowOf(Looper.getMainLooper()).idle();

		final List<String> rects = new ArrayList<String>();
		// The canvas records every rectangle drawn, so the list shows the exact drawing calls.
		bars.draw(new Canvas(Bitmap.createBitmap(270, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(RectF r, Paint paint) {
				// Anything drawn that is not black and full height, such as a background fill, is
				// tagged " not a bar" and would break the match.
				rects.add((int) r.left + "-" + (int) r.right + (paint.getColor() == Color.BLACK && r.height() == 100 ? "" : " not a bar"));
			}
		});
		// start 1010, then 1 as bars (wide narrow narrow narrow wide) with 2 as spaces (narrow wide narrow narrow wide), end 11101
		assertEquals(Arrays.asList("0-10", "20-30", "40-70", "80-90", "120-130", "140-150", "160-190", "220-250", "260-270"), rects);
	}

	/** README.md's example: what a scan found, and its action. */
	@Test
	public void resultHandlerFitsParsedType() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each result has only its text, with no raw bytes or points, and the factory picks the
		// handler from the parsed text.
		ResultHandler url = ResultHandlerFactory.makeResultHandler(activity, new Result("http://sandbox.example:8080/pages/events", null, null, BarcodeFormat.QR_CODE));
		ResultHandler phone = ResultHandlerFactory.makeResultHandler(activity, new Result("tel:6515550100", null, null, BarcodeFormat.QR_CODE));
		ResultHandler text = ResultHandlerFactory.makeResultHandler(activity, new Result("Spring Fair", null, null, BarcodeFormat.QR_CODE));
		assertTrue(url instanceof URIResultHandler);
		assertTrue(phone instanceof TelResultHandler);
		assertTrue(text instanceof TextResultHandler);
		// The phone handler shows the number without its tel: scheme.
		assertEquals("6515550100", phone.getDisplayContents().toString());

		url.handleAction();
		// The started intents are taken one after each action, so each is matched to its handler.
		Intent view = shadowOf(activity).getNextStartedActivity();
		phone.handleAction();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		text.handleAction();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://sandbox.example:8080/pages/events", view.getAction() + " " + view.getDataString());
		assertEquals(Intent.ACTION_DIAL + " tel:6515550100", dial.getAction() + " " + dial.getDataString());
		// Plain text is searched for on the web with the text as the query.
		assertEquals(Intent.ACTION_WEB_SEARCH + " Spring Fair", search.getAction() + " " + search.getStringExtra(SearchManager.QUERY));
	}

	/** Puts a browser on the device. */
	private void browser() {
		ComponentName c = new ComponentName("com.example.browser", "com.example.Browser");
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit starts carry CATEGORY_DEFAULT, so the filter needs it to match.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("http");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
	}

	/** Scrolls the list showing to the row with this title, and taps it. */
	private void tapRow(String title) {
		ListView list = (ListView) host.current().findViewById(android.R.id.list);
		// The ListView only has views for rows near the visible ones, so it is scrolled to the row
		// first; positions include header views, hence the offset.
		list.setSelection(list.getHeaderViewsCount() + rows(host.current()).indexOf(title));
		host.settle();
		host.clickItem(title);
	}

	private static <T extends Comparable<T>> List<T> sorted(List<T> l) {
		// Sorts the given list in place and returns that same list, not a copy.
		Collections.sort(l);
		return l;
	}

	/** The location ids of the markers on the map showing. */
	private List<Long> markers() {
		// Every overlay on the map is taken as a marker overlay, and its items' location ids are
		// gathered and sorted.
		MapView map = (MapView) host.current().findViewById(R.id.mapview);
		List<Long> ids = new ArrayList<Long>();
		for (Overlay o : map.getOverlays())
			for (DrarivioLocationOverlayItem item : ((DrarivioItemizedLocaitonOverlay) o).getOverlays())
				ids.add(item.getId());
		return sorted(ids);
	}
}
