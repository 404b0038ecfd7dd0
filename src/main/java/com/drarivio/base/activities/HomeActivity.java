/*
 * Home screen activity. On first creation it adds a view-less fragment tagged "metric" with the
 * text Home, and it may show a one-time tutorial dialog and a one-time push opt-in dialog. Geo and
 * push notifications carried by the launching intent or by later intents are shown as simple
 * alerts. Each resume starts BigBrother and GeoFence and requests a metrics send at most once
 * every five minutes; each pause stops BigBrother. Button handlers open DealsActivity and
 * ProfileSettingsActivity.
 */
package com.drarivio.base.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.DialogFragment;
import com.drarivio.base.fragments.Fragment;
import com.drarivio.base.services.GeoFence;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.c2dmsupport.Util;
import com.drarivio.entity.DrarivioNotification;
import com.drarivio.util.BigBrother;
import com.drarivio.util.IntentSupport;

public class HomeActivity extends DrarivioBaseActivity {
	
	/**
	 * Parcelable DrarivioNotification extra whose title and message checkForPushNotificationIntent
	 * shows in an alert.
	 */
	public static final String EXTRA_NOTIFICATION = "com.drarivio.intent.EXTRA_NOTIFICATION";
	
	public static final String EXTRA_FROM_HOMEBUTTON = "com.drarivio.intent.EXTRA_FROM_HOMEBUTTON";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The action bar may be absent; when present, the home and up affordances are turned off
		// on this screen.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}

		if (savedInstanceState == null) {
			// Added without a container under the tag "metric", only on first creation, so a
			// restore keeps the existing one.
			Fragment frag = new Fragment();
			getSupportFragmentManager().beginTransaction().add(frag, "metric")
					.commit();
			frag.setMetricText("Home");
		}
		
		mHandler = new Handler();
		
		// All three must hold: a tutorial URL is set, tutorials are enabled, and it has not been
		// viewed; it is marked viewed as soon as it is shown, so dismissing it still counts.
		if (ApplicationSettingsActivity.getTutorialUrl(this) != null && ApplicationSettingsActivity.showTutorial(this)
				&& !ApplicationSettingsActivity.hasViewedTutorial(this)) {
			Tutorial tutorial = new Tutorial();
			tutorial.show(getSupportFragmentManager(), null);
			ApplicationSettingsActivity.setTutorialViewed(this);
		}
		
		// The launching intent is checked here, and onNewIntent repeats both checks for intents
		// delivered later.
		checkForGeoNotificationIntent(getIntent());
		checkForPushNotificationIntent(getIntent());
		
		// offer push alerts once, if push support is enabled
		if (Util.isEnabled() && !ApplicationSettingsActivity.hasSeenAlerts(this)) {
			PushAlertAvailable pushAlert = new PushAlertAvailable();
			pushAlert.show(getSupportFragmentManager(), null);
			// The flag is set when the dialog is shown, so the offer appears once whatever the
			// user answers.
			ApplicationSettingsActivity.setHasSeenAlerts(this, true);
		}
	}

	private void checkForPushNotificationIntent(Intent intent) {
		if (intent.hasExtra(EXTRA_NOTIFICATION)) {
			DrarivioNotification notif = intent.getParcelableExtra(EXTRA_NOTIFICATION);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(notif.getMessage()).setTitle(notif.getTitle());
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
		
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		checkForGeoNotificationIntent(intent);
		checkForPushNotificationIntent(intent);
		
	}
	
	private void checkForGeoNotificationIntent(Intent intent) {
		if (intent.hasExtra("com.drarivio.private.intent.EXTRA_GEO_NOTIFICATION")) {
			DrarivioNotification notif = intent.getParcelableExtra("com.drarivio.private.intent.EXTRA_GEO_NOTIFICATION");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(notif.getMessage()).setTitle(notif.getTitle());
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
		
	}

	@Override
	protected void onPause() {
		BigBrother.stopWatching();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// BigBrother's debug mode follows the application-wide debugging flag on each resume.
		BigBrother.startWatching(this);
		BigBrother.setDebugging(DrarivioBaseApplication.isDebugging());
		GeoFence.getInstance(this).start();
		sendMetricsIfNeeded();

		super.onResume();
	}

	public void onDealsClicked(View v) {
		Intent intent = new Intent();
		intent.setClass(this, DealsActivity.class);
		intent.putExtra(DrarivioBaseActivity.EXTRA_HELP_TAG, "deals");
		startActivity(intent);
	}
	
	public void onProfileClicked(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, ProfileSettingsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Throttles metric sends with a timestamp in activity-private preferences: 5*60*1000 is 300000
	 * ms. With a last send at 1,000,000 and now at 1,200,000, the gap of 200,000 is too small and
	 * nothing happens. The default of 0 makes the first resume send.
	 */
	private void sendMetricsIfNeeded() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		long updatetime = prefs.getLong("update_time", 0);
		long now = System.currentTimeMillis();
		
		if (now - updatetime > (5 * 60 * 1000) && !ApplicationSettingsActivity.sSyncingMetrics) {
			// The static flag is set before the service starts, so other resumes skip sending
			// while it stays true.
			ApplicationSettingsActivity.sSyncingMetrics = true;
			startService(DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.SEND_METRICS", this, null));
			// The timestamp moves only when a send is actually requested.
			prefs.edit().putLong("update_time", now).commit();
		}
	
	}
	
	/**
	 * Dialog whose content is a WebView loading the tutorial URL; the title starts as "Loading..."
	 * and is replaced by the page title when it arrives.
	 */
	public static class Tutorial extends DialogFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Not retained, so a configuration change recreates the dialog and reloads the page.
			setRetainInstance(false);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Loading...");
			WebView web = new WebView(getActivity());
			builder.setView(web);
			web.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// use the page title as the dialog title once it is known
					if (Tutorial.this.getDialog() != null) {
						Tutorial.this.getDialog().setTitle(title);
					} else {
						builder.setTitle(title);
					}
				}
			});
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("View Help", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The help screen is opened with a null help tag.
					Tutorial.this.startActivity(IntentSupport.newHelpScreenIntent(Tutorial.this.getActivity(), null));
				}
			});
			web.loadUrl(ApplicationSettingsActivity.getTutorialUrl(getActivity()));
			return builder.create();
		}
	}
	
	/**
	 * One-time push offer: OK records the opt-in and registers at once, while Don't Allow only
	 * records the opt-out.
	 */
	public static class PushAlertAvailable extends DialogFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(false);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The message resource is formatted with the app name.
			builder.setMessage(getActivity().getString(R.string.enable_push_popup, getString(R.string.app_name)));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Util.setOptIn(PushAlertAvailable.this.getActivity(), true);
					Util.register(PushAlertAvailable.this.getActivity());
				}
			});
			builder.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Util.setOptIn(PushAlertAvailable.this.getActivity(), false);
				}
			});
			return builder.create();
		}
	}
}
