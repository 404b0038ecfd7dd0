/*
 * Finds stores by device location, by zip code or as a full listing, and shows them as a map or a
 * list the user can switch between. The activity sets up the layout and title and adds a
 * TabbedStoreFragment, built from its intent extras, under FRAGMENT_TAG. That fragment owns a
 * LocationQueryManager, builds fresh map and list fragments on every resume, removes them on every
 * pause, and switches between them with action bar tabs or menu items. Query results arrive
 * through onLocationsReturned, which pushes them to both views and into the shared arguments. Two
 * dialog fragments ask the user to enable location or enter a zip code and report back to the
 * tabbed fragment, finding it by FRAGMENT_TAG when no link was set.
 */
package com.drarivio.base.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.DialogFragment;
import com.drarivio.base.fragments.Fragment;
import com.drarivio.base.fragments.StoreListFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Locations;
import com.drarivio.entity.Status;
import com.drarivio.maps.google.FragmentGoogleMap;
import com.drarivio.misc.LocationQueryManager;
import com.drarivio.util.BigBrother;
import com.drarivio.util.IntentSupport;
import com.drarivio.util.Utils;

/**
 * This class wraps up the disovery process for a user into one nifty all in one
 * fragment. It handles getting locations from GPS or from a zip code, and then
 * displays the results either as a map or as a list of results. The user is
 * allowed to toggle between the two views at will, or search currently for new
 * results.
 * 
 */

public class TabbedStoreActivity extends DrarivioBaseActivity {

	/**
	 * Extra: A serializable class to override the StoreDetailsActivity
	 * (defaults to DRARIVIO.StoreDetailsActivity)
	 */
	public static final String EXTRA_STOREDETAILS_CLASS = "extra.storedetails";
	/**
	 * Extra: A serializable class to override the StoreListFragment (defaults
	 * to BASE.StoreListFragment)
	 */
	public static final String EXTRA_STORELIST_CLASS = "extra.storelist";
	/**
	 * Extra: a serializable class to override the TabbedStoreFragment (defaults
	 * to BASE.TabbedStoreFragment)
	 */
	public static final String EXTRA_TABS_CLASS = "extra.tabsclass";
	/** Extra: a String zipcode to override from any other method */
	public static final String EXTRA_CUSTOM_ZIP = "extra.customzip";
	/**
	 * Extra: an Array of Listables to display in the list. It's jammed in with
	 * the rest of the payload from the parent Activity, so you won't likely
	 * need to touch it.
	 */

	public static final String EXTRA_LISTABLES = "extra.listables";

	/**
	 * Extra: a Boolean to switch views with action bar tabs instead of menu
	 * items (defaults to true)
	 */
	public static final String EXTRA_USE_TABS = "extra.usetabs";

	/**
	 * Extra: a Boolean to make the list show up by default (defaults to false)
	 */
	public static final String EXTRA_LISTFIRST = "extra.listfirst";
	public static final String EXTRA_SHOW_DISTANCE = "extra.showdistance";

	public static final String EXTRA_CUSTOM_TITLE = "extra.customtitle";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestStatusIndicator();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stores_tab_activity);
		showProgress(false);
		// Makes sure the intent carries a bundle, so getExtras below returns one to hand to the
		// fragment as its arguments instead of null.
		if (getIntent().getExtras() == null) {
			getIntent().putExtras(Bundle.EMPTY);
		}
		// On recreation the fragment manager restores the fragment, so adding it again here would
		// create a second copy.
		if (savedInstanceState == null) {
			TabbedStoreFragment f;
			// EXTRA_TABS_CLASS may name a subclass to use instead; it is created by class name, so
			// it needs a public no-argument constructor.
			Class<? extends TabbedStoreFragment> clz = (Class<? extends TabbedStoreFragment>) getIntent()
					.getSerializableExtra(EXTRA_TABS_CLASS);
			if (clz == null) {
				f = new TabbedStoreFragment();
			} else {
				f = (TabbedStoreFragment) Fragment.instantiate(this,
						clz.getName());
			}
			// All intent extras become the fragment's arguments, which it later passes on to the
			// map and list it creates.
			f.setArguments(getIntent().getExtras());
			// Added with a tag but no container id; map and list go into R.id.fragment_container,
			// and the two dialogs below look this fragment up again through FRAGMENT_TAG.
			getSupportFragmentManager().beginTransaction()
					.add(f, FRAGMENT_TAG).commit();

		}
		if (getIntent().getStringExtra(EXTRA_CUSTOM_TITLE) != null) {
			setTitle(getIntent().getStringExtra(EXTRA_CUSTOM_TITLE));
		}
	}

	public static final String ACTION_SEARCH_NEARME = "search.drarivio.stores";
	public static final String ACTION_SHOW_ALL = "com.drarivio.private.intent.showallstores";
	public static final String ACTION_SHOW_DEAL = "com.drarivio.private.intent.showdeal";

	public static final String TAG_LIST = "list";
	public static final String TAG_MAP = "map";
	/**
	 * Tag of the tabbed fragment; FragmentLocationEnable and FragmentZipSearch use it to reach
	 * that fragment when no parent or handler was set on them.
	 */
	public static final String FRAGMENT_TAG = TabbedStoreFragment.class
			.getName();

	@Override
	protected void onResume() {
		super.onResume();

		// BigBrother watches only while the activity is resumed; gotZipCode asks it for a location
		// to decide whether distances are shown.
		BigBrother.startWatching(this);
		BigBrother.setDebugging(DrarivioBaseApplication.isDebugging());

	}

	@Override
	protected void onPause() {
		super.onPause();

		BigBrother.stopWatching();

	}

	/**
	 * This fragment lets you specify whatever views you like. By default, these
	 * are a Google map and a store list.
	 * 
	 * 
	 */
	public static class TabbedStoreFragment extends Fragment implements
			LocationQueryManager.LocationListener, ActionBar.OnNavigationListener, ActionBar.TabListener,
			FragmentZipSearch.ZipResultHandler {

		/**
		 * Position of the selected tab or menu view; which view position 0 means depends on
		 * mListFirst.
		 */
		private int mSelection = 0;
		private LocationQueryManager mQuery;
		/**
		 * True while the list is shown in menu mode, so the menu offers a map item; false means it
		 * offers a list item.
		 */
		private boolean mShowMapInMenu;
		private boolean mShowingDistance;
		private String mZip;
		protected StoreListFragment mList;
		protected FragmentGoogleMap mMap;
		/**
		 * Classes instantiated for the details screen, list and map; arguments can replace the
		 * first two, while only setMapClass changes the map class.
		 */
		protected Class<?> mStoreDetailsClass = StoreDetailsActivity.class;
		protected Class<?> mListClass = StoreListFragment.class;
		protected Class<?> mMapClass = FragmentGoogleMap.class;
		private boolean mUseTabs = true;

		/**
		 * Empty arguments by default so getArguments is non-null when the fragment is created
		 * without them; TabbedStoreActivity replaces them with its intent extras.
		 */
		public TabbedStoreFragment() {
			setArguments(Bundle.EMPTY);
		}

		public void setListClass(Class<? extends StoreListFragment> clazz) {
			mListClass = clazz;
		}

		public void setMapClass(Class<? extends FragmentGoogleMap> clazz) {
			mMapClass = clazz;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {

			mMetricText = "Locations";
			super.onCreate(savedInstanceState);

			// Retained across configuration changes, so mQuery and the query state survive
			// rotation and onCreate does not run again for the same instance.
			setRetainInstance(true);
			setHasOptionsMenu(true);

			// This flag travels in the arguments that the map and list fragments receive.
			getArguments().putBoolean(ACTION_SHOW_ALL, true);

			// Payload passed directly in the arguments
			mPayload = getArguments().getString(
					"com.drarivio.private.intent.EXTRA_PAYLOAD");

			// Fall back to the Activity's intent action unless one was injected
			if (mAction == null) {
				mAction = getActivity().getIntent().getAction();
			}
			// The manager is given a null action when a custom zip is present; the zip search is
			// then started by the gotZipCode call below.
			mQuery = new LocationQueryManager(getActivity().getIntent(),
					new Handler(), getActivity(),
					getArguments().containsKey(EXTRA_CUSTOM_ZIP) ? null : this.mAction, mPayload);
			mQuery.setPayload(mPayload);

			if (getArguments().containsKey(EXTRA_CUSTOM_ZIP)) {
				// Runs before onResume has created mList and mMap, which is why gotZipCode and
				// onLocationsReturned check them for null.
				gotZipCode(getArguments().getString(EXTRA_CUSTOM_ZIP));
			}
			if (getArguments().containsKey(EXTRA_STOREDETAILS_CLASS)) {
				mStoreDetailsClass = (Class<?>) getArguments()
						.getSerializable(EXTRA_STOREDETAILS_CLASS);
			}
			if (getArguments().containsKey(EXTRA_STORELIST_CLASS)) {
				mListClass = (Class<?>) getArguments().getSerializable(
						EXTRA_STORELIST_CLASS);
			}
			mUseTabs = getArguments().getBoolean(EXTRA_USE_TABS, true);

			// Distance display follows the action: near-me and deal actions show it, other actions
			// hide it, and with no action it stays false; EXTRA_SHOW_DISTANCE, when present,
			// overrides the result. Example: ACTION_SHOW_ALL without the extra gives false, and
			// with the extra set to true gives true.
			if (mAction != null) {
				if (mAction.equals(ACTION_SEARCH_NEARME)
						|| mAction.equals(ACTION_SHOW_DEAL)) {
					mShowingDistance = true;
				} else {
					mShowingDistance = false;
				}
			}
			mShowingDistance = getArguments().getBoolean(EXTRA_SHOW_DISTANCE,
					mShowingDistance);
			// A near-me request with location unavailable opens the enable-location dialog, whose
			// dismissal retries the search or marks the list finished.
			if (ACTION_SEARCH_NEARME.equals(mAction)
					&& !mQuery.checkLocationAvailable()) {
				FragmentLocationEnable f = new FragmentLocationEnable();
				f.setParent(this);
				f.show(getFragmentManager(), null);

			}
		}

		@Override
		public void onPause() {
			super.onPause();
			// Detached so no results arrive while map and list are being removed; onResume
			// reattaches after building new ones.
			mQuery.setListener(null);

			// Both children are removed on every pause because onResume always creates new
			// instances through setFragments.
			getFragmentManager().beginTransaction().remove(mMap)
					.remove(mList).commit();

		}

		@Override
		public void onResume() {

			super.onResume();

			// Order matters: map and list must exist before the tabs or menu show one of them, and
			// the listener is set last so returned locations reach both.
			setFragments();
			if (mUseTabs) {
				setFragmentTabs();
			} else {
				setFragmentMenu();
			}

			mQuery.setListener(this);
		}

		/**
		 * Consecutive ids 11 to 15, one per menu item.
		 */
		public static int MENU_NEARME = 11;
		public static int MENU_SEARCH_ZIP = MENU_NEARME + 1;
		public static int MENU_SHOW_ALL = MENU_SEARCH_ZIP + 1;
		public static int MENU_MAP = MENU_SHOW_ALL + 1;
		public static int MENU_LIST = MENU_MAP + 1;

		/*
		 * 
		 * 
		 * 
		 * 
		 * * * OVERRIDES AND FRAGOVERRIDES
		 */

		@Override
		public void onCreateOptionsMenu(Menu menu,
				MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			menu.add(0, MENU_NEARME, 0, R.string.button_show_near_me);
			menu.add(0, MENU_SEARCH_ZIP, 0, R.string.button_search_by_zip);
			menu.add(0, MENU_SHOW_ALL, 0, R.string.button_show_all);
			// In menu mode a single switch item appears, offering the view that is not shown: list
			// while the map is up, map while the list is up.
			if (!mUseTabs) {
				if (!mShowMapInMenu) {
					menu.add(0, MENU_LIST, 0, R.string.button_list)
							.setShowAsAction(
									MenuItem.SHOW_AS_ACTION_ALWAYS);
				} else {
					menu.add(0, MENU_MAP, 0, R.string.button_map)
							.setShowAsAction(
									MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == MENU_NEARME) {

				// When getStoresNearMe returns false the enable-location dialog is shown instead
				// of clearing the results.
				if (mQuery.getStoresNearMe(null)) {
					setZip(null);
					mShowingDistance = true;
					// Passing null clears current results before the new search returns.
					// STATUS_RUNNING is the value setLoading uses while loading.
					onLocationsReturned(null);
					mList.setShowDistance(mShowingDistance);
					mList.updateViews(DrarivioBusinessService.STATUS_RUNNING);
					mList.setShowDistance(true);

				} else {
					FragmentLocationEnable f = new FragmentLocationEnable();
					f.setParent(this);
					f.show(getFragmentManager(), null);

				}

			} else if (item.getItemId() == MENU_SEARCH_ZIP) {
				FragmentZipSearch f = new FragmentZipSearch();
				f.setHandler(this);
				f.show(getFragmentManager(), null);

			} else if (item.getItemId() == MENU_SHOW_ALL) {
				// Show all clears the results and zip, queries every store and hides distances.
				onLocationsReturned(null);
				setZip(null);
				mQuery.getAllStores();
				mShowingDistance = false;
				mList.setShowDistance(mShowingDistance);
				mList.updateViews(DrarivioBusinessService.STATUS_RUNNING);
				mList.setShowDistance(false);

			} else if (item.getItemId() == MENU_LIST) {
				// mSelection holds the position of the view to show, so the list is position 0
				// when it comes first and 1 otherwise; MENU_MAP uses the opposite mapping.
				if (mListFirst) {
					mSelection = 0;
				} else {
					mSelection = 1;
				}
				setFragmentMenu();
			} else if (item.getItemId() == MENU_MAP) {

				if (mListFirst) {
					mSelection = 1;
				} else {
					mSelection = 0;
				}
				setFragmentMenu();

			}
			return super.onOptionsItemSelected(item);

		}

		/**
		 * ************************************************************** *
		 * * These methods are all for internal fragment management and
		 * convenience *
		 ***************************************************************/

		protected void setFragments() {
			// Any map left under TAG_MAP is removed and a fresh one built from mMapClass, sharing
			// this fragment's arguments and details class.
			mMap = (FragmentGoogleMap) getFragmentManager().findFragmentByTag(
					TAG_MAP);
			if (mMap != null) {
				getFragmentManager().beginTransaction().remove(mMap).commit();
			}

			mMap = (FragmentGoogleMap) Fragment.instantiate(getActivity(),
					mMapClass.getName());
			mMap.setArguments(getArguments());
			mMap.setDetailsClass(mStoreDetailsClass);
			createList();

		}
		
		/**
		 * Replaces any tagged list with a new instance of mListClass wired to the same query
		 * manager; listClicked calls this again each time the list is shown.
		 */
		private void createList() {
			mList = (StoreListFragment) getFragmentManager().findFragmentByTag(
					TAG_LIST);
			if (mList != null) {
				getFragmentManager().beginTransaction().remove(mList).commit();
			}
			mList = (StoreListFragment) Fragment.instantiate(getActivity(),
					mListClass.getName());
			mList.setArguments(getArguments());
			mList.setDetailsClass(mStoreDetailsClass);
			mList.setLocationQueryManager(mQuery);
		}

		protected void setFragmentTabs() {
			mListFirst = getArguments().getBoolean(EXTRA_LISTFIRST, false);
			// Tabs are cleared first because this runs on every resume and would otherwise add a
			// duplicate pair each time.
			getSherlockActivity().getSupportActionBar().removeAllTabs();

			ActionBar.Tab mapTab = getSherlockActivity().getSupportActionBar().newTab();
			mapTab.setTabListener(this);
			mapTab.setText(R.string.button_map);

			ActionBar.Tab listTab = getSherlockActivity().getSupportActionBar().newTab();
			listTab.setTabListener(this);
			listTab.setText(R.string.button_list);

			// Tab order follows mListFirst; tabs are added unselected and the select call below
			// picks the view.
			if (mListFirst) {
				getSherlockActivity().getSupportActionBar().addTab(listTab,
						false);

				getSherlockActivity().getSupportActionBar().addTab(mapTab,
						false);
			} else {
				getSherlockActivity().getSupportActionBar().addTab(mapTab,
						false);

				getSherlockActivity().getSupportActionBar().addTab(listTab,
						false);

			}
			getSherlockActivity().getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_TABS);
			// Selecting position mSelection calls onTabSelected, which shows the matching view;
			// for example, with the list first and mSelection 1 the map is shown.
			getSherlockActivity().getSupportActionBar().getTabAt(mSelection)
					.select();

		}

		/**
		 * Whether the list occupies position 0; refreshed from EXTRA_LISTFIRST whenever the tabs
		 * or the menu are set up.
		 */
		private boolean mListFirst;

		@SuppressLint("NewApi")
		protected void setFragmentMenu() {
			mListFirst = getArguments().getBoolean(EXTRA_LISTFIRST, false);
			// List first with position 0, or map first with any other position, shows the list and
			// makes the menu offer the map; the other two cases show the map and offer the list.
			if (mListFirst && mSelection == 0) {
				listClicked();

				mShowMapInMenu = true;
			} else if (mListFirst == true) {
				mapClicked();
				mShowMapInMenu = false;
			} else if (mListFirst == false && mSelection == 0) {
				mapClicked();
				mShowMapInMenu = false;
			} else {
				listClicked();
				mShowMapInMenu = true;
			}
			// Rebuilding the menu makes onCreateOptionsMenu show the switch item that matches the
			// new mShowMapInMenu.
			getSherlockActivity().invalidateOptionsMenu();

		}

		public LocationQueryManager getManager() {
			return mQuery;
		}

		private String mAction;
		protected String mPayload;

		/**
		 * This handles navigation changes; tab selections are routed here too,
		 * so we get a consistent action.
		 */
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			// The position is stored so setFragmentTabs and setFragmentMenu restore the same view
			// after a resume; positions other than 0 and 1 change nothing else.
			mSelection = itemPosition;
			if (itemPosition == 0) {
				if (mListFirst) {
					listClicked();

				} else {
					mapClicked();
				}
			} else if (itemPosition == 1) {
				if (mListFirst) {
					mapClicked();
				} else {
					listClicked();
				}

			}
			return true;
		}

		/**
		 * Just so activities don't have to worry about anything, we'll trap
		 * changes here.
		 */

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Tab clicks are routed through onNavigationItemSelected so tabs and list navigation
			// behave alike; the given transaction is not used.
			onNavigationItemSelected(tab.getPosition(), 0);

		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		/**
		 * map handling and list handling.
		 */

		private void mapClicked() {
			// Arguments are set only while no map is registered under TAG_MAP, that is before this
			// instance has been added.
			if (getFragmentManager().findFragmentByTag(TAG_MAP) == null) {
				mMap.setArguments(getArguments());
			}
			FragmentTransaction trans = getFragmentManager()
					.beginTransaction();
			// Tabs mode replaces whatever occupies the container; menu mode removes both children
			// explicitly and then adds the map.
			if (mUseTabs) {
				trans.replace(R.id.fragment_container, mMap, TAG_MAP);
			} else {
				trans.remove(mList);
				trans.remove(mMap);
				trans.add(R.id.fragment_container, mMap, TAG_MAP);
			}
			trans.commit();

		}

		private void listClicked() {

			// A new list is built every time it is shown, so it starts from the current arguments,
			// including EXTRA_LISTABLES stored by onLocationsReturned.
			createList();
			if (getFragmentManager().findFragmentByTag(TAG_LIST) == null) {
				mList.setArguments(getArguments());
			}
			mList.setShowDistance(mShowingDistance);

			FragmentTransaction trans = getFragmentManager()
					.beginTransaction();
			if (mUseTabs) {
				trans.replace(R.id.fragment_container, mList, TAG_LIST);
			} else {
				trans.remove(mList);
				trans.remove(mMap);
				trans.add(R.id.fragment_container, mList, TAG_LIST);
			}
			trans.commit();
			// Puts the new list into its loading state if the manager is still fetching stores.
			setLoading(mQuery.isGettingStores());

		}

		private void setLoading(boolean loading) {
			// Only a visible list is updated, with one of two status codes chosen by loading.
			if (mList != null && mList.isVisible()) {

				mList.updateViews(loading ? 1
						: 8);

			}
		}

		/**
		 * 
		 * 
		 * LocationQueryManager.LocationListener callbacks.
		 * 
		 * 
		 */

		// Helper to make this sync with the subfragments

		@Override
		public void onLocationsReturned(Locations locs) {
			// Null stands for clearing the results and becomes an empty Locations.
			if (locs == null)
				locs = new Locations();
			// Results are stored in the arguments so that map and list fragments created later by
			// setFragments or listClicked start with them.
			getArguments().putParcelableArray(EXTRA_LISTABLES,
					locs.getLocations());

			if (mMap != null)
				mMap.setLocations(locs);
			// The list is updated directly only once it has an adapter; before that it depends on
			// the arguments stored above.
			if (mList != null && mList.getAdapter() != null) {

				// Tells the list when the manager has fetched the last page.
				if (mQuery.isDonePaging())
					mList.isDonePaging();

				mList.setList(locs.getLocations());
				mList.getAdapter().setList(locs.getLocations());
				mList.updateViews(DrarivioBusinessService.STATUS_DONE);
			}
		}

		@Override
		public void progressHappening(boolean finding) {
			// Drives both the activity's progress indicator and the list's loading state.
			showProgress(finding);
			setLoading(finding);

		}

		@Override
		public void onStatusReturned(Status status) {
			// Ignored
		}

		/** Inject our own action in case the Activity handles that */
		public void setAction(String action) {
			mAction = action;
		}

		public void setZip(String zip) {
			this.mZip = zip;
		}

		public String getZip() {
			return mZip;

		}

		@Override
		public void gotZipCode(String zip) {
			onLocationsReturned(null);
			// With a known device location, distances to the zip's stores are shown; without one
			// they are hidden. Either branch runs the same zip query.
			if (BigBrother.getLocation() == null) {
				mShowingDistance = false;
				if(mList != null) {
					mList.setShowDistance(false);
				}
				getManager().getStoresInZipcode(zip);
			} else {
				mShowingDistance = true;
				if(mList != null) {
					mList.setShowDistance(true);
				}
				getManager().getStoresInZipcode(zip);
			}
			setZip(zip);
			if (mList != null) {
				mList.updateViews(DrarivioBusinessService.STATUS_RUNNING);
			}

		}

	}

	/**
	 * Simple class to let us use location queries
	 * 
	 * 
	 */
	public static class FragmentLocationEnable extends DialogFragment {

		/**
		 * Set by setParent, or looked up by FRAGMENT_TAG in onCreate when the dialog is recreated
		 * without it.
		 */
		TabbedStoreFragment mParent;

		public void setParent(TabbedStoreFragment tabbedStoreFragment) {
			mParent = tabbedStoreFragment;

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (mParent == null) {
				mParent = (TabbedStoreFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
			}

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.location_is_disabled);
			b.setMessage(R.string.location_off_options);

			b.setPositiveButton(R.string.button_to_loc_settings,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// The settings screen is opened only if some activity can handle the
							// intent; otherwise a toast tells the user.
							if (IntentSupport.isIntentAvailable(getActivity(),
									i)) {
								FragmentLocationEnable.this.startActivityForResult(i, 1);
							} else {
								Toast.makeText(
										getActivity(),
										getString(R.string.error_no_settings_activity),
										Toast.LENGTH_SHORT).show();
							}
						}
					});

			b.setNegativeButton(R.string.button_search_by_zip,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Searching by zip instead opens a zip dialog that reports to the same
							// parent, and the list leaves its loading state.
							final FragmentZipSearch f = new FragmentZipSearch();
							f.setHandler(mParent);
							f.show(FragmentLocationEnable.this
									.getFragmentManager(), null);

							if (mParent.mList != null)
								mParent.mList
										.updateViews(DrarivioBusinessService.STATUS_DONE);

						}
					});
			return b.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (mParent.getManager().checkLocationAvailable()) {
				mParent.getManager().getStoresNearMe(null);
			} else {
				if (mParent.mList != null)
					mParent.mList.updateViews(DrarivioBusinessService.STATUS_DONE);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if (mParent.mList != null)
				mParent.mList.updateViews(DrarivioBusinessService.STATUS_DONE);
		}
	}

	/** A fragment to handle the zip to location hoops */
	public static class FragmentZipSearch extends DialogFragment {

		ZipResultHandler mHandler;

		public void setHandler(ZipResultHandler handler) {
			mHandler = handler;
		}

		/**
		 * Lets user use either classes that implement us or set listeners
		 */
		public interface ZipResultHandler {
			/**
			 * Receives a zip that has already matched the R.string.regex_zip pattern.
			 */
			public void gotZipCode(String zip);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			if (mHandler == null) {
				// A recreated dialog loses the handler given through setHandler, so it is looked
				// up here; the fragment found must implement ZipResultHandler for the cast to
				// succeed.
				mHandler = (ZipResultHandler) (getTargetFragment() != null ? getTargetFragment()
						: getFragmentManager().findFragmentByTag(FRAGMENT_TAG));
			}

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setMessage(getString(R.string.enter_a_digit_zipcode));
			final EditText et = new EditText(getActivity());
			// A numeric keyboard.
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setHint(getString(R.string.label_zipcode));
			// A fixed id lets the EditText's typed text be saved and restored with the dialog's
			// view state.
			et.setId(R.id.reg_zip);
			b.setView(et);

			b.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			b.setPositiveButton(getString(R.string.button_search),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							String zip = et.getText().toString();
							// Input must match the pattern from R.string.regex_zip; anything else
							// leaves the handler uncalled and shows a toast.
							if (Utils.checkAgainstRegEx(
									zip,
									getApplication().getString(
											R.string.regex_zip))) {
								// Without setHandler the target fragment, else the fragment under
								// FRAGMENT_TAG is used; if none exists this throws
								// NullPointerException.
								mHandler.gotZipCode(zip);
								dialog.dismiss();

							} else {
								Toast.makeText(getActivity(),
										getString(R.string.zip_error),
										Toast.LENGTH_SHORT).show();
							}

						}
					});

			return b.create();

		}
	}

}
