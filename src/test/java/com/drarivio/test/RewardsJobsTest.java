package com.drarivio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.drarivio.Chamber.ChamberApp;
import com.drarivio.Chamber.ChamberHome;
import com.drarivio.Chamber.MemberDetails;
import com.drarivio.Chamber.RewardsActivity;
import com.drarivio.adapters.ListableTreeAdapter.Listable;
import com.drarivio.base.R;
import com.drarivio.base.activities.ActivityDealDetails;
import com.drarivio.base.activities.DealsActivity;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.LoginActivity;
import com.drarivio.base.activities.SplashScreen;
import com.drarivio.base.activities.TabbedStoreActivity;
import com.drarivio.entity.Coupon;
import com.drarivio.providers.DrarivioDatabaseAdapter;
import com.drarivio.rewardslibrary.ActivityCheckin;
import com.drarivio.rewardslibrary.ActivityRewardDetails;
import com.drarivio.server.CardProcessor;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * J17 to J21: deals, rewards, reward details, payment cards and QR check-in. Native graphics, so
 * that text has its real size (the scratch card's offer code).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardsJobsTest {

	@Rule
	public AppHost host = new AppHost();

	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();

	/** The coupon cache is a singleton of the app's process: a fresh start of the app opens its own. */
	@Before
	public void freshCache() {
		DrarivioDatabaseAdapter db = DrarivioDatabaseAdapter.getInstance(app);
		ReflectionHelpers.setField(db, "mContext", null);
		ReflectionHelpers.setField(db, "mDatabase", null);
		ReflectionHelpers.setField(db, "mHolds", 0);
	}

	// ---- J17 deals ----

	@Test
	public void dealsTileListsServerDealsAndOpensOneNoLongerNew() {
		home();
		host.click(R.id.deals);
		assertTrue(host.follow() instanceof DealsActivity);
		List<String> current = Arrays.asList("Free latte", "10% off bread", "Bank tote bag", "Dinner for two: 20% off", "Chamber member discount");
		assertEquals(5, rows().size());
		assertTrue(rows().containsAll(current));
		assertEquals(5, cached().length);

		tap("Free latte");
		assertTrue(host.follow() instanceof ActivityDealDetails);
		assertTrue(host.texts().containsAll(Arrays.asList("Free latte", "One free latte of any size.", "LATTE100", "One per visit. No cash value.")));
		for (Coupon c : cached())
			assertEquals(c.getTitle(), c.getId() != 501, c.isNew());
	}

	@Test
	public void dealsCacheFollowsServerAndShowsWhenServerHasNone() {
		home();
		host.click(R.id.deals);
		host.follow();
		back();
		host.store().list("deals").remove(host.store().byId("deals", 505));
		host.click(R.id.deals);
		host.follow();
		assertFalse(rows().contains("Chamber member discount"));
		assertEquals(4, cached().length);
		back();

		host.stopServer();
		host.click(R.id.deals);
		assertTrue(host.follow() instanceof DealsActivity);
		assertEquals(app.getString(R.string.error_response_timeout), host.toast());
		assertEquals(4, rows().size());
		assertTrue(rows().contains("10% off bread"));
	}

	// ---- J18 rewards ----

	@Test
	public void rewardsTileShowsBalanceCatalogueAndRefreshes() {
		home();
		host.click(R.id.rewards);
		assertTrue(host.follow() instanceof RewardsActivity);
		assertTrue(host.texts().contains("150  pts"));
		assertEquals(Arrays.asList("Free latte", "Bank tote bag", "Dinner for two: 20% off"), rows());
		assertTrue(menu().contains("Scan"));

		host.store().record("member1", "POINTS_EARNED", 30, "Lakeside Area Chamber", "Bonus", 0);
		host.click(R.id.pts_refresh);
		assertTrue(host.texts().contains("180  pts"));
	}

	// ---- J19 reward details ----

	@Test
	public void unlockSpendsPointsAndBalanceDrops() {
		rewardDetails("Free latte");
		host.click(R.id.purchase);
		assertTrue(host.texts().contains("Unlocking this reward will use 100 points."));
		host.click("Unlock");

		assertEquals(50, host.store().points("member1"));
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
		assertTrue(host.texts().contains(app.getString(R.string.not_enough_points)));
		host.click(app.getString(R.string.button_ok));
		back();

		// the server holds fewer points than the screen was given
		tap("Free latte");
		host.follow();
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
		host.store().dealCount("member1", 501)[0] = 1;
		host.store().map("settings").put("defaultRedemptionTimeout", "2");
		Activity details = rewardDetails("Free latte");
		assertTrue(host.texts().contains("LATTE100"));

		scratch();
		assertEquals("Success", host.toast());
		assertEquals(1, requests("/redeemDeal?"));
		assertEquals(1, requests("offerCode=LATTE100"));
		assertEquals(1, host.store().dealCount("member1", 501)[1]);
		assertTrue(host.texts().contains(app.getString(R.string.redeemed_message)));
		assertEquals("2", ((TextView) details.findViewById(R.id.scratch_timer)).getText().toString());
		scratch();
		assertEquals(1, requests("/redeemDeal?"));

		host.until(() -> host.current() instanceof RewardsActivity, 5000);
		assertTrue(details.isFinishing());
	}

	@Test
	public void dealSharesServerTextAndMapsItsLocations() throws Exception {
		home();
		host.click(R.id.deals);
		host.follow();
		tap("10% off bread");
		host.follow();
		assertEquals("10% off bread - get it with http://sandbox.example:8080/pages/app", shareText());

		host.menu(app.getString(R.string.button_map));
		assertTrue(host.follow() instanceof TabbedStoreActivity);
		host.click("List");
		assertEquals(Collections.singletonList("Main Street Bakery"), rows());
	}

	// ---- J20 cards ----

	@Test
	public void cardsAreAddedSelectedAndDeleted() throws Exception {
		cards();
		try {
			host.menu(app.getString(R.string.btn_add_card));
			host.type(R.id.credit_card_number, "4242424242424242");
			host.click(app.getString(R.string.button_ok));

			Map<String, String> registered = processor.registrations.get(0);
			assertEquals("1", registered.get("user_id"));
			List<Map<String, Object>> saved = host.store().cards.get("member1");
			assertEquals(1, saved.size());
			assertEquals("Visa", saved.get(0).get("ccBrand"));
			assertEquals(Collections.singletonList("Visa - xx4242"), rows());

			tap("Visa - xx4242");
			host.menu("DELETE");
			host.click(app.getString(R.string.button_ok));
			assertTrue(host.store().cards.get("member1").isEmpty());
			assertTrue(rows().isEmpty());
			assertNull(host.toast());
		} finally {
			processor.stop();
		}
	}

	@Test
	public void refusedCardsShowErrors() throws Exception {
		cards();
		try {
			host.menu(app.getString(R.string.btn_add_card));
			host.type(R.id.credit_card_number, "4242 4242");
			host.click(app.getString(R.string.button_ok));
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
			host.stopServer();
			host.click(app.getString(R.string.button_ok));
			assertEquals(app.getString(R.string.remove_credit_card_error), host.toast());
		} finally {
			processor.stop();
		}
	}

	// ---- J21 QR check-in ----

	@Test
	public void scanFromRewardsReadsQrCodeAndAddsPoints() throws Exception {
		home();
		host.click(R.id.rewards);
		host.follow();
		host.menu("Scan");
		assertTrue(host.follow() instanceof ActivityCheckin);
		scan("http://sandbox.example/qr?qrid=QR-HARBOR-1");

		assertTrue(host.current() instanceof RewardsActivity);
		assertTrue(host.texts().contains(app.getString(R.string.message_scan_success)));
		assertEquals(175, host.store().points("member1"));
	}

	@Test
	public void locationCodeChecksInOnceElseAlreadyOrFail() throws Exception {
		host.store().map("settings").put("scanAffinityEnabled", "false");
		home();
		host.click(R.id.rewards);
		host.follow();
		assertFalse(menu().contains("Scan"));
		back();
		host.click(R.id.business);
		host.follow();
		tap("Harbor Coffee Co.");
		assertTrue(host.follow() instanceof MemberDetails);

		String code = "http://sandbox.example/qr?loc=101&mtype=s";
		String[] dialogs = { app.getString(R.string.message_scan_success), app.getString(R.string.already_checked_in), app.getString(R.string.message_invalid_qrcode) };
		for (int k = 0; k < 3; k++) {
			host.click("Scan");
			assertTrue(host.follow() instanceof ActivityCheckin);
			int before = requests("/checkIn?");
			scan(k < 2 ? code : "Lakeside Area Chamber");
			assertTrue(host.current() instanceof MemberDetails);
			assertTrue(host.texts().contains(dialogs[k]));
			assertEquals(160, host.store().points("member1"));
			assertEquals(k < 2 ? 1 : 0, requests("/checkIn?") - before);
			host.click(app.getString(R.string.button_ok));
		}
	}

	// ---- the user's steps ----

	/** Logs member1 in from the launcher; on the home screen. */
	private void home() {
		host.launch(SplashScreen.class);
		assertTrue(host.follow() instanceof LoginActivity);
		host.type(R.id.reg_id, "member1");
		host.type(R.id.reg_password, "pass1234");
		host.click(R.id.login);
		assertTrue(host.follow() instanceof ChamberHome);
	}

	/** From the home screen through Rewards to the details of this reward. */
	private Activity rewardDetails(String title) {
		home();
		host.click(R.id.rewards);
		host.follow();
		tap(title);
		Activity a = host.follow();
		assertTrue(a instanceof ActivityRewardDetails);
		return a;
	}

	private CardProcessor processor;

	/** Card-linked offers on, the card processor up; from the home screen through Rewards to My Cards. */
	private void cards() throws Exception {
		host.store().map("settings").put("offerwiseRedemptionEnabled", "true");
		processor = new CardProcessor(host.store());
		processor.start();
		home();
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
		RoboMenu m = options();
		for (int k = 0; k < m.size(); k++)
			l.add(String.valueOf(m.getItem(k).getTitle()));
		return l;
	}

	private RoboMenu options() {
		Activity a = host.current();
		RoboMenu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	/** The text the Share item of the top screen's menu offers to the app the user picks. */
	private String shareText() throws Exception {
		ShareActionProvider share = (ShareActionProvider) ((ActionProviderWrapper) options().findMenuItem(app.getString(R.string.button_share)).getActionProvider()).unwrap();
		Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, ReflectionHelpers.getField(share, "mContext")),
				ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		return ((Intent) ReflectionHelpers.callInstanceMethod(model, "getIntent")).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Strokes across the scratch card: into every cell of the offer code's box, each time from above it. */
	private void scratch() {
		View code = host.current().findViewById(R.id.codetext);
		ViewGroup card = (ViewGroup) code.getParent();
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
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Holds a QR code with this text before the scanning screen's camera: one preview frame (NV21). */
	private void scan(String text) throws Exception {
		Activity a = host.current();
		SurfaceView preview = (SurfaceView) a.findViewById(com.drarivio.android.scanit.R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			c.surfaceCreated(holder);
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "cameraManager"), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				nv21[y * size.width + x] = m.get(x, y) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(nv21);
		host.settle();
	}

	/** How many requests the back end received with this text in their path and query. */
	private int requests(String part) {
		int n = 0;
		synchronized (host.store()) {
			for (String r : host.store().requests)
				if (r.contains(part))
					n++;
		}
		return n;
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
