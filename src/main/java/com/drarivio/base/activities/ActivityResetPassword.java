/*
 * Hosts PasswordResetFragment in the shared fragment container, adding it only on first creation
 * so a recreated activity keeps the restored fragment. A status indicator is requested and
 * progress set to hidden before super.onCreate runs. The home action finishes the activity, and
 * any other menu item is passed to the base class.
 */
package com.drarivio.base.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.PasswordResetFragment;

public class ActivityResetPassword extends DrarivioBaseActivity {
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		
		requestStatusIndicator();
		showProgress(false);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_activity);

        if (savedInstanceState == null){
        	PasswordResetFragment f = new PasswordResetFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f).commit();
        }
			
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean bHandled = true;
		
		switch (item.getItemId()){
			// The action bar home button closes this screen and returns to the one beneath it.
			case android.R.id.home:
				finish();
				break;
			default:
				bHandled = super.onOptionsItemSelected(item);
		}
		
		return bHandled;
	}
	
}
