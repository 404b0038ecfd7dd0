/*
 * Drives the chamber app's home screen through Robolectric, with each server call answered by the
 * host rule's store, whose settings a test may change before opening home. Each test starts from
 * host.home() and moves from screen to screen with clicks. follow() returns the screen the app
 * opened next. Results are read from visible texts, list rows, toasts, dialogs and the store's
 * logged requests. The static rows helper is shared with the rewards tests, while header and
 * loaded read a row's section header and a web page's address.
 */
package com.drarivio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.Chamber.CategoryFragment;
import com.drarivio.Chamber.CategorySearch;
import com.drarivio.Chamber.ChamberApp;
import com.drarivio.Chamber.ChamberHome;
import com.drarivio.Chamber.MemberDetails;
import com.drarivio.Chamber.MemberListActivity;
import com.drarivio.Chamber.SponsoredBusinessActivity;
import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.activities.DrarivioWebActivity;
import com.drarivio.base.activities.HomeActivity;
import com.drarivio.base.fragments.WebFragment;
import com.drarivio.chamber2go.R;
import com.drarivio.entity.DrarivioNotification;
import com.drarivio.util.IntentSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen, its pop-ups, the member directory and the chamber's web pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own host and
	 * store, and settings changed in one test never reach the next.
	 */
	@Rule
	public AppHost host = new AppHost();

	/**
	 * The Robolectric application for this test, cast to the app's class so login state,
	 * affinities and strings can be read directly.
	 */
	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();

	/** The titles of all the rows the screen's list holds, shown or not. */
	static List<String> rows(Activity a) {
		// Walks the adapter rather than the child views, so rows scrolled off screen still count;
		// items that are not Listable add no title.
		ListView list = (ListView) a.findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		for (int k = 0; k < list.getAdapter().getCount(); k++)
			if (list.getAdapter().getItem(k) instanceof ListableTreeAdapter.Listable)
				out.add(((ListableTreeAdapter.Listable) list.getAdapter().getItem(k)).getTitle());
		return out;
	}

	@Test
	public void homeShowsTheTilesTheProfileEnablesAndKeepsTheAffinities() {
		// Set before home opens, so the home builds its tiles from this value.
		host.store().map("settings").put("dealsPageEnabled", "false");
		ChamberHome home = host.home();

		assertEquals(View.GONE, home.findViewById(R.id.deals).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.rewards).getVisibility());
		// Besides the tiles, home must have fetched the affinities, leaving three relations for
		// location 101.
		assertTrue(host.store().requests.stream().anyMatch(r -> r.startsWith("GET /api/v3/affinities?")));
		assertEquals(3, app.getAffinities().getAffinityRelsForLocation(101).size());
	}

	@Test
	public void tutorialAndPushOfferShowOnce() {
		host.store().map("settings").put("showTutorial", "true");
		host.home();
		// The offer's text embeds the app name, so the expected string is built from the same
		// resources.
		assertTrue(host.texts().contains(app.getString(R.string.enable_push_popup, app.getString(R.string.app_name))));
		host.click("Don't Allow");
		// Declining leaves the store with no registered device.
		assertTrue(host.store().devices.isEmpty());

		// the tutorial lies under the push offer
		host.click("View Help");
		// The tutorial's View Help opens the store's helpUrl.
		assertEquals(host.store().setting("helpUrl"), host.follow().getIntent().getDataString());
		host.current().finish();
		// Finishing the help screen and settling brings home back before the relaunch.
		host.settle();

		host.launch(IntentSupport.newAppHomeIntent(app, false));
		// On a second start neither pop-up appears, so dialog() finds nothing.
		assertNull(host.dialog());
	}

	@Test
	public void pushAndGeoNotificationsShowAsDialogs() {
		host.home();
		// The push offer is dismissed first, so the notification's dialog is the only one and its
		// OK leaves no dialog open.
		host.click("Don't Allow");
		Intent push = IntentSupport.newAppHomeIntent(app, false);
		push.putExtra(HomeActivity.EXTRA_NOTIFICATION, notification("Spring Fair", "The Spring Fair is on Main Street on May 18."));
		// The push reaches the running home as a new intent under EXTRA_NOTIFICATION.
		host.newIntent(push);
		assertTrue(host.texts().containsAll(Arrays.asList("Spring Fair", "The Spring Fair is on Main Street on May 18.")));
		host.click(app.getString(R.string.button_ok));
		assertNull(host.dialog());

		Intent geo = IntentSupport.newAppHomeIntent(app, false);
		// A geofence notice uses its own extra key and arrives with a fresh launch, not a new
		// intent.
		geo.putExtra("com.drarivio.private.intent.EXTRA_GEO_NOTIFICATION", notification("Near Harbor Coffee", "Free latte for 100 points today."));
		host.launch(geo);
		assertTrue(host.texts().containsAll(Arrays.asList("Near Harbor Coffee", "Free latte for 100 points today.")));
	}

	private static DrarivioNotification notification(String title, String message) {
		// Only title and message are set, which is all the dialogs show.
		DrarivioNotification n = new DrarivioNotification();
		n.setTitle(title);
		n.setMessage(message);
		return n;
	}

	@Test
	public void featuredBusinessesOpenTheirDetails() {
		host.home();
		host.click(R.id.business);
		assertTrue(host.follow() instanceof SponsoredBusinessActivity);
		// The business tile lists exactly two featured businesses.
		assertEquals(Arrays.asList("Harbor Coffee Co.", "River Bistro"), rows(host.current()));

		host.clickItem("River Bistro");
		assertTrue(host.follow() instanceof MemberDetails);
		// The details show the name, the address on two lines and the phone digits unformatted.
		assertTrue(host.texts().containsAll(Arrays.asList("River Bistro", "5 Nelson St\nLakeside, MN 55082", "6515550166")));
	}

	@Test
	public void searchByNameListsPremiumThenBasicMembers() {
		host.home();
		host.click(R.id.business);
		host.follow();
		host.menu("Search");
		host.follow();
		// Two letters are one short of the three the search needs, so a toast appears and no
		// results open.
		host.type(R.id.business_name, "an");
		host.click(R.id.search);
		assertEquals("Please enter at least 3 characters", host.toast());

		host.type(R.id.business_name, "and");
		host.click(R.id.search);
		Activity results = host.follow();
		assertTrue(results instanceof MemberListActivity);
		// Five rows: the headers at rows 0 and 3 split three featured members from two plain
		// search results.
		assertEquals(Arrays.asList("Harbor Coffee Co.", "Main Street Bakery", "Summit Fitness", "Lakeside Hardware", "Bluebird Books"), rows(results));
		assertEquals("Featured Businesses:", header(results, 0));
		assertEquals("Search Results:", header(results, 3));

		// a basic member has no media
		host.store().requests.clear();
		host.clickItem("Bluebird Books");
		assertTrue(host.follow() instanceof MemberDetails);
		assertTrue(host.texts().contains("23 Main St\nLakeside, MN 55082"));
		assertFalse(host.store().requests.stream().anyMatch(r -> r.contains("/getMediaList?")));
	}

	/** The section header the list's row shows, or null. */
	private static String header(Activity a, int row) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// getView with no recycled view builds the row fresh, so any row's header can be read,
		// laid out or not; a hidden header gives null.
		TextView h = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.section_header);
		return h.getVisibility() == View.VISIBLE ? h.getText().toString() : null;
	}

	@Test
	public void categoriesWithCountsFilterAndOpenTheirMembers() {
		host.home();
		host.click(R.id.business);
		host.follow();
		host.menu("Search");
		host.follow();
		host.click(R.id.category);
		Activity categories = host.follow();
		assertTrue(categories instanceof CategorySearch);
		assertTrue(((CategorySearch) categories).getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass() == CategoryFragment.class);
		// Each title ends with its count in parentheses and a trailing space, which clickItem
		// below must match as well.
		assertEquals(Arrays.asList("Food (3) ", "Coffee (1) ", "Bakery (1) ", "Restaurants (1) ", "Retail (2) ", "Financial (1) ", "Health (2) "),
				rows(categories));
		// The categories come from a getOutOfBandData request naming getLocationCategories, its
		// comma encoded as %2C.
		assertTrue(host.store().requests.stream().anyMatch(r -> r.contains("/getOutOfBandData?") && r.contains("serviceName%2CgetLocationCategories")));

		host.type(R.id.filter, "Re");
		// Settling lets the filter's result reach the list; "Re" keeps only Restaurants and
		// Retail.
		host.settle();
		assertEquals(Arrays.asList("Restaurants (1) ", "Retail (2) "), rows(categories));
		host.clickItem("Retail (2) ");
		assertTrue(host.follow() instanceof MemberListActivity);
		assertEquals(Arrays.asList("Lakeside Hardware", "Bluebird Books"), rows(host.current()));
	}

	@Test
	public void webTilesAndMenusOpenTheChambersPages() {
		host.home();
		// The push offer is dismissed so the tile clicks reach the home screen.
		host.click("Don't Allow");
		host.click(R.id.events);
		assertEquals(host.store().setting("eventsUrl"), loaded());
		host.click(R.id.news);
		assertEquals(host.store().setting("newsUrl"), loaded());
		// Tiles without ids are clicked by label; the home_cap label opens the legislative
		// directory page.
		host.click(app.getString(R.string.home_cap));
		assertEquals(host.store().setting("legislativeDirectoryUrl"), loaded());
		// Menu entries open the advertising page and the two other pages, otherUrl1 and otherUrl2.
		host.menu("Advertising");
		assertEquals(host.store().setting("advertisingUrl"), loaded());
		host.menu("Visitor Guide");
		assertEquals(host.store().setting("otherUrl1"), loaded());
		host.menu("Parking");
		assertEquals(host.store().setting("otherUrl2"), loaded());
		host.click(app.getString(R.string.home_twitter));
		assertEquals(host.store().setting("twitterUrl"), loaded());
	}

	/** Follows to the page screen the app opened, and back: the address it loaded. */
	private String loaded() {
		// The address is read from the page's web view shadow, then back and settle return to home
		// so the next click lands there.
		Activity web = host.follow();
		assertTrue(web instanceof DrarivioWebActivity);
		WebFragment page = (WebFragment) ((DrarivioWebActivity) web).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		String url = shadowOf(page.getWebView()).getLastLoadedUrl();
		web.onBackPressed();
		host.settle();
		return url;
	}
}
