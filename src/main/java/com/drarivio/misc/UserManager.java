/*
 * Keeps the current user's profile and settings in the application's default SharedPreferences,
 * through a single shared instance. setType can choose a subclass, which is created by reflection;
 * otherwise getInstance creates a plain UserManager. setContext must be called before any method
 * that uses mPrefs or mApp. updateUserPreferences writes every field of a User into the
 * preferences, and initUser reads them back into a new User. Some getters fall back to values read
 * from the device, such as the phone line number, an account email or a hardware identifier, when
 * nothing has been stored.
 */
package com.drarivio.misc;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.c2dmsupport.Util;
import com.drarivio.entity.User;
import com.drarivio.util.IntentSupport;
import com.drarivio.util.Utils;

public class UserManager {

	/**
	 * Once set, this can't be changed; a second setType call throws IllegalStateException.
	 */
	private static Class<? extends UserManager> type;
	private static UserManager instance;
	protected SharedPreferences mPrefs;
	private DrarivioBaseApplication mApp;

	/**
	 * Replaces any default instance that getInstance created earlier. newInstance needs a
	 * no-argument constructor that the caller can access, and it passes on that constructor's
	 * failures.
	 */
	public static void setType(Class<? extends UserManager> type)
			throws InstantiationException, IllegalAccessException {
		if (UserManager.type != null)
			throw new IllegalStateException("Type already set.");
		UserManager.type = type;
		instance = UserManager.type.newInstance();
	}

	public static UserManager getInstance() {
		// With no type set, a plain UserManager is created and a warning is logged; it still needs
		// setContext before use.
		if (instance == null){
			Log.w(UserManager.class.getSimpleName(),"Using default usermanager");
			instance = new UserManager();
		}
		return instance;
	}

	protected UserManager() {}

	/**
	 * Returns this, so getInstance().setContext(app) can be chained.
	 */
	public UserManager setContext(DrarivioBaseApplication app) {
		mApp = app;
		init(app);
		return this;
	}

	private void init(Context c) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	}

	public String getEventId() {
		return mPrefs.getString("eventId", null);
	}

	public void setEventId(String eventId) {
		// commit() writes synchronously and its success result is ignored, here and in every other
		// setter.
		mPrefs.edit().putString("eventId", eventId).commit();
	}

	public void setShowPasswordPreference(boolean showPassword) {
		mPrefs.edit().putBoolean("showpw", showPassword).commit();
	}

	public boolean showPasswordPreference() {
		return mPrefs.getBoolean("showpw", true);
	}
	
	public boolean hasNewPassword(){
		// Counts only a non-null, non-empty value. Passing null to setNewPassword removes the key,
		// because putString with null acts as remove.
		return (getNewPassword() != null && !"".equals(getNewPassword()));
	}

	public void setNewPassword(String p) {
		mPrefs.edit().putString("newPassword", p).commit();
	}

	public String getNewPassword() {
		return mPrefs.getString("newPassword", null);
	}
	
	public boolean hasNewUserName(){
		return (getNewUserName() != null && !"".equals(getNewUserName()));
	}
	
	public void setNewUserName(String n) {
		mPrefs.edit().putString("newUserName", n).commit();
	}

	public String getNewUserName() {
		return mPrefs.getString("newUserName", null);
	}

	/**
	 * Overwrites each stored field with what a new, empty User returns. Setters that turn null
	 * into "" store empty strings, while setZip, setDob and setEventId pass null through, which
	 * removes those keys.
	 */
	public void clearUser() {
		User u = new User();
		updateUserPreferences(u);
		setNewUserName(null);
		setUserHasRegistered(false);		
	}

	public void setDob(Context c, String dob) {
		PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putString(c.getString(R.string.dob_key), dob).commit();
	}

	public String getBusinessName() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getString(
				mApp.getString(R.string.key_business_name), "");
	}

	public void setBusinessName(String name, Context context) {
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putString(context.getString(R.string.key_business_name), name)
				.commit();
	}

	public String getDob() {
		return (PreferenceManager.getDefaultSharedPreferences(mApp).getString(
				mApp.getString(R.string.dob_key), ""));
	}

	public String getExtraInfo(Context c) {
		return (PreferenceManager.getDefaultSharedPreferences(c).getString(
				"extrainfo", null));
	}

	public void setExtraInfo(Context c, String info) {
		PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putString("extrainfo", info).commit();

	}

	/**
	 * Defaults to true, so a sync is reported as needed until setNeedsBackEndSync(false) has been
	 * stored.
	 */
	public boolean needsBackEndSync(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("need_sync", true);
	}

	public void setNeedsBackEndSync(boolean needsIt) {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putBoolean("need_sync", needsIt).commit();
	}

	public void setRememberPassword(boolean remember) {
		PreferenceManager
				.getDefaultSharedPreferences(mApp)
				.edit()
				.putBoolean(
						mApp.getString(R.string.remember_password_key),
						remember).commit();
	}

	public boolean rememberUserPassword() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(
				mApp.getString(R.string.remember_password_key), true);
	}

	public boolean isUserRegistered() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(
				mApp.getResources().getString(R.string.is_registered_key),
				false);
	}

	public void setUserHasRegistered(Boolean hasReg) {
		PreferenceManager
				.getDefaultSharedPreferences(mApp)
				.edit()
				.putBoolean(
						mApp.getResources().getString(
								R.string.is_registered_key), hasReg).commit();
	}

	public void setEmailMessagePermission(boolean isSet) {
		mPrefs.edit()
				.putBoolean(
						mApp.getResources()
								.getString(R.string.email_alerts_key), isSet)
				.commit();
	}

	public void setMessagePermission(boolean isSet) {
		mPrefs.edit()
				.putBoolean(
						mApp.getString(R.string.alerts_key), isSet)
				.commit();
	}

	public void setAge(Context context, String age) {
		// Null becomes "" so the key stays present and getAge returns "" rather than its default.
		// The same holds for the other setters that check for null.
		if (age == null) {
			age = "";
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getResources().getString(R.string.age_key), age)
				.commit();
	}

	public void setGender(Context context, String gender) {
		if (gender == null) {
			gender = "";
		}
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putString(
						context.getResources().getString(R.string.gender_key),
						gender).commit();
	}

	public void setPhone(String phone) {
		if (phone == null) {
			phone = "";
		}
		PreferenceManager
				.getDefaultSharedPreferences(mApp)
				.edit()
				.putString(mApp.getResources().getString(R.string.phone_key),
						phone).commit();
	}

	public void setEmail(String email) {
		if (email == null) {
			email = "";
		}
		PreferenceManager
				.getDefaultSharedPreferences(mApp)
				.edit()
				.putString(mApp.getResources().getString(R.string.email_key),
						email).commit();
	}

	public void setuniqueID(String uniqueId) {
		PreferenceManager
				.getDefaultSharedPreferences(mApp)
				.edit()
				.putString(mApp.getResources()
						.getString(R.string.unique_id_key), uniqueId).commit();
	}

	public void setPW(String pw) {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString(mApp.getResources().getString(R.string.pw_key), pw)
				.commit();
	}

	public String getNickName() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getString(
				mApp.getString(R.string.nickname_key), "");
	}

	public void setNickName(String nickname) {
		if (nickname == null) {
			nickname = "";
		}
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString(mApp.getString(R.string.nickname_key), nickname)
				.commit();
	}

	public void setLastName(Context context, String lastName) {
		if (lastName == null) {
			lastName = "";
		}
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putString(
						context.getResources().getString(R.string.last_name_key),
						lastName).commit();
	}

	public void setFirstName(Context context, String first) {
		if (first == null) {
			first = "";
		}
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putString(
						context.getResources().getString(
								R.string.first_name_key), first).commit();
	}

	/**
	 * When the user supplies the ID, only the stored value counts and the result may be null.
	 * Otherwise a device identifier is worked out and used only as the default, so a stored
	 * unique_id_key still wins. For example, a stored "abc" is returned even when a serial number
	 * exists.
	 */
	public String getUninqueId() {
		String uniqueId;
		if (ApplicationSettingsActivity.shouldUserProvideID(mApp)) {
			uniqueId = PreferenceManager.getDefaultSharedPreferences(mApp)
					.getString(
							mApp.getResources().getString(R.string.unique_id_key),
							null);
		} else {
			String id = null;
			// On Gingerbread and later the build serial is used; older versions use the telephony
			// device ID.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				id = HACK.getSerial();
			} else {
				TelephonyManager tm = (TelephonyManager) mApp
						.getSystemService(Context.TELEPHONY_SERVICE);
				id = tm.getDeviceId();
			}
			// The Wi-Fi MAC address is the last fallback. If that is null too, a support email is
			// started and the result stays null unless a value was stored.
			if (id == null) {
				id = Utils.getWifiMAC(mApp);
				if (id == null) {
					IntentSupport.launchDrarivioHelpMail(
							mApp,
							"Unable to get UID or MAC \n"
									+ Utils.getAndroidDeviceInfo(mApp),
							mApp.getString(R.string.app_name),
							mApp.getString(R.string.support_email));
				}
			}
			uniqueId = PreferenceManager.getDefaultSharedPreferences(mApp)
			.getString(
					mApp.getResources().getString(R.string.unique_id_key),
					id);
		}
		return uniqueId;
	}

	public String getPasswordString() {
		// The default password depends on the same setting as the unique ID: null when the user
		// supplies the ID, otherwise the fixed placeholder string.
		String s = ApplicationSettingsActivity.shouldUserProvideID(mApp) ? null
				: "DEFAULT_PASSWORD_PLACEHOLDER";
		return PreferenceManager.getDefaultSharedPreferences(mApp).getString(
				mApp.getResources().getString(R.string.pw_key), s);
	}

	public String getGender(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getString(
						context.getString(R.string.gender_key), "");
	}

	public String getAge() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getString(
				mApp.getResources().getString(R.string.age_key), "");
	}

	public Boolean getEmailAlertBool() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(
				mApp.getResources().getString(R.string.email_alerts_key), false);
	}

	public Boolean getAlertBool() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(
				mApp.getResources().getString(R.string.alerts_key), false);
	}

	public String getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) mApp
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The line number is the default and is read on every call, with "" used when the
		// telephony service returns null.
		String lineNumber = tm.getLine1Number();
		if (lineNumber == null) {
			lineNumber = "";
		}
		// Removes separators so the default is digits and dial characters only; a stored phone
		// value is returned as it is.
		lineNumber = PhoneNumberUtils.stripSeparators(lineNumber);

		return PreferenceManager.getDefaultSharedPreferences(mApp).getString(
				mApp.getResources().getString(R.string.phone_key), lineNumber);
	}

	public String getEmail() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getString(
				mApp.getResources().getString(R.string.email_key),
				Util.getEmail(mApp));
	}

	public String getLastName() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getString(
				mApp.getResources().getString(R.string.last_name_key), "");
	}

	public String getFirstName() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getString(
				mApp.getResources().getString(R.string.first_name_key), "");
	}

	public void setZip(Context context, String zip) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.zip_key), zip).commit();
	}

	public String getZip() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getString(
				mApp.getString(R.string.zip_key), "");
	}

	public long getStoreId() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getLong(
				"storeId", 0);
	}

	public void setStoreId(long id) {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putLong("storeId", id).commit();
	}

	/**
	 * Each key is stored as "ATTRS_" plus the key. Stored keys that are not in the bundle keep
	 * their old values, and Bundle.getString returns null for non-string values, which removes
	 * that key.
	 */
	public void setAttributes(Bundle attrs) {
		SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(mApp).edit();
		for (String key : attrs.keySet()) {
			e.putString("ATTRS_" + key, attrs.getString(key));
		}
		e.commit();
	}

	public String getAttribute(String attribute, String defaultVal) {
		return PreferenceManager.getDefaultSharedPreferences(mApp).getString(
				"ATTRS_" + attribute, defaultVal);
	}

	public void setAttribute(String attrib, String value) {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("ATTRS_" + attrib, value).commit();
		// Also updates the in-memory attributes of the application's current user, so
		// getCurrentUser() must not return null.
		mApp.getCurrentUser().getAttributes().putString(attrib, value);
	}

	public DrarivioBaseApplication getApp() {
		return mApp;
	}

	/**
	 * Password and unique ID are written only when the user supplies the ID; otherwise
	 * getPasswordString and getUninqueId return their computed defaults. setCustomFields at the
	 * end lets the application store its own fields as well.
	 */
	public void updateUserPreferences(User user) {
		setFirstName(mApp, user.getFirstName());
		setLastName(mApp, user.getLastName());
		if (ApplicationSettingsActivity.shouldUserProvideID(mApp)) {
			setPW(user.getPassword());
		}
		setEmail(user.getEmail());
		setPhone(user.getPhone());
		setGender(mApp, user.getGender());
		setAge(mApp, user.getAge());
		setMessagePermission(user.getMessagePermission());
		setEmailMessagePermission(user.getEmailPermission());
		setZip(mApp, user.getZip());	
		setDob(mApp, user.getDob());
		setNickName(user.getUsername());
		setBusinessName(user.getCompanyName(), mApp);
		setStoreId(user.getStoreId());
		setAttributes(user.getAttributes());
		if (ApplicationSettingsActivity.shouldUserProvideID(mApp)) {
			setuniqueID(user.getUniqueId());
		}
		setEventId(user.getEventId());
		mApp.setCustomFields(user);
	}

	/**
	 * Does the reverse of updateUserPreferences: each getter supplies its default where nothing is
	 * stored, and addCustomFieldsToUser adds the application's own fields.
	 */
	public User initUser() {
		User u = new User();
		u.setPassword(getPasswordString());
		u.setEmail(getEmail());
		u.setFirstName(getFirstName());
		u.setLastName(getLastName());
		u.setPhone(getPhoneNumber());
		u.setAge(getAge());
		u.setGender(getGender(mApp));
		u.setMessagePermission(getAlertBool());
		u.setEmailPermission(getEmailAlertBool());
		u.setUniqueId(getUninqueId());
		u.setZip(getZip());
		u.setDob(getDob());
		u.setUsername(getNickName());
		u.setCompanyName(getBusinessName());
		u.setPayload();
		u.setStoreId(getStoreId());
		mApp.addCustomFieldsToUser(u);
		u.setEventId(getEventId()); 
		return u;
	}

	/**
	 * Hack class to fake phones out for getting their device serial number for
	 * unique id
	 * 
	 */
	public static class HACK {
		/**
		 * Build.SERIAL is read inside this class, and getUninqueId calls it only after checking
		 * SDK_INT.
		 */
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		public static String getSerial() {
			return Build.SERIAL;
		}
	}

}
