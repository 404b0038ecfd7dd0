/*
 * Shows a ranked leaderboard of overall points. Each onStart asks the business service for the top
 * N entries, where N comes from the application. When a successful result arrives, onReceiveResult
 * adds a one-time "top N" header and rebuilds the adapter from the returned entries.
 * LeaderBoardAdapter prefixes each row title with its rank.
 */
package com.drarivio.rewardslibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.fragments.ListableFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Leaderboard;
import com.drarivio.misc.ImageLoader;

/**
 * LeaderBoard is a fragment subclass that is responsible for 
 * communicating with the business logic to transmit drarivio
 * api calls and get the associated responses.
 *
 */
public class FragmentLeaderBoard extends ListableFragment{

	
	public FragmentLeaderBoard() {
		super();
		// Gives the fragment a non-null, empty arguments bundle.
		setArguments(Bundle.EMPTY);
	}
	/**
	 * Set the metric text to leaderboard and retain the instance
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mMetricText = "Leaderboard";
		super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so its list survives activity
        // recreation.
        setRetainInstance(true);
		
	}
	/**
	 * Just inflate the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.leaderboard_layout, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Starts with whatever list the base class holds. The leaderboard result later replaces
        // both the list and the adapter.
        setAdapter(new LeaderBoardAdapter(getActivity(), R.layout.list_tree_cell, getList(), mImageLoader));
	}
	

	/**
	 * Here we initiate the call to the business logic
	 */
	@Override
	public void onStart() {
		super.onStart();
		Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_LEADERBOARD", getActivity(), mReceiver);
		i.putExtra("com.drarivio.private.intent.EXTRA_TOP_HOWMANY", ((ApplicationRewards)getApplication()).getLeaderboardCount());
		i.putExtra("com.drarivio.private.intent.EXTRA_LEADERBOARD_TYPE", "overallPoints");
		// Marks the view as running before the request is sent, so the loading state is in place
		// before any reply can arrive.
		updateViews(DrarivioBusinessService.STATUS_RUNNING);
		getActivity().startService(i);
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		updateViews(resultCode);
		Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
		// Results that arrive after the view is gone are dropped, since the list view is needed
		// below.
		if(p instanceof Leaderboard && getView() != null) {
			Leaderboard board = (Leaderboard)p;
			// Entries are shown only when the status type is 0. Any other value leaves the list
			// unchanged.
			if(board.getStatus().getStatusType() == 0) {
				// The header is added only once. The adapter is cleared first because older
				// ListView versions reject addHeaderView once an adapter is set.
				if(getListView().getHeaderViewsCount() == 0) {
					getListView().setAdapter(null);
					getListView().setHeaderDividersEnabled(false);
					TextView header = (TextView) View.inflate(getActivity(), R.layout.list_item_header, null);
					header.setText(getString(R.string.top_) + ((ApplicationRewards)getApplication()).getLeaderboardCount());
					getListView().addHeaderView(header);
				}
				setList(board.getEntries());
				setAdapter(new LeaderBoardAdapter(getActivity(), R.layout.list_tree_cell, getList(), mImageLoader));
			}
		}
	}
	
	public static class LeaderBoardAdapter extends ListableTreeAdapter {

		public LeaderBoardAdapter(Context context, int layout, ListableTreeAdapter.Listable[] list, ImageLoader loader) {
			super(context, layout, list, loader);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView t = (TextView)v.findViewById(R.id.list_item_title);
			ListableTreeAdapter.Listable l = getListable(position);
			// Adapter positions exclude the header view, so position 0 is displayed as "1. "
			// followed by the title.
			t.setText(String.format("%d. %s", position + 1, l.getTitle()));
			return v;
		}
	}

}
