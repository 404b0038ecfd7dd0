/*
 * Home screen fragment. Once its activity exists, it compares the app's version string with the
 * minimum required version and, if they are not compatible, shows a dialog that either opens the
 * store page or exits. Its options menu offers About, Help and Share. The share click is recorded
 * as a Share_App metric in the provider listener on Jelly Bean and later, or in
 * onOptionsItemSelected before that, so each click is counted in one place only.
 */
package com.drarivio.base.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.util.IntentSupport;

public class FragmentHome extends Fragment {

	/**
	 * Item ids for the menu built in onCreateOptionsMenu, where the order arguments 0, 1 and 2
	 * place them as About, Help, Share.
	 */
	public final int MENU_ABOUT = 1;
	public final int MENU_HELP = 2;
	public final int MENU_SHARE = 3;
	
	//Check for min version!
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// Present the Update required dialog if needed
		if (!getApplication().versionIsCompatable(getString(R.string.version), ApplicationSettingsActivity.getMinVersionRequired(getActivity()))) {
			FragmentUpdateRequired updateDialog = new FragmentUpdateRequired();
			updateDialog.show(getFragmentManager(), null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, MENU_ABOUT, 0, R.string.button_about).setIcon(R.drawable.ic_menu_about)
		.setIntent(new Intent(getActivity(), ApplicationSettingsActivity.class));

		menu.add(0, MENU_HELP, 1, R.string.button_help).setIcon(R.drawable.ic_menu_help)
		.setIntent(new Intent(IntentSupport.newHelpScreenIntent(getActivity(), null)));
		
		// The provider is built on every SDK but attached to the menu item only on Jelly Bean and
		// later.
		ShareActionProvider shareActionProvider = new ShareActionProvider(getActivity());
		
		final Intent shareIntent = IntentSupport.newShareIntent(
				ApplicationSettingsActivity.getAppStoreEmailSubject(getActivity()), 
				ApplicationSettingsActivity.getShareAppUrl(getActivity()), 
				getString(R.string.share_app_title));
		shareActionProvider.setShareIntent(shareIntent);
		
		shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
				// The listener only records the click metric for the Jelly Bean and later path.
				DrarivioMetric m = new DrarivioMetric("Share_App", null, "Click", null, null);
				ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());
				return false;
			}
		});
		
		// Create the share menu item and then decide what to do with it
		// based on the SDK version: an action provider on Jelly Bean and
		// later, a plain share intent before that.
		MenuItem shareItem = menu.add(0, MENU_SHARE, 2, R.string.button_share).setIcon(R.drawable.ic_menu_share);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			shareItem.setActionProvider(shareActionProvider);
		} else {
			shareItem.setIntent(shareIntent);
		}
		// Never shown as an action, so Share always sits in the overflow menu.
		shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// before Jelly Bean the share item has no action provider, so the
		// share click metric is sent from here
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && item.getItemId() == MENU_SHARE) {
			DrarivioMetric m = new DrarivioMetric("Share_App", null, "Click", null, null);
			ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());
		}	
		return super.onOptionsItemSelected(item);
	}
	
	// DialogFragment call for update dialog pop up
	public static class FragmentUpdateRequired extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Both buttons finish the host activity: Exit does so directly, and OK first opens
			// this app's store page.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setMessage(R.string.update_required_message);
			builder.setTitle(R.string.update_required_title);
			
			builder.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// finish the activity
					getActivity().finish();
				}
			});
			
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Call an implicit Intent for the data uri defined below.
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(String.format("market://details?id=%s", getActivity().getPackageName())));
					
					startActivity(marketIntent);
					
					getActivity().finish();
				}
			});
			
			return builder.create();
		}
	}


	
}
