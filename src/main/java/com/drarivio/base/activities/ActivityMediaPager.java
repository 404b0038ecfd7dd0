/*
 * A paged viewer for media items fetched in the background. onCreate gives the pager an adapter
 * that shows one placeholder page, registers the activity on a DetachableResultReceiver, and
 * starts MediaIntentService with a "getMediaList" request, filtered by category when the extra is
 * present. When the service reports STATUS_DONE with a MediaList, onReceiveResult stores the
 * array, sets the adapter again so the pager rebuilds its pages from it, and rebuilds the menu.
 * The menu offers Previous and Next only when a page exists on that side.
 */
package com.drarivio.base.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.Fragment;
import com.drarivio.base.fragments.MediaPagerFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.media.MediaIntentService;
import com.drarivio.media.MediaList;
import com.drarivio.media.DrarivioMedia;
import com.drarivio.util.DetachableResultReceiver;
import com.drarivio.widget.InvalidateMenuViewPager;

public class ActivityMediaPager extends DrarivioBaseActivity  implements DetachableResultReceiver.Receiver {

	public static final String EXTRA_CATEGORY = "com.drarivio.private.intent.EXTRA_CATEGORY";
	public static final String EXTRA_PAGE_TITLE = "com.drarivio.private.intent.EXTRA_PAGE_TITLE";
	private static final int MENU_PREV = 1;
	private static final int MENU_NEXT = 2;


	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);        
        
		setContentView(R.layout.activity_media_pager);  
		mPager = (InvalidateMenuViewPager)findViewById(R.id.pager);  
		mPager.setActivity(ActivityMediaPager.this);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());  
		mPager.setAdapter(mPagerAdapter);

		mCategory = getIntent().getStringExtra(EXTRA_CATEGORY);

		mReceiver = new DetachableResultReceiver(new Handler());
		mReceiver.setReceiver(ActivityMediaPager.this);
		
		if (getIntent().hasExtra(EXTRA_PAGE_TITLE))
			setTitle(getIntent().getStringExtra(EXTRA_PAGE_TITLE));
        
		Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_CUSTOME_SERVICE", this, mReceiver);
		// setClass replaces the target component, so this query intent starts MediaIntentService.
		i.setClass(this, MediaIntentService.class);
		i.putExtra("com.drarivio.private.intent.EXTRA_CUSTOM_METHOD", "getMediaList");

		// The payload takes the form "category,<value>", e.g. "category,news"; without the extra
		// no payload is sent and the request is unfiltered.
		if (mCategory != null)
			i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", String.format("category,%s", mCategory));

		startService(i);
		
	}  
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Before results arrive the count is 1 and the pager is on item 0, so neither action is
		// shown.
		if (mPager.getCurrentItem() > 0){
			menu.add(Menu.NONE, MENU_PREV, Menu.NONE, "Previous")
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		if (mPager.getCurrentItem() < mPagerAdapter.getCount() - 1){
			menu.add(Menu.NONE, MENU_NEXT, Menu.NONE, "Next")
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = true;
		switch (item.getItemId()){
			case MENU_PREV:
				if (mPager.getCurrentItem() > 0){
					mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				}
				break;
			case MENU_NEXT:
				// Next is only offered when a later page exists, per onCreateOptionsMenu.
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);					
				break;
			default:
				bHandled = super.onOptionsItemSelected(item);
				break;
		}
		return bHandled;
	}
	
	@Override  
	public void onReceiveResult(int resultCode, Bundle resultData) {

		String strAction = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");

		// Results for any other action are ignored.
		if (strAction != null && strAction.equals("com.drarivio.private.intent.ACTION_CUSTOME_SERVICE")){

			// result code 8 marks a finished query
			if (resultCode == DrarivioBusinessService.STATUS_DONE) {
				Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
				
				if (p instanceof MediaList){
					MediaList m = (MediaList)p;
					mMedias = m.getMedia();
                    // Setting the same adapter again makes the pager discard its pages and ask
                    // getCount and getItem afresh, now backed by mMedias.
                    mPager.setAdapter(mPagerAdapter);
                    // The page count changed, so the Previous and Next items must be recomputed.
                    invalidateOptionsMenu();
				}
			}
		}
	}
	
    private DetachableResultReceiver mReceiver;  
	/**
	 * Null until the service answers; the adapter treats null as one placeholder page.
	 */
	private DrarivioMedia[] mMedias;
	private String mCategory;  
	private InvalidateMenuViewPager mPager;  
	private PagerAdapter mPagerAdapter;  


	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {  
		public ScreenSlidePagerAdapter(FragmentManager fm) {  
			super(fm);  
		}  

		@Override  
		public Fragment getItem(int position) {  
			MediaPagerFragment fragment;
			if (mMedias == null)
				fragment =  new MediaPagerFragment();
			else{
				// Clamps the index to the last item. An empty array gives a count of 0, so the
				// pager requests no pages and this line is never reached.
				position = position >= mMedias.length ? mMedias.length - 1 : position;  
				fragment = MediaPagerFragment.create(mMedias[position]);
			}
			return fragment;
		}  

		@Override  
		public int getCount() {  
			return mMedias == null ? 1 : mMedias.length;
		}  


	}  
}
