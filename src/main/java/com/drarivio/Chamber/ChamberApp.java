/*
 * Sets up the chamber app at startup: after the base rewards application initialises, it prepares
 * ChamberSettings, initialises and enables the C2DM support Util, and stores false under the
 * FirstTime preference. setApplicationSettings copies entries from the loaded profile's settings
 * map into ChamberSettings, one key per setter, and screens such as the search fragment read them
 * from there.
 */
package com.drarivio.Chamber;

import android.content.SharedPreferences;

import com.drarivio.c2dmsupport.Util;
import com.drarivio.rewardslibrary.ApplicationRewards;

public class ChamberApp extends ApplicationRewards {

	@Override
	public void onCreate() {
		super.onCreate();
		ChamberSettings.init(this);
		Util.initC2DMPrefs(this);
		Util.setEnabled(true);
		// Mode 0 is MODE_PRIVATE; the flag is written as false on every start, not just the first.
		SharedPreferences prefs = getSharedPreferences("FirstTime", 0);
		prefs.edit().putBoolean("FirstTime", false).commit();
	}
	
	@Override
	protected void setApplicationSettings() {
		// A failure in the base setup is printed and ignored so the copying below still runs; that
		// copying needs mAppProfile and its settings map to be non-null.
		try
		{
			super.setApplicationSettings();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Each value is passed to its setter unchanged, so keys absent from the profile get no
		// default here.
		ChamberSettings.setCapUrl(mAppProfile.getApplicationSettings().get("legislativeDirectoryUrl"));
		ChamberSettings.setFeedbackEmail(mAppProfile.getApplicationSettings().get("feedbackEmailAddress"));
		ChamberSettings.setFeedbackSubject(mAppProfile.getApplicationSettings().get("feedbackEmailSubject"));
		ChamberSettings.setTemplate(mAppProfile.getApplicationSettings().get("feedbackEmailTemplate"));
		ChamberSettings.setEventsUrl(mAppProfile.getApplicationSettings().get("eventsUrl"));
		ChamberSettings.setNewsUrl(mAppProfile.getApplicationSettings().get("newsUrl"));
		ChamberSettings.setTwitterUrl(mAppProfile.getApplicationSettings().get("twitterUrl"));
		
		// The high-resolution URL is used whenever its key exists, even with an empty value;
		// otherwise the standard key is read. The events and near-me images follow the same rule.
		if (mAppProfile.getApplicationSettings().containsKey("businessImageHiResUrl"))
			ChamberSettings.setBusinessImageUrl(mAppProfile.getApplicationSettings().get("businessImageHiResUrl"));
		else
			ChamberSettings.setBusinessImageUrl(mAppProfile.getApplicationSettings().get("businessImageUrl"));
		
		ChamberSettings.setBusinessImageClick(mAppProfile.getApplicationSettings().get("businessImageClickUrl"));
		ChamberSettings.setAdUrl(mAppProfile.getApplicationSettings().get("advertisingUrl"));
		ChamberSettings.setJoinUrl(mAppProfile.getApplicationSettings().get("joinTheChamberUrl"));
		ChamberSettings.setContactUrl(mAppProfile.getApplicationSettings().get("contactUrl"));
		ChamberSettings.setOtherUrl1(mAppProfile.getApplicationSettings().get("otherUrl1"));
		ChamberSettings.setOtherUrl1Name(mAppProfile.getApplicationSettings().get("otherUrl1Name"));
		ChamberSettings.setOtherUrl2(mAppProfile.getApplicationSettings().get("otherUrl2"));
		ChamberSettings.setOtherUrl2Name(mAppProfile.getApplicationSettings().get("otherUrl2Name"));
		// Boolean.valueOf gives true only for "true" in any letter case; a missing or other value
		// gives false.
		ChamberSettings.setShowChamberUrlForBasicMembers(Boolean.valueOf(mAppProfile.getApplicationSettings().get("showChamberUrlForBasicMembers")));
		
		if (mAppProfile.getApplicationSettings().containsKey("eventsImageHiResUrl"))
			ChamberSettings.setEventsImageUrl(mAppProfile.getApplicationSettings().get("eventsImageHiResUrl"));
		else
			ChamberSettings.setEventsImageUrl(mAppProfile.getApplicationSettings().get("eventsImageUrl"));
		
		ChamberSettings.setEventsImageClickUrl(mAppProfile.getApplicationSettings().get("eventsImageClickUrl"));
		
		if (mAppProfile.getApplicationSettings().containsKey("nearMeImageHiResUrl"))
			ChamberSettings.setNearMeImageUrl(mAppProfile.getApplicationSettings().get("nearMeImageHiResUrl"));
		else
			ChamberSettings.setNearMeImageUrl(mAppProfile.getApplicationSettings().get("nearMeImageUrl"));
		
		ChamberSettings.setNearMeImageClickUrl(mAppProfile.getApplicationSettings().get("nearMeImageClickUrl"));
		// These two flags are set only when their keys exist; otherwise ChamberSettings keeps
		// whatever value it already had.
		if (mAppProfile.getApplicationSettings().containsKey("dealsPageEnabled"))
			ChamberSettings.setDealsPageEnabled(Boolean.valueOf(mAppProfile.getApplicationSettings().get("dealsPageEnabled")));
		if (mAppProfile.getApplicationSettings().containsKey("rewardsPageEnabled"))
			ChamberSettings.setRewardsPageEnabled(Boolean.valueOf(mAppProfile.getApplicationSettings().get("rewardsPageEnabled")));
	}
}
