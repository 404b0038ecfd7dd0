/*
 * Robolectric tests of feedback mail, sharing and help pages, the rotating banner ad and the app's
 * usage metrics. Tests drive screens through the AppHost rule and check three things: the store's
 * recorded emails and metrics, the request log, and the intents that left the app. The banner
 * tests move the main looper's clock forward to step through the ad cycle. The metrics tests read
 * the payload ApplicationSettingsActivity keeps on the device. A null payload means nothing is
 * waiting to be sent, and the store's metrics list holds what the back end has received.
 */
package com.drarivio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drarivio.Chamber.ChamberApp;
import com.drarivio.Chamber.ChamberHome;
import com.drarivio.Chamber.RewardsActivity;
import com.drarivio.base.R;
import com.drarivio.base.activities.ActivityFeedback;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.DealsActivity;
import com.drarivio.base.activities.DrarivioWebActivity;
import com.drarivio.base.activities.SplashScreen;
import com.drarivio.widget.DrarivioImageView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboSubMenu;

/** Feedback, share and help, banner ads, usage metrics. */
@RunWith(RobolectricTestRunner.class)
public class EngagementJobsTest {

	/**
	 * A new AppHost per test, so store, requests and outgoing intents start empty.
	 */
	@Rule
	public AppHost host = new AppHost();

	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();

	// ---- feedback ----

	@Test
	public void feedbackReachesServerAndClearsBody() {
		host.home();
		host.menu("Feedback");
		assertTrue(host.follow() instanceof ActivityFeedback);
		// The subject is chosen by tapping the subject field and then an item from the list it
		// opens.
		host.click(R.id.feedback_subject);
		host.clickItem("Bugs");
		host.type(R.id.feedback_body, "The map is slow");
		host.click(R.id.send);

		assertEquals("Message sent", host.toast());
		// After a successful send, the body field is emptied.
		assertEquals("", ((EditText) host.current().findViewById(R.id.feedback_body)).getText().toString());
		List<Map<String, String>> mails = host.store().emails;
		assertEquals(1, mails.size());
		// The sender is the signed-in member, and the recipient is the profile's
		// feedbackEmailAddress setting.
		assertEquals("member1", mails.get(0).get("from"));
		assertEquals("Bugs", mails.get(0).get("subject"));
		assertEquals("The map is slow", mails.get(0).get("text"));
		assertEquals(host.store().setting("feedbackEmailAddress"), mails.get(0).get("to"));
	}

	@Test
	public void emptyFeedbackIsNotSent() {
		host.home();
		host.menu("Feedback");
		host.follow();
		// A body of only spaces counts as empty.
		host.type(R.id.feedback_body, "   ");
		host.click(R.id.send);

		assertEquals("Message field is required.", host.toast());
		assertTrue(host.store().emails.isEmpty());
		// Nothing leaves the device: no sendMessage request is made.
		assertEquals(0, host.requests("/sendMessage?"));
	}

	// ---- share and help ----

	@Test
	public void shareCarriesProfileTextWithNamesFilledIn() throws Exception {
		// The first start, through home, makes the user known for the relaunch below.
		host.home();
		// a later start, with the user known: the profile's share subject gets the user's names
		host.launch(SplashScreen.class);
		ChamberHome h = (ChamberHome) host.follow();
		// a mail app on the device that takes shared text
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		// The filter matches the plain-text ACTION_SEND that Share builds.
		f.addDataType("text/plain");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, f);

		// the Share item's provider lists the apps; the user picks the mail app
		MenuItem share = host.options().findMenuItem("Share");
		RoboSubMenu targets = new RoboSubMenu(h);
		// The provider fills the submenu with one item per app that takes the share; only the mail
		// app is registered, so there is exactly one.
		share.getActionProvider().onPrepareSubMenu(targets);
		assertEquals(1, targets.size());
		((RoboMenuItem) targets.getItem(0)).click();
		// settle lets the click's intent reach the list of outgoing intents.
		host.settle();

		// The share intent is the last one that left the app.
		Intent sent = host.outside().get(host.outside().size() - 1);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(mail, sent.getComponent());
		// The subject is the profile's share text with the user's names in place.
		assertEquals("Pat Morgan recommends Chamber", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(host.store().setting("appStoreUrl"), sent.getStringExtra(Intent.EXTRA_TEXT));
		// The share click is also logged as a metric in the pending payload.
		assertTrue(ApplicationSettingsActivity.getMetricsPayload(app).contains(":Share_App::Click:"));
	}

	@Test
	public void helpOpensHelpPageAndEachScreensSection() {
		String help = host.store().setting("helpUrl");
		host.home();
		host.menu("Help");
		// From home, Help opens the bare help URL; the other screens add their own anchor.
		assertEquals(help, helpPage());

		host.click(R.id.deals);
		assertTrue(host.follow() instanceof DealsActivity);
		host.menu("Help");
		assertEquals(help + "#deals", helpPage());

		host.click(R.id.rewards);
		assertTrue(host.follow() instanceof RewardsActivity);
		host.menu("Help");
		assertEquals(help + "#rewards", helpPage());
	}

	/** The help page shown, then back to the screen below it (for Deals and Rewards, further back home). */
	private String helpPage() {
		Activity web = host.follow();
		assertTrue(web instanceof DrarivioWebActivity);
		String url = web.getIntent().getDataString();
		// Back closes the web page and returns to the screen that opened Help.
		web.onBackPressed();
		host.settle();
		// From Deals or Rewards, that screen is finished as well, so the next host.click by id
		// lands on home's tiles.
		if (!(host.current() instanceof ChamberHome)) {
			host.current().finish();
			host.settle();
		}
		return url;
	}

	// ---- banner ads ----

	@Test
	public void bannerShowsServersAdsInTurnEachCycle() {
		// A 20-second cycle, so cycle(20) below moves the banner on by exactly one ad.
		host.store().map("settings").put("adCycleTimeInSeconds", "20");
		host.home();
		host.click(R.id.events);
		host.follow();
		// the login screen showed the first ad; this screen the next one
		DrarivioImageView banner = banner();
		// The ids are the back end's ad image ids.
		assertEquals(9202, banner.getDrarivioImage().getImageId());
		// The banner must be more than four times as wide as it is tall.
		assertTrue("a banner, not a square: " + banner.getWidth() + "x" + banner.getHeight(), banner.getHeight() * 4 < banner.getWidth());

		cycle(20);
		assertEquals(9203, banner().getDrarivioImage().getImageId());
		// After 9203 the next ad is 9201: the three ads repeat in turn.
		cycle(20);
		assertEquals(9201, banner().getDrarivioImage().getImageId());
	}

	@Test
	public void tappedAdOpensItsNumberOrLinkOrSaysItHasNone() {
		host.home();
		host.click(R.id.events);
		host.follow();

		// The first ad has a phone number, so the tap starts the dialer.
		banner().performClick(); // Northwind Bank: a number
		host.settle();
		Intent dial = host.outside().get(host.outside().size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:6515550144", dial.getDataString());
		String metrics = ApplicationSettingsActivity.getMetricsPayload(app);
		// The tap logs both a banner-click metric for ad c2 and an Ad View screen entry.
		assertTrue(metrics, metrics.contains(":Ad:Banner:Click::c2:") && metrics.contains(":Screen::Enter::Ad View:"));

		// Sixty seconds moves the banner on to the next ad.
		cycle(60); // Lakeside Area Chamber: neither
		// The count of outgoing intents before the tap, so the test can check the tap added none.
		int opened = host.outside().size();
		banner().performClick();
		host.settle();
		assertEquals(app.getString(R.string.no_url_for_ad), host.toast());
		assertEquals(opened, host.outside().size());

		cycle(60); // Harbor Coffee: a link
		banner().performClick();
		host.settle();
		Intent view = host.outside().get(host.outside().size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://harborcoffee.example", view.getDataString());
	}

	private DrarivioImageView banner() {
		// The banner image is the first child of the ad_view container on the screen showing.
		return (DrarivioImageView) ((ViewGroup) host.current().findViewById(R.id.ad_view)).getChildAt(0);
	}

	/** Lets the seconds of an ad cycle pass. */
	private void cycle(int seconds) {
		// Runs every main-looper task due in that time, including the ad rotation's timers, and
		// then lets the started work finish.
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
		host.settle();
	}

	// ---- metrics ----

	@Test
	public void homeSendsMetricsAtMostEveryFiveMinutes() {
		// The first time home shows, the pending metrics are sent.
		ChamberHome h = host.home();
		// the first time home shows, the batch goes out
		assertTrue(host.store().metrics.toString(), kept(":Screen::Enter::Home:"));
		// A null payload means nothing is left waiting on the device.
		assertNull(ApplicationSettingsActivity.getMetricsPayload(app));

		host.click(R.id.events);
		host.follow().onBackPressed();
		host.settle();
		// back home within five minutes: kept on the device
		assertFalse(kept(":Screen::Enter::Events:"));
		String payload = ApplicationSettingsActivity.getMetricsPayload(app);
		assertTrue(payload, payload.contains(":Screen::Enter::Events:") && payload.contains(":Screen::Exit::Events:"));

		// five minutes after the last send, home sends the batch when it shows again
		h.getPreferences(Activity.MODE_PRIVATE).edit().putLong("update_time", System.currentTimeMillis() - 5 * 60 * 1000 - 1000).commit();
		// Opening Feedback and finishing it makes home show again, which sends the batch.
		host.menu("Feedback");
		host.follow().finish();
		host.settle();
		assertTrue(kept(":Screen::Enter::Events:") && kept(":Screen::Exit::Events:"));
		assertNull(ApplicationSettingsActivity.getMetricsPayload(app));
	}

	@Test
	public void batchOver1024CharactersIsSentAtOnce() {
		host.home();
		host.click(R.id.events);
		host.follow();
		// Baselines: how many sends and stored metrics exist before the clicks.
		int sends = host.requests("/sendMetrics?"), kept = host.store().metrics.size();
		// taps on the banner pile up click metrics until the batch passes 1024 characters
		String before = "";
		// The loop clicks until the click that makes a send request. Before each click the pending
		// payload must still be at most 1024 characters; String.valueOf turns a null payload into
		// "null".
		while (host.requests("/sendMetrics?") == sends) {
			before = String.valueOf(ApplicationSettingsActivity.getMetricsPayload(app));
			assertTrue("not sent at " + before.length() + " characters", before.length() <= 1024);
			banner().performClick();
			host.settle();
		}
		assertTrue(kept(":Ad:Banner:Click::c2:"));
		StringBuilder batch = new StringBuilder();
		// The metrics that arrived in this send, joined with "|", the same separator as the
		// payload, come to more than 1024 characters.
		for (String m : host.store().metrics.subList(kept, host.store().metrics.size()))
			batch.append(batch.length() == 0 ? "" : "|").append(m);
		assertTrue(batch.length() > 1024);
		// The payload was cleared by the send.
		assertNull(ApplicationSettingsActivity.getMetricsPayload(app));
	}

	private boolean kept(String part) {
		// True when any metric the back end received contains the given text.
		for (String m : host.store().metrics)
			if (m.contains(part))
				return true;
		return false;
	}

}
