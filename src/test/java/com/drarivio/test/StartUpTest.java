/*
 * Checks the cold start: launching SplashScreen gets an application token and the server's
 * settings, stores them in the app, then routes to LoginActivity. With the server stopped, the
 * splash shows a timeout message with Exit and Retry.
 */
package com.drarivio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarivio.Chamber.ChamberApp;
import com.drarivio.Chamber.ChamberSettings;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.LoginActivity;
import com.drarivio.base.activities.SplashScreen;
import com.drarivio.server.ServerStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cold start through the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Rule
	public AppHost host = new AppHost();

	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();

	@Test
	public void startStoresAppTokenAndProfile() {
		// Turning rewardsPageEnabled off shows that the server's settings reach ChamberSettings:
		// deals stays enabled, rewards does not.
		host.store().map("settings").put("rewardsPageEnabled", "false");
		host.launch(SplashScreen.class);

		ServerStore.Token token = host.store().token(app.getSecurityToken());
		// The store finds the token by the app's security token; its null uniqueId is what marks
		// it as an application token.
		assertNull("an application token", token.uniqueId);
		assertTrue(app.hasAppPermission());
		assertEquals(token.token, ApplicationSettingsActivity.getToken_2(app).getSecurityToken());
		assertEquals(host.store().setting("legislativeDirectoryUrl"), ChamberSettings.getCapUrl());
		assertTrue(ChamberSettings.isDealsPageEnabled());
		assertFalse(ChamberSettings.isRewardsPageEnabled());
		assertTrue(ApplicationSettingsActivity.hasReceivedAppSettings(app));
		assertTrue(host.follow() instanceof LoginActivity);
	}

	@Test
	public void unreachableServerOffersRetryAndExit() {
		host.stopServer();
		SplashScreen splash = host.launch(SplashScreen.class);

		assertTrue(host.texts().contains(app.getString(R.string.error_response_timeout)));
		host.click(app.getString(R.string.button_exit));
		assertTrue(splash.isFinishing());
		// Exit finishes the splash and leaves no current activity.
		assertNull(host.current());
	}

	@Test
	public void retryReachesLoginOnceServerIsUp() {
		host.stopServer();
		host.launch(SplashScreen.class);
		// Retry while the server is still down shows the timeout again; once it is up, the same
		// button completes the start.
		host.click(app.getString(R.string.button_retry));
		assertTrue(host.texts().contains(app.getString(R.string.error_response_timeout)));

		host.startServer();
		host.click(app.getString(R.string.button_retry));
		assertTrue(host.follow() instanceof LoginActivity);
	}
}
