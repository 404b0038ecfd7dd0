/*
 * An edit-text preference that asks the server whether the typed value already belongs to an
 * account, and enables the dialog's OK button only when the server says the value is free. Each
 * edit reaches afterTextChanged, which disables OK and queues a delayed TEXT_UPDATE on
 * mTextHandler. When that message fires, the handler calls checkUser, which sends the request on a
 * new thread and posts IS_VALID or FAIL_MESSAGE back to the handler. All dialog and toast changes
 * happen in handleMessage, on the looper of the thread that created the handler. mField comes from
 * EditTextPreference.setField and must be set before the dialog opens.
 */
package com.drarivio.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.SecurityToken;
import com.drarivio.entity.Status;
import com.drarivio.http.DrarivioHttpResponse;
import com.drarivio.util.IntentSupport;
import com.drarivio.util.DrarivioQueryBuilder;

public class CheckUserPreference extends EditTextPreference implements TextWatcher {
	
	/**
	 * Values for Message.what that mTextHandler dispatches on.
	 */
	private static final int TEXT_UPDATE = 0;
	private static final int IS_VALID = 1;
	private static final int FAIL_MESSAGE = 2;
	
	/**
	 * Values for arg1 of an IS_VALID message.
	 */
	private static final int IS_TAKEN = 0;
	private static final int CHECK_COMPLETE = 1;

	/**
	 * Counts failed requests since the last non-empty edit, which resets it to 0. Being static,
	 * one count is shared by every instance.
	 */
	private static int backoff = 0;
	
	public CheckUserPreference(Context context) {
		super(context);
	}
	
	
	@Override
	protected void onClick() {
		// super.onClick shows the dialog, and OK then starts disabled until a check passes.
		super.onClick();
		try{
			((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		// Registers this watcher on the dialog's EditText so each edit reaches afterTextChanged.
		editText.addTextChangedListener(this);
		super.onAddEditTextToDialogView(dialogView, editText);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Drops any check still waiting, so only the last edit within a second is sent. For
		// example, typing "abc" quickly queues three checks, each one removing the one before, so
		// one check for "abc" runs 1000 ms after the last key.
		mTextHandler.removeMessages(TEXT_UPDATE);
		
		if(getDialog() != null){
			
			try{
				((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Blank or whitespace-only text sends no request. OK is re-enabled only if the field
			// is optional.
			if(s.toString().trim().equals("")){
				getDialog().setTitle(mField.getFieldName());
				
				if(mField.isRequired() == false){
					((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
				
			}
			else{
				backoff = 0;
				mTextHandler.sendEmptyMessageDelayed(TEXT_UPDATE, 1000);
			}
			
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	
	
	Handler mTextHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
			case TEXT_UPDATE:
				if(getDialog() != null){
					// The text is read when the message fires, not when it was queued, so the
					// newest text is checked.
					getDialog().setTitle(String.format("Checking %s...", mField.getFieldName()));
					checkUser(getEditText().getText().toString());		
				}
				break;
			case IS_VALID:
				// A result that arrives while a newer check is queued, or that was checked against
				// text other than the current text, belongs to older text, so it is dropped.
				if((hasMessages(TEXT_UPDATE) == false) && getEditText().getText().toString().equals(msg.obj)){
					if(getDialog() != null){
						getDialog().setTitle(mField.getFieldName());
						// CHECK_COMPLETE means the server did not find the value, so it is free.
						// IS_TAKEN leaves OK disabled and shows a toast.
						if(msg.arg1 == CHECK_COMPLETE)
							((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
						else {
							Toast.makeText(getContext(), String.format("That %s is already taken.", mField.getFieldName()), Toast.LENGTH_SHORT).show();
						}
					}
					
				}
				break; 
			case FAIL_MESSAGE:
				if(getDialog() != null){
					getDialog().setTitle(mField.getFieldName());
					failMessage();
				}
				break;
			}
			
		}
		
	}; 
	
	/**
	 * Runs the request off the calling thread and reports only through mTextHandler messages,
	 * never by touching the dialog directly.
	 */
	private void checkUser(final String entry){
		
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				SecurityToken token = ApplicationSettingsActivity.getToken_2(getContext());
				
				String payload = getPayload(entry);
				 
				// The request URI combines the stored server info, the token's security string and
				// the "type,value" payload.
				DrarivioQueryBuilder.QueryInfo info = DrarivioQueryBuilder.buildCheckUserUri(ApplicationSettingsActivity.getUriInfo(getContext()), token.getSecurityToken(), payload);
				Intent i = new Intent();
				i.setData(info.getDrarivioUri());
				DrarivioHttpResponse response = DrarivioBusinessService.performGetRequest(i, DrarivioBaseApplication.isDebugging());
				// A null response counts as a failure. It is reported only when no newer check is
				// queued, because that check will replace the outcome.
				if(response == null){
					backoff++;
					if(mTextHandler.hasMessages(TEXT_UPDATE) == false){
						if(backoff < 1)
							mTextHandler.sendEmptyMessage(TEXT_UPDATE);
						else 
							mTextHandler.sendEmptyMessage(FAIL_MESSAGE);
					}
				}
				else {
					try{
						Status s = new Status(response.getResponseBodyAsJSON());
						// Status 0 is treated as "value exists", and USER_NOT_FOUND as "value
						// free".
						if(s.getStatusType() == 0){
							Message m = Message.obtain();
							m.arg1 = IS_TAKEN;
							// The entry travels with the result so the handler can compare it
							// against the current text.
							m.obj = entry;
							m.what = IS_VALID;
							mTextHandler.sendMessage(m);
						}
						else if(s.getStatusType() == Status.USER_NOT_FOUND){
							Message m = Message.obtain();
							m.arg1 = CHECK_COMPLETE;
							m.obj = entry;
							m.what = IS_VALID;
							mTextHandler.sendMessage(m);
						}
						else if(s.getStatusType() == Status.NOT_AUTHORIZED || s.getStatusType() == Status.INVALID_AUTHORIZATION_TOKEN){
							mTextHandler.sendEmptyMessage(FAIL_MESSAGE);
						}
						else{
							// Any other status goes to the catch below, as do errors from parsing
							// the response body. The catch opens a help mail that carries the
							// message.
							throw new Exception(s.toString());
						}
					} catch(Exception e){
						IntentSupport.launchDrarivioHelpMail(getContext(), String.format("crash on validate user %n%s", e.getMessage()), 
								getContext().getResources().getString(R.string.app_name), getContext().getResources().getString(R.string.support_email));
					} 
				}
				
			}
			
			
            private String getPayload(String entry) {
            	String payload = null;
                if(mField.getKey().equals(getContext().getString(R.string.unique_id_key))){
                	payload = String.format("uniqueId,%s", entry);
                }
                else if(mField.getKey().equals(getContext().getString(R.string.email_key))){
                	payload = String.format("email,%s", entry);
                }
                else if(mField.getKey().equals(getContext().getString(R.string.phone_key))){
                	payload = String.format("phone,%s", entry);
                }

                return payload;
            }
			
		});
		t.start();
	}

	private void failMessage() {
		Toast.makeText(getContext(), "Could not validate your " + mField.getFieldName() + " right now, please try again later.", Toast.LENGTH_LONG).show();
	}
	

}
