/*
 * Lists the members matching a search query, premium ones first under their own headers. onResume
 * sends two location requests, one per level, and each response arrives separately in
 * onReceiveResult, where its locations are wrapped as Member, appended to the adapter and copied
 * back into the fragment's list. The returns counter tracks how many responses have arrived so the
 * first one keeps the loading state. Tapping a row opens MemberDetails with that Member.
 */
package com.drarivio.Chamber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.fragments.ListableFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.chamber2go.R;
import com.drarivio.entity.Locations;
import com.drarivio.misc.ImageLoader;

import java.util.ArrayList;

public class MemberListFragment extends ListableFragment 
{
	public static final String EXTRA_SEARCH = "extra.membersearch";
	
	private String query;
	private int returns;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Requires arguments; the search text is appended to both request payloads.
		query = getArguments().getString(EXTRA_SEARCH);
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) 
    {
		View v = super.onCreateView(inflater, container, savedInstanceState);

    	setAdapter(new MemberAdapter(getActivity(),
				R.layout.member_cell, mArrayList, mImageLoader));

    	if(getList() != null)
        	mFilter.setVisibility(View.VISIBLE);
    	
        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);    	
		getListView().setDividerHeight(4);
    }
	
    @Override
    public void onPause()
    {
    	super.onPause();
    	mReceiver.setReceiver(this);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
        // Requests are sent only when the list is empty, so a list already holding results is not
        // fetched again.
        if(getList().length == 0)
        {
        	// Reset before both requests so the first response of this round is counted as 1.
        	returns = 0;
	        getListView().setEmptyView(getView().findViewById(R.id.loading));
	
	        Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_LOCATIONS", 
	        		getActivity(), mReceiver);
	
	        // The intent is sent at each startService call, so changing the payload between the
	        // calls gives two requests, e.g. "locationLevel,premium;cafe" then
	        // "locationLevel,basic;cafe".
	        i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", String.format("locationLevel,premium;%s",query));
			getActivity().startService(i);
	        i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", String.format("locationLevel,basic;%s", query));
			getActivity().startService(i);
        }
    }


    public void add(Member[] members)
    {
    	// Appends to the adapter, then copies the adapter's full list back so the fragment and
    	// adapter hold the same items.
    	getAdapter().addItems(members);
    	setList(getAdapter().getList());
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) 
    {
    	super.onListItemClick(l, v, position, id);
    	Intent i = new Intent(getActivity(), MemberDetails.class);
    	i.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", (Member)getAdapter().getItem(position));
    	startActivity(i);
    }

    @Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
    	super.onReceiveResult(resultCode, resultData);

   		Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
   		// Responses that are not Locations are ignored.
   		if(p instanceof Locations)
   		{
   			returns++;
   			// the first of the two queries reports progress so the list keeps loading
   			if(returns == 1)
   				resultCode = 1;

    		Locations locs = (Locations) p;  
    		Member[] members = null;

    		// A missing result becomes an empty array so the add, filter and view updates still
    		// run.
    		if(locs == null || locs.getLocations() == null)
    			members = new Member[0];
    		else
    		{
    			members = new Member[locs.getLocations().length];
    			for(int i = 0; i < members.length; i++)
    				members[i] = new Member(locs.getLocations()[i]);

    		}

    		add(members);
    		getAdapter().setList(getList());
    		
    		// Filter visibility follows the size of this batch alone.
    		if(members.length != 0)
    			mFilter.setVisibility(View.VISIBLE);
    		else
    			mFilter.setVisibility(View.GONE);
    		mFilter.setHint("Filter Results");
    		// Passes the code possibly rewritten above, so the first of two responses reports
    		// progress.
    		updateViews(resultCode);
   		}
	}

    /**
     * Adds section headers and level-specific backgrounds to the base Listable rows.
     */
    private class MemberAdapter extends ListableTreeAdapter
    {
		public MemberAdapter(Context context, int layout,
				ArrayList<ListableTreeAdapter.Listable> list, ImageLoader loader) 
		{
			super(context, layout, list, loader);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			TextView header = (TextView) view.findViewById(R.id.section_header);
			// Hidden first because recycled rows may still show a header from an earlier position.
			header.setVisibility(View.GONE);
			
			switch(((Member)getItem(position)).getType())
			{
			case Member.BASIC:
	    		// The basic header goes on the first basic row, found as position 0 or a row after
	    		// a premium one; e.g. for [P,P,B,B] "Featured Businesses:" shows at 0 and "Search
	    		// Results:" at 2.
	    		if(position == 0 || Member.PREMIUM == ((Member)getItem(position-1)).getType())
	    		{
	    			header.setText("Search Results:");
	    			header.setVisibility(View.VISIBLE);
	    		}
	    		view.findViewById(R.id.member_cell).setBackgroundResource(R.drawable.listrect);
	    		break;
			case Member.PREMIUM:
	    		// The premium header appears only at position 0.
	    		if(position == 0)
	    		{
	    			header.setText("Featured Businesses:");
	    			header.setVisibility(View.VISIBLE);
	    		}
	    		view.findViewById(R.id.member_cell).setBackgroundResource(R.drawable.premiumrect);
				break;
			}	

			return view;
		}
    }
}
