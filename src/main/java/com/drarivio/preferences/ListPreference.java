/*
 * A single-choice list preference for a registration field. It shows the field's human-readable
 * choices and stores the matching computer value, and its title is the human label of the stored
 * value.
 */
package com.drarivio.preferences;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.drarivio.entity.RegistrationField;

public class ListPreference extends android.preference.ListPreference {

	RegistrationField mField;
	
	public ListPreference(Context c) {
		super(c);
	}
	
	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setField(RegistrationField f){
		mField = f;
		
		this.setKey(mField.getKey());
		this.setSummary(mField.getFieldName());
		this.setDialogTitle(mField.getFieldName());
		// Entries and entry values are parallel arrays, matched by index.
		this.setEntries(mField.getHumanChoices());
		this.setEntryValues(mField.getComputerChoices());
		
		setTitle(getHumanReadable(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "")));
	}

	@Override
	protected boolean callChangeListener(Object newValue) {
		setTitle(getHumanReadable((String) newValue));
		// Every value is accepted, with no regex check.
		return true;
	}
	
	/**
	 * Linear search by index. With computer choices ["m","f"] and human ["Male","Female"], the
	 * value "f" gives pos 1, so "Female". An unmatched or empty value gives "".
	 */
	private String getHumanReadable(String value){
		int pos = -1;
		for(int i=0; i<mField.getComputerChoices().length; i++){
			if(mField.getComputerChoices()[i].equals(value)){
				pos = i;
				break;
			}
		}
		return pos > -1 ? mField.getHumanChoices()[pos] : ""; 
	}
	
}
