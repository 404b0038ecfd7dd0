/*
 * Adds a check-in scan action to a fragment activity and reports the scan outcome with a dialog.
 * The menu item appears only when the application, which must be an ApplicationRewards, says
 * scanning is due. Selecting it starts ActivityCheckin for a result. onActivityResult maps the
 * three scan codes to success, failure and already-checked-in dialogs, and any other code shows
 * nothing.
 */
package com.drarivio.Chamber;

import android.content.Intent;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.chamber2go.R;
import com.drarivio.rewardslibrary.ActivityCheckin;
import com.drarivio.rewardslibrary.ApplicationRewards;

public class RewardsActivity extends FragmentActivity {

	/**
	 * -1 is the same value as Activity.RESULT_OK, so a check-in activity that simply finishes with
	 * RESULT_OK is reported as success. RESULT_CANCELED (0) matches none of the codes.
	 */
	public final static int SCAN_SUCCESS = -1;
	public static final int SCAN_FAIL = -2;
	public static final int SCAN_ALREADY = -3;
	private static final int REQUEST_SCAN = 1;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The cast fails unless the app's Application class is an ApplicationRewards.
		if(((ApplicationRewards)getApplication()).shouldBeScan()){
			menu.add(0, MENU_SCAN, 100, R.string.button_scan).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}
	
	private static final int MENU_SCAN = 1;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == MENU_SCAN){
			Intent i = new Intent(this, ActivityCheckin.class);
			startActivityForResult(i, REQUEST_SCAN);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored, and super is not called for them.
		if(requestCode == REQUEST_SCAN){
			if(resultCode == SCAN_SUCCESS){
				ActivityCheckin.CheckinSuccessDialog dialog = new ActivityCheckin.CheckinSuccessDialog();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(dialog, null);
				// onActivityResult can run before the activity's state is restored, when commit()
				// would throw. Allowing state loss means the dialog may simply not survive a later
				// recreation.
				ft.commitAllowingStateLoss();
			} else if(resultCode == SCAN_FAIL){
				ActivityCheckin.CheckinFailDialog dialog = new ActivityCheckin.CheckinFailDialog();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(dialog, null);
				ft.commitAllowingStateLoss();
			} else if (resultCode == SCAN_ALREADY){
				ActivityCheckin.CheckinAlreadyDialog dialog = new ActivityCheckin.CheckinAlreadyDialog();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(dialog, null);
				ft.commitAllowingStateLoss();
			}
			
		}
	}
	
}
