/*
 * Shows featured locations as a swipeable banner. setQueryInfo starts a location query, and
 * onLocationsReturned stores the result after a 100 ms delay and shows or hides the view; the
 * pager, circle indicator and name caption then follow the stored Locations. attachTo must be
 * called with a host fragment before results can be paged, because it creates the adapter; without
 * it, results only show or hide the view. A single tap opens the details screen for the current
 * page. Detaching from the window unregisters this view from the query manager.
 */
package com.drarivio.rewardslibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.Fragment;
import com.drarivio.base.fragments.MediaPagerFragment;
import com.drarivio.entity.Location;
import com.drarivio.entity.Locations;
import com.drarivio.entity.Status;
import com.drarivio.misc.LocationQueryManager;
import com.viewpagerindicator.CirclePageIndicator;

public class FeaturedLocation extends RelativeLayout implements ViewPager.OnPageChangeListener, LocationQueryManager.LocationListener {

    private final LocationQueryManager mQuery;
    private final ViewPager mPager;
    private final CirclePageIndicator mIndicator;
    private final TextView mFeaturedName;
    
    /**
     * Last non-empty query result. It is null until one arrives, and the adapter, the caption and
     * the tap handler all read it.
     */
    private Locations mLocationBanners;
    /**
     * Created only by attachTo, so it stays null until that call.
     */
    private PagerAdapter mPagerAdapter;
    
    public FeaturedLocation(Context context, AttributeSet attrs) {
        super(context, attrs);
        float screenScale = getResources().getDisplayMetrics().density;
        mQuery = new LocationQueryManager(getHandler(), null, null, context, "");
        mQuery.setListener(this);
                
        // this is for the pager
        mPager = new ViewPager(context, attrs);
        // Fixed id so the strip and the indicator below can be aligned to the pager's bottom
        // through RelativeLayout rules.
        mPager.setId(10);
        RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        super.addView(mPager, pagerParams);
        
        // this handles click events on the pager
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                // Returning false leaves the event unconsumed, so the pager still handles swipes
                // while the detector only watches for taps.
                return false;
            }

            GestureDetector tapGestureDetector = new GestureDetector(new TapGestureListener());

            class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
                /**
                 * Fires only for a tap that is not followed by a second tap. It opens
                 * FragmentActivity hosting FragmentDetailsRWRDS for the location on the current
                 * page, with ads turned off, and does nothing before any results arrive.
                 */
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (mLocationBanners != null) {
                        Location l = mLocationBanners.getLocations()[mPager.getCurrentItem()];
                        Intent i = new Intent(context, FragmentActivity.class);
                        i.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", l);
                        i.putExtra("EXTRA_FRAGMENT_CLASS", FragmentDetailsRWRDS.class);
                        i.putExtra(DrarivioBaseActivity.EXTRA_USE_ADS, false);
                        context.startActivity(i);
                        return true;
                    }
                    return false;
                }
            }
        });
        
        // this is for the drop shadow
        View dropshadow = new ViewPager(context);
        dropshadow.setBackgroundColor(Color.parseColor("#60000000"));
        // Strip height scales with screen density, so 55 at density 2.0 gives 110 pixels, aligned
        // to the pager's bottom edge.
        RelativeLayout.LayoutParams dropshadowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (55*screenScale));
        dropshadowParams.addRule(ALIGN_BOTTOM, 10);
        super.addView(dropshadow, dropshadowParams);

        // this is for the location indicators
        mIndicator = new CirclePageIndicator(context);
        mIndicator.setRadius(10);
        // The indicator forwards page changes here, so onPageSelected keeps the caption in step
        // with the visible page.
        mIndicator.setOnPageChangeListener(this);
        mIndicator.setId(11);
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (20*screenScale));
        indicatorParams.addRule(ALIGN_BOTTOM, 10);
        indicatorParams.setMargins(0, 0, 0, (int) (1*screenScale));
        super.addView(mIndicator, indicatorParams);
        
        // this is for the featured location name
        mFeaturedName = new TextView(context);
        mFeaturedName.setGravity(Gravity.CENTER);
        mFeaturedName.setTextColor(Color.WHITE);
        mFeaturedName.setTextSize(22);
        mFeaturedName.setSingleLine();
        mFeaturedName.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams featuredNameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Id 11 belongs to the indicator, so the caption sits directly above it with a 4 dp gap.
        featuredNameParams.addRule(ABOVE, 11);
        featuredNameParams.setMargins(0, 0, 0, (int) (4*screenScale));
        super.addView(mFeaturedName, featuredNameParams);
        
        // Hidden until a query returns at least one location.
        setVisibility(GONE);
    }
    
    /**
     * The payload is built as semicolon-separated key,value pairs; for category "Food" it becomes
     * "featured,true;sort,random;locationType,Food;". A null category leaves out the type filter,
     * and a null zipcode searches near the device instead of by zipcode.
     */
    public void setQueryInfo(String categoryName, String zipcode) {
        String payload = "featured,true;sort,random;";
        if (categoryName != null) {
            payload += "locationType," + categoryName + ";";
        }
        
        mQuery.setPayload(payload);
        
        if (zipcode == null) {
            mQuery.getStoresNearMe(null);
        } else {
            mQuery.getStoresInZipcode(zipcode);
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int state) { }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    /**
     * Uses the name of the location at the selected index as the caption; skipped while no result
     * is stored.
     */
    @Override
    public void onPageSelected(int position) {
        if (mLocationBanners != null && mLocationBanners.getLocations() != null) {
            Location l = mLocationBanners.getLocations()[position];
            mFeaturedName.setText(l.getName());
        }

    }
    
    /**
     * Results are applied 100 ms later on the UI thread through postDelayed. A null or empty
     * location array hides the whole view. Otherwise the result is stored and, once attachTo has
     * created the adapter, the adapter is refreshed and set on the pager again, which returns it
     * to the first page, and the caption for page 0 is set directly.
     */
    @Override
    public void onLocationsReturned(final Locations locs) {
        if (mPager == null) return;//no op
        
        // Apply the results after a short delay
        mPager.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (locs.getLocations() == null || locs.getLocations().length == 0) {
                    setVisibility(GONE);
                } else {
                    setVisibility(VISIBLE);
                    mLocationBanners = locs;
                    
                    if (mPagerAdapter != null) {
                        mPagerAdapter.notifyDataSetChanged();
                        mPager.setAdapter(mPagerAdapter);
                        onPageSelected(0);
                    }
                }                
            }
        }, 100);
    }
    
    /**
     * Unregisters this view from the query manager once it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mQuery.setListener(null);
    }
    
    @Override
    public void progressHappening(boolean gettingStores) { }

    @Override
    public void onStatusReturned(Status status) { }
    
    /**
     * Must be called once the host fragment exists, because the adapter uses its child fragment
     * manager. The indicator is bound only after the pager has an adapter.
     */
    public void attachTo(Fragment f) {
        mPagerAdapter = new ScreenSlidePagerAdapter(f.getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mIndicator.setViewPager(mPager);
    }
    
    /**
     * Builds one MediaPagerFragment per stored location, using that location's "bannerUrl"
     * attribute.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            MediaPagerFragment fragment;
            // With no result yet, or for a location with no banner URL, an empty
            // MediaPagerFragment stands in.
            if (mLocationBanners == null || mLocationBanners.getLocations() == null) {
                fragment = new MediaPagerFragment();
            } else {
                // Clamps an index past the end to the last location; for example, position 4 with
                // three locations gives index 2.
                position = (position >= mLocationBanners.getLocations().length) ? mLocationBanners.getLocations().length - 1 : position;
                Location l = mLocationBanners.getLocations()[position];
                String bannerUrl = l.getAttribute("bannerUrl");
                if (bannerUrl != null) {
                    fragment = MediaPagerFragment.create(null, null, bannerUrl, null, null);
                } else {
                    fragment = new MediaPagerFragment();
                }
            }
            
            return fragment;
        }

        /**
         * Reports one page while no result is stored, so the pager holds a single placeholder
         * page.
         */
        @Override
        public int getCount() {
            return (mLocationBanners != null && mLocationBanners.getLocations() != null) ? mLocationBanners.getLocations().length : 1;
        }
    }
}
