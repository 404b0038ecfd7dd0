/*
 * Holds the app's About screen and a set of static accessors that read and write app-wide settings
 * in the default SharedPreferences. Each setter writes one key (or a few related keys) and commits
 * it synchronously, and each getter supplies its own default when the key is absent. The screen
 * itself unlocks a hidden block of internal preferences after a tap sequence; these can switch the
 * server environment, trigger a kill switch, or send metrics. Service calls go out through
 * DrarivioBusinessService, and their outcomes come back to onReceiveResult. Metrics are buffered
 * in preferences by setMetricsPayload and sent once the buffer grows large enough.
 */
package com.drarivio.base.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioPreferenceActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.SecurityToken;
import com.drarivio.entity.Status;
import com.drarivio.misc.UserManager;
import com.drarivio.util.DrarivioEnviormentValues;
import com.drarivio.util.DrarivioQueryBuilder;

public class ApplicationSettingsActivity  extends DrarivioPreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    
    /**
     * Preference key for the flag read by shouldUserProvideID and written by setUserProvidesID.
     */
    public static final String USER_GIVES_ID = "com.drarivio.private.user_makes_own_id";
    /**
     * Set when setMetricsPayload starts a background send, so that later payloads do not start
     * another one; in this file it is cleared only by setAdCycleTimeInMillis. It is volatile
     * because static code on any thread may read or write it.
     */
    public static volatile boolean sSyncingMetrics = false;
    
    /**
     * Collects one digit per tap on the "1" and version preferences; onPreferenceClick compares it
     * with the unlock sequence.
     */
    String mSuperSecretCode = "";
    /**
     * Ensures the internal preferences are added at most once per activity instance, so repeating
     * the sequence does not add them again.
     */
    boolean mSuperSecretCodeEntered = false;

    /**
     * Inflates the About preferences and registers this activity as click listener on the "1",
     * version and build entries, which drive the tap sequence. The build entry also shows the
     * build string as its summary.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.applicationssettings);
        
        mMetricText = "About";
        mHelpTag = "about";
        
        this.findPreference(this.getResources().getString(R.string.version_key)).setOnPreferenceClickListener(this);
        
        this.findPreference("1").setOnPreferenceClickListener(this);
        
        this.findPreference(this.getString(R.string.build_key)).setSummary(this.getString(R.string.build));
        this.findPreference(this.getString(R.string.build_key)).setOnPreferenceClickListener(this);   
        
    }

    /**
     * Handles results that DrarivioBusinessService posts back through the receiver passed to it,
     * and branches on the action string stored in the bundle. If the bundle has no action, it does
     * nothing.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
        
        if ( action != null) {
            if (action.equals("com.drarivio.private.intent.ACTION_LOGIN") ) {
                switch (resultCode) {         
                case DrarivioBusinessService.STATUS_ERROR:
                    // error
                    Toast.makeText(this, "Problem logging into new enviroment need to close app in phone settings.", Toast.LENGTH_LONG).show();
                    break;

                case DrarivioBusinessService.STATUS_DONE:
                    // valid id
                    Status s = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                    // A status type of 0 counts as a successful login; any other type shows the
                    // server's message.
                    if (s.getStatusType() == 0)
                    {
                        Toast.makeText(this, "now logged into new environment", Toast.LENGTH_LONG).show();
                    }
                    else 
                    {
                        //failed response
                        Toast.makeText(this, String.format("failed to log into the new environment.  Message: %s",s.getMessage()), Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
                }
            }
            else if (action.equals("com.drarivio.private.intent.KILLSWITCH") ) {
                switch (resultCode) {
                case DrarivioBusinessService.STATUS_ERROR:
                    // error
                    Toast.makeText(this, "kill switch fail", Toast.LENGTH_SHORT).show();
                    break;
                // On a successful kill switch the user is logged out and marked unregistered, so
                // the app treats them as new from then on.
                case DrarivioBusinessService.STATUS_DONE:
                    mApplication.logOut(true);
                    UserManager.getInstance().setUserHasRegistered(false);
                    Toast.makeText(this, "kill switch success", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
                }
            }
            else if (action.equals("com.drarivio.private.intent.SEND_METRICS") ) {
                Toast.makeText(this, "metrics sent", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static String getForgotPwURL(Context c)
    {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("forgotPW", null);
    }
    
    public static void setForgotPwURL(Context c, String url)
    {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("forgotPW", url).commit();
    }
    
    public static String getSponsorImageUrl(Context c)
    {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("sponsorimage", null);
    }
    
    public static void setSponsorImageUrl(Context c, String url)
    {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("sponsorimage", url).commit();
    }

    public static boolean shouldUserProvideID(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(USER_GIVES_ID, false);
    }
    
    public static void setUserProvidesID(Context context, boolean shouldProvide)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(USER_GIVES_ID, shouldProvide).commit();
    }
    
    public static boolean userEmailForID(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emailisid", false);
    }
    
    public static void setUserEmailForId(Context context, boolean isID)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("emailisid", isID).commit();
    }
    
    /**
     * Picks the entry for the current environment from a string array resource; an environment
     * number outside the array's range throws ArrayIndexOutOfBoundsException.
     */
    public static String getPlatformUsername(Context context)
    {
        return context.getResources().getStringArray(R.array.platform_username)[getEnviromentNumber(context)];
    }
    
    /**
     * Indexed the same way as getPlatformUsername, so both values always come from the same
     * environment slot.
     */
    public static String getPlatformPassword(Context context)
    {
        return context.getResources().getStringArray(R.array.platform_password)[getEnviromentNumber(context)];
    }
    

    
    /**
     * Drops the cached token and restarts login, with results delivered to this activity's
     * receiver; onReceiveResult then reports whether the login into the new environment worked.
     */
    public void refreshSettings()
    {
        mApplication.clearToken();
        mApplication.startLogInRoutine(getState().getReceiver());
    }
    
    /**
     * Appends the internal preference screen below the About entries and wires the environment,
     * kill-user and send-metrics entries to this activity's listeners. onPreferenceClick calls it
     * only after the unlock sequence is entered.
     */
    private void addInternalPreferences()
    {
        this.addPreferencesFromResource(R.xml.internal_pref);
        this.findPreference(this.getResources().getString(R.string.enviroment_key)).setOnPreferenceChangeListener(this);
        this.findPreference(this.getResources().getString(R.string.kill_user_key)).setOnPreferenceClickListener(this);
        this.findPreference(this.getString(R.string.send_metrics_key)).setOnPreferenceClickListener(this);    
        
    }
    
    public static void setCanSkipSponsor(Context c, boolean canSkip)
    {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("canskip", canSkip).commit(); 
    }
    
    /**
     * Defaults to true, so skipping the sponsor is allowed until a false value is saved.
     */
    public static boolean canSkipSponsor(Context c)
    {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("canskip", true);
    }
    
    public static void setMasterAccountName(Context context, String name)
    {
        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit()
            .putString(context.getResources().getString(R.string.master_name_key), name)
            .commit(); 
    }
    /**
     * Returns null until setMasterAccountName has stored a name under the resource-defined key.
     */
    public static String getMasterAccountName(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.master_name_key), null);
    }
    
    public static String getTutorialUrl(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("tutorialUrl", null);
    }
    public static void setTutorialUrl(Context context, String url)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tutorialUrl", url).commit();
    }
    
    /**
     * The key includes the app's version string, so for a version "2.1" it is
     * "viewed_tutorial2.1"; each new version starts with the tutorial unseen.
     */
    public static boolean hasViewedTutorial(Context context)
    {
        String key = "viewed_tutorial" + context.getString(R.string.version);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key , false);
    }
    
    /**
     * Uses the same version-suffixed key as hasViewedTutorial, so it marks only the current
     * version as viewed.
     */
    public static void setTutorialViewed(Context context)
    {
        String key = "viewed_tutorial" + context.getString(R.string.version);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key , true).commit();
    }
    
    /**
     * Saves the four token fields in a single commit, so a reader never sees a mix of old and new
     * values from one write.
     */
    public static void setToken(Context context, SecurityToken token)
    {
        final String secToken = token.getSecurityToken();
        final long expiry = token.getTokenExpiry();
        final int level = token.getSecurityLevel();
        final boolean isParent = token.isParentAccount();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putLong("texpire", expiry)
        .putString("token", secToken)
        .putInt("level", level)
        .putBoolean("isParent", isParent)
        .commit();
        
    }
    
    /**
     * Rebuilds a token from the keys written by setToken. When nothing is stored, the result has
     * an empty token string, expiry 0, level 0, and is flagged as a parent account.
     */
    public static SecurityToken getToken_2(Context context)
    {
        final String securityToken = PreferenceManager.getDefaultSharedPreferences(context).getString("token", "");
        final long expiry = PreferenceManager.getDefaultSharedPreferences(context).getLong("texpire", 0);
        final int level = PreferenceManager.getDefaultSharedPreferences(context).getInt("level", 0);
        final boolean isParent = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isParent", true);

        SecurityToken token = new SecurityToken(securityToken, expiry, level);
        token.setIsParentAccount(isParent);
        return token;
    }
    
    public static void setSplashTime(Context context, int milliseconds)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("splashscreentime", milliseconds).commit(); 
    }
    
    /**
     * Defaults to 1000 ms when no splash time has been saved.
     */
    public static int getSplashScreenTimeInMillis(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("splashscreentime", 1000);
    }
    
    /**
     * Stores the index used by getEnviromentNumber; onPreferenceChange calls it after clearing all
     * preferences so the new value survives.
     */
    public static void setEnviromentNumber(Context context, int enviorment)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("env", enviorment).commit();
    }
    
    /**
     * Falls back to the default environment resource, which Integer.valueOf parses; a resource
     * that is not an integer string throws NumberFormatException. The value is used as an array
     * index in getPlatformUsername and getPlatformPassword.
     */
    public static int getEnviromentNumber(Context context)
    {
       return  PreferenceManager.getDefaultSharedPreferences(context).getInt("env", Integer.valueOf(context.getString(R.string.default_enviroment)));
    }
    
    /**
     * Both the preference key and the fallback subject come from string resources.
     */
    public static String getAppStoreEmailSubject(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getResources().getString(R.string.app_store_email_subject_key),
                context.getResources().getString(R.string.app_store_email_subject));
    }
    
    public static void setAppStoreEmailSubject(Context context, String subject)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(context.getResources().getString(R.string.app_store_email_subject_key), subject).commit();
    }
    
    public static void setBypassReg(Context context, boolean bypassReg)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("bypassRegistration", bypassReg).commit();   
    }
    
    public static boolean getBypassReg(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bypassRegistration", false);
    }
    
    public static void setRegIsRequired(Context context, boolean isRequired)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("regrequired", isRequired).commit();   
    }
    
    public static boolean getRegIsRequired(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("regrequired", false);
    }
    
    public static void setHelpUrl(Context context, String Url)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("help", Url).commit();
    }
    
    public static String getHelpUrl(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("help", null);
    }
    
    public static void setShareAppUrl(Context context, String url)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getResources().getString(R.string.share_app_url_key), url).commit();
    }
    /**
     * Falls back to the market string resource when no share URL has been stored.
     */
    public static String getShareAppUrl(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getResources().getString(R.string.share_app_url_key),
                context.getResources().getString(R.string.drarivio_market) );
    }
    
    /**
     * Combines the environment-dependent protocol and authority from DrarivioEnviormentValues with
     * the fixed service path resource.
     */
    public static DrarivioQueryBuilder.UriInfo getUriInfo(Context context) {
        DrarivioQueryBuilder.UriInfo uriInfo = new DrarivioQueryBuilder.UriInfo(DrarivioEnviormentValues.getProtocol(context),
                DrarivioEnviormentValues.getAuthority(context), context.getString(R.string.Service_Path));
        return uriInfo;
    }
    
    /**
     * Same as getUriInfo, except the version is formatted into the versioned service path
     * resource.
     */
    public static DrarivioQueryBuilder.UriInfo getUriInfoForVersion(Context context, String version) {
        DrarivioQueryBuilder.UriInfo uriInfo = new DrarivioQueryBuilder.UriInfo(DrarivioEnviormentValues.getProtocol(context),
                DrarivioEnviormentValues.getAuthority(context), context.getString(R.string.Service_Path_With_Version, version));
        return uriInfo;
    }
    
    /**
     * Builds the base service Uri from getUriInfo, so it changes whenever the environment does.
     */
    public static Uri getDrarivioUri(Context context)
    {
        return DrarivioQueryBuilder.getUri(getUriInfo(context));
    }
    
    /**
     * Returns the buffered metrics string built by setMetricsPayload, with entries separated by
     * "|", or null if nothing is buffered.
     */
    public static String getMetricsPayload(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.metrics_key), null);
    }
    
    /**
     * Removes the whole metrics buffer, so the next setMetricsPayload call starts a fresh one.
     */
    public static void clearMetrics(Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(context.getString(R.string.metrics_key)).commit();
    }
    
    /**
     * Besides saving the ad cycle time, this clears sSyncingMetrics, which lets setMetricsPayload
     * start another background send.
     */
    public static void setAdCycleTimeInMillis(Context context, int millis)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(R.string.ad_cycle_time_key), millis).commit();
        sSyncingMetrics = false;
    }
    
    /**
     * Defaults to 60000 ms, one minute.
     */
    public static int getAdCycleTimeInMillis(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.ad_cycle_time_key), 60000);
    }
    
    /**
     * Takes the URL before the context, unlike most setters here; it writes "tosUrl", which is
     * separate from the "termsOfServiceUrl" key.
     */
    public static void setTosUrl(final String url, final Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tosUrl", url).commit(); 
    }
    /**
     * Defaults to an empty string, whereas getTermsOfServiceUrl defaults to null.
     */
    public static String getTosUrl(final Context context)
    {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("tosUrl", "");
    }
    
    /**
     * Appends a payload to the buffered metrics and may start a background send. A null payload is
     * ignored. With no buffer, or a buffer longer than 2048 characters, the payload replaces it.
     * Otherwise it is appended after a "|" only if the two lengths sum to under 2048. For example,
     * 1000 stored plus 1047 new gives 2047, so the result is 2048 characters long. At 1000 plus
     * 1048, the buffer stays unchanged and this payload is not stored.
     */
    public static void setMetricsPayload(final Context context, final String payload)
    {
        if (payload != null)
        {
            String metrics = getMetricsPayload(context);
            if (metrics != null && metrics.length() <= 2048)
            {   
                if (metrics.length() + payload.length() < 2048)
                    metrics += "|" + payload;
            }
            else
            {
                metrics = payload;
            }
            
            PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(context.getResources().getString(R.string.metrics_key), metrics).commit();
            // once enough metrics have piled up, send them in the background
            if (metrics.length() > 1024 && !sSyncingMetrics)
            {
                sSyncingMetrics = true;
                context.startService (DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.SEND_METRICS",context,null)); 
            }
        }
    }
    
    public static void setUnder13Url(final String url, final Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("under13SignupUrl", url).commit();
    }
    
    public static String getUnder13Url(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("under13SignupUrl", null);
    }
    public static void setFacebookAppId(final Context context, final String appId)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("socialFacebookAppId", appId).commit();
    }
    public static String getFacebookAppiId(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("socialFacebookAppId", null);
    }
    public static void setTwitterKey(final Context context, final String key)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("socialTwitterConsumerKey", key).commit();
    }
    public static String getTwitterKey(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("socialTwitterConsumerKey", null);
    }
    public static String getTwitterSecret(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("socialTwitterSecret", null);
    }
    public static void setTwitterSecret(final Context context, final String secret)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("socialTwitterSecret", secret).commit();
    }
    
    public static void setDefaultRadius(final String radius, final Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putString("radius", radius).commit();
    }
    
    /**
     * The radius is kept as a string and defaults to "50".
     */
    public static String getDefaultRadius(final Context c)
    {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("radius", "50");
    }
    
    public static void setFacebookEnabled(final Context c, boolean enabled)
    {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("fbenable", enabled).commit();
    }
    
    /**
     * Facebook and Twitter sharing both default to enabled when no value is saved.
     */
    public static boolean getFacebookEnabled(final Context c)
    {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("fbenable", true);
    }
    
    public static void setTwitterEnabled(final Context context, final boolean enabled)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("twitterenable", enabled).commit();
    }
    
    public static boolean getTwitterEnabled(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("twitterenable", true);
    }
    
    /**
     * Defaults to 90; the key contains a literal "%" character.
     */
    public static int getScratchPercentage(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("scratch%", 90);
    }
    
    public static void setScratchPercentage(final Context context, final int percent)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("scratch%", percent).commit();
    }
    
    public static boolean dealsScratchable(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("scratchable", false);
    }
    
    public static void setDealsScratchable(final Context context, final boolean scratchable)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("scratchable", scratchable).commit();
    }
    
    public static String getTermsOfServiceUrl(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("termsOfServiceUrl", null);
    }
    
    public static void setTermsOfServiceUrl(final Context context, final String url)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("termsOfServiceUrl", url).commit();
    }
    
    public static boolean showTutorial(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showTutorial", false);
    }
    
    public static void setShowTutorial(final Context context, final boolean show)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showTutorial", show).commit();
    }
    
    /**
     * Only the environment entry is handled. Each name maps to an index from 0 to 6, and any
     * unrecognised name keeps index 0.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) { 
        //Enviroment
        if (preference.getKey().equals(this.getResources().getString(R.string.enviroment_key)) )
        {
            int num = 0;
            if (newValue.equals("TEST"))
                num = 0;
            else if (newValue.equals("QA"))
                num = 1;
            else if (newValue.equals("PREPROD"))
                num = 2;
            else if (newValue.equals("PRODDEMO"))
                num = 3;
            else if (newValue.equals("PROD"))
                num = 4;
            else if (newValue.equals("SANDBOX"))
                num = 5;
            else if (newValue.equals("PRODNEW"))
                num = 6;
            
            // Clears every default preference, including the token, metrics buffer and tutorial
            // flags, before re-initialising them. The environment number must be set after this
            // clear, or it would be wiped as well.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .clear()
                .commit();
            mApplication.initPreferences();
            this.setEnviromentNumber(this, num);
            mApplication.logOut(true);
            // Relaunches the app's launcher activity so the restart runs against the new
            // environment; the app-settings flag is reset so those settings are fetched again.
            Intent i = this.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
            startActivity(i);
            setHasReceivedAppSettings(this, false);
            Toast.makeText(this, String.format("Switching to %s envionment.", newValue), Toast.LENGTH_LONG).show();
        }
  
        // Returning true lets the preference framework save the chosen value for the environment
        // entry.
        return true;
    }

    /**
     * Each tap on "1" appends 1 and each tap on the version entry appends 2, while a tap on the
     * build entry resets the code. Tapping "1", version, version, "1", version gives "12212",
     * which unlocks the internal entries.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // secret tap sequence that unlocks the internal preferences
        if (preference.getKey().equals("1"))
            mSuperSecretCode += "1";
        else if (preference.getKey().equals(this.getResources().getString(R.string.version_key)))
            mSuperSecretCode += "2";
        else if (preference.getKey().equals(this.getString(R.string.build_key)))
            mSuperSecretCode = "";

        // The comparison is exact, so any extra or wrong tap before the sequence means the build
        // entry must be tapped to reset it.
        if (!mSuperSecretCodeEntered && mSuperSecretCode.equals("12212")) {
            addInternalPreferences();
            mSuperSecretCodeEntered = true;
        }

        // Kill switch
        if (preference.getKey().equals(this.getString(R.string.kill_user_key))) {
            // The receiver is passed so that the result reaches onReceiveResult, which logs the
            // user out on success.
            this.startService(DrarivioBusinessService.buildQueryIntent(
                    "com.drarivio.private.intent.KILLSWITCH", this,
                    getState().getReceiver()));
            Toast.makeText(this, "killing user...", Toast.LENGTH_SHORT).show();
        }

        // Send metrics
        if (preference.getKey().equals(this.getString(R.string.send_metrics_key))) {
            // Unlike the automatic send in setMetricsPayload, this send passes a receiver, so
            // onReceiveResult shows a confirmation.
            this.startService(DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.SEND_METRICS", this,
                    getState().getReceiver()));
            Toast.makeText(this, "sending metrics...", Toast.LENGTH_SHORT).show();
        }

        // Returning false leaves the click unconsumed, so the preference's default handling still
        // runs.
        return false;
    }

    public static void setHasSeenAlerts(Context context, boolean b) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("seenAlerts", b).commit();        
    }
    
    public static boolean hasSeenAlerts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("seenAlerts", false);
    }

    /**
     * Writes both alert flags in one commit; each defaults to true when read.
     */
    public static void setShowAlerts(Context c, boolean email, boolean text) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
        e.putBoolean("offerEmailAlerts", email);
        e.putBoolean("offerTextAlerts", text);
        e.commit();     
    }
    
    public static boolean shouldOfferEmailAlerts(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("offerEmailAlerts", true);
    }
    
    public static boolean shouldOfferTextAlerts(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("offerTextAlerts", true);
    }
    
    /**
     * onPreferenceChange resets this flag to false after switching environments, so the settings
     * are fetched again.
     */
    public static boolean hasReceivedAppSettings(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("gotAppSettings", false);
    }
    
    public static void setHasReceivedAppSettings(Context c, boolean hasThem) {
         PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("gotAppSettings", hasThem).commit();
    }
    
    /**
     * Defaults to true, so the splash screen can be bypassed until a false value is stored.
     */
    public static boolean canBypassSplashWithOutAppSettingSync(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("canBypass", true);
    }
    
    public static void setCanBypassSplashWithoutAppSettingsSync(Context c, boolean canPass) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("canBypass", canPass).commit();
    }
    
    public static void setMinVersionRequired(Context c, String version) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("minVersion", version).commit();
    }
    
    /**
     * Defaults to "0" when no minimum version has been stored.
     */
    public static String getMinVersionRequired(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("minVersion", "0");
    }

    public static void setParentCategoryNames(Context c, String parentCategoryNames) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("parentCategoryNames", parentCategoryNames).commit();
    }

    /**
     * Returns null until a list of category names has been stored.
     */
    public static String getParentCategoryNames(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("parentCategoryNames", null);
    }

}
