package com.drarivio.rewardslibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.fragments.ListableFragment;
import com.drarivio.entity.Affinities;
import com.drarivio.misc.ImageLoader;

import java.util.ArrayList;

/**
 * UserPoints is a fragment subclass that displays the users available points per
 * category.
 *
 * 
 *
 */
public class FragmentPoints extends ListableFragment{

	/**
	 * Initiate our list with the new adapter
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new PointsAdapter(getActivity(), R.layout.list_tree_cell, getList(), mImageLoader));	
	}
	/**
	 * When an item is clicked we simply open up the point
	 * details screen for this category. It is passed by AffinityRel
	 * Object
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(getActivity(), ActivityPointDetails.class);
		// The clicked Listable is passed to ActivityPointDetails as extra.point.info.
		i.putExtra("extra.point.info", getAdapter().getListable(position));
		startActivity(i);
	}
	
	/**
	 * Here we simply set the metric text of this screen to "Available Points";
	 * Additionally we loop through our point list and keep only the categories
	 * whose points are not simply 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mMetricText = "Available Points";
		// The fragment must be created with arguments, or getArguments() is null here.
		Parcelable[] parcels = getArguments().getParcelableArray("extra.listables");
		if(parcels != null) {
			ArrayList<Parcelable> ps = new ArrayList<Parcelable>(parcels.length);
			for(Parcelable p: parcels) {
				// Entries that are not AffinityRel are dropped.
				if(p instanceof Affinities.AffinityRel) {
					Affinities.AffinityRel a = (Affinities.AffinityRel) p;
					// This is a string match, so only exactly "0" is hidden. "0.0", "00" or null
					// stay in the list.
					if(!"0".equals(a.getPoints())) {
						ps.add(a);
					}
				}
			}
			// The filtered array replaces the original before super.onCreate, so the base onCreate
			// sees only the filtered entries.
			getArguments().putParcelableArray("extra.listables", ps.toArray(new Parcelable[ps.size()]));
		}
		super.onCreate(savedInstanceState);
	}
	
	public static class PointsAdapter extends ListableTreeAdapter {

		public PointsAdapter(Context context, int layout, ListableTreeAdapter.Listable[] list, ImageLoader loader) {
			super(context, layout, list, loader);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView tv = (TextView)v.findViewById(R.id.list_item_summary);
			String tvText = tv.getText().toString();
			// The endsWith check means the suffix is added only once, e.g. "120" becomes "120"
			// plus the points suffix.
			if(!tvText.endsWith(getContext().getString(R.string._points))) {
				tv.setText(tvText + getContext().getString(R.string._points));
			}
			return v;
		}
		
	}
}
