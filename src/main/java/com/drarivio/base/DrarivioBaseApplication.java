/*
 * Holds process-wide session state for the app: the server app profile, the registration field
 * definitions, the security token with its permission level, the current user and the groups.
 * Authentication work is sent to DrarivioBusinessService as intents (app token, login, register,
 * app profile, push unregister). Results come back through a DetachableResultReceiver to
 * onReceiveResult, which records registration status or notifies login listeners. onCreate fixes
 * the startup order: preferences, registration fields, the stored token, the user, the receiver,
 * the debug flag, location, and a start metric. Applying a new app profile writes its server
 * settings through ApplicationSettingsActivity. The permission checks drop the level back to
 * global once the token has expired.
 */
package com.drarivio.base;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.facebook.Session;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.c2dmsupport.Util;
import com.drarivio.entity.ApplicationProfile;
import com.drarivio.entity.Groups;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.entity.RegistrationField;
import com.drarivio.entity.SecurityToken;
import com.drarivio.entity.Status;
import com.drarivio.entity.User;
import com.drarivio.misc.UserManager;
import com.drarivio.registration.AlertsFragment;
import com.drarivio.registration.FragmentControls;
import com.drarivio.registration.RegistrationFragment;
import com.drarivio.util.BigBrother;
import com.drarivio.util.DetachableResultReceiver;
import com.drarivio.util.IntentSupport;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class DrarivioBaseApplication extends Application implements
		DetachableResultReceiver.Receiver {

	protected static String TAG = DrarivioBaseApplication.class.getSimpleName();

	/**
	 * Starts as an empty profile so getAppProfile has a value before setAppProfile is called.
	 */
	protected ApplicationProfile mAppProfile = new ApplicationProfile();
	/**
	 * addGroupsIfNeeded and removeFieldsForSSOIfNeeded replace this array instead of editing it,
	 * so references taken from getRegFields earlier keep the old field set.
	 */
	protected RegistrationField[] mRegFields;
	private SecurityToken mToken;
	protected User mUser;

	public ApplicationProfile getAppProfile() {
		return mAppProfile;
	}

	/**
	 * The new profile is kept even if applying it fails; the exception is logged, and every
	 * setting after the failing key in setApplicationSettings is skipped.
	 */
	public synchronized void setAppProfile(ApplicationProfile appProfile) {
		mAppProfile = appProfile;
		try {
			setApplicationSettings();
		} catch (Exception e) {
			Log.e(TAG, "Error persisting app settings " + e.toString());
		}

	}
	/**
	 * Created in onCreate, so addLoginListener before onCreate would throw a NullPointerException.
	 */
	private HashSet<OnLoggedInListener> mLogginListeners;

	/**
	 * Sets up the default registration fields. Override to add fields.
	 */
	public void setRegistrationFields() {
		// All six fields are optional, and each regex wraps its pattern in (...)? so an empty
		// entry passes validation.
		RegistrationField[] regFields = new RegistrationField[6];

		RegistrationField f = new RegistrationField(R.id.reg_first_name);
		f.setFieldName("First Name");
		// Accepts either an empty entry or 1 to 20 characters; 21 characters fail.
		f.setRegEx("^(.{1,20})?$");
		f.setKey(getString(R.string.first_name_key));
		f.setInvalidMessage(getString(R.string.invalid_first_name));
		f.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		f.setRequired(false);
		f.setType(RegistrationField.TYPE_TEXTBOX);
		regFields[0] = f;

		RegistrationField f1 = new RegistrationField(R.id.reg_last_name);
		f1.setFieldName("Last Name");
		f1.setInvalidMessage(getString(R.string.invalid_last_name));
		f1.setRegEx("^(.{1,20})?$");
		f1.setRequired(false);
		f1.setKey(getString(R.string.last_name_key));
		f1.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		f1.setType(RegistrationField.TYPE_TEXTBOX);
		regFields[1] = f1;

		RegistrationField f2 = new RegistrationField(R.id.reg_zip);
		f2.setFieldName("Zipcode");
		f2.setInvalidMessage(getString(R.string.invalid_zip));
		f2.setRequired(false);
		f2.setKey(getString(R.string.zip_key));
		// Accepts "12345" or "12345-6789"; "1234" and "123456" fail.
		f2.setRegEx("^(\\d{5}(-\\d{4})?)?$");
		f2.setInputType(InputType.TYPE_CLASS_NUMBER);
		f2.setType(RegistrationField.TYPE_TEXTBOX);
		regFields[2] = f2;

		RegistrationField f3 = new RegistrationField(R.id.reg_phone);
		f3.setFieldName("Phone");
		// Ten digits with an optional leading 1, so "1234567890" and "11234567890" pass and a
		// 9-digit entry fails.
		f3.setRegEx("^(1?\\d{10})?$");
		f3.setInvalidMessage(getString(R.string.invalid_phone_given));
		f3.setRequired(false);
		f3.setKey(getString(R.string.phone_key));
		f3.setInputType(InputType.TYPE_CLASS_PHONE);
		f3.setType(RegistrationField.TYPE_TEXTBOX);
		regFields[3] = f3;

		RegistrationField f4 = new RegistrationField(R.id.reg_email);
		f4.setFieldName("Email");
		f4.setInvalidMessage(getString(R.string.invalid_email));
		f4.setRegEx("^([\\w\\-]+(\\.[\\w\\-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4})?$");
		f4.setRequired(false);
		f4.setKey(getString(R.string.email_key));
		f4.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		f4.setType(RegistrationField.TYPE_TEXTBOX);
		regFields[4] = f4;

		RegistrationField f5 = new RegistrationField(R.id.reg_age);
		f5.setFieldName("Age");
		f5.setKey(getString(R.string.age_key));
		// Accepts ages 12 to 120: 1[2-9] gives 12-19, [2-9][0-9] gives 20-99, 1[0-1][0-9] gives
		// 100-119, then 120. "11" and "121" fail.
		f5.setRegEx("^((1[2-9]|[2-9][0-9]|1[0-1][0-9]|120))?$");
		f5.setInvalidMessage(getString(R.string.invalid_age));
		f5.setRequired(false);
		f5.setType(RegistrationField.TYPE_TEXTBOX);
		f5.setImeOption(EditorInfo.IME_ACTION_DONE);
		f5.setInputType(InputType.TYPE_CLASS_PHONE);
		regFields[5] = f5;

		// Any groups field added earlier is dropped here, which is why onCreate and logOut call
		// addGroupsIfNeeded right after this.
		mRegFields = regFields;
	}

	/**
	 * Adds a field only when groups exist with at least one name and no field already uses the
	 * groups key, so repeated calls add it at most once. It copies the array into one a slot
	 * longer and appends a multichoice field. That field uses the group names as both labels and
	 * values and preselects the selected groups.
	 */
	public void addGroupsIfNeeded() {
		if (mGroups != null && mGroups.getGroupNames() != null && mGroups.getGroupNames().length > 0) {
			for (RegistrationField f : mRegFields) {
				// Every field needs a non-null key here, or this comparison throws.
				if (f.getKey().equals(getString(R.string.key_groups))) {
					return;
				}
			}
			RegistrationField[] newRegFields = new RegistrationField[mRegFields.length + 1];
			for (int i = 0; i < mRegFields.length; i++) {
				newRegFields[i] = mRegFields[i];
			}

			RegistrationField f = new RegistrationField(R.id.reg_multichoice);
			f.setFieldName(getString(R.string.label_groups));
			f.setKey(getString(R.string.key_groups));
			if (mGroups != null) f.setChoices(mGroups.getGroupNames(),
					mGroups.getGroupNames());
			if(mGroups!=null)f.setSelectedChoices(mGroups.getSelectedGroups());
			f.setType(RegistrationField.TYPE_MULTICHOICE);

			newRegFields[mRegFields.length] = f;
			mRegFields = newRegFields;
		}
	}

	/**
	 * Runs only while the SSO preference is true; password-type fields and the field with the
	 * reg_id id are removed, because the social sign-in supplies those credentials.
	 */
	public void removeFieldsForSSOIfNeeded() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.key_sso_used), false) == true) {
			LinkedList<RegistrationField> fields = new LinkedList<RegistrationField>(
					Arrays.asList(mRegFields));
			// Matches are gathered in a second list and removed afterwards, so the list is never
			// changed while its iterator is in use.
			LinkedList<RegistrationField> toRemove = new LinkedList<RegistrationField>();
			for (Iterator<RegistrationField> iterator = fields.iterator(); iterator
					.hasNext();) {
				RegistrationField f = iterator.next();
				if (f.getType() == RegistrationField.TYPE_PASSWORD) toRemove.add(f);
				// A field that matches both tests is queued twice; the second remove finds nothing
				// and leaves the list unchanged.
				if (f.getId() == R.id.reg_id) toRemove.add(f);
			}
			for (Iterator<RegistrationField> iterator = toRemove.iterator(); iterator.hasNext();) {
				RegistrationField f = iterator.next();
				fields.remove(f);
			}
			RegistrationField[] fa = new RegistrationField[fields.size()];
			fields.toArray(fa);
			mRegFields = fa;
		}
	}

	public synchronized User getCurrentUser() {
		return mUser;
	}

	protected Groups mGroups;

	public synchronized void setGroups(Groups g) {
		mGroups = g;
	}
	public synchronized Groups getGroups() {
		return mGroups;
	}

	/**
	 * Holds one of the three constants below. They are ordered global 0 < application 1 < user 2,
	 * so a user level also satisfies the >= test in hasAppPermission.
	 */
	protected int mCurrentSecurity;
	public final static int GLOBAL_PERMISSION = 0;
	public final static int APPLICATION_PERMISSION = 1;
	public final static int USER_PERMISSION = 2;
	
	/**
	 * After clearToken this returns an empty string rather than null, because the token object is
	 * kept.
	 */
	public synchronized String getSecurityToken() {
		return (mToken == null) ? null : mToken.getSecurityToken();
	}

	/**
	 * The token and its level are stored whatever the status is; with a non-zero status
	 * tokenExpired reports true, so permission checks still fail. The token argument must be
	 * non-null. On PASSWORD_MISMATCH registration is restarted with the default receiver.
	 */
	public synchronized void updateToken(SecurityToken token) {
		mToken = token;
		mCurrentSecurity = token.getSecurityLevel();
		if (token.getStatus().getStatusType() == 0) {
			if (mDebugging)
				Log.d(TAG, "token updated permission lvl:" + mCurrentSecurity);
			//If we got token then store with the settings
			ApplicationSettingsActivity.setToken(this, token);
		} else {
			Log.e(TAG,
					String.format("Problem with token: %s", token.getStatus()
							.getMessage()));
			if (token.getStatus().getStatusType() == Status.PASSWORD_MISMATCH) {
				registerUser(null);
			}
		}
	}

	public SecurityToken getToken() {
		return mToken;
	}

	/**
	 * Expired unless a token with status 0 exists and its expiry in milliseconds is strictly later
	 * than now; an expiry equal to now counts as expired, and the 0 left by clearToken always
	 * does.
	 */
	public synchronized boolean tokenExpired() {
		boolean tokenExpired = true;
		if (mToken != null
				&& mToken.getStatus().getStatusType() == 0) {
			Date current = new Date();
			if (mDebugging) {
				Log.d(TAG, String.format("curTime: %s   expiry: %s", DateFormat
						.format("MM/dd/yy h:mmaa", new Date().getTime()),
						DateFormat.format("MM/dd/yy h:mmaa",
								mToken.getTokenExpiry())));
			}
			if (mToken.getTokenExpiry() > current.getTime())
				tokenExpired = false;
		}
		return tokenExpired;
	}

	/**
	 * 
	 * @return false if permission is less than application level or the
	 *         token has expired.
	 */
	public synchronized boolean hasAppPermission() {
		// Side effect: when the token has expired the level is lowered to global, so later calls
		// return false without checking the time again.
		boolean ret = false;
		if (mCurrentSecurity >= APPLICATION_PERMISSION) {
			ret = !tokenExpired();
			if (ret == false)
				mCurrentSecurity = GLOBAL_PERMISSION;
		}
		return ret;
	}

	public synchronized boolean isLoggedIn() {
		boolean ret = false;
		// Only the user level counts as logged in; an application-level token returns false
		// without the expiry check.
		if (mCurrentSecurity == USER_PERMISSION) {
			ret = !tokenExpired();
			if (ret == false)
				mCurrentSecurity = GLOBAL_PERMISSION;
		}
		return ret;
	}

	/**
	 * Set in onCreate from the manifest debuggable flag; false until then.
	 */
	private static boolean mDebugging;

	public static boolean isDebugging() {
		return mDebugging;
	}

	public final static String BROADCAST_LOGOUT = "com.drarivio.private.LOGOUT";

	/**
	 * isLoggedIn is checked before clearToken because the push-unregister payload needs the
	 * current token string. The SSO preference is removed before initUser, so no social sign-in
	 * data is carried into the fresh user. The rebuilt fields skip the SSO removal step, since the
	 * flag is already cleared.
	 */
	public void logOut(boolean closeApp) {
		if (isLoggedIn()) {
			Intent i = DrarivioBusinessService.buildQueryIntent(
					"com.drarivio.private.intent.ACTION_UNREGISTER_PUSH", this, null);
			i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", getSecurityToken());
			startService(i);
		}
		clearToken();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.remove(getString(R.string.key_sso_used)).commit();
		UserManager.getInstance().clearUser();
		Util.clearAccount(this);
		setRegistrationFields();
		addGroupsIfNeeded();
		initUser();
		// BROADCAST_LOGOUT is sent only when closeApp is true.
		if (closeApp)
			sendBroadcast(new Intent(BROADCAST_LOGOUT));
		Session s = Session.getActiveSession();
		
		// getActiveSession can return null when no Facebook session exists, hence the check.
		if(s!=null&&s.isOpened()){
			s.closeAndClearTokenInformation();
		}
	}

	/**
	 * The token object is kept but zeroed, so tokenExpired turns true; mToken must already be set
	 * or this throws a NullPointerException.
	 */
	public void clearToken() {
		mToken.setTokenExpiry(0L);
		mToken.setSecurityToken("");
		mCurrentSecurity = GLOBAL_PERMISSION;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		
		initPreferences();
		
		// The groups field is added only if mGroups is already set at this point; the SSO removal
		// runs last so it also sees the appended field.
		setRegistrationFields();
		addGroupsIfNeeded();
		removeFieldsForSSOIfNeeded();
		UserManager.getInstance().setContext(this);
		mActiveActivities = 0;
		mLogginListeners = new HashSet<DrarivioBaseApplication.OnLoggedInListener>();
		updateToken(ApplicationSettingsActivity.getToken_2(this));
		initUser();
		// The receiver posts results on a Handler made on the thread running onCreate and passes
		// them to onReceiveResult.
		mRec = new DetachableResultReceiver(new Handler());
		mRec.setReceiver(this);
		mGettingAppProfile = true;

		try {
			// Debug mode follows the debuggable flag in the package's ApplicationInfo; if the
			// package lookup fails, debugging stays off.
			final int mask = ApplicationInfo.FLAG_DEBUGGABLE;
			int flags = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS | PackageManager.GET_META_DATA).applicationInfo.flags;
			if ((flags & mask) != 0) {
				mDebugging = true;
			} else
				mDebugging = false;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
			mDebugging = false;
		}
		BigBrother.setDebugging(mDebugging);
		BigBrother.updateLocation(this);
		
		
		// Stores a start event as the metrics payload on every process start.
		DrarivioMetric metric = new DrarivioMetric("Run", null, "Start", null,
				null);
		ApplicationSettingsActivity.setMetricsPayload(this,
				metric.toPayloadString());

	}

	public void initUser() {
		User u = UserManager.getInstance().initUser();
		// UserManager keeps no social sign-in, so it stays with the user while the SSO flag is set.
		if (mUser != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_sso_used), false)) {
			u.setSocial(mUser.getSocial());
			u.setSocialToken(mUser.getSocialToken());
		}
		mUser = u;
	}

	/**
	 * Keeps a "dlt" timestamp one week ahead: it is written when it is missing (0) or already
	 * past, and otherwise left alone. 1000*60*60*24*7 = 604,800,000 ms fits in an int, so the
	 * multiplication does not overflow before it is added to the long.
	 */
	public void initPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		long dlt = prefs.getLong("dlt", 0);
		long potential = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7);
		if (dlt == 0 || System.currentTimeMillis() > dlt) {
			prefs.edit().putLong("dlt", potential).commit();
		}
	}

	/**
	 * Default receiver, used whenever a caller passes null to the request methods.
	 */
	private DetachableResultReceiver mRec;

	public void refreshAppProfile(ResultReceiver r) {
		if (r == null)
			r = mRec;
		try {
			Intent i;
			// Without app permission an app-token request is started first; the profile request
			// follows immediately, without waiting for that result.
			if (!hasAppPermission()) {
				i = DrarivioBusinessService.buildQueryIntent(
						"com.drarivio.private.intent.ACTION_GET_APP_TOKEN", this, r);
				startService(i);
			}
			i = DrarivioBusinessService.buildQueryIntent(
					"com.drarivio.private.intent.ACTION_GET_APP_PROFILE", this, r);
			startService(i);
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, e.toString());
		}
		if (mDebugging)
			Log.i(TAG, "refreshAppProfile called");
	}

	private int mActiveActivities;
	private boolean mRunningLoginRoutine=false;

	/**
	 * isLoggedIn has already lowered an expired user level to global, so the switch only sees
	 * global or application. Global requests an app token and then logs in; application logs in
	 * directly. Only a value outside the three constants reaches the default branch and returns
	 * without starting login.
	 */
	public synchronized void startLogInRoutine(ResultReceiver r) {
		UserManager.getInstance().setNeedsBackEndSync(true);
		if (r == null)
			r = mRec;
		if (!isLoggedIn()) {
			try {
				Intent i;
				switch (mCurrentSecurity) {
				case GLOBAL_PERMISSION:
					i = DrarivioBusinessService.buildQueryIntent(
							"com.drarivio.private.intent.ACTION_GET_APP_TOKEN", this, r);
					startService(i);
					break;
				case APPLICATION_PERMISSION:

					break;
				default:
					return;
				}
				mRunningLoginRoutine=true;
				i = DrarivioBusinessService.buildQueryIntent(
						"com.drarivio.private.intent.ACTION_LOGIN", this, r);
				startService(i);

			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}else{
			// When the user is already logged in, the routine flag is cleared instead of starting
			// a request.
			mRunningLoginRoutine=false;
		}
	}

	public void registerUser(ResultReceiver receiver) {
		// This empty intent is always replaced before use.
		Intent i = new Intent();
		if (receiver == null)
			receiver = mRec;
		try {
			if (!hasAppPermission()) {
				i = DrarivioBusinessService.buildQueryIntent(
						"com.drarivio.private.intent.ACTION_GET_APP_TOKEN", this, receiver);
				startService(i);
			}
			i = DrarivioBusinessService.buildQueryIntent(
					"com.drarivio.private.intent.REGISTER", this, receiver);
			startService(i);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * data must be non-null. Results with no action are ignored, and errors are only logged. For
	 * login, the stored mToken is inspected instead of the bundle, so the outcome reflects
	 * whatever updateToken last stored.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle data) {
		String action = data
				.getString("com.drarivio.private.bundle.KEY_ACTION");
		if (action != null) {
			switch (resultCode) {
			case DrarivioBusinessService.STATUS_ERROR:
				Log.e(TAG,
						String.format("Error detected in onReceiveResult: %s",
								action));
				break;
			case DrarivioBusinessService.STATUS_DONE:
				if (action.equals("com.drarivio.private.intent.ACTION_GET_APP_PROFILE")
						|| action.equals("com.drarivio.private.intent.ACTION_GET_APP_TOKEN")) {
					// nothing to do for these actions
				} else if (action.equals("com.drarivio.private.intent.REGISTER")) {
					Status s = data
							.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
					// The bundle must carry a Status under the response key, or this line throws.
					if (s.getStatusType() == 0) {
						UserManager.getInstance().setUserHasRegistered(true);
					} else {

						Toast.makeText(this, s.getMessage(), Toast.LENGTH_SHORT)
								.show();
						UserManager.getInstance().setUserHasRegistered(false);
					}
				}else if(action.equals("com.drarivio.private.intent.ACTION_LOGIN")){

					if(mAppProfile!=null&&mToken!=null&&mToken.getStatus()!=null){
						if(mToken.getStatus().getStatusType()==Status.INVALID_USER){
							// Registration is started here only when registration is bypassed or
							// the user is not required to provide an ID.
							if(!ApplicationSettingsActivity.getBypassReg(this)&&ApplicationSettingsActivity.shouldUserProvideID(this)){
								//registration fragment or activity must handle it
							}else{
								registerUser(null);
							}
						}else if(mToken.getStatus().getStatusType()==0&&mToken.getSecurityLevel()==USER_PERMISSION){
							// Listeners get the raw token string, then the userLoggedIn hook runs.
							for(OnLoggedInListener l:mLogginListeners){
								l.userLoggedIn(mToken.getSecurityToken());
							}
							userLoggedIn();
						}

					}

				}
				break;
			}
		}

	}

	public boolean isRunningLoginRoutine() {
		return mRunningLoginRoutine;
	}

	public synchronized void setRunningLoginRoutine(boolean mRunningLoginRoutine) {
		this.mRunningLoginRoutine = mRunningLoginRoutine;
	}

	private boolean mGettingAppProfile;
	
	public boolean isGettingAppProfile(){
		return mGettingAppProfile;
	}

	public synchronized void setGettingAppProfile(boolean mGettingAppProfile) {
		this.mGettingAppProfile = mGettingAppProfile;
	}

	/**
	 * Copies known keys from the profile settings map into ApplicationSettingsActivity. Most are
	 * written only when present, but showTutorial, the under-13 URL, the social keys and flags,
	 * and parentCategoryNames are always written, so a missing key becomes null or false. The
	 * received flag is set last, so an exception part-way leaves it unset.
	 */
	protected void setApplicationSettings() {
		if (mAppProfile != null) {
			if (mAppProfile.getApplicationSettings().containsKey(
					"adCycleTimeInSeconds")) {

				// Seconds become milliseconds, so "30" is stored as 30000; a non-numeric value
				// throws NumberFormatException and stops the remaining settings.
				ApplicationSettingsActivity
						.setAdCycleTimeInMillis(
								this,
								Integer.valueOf(mAppProfile
										.getApplicationSettings().get(
												"adCycleTimeInSeconds")) * 1000);
			}
			if (mAppProfile.getApplicationSettings().containsKey(
					"appStoreUrl")) {

				ApplicationSettingsActivity.setShareAppUrl(this, mAppProfile
						.getApplicationSettings().get("appStoreUrl"));

			}
			if (mAppProfile.getApplicationSettings().containsKey(
					"helpUrl")) {

				ApplicationSettingsActivity.setHelpUrl(this, mAppProfile
						.getApplicationSettings().get("helpUrl"));

			}
			if (mAppProfile.getApplicationSettings().containsKey(
					"tutorialUrl")) {

				ApplicationSettingsActivity.setTutorialUrl(this, mAppProfile
						.getApplicationSettings().get("tutorialUrl"));

			}

			// A missing key gives null, and "true".equalsIgnoreCase(null) is false, so the
			// tutorial is turned off.
			String show = mAppProfile.getApplicationSettings().get(
					"showTutorial");
			ApplicationSettingsActivity.setShowTutorial(this,
					"true".equalsIgnoreCase(show));

			if (mAppProfile.getApplicationSettings().containsKey(
					"bypassRegistration")) {

				ApplicationSettingsActivity.setBypassReg(this,
						"true".equalsIgnoreCase(mAppProfile
								.getApplicationSettings().get(
										"bypassRegistration")));
				// With bypass on and no registered user, the user is rebuilt and registered so a
				// user token is still obtained.
				if (ApplicationSettingsActivity.getBypassReg(this)
						&& UserManager.getInstance().isUserRegistered() == false) {
					// in case of bypassreg get user token to ensure continued
					// updates
					initUser();

					registerUser(null);
				}

			}
			if (mAppProfile.getApplicationSettings().containsKey(
					"masterAccountName")) {

				ApplicationSettingsActivity.setMasterAccountName(this,
						mAppProfile.getApplicationSettings().get(
								"masterAccountName"));
			}

			if (mAppProfile.getApplicationSettings().containsKey(
					"appStoreEmailSubject")) {
				try {
					String subject = mAppProfile.getApplicationSettings().get(
							"appStoreEmailSubject");

					// replaceAll treats its replacement specially, so a name containing '$' or '\'
					// can throw; the empty catch then skips saving the subject.
					subject = subject.replaceAll(
							"APP_NAME",
							this.getString(R.string.app_name));

					subject = subject
							.replaceAll(
									"FIRST_NAME",
									(UserManager.getInstance().getFirstName() == null) ? ""
											: UserManager.getInstance()
													.getFirstName());

					subject = subject
							.replaceAll(
									"LAST_NAME",
									(UserManager.getInstance().getLastName() == null) ? ""
											: UserManager.getInstance()
													.getLastName());

					ApplicationSettingsActivity.setAppStoreEmailSubject(this,
							subject);
				} catch (Exception ex) {
				}

			}

			if (mAppProfile
					.getApplicationSettings()
					.containsKey(
							"startupPageMeta")
					&& mAppProfile
							.getApplicationSettings()
							.get("startupPageMeta")
							.length() > 0) {
				/*
				 * <config><startupPageMeta value="http://url_to_image.png, 0,
				 * true" /> </config> where 0 is the time in seconds the sponsor
				 * image shows and true or false is whether the app can skip
				 * showing the sponsor image
				 */
				String startupMeta = mAppProfile
						.getApplicationSettings()
						.get("startupPageMeta");
				// For "img.png, 3, false" this gives image "img.png", a splash of 3000 ms, and no
				// skipping. Only the later parts are trimmed, so items[0] keeps any spaces around
				// it.
				String[] items = startupMeta.split(",");

				if (items != null) {
					try {
						ApplicationSettingsActivity.setSponsorImageUrl(this,
								items[0]);
						int seconds = Integer.valueOf(items[1].trim());
						ApplicationSettingsActivity.setSplashTime(this,
								seconds * 1000);
						ApplicationSettingsActivity.setCanSkipSponsor(this,
								Boolean.valueOf(items[2].trim()));
					} catch (Exception e) {
						// Fewer than three parts or a non-numeric time throws; the defaults then
						// overwrite the image URL that may already have been saved.
						setSponsorDefaults();
					}

				}
			} else {
				setSponsorDefaults();
			}
			//if admin overrides radius
			if (mAppProfile.getApplicationSettings().containsKey(
					"defaultLocationRadius")) {
				ApplicationSettingsActivity.setDefaultRadius(
						mAppProfile.getApplicationSettings().get(
								"defaultLocationRadius"), this);
			}
			if(mAppProfile.getApplicationSettings().containsKey(
					"passwordResetUrl")){
				ApplicationSettingsActivity.setForgotPwURL(this, mAppProfile.getApplicationSettings().get("passwordResetUrl"));
			}
			
			if(mAppProfile.getApplicationSettings().containsKey(
					"tosUrl")){
				ApplicationSettingsActivity.setTosUrl(mAppProfile.getApplicationSettings().get("tosUrl"),this);
			}
			
			if(mAppProfile.getApplicationSettings().containsKey(
					"scratchToRedeemEnabled")){
				// Boolean.valueOf gives true only for "true" in any case; every other value,
				// including null, gives false.
				ApplicationSettingsActivity.setDealsScratchable(this, Boolean.valueOf(mAppProfile.getApplicationSettings().get("scratchToRedeemEnabled")));
			}
			
			if(mAppProfile.getApplicationSettings().containsKey(
					"scratchToRedeemPercentage")){
				try{
					ApplicationSettingsActivity.setScratchPercentage(this, Integer.valueOf(mAppProfile.getApplicationSettings().get("scratchToRedeemPercentage")));
				}catch(NumberFormatException e){
					Log.e(TAG, "Bad number in scratch percentage.");
				}
			}
			
			if(mAppProfile.getApplicationSettings().containsKey(
					"termsOfServiceUrl")){
				ApplicationSettingsActivity.setTermsOfServiceUrl(this,mAppProfile.getApplicationSettings().get("termsOfServiceUrl"));
			}
			
			ApplicationSettingsActivity.setUnder13Url(mAppProfile.getApplicationSettings().get("under13SignupUrl"), this);
			
			ApplicationSettingsActivity.setFacebookAppId(this, mAppProfile.getApplicationSettings().get("socialFacebookAppId"));
			
			ApplicationSettingsActivity.setTwitterKey(this, mAppProfile.getApplicationSettings().get("socialTwitterConsumerKey"));
			ApplicationSettingsActivity.setTwitterSecret(this, mAppProfile.getApplicationSettings().get("socialTwitterSecret"));
			try{
				ApplicationSettingsActivity.setTwitterEnabled(this, Boolean.valueOf(mAppProfile.getApplicationSettings().get("twitterLoginEnabled")));
				ApplicationSettingsActivity.setFacebookEnabled(this, Boolean.valueOf(mAppProfile.getApplicationSettings().get("facebookLoginEnabled")));
			}catch(Exception e){
				Log.e(TAG, e.toString(),e);
			}
			
			if(mAppProfile.getApplicationSettings().containsKey("facebookAppId")){
				// Written under the key the Facebook SDK reads its application id from, and
				// removed when the key is absent, so an id from an older profile is not kept.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putString("com.facebook.sdk.ApplicationId", mAppProfile.getApplicationSettings().get("facebookAppId")).commit();
			}else{
				PreferenceManager.getDefaultSharedPreferences(this).edit().remove("com.facebook.sdk.ApplicationId").commit();			
			}
			ApplicationSettingsActivity.setParentCategoryNames(this, mAppProfile.getApplicationSettings().get("parentCategoryNames"));
			ApplicationSettingsActivity.setHasReceivedAppSettings(this, true);
		}
	}

	/**
	 * No sponsor image, skippable, and a 500 ms splash.
	 */
	private void setSponsorDefaults() {
		ApplicationSettingsActivity.setSponsorImageUrl(this, null);
		ApplicationSettingsActivity.setCanSkipSponsor(this, true);
		ApplicationSettingsActivity.setSplashTime(this, 500);
	}

	/**
	 * Replaces the array as given; neither the groups field nor the SSO removal is applied.
	 */
	public void setRegFields(RegistrationField[] mRegFields) {
		this.mRegFields = mRegFields;
	}

	public RegistrationField[] getRegFields() {
		return mRegFields;
	}

	/**
	 * Call this every time an activity in your app is called.
	 */
	public void addActivity() {
		// The count is not synchronized and has no lower bound, so unbalanced calls can make it
		// negative.
		mActiveActivities++;
		activityChange();
	}

	/**
	 * Call this every time an activity in your app is destroyed.
	 */
	public void removeActivity() {
		mActiveActivities--;
		activityChange();
	}

	/**
	 * 
	 * @return number of opened activities.
	 */
	public int getNumberActivities() {
		return mActiveActivities;
	}

	/**
	 * Override this if you need to act on change of activities hit
	 */
	public void activityChange() {

	}

	/**
	 * If no activity handles the home intent, a help email is started with the exception text
	 * instead.
	 */
	public void startHomeActivity(Context c, boolean finishCurrent) {
		try {
			Intent i = IntentSupport.newAppHomeIntent(c, finishCurrent);
			c.startActivity(i);
		} catch (ActivityNotFoundException e) {
			IntentSupport.launchDrarivioHelpMail(c, e.toString(),
					getString(R.string.app_name),
					getString(R.string.support_email));
		}
	}

	public void setCustomFields(User user) {

	}

	public void addCustomFieldsToUser(User u){
		
	}
	public static interface OnLoggedInListener {
		/**
		 * Called with the security token string after a login succeeds at user level.
		 */
		void userLoggedIn(String token);
	}
	
	/**
	 * A HashSet is used, so adding the same listener twice registers it once.
	 */
	public void addLoginListener(OnLoggedInListener l) {
		mLogginListeners.add(l);
	}
	
	public void removeLoginListener(OnLoggedInListener l) {
		mLogginListeners.remove(l);
	}
	
	public void userLoggedIn() {
	}

	public void performAddionalBootstrap() {		
	}
	


	public boolean versionIsCompatable(String currentVersion, String requiredVersion) {
		boolean isCompatable = true;			
		
		if (!requiredVersion.equals("0")) {			
			String[] rv = requiredVersion.split("\\.", 3);
			String[] cv = currentVersion.split("\\.", 3);
		
			for (int i = 0; i < rv.length; ++i) {
				if (i >= cv.length) {
					isCompatable = false;
					break;
				} else {
					try {												
						int req = Integer.parseInt(rv[i]);
						int dev = Integer.parseInt(cv[i]);
							
						if (dev != req) {
							if (req < dev) {
								isCompatable = true;							
								break;
							} else if (req > dev) {
								isCompatable = false;
								break;
							}							
						} 
					} catch (NumberFormatException e) {
						e.printStackTrace();
						break;
					}					
				}
			}
		}		
		
		return isCompatable;		
	}
	

	/**
	 * Adds the fragments that must be run upon registration to the controls.
	 * 
	 * DEFAULTS: registrationfragment and Alerts fragment
	 * 
	 */
	public void addRegistrationFragmentsToControls(FragmentControls frag) {
		// The registration fragment is added before the alerts fragment, so that order is kept in
		// the list.
		frag.getFragmentList().add(RegistrationFragment.class);
		frag.getFragmentList().add(AlertsFragment.class);
	}
	

}
