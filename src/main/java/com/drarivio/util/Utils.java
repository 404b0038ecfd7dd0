package com.drarivio.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.drarivio.base.R;
import com.drarivio.entity.DrarivioMetric;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for string cleanup, input checks, payload building, device details and screen
 * orientation.
 */
public class Utils {

	private static final String TAG = "DrarivioDatabaseUtils";

	/**
	 * will remove the first and last character from the string, this method is
	 * only indended for removeing the single quotes around a db string, the
	 * abiltity to go beyond one of those at each end is not expected to work
	 * properly
	 * 
	 * @param string
	 *            - SQL string to unescape
	 * @return a copy of string but with first and last characters removed
	 */
	public static String unescapeSQLstring(String string) {

		// Null and empty input both return an empty string; otherwise one character is cut from
		// each end, e.g. 'abc' becomes abc.
		String s;

		if (string == null) {
			s = "";
			return s;
		}

		if (string.equals("")) {
			s = "";
			return s;
		}

		StringBuilder b = new StringBuilder(string);
		b.deleteCharAt(0);
		b.deleteCharAt(b.length() - 1);
		s = b.toString();
		return s;
	}
	
	/**
	 * Get the MAC address of the devices installed or builtin Wi-Fi hardware.
	 * 
	 * @param c
	 *            - the context this method is run out of
	 * @return the MAC address of this devices WiFi chip/adapter as
	 *         as String with colons removed.
	 */
	public static String getWifiMAC(Context c) {
		// Stays null when the Wi-Fi service or its connection info is unavailable.
		String mac = null;

		Object o = c.getSystemService(Context.WIFI_SERVICE);
		if (o != null) {

			WifiManager w = (WifiManager) o;
			WifiInfo i = w.getConnectionInfo();
			if (i != null) {
				mac = (i != null ? i.getMacAddress() : "");
				mac = mac.replaceAll(":", ""); // strip out colon separators.
			}
		}

		return mac;
	}
	
	/**
	 * Drains the caller's list, so it is empty afterwards. Entries are joined with "|", e.g.
	 * payloads a, b, c give "a|b|c"; an empty list gives "".
	 */
	public static String generateBulkMetricsPayload(LinkedList<DrarivioMetric> metrics) {
		StringBuilder b = new StringBuilder();

		while (metrics.peek() != null) {
			DrarivioMetric m = metrics.remove();
			b.append(m.toPayloadString()).append("|");
		}

		// The last bar is always the separator appended after the final entry, so only that
		// trailing one is removed.
		int lastBar = b.lastIndexOf("|");
		if (lastBar >= 0) {
			b.deleteCharAt(lastBar);
		}

		return b.toString();
	}

	/**
	 * Parses an "RFC3339" date-time string after removing the milliseconds
	 * and the colon from the zone offset.
	 * 
	 * @param string
	 *            - the date-time string to parse
	 * @return the time in milliseconds, or 0 if it could not be parsed
	 */
	public static long stripColonFromRFC3339(String string) {

		// Get rid of milliseconds
		String r = string.replaceAll("\\.\\d\\d\\d", "");

		// A trailing Z stands for UTC, so write it as a zero offset.
		r = r.replaceAll("[Zz]$", "+00:00");

		// Cut the string around the zone offset colon and join the pieces.
		CharSequence defectiveISO8601 = r.subSequence(0, r.length() - 3);
		// Keeps everything before the offset colon plus the two minute digits after it.
		CharSequence endPieceDef = r.subSequence(r.length() - 2, r.length());
		string = String.format("%s%s", defectiveISO8601, endPieceDef);

		// A new formatter per call, so no SimpleDateFormat instance is shared between threads.
		SimpleDateFormat inputFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");

		// 0 is returned on a parse failure, which is indistinguishable from the epoch itself.
		long result = 0;

		Date d = null;
		try {
			d = inputFormat.parse(string);
			result = d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public static Bitmap getBitMap(byte[] image) {
		Bitmap output = null;

		// Null input gives null, as does data that BitmapFactory cannot decode.
		if (image == null) {
			output = null;
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 16 KB scratch buffer that BitmapFactory uses while decoding.
			options.inTempStorage = new byte[16384];
			output = BitmapFactory.decodeByteArray(image, 0, image.length,
					options);
		}

		return output;
	}
	
	public static String addExtraQuotes(String string) {
		String s = null;

		// Null stays null rather than becoming two quote characters.
		if (string != null) {
			s = "\"" + string + "\"";
		}

		return s;
	}
	
	public static boolean verifyPhoneNumber(String phone) {
		// Optional leading 1 and then exactly ten digits, e.g. "15551234567" or "5551234567";
		// spaces or dashes fail.
		String regEx = "^1?\\d{10}$";
		return checkAgainstRegEx(phone, regEx);
	}

	public static boolean verifyEmail(String email) {
		boolean result = false;

		// The 64-character cap is checked before the regex runs; the final label must be 2 to 4
		// letters.
		if (email != null && email.length() != 0 && email.length() <= 64) {
			String regEx = "^[\\w\\-]+(\\.[\\w\\-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}$";

			Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
			Matcher emailMatcher = p.matcher(email);

			result = emailMatcher.matches();
		}

		return result;
	}

	public static boolean checkAgainstRegEx(String stringToCheck, String regEx) {

		boolean result = false;

		// A null pattern accepts any input.
		if (regEx == null) {
			result = true;
		} else {
			Pattern p = Pattern.compile(regEx);
			Matcher matcher = p.matcher(stringToCheck);

			result = matcher.matches();
		}

		return result;
	}
	
	/**
	 * Codes: 0 none, 2 text only, 4 email only, 8 both.
	 */
	public static int getDeliveryPreferece(boolean email, boolean text) {
		int pref = 0;

		// neither selected
		if (!email && !text) {
			pref = 0;
		} else if (text) {
			pref = (email) ? 8 : 2;
		} else if (email) {
			pref = 4;
		}
		return pref;
	}
	
	
	/**
	 * Details about this app and the device it is running on as well.
	 * 
	 * @param c
	 *            - Application calling Context
	 * @return device info as a string.
	 */
	public static String getAndroidDeviceInfo(Context c) {
		StringBuilder b = new StringBuilder();
		b.append('\n').append('\n');
		b.append("Application: ")
				.append(c.getResources().getString(R.string.app_name))
				.append(" V: ").append(c.getString(R.string.version))
				.append(" Build: ")
				.append(String.format(c.getString(R.string.build_display), c.getString(R.string.build), c.getString(R.string.build)))
				.append('\n');
		b.append("Manufactuer: ").append(Build.MANUFACTURER).append('\n');
		b.append("Model: ").append(Build.MODEL).append('\n');
		b.append("Brand: ").append(Build.BRAND).append('\n');
		b.append("Product: ").append(Build.PRODUCT).append('\n');
		b.append("Android Version: ").append(Build.VERSION.RELEASE)
				.append('\n');
		b.append("Build Number: ").append(Build.DISPLAY).append('\n');
		// Falls back to "Unavailable" if /proc/version cannot be read or parsed.
		b.append("Kernel: ").append(getFormattedKernelVersion()).append('\n');
		b.append("Board: ").append(Build.BOARD).append('\n');
		b.append("CPU: ").append(Build.CPU_ABI).append('\n');

		return b.toString();
	}

	/**
	 * Infers the device's natural orientation from the rotation and the current width and height,
	 * then maps the rotation onto it. A square screen takes the landscape branch.
	 */
	public static int getScreenOrientation(Activity a) {
		Display display = a.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();

		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& height > width
				|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				&& width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				Log.e(TAG,
						"Unknown screen orientation. Defaulting to portrait.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				Log.e(TAG,
						"Unknown screen orientation. Defaulting to landscape.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}
		// reverse orientations are reported as their plain counterparts
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		return orientation;
	}

	/**
	 * Reads /proc/version and formats the kernel version for display.
	 */
	private static String getFormattedKernelVersion() {
		String procVersionStr;

		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					"/proc/version"), 256);
			try {
				procVersionStr = reader.readLine();
			} finally {
				reader.close();
			}

			// Output is three lines: version, then builder and build number, then date.
			final String PROC_VERSION_REGEX = "\\w+\\s+" + /*
															 * ignore: Linux
															 */
			"\\w+\\s+" + /* ignore: version */
			"([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
			"\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /*
														 * group 2:
														 * (xxxxxx
														 * @xxxxx.
														 * constant)
														 */
			"\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /* ignore: (gcc ..) */
			"([^\\s]+)\\s+" + /* group 3: #26 */
			"(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
			"(.+)"; /* group 4: date */

			Pattern p = Pattern.compile(PROC_VERSION_REGEX);
			String result = "Unavailable";

			Matcher m = p.matcher(procVersionStr);

			if (!m.matches()) {
				Log.e(TAG, "Regex did not match on /proc/version: "
						+ procVersionStr);
				return result;
			} else if (m.groupCount() < 4) {
				Log.e(TAG, "Regex match on /proc/version only returned "
						+ m.groupCount() + " groups");
				return result;
			} else {
				return (new StringBuilder(m.group(1)).append("\n")
						.append(m.group(2)).append(" ").append(m.group(3))
						.append("\n").append(m.group(4))).toString();
			}
		} catch (IOException e) {
			Log.e(TAG,
					"IO Exception when getting kernel version for Device Info screen",
					e);

			return "Unavailable";
		}
	}

}
