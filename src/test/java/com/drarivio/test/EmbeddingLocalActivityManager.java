/*
 * startActivity and dispatchDestroy share the started map, keyed by the id the caller passes. The
 * first call for an id builds the activity and later calls reuse it, and dispatchDestroy tears
 * down every activity started since the last destroy.
 */
package com.drarivio.test;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * On SDK 35 Robolectric can't start an activity through the platform's LocalActivityManager
 * (ActivityThread.startActivityNow asks the system context and package manager for things its host
 * lacks). This shadow (robolectric.properties) starts the embedded activity as Robolectric starts
 * any other (created, started, resumed; its window not added to the screen, as the platform leaves
 * it), keeps one per id as the platform does, hands back its window for the caller to embed, and
 * destroys them with the manager.
 */
@Implements(LocalActivityManager.class)
public class EmbeddingLocalActivityManager {

	/**
	 * A LinkedHashMap keeps the activities in the order they started, which is also the order they
	 * are destroyed.
	 */
	private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<String, ActivityController<? extends Activity>>();

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// For an id already started, the intent is ignored and the existing activity's window is
		// returned.
		ActivityController<? extends Activity> c = started.get(id);
		if (c == null) {
			try {
				// The class comes from the intent's explicit component; an intent without a
				// component fails here with a NullPointerException.
				c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create().start().postCreate(null).resume();
			} catch (ClassNotFoundException e) {
				// An unknown class fails the test instead of leaving the caller with no window.
				throw new AssertionError(e);
			}
			started.put(id, c);
		}
		return c.get().getWindow();
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> c : started.values())
			c.pause().stop().destroy();
		// Clearing the map means a second destroy does not tear the same activities down twice,
		// and later ids start fresh.
		started.clear();
	}
}
