/*
 * Receives results of the business service's login and registration actions and moves the
 * registration screen on from them. Every result is first passed to the application, and then the
 * action string in the bundle selects a branch. A successful registration starts the login routine
 * with this same receiver, so the login result comes back here and finishes the activity.
 */
package com.drarivio.registration;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Status;

public class RegistrationReceiver extends ResultReceiver {
    /**
     * Supplies the application, the activity and the progress controls. The private helpers below
     * go through it.
     */
    FragmentControls mFragment;

    public RegistrationReceiver(Handler handler, FragmentControls fragment) {

        super(handler);
        mFragment = fragment;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        getApplication().onReceiveResult(resultCode, resultData);
        String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
        if (action != null) {
            if (action.equals("com.drarivio.private.intent.ACTION_LOGIN")) {
                // Done and error results are handled the same way here. Any other code is ignored.
                if (resultCode == DrarivioBusinessService.STATUS_DONE || resultCode == DrarivioBusinessService.STATUS_ERROR) {
                    if (ApplicationSettingsActivity.shouldUserProvideID(getActivity())) {
                        // Any code other than 2 reports RESULT_OK to the calling activity.
                        if (resultCode != 2) {
                            getActivity().setResult(Activity.RESULT_OK); // indicating
                                                                         // that
                                                                         // we
                                                                         // logged
                                                                         // in
                        } else {
                            getActivity().setResult(Activity.RESULT_CANCELED);
                        }
                        getActivity().finish();
                    } else {
                        // When the user does not supply an ID, the progress and registering state
                        // are reset and the home activity is started before this one finishes.
                        mFragment.showProgress(false);
                        mFragment.setRegistering(false);
                        getApplication().startHomeActivity(getActivity(), false);
                        getActivity().finish();// advance to your portion of
                                               // the
                                               // application
                    }
                }

            } else if (action.equals("com.drarivio.private.intent.REGISTER")) {
                // When registration is required, only a done result carrying a Status is acted on.
                // Other results and payloads are ignored.
                if (ApplicationSettingsActivity.getRegIsRequired(getActivity())) {
                    if (resultCode == DrarivioBusinessService.STATUS_DONE) {
                        Parcelable o = resultData
                                .getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                        if (o != null && o instanceof Status) {
                            Status s = (Status) o;
                            // Status type 0 moves on to login. Any other type resets progress and
                            // shows either the invalid-zip text or the status message.
                            if (s.getStatusType() == 0) {
                                getApplication().startLogInRoutine(this);
                            } else {
                                mFragment.setRegistering(false);
                                mFragment.showProgress(false);
                                if (s.getStatusType() == Status.INVALID_ZIPCODE) {
                                    Toast.makeText(getActivity(), R.string.invalid_zip,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), s.getMessage(), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                        }
                    }
                } else {
                    // When registration is optional, even an error result sets RESULT_OK and moves
                    // on to login.
                    if (resultCode == DrarivioBusinessService.STATUS_DONE || resultCode == DrarivioBusinessService.STATUS_ERROR) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getApplication().startLogInRoutine(this);
                    }

                }
            }
        }
    }

    private DrarivioBaseApplication getApplication() {
        return mFragment.getApplication();
    }

    private Activity getActivity() {
        return mFragment.getActivity();
    }

}
