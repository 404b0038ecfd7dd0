/*
 * A phone-number variant of the server-checked text preference that formats the stored number with
 * PhoneNumberUtils for its title.
 */
package com.drarivio.preferences;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

import com.drarivio.entity.RegistrationField;

public class PhonePreference extends CheckUserPreference {

	public PhonePreference(Context context) {
		super(context);
	}
	
	@Override
	public void setField(RegistrationField f) {
		super.setField(f);
		
		String phone = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
		// An empty stored value keeps the title set by super.
		if(!phone.equals(""))
			setTitle(PhoneNumberUtils.formatNumber(phone));
	}

}
