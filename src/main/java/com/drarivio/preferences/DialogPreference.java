/*
 * A base dialog preference bound to one registration field. setField copies the field's key and
 * name onto the preference and shows the saved value as the title. callChangeListener accepts a
 * new value only if it matches the field's regex.
 */
package com.drarivio.preferences;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.drarivio.entity.RegistrationField;
import com.drarivio.util.Utils;

public abstract class DialogPreference extends android.preference.DialogPreference  {
	
	RegistrationField mField;

	public DialogPreference(Context context) {
		super(context, null);
	}

	public void setField(RegistrationField f){
		mField = f;
		
		this.setKey(mField.getKey());
		this.setDialogTitle(mField.getFieldName());
		// The title shows the saved value, or "" when nothing is stored. The summary carries the
		// field name.
		setTitle(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), ""));
		setSummary(mField.getFieldName());
	}
	
	@Override
	protected boolean callChangeListener(Object newValue) {
		// Returning false rejects the value so it is not stored. The toast shows the field's own
		// invalid message.
		boolean isValid = Utils.checkAgainstRegEx((String)newValue, mField.getRegEx());
		if(isValid == false) {
			Toast.makeText(getContext(), mField.getInvalidMessage(), Toast.LENGTH_SHORT).show();
		}
		else {
			setTitle((String)newValue);
		}
		
		return isValid;
	}
	
}
