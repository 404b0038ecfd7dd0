/*
 * On create, the fragment records the featured row layout in its arguments and sets its metric
 * text. Each resume with an empty list starts DrarivioBusinessService with a featured-locations
 * query. mReceiver is passed so the response comes back through onReceiveResult, and the loading
 * view serves as the empty view meanwhile. onReceiveResult turns the returned Locations into
 * Members, stores them, hands them to the adapter and updates the views. A row tap opens
 * MemberDetails with that Member.
 */
package com.drarivio.Chamber;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.drarivio.base.fragments.ListableFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.chamber2go.R;
import com.drarivio.entity.Locations;

/**
 * List of featured businesses, fetched through DrarivioBusinessService and shown as Member rows.
 */
public class SponsoredListFragment extends ListableFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// extra.cellresource is the key PremiumListFragment reads with getInt for its row layout.
		getArguments().putInt("extra.cellresource", R.layout.featuredcell);
		setMetricText("Featured");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A populated list is not refetched on resume. A response with zero locations leaves the
		// list empty, so that case queries again on every resume.
		if(getList().length==0){
		    Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_LOCATIONS", getActivity(), mReceiver);
		    i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", "locationLevel,featured;sort,featured");
		    i.putExtra("com.drarivio.private.intent.EXTRA_INCLUDE_LOC", false);

		    getActivity().startService(i);
	
			// With the loading view as the empty view, it stays visible until rows arrive.
			getListView().setEmptyView(getView().findViewById(R.id.loading));
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		mReceiver.setReceiver(this);
	}

	@Override
	public void onListItemClick(ListView l, final View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(getActivity(), MemberDetails.class);
		// The cast holds because onReceiveResult fills the list only with Member objects.
		i.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", (Member) getListAdapter().getItem(position));
	    startActivity(i);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		
		// Responses that are not Locations are ignored after super has handled them.
		Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
		
		if(p instanceof Locations){
			Locations locs = (Locations) p;
			Member[] members;
			
			// A Locations with no location array yields an empty Member array, so the list is
			// cleared rather than left stale.
			if(locs!=null && locs.getLocations()!=null){
				members = new Member[locs.getLocations().length];
				for(int i=0;i<members.length;i++) members[i] = new Member(locs.getLocations()[i]);
			} else {
				members=new Member[0];
			}

			// The list is stored first, then the adapter is given getList(), and only then are the
			// views updated with the result code.
			setList(members);
			getAdapter().setList(getList());
			updateViews(resultCode);
		}
	}

}
