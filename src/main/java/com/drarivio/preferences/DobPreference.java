/*
 * A birthday preference edited through a custom DatePicker with its year hidden, placed in a
 * centered LinearLayout. onCreateDialogView makes the empty container, and onBindDialogView moves
 * the one picker into it each time the dialog opens. onDialogClosed validates the picker's value
 * and saves it when OK is pressed. Titles show the stored date as month name and day.
 */
package com.drarivio.preferences;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drarivio.entity.RegistrationField;
import com.drarivio.registration.widget.DatePicker;
import com.drarivio.util.Utils;

import java.util.Calendar;

public class DobPreference extends DialogPreference {

	/**
	 * One picker is reused across every opening of the dialog.
	 */
	DatePicker mPicker = new DatePicker(getContext());
	
	public DobPreference(Context context) {
		super(context);
		mPicker.hideYear();
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		DatePicker picker = mPicker;
		// The picker is reloaded from the stored value on each bind, so edits from a cancelled
		// dialog do not carry over.
		mPicker.setValue(getSharedPreferences().getString(getKey(), ""));

		// A view can have only one parent, and the picker may still sit in an earlier dialog's
		// layout. It is detached first, and left alone if it is already in this view.
		ViewParent oldParent = mPicker.getParent();
		if (oldParent != view) {
			if (oldParent != null) {
				((ViewGroup) oldParent).removeView(picker);
			}
			((LinearLayout)view).addView(mPicker);
		}
	}
	
	/**
	 * Expects "month/day/year". For example, "3/7/1990" sets MONTH to 2 (zero-based, March) and
	 * day 7, giving "March 07". A value that does not split into three parts gives "". A
	 * non-numeric part throws NumberFormatException.
	 */
	private String parseTitle(String value){
		
		Calendar c = Calendar.getInstance();
		String[] vals = value.split("/");
		String s = "";
		if(vals.length == 3){
			c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(vals[1]));
			c.set(Calendar.MONTH, Integer.valueOf(vals[0]) - 1);
			c.set(Calendar.YEAR, Integer.valueOf(vals[2]));
			s = DateFormat.format("MMMM dd", c).toString();
		}
		
		return s;
	}
	
	@Override
	public void setField(RegistrationField f) {
		super.setField(f);
		
		// Replaces the raw stored value set by super with the formatted date.
		setTitle(parseTitle(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "")));
	}
	
    @Override
    protected View onCreateDialogView() {
        LinearLayout l = new LinearLayout(getContext());
        l.setGravity(Gravity.CENTER);

        return l;
    }
    
	@Override
	protected boolean callChangeListener(Object newValue) {
		boolean isValid = Utils.checkAgainstRegEx((String)newValue, mField.getRegEx());
		if(isValid == false) {
			Toast.makeText(getContext(), mField.getInvalidMessage(), Toast.LENGTH_SHORT).show();
		}
		else {
			setTitle(parseTitle((String)newValue));
		}
		return isValid;
	}
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Short-circuit: validation runs only on OK, and a valid value is written to the default
        // shared preferences under this key.
        if (positiveResult && callChangeListener(mPicker.getValue())) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(getKey(), mPicker.getValue()).commit();
        }
    }
}
