/*
 * Drives the app under Robolectric through its account jobs (registering, password reset, Facebook
 * sign-in, log out, profile editing and the About screen's hidden tools), then checks both the
 * screens reached and what the AppHost rule's store recorded. Each test starts either from the
 * splash screen through toLogin or from a logged-in home through host.home(). It then steps
 * through host clicks, uses follow() to take the activity just started and uses settle() to let
 * pending work finish. fill and formFields read the registration form's direct children by id. A
 * Facebook test session set with Session.signInForTest is cleared after every test.
 */
package com.drarivio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drarivio.Chamber.ChamberApp;
import com.drarivio.Chamber.ChamberHome;
import com.drarivio.base.R;
import com.drarivio.base.activities.ActivityResetPassword;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.LoginActivity;
import com.drarivio.base.activities.ProfileSettingsActivity;
import com.drarivio.base.activities.SplashScreen;
import com.drarivio.registration.RegistrationActivity;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account jobs from the login screen and the home menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Rule
	public AppHost host = new AppHost();

	/**
	 * Robolectric's application, cast so tests can read login state and the security token and
	 * resolve string resources.
	 */
	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();

	@After
	public void signOutOfFacebook() {
		// Runs after each test so that an account signed in by one test cannot make the next
		// test's Facebook button log in.
		Session.signOutForTest();
	}

	private void toLogin() {
		// Asserts that the first activity the splash screen starts is the login screen, which
		// every test using this helper then works from.
		host.launch(SplashScreen.class);
		assertTrue(host.follow() instanceof LoginActivity);
	}

	/** Types into the EditTexts of the registration widget of this field, then waits out its server check. */
	private void fill(int field, String text) {
		// Matches only the form's direct children by id, and every EditText among that child's
		// touchable views gets the same text, so a widget with two fields gets both.
		ViewGroup form = (ViewGroup) host.current().findViewById(R.id.reg_layout);
		for (int k = 0; k < form.getChildCount(); k++)
			if (form.getChildAt(k).getId() == field)
				for (View v : form.getChildAt(k).getTouchables())
					if (v instanceof EditText)
						((EditText) v).setText(text);
		// Settling after the text is set lets the check that the text triggers reach the store
		// before the next field or assertion.
		host.settle();
	}

	private List<Integer> formFields() {
		// Lists the ids of the form's direct children in their order, so a test can see which
		// widgets the form left out.
		ViewGroup form = (ViewGroup) host.current().findViewById(R.id.reg_layout);
		List<Integer> ids = new ArrayList<Integer>();
		for (int k = 0; k < form.getChildCount(); k++)
			ids.add(form.getChildAt(k).getId());
		return ids;
	}

	/** Whether the server got a request holding all these parts. */
	// ---- register ----

	@Test
	public void registerWalksEveryStepThenLogsInToHome() {
		host.store().map("settings").put("offerwiseRedemptionEnabled", "true");
		toLogin();
		host.click(R.id.register);
		assertTrue(host.follow() instanceof RegistrationActivity);
		fill(R.id.reg_id, "newbie");
		fill(R.id.reg_password, "secret99");
		fill(R.id.reg_email, "newbie@example.org");
		fill(R.id.reg_zip, "55082");
		// Each filled field sent its own checkUser request, with the value URL-encoded: the comma
		// becomes %2C and the @ becomes %40.
		assertTrue(host.requests("/checkUser?", "&payload=uniqueId%2Cnewbie") > 0);
		assertTrue(host.requests("/checkUser?", "&payload=email%2Cnewbie%40example.org") > 0);

		// The first positive button leaves the register step for the Alerts step, and the second
		// leaves Alerts for Add Card.
		host.click(R.id.positiveButton);
		assertEquals("Alerts", host.current().getTitle());
		host.click(R.id.positiveButton);
		assertEquals("Add Card", host.current().getTitle());
		// The listener records every value written to the default shared preferences while the
		// card is submitted, so the check below covers every key, not just a known one.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		List<Object> written = new ArrayList<Object>();
		SharedPreferences.OnSharedPreferenceChangeListener watch = (p, key) -> written.add(p.getAll().get(key));
		prefs.registerOnSharedPreferenceChangeListener(watch);
		host.type(R.id.credit_card_number, "4111111111111111");
		host.click(app.getString(R.string.button_submit));
		// Unregistered right after the submit so that writes made by later steps are not counted.
		prefs.unregisterOnSharedPreferenceChangeListener(watch);
		// the card number is never kept in the device's settings
		assertFalse(written.contains("4111111111111111"));

		assertTrue(host.follow() instanceof ChamberHome);
		assertTrue(app.isLoggedIn());
		// The store maps the app's current security token back to an account; newbie here shows
		// that the registering session became the logged-in one.
		assertEquals("newbie", host.store().token(app.getSecurityToken()).uniqueId);
		Map<String, Object> user = host.store().user("newbie");
		assertEquals("secret99", user.get("password"));
		assertEquals("newbie@example.org", user.get("email"));
		assertEquals("55082", user.get("zipcode"));
		// the card of the card step, added with the registering session
		List<Map<String, Object>> cards = host.store().cards.get("newbie");
		// Exactly one card is expected, stored with its brand and the last four digits of the
		// typed number rather than the whole number.
		assertEquals(1, cards.size());
		assertEquals("Visa", cards.get(0).get("ccBrand"));
		assertEquals("1111", cards.get(0).get("ccLastFour"));
	}

	@Test
	public void takenIdAndBadFieldKeepTheStep() {
		// member1 is already in the store, so the id check toasts id_in_use as soon as the field
		// is filled, and "newbie@example" is expected to fail the email check.
		toLogin();
		host.click(R.id.register);
		host.follow();
		fill(R.id.reg_id, "member1");
		assertEquals(app.getString(R.string.id_in_use), host.toast());
		fill(R.id.reg_password, "secret99");
		fill(R.id.reg_email, "newbie@example");

		host.click(R.id.positiveButton);
		// One toast holds both messages, and the title staying on title_register shows the step
		// did not advance.
		assertTrue(host.toast().contains(app.getString(R.string.id_in_use)));
		assertTrue(host.toast().contains(app.getString(R.string.invalid_email)));
		assertEquals(app.getString(R.string.title_register), host.current().getTitle());

		fill(R.id.reg_id, "newbie");
		fill(R.id.reg_email, "newbie@example.org");
		host.click(R.id.positiveButton);
		assertEquals("Alerts", host.current().getTitle());
		// The user count is checked only after newbie's step has gone through.
		assertEquals(3, host.store().users.size());
	}

	// ---- reset password ----

	@Test
	public void resetPasswordSendsLinkForKnownEmail() {
		toLogin();
		// The same forgotpw id is the login screen's link and the reset screen's send button.
		host.click(R.id.forgotpw);
		assertTrue(host.follow() instanceof ActivityResetPassword);
		host.type(R.id.reg_email, "pat.morgan@example.org");
		host.click(R.id.forgotpw);

		assertTrue(host.texts().contains(app.getString(R.string.reset_complete)));
		assertFalse(host.current().findViewById(R.id.reg_email).isShown());
		// The reset is expected to be recorded for member1, whose email was typed, and the email
		// field is hidden once the link is sent.
		assertEquals("[member1]", host.store().passwordResets.toString());
	}

	@Test
	public void resetPasswordForUnknownEmailShowsResetFail() {
		toLogin();
		host.click(R.id.forgotpw);
		host.follow();
		host.type(R.id.reg_email, "nobody@example.org");
		host.click(R.id.forgotpw);

		assertTrue(host.texts().contains(app.getString(R.string.reset_fail)));
		// For an unknown email the field stays shown so the user can try again, and no reset is
		// recorded.
		assertTrue(host.current().findViewById(R.id.reg_email).isShown());
		assertTrue(host.store().passwordResets.isEmpty());
	}

	// ---- Facebook sign-in ----

	@Test
	public void facebookSignInLogsInItsAccount() {
		// The account id takes the form facebook.<Facebook id>.<username> and is marked FACEBOOK,
		// so the sign-in finds an existing account.
		host.store().newUser("facebook.42.jo", null).put("social", "FACEBOOK");
		Session.signInForTest("42", "jo", "Jo", "Lee", "jo@example.org", "fb-token");
		toLogin();
		host.click(R.id.facebook_login);

		assertTrue(host.follow() instanceof ChamberHome);
		assertEquals("facebook.42.jo", host.store().token(app.getSecurityToken()).uniqueId);
		assertTrue(host.requests("/setUser?", "&social=FACEBOOK&socialToken=fb-token&uniqueId=facebook.42.jo") > 0);
	}

	@Test
	public void refusedFacebookLoginRegistersWithoutIdAndPassword() {
		// No store account exists for facebook.43.kim, so the login is refused and the app falls
		// back to a registration form filled from the Facebook profile.
		Session.signInForTest("43", "kim", "Kim", "Berg", "kim@example.org", "fb-token");
		toLogin();
		host.click(R.id.facebook_login);

		assertTrue(host.follow() instanceof RegistrationActivity);
		assertFalse(formFields().contains(R.id.reg_id));
		assertFalse(formFields().contains(R.id.reg_password));
		assertTrue(host.texts().contains("Kim"));
		host.click(R.id.positiveButton);
		host.click(app.getString(R.string.button_submit));

		assertTrue(host.follow() instanceof ChamberHome);
		assertEquals("facebook.43.kim", host.store().token(app.getSecurityToken()).uniqueId);
		Map<String, Object> user = host.store().user("facebook.43.kim");
		assertEquals("FACEBOOK", user.get("social"));
		assertEquals("kim@example.org", user.get("email"));
		// An account registered through Facebook is stored with no password.
		assertNull(user.get("password"));
	}

	@Test
	public void facebookWithoutSignedInAccountLogsNothingIn() {
		// No Facebook session is signed in here, so the button leaves the login screen in place
		// and sends no setUser request.
		toLogin();
		host.click(R.id.facebook_login);

		assertTrue(host.current() instanceof LoginActivity);
		assertFalse(app.isLoggedIn());
		assertEquals(0, host.requests("setUser"));
	}

	// ---- log out ----

	@Test
	public void logOutUnregistersPushClosesHomeAndShowsLogin() {
		ChamberHome home = host.home();
		// Tapping OK on the dialog the home shows leaves a device registration for member1 in the
		// store, as the next check shows.
		host.click("OK");
		assertEquals("member1", host.store().devices.values().iterator().next().get("uniqueId"));
		String userToken = app.getSecurityToken();

		// Log Out is expected to remove the device registration, destroy the home, replace the
		// token, clear the current user's id and show an empty id field.
		host.menu("Log Out");
		assertTrue(host.follow() instanceof LoginActivity);
		assertTrue(home.isDestroyed());
		assertTrue(host.store().devices.isEmpty());
		assertFalse(app.isLoggedIn());
		assertNotEquals(userToken, app.getSecurityToken());
		assertNull(app.getCurrentUser().getUniqueId());
		assertEquals("", ((EditText) host.current().findViewById(R.id.reg_id)).getText().toString());
	}

	// ---- profile ----

	@Test
	public void profileSendsChangedFieldWhenClosed() {
		host.home();
		// Declines the dialog the home shows, so no device registration is made in this test.
		host.click("Don't Allow");
		host.menu("Profile");
		assertTrue(host.follow() instanceof ProfileSettingsActivity);
		host.clickItem(app.getString(R.string.label_first_name));
		host.type(android.R.id.edit, "Patricia");
		host.click("OK");
		assertTrue(host.texts().contains("Patricia"));
		// The new name is shown at once, but the store keeps "Pat" until the screen is closed with
		// back.
		assertEquals("Pat", host.store().user("member1").get("firstName"));

		host.current().onBackPressed();
		host.settle();
		assertTrue(host.current() instanceof ChamberHome);
		// Only the edited field changes on close; lastName keeps its stored value.
		assertEquals("Patricia", host.store().user("member1").get("firstName"));
		assertEquals("Morgan", host.store().user("member1").get("lastName"));
	}

	// ---- about ----

	@Test
	public void aboutShowsVersionAndTapCodeOpensKillSwitchAndMetrics() {
		host.home();
		host.menu(app.getString(R.string.button_about));
		assertTrue(host.follow() instanceof ApplicationSettingsActivity);
		assertTrue(host.texts().contains(app.getString(R.string.version)));

		// The tap code is the sequence app name, version, build, app name, version, version, app
		// name, version. The internal items stay hidden after the first seven taps and appear only
		// after the eighth.
		String one = app.getString(R.string.app_name), version = app.getString(R.string.label_version);
		for (String tap : new String[] { one, version, app.getString(R.string.label_build), one, version, version, one })
			host.clickItem(tap);
		assertFalse(host.texts().contains(app.getString(R.string.label_internal)));
		host.clickItem(version);
		assertTrue(host.texts().contains(app.getString(R.string.label_internal)));

		host.clickItem(app.getString(R.string.label_send_metrics));
		// The metrics sent include the About screen's enter event.
		assertEquals("metrics sent", host.toast());
		assertTrue(host.store().metrics.stream().anyMatch(m -> m.contains(":Screen::Enter::About:")));

		host.clickItem(app.getString(R.string.label_kill_user));
		assertEquals("kill switch success", host.toast());
		// The kill switch records member1, logs the app out and leaves no current activity.
		assertEquals("[member1]", host.store().killedUsers.toString());
		assertFalse(app.isLoggedIn());
		assertNull(host.current());
	}
}
