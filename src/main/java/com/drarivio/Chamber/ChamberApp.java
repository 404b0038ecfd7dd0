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
		ChamberSettings.setCapUrl((String)mAppProfile.ApplicationSettings().get("legislativeDirectoryUrl"));
		ChamberSettings.setFeedbackEmail((String)mAppProfile.ApplicationSettings().get("feedbackEmailAddress"));
		ChamberSettings.setFeedbackSubject((String)mAppProfile.ApplicationSettings().get("feedbackEmailSubject"));
		ChamberSettings.setTemplate((String)mAppProfile.ApplicationSettings().get("feedbackEmailTemplate"));
		ChamberSettings.setEventsUrl((String)mAppProfile.ApplicationSettings().get("eventsUrl"));
		ChamberSettings.setNewsUrl((String)mAppProfile.ApplicationSettings().get("newsUrl"));
		ChamberSettings.setTwitterUrl((String)mAppProfile.ApplicationSettings().get("twitterUrl"));
		
		// The key's presence, not its value, decides: a present hi-res key wins even if its value
		// is null.
		if (mAppProfile.ApplicationSettings().containsKey("businessImageHiResUrl"))
			ChamberSettings.setBusinessImageUrl((String)mAppProfile.ApplicationSettings().get("businessImageHiResUrl"));
		else
			ChamberSettings.setBusinessImageUrl((String)mAppProfile.ApplicationSettings().get("businessImageUrl"));
		
		ChamberSettings.setBusinessImageClick((String)mAppProfile.ApplicationSettings().get("businessImageClickUrl"));
		ChamberSettings.setAdUrl((String)mAppProfile.ApplicationSettings().get("advertisingUrl"));
		ChamberSettings.setJoinUrl((String)mAppProfile.ApplicationSettings().get("joinTheChamberUrl"));
		ChamberSettings.setContactUrl((String)mAppProfile.ApplicationSettings().get("contactUrl"));
		ChamberSettings.setOtherUrl1((String)mAppProfile.ApplicationSettings().get("otherUrl1"));
		ChamberSettings.setOtherUrl1Name((String)mAppProfile.ApplicationSettings().get("otherUrl1Name"));
		ChamberSettings.setOtherUrl2((String)mAppProfile.ApplicationSettings().get("otherUrl2"));
		ChamberSettings.setOtherUrl2Name((String)mAppProfile.ApplicationSettings().get("otherUrl2Name"));
		// Boolean.valueOf is true only for "true", ignoring case; a missing key or any other text
		// gives false.
		ChamberSettings.setShowChamberUrlForBasicMembers(Boolean.valueOf((String)mAppProfile.ApplicationSettings().get("showChamberUrlForBasicMembers")));
		
		if (mAppProfile.ApplicationSettings().containsKey("eventsImageHiResUrl"))
			ChamberSettings.setEventsImageUrl((String)mAppProfile.ApplicationSettings().get("eventsImageHiResUrl"));
		else
			ChamberSettings.setEventsImageUrl((String)mAppProfile.ApplicationSettings().get("eventsImageUrl"));
		
		ChamberSettings.setEventsImageClickUrl((String)mAppProfile.ApplicationSettings().get("eventsImageClickUrl"));
		
		if (mAppProfile.ApplicationSettings().containsKey("nearMeImageHiResUrl"))
			ChamberSettings.setNearMeImageUrl((String)mAppProfile.ApplicationSettings().get("nearMeImageHiResUrl"));
		else
			ChamberSettings.setNearMeImageUrl((String)mAppProfile.ApplicationSettings().get("nearMeImageUrl"));
		
		ChamberSettings.setNearMeImageClickUrl((String)mAppProfile.ApplicationSettings().get("nearMeImageClickUrl"));
		// Unlike the flag above, these two change only when their key is present; otherwise
		// ChamberSettings keeps its current value.
		if (mAppProfile.ApplicationSettings().containsKey("dealsPageEnabled"))
			ChamberSettings.setDealsPageEnabled(Boolean.valueOf((String)mAppProfile.ApplicationSettings().get("dealsPageEnabled")));
		if (mAppProfile.ApplicationSettings().containsKey("rewardsPageEnabled"))
			ChamberSettings.setRewardsPageEnabled(Boolean.valueOf((String)mAppProfile.ApplicationSettings().get("rewardsPageEnabled")));
	}
}
