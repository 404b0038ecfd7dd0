/*
 * Launches the app from SplashScreen and walks through the screens it opens, saving a PNG of each
 * activity with any dialog over it and printing its class name and texts. The walk moves on only
 * while Robolectric has a started activity waiting, which host.follow() then opens; with none
 * pending, a becomes null and the loop ends.
 */
package com.drarivio.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.drarivio.base.activities.SplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README.md): starts the back end and the app's launcher, follows the app to
 * the screen it routes to, and prints each activity shown with its texts, saving a picture of
 * each under target/screens (system property screens.dir). Not a test: surefire's default
 * includes leave it out; run it with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void start() throws IOException {
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		Activity a = host.launch(SplashScreen.class);
		// The cap of 10 ends the walk even if screens keep starting one another.
		for (int n = 1; a != null && n <= 10; n++) {
			File png = new File(dir, n + "-" + a.getClass().getSimpleName() + ".png");
			save(a, host.dialog(), png);
			System.out.println("== " + a.getClass().getName() + "  (" + png + ")");
			for (String t : host.texts())
				System.out.println("   " + t);
			// peekNextStartedActivity only looks, leaving the started intent for follow().
			a = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null ? null : host.follow();
		}
	}

	/** Draws the activity's window, and a dialog showing centred over it, into a PNG. */
	private static void save(Activity a, Dialog dialog, File png) throws IOException {
		View root = a.getWindow().getDecorView();
		// createBitmap throws IllegalArgumentException for a zero width or height, so the window
		// must already be laid out.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		if (dialog != null) {
			View d = dialog.getWindow().getDecorView();
			c.drawColor(Color.argb(128, 0, 0, 0));
			// Centres the dialog: a 1080 by 1920 window and a 900 by 600 dialog give an offset of
			// (90, 660).
			c.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(c);
		}
		try (OutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
