/*
 * Shows a list of store locations and marks each row with point, video and reward indicators.
 * onCreate puts the tree layout into the arguments. onActivityCreated builds the adapter with
 * three flags from the application, shows the loading state and asks DrarivioBusinessService for
 * the user's affinity. When that reply reaches onReceiveResult, the adapter stores it and redraws,
 * so point totals appear only after it arrives. Tapping a row opens FragmentActivity with the
 * chosen Location and this fragment's arguments, minus the listables entry.
 */
package com.drarivio.rewardslibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.StoreListFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Affinity;
import com.drarivio.entity.Location;
import com.drarivio.misc.ImageLoader;

public class FragmentStoreListRWRDS extends StoreListFragment {
	
	/**
	 * Read from the hosting activity's intent. LocationCategoryFragment sets it when a leaf
	 * category whose name does not start with "All " is tapped, and its presence turns on the
	 * featured banner in onCreateView.
	 */
	public static final String EXTRA_LOCATION_CATEGORY = "extra.location-category";
	
	public FragmentStoreListRWRDS() {
		super();
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The check against Bundle.EMPTY is by reference. The shared empty instance is replaced as
		// well, so the putInt below never writes into it.
		if (getArguments() == null || getArguments() == Bundle.EMPTY)
			setArguments(new Bundle());
		// onCreate runs before onCreateView, so this layout id is already in the arguments
		// whenever the view is built.
		getArguments().putInt("extra.listresource", R.layout.location_list_tree_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
        // The application must be an ApplicationRewards, or these casts throw ClassCastException.
        // The three flags are read once here and stay fixed for the adapter's life.
        StoreAdapter adapter = new StoreRWRDSAdapter(getActivity(), R.layout.location_cell,   
								         getList(),
								         mImageLoader,
								         ((ApplicationRewards) getApplication()).isMerchantLevelPointsEnabled(),
								         ((ApplicationRewards) getApplication()).useLegacyLocationList(),
								         ((ApplicationRewards) getApplication()).displayLocationVideoIndicator());
        adapter.setShouldShowDistance(shouldShowDistance());
        setAdapter(adapter);
        
        setEmptyToLoading();
        
        // The affinity query starts only after setAdapter. Because of that, the reply in
        // onReceiveResult always finds a StoreRWRDSAdapter to cast.
        Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.AFFINITY", getActivity(), mReceiver);
        getActivity().startService(i);            
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// Without a category extra, the featured view is left as the base fragment inflated it.
		// The zip extra may be absent, which passes null.
		if (getActivity().getIntent().hasExtra(EXTRA_LOCATION_CATEGORY)) {
			FeaturedLocation f = (FeaturedLocation) v.findViewById(R.id.featured_location);
			f.attachTo(this);
			f.setQueryInfo(getActivity().getIntent().getStringExtra(EXTRA_LOCATION_CATEGORY), getActivity().getIntent().getStringExtra("extra.customzip"));
		}
		
		return v;
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// The list position counts header rows, but the adapter does not. For example, with one
		// header, position 3 maps to adapter item 2.
		int index = position - getListView().getHeaderViewsCount();
		Intent intent = new Intent(getActivity(), FragmentActivity.class);
		intent.putExtras(getArguments());
		// The details screen gets every argument of this list except the full listables array, and
		// the single Location is added instead.
		intent.removeExtra("extra.listables");
		Location l = (Location) getAdapter().getItem(index);
		intent.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", l);
		intent.putExtra("EXTRA_FRAGMENT_CLASS", mDetailsClass);
		intent.putExtra(DrarivioBaseActivity.EXTRA_USE_ADS, false);
		startActivity(intent);
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		
		// Replies for other actions are handled only by super.
		if (resultData.getString("com.drarivio.private.bundle.KEY_ACTION").equals("com.drarivio.private.intent.AFFINITY")) {
            Parcelable response = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
            // A reply that is not an Affinity leaves the adapter as it was, so no points text is
            // shown.
            if (response instanceof Affinity) {
            	((StoreRWRDSAdapter) getAdapter()).setAffinity((Affinity) response);
            }
		}
	}
	
	public static class StoreRWRDSAdapter extends StoreAdapter {
		
		private static final int DISABLED_COLOR = Color.GRAY;
		private static final int ENABLED_COLOR = Color.rgb(0x3a, 0x7a, 0xb2);
		
		/**
		 * Null until the affinity reply arrives. While it is null, getView leaves the points text
		 * untouched.
		 */
		Affinity mAffinity;
		final boolean mShowPoints;
		final boolean mLegacyList;
		final boolean mShowVideoIndicator;
		
		public StoreRWRDSAdapter(Context context, int resource, ListableTreeAdapter.Listable[] data, ImageLoader il, boolean showPoints, boolean legacyList, boolean showVideoIndicator) {
			super(context, resource, data, il);
			mShowPoints = showPoints;
			mLegacyList = legacyList;
			mShowVideoIndicator = showVideoIndicator;
		}
		
		public void setAffinity(Affinity affinity) {
			mAffinity = affinity;
			// Makes the visible rows bind again, so the point totals appear without a new query.
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// An event's details list its child events before its locations: no indicators for those.
			if (!(getListable(position) instanceof Location)) {
				v.findViewById(R.id.location_indicators).setVisibility(View.GONE);
				return v;
			}
			Location l = (Location) getListable(position);
			
			TextView title = (TextView) v.findViewById(R.id.list_item_title);
			TextView points = (TextView) v.findViewById(R.id.list_item_points);
			ImageView icPoints = (ImageView) v.findViewById(R.id.location_indicator_points);
			ImageView icVideos = (ImageView) v.findViewById(R.id.location_indicator_videos);
			ImageView icRewards = (ImageView) v.findViewById(R.id.location_indicator_rewards);
			
			// The attribute is compared as text, ignoring case, and a missing attribute takes the
			// else branch. The indicator views can be absent from the cell layout, which is why
			// each use checks for null.
			if ("true".equalsIgnoreCase(l.getAttribute("hasAffinity"))) {
				if (mLegacyList)
					title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_affinity, 0, 0, 0);
				if (icPoints != null)
					icPoints.setColorFilter(ENABLED_COLOR);
			} else {
				// Rows are recycled, so the affinity icon that a legacy row may carry from an
				// earlier location is cleared here.
				title.setCompoundDrawables(null, null, null, null);
				if (icPoints != null)
					icPoints.setColorFilter(DISABLED_COLOR);
			}
			
			if (mAffinity != null && mShowPoints) {
				int earnedPoints = 0;
					
				// A merchant id of 0 or an empty points list yields "0 pts". The first entry with
				// a matching id wins: merchant 42 with an entry (42, total 150) shows "150 pts".
				if (l.getMerchantId() != 0 && mAffinity != null && mAffinity.getPoints() != null) {
					for (Affinity.PointData point : mAffinity.getPoints()) {
						if (point.getMerchantId() == l.getMerchantId()) {
							earnedPoints = point.getTotal();
							break;
						}
					}
				}
				points.setText(earnedPoints + " pts");
			}
			
			if (icVideos != null) { 
				// A video counts only if both the video URL and its preview URL are present.
				if (l.getAttribute("videoUrl") == null || l.getAttribute("videoPreviewUrl") == null)
					icVideos.setColorFilter(DISABLED_COLOR);
				else
					icVideos.setColorFilter(ENABLED_COLOR);
				// When the flag is off, the indicator is tinted first and then hidden.
				if (!mShowVideoIndicator)
					icVideos.setVisibility(View.GONE);
			}
			
			if (icRewards != null) {
				// Any value of hasReward, even "false", tints the indicator as enabled; only a
				// missing attribute greys it.
				if (l.getAttribute("hasReward") == null)
					icRewards.setColorFilter(DISABLED_COLOR);
				else
					icRewards.setColorFilter(ENABLED_COLOR);
			}
			
			// Legacy rows hide the whole indicator strip and rely on the title icon set above.
			if (mLegacyList)
				v.findViewById(R.id.location_indicators).setVisibility(View.GONE);
			
			return v;
		}
		
	}
	
	

}
