/*
 * Drives the app under Robolectric as a user would, then checks both the screen and the back end's
 * store. Each test starts at home through the host rule and taps tiles, list rows, menu items and
 * dialog buttons, calling host.follow() after each step that opens a screen. Tests change
 * host.store() (settings, points, deal counters) beforehand or between steps to set up the
 * server's side. The private helpers at the bottom are the shared steps: rows() and tap() read and
 * press rows by their Listable titles, scratch() and touch() send raw motion events to the scratch
 * card, and cached() reads the coupons kept in the local database.
 */
package com.drarivio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.Chamber.ChamberApp;
import com.drarivio.Chamber.MemberDetails;
import com.drarivio.Chamber.RewardsActivity;
import com.drarivio.adapters.ListableTreeAdapter.Listable;
import com.drarivio.base.R;
import com.drarivio.base.activities.ActivityDealDetails;
import com.drarivio.base.activities.DealsActivity;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.TabbedStoreActivity;
import com.drarivio.entity.Coupon;
import com.drarivio.providers.DrarivioDatabaseAdapter;
import com.drarivio.rewardslibrary.ActivityCheckin;
import com.drarivio.rewardslibrary.ActivityRewardDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Deals, rewards, reward details, payment cards and QR check-in. Native graphics, so
 * that text has its real size (the scratch card's offer code).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardsJobsTest {

	@Rule
	public AppHost host = new AppHost();

	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();

	// ---- deals ----

	@Test
	public void dealsTileListsServerDealsAndOpensOneNoLongerNew() {
		host.home();
		host.click(R.id.deals);
		assertTrue(host.follow() instanceof DealsActivity);
		List<String> current = Arrays.asList("Free latte", "10% off bread", "Bank tote bag", "Dinner for two: 20% off", "Chamber member discount");
		assertEquals(5, rows().size());
		assertTrue(rows().containsAll(current));
		// The same five deals are also stored in the app's local database.
		assertEquals(5, cached().length);

		tap("Free latte");
		assertTrue(host.follow() instanceof ActivityDealDetails);
		assertTrue(host.texts().containsAll(Arrays.asList("Free latte", "One free latte of any size.", "LATTE100", "One per visit. No cash value.")));
		// Opening Free latte (deal 501) clears only its new flag; the title is the assertion
		// message, so a failure names the coupon.
		for (Coupon c : cached())
			assertEquals(c.getTitle(), c.getId() != 501, c.isNew());
	}

	@Test
	public void dealsCacheFollowsServerAndShowsWhenServerHasNone() {
		host.home();
		host.click(R.id.deals);
		host.follow();
		back();
		// Deal 505 is Chamber member discount; once the server drops it, the next fetch shrinks
		// the cache to 4 instead of keeping the old row.
		host.store().list("deals").remove(host.store().byId("deals", 505));
		host.click(R.id.deals);
		host.follow();
		assertFalse(rows().contains("Chamber member discount"));
		assertEquals(4, cached().length);
		back();

		// With the server down the tile still opens, with a timeout toast and the 4 coupons cached
		// by the last fetch.
		host.stopServer();
		host.click(R.id.deals);
		assertTrue(host.follow() instanceof DealsActivity);
		assertEquals(app.getString(R.string.error_response_timeout), host.toast());
		assertEquals(4, rows().size());
		assertTrue(rows().contains("10% off bread"));
	}

	// ---- rewards ----

	@Test
	public void rewardsTileShowsBalanceCatalogueAndRefreshes() {
		host.home();
		host.click(R.id.rewards);
		assertTrue(host.follow() instanceof RewardsActivity);
		// The member starts at 150 points; the balance text has two spaces before pts.
		assertTrue(host.texts().contains("150  pts"));
		assertEquals(Arrays.asList("Free latte", "Bank tote bag", "Dinner for two: 20% off"), rows());
		assertTrue(menu().contains("Scan"));

		// Points earned on the server show only after the refresh button: 150 + 30 = 180.
		host.store().record("member1", "POINTS_EARNED", 30, "Lakeside Area Chamber", "Bonus", 0);
		host.click(R.id.pts_refresh);
		assertTrue(host.texts().contains("180  pts"));
	}

	// ---- reward details ----

	@Test
	public void unlockSpendsPointsAndBalanceDrops() {
		rewardDetails("Free latte");
		host.click(R.id.purchase);
		// Free latte costs 100 points, so unlocking leaves 150 - 100 = 50.
		assertTrue(host.texts().contains("Unlocking this reward will use 100 points."));
		host.click("Unlock");

		assertEquals(50, host.store().points("member1"));
		// dealCount keeps two counters per member and deal: index 0 counts unlocks, index 1
		// redemptions.
		assertEquals(1, host.store().dealCount("member1", 501)[0]);
		assertTrue(host.texts().contains(app.getString(R.string.purchased_reward)));
		host.click(app.getString(R.string.button_ok));
		assertTrue(host.current() instanceof RewardsActivity);
		assertTrue(host.texts().contains("50  pts"));
	}

	@Test
	public void unlockWithTooFewPointsIsRefused() {
		rewardDetails("Bank tote bag");
		host.click(R.id.purchase);
		// The tote bag costs more than the 150 points shown, so the screen refuses straight away
		// with not_enough_points.
		assertTrue(host.texts().contains(app.getString(R.string.not_enough_points)));
		host.click(app.getString(R.string.button_ok));
		back();

		// the server holds fewer points than the screen was given
		tap("Free latte");
		host.follow();
		// The server now holds 150 - 70 = 80 while the screen still shows 150, so the dialog
		// appears and the server refuses, leaving the counter and the balance unchanged.
		host.store().record("member1", "POINTS_SPENT", 70, "Lakeside Area Chamber", "Spent elsewhere", 0);
		host.click(R.id.purchase);
		host.click("Unlock");
		assertEquals("Not enough points: this reward costs 100, you have 80", host.toast());
		assertTrue(host.current() instanceof ActivityRewardDetails);
		assertEquals(0, host.store().dealCount("member1", 501)[0]);
		assertEquals(80, host.store().points("member1"));
	}

	@Test
	public void scratchingRedeemsOnceThenCountsDown() {
		// One unlock already held brings up the scratch card with the offer code; the timeout
		// setting "2" is the countdown's first value, checked below.
		host.store().dealCount("member1", 501)[0] = 1;
		host.store().map("settings").put("defaultRedemptionTimeout", "2");
		Activity details = rewardDetails("Free latte");
		assertTrue(host.texts().contains("LATTE100"));

		scratch();
		assertEquals("Success", host.toast());
		// The first complete scratch sends one /redeemDeal request with the code; a second scratch
		// during the countdown sends none.
		assertEquals(1, host.requests("/redeemDeal?"));
		assertEquals(1, host.requests("offerCode=LATTE100"));
		assertEquals(1, host.store().dealCount("member1", 501)[1]);
		assertTrue(host.texts().contains(app.getString(R.string.redeemed_message)));
		assertEquals("2", ((TextView) details.findViewById(R.id.scratch_timer)).getText().toString());
		scratch();
		assertEquals(1, host.requests("/redeemDeal?"));

		// When the countdown runs out, within the 5000 limit passed to until, the details screen
		// finishes back to Rewards.
		host.until(() -> host.current() instanceof RewardsActivity, 5000);
		assertTrue(details.isFinishing());
	}

	@Test
	public void straightStrokesAlongTheCodeRedeemIt() {
		host.store().dealCount("member1", 501)[0] = 1;
		rewardDetails("Free latte");
		View code = host.current().findViewById(R.id.codetext);
		ViewGroup card = (ViewGroup) code.getParent();
		// Three horizontal strokes, one per cell: a box 60 px high gives cell 20 and strokes at
		// top + 10, 30 and 50, each from 8 px left of the box to a cell past its right edge.
		int cell = code.getHeight() / 3;
		for (int y = code.getTop() + cell / 2; y < code.getBottom(); y += cell) {
			touch(card, MotionEvent.ACTION_DOWN, code.getLeft() - 8, y);
			for (int x = code.getLeft() + cell / 2; x < code.getRight() + cell; x += cell)
				touch(card, MotionEvent.ACTION_MOVE, x, y);
			touch(card, MotionEvent.ACTION_UP, code.getRight() + cell, y);
		}
		host.settle();
		assertEquals("Success", host.toast());
	}

	@Test
	public void dealSharesServerTextAndMapsItsLocations() throws Exception {
		host.home();
		host.click(R.id.deals);
		host.follow();
		tap("10% off bread");
		host.follow();
		assertEquals("10% off bread - get it with http://sandbox.example:8080/pages/app", host.shareIntent().getStringExtra(Intent.EXTRA_TEXT));

		host.menu(app.getString(R.string.button_map));
		assertTrue(host.follow() instanceof TabbedStoreActivity);
		host.click("List");
		assertEquals(Collections.singletonList("Main Street Bakery"), rows());
	}

	// ---- cards ----

	@Test
	public void cardsAreAddedSelectedAndDeleted() {
		cards();
		host.menu(app.getString(R.string.btn_add_card));
		host.type(R.id.credit_card_number, "4242424242424242");
		host.click(app.getString(R.string.button_ok));

		Map<String, String> registered = host.cardProcessor().registrations.get(0);
		assertEquals("1", registered.get("user_id"));
		List<Map<String, Object>> saved = host.store().cards.get("member1");
		assertEquals(1, saved.size());
		assertEquals("Visa", saved.get(0).get("ccBrand"));
		assertEquals(Collections.singletonList("Visa - xx4242"), rows());

		tap("Visa - xx4242");
		host.menu("DELETE");
		host.click(app.getString(R.string.button_ok));
		// Deleting removes the card from the store and the list without a toast, and DELETE leaves
		// the options menu.
		assertTrue(host.store().cards.get("member1").isEmpty());
		assertTrue(rows().isEmpty());
		assertNull(host.toast());
		RoboMenu menu = host.options();
		for (int k = 0; k < menu.size(); k++)
			assertNotEquals("DELETE", String.valueOf(menu.getItem(k).getTitle()));
	}

	@Test
	public void refusedCardsShowErrors() {
		cards();
		host.menu(app.getString(R.string.btn_add_card));
		host.type(R.id.credit_card_number, "4242 4242");
		host.click(app.getString(R.string.button_ok));
		// A number with a space gets a digits-only message; a 16-digit number the add step refuses
		// gives add_credit_card_error and stores nothing.
		assertEquals("Credit cards may only contain digits", host.toast());
		host.type(R.id.credit_card_number, "4242424242424241");
		host.click(app.getString(R.string.button_ok));
		assertEquals(app.getString(R.string.add_credit_card_error), host.toast());
		assertTrue(host.store().cards.get("member1").isEmpty());

		host.menu(app.getString(R.string.btn_add_card));
		host.type(R.id.credit_card_number, "5555555555554444");
		host.click(app.getString(R.string.button_ok));
		tap("MasterCard - xx4444");
		host.menu("DELETE");
		// The server stops after DELETE is chosen but before the confirm, so the removal shows
		// remove_credit_card_error.
		host.stopServer();
		host.click(app.getString(R.string.button_ok));
		assertEquals(app.getString(R.string.remove_credit_card_error), host.toast());
	}

	// ---- QR check-in ----

	@Test
	public void scanFromRewardsReadsQrCodeAndAddsPoints() throws Exception {
		host.home();
		host.click(R.id.rewards);
		host.follow();
		host.menu("Scan");
		assertTrue(host.follow() instanceof ActivityCheckin);
		host.scan("http://sandbox.example/qr?qrid=QR-HARBOR-1");

		assertTrue(host.current() instanceof RewardsActivity);
		assertTrue(host.texts().contains(app.getString(R.string.message_scan_success)));
		// The QR code adds 25 points: 150 + 25 = 175.
		assertEquals(175, host.store().points("member1"));
	}

	@Test
	public void locationCodeChecksInOnceElseAlreadyOrFail() throws Exception {
		host.store().map("settings").put("scanAffinityEnabled", "false");
		host.home();
		host.click(R.id.rewards);
		host.follow();
		// With scanAffinityEnabled off, Rewards offers no Scan item, so check-in starts from a
		// member's details screen instead.
		assertFalse(menu().contains("Scan"));
		back();
		host.click(R.id.business);
		host.follow();
		tap("Harbor Coffee Co.");
		assertTrue(host.follow() instanceof MemberDetails);

		String code = "http://sandbox.example/qr?loc=101&mtype=s";
		// One dialog per round: the first scan of location 101 succeeds, the same code again is
		// already checked in, and plain text is an invalid code.
		String[] dialogs = { app.getString(R.string.message_scan_success), app.getString(R.string.already_checked_in), app.getString(R.string.message_invalid_qrcode) };
		for (int k = 0; k < 3; k++) {
			host.click("Scan");
			assertTrue(host.follow() instanceof ActivityCheckin);
			int before = host.requests("/checkIn?");
			host.scan(k < 2 ? code : "Lakeside Area Chamber");
			assertTrue(host.current() instanceof MemberDetails);
			assertTrue(host.texts().contains(dialogs[k]));
			// The balance stays 160 every round: only the first check-in adds 10 to 150.
			assertEquals(160, host.store().points("member1"));
			// Both scans of the location code reach /checkIn; the invalid text makes no request.
			assertEquals(k < 2 ? 1 : 0, host.requests("/checkIn?") - before);
			host.click(app.getString(R.string.button_ok));
		}
	}

	// ---- the user's steps ----

	/** From the home screen through Rewards to the details of this reward. */
	private Activity rewardDetails(String title) {
		host.home();
		host.click(R.id.rewards);
		host.follow();
		tap(title);
		Activity a = host.follow();
		assertTrue(a instanceof ActivityRewardDetails);
		return a;
	}

	/** Card-linked offers on; from the home screen through Rewards to My Cards. */
	private void cards() {
		// Turning offerwiseRedemptionEnabled on before home opens makes Rewards show the
		// register-card button pressed below.
		host.store().map("settings").put("offerwiseRedemptionEnabled", "true");
		host.home();
		host.click(R.id.rewards);
		host.follow();
		host.click(app.getString(R.string.btn_register_card, 0));
		assertTrue(host.follow() instanceof FragmentActivity);
	}

	private ListView list() {
		return (ListView) host.current().findViewById(android.R.id.list);
	}

	/** The titles of the rows of the list on screen (a footer row has none). */
	private List<String> rows() {
		List<String> l = new ArrayList<String>();
		ListAdapter a = list().getAdapter();
		for (int k = 0; k < a.getCount(); k++)
			if (a.getItem(k) != null)
				l.add(((Listable) a.getItem(k)).getTitle());
		return l;
	}

	/** Taps the row of this title, scrolled to it (deal rows show their picture, not their title). */
	private void tap(String title) {
		ListView list = list();
		int k = rows().indexOf(title);
		assertTrue(title + " in " + rows(), k >= 0);
		list.setSelection(k);
		host.settle();
		// setSelection scrolls the row into the laid-out children, and getChildAt counts only
		// those, so the child index is k minus the first visible position: row 12 with row 9 first
		// is child 3.
		list.performItemClick(list.getChildAt(k - list.getFirstVisiblePosition()), k, list.getItemIdAtPosition(k));
		host.settle();
	}

	private void back() {
		host.current().onBackPressed();
		host.settle();
	}

	/** The titles in the top screen's options menu. */
	private List<String> menu() {
		List<String> l = new ArrayList<String>();
		RoboMenu m = host.options();
		for (int k = 0; k < m.size(); k++)
			l.add(String.valueOf(m.getItem(k).getTitle()));
		return l;
	}

	/** Strokes across the scratch card: into every cell of the offer code's box, each time from above it. */
	private void scratch() {
		View code = host.current().findViewById(R.id.codetext);
		ViewGroup card = (ViewGroup) code.getParent();
		// A 200 by 60 box gives cell 20, so 10 columns by 3 rows of cells and 60 MOVE events, each
		// pair going up to above and back into the next cell, so every cell is entered fresh from
		// outside.
		int above = code.getTop() - 8, cell = code.getHeight() / 3;
		touch(card, MotionEvent.ACTION_DOWN, code.getLeft(), above);
		for (int y = code.getTop() + cell / 2; y < code.getBottom(); y += cell)
			for (int x = code.getLeft() + cell / 2; x < code.getRight(); x += cell) {
				touch(card, MotionEvent.ACTION_MOVE, x, above);
				touch(card, MotionEvent.ACTION_MOVE, x, y);
			}
		touch(card, MotionEvent.ACTION_UP, code.getLeft(), above);
		host.settle();
	}

	private static void touch(View v, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// The event goes to the card because the code's left and top are in its parent's
		// coordinates; down time equals event time and meta state is 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private Coupon[] cached() {
		DrarivioDatabaseAdapter db = DrarivioDatabaseAdapter.getInstance(app).open();
		try {
			return db.getUniqueCoupons();
		} finally {
			db.close();
		}
	}
}
