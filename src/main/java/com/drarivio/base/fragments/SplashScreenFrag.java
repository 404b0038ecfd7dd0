/*
 * Runs the startup screen: once the activity exists it clears the token and refreshes the app
 * profile, and the results arrive in onReceiveResult keyed by an action string. A successful
 * refresh may show a sponsor image. After the configured display time it posts the runnable chosen
 * by decideFate, which opens registration, login or home. If the user is not logged in, it instead
 * starts a login whose result comes back to onReceiveResult. Failures show retry or exit dialogs,
 * or go straight to home when settings allow. The three navigation runnables share mHandler, and
 * each post goes through decideFate, which first removes any pending copies of all three.
 */
package com.drarivio.base.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.LoginActivity;
import com.drarivio.base.activities.SplashScreen;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Image;
import com.drarivio.entity.Status;
import com.drarivio.misc.ImageLoader;
import com.drarivio.misc.UserManager;
import com.drarivio.util.IntentSupport;
import com.drarivio.widget.DrarivioImageView;

public class SplashScreenFrag extends Fragment {

    /**
     * Uses the hosting activity's class name, so log entries from this fragment appear under that
     * name.
     */
    private static final String TAG = SplashScreen.class.getSimpleName();

    /**
     * Looked up only when a sponsor URL exists; on other paths it stays null.
     */
    private DrarivioImageView mSponsorImage;

    /**
     * Delay in milliseconds, read from settings on a successful profile refresh and used with or
     * without a sponsor image.
     */
    private int displayTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMetricText("Startup Page");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout's own root layout_* attributes are not applied.
        View v = inflater.inflate(R.layout.splash_screen, null);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clearing first makes the refresh start without a held token; the Retry button in
        // showFail repeats these same two calls.
        getApplication().clearToken();
        getApplication().refreshAppProfile(mReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels any pending navigation so none runs after detach, when getActivity() would
        // return null and finish() would throw.
        mHandler.removeCallbacks(startRegistration);
        mHandler.removeCallbacks(startHome);
        mHandler.removeCallbacks(startLogin);
    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        
        // Every result goes to the application first, including ones without an action or with
        // unhandled result codes.
        getApplication().onReceiveResult(resultCode, resultData);
        String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");

        if (DrarivioBaseApplication.isDebugging())
            Log.d(TAG, String.format("%s resultcode: %s", action, resultCode));

        // Only results that carry an action are handled here, and of those only STATUS_ERROR and
        // STATUS_DONE; other codes fall through.
        if (action != null) {
            switch (resultCode) {
            
            /* Critical failure */
            case DrarivioBusinessService.STATUS_ERROR:
                {
                    
                    // Any action that fails with STATUS_ERROR gets this dialog; Retry reruns
                    // decideFate rather than repeating the failed request.
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mHandler.post(decideFate());
                        }
                    });
                    b.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                    b.setMessage(R.string.error_critial);
                    b.show();
                    Log.e(TAG, String.format("Critical failure on action %s", action));
                    break;
                }
            /* Request complete */
            case DrarivioBusinessService.STATUS_DONE:
                {

                    // The token result matters only when it fails: any status type other than 0
                    // goes to showFail, and success needs no further step.
                    if (action.equals("com.drarivio.private.intent.ACTION_GET_APP_TOKEN")) {
                        Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                        if (p != null && p instanceof Status) {
                            if (((Status)p).getStatusType() != 0) {
                                showFail(((Status)p));
                            }
                        }
                    }

                    /* After profile refreshed, go to Home or LogIn, or
                     * Register */
                    else if (action.equals("com.drarivio.private.intent.ACTION_GET_APP_PROFILE")) {
                        Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");

                        if (p instanceof Status) {
                            Status s = (Status)p;
                            // Status type 0 is treated as success throughout this method.
                            if (s.getStatusType() == 0) {
                                /* If we have a sponsor image show it; else move on after the display time */
                                displayTime = ApplicationSettingsActivity.getSplashScreenTimeInMillis(getActivity());
                                String url = ApplicationSettingsActivity.getSponsorImageUrl(getActivity());
                                // A blank or whitespace-only URL counts as no sponsor, so
                                // navigation is simply delayed by displayTime.
                                if (url != null && !url.trim().equals("")) {

                                    mSponsorImage = (DrarivioImageView)getView().findViewById(R.id.sponsor);
                                    mSponsorImage.setVisibility(View.VISIBLE);
                                    
                                    // The id is the URL's hash, so the same URL always yields the
                                    // same id; the timestamp is the current time.
                                    Image image = new Image(url.hashCode(), System.currentTimeMillis(), url);
                                    mSponsorImage.setDrarivioImage(image);
                                    
                                    // The whole view takes the tap; sponsorTouch decides whether
                                    // it actually skips ahead.
                                    getView().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            sponsorTouch(v);
                                        }});
                                    
                                    // The display timer starts only after the download finishes,
                                    // so displayTime counts from when the image can appear.
                                    mImageLoader.loadImage(mSponsorImage, new ImageLoader.ImageDownloadingListener() {
                                        
                                        @Override
                                        public void onFinishedDownloading() {
                                            // The listener is not cancelled in onDetach, so it can
                                            // fire with no activity; returning here avoids using a
                                            // null activity.
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            getActivity().getWindow().setBackgroundDrawableResource(R.drawable.background_light);
                                            mSponsorImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.sponsor_enter));
                                            // decideFate runs now and cancels pending runnables;
                                            // its choice runs after the full display time.
                                            mHandler.postDelayed(decideFate(), displayTime);
                                        }
                                    });
                                } else {
                                    // postDelayed returns false when the message cannot be queued;
                                    // that case is only logged and nothing navigates.
                                    if (!mHandler.postDelayed(decideFate(), displayTime)) {
                                        Log.e(TAG, "Failed to post after profile refresh");
                                    }
                                }
                            } else if (((Status)s).getStatusType() == 18) {
                                // Status type 18 skips both the sponsor and the display time and
                                // navigates at once.
                                mHandler.post(decideFate());
                            } else {
                                showFail((Status)s);
                            }
                            
                        }
                        else {
                            // Reached for null as well, since instanceof is false for null; the
                            // activity ends with a short toast.
                            Toast.makeText(getActivity(), R.string.error_unrecoverable, Toast.LENGTH_SHORT)
                                    .show();
                            getActivity().finish();
                        }

                    } else if (action.equals("com.drarivio.private.intent.ACTION_LOGIN")) {
                        // A missing response is replaced by an unknown-error Status so the failure
                        // branch below still has a type and a message.
                        Status s = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                        if (s == null) {
                            s = new Status();
                            s.setMessage(getApplication().getString(R.string.error_unknown));
                            s.setStatusType(Status.UNKNOWN_ERROR);
                        }
                        if (s.getStatusType() == 0) {
                            // Finishing after starting home removes the splash from the back
                            // stack.
                            getApplication().startHomeActivity(getActivity(), false);
                            getActivity().finish();
                            if (DrarivioBaseApplication.isDebugging())
                                Log.d(TAG, "starting from reciever");
                        } else {
                            Log.e(TAG, "Problem logging in " + s.toString());
                            // The four credential statuses skip the dialog. Any other failure gets
                            // Retry, which reruns decideFate; with unchanged settings that usually
                            // picks startHome again and so tries another login.
                            if( !(s.getStatusType() == Status.INVALID_PASSWORD || s.getStatusType() == Status.INVALID_USER ||
                            		s.getStatusType() == Status.PASSWORD_MISMATCH ||
                            		s.getStatusType() == Status.INVALID_UNIQUEID)) {
                                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                                b.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mHandler.post(decideFate());
                                    }
                                });
                                b.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().finish();
                                    }
                                });
                                b.setMessage(s.getMessage());
                                b.show();
                            }
                            else {
                            	/* If they aren't logged in, remove their registered status
                            	 * so they have to relogin */
                            	UserManager.getInstance().setUserHasRegistered(false);
                            	// With the registered flag now false, decideFate cannot take the
                            	// remember-password branch. Unless registration is bypassed, the
                            	// user lands on registration when no ID is needed, otherwise on
                            	// login.
                            	if(!mHandler.post(decideFate()))
                            		Log.e(TAG, "Failed to post runnable after set user");
                            }

                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles a failed token or profile result. Home is opened directly only when app settings
     * were received before and bypass is allowed; both must be true. Otherwise a dialog appears
     * whose Retry repeats the token clear and profile refresh, unlike the other retry dialogs,
     * which rerun decideFate.
     */
    private void showFail(Status s) {
        boolean hasAppSettings = ApplicationSettingsActivity.hasReceivedAppSettings(getActivity());
        boolean canPass = ApplicationSettingsActivity.canBypassSplashWithOutAppSettingSync(getActivity());
        if (hasAppSettings && canPass) {
            /* User can skip app settings sync and we have app settings */
            getApplication().startHomeActivity(getActivity(),false);
            getActivity().finish();
            // The toast appears only in debug builds and is shown after the activity has been
            // asked to finish.
            if (DrarivioBaseApplication.isDebugging())
                Toast.makeText(getActivity(),
                        "Debug Message: Could not connnect to drarivio server. This will not display on production builds",
                        Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getApplication().clearToken();
                    getApplication().refreshAppProfile(mReceiver);
                }
            });
            b.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            b.setMessage(s.getMessage());
            b.show();
        }
    }

    /**
     * When settings allow skipping, this cancels the delayed navigation and runs decideFate's
     * choice at once; otherwise the tap is ignored.
     */
    private void sponsorTouch(View v) {
        if (ApplicationSettingsActivity.canSkipSponsor(getActivity())) {
            mHandler.removeCallbacks(startRegistration);
            mHandler.removeCallbacks(startHome);
            mHandler.removeCallbacks(startLogin);
            mHandler.post(decideFate());
        }
    }

    /**
     * Opens registration with the application's registration fields, then closes the splash.
     */
    Runnable startRegistration = new Runnable() {
        @Override
        public void run() {
            startActivity(IntentSupport.newRegisterIntent(getActivity(), getApplication().getRegFields()));
            getActivity().finish();
        }
    };

    /**
     * If the user is not logged in, a login is started and the splash stays open until the
     * ACTION_LOGIN result arrives in onReceiveResult; if logged in, it goes home directly.
     */
    Runnable startHome = new Runnable() {
        @Override
        public void run() {
            if ( !getApplication().isLoggedIn() ) {
                if (DrarivioBaseApplication.isDebugging())
                    Log.d(TAG, "starting login routine in startHome runnable.");
                getApplication().startLogInRoutine(mReceiver);
            } else {
                getApplication().startHomeActivity(getActivity(), false);
                getActivity().finish();
                if (DrarivioBaseApplication.isDebugging())
                    Log.d(TAG, "starting from runnable");
            }
        }
    };

    /**
     * Opens the login screen and closes the splash.
     */
    Runnable startLogin = new Runnable() {
        @Override
        public void run() {
        	startActivity(new Intent(getActivity(), LoginActivity.class));
        	getActivity().finish();
        }
    };

    /**
     * Cancels pending navigation, then picks one runnable by priority. Bypassed registration gives
     * home. Remember-password plus registered gives home. Unregistered with no user-provided ID
     * gives registration. Anything else gives login. For example, registered but not remembering
     * the password gives login, while unregistered with a user-provided ID also gives login.
     * Because calling it cancels pending work and may register the user, its result should be
     * posted right away.
     */
    private Runnable decideFate() {
        mHandler.removeCallbacks(startRegistration);
        mHandler.removeCallbacks(startHome);
        mHandler.removeCallbacks(startLogin);

        Runnable n;
        // The flags are read on every call, so a rerun after the registered flag changes sees the
        // new state.
        boolean remPass = UserManager.getInstance().rememberUserPassword();
        boolean isReg = UserManager.getInstance().isUserRegistered();
        boolean userProvideId = ApplicationSettingsActivity.shouldUserProvideID(getActivity());
        boolean bypassReg = ApplicationSettingsActivity.getBypassReg(getActivity());
          
        if (bypassReg){
        	// An unregistered user is registered, with a null argument, before home is chosen;
        	// already-registered users are not registered again.
        	if(!UserManager.getInstance().isUserRegistered())
        		getApplication().registerUser(null);
            if (DrarivioBaseApplication.isDebugging())
				Log.d(TAG, "returning start home from bypass reg.");
            n = startHome;
        } else if (remPass && isReg) {
            if (DrarivioBaseApplication.isDebugging())
				Log.d(TAG, "returning start home on rempass & reg");
            n = startHome;
        } else if (!isReg && !userProvideId) {
        	if (DrarivioBaseApplication.isDebugging())
        		Log.d(TAG, "return start reg from not isReg and notUserProvidedId");
            n = startRegistration;
        } else {
        	if (DrarivioBaseApplication.isDebugging())
        		Log.d(TAG, "return start login last else");
        	n = startLogin;
        }
        return n;
    }
}
