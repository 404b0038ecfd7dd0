/*
 * A screen where the user picks a feedback subject and writes a message that a background service
 * sends. The activity only hosts FragmentFeedback. The send button and the body's editor action
 * both call sendFeedback, which checks the body, starts the send-email service intent with the
 * fragment's mReceiver as callback, and shows progress. When the service answers, onReceiveResult
 * hides progress, toasts the returned Status message, and clears the body when the status type is
 * 0.
 */
package com.drarivio.base.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.Fragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Status;

public class ActivityFeedback extends DrarivioBaseActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra goes on the intent before super.onCreate, so the base class setup already sees
		// it.
		getIntent().putExtra(EXTRA_USE_ADS, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
		
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one, so no duplicate is stacked.
		if (savedInstanceState == null){
			FragmentFeedback f = new FragmentFeedback();
			// The activity's extras become the fragment's arguments.
			f.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f).commit();	
		}
	}
	
	
	public static class FragmentFeedback extends Fragment {
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			View v = inflater.inflate(R.layout.feedback, null);
			
			final TextView subject = (TextView)v.findViewById(R.id.feedback_subject);
			final EditText body = (EditText)v.findViewById(R.id.feedback_body);
			
			Button button = (Button)v.findViewById(R.id.send);
			
			button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					sendFeedback(subject.getText(), body.getText());
				}
			});

			// The subject is picked from a fixed list: tapping opens a dialog, and the chosen item
			// becomes the subject text.
			subject.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					final CharSequence[] items = {"App features", "Customer service", "App functions/usability", "Bugs", "Technical questions/issues"};
					builder.setItems(items, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							subject.setText(items[which]);
							dialog.dismiss();
						}
					});
					builder.show();
				}
				
			});
			
			// Any editor action, such as the keyboard's Done key, sends the message; returning
			// true consumes the event.
			body.setOnEditorActionListener(new TextView.OnEditorActionListener(){
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					
					sendFeedback(subject.getText(), body.getText());
					return true;
				}
				
			});
			
			return v;
		}


		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			showProgress(false);
			
			// With no Status in the bundle nothing is toasted, but progress was already hidden
			// above.
			Status s = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
			
			if (s != null){
				Toast.makeText(getActivity(), s.getMessage(), Toast.LENGTH_SHORT).show();
				
				// status type 0 means the message was sent
				if (s.getStatusType() == 0)
					((TextView)getView().findViewById(R.id.feedback_body)).setText("");
			}	
		}


		protected void sendFeedback(CharSequence subject, Editable body) {
			
			// A blank or whitespace-only body only shows a toast and never starts the service; the
			// subject is not checked and may be sent empty.
			if (body == null || body.toString().trim().equals("")){
				Toast.makeText(getActivity(), "Message field is required.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.SEND_EMAIL", getActivity(), mReceiver);
			i.putExtra("com.drarivio.private.intent.EXTRA_BODY", body.toString());
			i.putExtra("com.drarivio.private.intent.EXTRA_SUBJECT", subject.toString());

			getActivity().startService(i);
			
			showProgress(true);
		}
	}
}
