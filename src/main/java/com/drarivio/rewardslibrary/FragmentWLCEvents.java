/*
 * Lists events and puts an affinity icon on the title of each event the user holds points for. The
 * adapter gets the application's Affinities when the activity is created. A tap opens
 * EventDetailsActivity with the event, but only when a details fragment is set.
 */
package com.drarivio.rewardslibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.activities.EventDetailsActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.EventsListFragment;
import com.drarivio.entity.Affinities;
import com.drarivio.entity.Event;
import com.drarivio.misc.ImageLoader;

public class FragmentWLCEvents extends EventsListFragment {
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        
    	// The Affinities reference is taken from the application once, here, and the adapter keeps
    	// that same reference.
    	setAdapter(new AdapterWLCEvents(getActivity(), R.layout.list_tree_cell, getList(), mImageLoader, 
    			((ApplicationRewards) getApplication()).getAffinities()));
    }
	
	  @Override
	    public void onListItemClick(ListView l, View v, int position, long id) {
		  // With no details fragment, taps do nothing.
		  if (getDetailsFrag() != null) {
			  Intent i = new Intent(getActivity(), EventDetailsActivity.class);
			  // Header rows are counted in position but not in the adapter, so they are
			  // subtracted.
			  int eventIndex = position - getListView().getHeaderViewsCount();
			  i.putExtras(getArguments());
			  i.putExtra("extra.event", (Event) getAdapter().getItem(eventIndex));
			  // Passes the class of the details fragment instance, and ads are on, unlike the
			  // store list's details.
			  i.putExtra("EXTRA_FRAGMENT_CLASS", getDetailsFrag().getClass());
			  i.putExtra(DrarivioBaseActivity.EXTRA_USE_ADS, true);
			  startActivity(i);
		  } 
	  }
	
	public static final class AdapterWLCEvents extends ListableTreeAdapter {
		
		Affinities mAffinities;
		
	    public AdapterWLCEvents(Context context, int resource, ListableTreeAdapter.Listable[] data, ImageLoader il, Affinities affinities) {
			super(context, resource, data, il);
			mAffinities = affinities;
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = super.getView(position, convertView, parent);
	        // Every row must hold an Event, or this cast throws ClassCastException.
	        Event e = (Event) getListable(position);
	        
	        TextView title = (TextView) v.findViewById(R.id.list_item_title);
	        
	        // With null affinities no icon is shown. The else branch clears an icon left on a
	        // recycled row.
	        if (mAffinities != null && mAffinities.hasPointsForEventID(e.getId()))
	        	title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_affinity, 0, 0, 0);
	        else 
	        	title.setCompoundDrawables(null, null, null, null);
	        
	        return v;
	    }
	 
	}
}
