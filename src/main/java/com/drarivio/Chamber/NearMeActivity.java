/*
 * A near-me store screen built on TabbedStoreActivity with NearMeFragment as its tab fragment,
 * plus a category search. A category payload, from the launching intent or from a CategorySearch
 * result, goes to the tab fragment's manager, which searches the entered zip when one is set and
 * otherwise searches near the device. Category search sends the current zip and default radius so
 * results can match the area.
 */
package com.drarivio.Chamber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.TabbedStoreActivity;
import com.drarivio.base.fragments.StoreListFragment;
import com.drarivio.chamber2go.R;
import com.drarivio.rewardslibrary.FragmentStoreListRWRDS;

public class NearMeActivity extends TabbedStoreActivity
{
	public static final String ACTION_DISPLAY_CATEGORY = "ACTION_CATEGORY";
	public static final String EXTRA_CATEGORY = "EXTRA_CATEGORY";
	private static final int CATEGORY = 1;
	/**
	 * One past MENU_SHOW_ALL so the ids do not collide.
	 */
	private static final int MENU_CATEGORY = TabbedStoreFragment.MENU_SHOW_ALL +1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Names NearMeFragment as the tab class in the intent before super.onCreate runs.
		getIntent().putExtra("extra.tabsclass", NearMeFragment.class);
		
		super.onCreate(savedInstanceState);

		// When launched with the category action, EXTRA_CATEGORY is used as the payload straight
		// away.
		if(ACTION_DISPLAY_CATEGORY.equals(getIntent().getAction()))
		{
			String category = getIntent().getStringExtra(EXTRA_CATEGORY);
			getStoreForCategory(category);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_CATEGORY, Menu.NONE, "Search by Category");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed;
		if(item.getItemId() == MENU_CATEGORY)
		{
			onCategoryRequested();
			consumed = true;
		}
		else
		{
			consumed = super.onOptionsItemSelected(item);
		}
		
		return consumed;
	}
	
	private void onCategoryRequested()
	{
		Intent i = new Intent(this, CategorySearch.class);
		TabbedStoreFragment f = (TabbedStoreFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		
		//start the checking process for our location services
		f.getManager().checkLocationAvailable();
		
		// Passes the area only for a non-blank zip: zip "12345" with radius 10 gives
		// "zipcode,12345;radius,10;".
		if(f.getZip() != null && !f.getZip().trim().equals(""))
			i.putExtra("category.payload",
					"zipcode,"+f.getZip()+";radius,"+ApplicationSettingsActivity.getDefaultRadius(this)+";");
		
		i.putExtra("extra.include.location", true);
		i.putExtra("extra.fromnearme", true);

		startActivityForResult(i, CATEGORY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Handles only this activity's category request when it ended with RESULT_OK.
		if(requestCode == CATEGORY && resultCode == Activity.RESULT_OK)
		{
			String categoryPayload = data.getStringExtra("category.payload");
			getStoreForCategory(categoryPayload);
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			// After a category search the list also shows each store's distance.
			if(f != null && f instanceof StoreListFragment)
			{
				StoreListFragment list = (StoreListFragment) f;
				list.setShowDistance(true);
			}
		}
	}
	
    private void getStoreForCategory(String categoryPayload)
    {
		// Runs pending transactions so the tab fragment added in onCreate can be found by its tag.
		getSupportFragmentManager().executePendingTransactions();
    	TabbedStoreFragment tabs = (TabbedStoreFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		tabs.getManager().setPayload(categoryPayload);
		String zip = tabs.getZip();
		// A null zip searches near the device; any other zip, even empty, searches by zipcode.
		if(zip != null)
			tabs.getManager().getStoresInZipcode(tabs.getZip());
		else
			tabs.getManager().getStoresNearMe(null);
    }
	
    public static class NearMeFragment extends TabbedStoreFragment
    {
    	public NearMeFragment()
    	{
    		// Set in the constructor so the tabs use FragmentStoreListRWRDS for their list.
    		setListClass(FragmentStoreListRWRDS.class);
    	}
    	
    	@Override
    	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    	{
    		// Adds only these two entries and does not call super.
    		menu.add(Menu.NONE, MENU_NEARME, Menu.NONE, "Show Near Me");
    		menu.add(Menu.NONE, MENU_SEARCH_ZIP, Menu.NONE, "Search By Zip");
    	}

    }
}
