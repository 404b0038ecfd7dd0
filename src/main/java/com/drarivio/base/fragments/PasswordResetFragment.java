/*
 * Sends the typed email as a password-reset request through DrarivioBusinessService and shows the
 * outcome. The keyboard action on the email field and the button both call pwreset. pwreset
 * rejects blank input with a toast; otherwise it shows progress and starts the service with the
 * raw text as payload and mReceiver as callback. onReceiveResult handles only the reset action: an
 * error status gives a toast, and a done status hides progress and reads a response that is either
 * a PasswordReset wrapping a Status or a bare Status.
 */
package com.drarivio.base.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.base.R;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.PasswordReset;
import com.drarivio.entity.Status;

public class PasswordResetFragment extends Fragment {

    EditText email;
    Button pwreset;
    TextView message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same string resource that onStart sets as the activity title.
        setMetricText(getApplication().getString(R.string.title_reset_password));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.pw_reset_layout, null);

        email = (EditText) v.findViewById(R.id.reg_email);
        // this catches the enter from the keyboard and submits the reset request
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on any editor action, whatever the actionId, and consumes the event by
                // returning true.
                pwreset();
                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });

        pwreset = (Button) v.findViewById(R.id.forgotpw);
        message = (TextView) v.findViewById(R.id.message);
        pwreset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pwreset();

            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.title_reset_password);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
        if ("com.drarivio.private.intent.ACTION_RESET_PASSWORD".equals(action)) {
            switch (resultCode) {

                case DrarivioBusinessService.STATUS_ERROR:
                    Toast.makeText(getActivity(), R.string.error_during_resetpassword, Toast.LENGTH_SHORT).show();
                    break;

                case DrarivioBusinessService.STATUS_DONE:
                    showProgress(false);
                    Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                    // we can have 2 outcomes: Status or PasswordReset
                    if (p instanceof PasswordReset) {
                        PasswordReset r = (PasswordReset) p;
                        Status s = r.getStatus();

                        // Status type 0 counts as success; the email field and button are hidden
                        // so the request cannot be sent again from this view.
                        if (s.getStatusType() == 0) {
                            message.setText(R.string.reset_complete);
                            email.setVisibility(View.GONE);
                            pwreset.setVisibility(View.GONE);
                        } else if (s.getStatusType() == Status.INVALID_ACCOUNT) {
                            // An invalid account is reported inline in the message view; any other
                            // status type falls through to a toast with the server's message.
                            message.setText(R.string.reset_fail);
                        } else {
                            displayStatus(s);
                        }
                    } else if (p instanceof Status) {
                        // A bare Status response is shown as a toast with its message.
                        displayStatus((Status) p);
                    }
                    break;

            }
        }
    }

    private void displayStatus(Status s) {
        Toast.makeText(getActivity(), s.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void pwreset() {

        String value = email.getText().toString();
        if (!"".equalsIgnoreCase(email.getText().toString().trim())) {
            showProgress(true);
            Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_RESET_PASSWORD",
                    getActivity(), mReceiver);
            i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", value);
            getActivity().startService(i);
        }
        else {
            Toast.makeText(getActivity(), R.string.error_bad_username_password_reset, Toast.LENGTH_SHORT).show();
        }
    }

}
