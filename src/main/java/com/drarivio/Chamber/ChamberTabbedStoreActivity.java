/*
 * Shows stores either as a map or as a list inside one container, alongside a headless query
 * fragment that finds locations and reports back through onLocationsReturned. The launching
 * intent's extras are the shared state: they seed every fragment's arguments and receive each new
 * batch of locations, so a view swapped in later starts with the latest results. The activity is
 * registered as the query fragment's listener while resumed, cleared on pause, and re-registered
 * in onNewIntent before that intent is handed to the query fragment.
 */
package com.drarivio.Chamber;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.MapFragment;
import com.drarivio.base.fragments.StoreListFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.chamber2go.R;
import com.drarivio.entity.Locations;

public class ChamberTabbedStoreActivity extends DrarivioBaseActivity implements ChamberLocationQueryFragment.LocationListener, SearchManager.OnDismissListener, SearchManager.OnCancelListener
{
	public static final String EXTRA_LISTABLES = "extra.listables";
	public static final String EXTRA_LISTFIRST = "extra.listfirst";
	public static final String ACTION_SEARCH_NEARME = "search.drarivio.stores";
	public static final String ACTION_SHOW_DEAL = "com.drarivio.private.intent.showdeal";

	protected MapFragment mMap;
	protected StoreListFragment mList;	
	protected ChamberLocationQueryFragment mQuery;
	
	protected String mPayload;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    	// Gives the intent an extras bundle so the later getExtras calls and setArguments calls
    	// get a bundle rather than null.
    	if(getIntent().getExtras() == null)
    		getIntent().putExtras(Bundle.EMPTY);
    	mPayload = getIntent().getStringExtra("com.drarivio.private.intent.EXTRA_PAYLOAD");
    	
        setContentView(R.layout.stores_tab_activity);

        SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        sm.setOnCancelListener(this);
        sm.setOnDismissListener(this);
        
		setFragments(savedInstanceState);    
    }

	protected void setFragments(Bundle savedInstanceState)
	{
		// A null state means a fresh start and all three fragments are built; otherwise they are
		// recovered by tag from the fragment manager.
		if(savedInstanceState == null)
		{
			boolean listfirst = getIntent().getBooleanExtra(EXTRA_LISTFIRST, false);
			mMap = new MapFragment();
			mMap.setArguments(getIntent().getExtras());
			mList = new StoreListFragment();
			mList.setArguments(getIntent().getExtras());
			mQuery = new ChamberLocationQueryFragment();
			mQuery.setArguments(getIntent().getExtras());
			
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			// Only one view fragment is attached; the other stays detached until mapClicked or
			// listClicked swaps it in.
			if(listfirst)
				trans.add(R.id.fragment_container, mList, "list");
			else
				trans.add(R.id.fragment_container, mMap, "map");

			// Added with no container, so the query fragment has no view; its "query" tag is how
			// the restore branch finds it again.
			trans.add(mQuery, "query").commit();
		}
		else
		{
			mQuery = (ChamberLocationQueryFragment) getSupportFragmentManager().findFragmentByTag("query");
			getIntent().getExtras().putParcelableArray(EXTRA_LISTABLES, mQuery.getLocations().getLocations());
			mMap = (MapFragment) getSupportFragmentManager().findFragmentByTag("map");
			mList = (StoreListFragment) getSupportFragmentManager().findFragmentByTag("list");
		}
		
		// On restore, the view that was not attached comes back null, so a new one is built for a
		// later swap.
		if(mMap == null)
			mMap = new MapFragment();
		if(mList == null)
			mList = new StoreListFragment();
	}
    
    @Override
    public void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	// Listener and payload are set before handleIntent so results from this new intent reach
    	// this activity with the current payload.
    	mQuery.setListener(this);
    	mQuery.onResume();
    	mQuery.setmPayload(mPayload);
    	mQuery.handleIntent(intent, intent.getAction());
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	mQuery.setListener(this);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// While paused the query fragment has no listener, so results arriving then are not
    	// delivered here.
    	mQuery.setListener(null);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed = false;
        // The hardware search key opens the search dialog and is reported as handled; other keys
        // go to the base class.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) 
        {
            onSearchRequested();
            consumed = true;
        }
        else
        	consumed = super.onKeyDown(keyCode, event);
        return consumed;
    }

    @Override
    public boolean onSearchRequested() 
    {
    	// Opens search with no initial query, no selection, no app data and not as a global
    	// search.
    	startSearch(null, false, null, false);
    	updateSearchStatus(true);
    	return true;
    }

	@Override
	public void updateLocationStatus(Boolean finding) 
	{
	}

	@Override
	public void updateSearchStatus(Boolean searching) 
	{
	}	
	
	public void onLocationClicked(View v)
	{
		mQuery.setZip(null); //erase that search first, we don't want to try and search zips
		mQuery.setmPayload(mPayload);
		mQuery.updateStoreList();
	}
    
    public void searchClicked(View v)
    {
    	onSearchRequested();
    }
    
    public void mapClicked(View v)
    {
        // Acts only when the map is not already shown; arguments are refreshed from the intent
        // extras so the map gets the latest EXTRA_LISTABLES.
        if(getSupportFragmentManager().findFragmentByTag("map") == null)
		{
        	mMap.setArguments(getIntent().getExtras());
        	getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mMap, "map").commit();
		}
    }
    
    public void listClicked(View v)
    {
        if(getSupportFragmentManager().findFragmentByTag("list") == null)
		{
        	mList.setArguments(getIntent().getExtras());
        	getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mList, "list").commit();
        	// The freshly shown list shows loading while the query fragment is still searching or
        	// finding the location.
        	setLoading(mQuery.isSearching() || mQuery.isFindingLocation());
		}
    }
    
    @Override
	public void onDismiss() 
    {
    	// Dismissing and cancelling the search dialog both clear the searching status.
    	updateSearchStatus(false);
	}

	@Override
	public void onCancel() 
	{
		updateSearchStatus(false);
	}	
	
	@Override
	public void onLocationsReturned(Locations locs)
	{
    	// Stored in the intent so a view swapped in later receives these results as arguments.
    	getIntent().putExtra(EXTRA_LISTABLES, locs.getLocations());
    	
        // Only the view that is currently attached is updated; the detached one catches up through
        // its arguments when shown.
        if(getSupportFragmentManager().findFragmentByTag("map") != null)
        {
        	mMap.setLocations(locs);
        }
        if(getSupportFragmentManager().findFragmentByTag("list") != null)
        {
        	mList.setList(locs.getLocations());
        	mList.getAdapter().setList(locs.getLocations());
        	// STATUS_DONE is the same code setLoading passes when not loading.
        	mList.updateViews(DrarivioBusinessService.STATUS_DONE);
        }
	}
	
	private void setLoading(boolean loading)
	{
        // Does nothing unless the list is attached.
        if(getSupportFragmentManager().findFragmentByTag("list") != null)
        	mList.updateViews(loading ? 1 : 8);
	}
}
