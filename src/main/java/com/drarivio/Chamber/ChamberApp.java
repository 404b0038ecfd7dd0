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
		// Mode 0 keeps the file private; the flag is reset to false on every app start.
		SharedPreferences prefs = getSharedPreferences("FirstTime", 0);
		prefs.edit().putBoolean("FirstTime", false).commit();
	}
	
	@Override
	protected void setApplicationSettings() {
		// A failure in the base settings is only printed; the reads below still run against
		// mAppProfile.
		try
		{
			super.setApplicationSettings();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// An absent key passes null to the setter; a value that is not a String throws
		// ClassCastException.
		ChamberSettings.setCapUrl((String)mAppProfile.getApplicationSettings().get("legislativeDirectoryUrl"));
		ChamberSettings.setFeedbackEmail((String)mAppProfile.getApplicationSettings().get("feedbackEmailAddress"));
		ChamberSettings.setFeedbackSubject((String)mAppProfile.getApplicationSettings().get("feedbackEmailSubject"));
		ChamberSettings.setTemplate((String)mAppProfile.getApplicationSettings().get("feedbackEmailTemplate"));
		ChamberSettings.setEventsUrl((String)mAppProfile.getApplicationSettings().get("eventsUrl"));
		ChamberSettings.setNewsUrl((String)mAppProfile.getApplicationSettings().get("newsUrl"));
		ChamberSettings.setTwitterUrl((String)mAppProfile.getApplicationSettings().get("twitterUrl"));
		
		// The key's presence, not its value, decides: a present hi-res key wins even if its value
		// is null.
		if (mAppProfile.getApplicationSettings().containsKey("businessImageHiResUrl"))
			ChamberSettings.setBusinessImageUrl((String)mAppProfile.getApplicationSettings().get("businessImageHiResUrl"));
		else
			ChamberSettings.setBusinessImageUrl((String)mAppProfile.getApplicationSettings().get("businessImageUrl"));
		
		ChamberSettings.setBusinessImageClick((String)mAppProfile.getApplicationSettings().get("businessImageClickUrl"));
		ChamberSettings.setAdUrl((String)mAppProfile.getApplicationSettings().get("advertisingUrl"));
		ChamberSettings.setJoinUrl((String)mAppProfile.getApplicationSettings().get("joinTheChamberUrl"));
		ChamberSettings.setContactUrl((String)mAppProfile.getApplicationSettings().get("contactUrl"));
		ChamberSettings.setOtherUrl1((String)mAppProfile.getApplicationSettings().get("otherUrl1"));
		ChamberSettings.setOtherUrl1Name((String)mAppProfile.getApplicationSettings().get("otherUrl1Name"));
		ChamberSettings.setOtherUrl2((String)mAppProfile.getApplicationSettings().get("otherUrl2"));
		ChamberSettings.setOtherUrl2Name((String)mAppProfile.getApplicationSettings().get("otherUrl2Name"));
		// Boolean.valueOf is true only for "true", ignoring case; a missing key or any other text
		// gives false.
		ChamberSettings.setShowChamberUrlForBasicMembers(Boolean.valueOf((String)mAppProfile.getApplicationSettings().get("showChamberUrlForBasicMembers")));
		
		if (mAppProfile.getApplicationSettings().containsKey("eventsImageHiResUrl"))
			ChamberSettings.setEventsImageUrl((String)mAppProfile.getApplicationSettings().get("eventsImageHiResUrl"));
		else
			ChamberSettings.setEventsImageUrl((String)mAppProfile.getApplicationSettings().get("eventsImageUrl"));
		
		ChamberSettings.setEventsImageClickUrl((String)mAppProfile.getApplicationSettings().get("eventsImageClickUrl"));
		
		if (mAppProfile.getApplicationSettings().containsKey("nearMeImageHiResUrl"))
			ChamberSettings.setNearMeImageUrl((String)mAppProfile.getApplicationSettings().get("nearMeImageHiResUrl"));
		else
			ChamberSettings.setNearMeImageUrl((String)mAppProfile.getApplicationSettings().get("nearMeImageUrl"));
		
		ChamberSettings.setNearMeImageClickUrl((String)mAppProfile.getApplicationSettings().get("nearMeImageClickUrl"));
		// Unlike the flag above, these two change only when their key is present; otherwise
		// ChamberSettings keeps its current value.
		if (mAppProfile.getApplicationSettings().containsKey("dealsPageEnabled"))
			ChamberSettings.setDealsPageEnabled(Boolean.valueOf((String)mAppProfile.getApplicationSettings().get("dealsPageEnabled")));
		if (mAppProfile.getApplicationSettings().containsKey("rewardsPageEnabled"))
			ChamberSettings.setRewardsPageEnabled(Boolean.valueOf((String)mAppProfile.getApplicationSettings().get("rewardsPageEnabled")));
	}
}
