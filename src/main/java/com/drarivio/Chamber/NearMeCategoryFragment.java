/*
 * Adds an optional banner image on top of the category list the parent fragment builds. After the
 * parent creates the view, onCreateView hides adImage when the near-me image URL is null or blank.
 * Otherwise it attaches an Image for that URL and starts loading it. A tap records a click metric
 * and then opens the configured click URL with ACTION_VIEW.
 */
package com.drarivio.Chamber;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.chamber2go.R;
import com.drarivio.entity.Image;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.util.IntentSupport;
import com.drarivio.widget.DrarivioImageView;

public class NearMeCategoryFragment extends CategoryFragment {

	private CategoryRequest mRequest;
	private boolean mShowFilter=false;
	
	DrarivioImageView mAdImage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mAdImage = (DrarivioImageView) v.findViewById(R.id.adImage);

		// trim() makes a whitespace-only URL count as absent, so the banner is removed from layout
		// with GONE.
		if(ChamberSettings.getNearMeImageUrl() == null || ChamberSettings.getNearMeImageUrl().trim().equals("")) {
			mAdImage.setVisibility(View.GONE);
		} else {
	        Image image = new Image();
	        // ic_loading is the drawable the view can show until the remote image arrives.
	        image.setDefaultResource(R.drawable.ic_loading);
	        image.setUrl(ChamberSettings.getNearMeImageUrl());
	        image.setLastUpdateDate(System.currentTimeMillis());
	        mAdImage.setDrarivioImage(image);

			// loadImage is given only the view, so the Image must be attached with setDrarivioImage
			// first.
			mImageLoader.loadImage(mAdImage, null);
			mAdImage.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
	                DrarivioMetric.Builder b = new DrarivioMetric.Builder();
	                b.eventType("Store").subType("Url").action("Click").text("");
	                // The metric payload is stored before the browser intent fires, so it is
	                // recorded even when no app can open the URL.
	                ApplicationSettingsActivity.setMetricsPayload(getActivity(), b.build().toPayloadString());				
					  
					Intent i = new Intent(Intent.ACTION_VIEW);
			        i.setData(Uri.parse(ChamberSettings.getNearMeImageClickUrl()));
			        
			        // startActivity throws ActivityNotFoundException when nothing resolves the
			        // intent, so the app checks first and falls back to a toast.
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
	
}
