/*
 * Builds a registration form from the application's configured field list, one widget per field,
 * prefilling most widgets from the user manager and storing entered values in the default shared
 * preferences. Values are written there when Next is pressed and when state is saved while the
 * form is visible. The fragment also listens to those preferences, so a stored date of birth
 * becomes a stored age and a stored group string becomes group membership flags. The Next handler
 * then compares the stored age with 13 and, when an under-13 address is configured, offers that
 * address instead of continuing. The listener is registered on attach and removed on detach.
 */
package com.drarivio.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.DrarivioWebActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.entity.Groups;
import com.drarivio.entity.RegistrationField;
import com.drarivio.misc.UserManager;
import com.drarivio.registration.widget.AbsRegistrationChild;
import com.drarivio.registration.widget.DatePicker;
import com.drarivio.util.IntentSupport;

public class RegistrationFragment extends AbsRegistrationFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public final static String TAG = RegistrationFragment.class.getSimpleName();
    public final static String EXTRA_FIELDS = "com.drarivio.private.EXTRA_FIELDS";
    /**
     * Field definitions the form is built from. They are read in onCreateView, so a replacement
     * through setFields only affects views created afterwards.
     */
    RegistrationField[] fields;
    /**
     * Reset on every view creation and set to true when the field list contains a password field.
     */
    boolean passwordGiven;

    public RegistrationFragment() {

    }

    public void onAttach(Activity a) {
        super.onAttach(a);
        // Registered here and unregistered in onDetach, so date-of-birth and group changes are
        // tracked while the fragment is attached.
        PreferenceManager.getDefaultSharedPreferences(a).registerOnSharedPreferenceChangeListener(
                this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMetricText("Registration");
        setRetainInstance(false);
        fields = getApplication().getRegFields();
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.title_register);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a shown form has widgets to read, because rememberViews looks up the layout through
        // getView().
        if (isVisible()) {
            rememberViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.registrationlayout, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.reg_layout);
        // The terms link stays hidden unless a terms address is configured. The click handler
        // reads the address again instead of capturing this value.
        if (ApplicationSettingsActivity.getTermsOfServiceUrl(getActivity()) != null) {
            TextView t = (TextView) v.findViewById(R.id.terms_link);
            t.setVisibility(View.VISIBLE);
            t.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), DrarivioWebActivity.class);
                    i.setData(Uri.parse(ApplicationSettingsActivity
                            .getTermsOfServiceUrl(getActivity())));
                    i.putExtra(DrarivioBaseActivity.EXTRA_HIDE_HOME_BUTTON, true);
                    startActivity(i);
                }
            });
        }
        passwordGiven = false;
        // Widgets appear in the same order as the field array. Each id picks a widget layout and a
        // prefill source. Text box and multichoice widgets get no prefill, a custom field supplies
        // its own layout resource, and an unrecognised id is only logged and adds no widget.
        for (int i = 0; i < fields.length; i++) {
            AbsRegistrationChild child = null;
            if (fields[i].getId() == R.id.reg_id) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_userid_widget,
                        null);
                child.setValue(UserManager.getInstance().getUninqueId());
            } else if (fields[i].getId() == R.id.reg_password) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.reg_pw_widget, null);
                child.setValue(UserManager.getInstance().getPasswordString());
                passwordGiven = true;
            } else if (fields[i].getId() == R.id.reg_age) {
                child = (AbsRegistrationChild) inflater
                        .inflate(R.layout.registration_age_widget, null);
                child.setValue(UserManager.getInstance().getAge());
            } else if (fields[i].getId() == R.id.reg_email) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_email_widget,
                        null);
                child.setValue(UserManager.getInstance().getEmail());
            } else if (fields[i].getId() == R.id.reg_first_name) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_name_widget,
                        null);
                child.setValue(UserManager.getInstance().getFirstName());
            } else if (fields[i].getId() == R.id.reg_last_name) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_name_widget,
                        null);
                child.setValue(UserManager.getInstance().getLastName());
            } else if (fields[i].getId() == R.id.reg_nickname) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_name_widget,
                        null);
                child.setValue(UserManager.getInstance().getNickName());
            } else if (fields[i].getId() == R.id.reg_phone) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_phone_widget,
                        null);
                child.setValue(UserManager.getInstance().getPhoneNumber());
            } else if (fields[i].getId() == R.id.reg_zip) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_zip_widget,
                        null);
                child.setValue(UserManager.getInstance().getZip());
            } else if (fields[i].getId() == R.id.reg_dob) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_dob_widget,
                        null);
                child.setValue(UserManager.getInstance().getDob());
            } else if (fields[i].getId() == R.id.reg_business_name) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_name_widget,
                        null);
                child.setValue(UserManager.getInstance().getBusinessName());
            } else if (fields[i].getId() == R.id.reg_spinner) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_spinner_widget,
                        null);
                // Spinner values come from the preference under the field's own key, the same key
                // that rememberViews and handleNextButton write, so a chosen entry survives view
                // recreation. The value is an empty string when nothing is stored.
                child.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString(fields[i].getKey(), ""));
            } else if (fields[i].getId() == R.id.reg_text_box) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_textbox_widget,
                        null);
            } else if (fields[i].getId() == R.id.reg_multichoice) {
                child = (AbsRegistrationChild) inflater.inflate(R.layout.registration_multilist,
                        null);
            } else if (fields[i].getId() == R.id.reg_custom_widget) {
                child = (AbsRegistrationChild) inflater.inflate(fields[i].getCustomWidget(), null);
            } else {
                Log.w(TAG, "Didn't recognize registration ID");
            }

            // Each widget gets its own definition, the whole field array and a reference back to
            // this fragment before it is added to the layout.
            if (child != null) {
                child.setFieldInfo(fields[i]);
                child.setAllFieldInfo(fields);
                child.setRegistrationFragment(this);
                layout.addView(child);
            }

        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Linear search of the form's children for the widget whose field key equals the key of f.
     * Returns the first match, or null if none matches. Requires a created view and a non-null key
     * on f.
     */
    public AbsRegistrationChild getFieldForRegField(RegistrationField f) {
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.reg_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof AbsRegistrationChild) {
                @SuppressWarnings("rawtypes")
                AbsRegistrationChild field = (AbsRegistrationChild) child;
                if (f.getKey().equals(field.getFieldInfo().getKey())) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Writes each valid widget's value under its field key, committing once per field. Invalid
     * widgets are skipped and keep whatever value was stored before.
     */
    private void rememberViews() {
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.reg_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof AbsRegistrationChild) {
                @SuppressWarnings("rawtypes")
                AbsRegistrationChild field = (AbsRegistrationChild) child;
                if (field.isValid()) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString(field.getFieldInfo().getKey(), field.getValue()).commit();
                }
            }
        }
    }

    @Override
    public boolean handleNextButton() {
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.reg_layout);
        StringBuilder b = new StringBuilder();
        // Starts from the base class verdict, so a false result there fails the step even when
        // every field is valid.
        boolean allGood = super.handleNextButton();
        // Stops at the first child that is not a registration widget. A valid value is stored at
        // once even if a later field fails. Each invalid field appends its message followed by a
        // space and a newline.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (!(child instanceof AbsRegistrationChild)) {
                break;
            } else {
                @SuppressWarnings("rawtypes")
                AbsRegistrationChild field = (AbsRegistrationChild) child;
                if (field.isValid()) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString(field.getFieldInfo().getKey(), field.getValue()).commit();
                } else {
                    b.append(field.getFieldInfo().getInvalidMessage() + " \n");
                    allGood = false;
                }
            }
        }
        String age = null;
        boolean underAge = false;
        // Reads the age stored under the age key, which the date-of-birth branch of the listener
        // below writes.
        age = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                getString(R.string.age_key), null);
        try {
            // Under-age holds only when the stored age parses below 13 and an under-13 address is
            // configured. For example, "12" with an address set gives true, and "12" without one
            // gives false.
            if (age != null && Integer.valueOf(age) < 13) {
                underAge = true;
            }
            if (age == null) {
                underAge = false;
            }
            if (ApplicationSettingsActivity.getUnder13Url(getActivity()) == null) {
                underAge = false;
            }
        } catch (NumberFormatException e) {
            // A stored age that is not a number counts as not under age and is removed, because
            // passing null to putString clears the key.
            underAge = false;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putString(getString(R.string.age_key), null).commit();
        }
        if (allGood == false || underAge == true) {

            // Validation errors take priority, so the dialog appears only when every check passed.
            if (allGood == false) {
                // Drops the final newline, so invalid messages A and B appear on the toast as "A
                // \nB ".
                b.deleteCharAt(b.lastIndexOf("\n"));
                Toast.makeText(getActivity(), b.toString(), Toast.LENGTH_LONG).show();
            } else if (underAge == true) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.under_age);

                // Sign Up opens the under-13 address in any app that can view it, or shows the
                // address in a toast if none can. In both cases it then leaves the registration
                // screen.
                builder.setPositiveButton("Sign Up", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent web = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(ApplicationSettingsActivity
                                        .getUnder13Url(getActivity())));
                        if (IntentSupport.isIntentAvailable(getActivity(), web)) {
                            startActivity(web);
                        } else {
                            Toast.makeText(getActivity(),
                                    String.format("Please visit %s", web.getDataString()),
                                    Toast.LENGTH_LONG).show();
                        }
                        // Inside the registration activity the whole activity closes. In any other
                        // host only this fragment's back-stack entry is popped.
                        if(getActivity() instanceof RegistrationActivity) {
                            getActivity().finish();
                        } else {
                            getFragmentManager().popBackStack();
                        }
                    }

                });
                // Cancelling the dialog leaves the form the same way as Sign Up.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(getActivity() instanceof RegistrationActivity) {
                            getActivity().finish();
                        } else {
                            getFragmentManager().popBackStack();
                        }
                    }
                });
                builder.show();
            }

        }

        // The under-age dialog does not change this value. Only the base class and field checks
        // do.
        return allGood;

    }

    public RegistrationField[] getFields() {
        return fields;
    }

    public void setFields(RegistrationField[] fields) {
        this.fields = fields;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // Only the date-of-birth key and the group key are handled. Any other key is ignored.
            if (key.equals(getString(R.string.dob_key))) {
                String dob = sharedPreferences.getString(key, null);
                if (dob != null) {
                    // Expects three slash-separated numbers. The third part is passed as the year,
                    // the first minus one as the month and the second as the day, so "04/15/2000"
                    // becomes getAge(2000, 3, 15). Values with another number of parts are
                    // ignored.
                    String[] vals = dob.split("/");
                    if (vals.length == 3) {
                        try {
                            String age = DatePicker.getAge(Integer.valueOf(vals[2]),
                                    Integer.valueOf(vals[0]) - 1, Integer.valueOf(vals[1]));
                            // Storing the age calls this listener again with the age key, which
                            // matches neither branch.
                            sharedPreferences.edit().putString(getString(R.string.age_key), age)
                                    .commit();
                            if (DrarivioBaseApplication.isDebugging()) {
                                Log.d(TAG, String.format("new age detected %s", age));
                            }
                        } catch (Exception e) {
                            // Parse failures are logged, and the previously stored age stays as it
                            // was.
                            Log.e(TAG, e.toString(), e);
                        }
                    }
                }
            } else if (key.equals(getString(R.string.key_groups))) {
                String prefString = sharedPreferences.getString(key, "");
                // Flags are applied by position, so the i-th flag sets the membership of the i-th
                // application group.
                boolean[] bools = Groups.getArrayFromPrefString(prefString);
                for (int i = 0; i < bools.length; i++) {
                    getApplication().getGroups().getGroups()[i].setUserInGroup(bools[i]);
                }
            }
        } catch (IllegalStateException e) {
            // These two exception types are only logged, so a failure while handling a change
            // stops here and is not passed on.
            Log.e(TAG, e.toString(), e);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString(), e);
        }
    }
}
