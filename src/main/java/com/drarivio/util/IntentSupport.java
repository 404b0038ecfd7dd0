/*
 * Static factories for the intents the app's screens fire: home, help page, browser, dialer,
 * calendar, mail, maps, share, YouTube and registration. Most only build an Intent for the caller
 * to start; launchNewShareIntent and launchDrarivioHelpMail start one themselves. Help and share
 * URLs are read from ApplicationSettingsActivity, and share texts also take the user's names from
 * the UserManager singleton.
 */
package com.drarivio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;

import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.DrarivioWebActivity;
import com.drarivio.entity.Event;
import com.drarivio.entity.RegistrationField;
import com.drarivio.misc.UserManager;
import com.drarivio.registration.RegistrationActivity;
import com.drarivio.registration.RegistrationFragment;

/**
 * Builds the intents the screens start.
 */
public final class IntentSupport {

	private IntentSupport() {}

	/**
	 * Opens the app's home screen: the activity of this package that declares
	 * ACTION_MAIN with @string/home_category. finishCurrent brings an existing home screen to the
	 * front and closes the screens above it. From a context that is not an Activity it starts a
	 * new task.
	 */
	public static Intent newAppHomeIntent(Context c, boolean finishCurrent) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		// The category comes from resources, so the activity is matched by its manifest filter,
		// not by its class.
		i.addCategory(c.getString(R.string.home_category));
		// Limits resolution to this package, so a home screen of another app declaring the same
		// category is never picked.
		i.setPackage(c.getPackageName());
		if (finishCurrent) {
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		if (!(c instanceof Activity)) {
			// The platform refuses to start an activity from a non-Activity context unless
			// FLAG_ACTIVITY_NEW_TASK is set.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return i;
	}

	/**
	 * Opens the help page in the web screen. A tag opens its section, as the URL's #anchor; null
	 * opens the page from its top. Without a help URL the web screen stays empty.
	 */
	public static Intent newHelpScreenIntent(Context c, String helpTag) {
		Intent i = new Intent(c, DrarivioWebActivity.class);
		String url = ApplicationSettingsActivity.getHelpUrl(c);
		if (url != null) {
			// Uri.encode percent-escapes the tag, so a tag such as "getting started" gives
			// url#getting%20started.
			i.setData(Uri.parse(helpTag == null ? url : url + "#" + Uri.encode(helpTag)));
		}
		return i;
	}

	/**
	 * A web address without a scheme, such as "www.example.org", is opened as http.
	 */
	public static Intent newBrowserIntent(String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme() == null) {
			uri = Uri.parse("http://" + url);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens the dialer on the number; the user places the call.
	 */
	public static Intent newPhoneCallIntent(String phone) {
		// fromParts puts the number in as the opaque part of a tel: URI.
		return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
	}

	/**
	 * True when some activity can be started with the intent.
	 */
	public static boolean isIntentAvailable(Context c, Intent i) {
		// MATCH_DEFAULT_ONLY counts only activities that declare CATEGORY_DEFAULT, which are the
		// ones an implicit startActivity can reach.
		return !c.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Adds the event to a calendar, through the calendar app's intent of devices before API 14.
	 */
	public static Intent newCalendarIntent(Event e) {
		Intent i = new Intent(Intent.ACTION_EDIT);
		i.setType("vnd.android.cursor.item/event");
		i.putExtra("title", e.getName());
		i.putExtra("description", e.getDescription());
		// Both times are epoch milliseconds taken from the event's Calendar values.
		i.putExtra("beginTime", e.getStartDate().getTimeInMillis());
		i.putExtra("endTime", e.getEndDate().getTimeInMillis());
		i.putExtra("eventLocation", eventLocation(e));
		return i;
	}

	/**
	 * Adds the event to a calendar through CalendarContract.
	 */
	public static Intent newCalendarIntentAPI14(Event e) {
		Intent i = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		i.putExtra(CalendarContract.Events.TITLE, e.getName());
		i.putExtra(CalendarContract.Events.DESCRIPTION, e.getDescription());
		i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, e.getStartDate().getTimeInMillis());
		i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, e.getEndDate().getTimeInMillis());
		i.putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation(e));
		return i;
	}

	private static String eventLocation(Event e) {
		// A null field prints as "null" through %s; for example, "12 High St", "Town", "ST" and
		// "12345" give "12 High St, Town, ST 12345".
		return String.format("%s, %s, %s %s", e.getAddress(), e.getCity(), e.getState(), e.getZipcode());
	}

	/**
	 * A mail to the address. Subject, body and cc may be null; the subject and text extras may
	 * also be put on the intent afterwards.
	 */
	public static Intent newEmailIntent(Context c, String to, String subject, String body, String cc) {
		// The address is put after "mailto:" without encoding.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		if (subject != null) {
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			i.putExtra(Intent.EXTRA_TEXT, body);
		}
		if (cc != null) {
			// EXTRA_CC expects a String array, so the single cc address is wrapped in one.
			i.putExtra(Intent.EXTRA_CC, new String[] { cc });
		}
		if (!(c instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return i;
	}

	/**
	 * Directions to the address; the label, when given, names the place on the map.
	 */
	public static Intent newMapsIntent(String address, String label) {
		// With label "Office", the query is "12 High St (Office)"; it is encoded, and the 0,0
		// position leaves the place to the q search.
		String q = label == null ? address : String.format("%s (%s)", address, label);
		return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(q)));
	}

	/**
	 * Plain text to share. It is not wrapped in a chooser, so a share action provider can list
	 * the activities that take it; the chooser title only goes along as EXTRA_TITLE.
	 */
	public static Intent newShareIntent(String subject, String body, String chooserTitle) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		if (subject != null) {
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		i.putExtra(Intent.EXTRA_TEXT, body);
		if (chooserTitle != null) {
			i.putExtra(Intent.EXTRA_TITLE, chooserTitle);
		}
		return i;
	}

	/**
	 * As newShareIntent, after replacing in the subject and the body URL with the share URL of
	 * the app, APP_NAME with its label and FIRST_NAME and LAST_NAME with the user's names.
	 */
	public static Intent newShareIntentReplaceStrings(String subject, String body, Context c) {
		return newShareIntent(replaceShareStrings(subject, c), replaceShareStrings(body, c), null);
	}

	private static String replaceShareStrings(String s, Context c) {
		// replaceAll takes each word as a regex. The words are replaced in this order, on the text
		// as the previous step left it.
		s = s.replaceAll("URL", ApplicationSettingsActivity.getShareAppUrl(c));
		s = s.replaceAll("APP_NAME", c.getString(c.getApplicationInfo().labelRes));
		s = s.replaceAll("FIRST_NAME", UserManager.getInstance().getFirstName());
		s = s.replaceAll("LAST_NAME", UserManager.getInstance().getLastName());
		return s;
	}

	/**
	 * Lets the user pick the app to share with, under the chooser title.
	 */
	public static void launchNewShareIntent(Context c, String subject, String body, String chooserTitle) {
		// newShareIntent gets null here, so the title is used only by the chooser, not as
		// EXTRA_TITLE.
		c.startActivity(Intent.createChooser(newShareIntent(subject, body, null), chooserTitle));
	}

	/**
	 * Opens a YouTube link in the YouTube app; null when the URL is not a YouTube link with a
	 * video id (its v parameter).
	 */
	public static Intent newYouTubeIntent(String url) {
		// This is a plain substring check, so a link that lacks "youtube.com" (a short link, for
		// example) gives null before any parsing.
		if (!url.contains("youtube.com")) {
			return null;
		}
		// A YouTube link with no v query parameter also gives null.
		String vid = Uri.parse(url).getQueryParameter("v");
		return vid == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + vid));
	}

	/**
	 * Opens registration with the fields to ask for.
	 */
	public static Intent newRegisterIntent(Context c, RegistrationField[] fields) {
		Intent i = new Intent(c, RegistrationActivity.class);
		i.putExtra(RegistrationFragment.EXTRA_FIELDS, fields);
		return i;
	}

	/**
	 * Starts a mail to support, with the app name as subject and the message as body. It may be
	 * called from any thread and any context. Nothing starts when no app can send mail.
	 */
	public static void launchDrarivioHelpMail(Context c, String message, String appName, String supportEmail) {
		Intent i = newEmailIntent(c, supportEmail, appName, message, null);
		// Without this check, startActivity would throw when no mail app is installed.
		if (isIntentAvailable(c, i)) {
			c.startActivity(i);
		}
	}
}
