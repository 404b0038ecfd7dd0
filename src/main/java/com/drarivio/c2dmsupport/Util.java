/*
 * Keeps push-messaging state in a private preferences file reached through two static fields, so
 * initC2DMPrefs must run before setEnabled or any generateNotification overload, which use those
 * fields without a null check. Most writes pass only when isEnabled holds, which needs the stored
 * "enabled" flag and an SDK level of at least FROYO, so setEnabled(true) has to come before the
 * registration id or flags can be stored. The three notification overloads share one rotating id
 * kept in the same file. Registration and account lookup go through the nested class only after a
 * platform version check.
 */
package com.drarivio.c2dmsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.services.DrarivioBusinessService;

import java.util.Locale;

/*
 * This is a helper class providing help working with the c2d messaging
 * accounts.
 */
public class Util {
    /**
     * Upper-casing with Locale.ENGLISH gives "C2DMSUPPORT_PREFS" whatever the device locale is, so
     * the file name stays the same everywhere.
     */
    private static final String SHARED_PREFS = "c2dmsupport".toUpperCase(Locale.ENGLISH) + "_PREFS";

    // Variables to control the user's preferences
    private static SharedPreferences sPrefs;
    /**
     * Shared by every writer below; each write commits at once, so values are on disk before the
     * method returns.
     */
    private static SharedPreferences.Editor sEditor;

    /**
     * Loads the file, then compares the stored token with the one the messaging library holds now.
     * If they differ, it asks the business service to register the new token. The new token is not
     * stored here. When disabled, getRegistrationId returns null and the check is skipped.
     */
    public static void initC2DMPrefs(Context context) {
    	sPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    	sEditor = sPrefs.edit();

    	// Re-register with the backend when the stored token differs from the current one
    	if ( Util.getRegistrationId() != null ) {
    		String curToken = C2DMessaging.getRegistrationId(context);
    	    // If the library returns null, equals is false, and the intent is sent with a null
    	    // payload.
    	    if ( !Util.getRegistrationId().equals(curToken) ) {
    	        Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_REGISTER_PUSH", context, null);
    	        i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", curToken);
    	        context.startService(i);
    	    }
    	}
    }

    public static String getRegistrationId() {
        // Returns null both when disabled and when no id was ever stored.
        return Util.isEnabled() ? sPrefs.getString("deviceId", null) : null;
    }

    /**
     * Dropped without notice when isEnabled is false.
     */
    public static void setRegistrationId(String registrationId) {
        if (Util.isEnabled()) {
            sEditor.putString("deviceId", registrationId).commit();
        }
    }

    public static boolean isEnabled() {
        // False before initC2DMPrefs, because sPrefs is still null.
        return ( sPrefs != null && sPrefs.getBoolean("enabled", false) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO );
    }


    public static void setEnabled(boolean enabled) {
        // Not gated by isEnabled, so this is how the feature is switched on.
        sEditor.putBoolean("enabled", enabled).commit();
    }

    /**
     * regNeeded goes to the private file, and only when enabled. The opt-in flag goes to the
     * default shared preferences under a string-resource key and is always written. Opting in
     * while disabled therefore saves the choice but not regNeeded.
     */
    public static void setOptIn(Context context, boolean optIn) {
    	setRegistrationNeeded(optIn);

    	PreferenceManager.getDefaultSharedPreferences(context)
    	.edit()
    	.putBoolean(context.getString(R.string.key_optin_push),optIn)
    	.commit();
    }

    public static boolean getOptedIn(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context)
    	.getBoolean(context.getString(R.string.key_optin_push),false);
    }

    public static void setRegistrationNeeded(boolean isNeeded) {
        if (Util.isEnabled()) {
            sEditor.putBoolean("regNeeded", isNeeded).commit();
        }
    }

    public static boolean isRegistrationNeeded() {
        // Unlike its setter, this read is not gated, so a value written while enabled is still
        // returned after disabling.
        return sPrefs != null ? sPrefs.getBoolean("regNeeded", false) : false;
    }

    public static void setNeedSync(boolean needSync) {
        if (Util.isEnabled()) {
            sEditor.putBoolean("needsSync", needSync).commit();
        }
    }

    public static boolean needsSyncToBackend() {
        return sPrefs != null ? sPrefs.getBoolean("needsSync", false) : false;
    }

    /**
     * The context is not used; the id is removed only while enabled.
     */
    public static void clearAccount(Context context) {
        if (isEnabled()) {
            sEditor.remove("deviceId");
            sEditor.commit();
        }
    }

    /**
     * Builds a notification with no content intent, so tapping it opens nothing.
     */
    public static void generateNotification(Context context, String message) {
        int icon = R.drawable.status_icon;
        Notification notification = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(icon)
                .build();

        // The default is 0, so the first id is 0. Ids cycle 0 to
        // 31: after 31 the stored id becomes 0. Posting with an id already in use replaces that
        // notification, so at most 32 stay visible.
        int notificatonID = sPrefs.getInt("notificationID", 0);
        NotificationManager nm =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificatonID, notification);

        // Increment the id. When we go over 32 we start over.
        sEditor.putInt( "notificationID", (notificatonID + 1) % 32 );
        sEditor.commit();
    }

    /*
     * This creates a notification with an intent attached to it.
     *
     */
    public static void generateNotification(Context context, String message,  String title, Intent pendingIntent) {
        // The caller's Intent is changed in place by the flags added below.
        int icon = R.drawable.status_icon;
        final long when  = System.currentTimeMillis();

        // NEW_TASK lets an activity start from a non-activity context such as a service;
        // SINGLE_TOP reuses the activity if it is already on top.
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Notification notification = new Notification(icon, message, when);
        int notificatonID = sPrefs.getInt("notificationID", 0);

        // FLAG_ONE_SHOT lets the PendingIntent fire only once. The notification id is the request
        // code, so notifications whose intents differ only in extras each keep their own.
        notification.setLatestEventInfo(context, title, message, PendingIntent.getActivity(context, notificatonID, pendingIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        // Automatically remove notification from status bar after we select it
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        NotificationManager nm =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificatonID, notification);

        // Increment the id. When we go over 32 we start over.
        sEditor.putInt( "notificationID", (notificatonID + 1) % 32 );
        sEditor.commit();
    }


    public static void generateNotification(Context context, String message, Intent intent) {
        int icon = R.drawable.status_icon;
        final long when  = System.currentTimeMillis();

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Notification notification = new Notification(icon, message, when);
        int notificatonID = sPrefs.getInt("notificationID", 0);

        // Same as the title overload, except the title is the app name and the flags are OR-ed
        // rather than replaced.
        notification.setLatestEventInfo(context, context.getString(R.string.app_name), message, PendingIntent.getActivity(context, notificatonID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        // Automatically remove notification from status bar after we select it
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager nm =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificatonID, notification);

        // Increment the id. When we go over 32 we start over.
        sEditor.putInt( "notificationID", (notificatonID + 1) % 32 );
        sEditor.commit();
    }

    /**
     * On levels below FROYO nothing happens, and the nested class is never loaded.
     */
    public static void register(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            COMPATIBILITY_HACK.register(context);
        }
    }

    public static void unregister(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            COMPATIBILITY_HACK.unregister(context);
        }
    }

    /**
     * Returns "" on DONUT or earlier, when the account permission is missing (SecurityException),
     * or when no Google account exists; otherwise it returns the first account's name.
     */
    public static String getEmail(Context context ) {
        String email;
        try {
            email= Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT ? COMPATIBILITY_HACK.getEmail(context) : "";
        } catch (SecurityException e) {
            Log.w(DrarivioBaseApplication.class.getSimpleName(), "Forgot to ask for account permisisons");
            email="";
        }
        return email;
    }


    private static class COMPATIBILITY_HACK {
        public static String getEmail(Context context ) {
            String ret = "";
            // When several Google accounts exist, the first one in the order AccountManager
            // returns is used.
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts != null && accounts.length > 0) {
                ret = accounts[0].name;
            }
            return ret;
        }
        public static void register(final Context context) {
            if (DrarivioBaseApplication.isDebugging()) {
                Log.d("C2DMReceiver", "register called");
            }
            // The sender id comes from a string resource.
            C2DMessaging.register(context, context.getString(R.string.push_sender_id));
        }
        public static void unregister(final Context context) {
            C2DMessaging.unregister(context);
        }
    }



}
