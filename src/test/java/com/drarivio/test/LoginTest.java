/*
 * Logs a member in on the login screen a fresh start reaches from the splash, by the login button
 * and by the keyboard's Go key, and checks that a wrong password is refused.
 */
package com.drarivio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.drarivio.Chamber.ChamberApp;
import com.drarivio.Chamber.ChamberHome;
import com.drarivio.base.R;
import com.drarivio.base.activities.LoginActivity;
import com.drarivio.base.activities.SplashScreen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging in with id and password on the screen the first start routes to. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public AppHost host = new AppHost();

	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();

	@Before
	public void toLoginScreen() {
		// With nobody logged in, the splash routes to the login screen, where every test begins.
		host.launch(SplashScreen.class);
		assertTrue(host.follow() instanceof LoginActivity);
	}

	@Test
	public void idAndPasswordOpenHome() {
		host.type(R.id.reg_id, "member1");
		host.type(R.id.reg_password, "pass1234");
		host.click(R.id.login);

		assertTrue(host.follow() instanceof ChamberHome);
		assertTrue(app.isLoggedIn());
		// The store maps the app's security token back to its account, so the session belongs to
		// member1.
		assertEquals("member1", host.store().token(app.getSecurityToken()).uniqueId);
	}

	@Test
	public void keyboardGoLogsInWithTheTypedIdAndPassword() {
		// The Go action on the password field must submit on its own, with no tap on the login
		// button.
		host.type(R.id.reg_id, "member1");
		host.type(R.id.reg_password, "pass1234");
		((TextView) host.current().findViewById(R.id.reg_password)).onEditorAction(EditorInfo.IME_ACTION_GO);

		assertTrue(host.follow() instanceof ChamberHome);
		assertTrue(app.isLoggedIn());
	}

	@Test
	public void wrongPasswordShowsMessage() {
		host.type(R.id.reg_id, "member1");
		host.type(R.id.reg_password, "wrong");
		host.click(R.id.login);

		// A refused password shows the message, keeps the login screen and opens no session.
		assertEquals(app.getString(R.string.invalid_password), host.toast());
		assertTrue(host.current() instanceof LoginActivity);
		assertFalse(app.isLoggedIn());
	}
}
