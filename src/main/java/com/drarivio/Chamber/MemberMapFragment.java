/*
 * Opens MemberDetails for the map marker in focus, wrapping its location as a Member; does nothing
 * when there is no overlay.
 */
package com.drarivio.Chamber;

import android.content.Intent;

import com.drarivio.base.fragments.MapFragment;

public class MemberMapFragment extends MapFragment
{
    @Override
	protected void openStoreDetailsActivity()
    {
    	if(mItemizedOverlay != null)
		{
	        Intent i = new Intent(getActivity(), MemberDetails.class);
	        Member m = new Member(mLocations.getLocation(mItemizedOverlay.getFocus().getId()));
			i.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", m);
	        startActivity(i);
		}
    }
}
