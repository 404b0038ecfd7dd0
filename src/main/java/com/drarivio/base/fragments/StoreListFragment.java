/*
 * Shows stores as a paged, tappable list that opens a details screen for the tapped row. The
 * hosting code hands in a LocationQueryManager before onStart; onStart then registers this
 * fragment as the list's load-more listener, and each load-more request asks the manager for the
 * next page. The rows it gets back come in through setList, which also ends the list's loading
 * state. Once isDonePaging is called, the load-more listener is removed and paging stops.
 */
package com.drarivio.base.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.R;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.StoreDetailsActivity;
import com.drarivio.entity.Location;
import com.drarivio.misc.ImageLoader;
import com.drarivio.misc.LocationQueryManager;
import com.drarivio.util.BigBrother;
import com.drarivio.widget.LoadMoreListView;

import java.util.List;

public class StoreListFragment extends ListableFragment implements LoadMoreListView.LoadMoreListener
{
	/**
	 * Optional source of further pages; while it is null, onStart registers no load-more listener.
	 */
	private LocationQueryManager mQuery;
	private LoadMoreListView mList;
	/**
	 * Screen opened on a row tap: started as an activity, or as a fragment class inside
	 * FragmentActivity if no such activity can be started.
	 */
	protected Class<?> mDetailsClass = StoreDetailsActivity.class; 
	private boolean shouldShowDistance;

	public StoreListFragment()
	{
		super();
		
		// Names the list layout under "extra.listresource"; onCreate puts it back if the arguments
		// were replaced by an empty Bundle.
		Bundle args = new Bundle();
		args.putInt("extra.listresource", R.layout.load_more_list_tree_layout);
		setArguments(args);
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// A new adapter is built on every attach from the current list rows and the image loader
		// the superclass holds.
		setAdapter(new StoreAdapter(getActivity(), R.layout.location_cell, getList(), mImageLoader));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // Retaining the instance keeps mQuery, the details class and the distance flag across
        // configuration changes.
        setRetainInstance(true);
        
        if (getArguments() == null || getArguments() == Bundle.EMPTY)
        	setArguments(new Bundle());
        
		if (!getArguments().containsKey("extra.listresource"))
			getArguments().putInt("extra.listresource", R.layout.load_more_list_tree_layout);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// show the loading state until the first page arrives
		setEmptyToLoading();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// The cast needs the list layout to supply a LoadMoreListView.
		mList = (LoadMoreListView) getListView(); 
		// Without a query manager (ChamberTabbedStoreActivity's list, one handed its rows) there are
		// no further pages.
		mList.setLoadMoreListener(mQuery == null ? null : this);
	}

	public void setLocationQueryManager(LocationQueryManager manager)
	{
		mQuery = manager;
	}
	
	public void setDetailsClass(Class<?> theClass)
	{
		mDetailsClass = theClass;
	}
	
	/**
	 * Set whether or not to show the distance from the user to the location
	 * Setting this will set an implementation of Location.compareTo to sort locations by distance from user
	 * @param shouldShow
	 */
	public void setShowDistance(boolean shouldShow) {
		// Location.setComparator is static, so this sort order is not held per fragment and
		// applies wherever Location uses its comparator.
		shouldShowDistance = shouldShow;
		if (shouldShowDistance) {
			Location.setComparator(new Location.CompareByDistance());
		} else {
			Location.setComparator(new Location.CompareByName());
		}
		
		// The adapter may not exist yet, or may be of another type; in that case only the field
		// and comparator change.
		if (getAdapter() != null && getAdapter() instanceof StoreAdapter) {
			((StoreAdapter)getAdapter()).setShouldShowDistance(shouldShow);
		}
	}
	
	public boolean shouldShowDistance() {
		return shouldShowDistance;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		// List positions count header views but adapter positions do not: with one header, a tap
		// at position 3 is adapter item 2.
		position = position - getListView().getHeaderViewsCount();
		try
		{
			Intent intent = new Intent(getActivity(), mDetailsClass);
			intent.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", (Parcelable) getAdapter().getItem(position));
			startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
			// try to start the details fragment using this one's arguments
			Intent intent = new Intent(getActivity(), FragmentActivity.class);
			// Copies this fragment's arguments so the fallback fragment receives the same
			// configuration, plus the location and the class to host.
			intent.putExtras(getArguments());
			intent.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", (Location) getAdapter().getItem(position));
			intent.putExtra("EXTRA_FRAGMENT_CLASS", mDetailsClass);
			startActivity(intent);
		}
	}

	@Override
	public void onLoadMore() 
	{
		mQuery.getNextPage();
	}
	
	@Override
	public void setList(ListableTreeAdapter.Listable[] l)
	{
		super.setList(l);
		// Each delivered page clears the "loading more" state so the list can ask for the next
		// page.
		mList.doneLoading();
	}
	
	@Override
	public void setList(List<? extends ListableTreeAdapter.Listable> l)
	{
		super.setList(l);
		mList.doneLoading();
	}
	
	public void isDonePaging()
	{
		// Without a listener the list no longer calls onLoadMore, so no more pages are requested.
		mList.setLoadMoreListener(null);
	}
	
    /**
     * Adapter that handles displaying a summary view of a location
     */
    public static class StoreAdapter extends ListableTreeAdapter
	{
    	private boolean shouldShowDistance;
		
		public StoreAdapter(Context context, int layout, ListableTreeAdapter.Listable[] list, ImageLoader loader) 
		{
			super(context, R.layout.location_cell, list, loader);
		}
		
		public void setShouldShowDistance(boolean shouldShow) {
			shouldShowDistance = shouldShow;
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
			View h = super.getView(position, v, parent);
			
			// Distance is shown only when a user location is known and the flag is set; a distance
			// of "2.3" is shown as "2.3 mi".
			if (BigBrother.getLocation() != null && shouldShowDistance) {
				h.findViewById(R.id.distance).setVisibility(View.VISIBLE);
				String distance = ((Location)getItem(position)).getDistance();
				((TextView)h.findViewById(R.id.distance)).setText(String.format("%s mi", distance));
				
			} else {
				// Hiding the view explicitly matters because a recycled row may still show a
				// distance from earlier.
				h.findViewById(R.id.distance).setVisibility(View.GONE);
			}

			
			return h;
		}

	}
}
