/*
 * Holds the Chamber2Go configuration as static accessors over the default shared preferences. init
 * must run before any accessor, because getters read sPreferences and setters write through sEdit,
 * and both are null until then. Each setter commits at once through one shared editor. When a key
 * is unset, string getters return "" except getBusinessImageUrl, which returns null; boolean
 * getters return false except isRewardsPageEnabled.
 */
package com.drarivio.Chamber;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 
 * Chamber2Go configuration class - stores settings in the default shared preferences
 *
 */
public class ChamberSettings {

	/**
	 * This is the Context given to init; it is used only to find the default preferences.
	 */
	private static Context sContext;
	private static SharedPreferences sPreferences;
	/**
	 * One editor is reused by every setter; commit writes synchronously and its boolean result is
	 * ignored.
	 */
	private static SharedPreferences.Editor sEdit;

	public static final String EXTRA_NEARME = "extra.nearme";

	/**
	 * Calling init again rebinds both fields to the preferences of the new context.
	 */
	public static void init(Context c) {
		sContext = c;
		sPreferences = PreferenceManager.getDefaultSharedPreferences(sContext);
		sEdit = sPreferences.edit();
	}

	public static void setTwitterUrl(String url) {
		sEdit.putString("twit", url).commit();
	}

	public static String getTwitterUrl() {
		return sPreferences.getString("twit", "");
	}

	public static void setNewsUrl(String url) {
		sEdit.putString("news", url).commit();
	}

	public static String getNewsUrl() {
		return sPreferences.getString("news", "");
	}

	/**
	 * Stored under "address", the key getConfirmEmail reads, so the setter and getter names differ
	 * but share one value.
	 */
	public static void setFeedbackEmail(String email) {
		sEdit.putString("address", email).commit();
	}

	public static String getConfirmEmail() {
		return sPreferences.getString("address", "");
	}

	/**
	 * Stored under "sub", the key getConfirmSubject reads.
	 */
	public static void setFeedbackSubject(String subject) {
		sEdit.putString("sub", subject).commit();
	}

	public static String getConfirmSubject() {
		return sPreferences.getString("sub", "");
	}

	public static void setTemplate(String template) {
		sEdit.putString("template", template).commit();
	}

	public static String getTemplate() {
		return sPreferences.getString("template", "");
	}

	public static void setCapUrl(String url) {
		sEdit.putString("cap", url).commit();
	}

	public static String getCapUrl() {
		return sPreferences.getString("cap", "");
	}

	public static void setEventsUrl(String url) {
		sEdit.putString("events", url).commit();
	}

	public static String getEventsUrl() {
		return sPreferences.getString("events", "");
	}

	public static void setBusinessImageUrl(String url) {
		sEdit.putString("biurl", url).commit();
	}

	/**
	 * The null default, unlike the "" used elsewhere, lets callers tell an unset image URL from an
	 * empty one.
	 */
	public static String getBusinessImageUrl() {
		return sPreferences.getString("biurl", null);
	}

	public static void setBusinessImageClick(String url) {
		sEdit.putString("biclick", url).commit();
	}

	public static String getBusinessImageClick() {
		return sPreferences.getString("biclick", "");
	}

	public static void setAdUrl(String url) {
		sEdit.putString("adurl", url).commit();
	}

	public static String getAdUrl() {
		return sPreferences.getString("adurl", "");
	}

	public static void setJoinUrl(String url) {
		sEdit.putString("joinurl", url).commit();
	}

	public static String getJoinUrl() {
		return sPreferences.getString("joinurl", "");
	}

	public static void setContactUrl(String url) {
		sEdit.putString("contacturl", url).commit();
	}

	public static String getContactUrl() {
		return sPreferences.getString("contacturl", "");
	}

	public static void setOtherUrl1(String url) {
		sEdit.putString("otherUrl1", url).commit();
	}

	/**
	 * The "" default is why ChamberHome checks both null and length before adding the menu entry.
	 */
	public static String getOtherUrl1() {
		return sPreferences.getString("otherUrl1", "");
	}

	/**
	 * The value is a display name, not a URL: ChamberHome uses it as the menu title and the metric
	 * label.
	 */
	public static void setOtherUrl1Name(String url) {
		sEdit.putString("otherUrl1Name", url).commit();
	}

	public static String getOtherUrl1Name() {
		return sPreferences.getString("otherUrl1Name", "");
	}

	public static void setOtherUrl2(String url) {
		sEdit.putString("otherUrl2", url).commit();
	}

	public static String getOtherUrl2() {
		return sPreferences.getString("otherUrl2", "");
	}

	public static void setOtherUrl2Name(String url) {
		sEdit.putString("otherUrl2Name", url).commit();
	}

	public static String getOtherUrl2Name() {
		return sPreferences.getString("otherUrl2Name", "");
	}

	public static void setShowChamberUrlForBasicMembers(boolean showChamberUrl) {
		sEdit.putBoolean("showChamberUrl", showChamberUrl).commit();
	}

	public static boolean showChamberUrlForBasicMembers() {
		// The default is false when the flag was never stored.
		return sPreferences.getBoolean("showChamberUrl", false);
	}

	public static void setEventsImageUrl(String url) {
		sEdit.putString("eventsImageUrl", url).commit();
	}

	public static String getEventsImageUrl() {
		return sPreferences.getString("eventsImageUrl", "");
	}

	public static void setEventsImageClickUrl(String url) {
		sEdit.putString("eventsImageClickUrl", url).commit();
	}

	public static String getEventsImageClickUrl() {
		return sPreferences.getString("eventsImageClickUrl", "");
	}
	
	public static void setNearMeImageUrl(String url) {
		sEdit.putString("nearMeImageUrl", url).commit();
	}

	public static String getNearMeImageUrl() {
		return sPreferences.getString("nearMeImageUrl", "");
	}
	
	public static void setNearMeImageClickUrl(String url) {
		sEdit.putString("nearMeImageClickUrl", url).commit();
	}

	public static String getNearMeImageClickUrl() {
		return sPreferences.getString("nearMeImageClickUrl", "");
	}
	
	
	public static void setDealsPageEnabled(boolean enabled) {
		sEdit.putBoolean("dealsPageEnabled", enabled).commit();
	}

	public static boolean isDealsPageEnabled() {
		// The default is false, so the deals tile stays hidden until this is set.
		return sPreferences.getBoolean("dealsPageEnabled", false);
	}

	/**
	 * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
	 */
	public static void setRewardsPageEnabled(Boolean enabled) {
		sEdit.putBoolean("rewardsPageEnabled", enabled).commit();
	}

	public static boolean isRewardsPageEnabled() {
		// The default is true, the opposite of the deals flag.
		return sPreferences.getBoolean("rewardsPageEnabled", true);
	}

}
