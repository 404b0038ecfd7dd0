/*
 * Exercises the rewards library's ActivityHome: its action-bar navigation spinner, the pages it
 * swaps into fragment_container, its menu actions and a geofence notification intent. Each test
 * first seeds or changes the store's settings and records, optionally fixes the device's position
 * with at(), then logs in and opens the home with home(). page() selects a spinner entry by title
 * and settles. After that, shown() gives the fragment in the container and host.texts() the
 * visible strings. List rows are read with HomeJobsTest.rows, which this class borrows from
 * another test class.
 */
package com.drarivio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarivio.Chamber.ChamberApp;
import com.drarivio.base.activities.ActivityMediaPager;
import com.drarivio.base.activities.EventDetailsActivity;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.LoginActivity;
import com.drarivio.base.activities.TabbedStoreActivity;
import com.drarivio.base.fragments.WebFragment;
import com.drarivio.maps.DrarivioItemizedLocaitonOverlay;
import com.drarivio.maps.DrarivioLocationOverlayItem;
import com.drarivio.rewardslibrary.ActivityCheckin;
import com.drarivio.rewardslibrary.ActivityHome;
import com.drarivio.rewardslibrary.ActivityPointDetails;
import com.drarivio.rewardslibrary.FragmentCheckIn;
import com.drarivio.rewardslibrary.FragmentDeals;
import com.drarivio.rewardslibrary.FragmentDetailsRWRDS;
import com.drarivio.rewardslibrary.FragmentRewards;
import com.drarivio.rewardslibrary.FragmentStoreListRWRDS;
import com.drarivio.rewardslibrary.LocationCategoryFragment;
import com.drarivio.rewardslibrary.R;
import com.google.android.maps.MapView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rewards library's home (ActivityHome), its navigation list, pages and menu. */
@RunWith(RobolectricTestRunner.class)
public class RewardsHomeJobsTest {

	/**
	 * Public as JUnit requires; it holds the server store, the screen stack and the requests and
	 * intents the app sends.
	 */
	@Rule
	public AppHost host = new AppHost();

	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();
	/**
	 * Its Robolectric shadow enables the network provider and feeds the position fixes the
	 * check-in and member pages use.
	 */
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	/** At Harbor Coffee's counter (River Bistro, 190 m away, is out of its check-in radius); 300 m north, out of all. */
	private static final double[] HARBOR = { 45.0565, -92.8075 }, UP_THE_ROAD = { 45.0600, -92.8075 };

	@Before
	public void device() {
		// Runs before each test so the app finds an enabled network provider, which is the
		// provider at() sends its fixes on.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	// ---- the home and its navigation list ----

	@Test
	public void homeListsTheProfilesPagesOpensOnRewardsAndDealsNeedNoPurchase() {
		home();
		// With the store's settings left unchanged, this is the full page order; the home opens on
		// Rewards.
		assertEquals(Arrays.asList("Rewards", "Leaderboard", "History", "My Points", "Check In", "Members", "Deals", "Events", "Visitor Guide",
				"Parking", "Profile", "About", "Help", "Tutorial"), nav());
		assertTrue(shown() instanceof FragmentRewards);
		assertTrue(host.texts().containsAll(Arrays.asList("150  pts", "Free latte", "Bank tote bag")));
		page("Deals");
		assertTrue(shown() instanceof FragmentDeals);
		assertTrue(host.texts().containsAll(Arrays.asList("10% off bread", "Chamber member discount")));
		// Deals replaces the rewards list rather than adding to it, and needs no purchase to be
		// shown.
		assertFalse(host.texts().contains("Free latte"));
	}

	@Test
	public void pageFlagsLeaveOutPagesAndMerchantPointsPutLocationsSecond() {
		// The expected list shows these four flags each dropping their page. The videos flag adds
		// Videos after Events, merchantLevelPoints moves Members to second place, and removing
		// otherUrl2 drops Parking.
		for (String off : new String[] { "leaderboardPageEnabled", "dealsPageEnabled", "helpPageEnabled", "tutorialPageEnabled" })
			host.store().map("settings").put(off, "false");
		host.store().map("settings").put("videosPageEnabled", "true");
		host.store().map("settings").put("merchantLevelPoints", "true");
		host.store().map("settings").remove("otherUrl2");
		home();
		assertEquals(Arrays.asList("Rewards", "Members", "History", "My Points", "Check In", "Events", "Videos", "Visitor Guide", "Profile", "About"), nav());
		page("Videos");
		// Videos is a WebFragment that loads the androidVideoUrl setting.
		assertEquals(host.store().setting("androidVideoUrl"), loaded());
	}

	// ---- its pages ----

	@Test
	public void leaderboardShowsTheServersTopUsersByPoints() {
		// The count caps the list at two entries and gives it the title "Top 2", so the entry that
		// would be third, Pat M, is left out.
		host.store().map("settings").put("leaderboardCount", "2");
		host.store().record("member3", "POINTS_EARNED", 300, "Lakeside Area Chamber", "Bonus", 0);
		home();
		page("Leaderboard");
		assertTrue(host.texts().containsAll(Arrays.asList("Top 2", "1. \"Lee A\"", "380 Points", "2. \"Sammy\"", "320 Points")));
		assertFalse(host.texts().contains("3. \"Pat M\""));
	}

	@Test
	public void historyShowsTheSummaryThenTransactionsInBatches() {
		// With a batch count of 2, the first batch shows the two newest transactions and Load More
		// adds the next one. The summary adds up the earnings: 150 + 10 = 160 pts earned, and 100
		// pts used.
		host.store().map("settings").put("userTransactionBatchCount", "2");
		host.store().record("member1", "POINTS_SPENT", 100, "Free latte", "Reward purchase", 0);
		host.store().record("member1", "POINTS_EARNED", 10, "Harbor Coffee Co.", "Check-in", 11);
		home();
		page("History");
		assertTrue(host.texts().contains("160 pts\n100 pts"));
		assertEquals(Arrays.asList("Earned 10 Points", "Used 100 Points"), HomeJobsTest.rows(host.current()));
		scrollDown();
		host.click("Load More...");
		assertEquals(Arrays.asList("Earned 10 Points", "Used 100 Points", "Earned 150 Points"), HomeJobsTest.rows(host.current()));
		scrollDown();
		assertTrue(host.texts().contains("No More Transactions"));
	}

	@Test
	public void pointsOpenTheirDetailsWithTheMerchantsLocationOrTheEvent() {
		home();
		page("My Points");
		host.clickItem("Visit Harbor Coffee");
		assertTrue(host.follow() instanceof ActivityPointDetails);
		assertTrue(host.texts().containsAll(Arrays.asList("Visit Harbor Coffee", "10 pts", "Check in at Harbor Coffee", "Harbor Coffee Co.")));
		host.click(R.id.location_container);
		assertTrue(host.follow() instanceof FragmentActivity);
		assertTrue(shown() instanceof FragmentDetailsRWRDS);
		assertTrue(host.texts().contains("12 Main St\nLakeside, MN 55082"));
		// Two backs close the member details and then the point details, returning to the My
		// Points list.
		back();
		back();

		host.clickItem("Spring Fair");
		assertTrue(host.follow() instanceof ActivityPointDetails);
		assertTrue(host.texts().containsAll(Arrays.asList("50 pts", "Check in at the Spring Fair")));
		// A point tied to an event offers the event's details instead of a merchant location.
		host.click(R.id.event_container);
		assertTrue(host.follow() instanceof EventDetailsActivity);
		assertTrue(host.texts().contains("Booths, food and music downtown."));
	}

	@Test
	public void checkInAtANearbyLocationAddsPointsOnceAndOffersItsDetails() {
		at(HARBOR);
		home();
		page("Check In");
		// At HARBOR only these two members are in check-in range; River Bistro falls outside its
		// radius.
		assertEquals(Arrays.asList("Harbor Coffee Co.", "Main Street Bakery"), HomeJobsTest.rows(host.current()));
		host.clickItem("Harbor Coffee Co.");
		host.click(R.id.button_check_in);
		// The check-in is expected to raise member1 to 160 points, and the success dialog's OK
		// opens the member's details.
		assertEquals(160, host.store().points("member1"));
		assertTrue(host.texts().contains(app.getString(R.string.message_checkin_success)));
		host.click(app.getString(R.string.button_ok));
		assertTrue(host.follow() instanceof FragmentActivity);
		assertTrue(host.texts().contains("Harbor Coffee Co."));
		back();

		host.clickItem("Harbor Coffee Co.");
		host.click(R.id.button_check_in);
		// A second check-in at the same place is refused with a toast and leaves the points at
		// 160.
		assertEquals("Already checked in", host.toast());
		assertEquals(160, host.store().points("member1"));
	}

	@Test
	public void checkInOutOfEveryCheckInRadiusListsNothing() {
		at(UP_THE_ROAD);
		home();
		page("Check In");
		// With no member in range the list shows no_items_found and the check-in button is removed
		// from the layout.
		assertTrue(host.texts().contains(app.getString(R.string.no_items_found)));
		assertEquals(View.GONE, host.current().findViewById(R.id.button_check_in).getVisibility());
	}

	@Test
	public void locationsListCategoriesUnderACarouselOfFeaturedMembersNearby() {
		at(HARBOR);
		home();
		page("Members");
		// Categories are enabled by default, so Members opens the category list, headed by "All
		// Categories".
		assertTrue(shown() instanceof LocationCategoryFragment);
		assertEquals(Arrays.asList("All Categories", "Food", "Retail", "Financial", "Health"), HomeJobsTest.rows(host.current()));

		// The featured view's children are read by index: the pager is at 0, the page indicator at
		// 2 and the name label at 3.
		ViewGroup featured = (ViewGroup) host.current().findViewById(R.id.featured_location);
		ViewPager pager = (ViewPager) featured.getChildAt(0);
		TextView name = (TextView) featured.getChildAt(3);
		assertEquals(View.VISIBLE, featured.getVisibility());
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(((CirclePageIndicator) featured.getChildAt(2)).isShown());
		List<String> both = Arrays.asList("Harbor Coffee Co.", "River Bistro");
		String first = name.getText().toString();
		// The two featured members may come in either order, so the first one is only checked
		// against the pair.
		assertTrue(first, both.contains(first));
		pager.setCurrentItem(1);
		host.settle();
		String second = name.getText().toString();
		// The second page must show the other member: if first is River Bistro (index 1), 1 - 1 =
		// 0 gives Harbor Coffee Co.
		assertEquals(both.get(1 - both.indexOf(first)), second);
		// a tap, and the time a second tap would take
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// The tap opens the details of the member the pager was moved to, not the first one shown.
		assertTrue(host.follow() instanceof FragmentActivity);
		assertTrue(shown() instanceof FragmentDetailsRWRDS);
		assertTrue(host.texts().contains(second));
		back();

		host.clickItem("Retail");
		// A category opens the tabbed store list holding only that category's members.
		assertTrue(host.follow() instanceof TabbedStoreActivity);
		assertEquals(Arrays.asList("Bluebird Books", "Lakeside Hardware"), HomeJobsTest.rows(host.current()));
		host.clickItem("Bluebird Books");
		assertTrue(host.follow() instanceof FragmentActivity);
		assertTrue(host.texts().contains("23 Main St\nLakeside, MN 55082"));
	}

	@Test
	public void noCategoriesAnsweredWhileTheScreenIsCoveredAskForAZipOnReturn() {
		// With the categories list empty, the server has none to answer with.
		host.store().list("categories").clear();
		home();
		// The spinner is set directly and only the main looper's queued tasks are run, without the
		// settle that page() does, so the categories answer has not been handled yet when the home
		// is relaunched.
		find(Spinner.class).setSelection(nav().indexOf("Members"));
		shadowOf(Looper.getMainLooper()).idle();
		// the user leaves before the server answers
		host.launch(ActivityHome.class);
		back();
		// After returning, the home is expected to show a dialog with a visible zip field.
		assertTrue(host.dialog().findViewById(R.id.reg_zip).isShown());
	}

	@Test
	public void locationSearchFindsMembersByNameNearAZipOrHere() {
		at(HARBOR);
		home();
		page("Members");
		host.menu("Search");
		host.type(R.id.search_text, "bread");
		// A four-digit zip is rejected with a toast and the dialog stays open;
		// android.R.id.button1 is the dialog's positive button.
		host.type(R.id.search_zip, "5508");
		host.click(android.R.id.button1);
		assertEquals("Please enter a valid zip code or use current location", host.toast());
		host.type(R.id.search_zip, "55082");
		host.click(android.R.id.button1);
		assertTrue(host.follow() instanceof TabbedStoreActivity);
		// The search text matches Main Street Bakery near zip 55082.
		assertEquals(Arrays.asList("Main Street Bakery"), HomeJobsTest.rows(host.current()));
		back();

		host.menu("Search");
		host.type(R.id.search_text, "coffee");
		// The checkbox makes the search use the device's HARBOR fix instead of a zip.
		host.dialog().findViewById(R.id.current_location_checkbox).performClick();
		host.click(android.R.id.button1);
		assertTrue(host.follow() instanceof TabbedStoreActivity);
		assertEquals(Arrays.asList("Harbor Coffee Co."), HomeJobsTest.rows(host.current()));
	}

	@Test
	public void withoutCategoriesLocationsListNearbyMembersAndMapThem() {
		// With categories off, Members opens the member list itself instead of the category list.
		host.store().map("settings").put("locationCategoriesPageEnabled", "false");
		at(HARBOR);
		home();
		page("Members");
		assertTrue(shown() instanceof FragmentStoreListRWRDS);
		// Only the first three rows are compared, in the order the app lists them.
		assertEquals(Arrays.asList("Harbor Coffee Co.", "Bluebird Books", "Main Street Bakery"), HomeJobsTest.rows(host.current()).subList(0, 3));
		host.menu(app.getString(R.string.button_map));
		// The map menu swaps in a MapView; its first overlay holds the markers, whose ids are
		// expected in this order.
		List<DrarivioLocationOverlayItem> markers = ((DrarivioItemizedLocaitonOverlay) find(MapView.class).getOverlays().get(0)).getOverlays();
		assertEquals(101L, markers.get(0).getId());
		assertEquals(108L, markers.get(1).getId());
		// The list menu switches back to the list before a row is tapped.
		host.menu(app.getString(R.string.button_list));
		host.clickItem("Main Street Bakery");
		assertTrue(host.follow() instanceof FragmentActivity);
		assertTrue(shown() instanceof FragmentDetailsRWRDS);
		assertTrue(host.texts().contains("40 Main St\nLakeside, MN 55082"));
	}

	@Test
	public void eventsOpenTheirDetails() {
		home();
		page("Events");
		assertEquals(Arrays.asList("Spring Fair", "Business After Hours"), HomeJobsTest.rows(host.current()));
		host.clickItem("Spring Fair");
		assertTrue(host.follow() instanceof EventDetailsActivity);
		assertTrue(host.texts().containsAll(Arrays.asList("Spring Fair", "Booths, food and music downtown.", "Pancake breakfast", "Live music")));
	}

	@Test
	public void webPagesLoadTheirProfileUrlsAndTheTutorialUrlOpensOutside() {
		home();
		page("Help");
		// Help, Visitor Guide and Parking are web pages loading helpUrl, otherUrl1 and otherUrl2
		// in turn.
		assertEquals(host.store().setting("helpUrl"), loaded());
		page("Visitor Guide");
		assertEquals(host.store().setting("otherUrl1"), loaded());
		page("Parking");
		assertEquals(host.store().setting("otherUrl2"), loaded());
		page("Tutorial");
		// With tutorialUrl set, Tutorial opens no page but sends an ACTION_VIEW intent for the
		// URL; the last intent sent outside the app is the newest.
		Intent browser = host.outside().get(host.outside().size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(host.store().setting("tutorialUrl"), browser.getDataString());
	}

	@Test
	public void profileAndAboutShowTheirHostedScreens() {
		home();
		page("Profile");
		assertTrue(host.texts().containsAll(Arrays.asList("member1", "pat.morgan@example.org")));
		page("About");
		// Profile and About show inside the home, as pages rather than separate activities.
		assertTrue(host.texts().containsAll(Arrays.asList("Version", "1.0")));
	}

	@Test
	public void withoutATutorialUrlTheTutorialPagesThroughTheServersTutorialMedia() {
		host.store().map("settings").remove("tutorialUrl");
		home();
		page("Tutorial");
		// Without tutorialUrl, Tutorial opens ActivityMediaPager on the server's tutorial media.
		assertTrue(host.follow() instanceof ActivityMediaPager);
		assertTrue(host.texts().contains("Step 1: check in"));
	}

	// ---- the menu ----

	@Test
	public void scanFromTheMenuShowsTheCheckInResult() throws Exception {
		home();
		host.menu(app.getString(R.string.button_scan));
		assertTrue(host.follow() instanceof ActivityCheckin);
		// The scanned QR URL carries a qrid; after the scan the app is back on the home with the
		// success message and member1 has 170 points.
		host.scan("http://sandbox.example/qr?qrid=QR-BISTRO-1");
		assertTrue(host.current() instanceof ActivityHome);
		assertTrue(host.texts().contains(app.getString(R.string.message_scan_success)));
		assertEquals(170, host.store().points("member1"));
	}

	@Test
	public void shareOffersTheAppStoreTextWithItsPlaceholdersReplaced() throws Exception {
		host.store().map("settings").put("appStoreTextBody", "FIRST_NAME LAST_NAME: get APP_NAME at URL");
		home();
		Intent share = host.shareIntent();
		String name = app.getString(R.string.app_name);
		assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" recommends " + name));
		// The placeholders FIRST_NAME, LAST_NAME, APP_NAME and URL become the user's names, the
		// app name and the appStoreUrl setting.
		assertEquals("Pat Morgan: get " + name + " at " + host.store().setting("appStoreUrl"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void logOutEndsTheSessionAndOpensLogin() {
		home();
		host.menu(app.getString(R.string.button_log_out));
		assertTrue(host.follow() instanceof LoginActivity);
		assertFalse(app.isLoggedIn());
		// Log out is expected to send an unregisterDevice request to the server.
		assertTrue(host.store().requests.stream().anyMatch(r -> r.contains("/unregisterDevice?")));
	}

	// ---- a geofence notification ----

	@Test
	public void geofenceNotificationTapOpensTheCheckInPage() {
		at(HARBOR);
		home();
		// The home moves to Leaderboard first, so showing FragmentCheckIn proves the intent caused
		// the switch.
		page("Leaderboard");
		// The action is FragmentCheckIn's class name, and FLAG_ACTIVITY_SINGLE_TOP delivers the
		// intent to the running home as a new intent.
		Intent tap = new Intent(app, ActivityHome.class).setAction(FragmentCheckIn.class.getName()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		host.newIntent(tap);
		assertTrue(shown() instanceof FragmentCheckIn);
		assertTrue(host.texts().contains("Harbor Coffee Co."));
	}

	// ---- the user's steps ----

	/** The device's position fix. */
	private void at(double[] where) {
		// Builds a network-provider fix with 20 m accuracy stamped with the current time, and
		// hands it to the shadow LocationManager to report.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(where[0]);
		l.setLongitude(where[1]);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	/** Logs member1 in from the launcher, then the host opens the rewards home. */
	private ActivityHome home() {
		host.home();
		// host.home() logs member1 in first; the rewards home is then launched on top of it.
		return host.launch(ActivityHome.class);
	}

	/** The entries of the action bar's navigation list. */
	private List<String> nav() {
		Spinner s = find(Spinner.class);
		List<String> l = new ArrayList<String>();
		for (int k = 0; k < s.getAdapter().getCount(); k++)
			l.add(String.valueOf(s.getAdapter().getItem(k)));
		return l;
	}

	/** Picks the entry of the action bar's navigation list; settles. */
	private void page(String title) {
		int k = nav().indexOf(title);
		// Fails with the full list in the message when the title is missing, instead of selecting
		// position -1.
		assertTrue(title + " in " + nav(), k >= 0);
		find(Spinner.class).setSelection(k);
		// Settling lets the page's loading finish before the test reads it.
		host.settle();
	}

	/** The first view of this class on screen (a map lies in the window of the map's own activity). */
	private <T extends View> T find(Class<T> c) {
		// Searches the current activity's whole window from its decor view.
		return find(host.current().getWindow().getDecorView(), c);
	}

	/**
	 * Depth-first search that checks a view before its children and visits children in index
	 * order, returning the first match, or null when none is found.
	 */
	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
			if (find(((ViewGroup) v).getChildAt(k), c) != null)
				return find(((ViewGroup) v).getChildAt(k), c);
		return null;
	}

	/** The page shown. */
	private Fragment shown() {
		// Written out in full because the imported FragmentActivity is the library's own class;
		// the support one owns the fragment manager.
		return ((android.support.v4.app.FragmentActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The address the page's web view loaded. */
	private String loaded() {
		// Casting fails unless the shown page is a WebFragment; the shadow reports the last URL
		// its web view loaded.
		return shadowOf(((WebFragment) shown()).getWebView()).getLastLoadedUrl();
	}

	/** Scrolls the list on screen to its end. */
	private void scrollDown() {
		android.widget.ListView list = (android.widget.ListView) host.current().findViewById(android.R.id.list);
		// Selecting the last row scrolls to the end, and settling lets what the scroll sets off
		// finish, as the Load More and No More Transactions rows need.
		list.setSelection(list.getCount() - 1);
		host.settle();
	}

	private void back() {
		// Closes the current screen, then settles so the screen returned to is ready for the next
		// step.
		host.current().onBackPressed();
		host.settle();
	}
}
