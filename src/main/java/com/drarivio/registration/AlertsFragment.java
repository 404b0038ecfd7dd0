/*
 * Shows the alert opt-in step of registration: text, email and push checkboxes, each hidden unless
 * the application settings offer it. Text and email start checked when the user already has a
 * non-blank phone number or email. When next is pressed, handleNextButton saves both choices on
 * the UserManager singleton. It then refuses to advance while a wanted alert channel lacks a valid
 * contact, opening a dialog to collect one instead. Push opt-in is written straight to Util as its
 * box changes, not on next.
 */
package com.drarivio.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.c2dmsupport.Util;
import com.drarivio.misc.UserManager;
import com.drarivio.util.Utils;

public class AlertsFragment extends AbsRegistrationFragment {
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMetricText("Alerts");
        // Marks the alerts step as seen as soon as the fragment is created, before the user makes
        // any choice.
        ApplicationSettingsActivity.setHasSeenAlerts(getActivity(), true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	boolean gavePhone;
        boolean gaveEmail;
        
        // A contact counts as given when it is non-empty after trimming; these flags only set the
        // starting checked state, while validity is checked later in handleNextButton.
        if(!UserManager.getInstance().getPhoneNumber().trim().equals("")) {
            gavePhone = true;
        } else
            gavePhone = false;
        
        if(!UserManager.getInstance().getEmail().trim().equals("")) {
            gaveEmail = true;
        } else {
            gaveEmail = false;
        }
        
        View v = inflater.inflate(R.layout.alertsoptin, null);
        
        CompoundButton alerts = (CompoundButton) v.findViewById(R.id.alertCheckBox);
        CompoundButton emails = (CompoundButton) v.findViewById(R.id.alertemailCheckBox);
        
        
        // An option that is not offered is hidden without calling setChecked, so it keeps its
        // layout default state, and handleNextButton still reads it.
        if(ApplicationSettingsActivity.shouldOfferEmailAlerts(getActivity())) {
            emails.setChecked(gaveEmail);
        } else {
        	emails.setVisibility(View.GONE);
        }
        
        if(ApplicationSettingsActivity.shouldOfferTextAlerts(getActivity())) {
            alerts.setChecked(gavePhone);
        } else {
        	alerts.setVisibility(View.GONE);
        }

        // When push is available the box starts checked and opt-in is written as true each time
        // this view is built, overwriting an earlier opt-out; the listener then mirrors later
        // toggles.
        if(Util.isEnabled()) {
        	CompoundButton push = (CompoundButton) v.findViewById(R.id.alertPushCheckBox);
        	push.setChecked(true);
        	Util.setOptIn(getActivity(), true);
        	
        	push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Util.setOptIn(getActivity(), isChecked);
				}
			});
        	push.setVisibility(View.VISIBLE);
        }
        
        getActivity().setTitle("Alerts");
        
        return v;
    }
	@Override
	public boolean handleNextButton() {
		boolean canAdvance;		

        // Reads the boxes from the live view, so this only works while the view exists; hidden
        // boxes are read too.
        boolean alertsOptIn = ((CompoundButton) getView().findViewById(R.id.alertCheckBox)).isChecked();
        boolean emailOptIn = ((CompoundButton) getView().findViewById(R.id.alertemailCheckBox)).isChecked();  
        
        UserManager.getInstance().setMessagePermission(alertsOptIn);
        UserManager.getInstance().setEmailMessagePermission(emailOptIn);
        final LayoutInflater inflater = getActivity().getLayoutInflater();  

		// Text alerts wanted but the phone number is invalid: ask for a valid one
		if(UserManager.getInstance().getAlertBool() && !Utils.verifyPhoneNumber(UserManager.getInstance().getPhoneNumber())) {
			 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			 builder.setMessage(getString(R.string.invalid_phone_given));
			 builder.setView(inflater.inflate(R.layout.editphone, null));
			 builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {
					  AlertDialog fromDialog = (AlertDialog) dialog;  
					  // The editphone layout must contain an EditText with id android.R.id.text1
					  // for this lookup on the dialog to find it.
					  EditText entry = (EditText) fromDialog.findViewById(android.R.id.text1);
					  
					  // A valid entry is stored but does not advance the flow; the user presses
					  // next again, which re-runs these checks. An invalid entry only shows a
					  // toast as the dialog closes.
					  if(Utils.verifyPhoneNumber(entry.getText().toString()))
						  UserManager.getInstance().setPhone(entry.getText().toString());
					  else
						  Toast.makeText(getActivity(), getString(R.string.phone_needed_for_alerts), Toast.LENGTH_SHORT).show();
				  }
				});
			 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {
				       dialog.cancel();
				  }
				});
			AlertDialog dialog = builder.create();
			// Requests the soft keyboard when the dialog appears so the field can be typed into at
			// once.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.show();
			
			canAdvance = false;
        }
		// Email alerts wanted but the email address is invalid: ask for a valid one
		else if(UserManager.getInstance().getEmailAlertBool() && !Utils.verifyEmail(UserManager.getInstance().getEmail())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			 builder.setMessage(getString(R.string.invalid_email));
			 builder.setView(inflater.inflate(R.layout.edittext, null));
			 builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {
					  AlertDialog fromDialog = (AlertDialog) dialog;  
					  // Same lookup as the phone dialog, so the edittext layout must also expose
					  // android.R.id.text1.
					  EditText entry = (EditText) fromDialog.findViewById(android.R.id.text1);
					  
					  if(Utils.verifyEmail(entry.getText().toString())) {
						  UserManager.getInstance().setEmail(entry.getText().toString());
					  } else
						  Toast.makeText(getActivity(), getString(R.string.email_needed_for_alerts), Toast.LENGTH_SHORT).show();
				  }
				});
			 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {
				       dialog.cancel();
				  }
				});
			AlertDialog dialog = builder.create();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.show();
			
			canAdvance = false;
		} else {
			// With no missing contact, defers to the base class, which always allows advancing.
			canAdvance =  super.handleNextButton();
		}
		
		return canAdvance;
	}
}
