/*
 * Builds a profile preference screen at runtime from the application's registration fields,
 * choosing one preference class per field type, then appends alert and push sections from XML when
 * they are offered. It listens for changes in the default shared preferences. Clearing the email
 * or phone unchecks the matching alert toggle, a push opt-in change flags registration, and group
 * changes are copied into the application's groups. Every change except the metrics key sets
 * updatedUser, so onDestroy reinitialises the user and starts an UPDATE_USER service request. The
 * alert toggles refuse to turn on while the matching email or phone is blank.
 */
package com.drarivio.base.activities;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioPreferenceActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.c2dmsupport.Util;
import com.drarivio.entity.Groups;
import com.drarivio.entity.RegistrationField;
import com.drarivio.misc.UserManager;
import com.drarivio.preferences.CheckUserPreference;
import com.drarivio.preferences.DobPreference;
import com.drarivio.preferences.EditTextPreference;
import com.drarivio.preferences.ListPreference;
import com.drarivio.preferences.DrarivioDialogPreferences;
import com.drarivio.preferences.MultiChoicePreference;
import com.drarivio.preferences.PasswordPreference;
import com.drarivio.preferences.PhonePreference;
import com.drarivio.preferences.UniqueIdPreference;

public class ProfileSettingsActivity extends DrarivioPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set only when the application is a DrarivioBaseApplication; the rest of onCreate and
	 * onDestroy use it directly.
	 */
	private DrarivioBaseApplication mApplication;

	private Preference mFirstName;
	private Preference mLastName;
	private Preference mEmail;
	private Preference mPhone;
	private Preference mGender;
	private Preference mAge;
	private Preference mZipcode;
	

	/**
	 * Found by key after the XML sections are added; null when that section is not offered, and
	 * every use checks for that.
	 */
	private Preference mAlerts;
	private Preference mEmailAlerts;

	/**
	 * Set by any preference change other than metrics and read in onDestroy to decide whether to
	 * push a user update.
	 */
	private boolean updatedUser;
	/**
	 * Set when the push opt-in key changes, so onDestroy registers or unregisters.
	 */
	private boolean updatePush = false;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (mTitle != null) setTitle(mTitle);

		if(getApplication() instanceof DrarivioBaseApplication) {
			mApplication = (DrarivioBaseApplication)getApplication();
		} else {
			Log.w("DRARIVIO", "WARNING: ProfileSettingsActivity expects DrarivioBaseApplication for its Application.");
		}

		// Starts from an empty screen; every later add appends, so on-screen order follows the
		// order of the code below.
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
		mMetricText = "Profile";

		// Group and SSO adjustments run before the loop so that the field list reflects them.
		mApplication.addGroupsIfNeeded();
		mApplication.removeFieldsForSSOIfNeeded(); 
		for (RegistrationField regField : mApplication.getRegFields()) {
			// Any other type gets no preference.
			switch (regField.getType()) {
				case RegistrationField.TYPE_TEXTBOX: {
					EditTextPreference pref;
					// Text fields get a specialised class by field id: phone gets PhonePreference,
					// email gets CheckUserPreference, reg_id gets UniqueIdPreference, and anything
					// else gets a plain EditTextPreference.
					if (regField.getId() == R.id.reg_phone) {
						pref = new PhonePreference(this);
					} else if (regField.getId() == R.id.reg_email) {
						pref = new CheckUserPreference(this);
					} else if (regField.getId() == R.id.reg_id) {
						pref = new UniqueIdPreference(this);
					} else {
						pref = new EditTextPreference(this);
					}
					pref.setField(regField);
					pref.setLayoutResource(R.layout.preferences_item);
					// A field with preferences disabled is still listed but cannot be edited.
					if (!regField.isPreferenceEnabled()) pref.setEnabled(false);
					
					getPreferenceScreen().addPreference(pref);
					break;
				}
				case RegistrationField.TYPE_MULTICHOICE: {
					MultiChoicePreference mcp = new MultiChoicePreference(this, null);
					mcp.setField(regField);
					mcp.setLayoutResource(R.layout.preferences_item);
					getPreferenceScreen().addPreference(mcp);
					break;
				}
				case RegistrationField.TYPE_SPINNER: {
					ListPreference list = new ListPreference(this);
					list.setField(regField);
					if (!regField.isPreferenceEnabled()) list.setEnabled(false);
					list.setLayoutResource(R.layout.preferences_item);
					getPreferenceScreen().addPreference(list);
					break;
				}
				case RegistrationField.TYPE_PASSWORD:
					PasswordPreference pw = new PasswordPreference(this);
					pw.setLayoutResource(R.layout.preferences_item);
					pw.setField(regField);
					// only show the password field if the user manager allows it
					if(UserManager.getInstance().showPasswordPreference())
						getPreferenceScreen().addPreference(pw);
					break;
				case RegistrationField.TYPE_DOB:
					DobPreference dob = new DobPreference(this);
					dob.setField(regField);
					if (!regField.isPreferenceEnabled()) dob.setEnabled(false);
					dob.setLayoutResource(R.layout.preferences_item);
					getPreferenceScreen().addPreference(dob);
					break;
				case RegistrationField.TYPE_CUSTOM:
					// The field supplies its own preference object, which also receives the full
					// field list.
					DrarivioDialogPreferences mdp = regField.getCustomPreference(this);
					mdp.setField(regField);
					mdp.setLayoutResource(R.layout.preferences_item);
					mdp.setAllFields(mApplication.getRegFields());
					getPreferenceScreen().addPreference(mdp);
					break;
			}

		}

		if (ApplicationSettingsActivity.shouldOfferTextAlerts(this))addPreferencesFromResource(R.xml.profile_alerts);

		if (ApplicationSettingsActivity.shouldOfferEmailAlerts(this)) addPreferencesFromResource(R.xml.profile_email_alerts);
		
		// Looked up only after both XML sections have been added, because before that the keys
		// would not be found.
		mAlerts = findPreference(getResources().getString(R.string.alerts_key));
		mEmailAlerts = findPreference(getResources().getString(R.string.email_alerts_key));
		
		// Registered here and unregistered in onDestroy, so changes are handled only while this
		// activity exists.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	
		// Returning false rejects the new value, so the toggle stays off; the check only runs when
		// turning on. For example, an email of "  " trims to empty, a toast is shown and false is
		// returned.
		if (mEmailAlerts != null) mEmailAlerts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean turnOn  = (Boolean)newValue;
				if (turnOn) {
					String email = UserManager.getInstance().getEmail();
					if (email == null || email.trim().equals("")){
						Toast.makeText(ProfileSettingsActivity.this, R.string.error_email_optin, Toast.LENGTH_LONG).show();
						return false;
					}
				}
				return true;
			}
		});
		
		// Same rule as for email alerts, but checked against the user's phone number.
		if (mAlerts != null) mAlerts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean turnOn  = (Boolean)newValue;
				if (turnOn) {
					String phone = UserManager.getInstance().getPhoneNumber();
					if (phone == null || phone.trim().equals("")){
						Toast.makeText(ProfileSettingsActivity.this, R.string.error_text_optin, Toast.LENGTH_LONG).show();
						return false;
					}
				}
				return true;
			}
		});
	
		
		// The push section is added last, only when push support is on.
		if (Util.isEnabled()) addPreferencesFromResource(R.xml.profile_c2dm);

		updatedUser = false;
	}
	
	
	
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		// After any change, the user is reinitialised, an UPDATE_USER request is started, and
		// false is stored under user_updated_key in the preferences file of the same name.
		if (updatedUser) { 
			mApplication.initUser();
			startService(DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.UPDATE_USER", this, null));
			
			SharedPreferences nastyHackToCheckIfWeShouldPopupTheTutorialWindow = 
				getSharedPreferences(getResources().getString(R.string.user_updated_key), MODE_PRIVATE);
			nastyHackToCheckIfWeShouldPopupTheTutorialWindow.edit().putBoolean(getResources().getString(R.string.user_updated_key), false).commit();
			
		}
		// The opt-in state read at destroy time decides the action, so turning it on and then off
		// again ends in an unregister.
		if (updatePush) {
			if (Util.getOptedIn(this)) {
				Util.register(this);
			} else {
				Util.unregister(this);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rVal;
		try {
			// getParent() is null when the activity is not embedded; the resulting
			// NullPointerException falls back to this activity's own key handling.
			rVal = getParent().onKeyDown(keyCode, event);
		} catch (NullPointerException e) {
			rVal = super.onKeyDown(keyCode, event);
		}
		return rVal;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// Returns before updatedUser is set, so metrics changes never trigger a user update.
		if (key.equals(getString(R.string.metrics_key))) {
			return;
		} else if (key.equals(getString(R.string.email_key))) {
			// The default of "" means a removed key counts as cleared, just like an empty value.
			if (sharedPreferences.getString(getString(R.string.email_key), "").equals("")) {
				if (mEmailAlerts != null) {
					// Below Ice Cream Sandwich the toggle is cast to CheckBoxPreference; on newer
					// versions it is treated as a SwitchPreference through HACK.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
						((CheckBoxPreference)mEmailAlerts).setChecked(false);
					else 
						HACK.switchToggle(mEmailAlerts, false);
				}
			}
		} else if (key.equals(getString(R.string.phone_key))) {
			if (sharedPreferences.getString(getString(R.string.phone_key), "").equals("")) {
				if (mAlerts != null) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
						((CheckBoxPreference)mAlerts).setChecked(false);
					else 
						HACK.switchToggle(mAlerts, false);
				}
			}
		}
		else if (key.equals(getString(R.string.key_optin_push))) {
			updatePush = true;
			// The registration-needed flag follows the new opt-in value, which defaults to false.
			Util.setRegistrationNeeded(sharedPreferences.getBoolean(key, false));
		} else if (key.equals(getString(R.string.key_groups))) {
			String prefString = sharedPreferences.getString(key, "");
			// Entry i of the decoded array sets the membership of the i-th group in the
			// application's groups.
			boolean[] bools = Groups.getArrayFromPrefString(prefString);
			for (int i = 0; i < bools.length; i++){
				((DrarivioBaseApplication)getApplication()).getGroups().getGroups()[i].setUserInGroup(bools[i]);
			}
		}

		updatedUser = true;

		Preference pref;
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			pref = getPreferenceScreen().getPreference(i);
			pref.getTitle();
		}

	}
	   
    /**
     * The TargetApi annotation keeps the SwitchPreference reference inside this class, which
     * onSharedPreferenceChanged calls only on Ice Cream Sandwich or later.
     */
    @TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static class HACK {
    	public static void switchToggle(Preference p, boolean checked) {
    		((SwitchPreference)p).setChecked(checked);
    	}
    }
}
