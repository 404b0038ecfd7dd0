/*
 * A unique-id variant of the server-checked text preference that hands a value passing the regex
 * check to UserManager as the new user name.
 */
package com.drarivio.preferences;

import android.content.Context;

import com.drarivio.misc.UserManager;

public class UniqueIdPreference extends CheckUserPreference {

	public UniqueIdPreference(Context context) {
		super(context);
	}
	

	@Override
	protected boolean callChangeListener(Object newValue) {
		boolean didUpdate = super.callChangeListener(newValue);
		
		if(didUpdate == true){
			UserManager.getInstance().setNewUserName((String)newValue);   		
		}
		
		// Always false, so the preference framework never stores the value itself. The value is
		// only passed to UserManager.
		return false;
	}

}
