/*
 * A multi-select preference whose selections live as a boolean array in the field object and are
 * saved as one string through Groups. setField unpacks the saved string. The dialog edits a copy
 * of the array, and its Ok button copies the result back. onDialogClosed saves the field's array
 * and sets the title to the checked labels joined by commas.
 */
package com.drarivio.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.drarivio.entity.Groups;
import com.drarivio.entity.RegistrationField;

public class MultiChoicePreference extends DrarivioDialogPreferences implements DialogInterface.OnMultiChoiceClickListener {

	protected RegistrationField mFieldInfo;

	/**
	 * Exists only while a dialog is built or open. Its indexes match the human choices.
	 */
	private boolean[] mPendingChoices;
	
	public MultiChoicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setField(RegistrationField f) {
		mFieldInfo = f;
		setSummary(f.getFieldName());

		String value = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(mFieldInfo.getKey(), "");
		// The stored string is unpacked into the field's selection array, which the dialog then
		// edits through a copy.
		mFieldInfo.setSelectedChoices(Groups.getArrayFromPrefString(value));
		
		setTitle(setText());
	}
	
	@Override
	public void setAllFields(RegistrationField[] regFields) {}

	/**
	 * With choices [A,B,C] and [true,false,true], the loop builds "A, C, " and the trailing ", "
	 * is trimmed to "A, C". Nothing checked gives "".
	 */
	protected String setText(){
		String display = "";
	    for(int i=0; i<mFieldInfo.getSelectedChoices().length; i++){
	    	if(mFieldInfo.getSelectedChoices()[i]){
	    		display += mFieldInfo.getHumanChoices()[i] + ", ";
	    	}
	    }
	    if(display.length() >= 2)
	    	display = display.substring(0, display.length()-2);
	    
	    
	    return display;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		// Saves whether or not Ok was pressed. Without Ok the field's array is unchanged, so the
		// earlier selection is written again.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(mFieldInfo.getKey(), getPrefString()).commit();
		
		setTitle(setText());
	}
	
	public String getPrefString(){
		return Groups.getPrefString(mFieldInfo.getSelectedChoices());
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder b) {
		super.onPrepareDialogBuilder(b);

		// A copy of the field's array is handed to the dialog, and onClick writes into it; the
		// copy is applied to mFieldInfo only when Ok is pressed.
		mPendingChoices = mFieldInfo.getSelectedChoices().clone();
		b.setMultiChoiceItems(mFieldInfo.getHumanChoices(), mPendingChoices, this);
		b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mFieldInfo.setSelectedChoices(mPendingChoices);
				setText();
			}
		});
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the index of the tapped item in the human choices.
		mPendingChoices[which] = isChecked;
	}

	@Override
	protected boolean callChangeListener(Object newValue) {
		return true;
	}
	
}
