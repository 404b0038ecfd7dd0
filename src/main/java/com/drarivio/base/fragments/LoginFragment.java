/*
 * Runs the sign-in screen. It resets the current user, pre-fills the saved id, and wires the
 * login, register and forgot-password controls plus an optional Facebook login button. Typed
 * credentials (onLogin) and a completed Facebook profile request both end in doLogin, which
 * disables the login button, shows progress and starts the application's login routine with
 * mReceiver. The outcome arrives in onReceiveResult: success opens the home screen, a refusal
 * after Facebook sign-in opens registration, and other failures show a toast and re-enable login.
 * Registration is started with REGISTER_CODE and its result is handled in onActivityResult.
 */
package com.drarivio.base.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.drarivio.base.R;
import com.drarivio.base.activities.ActivityResetPassword;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Status;
import com.drarivio.entity.User;
import com.drarivio.misc.UserManager;
import com.drarivio.util.IntentSupport;

import java.util.Arrays;

public class LoginFragment extends Fragment {

	private CheckBox mCheckBox;
	private EditText mUser, mPassword;
	private static final int REGISTER_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMetricText("Login");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_layout, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The user is cleared before initUser runs, so on each activity creation the fields below
		// are filled from a freshly initialised current user.
		UserManager.getInstance().clearUser();
		getApplication().initUser();
		mCheckBox = (CheckBox) getView().findViewById(R.id.remember_password);
		if (mCheckBox != null) {

			mCheckBox.setChecked(UserManager.getInstance().rememberUserPassword());
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The checkbox writes straight through to UserManager, so no separate save
					// step exists.
					UserManager.getInstance().setRememberPassword(isChecked);
				}
			});
		}
		mUser = (EditText) getView().findViewById(R.id.reg_id);
		mPassword = (EditText) getView().findViewById(R.id.reg_password);

		TextView forgotpw = (TextView) getView().findViewById(R.id.forgotpw);
		// The label is wrapped in u tags and rendered through Html.fromHtml so it shows
		// underlined.
		forgotpw.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.button_forgot_password_))));
		forgotpw.setVisibility(View.VISIBLE);
		forgotpw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onForgot(v);
			}
		});

		mUser.setText(getApplication().getCurrentUser().getUniqueId());

		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Go key submits. Returning false leaves the event to the default editor
				// handling as well.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					onLogin(v);
				}
				return false;
			}
		});
		View loginButton = getView().findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onLogin(v);
			}
		});

		View registerbutton = getView().findViewById(R.id.register);
		registerbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRegister(v);
			}
		});

		LoginButton facebook = (LoginButton) getView().findViewById(R.id.facebook_login);
		// The Facebook button is set up only when the manifest supplies an application id;
		// otherwise it keeps its layout visibility and gets no callback.
		if (facebook != null && Utility.getMetadataApplicationId(getActivity()) != null) {

			Session session = Session.getActiveSession();
			// An open session is closed and handed to the button, so the user has to sign in
			// through the button again.
			if (session != null && session.isOpened()) {
				session.close();
				facebook.setSession(session);
			}

			facebook.setVisibility(View.VISIBLE);
			facebook.setReadPermissions(Arrays.asList("email"));

			facebook.setSessionStatusCallback(new Session.StatusCallback() {

				@Override
				public void call(final Session session, SessionState state, Exception exception) {
					// Only the opened state acts; other state changes reach this callback and are
					// ignored.
					if (session.isOpened()) {
						final String token = session.getAccessToken();

						showProgress(true);

						Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

							@Override
							public void onCompleted(GraphUser user, Response response) {
								// If the profile request returns an error, nothing further happens
								// here.
								if (response.getError() == null) {
									// Marking SSO use is what makes onReceiveResult send a refused
									// login to registration instead of showing an error toast.
									PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(getString(R.string.key_sso_used), true).commit();
									getApplication().removeFieldsForSSOIfNeeded();
									User u = getApplication().getCurrentUser();

									// The unique id joins a prefix, the user id and the username;
									// for example, id 42 and username jo give facebook.42.jo.
									u.setUniqueId("facebook." + user.getId() + "." + user.getUsername());
									u.setFirstName(user.getFirstName());
									u.setLastName(user.getLastName());
									u.setUsername(user.getUsername());
									u.setSocial("FACEBOOK");
									u.setSocialToken(token);
									u.setEmail((String) user.getProperty("email"));

									UserManager.getInstance().updateUserPreferences(u);
									doLogin();
								}
							}
						});
					}
				}
			});
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login is re-enabled whenever a started activity returns, since doLogin had disabled it.
		getView().findViewById(R.id.login).setEnabled(true);
		// A successful registration goes straight home. Any other result closes an open Facebook
		// session, so the button starts signed out.
		if (requestCode == REGISTER_CODE && resultCode == Activity.RESULT_OK) {

			startActivity(IntentSupport.newAppHomeIntent(getActivity(), false));
			getActivity().finish();
		} else {
			Session s = Session.getActiveSession();
			if (s != null && s.isOpened()) {
				s.close();
				((LoginButton) getView().findViewById(R.id.facebook_login)).setSession(s);
			}
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		getApplication().onReceiveResult(resultCode, resultData);
		String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
		// Only a finished login action is handled here; other actions and statuses fall through to
		// the error check below.
		if (resultCode == DrarivioBusinessService.STATUS_DONE && "com.drarivio.private.intent.ACTION_LOGIN".equals(action)) {
			showProgress(false);
			Status s = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
			// A missing status sets the local resultCode to 2 before the STATUS_ERROR check below.
			if (s == null) {
				resultCode = 2;
			} else {
				// Status type 0 counts as success, and the return skips the error handling below.
				if (s.getStatusType() == 0) {
					startActivity(IntentSupport.newAppHomeIntent(getActivity(), false));
					getActivity().finish();
					return;
				} else {

					// After a Facebook sign-in, a refusal leads to registration with the
					// application's registration fields instead of a toast.
					if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.key_sso_used), false)) {
						startActivityForResult(IntentSupport.newRegisterIntent(getActivity(), getApplication().getRegFields()), REGISTER_CODE);
					} else {

						// Invalid user, invalid password and password mismatch get fixed messages;
						// any other status shows the message carried in the Status.
						if (s.getStatusType() == Status.INVALID_USER) {
							Toast.makeText(getActivity(), R.string.invaid_id, Toast.LENGTH_LONG).show();
						} else if (s.getStatusType() == Status.INVALID_PASSWORD || s.getStatusType() == Status.PASSWORD_MISMATCH) {
							Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), s.getMessage(), Toast.LENGTH_LONG).show();
						}
						getView().findViewById(R.id.login).setEnabled(true);
					}
				}
			}
		}

		// A service error hides progress, reports a generic login error and re-enables the button
		// so the user can retry.
		if (resultCode == DrarivioBusinessService.STATUS_ERROR) {
			showProgress(false);
			Toast.makeText(getActivity(), R.string.error_unknown_login, Toast.LENGTH_LONG).show();
			getView().findViewById(R.id.login).setEnabled(true);
		}
	}

	public void onForgot(View v) {
		Intent i = new Intent(getActivity(), ActivityResetPassword.class);
		// The reset-password screen is opened with ads turned off through EXTRA_USE_ADS.
		i.putExtra(DrarivioBaseActivity.EXTRA_USE_ADS, false);
		startActivity(i);
	}

	public void onRegister(View v) {
		// Any current user is logged out, and the typed id and password are handed to UserManager
		// before registration starts.
		getApplication().logOut(false);
		UserManager.getInstance().setuniqueID(mUser.getText().toString());
		UserManager.getInstance().setPW(mPassword.getText().toString());
		startActivityForResult(IntentSupport.newRegisterIntent(getActivity(), getApplication().getRegFields()), REGISTER_CODE);
	}

	public void onLogin(View v) {
		// An existing login is ended first so the typed credentials replace it on the current
		// user.
		if (getApplication().isLoggedIn()) {
			getApplication().logOut(false);
		}
		getApplication().getCurrentUser().setUniqueId(mUser.getText().toString());
		getApplication().getCurrentUser().setPassword(mPassword.getText().toString());
		doLogin();
	}

	private void doLogin() {
		// The button stays disabled while the routine runs. It is re-enabled on a service error, a
		// refused login without SSO, or any activity result.
		getView().findViewById(R.id.login).setEnabled(false);
		UserManager.getInstance().setNeedsBackEndSync(true);
		showProgress(true);
		getApplication().startLogInRoutine(mReceiver);
	}
}
