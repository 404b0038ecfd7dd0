/*
 * Extends the shared base application for the rewards app. When the app starts, it turns on the
 * push-messaging preferences before the base class starts up. `setApplicationSettings` copies
 * settings that arrive in the app profile into the default `SharedPreferences` through private or
 * public setters. The matching getters read them back and return a fixed default when a key was
 * never stored. Registration uses three pieces: `setGroups` rebuilds a fixed list of ten
 * registration fields, a card-entry fragment is appended when offerwise redemption is enabled, and
 * the card number typed there waits in memory until a successful REGISTER result arrives in
 * `onReceiveResult`, which sends it to the business service.
 */
package com.drarivio.rewardslibrary;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.services.GeoFence;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.c2dmsupport.Util;
import com.drarivio.entity.Affinities;
import com.drarivio.entity.Groups;
import com.drarivio.entity.RegistrationField;
import com.drarivio.entity.Status;
import com.drarivio.registration.FragmentControls;

import java.io.Serializable;

public class ApplicationRewards extends DrarivioBaseApplication {

	/**
	 * Held in memory only and never written to preferences; it stays null until `setAffinities` is
	 * called, so callers of `getAffinities` must handle null.
	 */
	Affinities mAffinities;

	/**
	 * The card number typed at registration, kept in memory only until registerCreditCard() sends it.
	 */
	private String mRegCardNumber;
	
	/**
	 * The push-messaging preferences are initialised and enabled before `super.onCreate()`, so
	 * they are already in place when the base class runs its own startup.
	 */
	@Override
	public void onCreate() {
		Util.initC2DMPrefs(this);
		Util.setEnabled(true);
		super.onCreate();
	}
	
	
	@Override
	public void initPreferences() 
	{
		// The base defaults are applied first and these two writes come after them, so the rewards
		// app always ends up with a user-supplied ID and mandatory registration, whatever the base
		// set.
		super.initPreferences();
		ApplicationSettingsActivity.setUserProvidesID(this, true);
		ApplicationSettingsActivity.setRegIsRequired(this, true);
	}
	
	/*
	 * Applies the base application settings, then stores the additional rewards settings.
	 */
	@Override
	protected void setApplicationSettings() {
		// Base settings are applied first; the rewards keys below are written only when the
		// profile contains them. A key missing from the profile leaves any earlier stored value
		// untouched, and the getter's default is used only if nothing was ever stored.
		super.setApplicationSettings();
		
		if (getAppProfile().getApplicationSettings().containsKey("androidVideoUrl"))
		{
			setVideoUrl(getAppProfile().getApplicationSettings().get("androidVideoUrl"));
		}
		
		if (getAppProfile().getApplicationSettings().containsKey("videoUrlTitle"))
		{
			setVideoUrlTitle(getAppProfile().getApplicationSettings().get("videoUrlTitle"));
		}
		
		if (getAppProfile().getApplicationSettings().containsKey("leaderboardCount"))
		{
			setLeaderboardCount(getAppProfile().getApplicationSettings().get("leaderboardCount"));
		}
		
		if (getAppProfile().getApplicationSettings().containsKey("eventsPageEnabled"))
		{
			// These three page flags use `equals("true")`, which is case-sensitive, so "True"
			// stores false; the keys below use `Boolean.valueOf`, which ignores case, so "True"
			// stores true there.
			setShowEvents((getAppProfile().getApplicationSettings().get("eventsPageEnabled").equals("true")));
		}
		
		if (getAppProfile().getApplicationSettings().containsKey("checkInPageEnabled"))
		{
			setShowCheckIn((getAppProfile().getApplicationSettings().get("checkInPageEnabled").equals("true")));
		}		
		
		if (getAppProfile().getApplicationSettings().containsKey("locationsPageEnabled"))
		{
			setShowLocations((getAppProfile().getApplicationSettings().get("locationsPageEnabled").equals("true")));
		}		
		if (getAppProfile().getApplicationSettings().containsKey("tutorialPageEnabled"))
		{
			// `Boolean.valueOf(String)` gives true only for "true" in any letter case; any other
			// text, including null, gives false and never throws.
			setShowTutorial(Boolean.valueOf(getAppProfile().getApplicationSettings().get("tutorialPageEnabled")));
		}		
		if (getAppProfile().getApplicationSettings().containsKey("scanAffinityEnabled"))
		{
			setShouldBeScan(Boolean.valueOf(getAppProfile().getApplicationSettings().get("scanAffinityEnabled")));
		}
		if (getAppProfile().getApplicationSettings().containsKey("hideScanButton"))
		{
			setHideScanButton(Boolean.valueOf(getAppProfile().getApplicationSettings().get("hideScanButton")));
		}		
		if (getAppProfile().getApplicationSettings().containsKey("earnPointsPageEnabled"))
		{
			setPointsPageEnabled(Boolean.valueOf(getAppProfile().getApplicationSettings().get("earnPointsPageEnabled")));
		}
		if (getAppProfile().getApplicationSettings().containsKey("offerwiseRedemptionEnabled"))
		{
			setOfferwiseEnabled(Boolean.valueOf(getAppProfile().getApplicationSettings().get("offerwiseRedemptionEnabled")));
		}		
		if (getAppProfile().getApplicationSettings().containsKey("videosPageEnabled"))
		{
			setVideosPageEnabled(Boolean.valueOf(getAppProfile().getApplicationSettings().get("videosPageEnabled")));
		}				
				
		if (getAppProfile().getApplicationSettings().containsKey("otherUrl1"))
		{
			// The display name is read only when its URL key is present. A name without a URL is
			// never copied, so a stale name can only be replaced together with its URL.
			setOtherUrl1(getAppProfile().getApplicationSettings().get("otherUrl1"));
			setOtherUrl1Name(getAppProfile().getApplicationSettings().get("otherUrl1Name"));
		}
		if (getAppProfile().getApplicationSettings().containsKey("otherUrl2"))
		{
			setOtherUrl2(getAppProfile().getApplicationSettings().get("otherUrl2"));
			setOtherUrl2Name(getAppProfile().getApplicationSettings().get("otherUrl2Name") );
		}
		if (getAppProfile().getApplicationSettings().containsKey("userTransactionBatchCount"))
		{
			// Kept as the raw string; the readers of `getUserTransactionBatchCount` are the ones
			// that parse it.
			setUserTransactionBatchCount(getAppProfile().getApplicationSettings().get("userTransactionBatchCount"));
		}		
		if (getAppProfile().getApplicationSettings().containsKey("merchantLevelPoints"))
		{
			setMerchantLevelPoints(Boolean.valueOf(getAppProfile().getApplicationSettings().get("merchantLevelPoints")));
		}
		if (getAppProfile().getApplicationSettings().containsKey("myRewardsOnly"))
		{
			setMyRewardsOnly(Boolean.valueOf(getAppProfile().getApplicationSettings().get("myRewardsOnly")));
		}
		if (getAppProfile().getApplicationSettings().containsKey("addCardOnRegistrationMandatory"))
		{
			setAddCardOnRegistrationMandatory(Boolean.valueOf(getAppProfile().getApplicationSettings().get("addCardOnRegistrationMandatory")));
		}
		if (getAppProfile().getApplicationSettings().containsKey("addCardOnRegistrationText"))
		{
			setAddCardOnRegistrationText(getAppProfile().getApplicationSettings().get("addCardOnRegistrationText"));
		}
		if (getAppProfile().getApplicationSettings().containsKey("leaderboardPageEnabled"))
		{
			setLeaderboardPageEnabled(Boolean.valueOf(getAppProfile().getApplicationSettings().get("leaderboardPageEnabled")));
		}				
		if (getAppProfile().getApplicationSettings().containsKey("pointsPageTitle"))
		{
			setPointsPageTitle(getAppProfile().getApplicationSettings().get("pointsPageTitle"));
		}		
		if (getAppProfile().getApplicationSettings().containsKey("tutorialUrl"))
		{
			setTutorialUrl(getAppProfile().getApplicationSettings().get("tutorialUrl"));
		}
		if (getAppProfile().getApplicationSettings().containsKey("useLegacyLocationList"))
		{
			setUseLegacyLocationList(Boolean.valueOf(getAppProfile().getApplicationSettings().get("useLegacyLocationList")));
		}
		if (getAppProfile().getApplicationSettings().containsKey("displayLocationVideoIndicator"))
		{
			setDisplayLocationVideoIndicator(Boolean.valueOf(getAppProfile().getApplicationSettings().get("displayLocationVideoIndicator")));
		}
		if (getAppProfile().getApplicationSettings().containsKey("maximumCheckInRadius"))
		{
			setMaximumCheckInRadius(getAppProfile().getApplicationSettings().get("maximumCheckInRadius"));
		}
		if (getAppProfile().getApplicationSettings().containsKey("locationCategoriesPageEnabled"))
		{
			setLocationCategoriesPageEnabled(Boolean.valueOf(getAppProfile().getApplicationSettings().get("locationCategoriesPageEnabled")));
		}
		if (getAppProfile().getApplicationSettings().containsKey("shareLocationEnabled"))
		{
			setShareLocationEnabled(Boolean.valueOf(getAppProfile().getApplicationSettings().get("shareLocationEnabled")));
		}
		if (getAppProfile().getApplicationSettings().containsKey("shareLocationEmailSubject"))
		{
			setShareLocationEmailSubject(getAppProfile().getApplicationSettings().get("shareLocationEmailSubject"));
		}
		if (getAppProfile().getApplicationSettings().containsKey("shareLocationEmailBody"))
		{
			setShareLocationEmailBody(getAppProfile().getApplicationSettings().get("shareLocationEmailBody"));
		}
		if (getAppProfile().getApplicationSettings().containsKey("appStoreTextBody"))
		{
			setAppStoreTextBody(getAppProfile().getApplicationSettings().get("appStoreTextBody"));
		}
		if (getAppProfile().getApplicationSettings().containsKey("defaultRedemptionTimeout"))
		{
			try
			{
				// A value that is not an integer, such as "abc", throws `NumberFormatException`,
				// which is swallowed. The earlier stored timeout, or the default of 60, then stays
				// in effect.
				int value = Integer.valueOf(getAppProfile().getApplicationSettings().get("defaultRedemptionTimeout"));
				this.setDefaultRedemptionTimeout(value);
			} catch (Exception e)
			{}
		}
		if (getAppProfile().getApplicationSettings().containsKey("minimumGeoNotificationTimeThresholdInSeconds"))
		{
			try
			{
				// Unlike the keys above, the geofence values go straight into the `GeoFence`
				// instance and are not written to preferences here. They therefore take effect
				// only when this method runs with those keys present.
				long value = Long.valueOf(getAppProfile().getApplicationSettings().get("minimumGeoNotificationTimeThresholdInSeconds"));
				GeoFence.getInstance(getApplicationContext()).setTimeout(value);
			} catch (Exception e)
			{}
		}
		if (getAppProfile().getApplicationSettings().containsKey("minimumGeoNotificationAccuracy"))
		{
			try
			{
				// A bad float is ignored the same way, leaving the geofence's current minimum
				// accuracy unchanged.
				float value = Float.valueOf(getAppProfile().getApplicationSettings().get("minimumGeoNotificationAccuracy"));
				GeoFence.getInstance(getApplicationContext()).setMinimumAccuracy(value);
			} catch (Exception e)
			{}
		}
		if (getAppProfile().getApplicationSettings().containsKey("additionalRadiusBufferForGeoFenceExit"))
		{
			try
			{
				long value = Long.valueOf(getAppProfile().getApplicationSettings().get("additionalRadiusBufferForGeoFenceExit"));
				GeoFence.getInstance(getApplicationContext()).setRadiusAddition(value);
			} catch (Exception e)
			{}
		}
		if (getAppProfile().getApplicationSettings().containsKey("debugRegions"))
		{
			try
			{
				// `Boolean.valueOf` does not throw on bad text; anything other than "true" turns
				// debug messages off.
				boolean value = Boolean.valueOf(getAppProfile().getApplicationSettings().get("debugRegions"));
				GeoFence.getInstance(getApplicationContext()).setDebugMessages(value);
			} catch (Exception e)
			{}
		}
			
	}
	
	public String getVideoUrl()
	{
		// Each getter below reads the default `SharedPreferences`, so it sees whatever the
		// matching setter last committed, across restarts.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("videoUrl", null);
	}
	
	public void setVideoUrl(String url)
	{
		// `commit()` writes to storage synchronously on the calling thread, so the value is
		// readable as soon as this returns.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("videoUrl", url).commit();
	}

	public String getLeaderboardCount()
	{
		// Returned as a string, with "10" when the profile never supplied a count.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("leaderboardCount", "10");
	}
	
	public void setLeaderboardCount(String count)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("leaderboardCount", count).commit();
	}
	
	
	public void setShowEvents(boolean show)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("eventsPageEnabled", show).commit();
	}
	
	public boolean shouldShowEvents()
	{
		// Defaults to true, so the events page shows unless the profile explicitly disables it;
		// check-in and locations follow the same rule.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("eventsPageEnabled", true);
	}
	
    public void setShowCheckIn(boolean show)
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("checkInPageEnabled", show)
                .commit();
    }
    
    public boolean shouldShowCheckIn()
    {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkInPageEnabled", true);
    }
    
    public void setShowLocations(boolean show)
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("locationsPageEnabled", show)
                .commit();
    }
    
    public boolean shouldShowLocations()
    {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("locationsPageEnabled", true);
    }


    public void setShowTutorial(boolean show)
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("tutorialPageEnabled", show)
                .commit();
    }

    public boolean shouldShowTutorial()
	{
		// Unlike the other page flags, the tutorial defaults to hidden until the profile enables
		// it.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tutorialPageEnabled", false);
	}

    public void setVideoUrlTitle(String title)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("videoUrlTitle", title).commit();
	}
	
	public String getVideoUrlTitle()
	{
		// When no title was stored, the fallback comes from a string resource, so it follows the
		// device's locale.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("videoUrlTitle", getString(R.string.video_url_name));
	}

	
	public boolean shouldBeScan()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("scanAffinityEnabled", false);
	}

	public void setShouldBeScan(boolean shouldBeScan)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("scanAffinityEnabled", shouldBeScan).commit();
	}

	public boolean hideScanButton()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hideScanButton", false);
	}

	public void setHideScanButton(boolean hideScanButton)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("hideScanButton", hideScanButton).commit();
	}
	
	public boolean isPointsPageEnabled() {
		// Defaults to true; the private setter is only called from `setApplicationSettings` with a
		// non-null Boolean, so unboxing in `putBoolean` cannot fail there.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("earnPointsPageEnabled", true);
	}
	
	private void setPointsPageEnabled(Boolean earnPointsPageEnabled) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
		.putBoolean("earnPointsPageEnabled", earnPointsPageEnabled).commit();
	}
	
	public boolean isOfferwiseEnabled() {
		// Defaults to false; this flag also decides in `addRegistrationFragmentsToControls`
		// whether the card-entry step is added to registration.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("offerwiseRedemptionEnabled", false);
	}
	
	private void setOfferwiseEnabled(Boolean offerwiseEnabled) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
		.putBoolean("offerwiseRedemptionEnabled", offerwiseEnabled).commit();
	}



	
	public boolean isVideosPageEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("videosPageEnabled", true);
	}

	private void setVideosPageEnabled(Boolean videosPageEnabled) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
		.putBoolean("videosPageEnabled", videosPageEnabled).commit();
	}

	public String getUserTransactionBatchCount()
	{
		// Returned as a string, with "25" when the profile never supplied a batch count.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("userTransactionBatchCount", "25");
	}
	
	private void setUserTransactionBatchCount(String userTransactionBatchCount) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("userTransactionBatchCount", userTransactionBatchCount).commit();

	}

	public String getOtherUrl1()
	{
		// A null return means no extra link is configured; the name getters return null in the
		// same case.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("otherUrl1", null);
	}
	
	public void setOtherUrl1(String otherUrl)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("otherUrl1", otherUrl).commit();
	}

	public String getOtherUrl1Name()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString("otherUrl1Name", null);
	}
	
	public void setOtherUrl1Name(String otherUrl)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("otherUrl1Name", otherUrl).commit();
	}
	
	public String getOtherUrl2()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString("otherUrl2", null);
	}
	
	public void setOtherUrl2(String otherUrl)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("otherUrl2", otherUrl).commit();
	}
	
	public String getOtherUrl2Name()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString("otherUrl2Name", null);
	}
	
	public void setOtherUrl2Name(String otherUrl)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("otherUrl2Name", otherUrl).commit();
	}
	
	
	
	
	private void setMerchantLevelPoints(Boolean b)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("merchantLevelPoints", b).commit();
	}

	public boolean isMerchantLevelPointsEnabled()
	{
		// The flags from here on default to false, so each feature stays off until the profile
		// turns it on.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("merchantLevelPoints", false);
	}
	
	private void setMyRewardsOnly(Boolean b)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("myRewardsOnly", b).commit();
	}
	
	public boolean isMyRewardsOnly()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("myRewardsOnly", false);
	}
	
	private void setUseLegacyLocationList(Boolean b)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("useLegacyLocationList", b).commit();
	}

	public boolean useLegacyLocationList()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useLegacyLocationList", false);
	}
	
	private void setDisplayLocationVideoIndicator(Boolean b)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("displayLocationVideoIndicator", b).commit();
	}
	
	public boolean displayLocationVideoIndicator()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("displayLocationVideoIndicator", false);
	}
	
	private void setAddCardOnRegistrationMandatory(Boolean b)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("addCardOnRegistrationMandatory", b).commit();
	}

	public boolean isAddCardOnRegistrationMandatory()
	{
		// Whether the card step is mandatory is only stored here; enforcing it is left to the
		// screens that read it.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("addCardOnRegistrationMandatory", false);
	}

	private void setAddCardOnRegistrationText(String string)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("addCardOnRegistrationText", string).commit();
	}
	
	public String getAddCardOnRegistrationText()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString("addCardOnRegistrationText", null);
	}
	
	private void setDefaultRedemptionTimeout(int i)
	{
		// Stored as an int key, unlike most numeric settings in this class, which are stored as
		// strings.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("defaultRedemptionTimeout", i).commit();
	}
	
	public int getDefaultRedemptionTimeout()
	{
		// Falls back to 60 when the profile never supplied a timeout or its value failed to parse.
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("defaultRedemptionTimeout", 60);
	}
	
	private void setLeaderboardPageEnabled(Boolean b)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("leaderboardPageEnabled", b).commit();
	}
	
	public boolean isLeaderboardPageEnabled()
	{
		// Defaults to true; `setRegistrationFields` reads this to decide whether the nickname
		// field gets its leaderboard summary.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("leaderboardPageEnabled", true);
	}
	
	private void setPointsPageTitle(String string)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pointsPageTitle", string).commit();
	}
	public String getPointsPageTitle()
	{
		// The fallback title is a fixed English string, not a resource, so it is not localised.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("pointsPageTitle", "Available Points");
	}
	private void setTutorialUrl(String string)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("tutorialUrl", string).commit();	
	}
	
	public String getTutorialUrl()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString("tutorialUrl", null);
	}
	
	
	private void setMaximumCheckInRadius(String string)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("maximumCheckInRadius", string).commit();
	}
	
	public String getMaximumCheckInRadius()
	{
		// The radius is returned as a string, with "1" when none was stored; callers must parse
		// it.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("maximumCheckInRadius", "1");
	}

	private void setLocationCategoriesPageEnabled(Boolean b)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("locationCategoriesPageEnabled", b).commit();
	}
	
	public boolean locationCategoriesPageEnabled()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("locationCategoriesPageEnabled", false);
	}
	
	
	private void setShareLocationEnabled(Boolean b)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("shareLocationEnabled", b).commit();	
	}
	
	public boolean shareLocationEnabled()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("shareLocationEnabled", false);
	}

	private void setShareLocationEmailSubject(String string)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("shareLocationEmailSubject", string).commit();	
	}
	
	public String getShareLocationEmailSubject()
	{
		// These share-text getters return an empty string rather than null when nothing was
		// stored, so callers can use the result directly in messages.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("shareLocationEmailSubject", "");
	}
	
	private void setShareLocationEmailBody(String string)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("shareLocationEmailBody", string).commit();	
	}
	
	public String getShareLocationEmailBody()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString("shareLocationEmailBody", "");
	}

	private void setAppStoreTextBody(String string)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appStoreTextBody", string).commit();	
	}
	
	public String getAppStoreTextBody()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString("appStoreTextBody", "");
	}

	@Override
	public synchronized void setGroups(Groups g)
	{
		super.setGroups(g);
		setRegistrationFields();
	}

	
	
	public void setAffinities(Affinities aff)
	{
		this.mAffinities = aff;
	}
	
	public Affinities getAffinities()
	{
		return this.mAffinities;
	}

	
	@Override
	public void setRegistrationFields()
	{
		mRegFields = new RegistrationField[10];

		RegistrationField uid = new RegistrationField(R.id.reg_id);
		uid.setFieldName(this.getString(R.string.username_label));
		uid.setInvalidMessage(this.getString(R.string.invaid_id));
		// Requires 1 to 20 characters of any kind: "abc" passes, while an empty entry or 21
		// characters fails.
		uid.setRegEx("^(.{1,20})$");
		uid.setRequired(true);
		uid.setKey(this.getString(R.string.unique_id_key));
		uid.setInputType(InputType.TYPE_CLASS_TEXT);
		uid.setType(RegistrationField.TYPE_TEXTBOX);
		mRegFields[0] = uid;
		
		RegistrationField pw = new RegistrationField(R.id.reg_password);
		pw.setFieldName(this.getString(R.string.label_password));
		pw.setInvalidMessage(this.getString(R.string.invalid_password));
		// Same length rule as the ID: 1 to 20 characters.
		pw.setRegEx("^.{1,20}$");
		pw.setRequired(true);
		pw.setKey(this.getString(R.string.pw_key));
		pw.setType(RegistrationField.TYPE_PASSWORD);
		mRegFields[1] = pw;

		RegistrationField email = new RegistrationField(R.id.reg_email);
		email.setFieldName(this.getString(R.string.label_email));
		email.setInvalidMessage(this.getString(R.string.invalid_email));
		email.setRegEx("^([\\w\\-]+(\\.[\\w\\-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4})$");
		email.setRequired(true);
		email.setKey(this.getString(R.string.email_key));
		email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		email.setType(RegistrationField.TYPE_TEXTBOX);
		mRegFields[2] = email;

		RegistrationField fname = new RegistrationField(R.id.reg_first_name);
		fname.setFieldName(this.getString(R.string.label_first_name));
		// The whole group is optional, so an empty name passes; otherwise at most 20 characters
		// are allowed.
		fname.setRegEx("^(.{1,20})?$");
		fname.setKey(this.getString(R.string.first_name_key));
		fname.setInvalidMessage(this.getString(R.string.invalid_first_name));
		fname.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS
				| InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		fname.setRequired(false);
		fname.setType(RegistrationField.TYPE_TEXTBOX);
		mRegFields[3] = fname;

		RegistrationField lastname = new RegistrationField(R.id.reg_last_name);
		lastname.setFieldName(this.getString(R.string.label_last_name));
		lastname.setInvalidMessage(this.getString(R.string.invalid_last_name));
		lastname.setRegEx("^(.{1,20})?$");
		lastname.setRequired(false);
		lastname.setKey(this.getString(R.string.last_name_key));
		lastname.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS
				| InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		lastname.setType(RegistrationField.TYPE_TEXTBOX);
		mRegFields[4] = lastname;

		RegistrationField nickname = new RegistrationField(R.id.reg_nickname);
		
		nickname.setFieldName(this.getString(R.string.label_nickname));
		nickname.setInvalidMessage(this.getString(R.string.invalid_nickname));
		nickname.setRegEx("^(.{1,20})?$");
		nickname.setRequired(false);
		nickname.setKey(this.getString(R.string.nickname_key));
		nickname.setInputType(InputType.TYPE_CLASS_TEXT);
		nickname.setType(RegistrationField.TYPE_TEXTBOX);
		// The summary depends on the leaderboard flag at the moment the fields are built. A later
		// change to the flag shows only after the fields are rebuilt, for example by the next
		// `setGroups`.
		if (isLeaderboardPageEnabled())
		{
			nickname.setFieldSummary("Displayed on the Leaderboard");
		}
		mRegFields[5] = nickname;

		RegistrationField phone = new RegistrationField(R.id.reg_phone);
		phone.setFieldName(this.getString(R.string.label_phone));
		// Accepts an empty value, or 10 digits with an optional leading 1: "5551234567" and
		// "15551234567" pass, while "555-123-4567" fails because separators are not allowed.
		phone.setRegEx("^(1?\\d{10})?$");
		phone.setInvalidMessage(this.getString(R.string.invalid_phone_given));
		phone.setRequired(false);
		phone.setKey(this.getString(R.string.phone_key));
		phone.setInputType(InputType.TYPE_CLASS_PHONE);
		phone.setType(RegistrationField.TYPE_TEXTBOX);
		mRegFields[6] = phone;

		// No regex is set for the zip field, so its validation depends on `RegistrationField`'s
		// own default.
		RegistrationField zip = new RegistrationField(R.id.reg_zip);
		zip.setFieldName(this.getString(R.string.label_zipcode));
		zip.setInvalidMessage(this.getString(R.string.invalid_zip));
		zip.setRequired(false);
		zip.setKey(this.getString(R.string.zip_key));
		zip.setInputType(InputType.TYPE_CLASS_NUMBER);
		zip.setType(RegistrationField.TYPE_TEXTBOX);
		mRegFields[7] = zip;

		RegistrationField age = new RegistrationField(R.id.reg_age);
		age.setFieldName(this.getString(R.string.label_age));
		age.setKey(this.getString(R.string.age_key));
		// Accepts an empty value or a whole number from 12 to 120. The alternatives cover 12-19,
		// 20-99, 100-119 and 120 exactly, so "11" and "121" both fail.
		age.setRegEx("^((1[2-9]|[2-9][0-9]|1[0-1][0-9]|120))?$");
		age.setInvalidMessage(this.getString(R.string.invalid_age));
		age.setRequired(false);
		age.setType(RegistrationField.TYPE_TEXTBOX);
		// Age is the last text box before the gender spinner, so its keyboard shows a Done action
		// instead of moving on; the phone input class gives a digit keypad.
		age.setImeOption(EditorInfo.IME_ACTION_DONE);
		age.setInputType(InputType.TYPE_CLASS_PHONE);
		
		
		mRegFields[8] = age;
		

		RegistrationField gender = new RegistrationField(R.id.reg_spinner);
		gender.setFieldName(this.getString(R.string.label_gender));
		gender.setRegEx("^(M|F)?$");
		gender.setInvalidMessage(this.getString(R.string.invalid_gender));
		gender.setKey(this.getString(R.string.gender_key));
		// The readable labels are shown to the user and the matching entry values are what get
		// stored. Since the regex allows only "M", "F" or empty, the entry array has to use those
		// codes.
		gender.setChoices(getResources().getStringArray(R.array.gender_readable),
				getResources().getStringArray(R.array.gender_entry));
		gender.setType(RegistrationField.TYPE_SPINNER);
		mRegFields[9] = gender;
	}
	
	@Override
	public void addRegistrationFragmentsToControls(FragmentControls frag)
	{
		// The base fragments are added first; the card-entry fragment is appended last, so it
		// becomes the final step of registration.
		super.addRegistrationFragmentsToControls(frag);
		if (isOfferwiseEnabled()) {
			frag.getFragmentList().add(FragmentEnterCreditCardForRegistration.class);
		}			
	}
	

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		// The result is acted on only when it is a finished REGISTER action; results for other
		// actions or states pass through to the base class alone.
		String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
		if (action != null && resultCode == DrarivioBusinessService.STATUS_DONE
				&& action.equals("com.drarivio.private.intent.REGISTER")) {
			Status s = resultData
					.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
			// A status type of 0 is the case treated as a successful registration here; only then
			// is the typed card number sent.
			if (s.getStatusType() == 0) {
				registerCreditCard();
			}
		}
	}	

		
	/**
	 * A `Class` object is `Serializable`, so the details fragment's class can travel through
	 * bundles or intents and be created later.
	 */
	public Serializable getDetailsFragment()
	{
		return com.drarivio.rewardslibrary.FragmentDetailsRWRDS.class;
	}


	/**
	 * Called from the registration flow; the number stays in memory only until a successful
	 * REGISTER result makes `registerCreditCard` send it.
	 */
	public void setRegCardNumber(String cardNumber)
	{
		mRegCardNumber = cardNumber;
	}

	// Sends the card number typed during registration to the service, then forgets it locally.
	private void registerCreditCard()
	{
        // The number is forgotten before the service is started, so a later successful register
        // result finds nothing and cannot send the same number twice. If none was typed, nothing
        // is sent.
        String cardNumber = mRegCardNumber;
      
        if (cardNumber != null) {
        	mRegCardNumber = null;
	        // The intent is built by the service's own helper, and the card number travels as an
	        // extra. `startService` returns at once and the service handles the request
	        // asynchronously.
	        Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_ADD_CREDIT_CARD", this, null);
	        i.putExtra("com.drarivio.private.intent.EXTRA_CARD_NUMBER", cardNumber);
			startService(i);
		}
	}
	
}
