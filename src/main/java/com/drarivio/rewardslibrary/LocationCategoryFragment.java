/*
 * Shows location categories as a tree that the user moves through one level per screen. On the
 * first screen, the categories come from the service and are reordered by parent names saved in
 * settings. An "All Categories" entry is added in front of them, holding every subcategory sorted
 * by name, led by "All Locations". That array is cached in the arguments, so onStart reuses it
 * instead of querying again. Tapping a category with children opens a new instance of this
 * fragment with those children. Tapping a leaf opens TabbedStoreActivity with a store list
 * filtered by location type. Service replies are received only between onResume and onPause.
 */
package com.drarivio.rewardslibrary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.TabbedStoreActivity;
import com.drarivio.base.fragments.ListableFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.LocationCategories;
import com.drarivio.entity.LocationCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationCategoryFragment extends ListableFragment implements LocationSearchDialog.LocationSearchDialogListener, TabbedStoreActivity.FragmentZipSearch.ZipResultHandler {

	/**
	 * After a reply, slot 0 is always the added "All Categories" entry. onListItemClick indexes
	 * this array by list position directly, so its order must match the adapter's list.
	 */
	private LocationCategory mCategories[];
	private String mCustomZip;
	
	/**
	 * Argument key for the categories to show; a child screen receives it from its parent.
	 */
	private static final String CATEGORIES = "CATEGORIES";
	/**
	 * Argument key for the parent category's name, used as the location type for the banner and
	 * for searches.
	 */
	private static final String LOCATION_TYPE = "LOCATION_TYPE";
	/**
	 * Argument key that is false when the featured banner should be hidden; it defaults to shown.
	 */
	private static final String SHOW_BANNER = "SHOW_BANNER";

	private static final int MENU_SEARCH = 10000;
	
		
	private FeaturedLocation mFeaturedLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setHasOptionsMenu(true);
		setMetricText("Categories");
		// Arguments must be set before this fragment is created, because onCreate and onCreateView
		// read them without a null check.
		mCustomZip = getArguments().getString("extra.customzip");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getArguments().putInt("extra.listresource", R.layout.location_category_list_layout);
		getArguments().putInt("extra.cellresource", R.layout.location_category_list_cell);
		View v = super.onCreateView(inflater, container, savedInstanceState);
        
		mFeaturedLocation = (FeaturedLocation) v.findViewById(R.id.featured_location);
		mFeaturedLocation.attachTo(this);
		// The banner is shown unless the parent screen was opened from a category whose id is -1.
		if (!getArguments().getBoolean(SHOW_BANNER, true))
			mFeaturedLocation.setVisibility(View.GONE);
		else
			mFeaturedLocation.setQueryInfo(getArguments().getString(LOCATION_TYPE), mCustomZip);
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Child screens, and screens returning after a fetch, take this cached path.
		// getParcelableArray returns Parcelable[], so each element is cast one at a time.
		if (getArguments().containsKey(CATEGORIES)) {
			Parcelable[] parcels = getArguments().getParcelableArray(CATEGORIES);
			mCategories = new LocationCategory[parcels.length];
			for (int i = 0; i < parcels.length; i++)
				mCategories[i] = (LocationCategory) parcels[i];
			getAdapter().setList(mCategories);
		} else {		
			// On the first visit with no cache, the reply comes back through onReceiveResult.
			Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_LOCATION_CATEGORIES", getActivity(), mReceiver);
	    	getActivity().startService(i);
	    	// 1: loading state
	    	updateViews(DrarivioBusinessService.STATUS_RUNNING);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    MenuItem menuItem;
		
	    // MENU_SEARCH is how onOptionsItemSelected recognises this item.
	    menuItem = menu.add(0, LocationCategoryFragment.MENU_SEARCH, 0, "Search");
	    menuItem.setIcon(R.drawable.ic_action_search);
	    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		if (item.getItemId() == MENU_SEARCH) {
			// Create the fragment and show it as a dialog.
		    FragmentManager fm = getActivity().getSupportFragmentManager();
		    LocationSearchDialog locationSearchDialog = new LocationSearchDialog();
		    locationSearchDialog.setListener(this);
		    locationSearchDialog.show(fm, "fragment_edit_name");
			
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
		
	@Override
	public void onFinishDialog(String search, String zip) {
		// A null search does nothing. The dialog passes its field's text, which can be an empty
		// string. Example: search "pizza" under type "Food" gives the payload
		// "searchTerm,pizza;locationType,Food".
		if (search != null) {
			String payload = String.format("searchTerm,%s", search);
			String locationType = getArguments().getString(LOCATION_TYPE);
			if (locationType != null)
				payload += ";locationType," + locationType;
			
			Bundle b = new Bundle();
			b.putBoolean("extra.usetabs", false);
			b.putBoolean("extra.listfirst", true);
			b.putString("com.drarivio.private.intent.EXTRA_PAYLOAD", payload);
			// The zip is null when current location was chosen. In that case no zip is sent, not
			// even this fragment's mCustomZip.
			if (zip != null)
				b.putString("extra.customzip", zip);
			b.putSerializable("extra.storedetails", ((ApplicationRewards) getApplication()).getDetailsFragment());
			b.putSerializable("extra.storelist", FragmentStoreListRWRDS.class);
			Intent i = new Intent(getActivity(), TabbedStoreActivity.class);
			i.putExtras(b);
			i.setAction("com.drarivio.private.intent.showdeal");
			getActivity().startActivity(i);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Service replies reach this fragment only while it is resumed.
		mReceiver.setReceiver(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A reply that comes while the screen is away is dropped; onStart asks again on return.
		mReceiver.clearReceiver();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// No header offset is subtracted, so the list must have no header rows.
		LocationCategory lc = mCategories[position];
		
		// if this one has no kids
		if (lc.getChildren().length == 0) {
			Bundle b = new Bundle();
			{
				String locationType;
			
				// A name starting with "All " searches by the parent screen's title and sends no
				// category extra, so the store list shows no banner. For example, "All Locations"
				// under "All Categories" gives the payload "locationType,All Categories".
				if (lc.name.startsWith("All ")) {
					locationType = getArguments().getString("extra.customtitle");
				} else {
					locationType = lc.name;
					// This extra makes FragmentStoreListRWRDS show its featured banner for this
					// category.
					b.putString("extra.location-category", lc.name);
				}
						
				String payload = String.format("locationType,%s", locationType);
				b.putBoolean("extra.usetabs", false);
				b.putBoolean("extra.listfirst", true);
				b.putString("com.drarivio.private.intent.EXTRA_PAYLOAD", payload);
				b.putSerializable("extra.storedetails", ((ApplicationRewards) getApplication()).getDetailsFragment());
				b.putSerializable("extra.storelist", FragmentStoreListRWRDS.class);
				b.putString("extra.customtitle", lc.name);
				if (mCustomZip != null)
					b.putString("extra.customzip", mCustomZip);
			}
			
			Intent i = new Intent(getActivity(), TabbedStoreActivity.class);
			i.putExtras(b);
			i.setAction("com.drarivio.private.intent.showdeal");
			getActivity().startActivity(i);
			
		} else {
			Bundle b = new Bundle();
				
			// A category whose id is -1 opens its children without the featured banner.
			if (lc.getId() == -1)
				b.putBoolean(SHOW_BANNER, false);
			
			b.putParcelableArray(CATEGORIES, lc.getChildren());
			b.putString(LOCATION_TYPE, lc.name);
			b.putString("extra.customtitle", lc.name);
			b.putSerializable("EXTRA_FRAGMENT_CLASS", LocationCategoryFragment.class);
			// The zip is stored even when null, so the child screen's mCustomZip is null as well.
			b.putString("extra.customzip", mCustomZip);
			Intent i = new Intent(getActivity(), FragmentActivity.class);
			i.putExtras(b);
			getActivity().startActivity(i);
		}
	}
	
	 @Override
	 public void onReceiveResult(int resultCode, Bundle resultData) {
	     super.onReceiveResult(resultCode, resultData);
	        
	     // Only category replies are handled here; other actions go to super alone.
	     if (resultData.getString("com.drarivio.private.bundle.KEY_ACTION").equals("com.drarivio.private.intent.ACTION_GET_LOCATION_CATEGORIES")) {
	       	Object response = resultData.get("com.drarivio.private.bundle.KEY_RESPONSE");
	       	// A response of any other type is ignored, and the view stays in its loading state.
	       	if (response instanceof LocationCategories) {
	       		LocationCategory[] categories = ((LocationCategories) response).getLocationCategories();
	       		
	       		// if we didnt get any categories back, then show popup
	       		if (categories.length == 0) {
	       			TabbedStoreActivity.FragmentZipSearch f = new TabbedStoreActivity.FragmentZipSearch();
	       			f.setHandler(this);
	       			f.setTargetFragment(this, 0);
	       			// Nothing is listed here. gotZipCode runs the query again with the zip the
	       			// user enters.
	       			f.show(getFragmentManager(), null);
	       			
	       		}
	       			
	       		else {
		       		// Saved, comma-separated parent names choose the top-level categories and set
		       		// their order. For example, "Food,Shops" gives [null, Food, Shops]. Names with
		       		// no match are dropped, and categories that are not named are left out. The
		       		// null holds slot 0 for "All Categories".
		       		String parentCategoryNames = ApplicationSettingsActivity.getParentCategoryNames(getActivity());

	       			if (parentCategoryNames != null) {
	       				String[] names = parentCategoryNames.split(","); 
	       				ArrayList<LocationCategory> list = new ArrayList<LocationCategory>(names.length + 1);
	       				list.add(null);
	       			
	       				for (int i = 0; i < names.length; i++) 
							for (LocationCategory l : categories) 
								if (l.name.equals(names[i])) {
									list.add(l);
									break;
								}
	       				
	       				mCategories = list.toArray(new LocationCategory[list.size()]);
	       			} else {
	       				// With no saved names, every category keeps the service's order, shifted
	       				// one place to leave slot 0 free.
	       				mCategories = new LocationCategory[categories.length + 1];
	       				System.arraycopy(categories, 0, mCategories, 1, categories.length);
	       			}
		       	    
		       	    List<LocationCategory> subcategories = new ArrayList<LocationCategory>();
		       	    // Subcategories are gathered from every returned category, not only from the
		       	    // ones chosen above.
		       	    addAllSubcategories(subcategories, categories);

		       	    mCategories[0] = new LocationCategory("-1", "All Categories", null, "", "-1");
		       	    // String.compareTo orders by character code, so upper-case names sort before
		       	    // lower-case ones.
		       	    Collections.sort(subcategories, new Comparator<LocationCategory>() {
						@Override
						public int compare(LocationCategory l1, LocationCategory l2) {
							return l1.name.compareTo(l2.name);
						}
		       	    	
		       	    });
		       	    // Inserted after the sort, so "All Locations" stays first.
		       	    subcategories.add(0, new LocationCategory("-1", "All Locations", null, "", "-1"));
		       	    for (LocationCategory l : subcategories)
		       	    	mCategories[0].addChild(l);
		       	    
		       	    getAdapter().setList(mCategories);
		       	    // Caching the array here lets onStart skip the query when the screen starts
		       	    // again.
		       	    getArguments().putParcelableArray(CATEGORIES, mCategories);
	       		}
	       	}
        }
	 }
	 
	 /**
	  * Adds each category whose parentId is not "0", plus each direct child whose name does not
	  * start with "All ". Only one level of children is walked.
	  */
	 private void addAllSubcategories(List<LocationCategory> list, LocationCategory[] allCategories) {
		for (LocationCategory c : allCategories) {
       	    if (!c.parentId.equals("0"))
       	    	list.add(c);
       	    
			for (ListableTreeAdapter.Listable l : c.getChildren()) {
				LocationCategory subCategory = (LocationCategory) l;
				if (!subCategory.name.startsWith("All "))
					 list.add(subCategory);
			}
		}
		
	 }
	
	@Override
	public void gotZipCode(String zip) {
		// The zip is kept so that later leaf taps and child screens carry it. For example, 12345
		// is sent as the payload "zipcode,12345", and the banner is pointed at the same zip.
		mCustomZip = zip;
		Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_LOCATION_CATEGORIES", getActivity(), mReceiver);
		i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", "zipcode," + zip);
    	getActivity().startService(i);
    	// 1: loading state
    	updateViews(DrarivioBusinessService.STATUS_RUNNING);

    	mFeaturedLocation.setQueryInfo(getArguments().getString(LOCATION_TYPE), mCustomZip);
	}
}
