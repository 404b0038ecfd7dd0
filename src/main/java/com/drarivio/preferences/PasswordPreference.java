/*
 * A password-change preference that hosts a ChangePWView in its dialog. The view reports through
 * PreferenceListener when OK may be enabled, and okButtonStateChange toggles the dialog's positive
 * button. OK starts disabled each time the dialog opens. On close with OK, the password is checked
 * against the field's regex and passed to UserManager. Every close detaches the listener and
 * clears the view.
 */
package com.drarivio.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drarivio.base.R;
import com.drarivio.entity.RegistrationField;
import com.drarivio.misc.UserManager;
import com.drarivio.util.Utils;
import com.drarivio.widget.ChangePWView;

public class PasswordPreference extends DialogPreference implements ChangePWView.PreferenceListener {
	
	/**
	 * Created once in the constructor and reused for every dialog.
	 */
	ChangePWView mPWView;

	public PasswordPreference(Context context) {
		super(context);
		mPWView = new ChangePWView(context);
	}

	@Override
	public void setField(RegistrationField f) {
		super.setField(f);
		// The title is a fixed label rather than the stored value, and the summary is blank.
		setTitle(R.string.label_change_password);
		setSummary("");
		mPWView.setFieldInfo(f);
	}
	
    @Override
    protected View onCreateDialogView() {
        LinearLayout l = new LinearLayout(getContext());
        l.setGravity(Gravity.CENTER);

        return l;
    }
    
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        
        ChangePWView v = mPWView;
        // The listener is set on bind and removed on close, so the view drives only an open
        // dialog.
        mPWView.setPreferenceListener(this);

        // Same reparenting as the date picker: detach from any earlier dialog's layout, then add
        // here.
        ViewParent oldParent = mPWView.getParent();
        if (oldParent != view) {
            if (oldParent != null) {
                ((ViewGroup) oldParent).removeView(v);
            }
            ((LinearLayout)view).addView(mPWView);
        }

    }
    
	@Override
	protected void onClick() {
		super.onClick();
		okButtonStateChange(false);

	}

	
	@Override
	protected boolean callChangeListener(Object newValue) {
		boolean isValid = Utils.checkAgainstRegEx((String)newValue, mField.getRegEx());
		if(isValid == false) {
			Toast.makeText(getContext(), mField.getInvalidMessage(), Toast.LENGTH_SHORT).show();
		}
		
		return isValid;
	}
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	// Validation runs only when OK was pressed.
    	if (positiveResult && callChangeListener(mPWView.getPassword())){
    		UserManager.getInstance().setNewPassword(mPWView.getPassword());
    	}
    	
    	mPWView.setPreferenceListener(null);
    	mPWView.clearViews();
    }


	/**
	 * Does nothing when no dialog is showing.
	 */
	@Override
	public void okButtonStateChange(boolean enabled) {
		if(getDialog() != null){
			
			try{
				((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		}

		
	}
	    
	
}
