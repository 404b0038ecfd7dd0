/*
 * Shows a filterable store list with the same optional near-me banner as the category screen. The
 * fragment inflates its own layout instead of using the parent's view. It hooks the filter box to
 * itself and, when arguments exist, builds a ListableTreeAdapter over getList() with the row
 * layout named in the arguments. The banner is hidden when the URL is blank. Otherwise it is
 * loaded and opens the click URL on tap after a metric is stored. Selecting a row wraps its
 * Location in a Member and opens MemberDetails.
 */
package com.drarivio.Chamber;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.fragments.StoreListFragment;
import com.drarivio.chamber2go.R;
import com.drarivio.entity.Image;
import com.drarivio.entity.Location;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.util.IntentSupport;
import com.drarivio.widget.DrarivioImageView;

public class PremiumListFragment extends StoreListFragment {

	DrarivioImageView mAdImage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent's onCreateView is not called, so every view this fragment needs is looked up
		// here.
		View v = inflater.inflate(R.layout.chamber_list_tree_layout, null);
		
		mFilter = (EditText) v.findViewById(R.id.filter);
		// The fragment itself is the TextWatcher, so each edit in the filter box reaches its
		// text-change callbacks.
		mFilter.addTextChangedListener(this);
		
		// Without arguments no adapter is set here, and the list keeps whatever adapter it already
		// had.
		if(getArguments() != null){
			// When extra.cellresource is absent, rows fall back to list_tree_cell.
			int celllayout = getArguments().getInt("extra.cellresource", R.layout.list_tree_cell);
			setAdapter(new ListableTreeAdapter(getActivity(), celllayout, getList(),mImageLoader));
		}
		mAdImage = (DrarivioImageView) v.findViewById(R.id.adImage);

		// A null or whitespace-only image URL hides the banner entirely.
		if(ChamberSettings.getNearMeImageUrl() == null || ChamberSettings.getNearMeImageUrl().trim().equals("")) {
			mAdImage.setVisibility(View.GONE);
		} else {
	        Image image = new Image();
	        image.setDefaultResource(R.drawable.ic_loading);
	        image.setUrl(ChamberSettings.getNearMeImageUrl());
	        image.setLastUpdateDate(System.currentTimeMillis());
	        mAdImage.setDrarivioImage(image);

			// loadImage receives only the view, so it relies on the Image attached by
			// setDrarivioImage just above.
			mImageLoader.loadImage(mAdImage, null);
			mAdImage.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
	                DrarivioMetric.Builder b = new DrarivioMetric.Builder();
	                b.eventType("Store").subType("Url").action("Click").text("");
	                ApplicationSettingsActivity.setMetricsPayload(getActivity(), b.build().toPayloadString());				
					  
					Intent i = new Intent(Intent.ACTION_VIEW);
			        i.setData(Uri.parse(ChamberSettings.getNearMeImageClickUrl()));
			        
			        // Checking for a handler avoids the exception startActivity raises for an
			        // unresolvable intent. The user sees a toast instead.
			        if(IntentSupport.isIntentAvailable(getActivity(),i)){
				        startActivity(i);
			        } else{
			        	Toast.makeText(getActivity(), "Data type not supported.", Toast.LENGTH_SHORT).show();
			        }
		        }
			});
			
		}
		
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), MemberDetails.class);
		// The cast requires every adapter item to be a Location. The Member built from it is what
		// MemberDetails receives.
		Member m = new Member((Location) getAdapter().getItem(position));
		
		intent.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", m);
		startActivity(intent);
	}
	
}
