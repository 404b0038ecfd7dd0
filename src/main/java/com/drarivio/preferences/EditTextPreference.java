/*
 * An edit-text preference for one registration field. setField sets its key, dialog title, hint,
 * input type and summary, the title mirrors the saved value, and new values must match the field's
 * regex.
 */
package com.drarivio.preferences;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.drarivio.entity.RegistrationField;
import com.drarivio.util.Utils;

public class EditTextPreference extends android.preference.EditTextPreference {

	RegistrationField mField;

	public EditTextPreference(Context context) {
		super(context);
	}

	@Override
	public CharSequence getTitle() {
		// The title is re-read from shared preferences on every call, so it always shows the
		// stored value. This also overrides any title set elsewhere.
		setTitle(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), ""));
		return super.getTitle();
	}

	public void setField(RegistrationField f){
		mField = f;


		setKey(mField.getKey());
		setDialogTitle(mField.getFieldName());
		getEditText().setHint(mField.getFieldName());
		getEditText().setInputType(mField.getInputType());


		setTitle(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), ""));

		// For example, the name "Email" with the summary "used to sign in" gives "Email - used to
		// sign in". A null summary leaves just "Email".
		StringBuilder summary = new StringBuilder(mField.getFieldName());
		if(mField.getFieldSummary() != null){
			summary.append(" - ");
			summary.append(mField.getFieldSummary());
		}
		setSummary(summary.toString());
	}

	@Override
	protected boolean callChangeListener(Object newValue) {
		boolean isValid = Utils.checkAgainstRegEx((String)newValue, mField.getRegEx());
		if(isValid){
			setTitle((String)newValue);
		}
		else {
			Toast.makeText(getContext(), mField.getInvalidMessage(), Toast.LENGTH_SHORT).show();
		}
		
		return isValid;
	}

}
