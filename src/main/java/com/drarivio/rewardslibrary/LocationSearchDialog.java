/*
 * A dialog that asks for search text and for either a zip code or the current location. The button
 * and the keyboard's Done action both run done(). That method rejects a malformed zip with a toast
 * and keeps the dialog open. Otherwise it passes the text, and the zip or null, to the listener
 * and dismisses the dialog. setListener must be called before the user submits.
 */
package com.drarivio.rewardslibrary;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LocationSearchDialog extends DialogFragment implements TextView.OnEditorActionListener {

    public interface LocationSearchDialogListener {
        void onFinishDialog(String inputText, String zipCode);
    }
	
    EditText mSearchText;
    EditText mZipCodeText;
    CheckBox mUseCurrentLocationCheckBox;
    LocationSearchDialogListener mListener;

    public LocationSearchDialog() {
        // Empty constructor required for DialogFragment
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_search, container);
        mSearchText = (EditText) view.findViewById(R.id.search_text);
        mZipCodeText = (EditText) view.findViewById(R.id.search_zip);
        mUseCurrentLocationCheckBox = (CheckBox) view.findViewById(R.id.current_location_checkbox);
        
        mUseCurrentLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				// A ticked box disables the zip field, and unticking enables it again.
				mZipCodeText.setEnabled(!value);
			}
        	
        });
        
        ((Button) view.findViewById(android.R.id.button1)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				done();
			}        	
        });
        
        getDialog().setTitle("Search");

        // Show soft keyboard automatically
        mSearchText.requestFocus();
        // Keeps the soft keyboard up while the dialog shows, with focus in the search field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        mSearchText.setOnEditorActionListener(this);

        return view;
    }

    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is handled. done() returns false for an invalid zip, so the editor
        // does not treat the action as consumed.
        if (EditorInfo.IME_ACTION_DONE == actionId) 
            return done();  
    	
    	return false;
    }

    public void setListener(LocationSearchDialogListener listener) {
    	// The listener is held only in this field and is not kept in the arguments or the saved
    	// state.
    	mListener = listener;
    }
    
    private boolean done() {
    	boolean valid;
    	
		// If we don't have a valid zip then return false but don't dismiss dialog.
		if (!mUseCurrentLocationCheckBox.isChecked() && !mZipCodeText.getText().toString().matches("^\\d{5}([\\-]?\\d{4})?$")) {
			Toast.makeText(getActivity(), "Please enter a valid zip code or use current location", Toast.LENGTH_LONG).show();
			valid = false;
		} else {
	        // With current location ticked the zip passed is null. The search text can be empty.
	        mListener.onFinishDialog(mSearchText.getText().toString(), mUseCurrentLocationCheckBox.isChecked() ? null : mZipCodeText.getText().toString());
	        dismiss();
	        valid = true;
		}
		
		return valid;
    }
}
