/*
 * A vertical form for changing the password: a masked field for the current password above an
 * inflated PwWidget for the new one. Every edit of the current-password field is compared with the
 * password held by UserManager, and only an exact match enables the new-password widget, while a
 * mismatch disables it and reports false to the listener. The widget then reports through
 * passwordMatchChange, and the listener hears true only when its entries match while it is
 * enabled. Listener calls are skipped until setPreferenceListener has been called.
 */
package com.drarivio.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drarivio.base.R;
import com.drarivio.entity.RegistrationField;
import com.drarivio.misc.UserManager;
import com.drarivio.registration.widget.PwWidget;

public class ChangePWView extends LinearLayout implements TextWatcher,
		PwWidget.PasswordReadyListener {

	public interface PreferenceListener {
		public void okButtonStateChange(boolean doEnable);
	}

	EditText mEditText;
	PwWidget mPWWidget;
	PreferenceListener mListener;

	public ChangePWView(Context context) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setPadding(20, 20, 20, 20);

		// Get the old password
		mEditText = new EditText(context);
		mEditText.setSingleLine(true);
		mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEditText.setTransformationMethod(new PasswordTransformationMethod());
		mEditText.setHint(R.string.label_current_password);
		mEditText.addTextChangedListener(this);
		mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mEditText.setId(R.id.old_pw);
		addView(mEditText);

		// then the New password widget
		PwWidget pwWidget = (PwWidget) View.inflate(context,
				R.layout.reg_pw_widget_pref, null);
		addView(pwWidget);
		mPWWidget = pwWidget;

		mPWWidget.setPasswordReadyListener(this);
		// Starts disabled so a new password cannot be entered before the current one has been
		// typed correctly.
		mPWWidget.setEnabled(false);

	}

	public void setFieldInfo(RegistrationField fieldInfo) {
		mPWWidget.setFieldInfo(fieldInfo);
	}

	public void setPreferenceListener(PreferenceListener listener) {
		mListener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// not used
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// not used.
	}

	@Override
	public void afterTextChanged(Editable s) {

		// The check is an exact, case-sensitive comparison run on every keystroke, so typing the
		// right password enables the widget only once its last character is entered.
		if (s.toString()
				.equals(UserManager.getInstance().getPasswordString())) {
			mPWWidget.setEnabled(true);
		} else {
			mPWWidget.setEnabled(false);

			// A match does not report true here; the OK button is enabled only later, by
			// passwordMatchChange.
			if (mListener != null) {
				mListener.okButtonStateChange(false);
			}
		}
	}

	public void clearViews() {
		if (mEditText != null) {
			// Emptying the field runs afterTextChanged again, so the widget's enabled state and
			// the listener are updated by that path.
			mEditText.setText("");
			mPWWidget.clearViews();
		}
	}

	public String getPassword() {
		return mPWWidget.getValue();
	}

	@Override
	public void passwordMatchChange(boolean doMatch) {

		// Both checks are needed: matching entries left in a widget that was disabled by a later
		// edit of the current password must not enable OK.
		if (doMatch && mPWWidget.isEnabled()) {

			if (mListener != null) {
				mListener.okButtonStateChange(true);
			}
		} else {
			if (mListener != null) {
				mListener.okButtonStateChange(false);
			}
		}
	}

}
