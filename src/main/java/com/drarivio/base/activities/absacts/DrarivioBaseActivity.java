/*
 * Provides the common base for this app's screens: onCreate reads the title, ad context, ad switch
 * and home-button flag from the launching Intent, and registers a receiver that finishes the
 * screen on a logout broadcast. onStart and onStop report the screen to the shared application
 * object, while onResume and onPause start and stop the image loader. Subclasses call
 * setAdFragment after their layout is in place so the ad fragment gets the ad context or is
 * removed. Home and up presses open the app's home intent.
 */
package com.drarivio.base.activities.absacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.fragments.AdFragment;
import com.drarivio.misc.ImageLoader;
import com.drarivio.util.IntentSupport;

public abstract class DrarivioBaseActivity extends 
        SherlockFragmentActivity {
    /**
     * Log tag; protected and non-final, so subclasses may reassign it.
     */
    protected static String TAG = DrarivioBaseActivity.class.getSimpleName();
    
    /** Opaque Intent constant <b>com.drarivio.intent.extra_title</b> */
    public static String EXTRA_TITLE = "com.drarivio.intent.extra_title";
    /**
     * Intent extra key for metric text; this class only declares it and does not read it.
     */
    public static String EXTRA_METRIC_TEXT = "com.drarivio.intent.extra.metrictext";
    /** Opaque Intent constant <b>com.drarivio.intent.EXTRA_USE_ADS</b> */
    public static String EXTRA_USE_ADS = "com.drarivio.intent.EXTRA_USE_ADS";
    /** Opaque Intent constant <b>com.drarivio.intent.EXTRA_HELP_TAG</b> */
    public static String EXTRA_HELP_TAG = "com.drarivio.intent.EXTRA_HELP_TAG";
    /** Opaque Intent constant <b>com.drarivio.intent.EXTRA_AD_CONTEXT</b> */
    public static String EXTRA_AD_CONTEXT = "com.drarivio.intent.EXTRA_AD_CONTEXT";
    /** Opaque Intent constant <b>com.drarivio.intent.EXTRA_HIDE_HOME_BUTTON</b> */
    public static String EXTRA_HIDE_HOME_BUTTON = "com.drarivio.intent.EXTRA_HIDE_HOME_BUTTON";
    /** The Singular Global Application instance for the Application */
    protected DrarivioBaseApplication mApplication;
    
    /** Finishes this activity when a logout is broadcast */
    private BroadcastReceiver mLogoutReceiver;

    // Hosted resources
    protected ImageLoader mImageLoader;
    /**
     * Kept in step with the shown title by onTitleChanged, so it holds the latest title and not
     * only the one from the Intent.
     */
    protected String mTitle;

    /**
     * Read from EXTRA_USE_ADS with a default of true; when false, setAdFragment removes the ad
     * fragment.
     */
    private boolean mGetAds;
    /**
     * Ad context from EXTRA_AD_CONTEXT, handed to the ad fragment by setAdFragment and later by
     * setAdContext.
     */
    private String mAdContext;
    /**
     * Filled on first use by getFragContainer or by a direct setFragContainer call.
     */
    private FrameLayout mFragContainer;
    /**
     * Stays null until setAdFragment finds a fragment under R.id.ad_view.
     */
    protected AdFragment mAdFragment;

    /**
     * Created in onCreate on the main thread, so posted work runs on that thread's looper.
     */
    protected Handler mHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When the application is of a different type, only a warning is logged and mApplication
        // stays unset.
        if (getApplication() instanceof DrarivioBaseApplication)
            mApplication = (DrarivioBaseApplication)getApplication();
        else {
            Log.w(TAG, 
                    String.format("%s expects a %s as its application", 
                            DrarivioBaseActivity.class.getSimpleName(),
                            DrarivioBaseApplication.class.getSimpleName()));
        }
        
        mHandler = new Handler();
        
        // Each value comes from the launching Intent, so a screen is set up through the extras its
        // caller puts in.
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        mAdContext = getIntent().getStringExtra(EXTRA_AD_CONTEXT);
        // Ads are on unless the caller passes false explicitly.
        mGetAds = getIntent().getBooleanExtra(EXTRA_USE_ADS, true);
        if(mTitle != null) {
            // Calling setTitle also runs onTitleChanged, which copies the text into any
            // R.id.title_text view.
            setTitle(mTitle);
        }
        
        mImageLoader = new ImageLoader(getApplication());    
        
        IntentFilter logoutFilter =
                new IntentFilter("com.drarivio.private.LOGOUT");
        
        // Any broadcast with the logout action closes this screen, so every open screen built on
        // this class closes together.
        mLogoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        // Matched by unregisterReceiver in onDestroy, keeping one registration per created
        // instance.
        registerReceiver(mLogoutReceiver, logoutFilter);
        
        if (getSupportActionBar() != null) {
            // The flag defaults to false, so up navigation is shown unless the caller hides it;
            // hiding disables both the home button and the up arrow.
            if (getIntent().getBooleanExtra(EXTRA_HIDE_HOME_BUTTON, false))
            {
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }
    
    /** Hooks up the ad fragment and removes it when ads are disabled */
    protected final void setAdFragment() {
        // Needs the layout with R.id.ad_view to be set already, so subclasses call this after
        // setContentView.
        mAdFragment = (AdFragment) getSupportFragmentManager().findFragmentById(R.id.ad_view);
        if (mAdFragment != null) {
            mAdFragment.setAdContext(mAdContext);
            // The fragment is still referenced by mAdFragment after removal, so later setAdContext
            // calls still reach it.
            if(!mGetAds)
                getSupportFragmentManager().beginTransaction().remove(mAdFragment).commit();
        }
    }
    
    /**
     * @param title 
     * @param color 
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        if (findViewById(R.id.title_text) != null) {
            ((TextView) findViewById(R.id.title_text)).setText(title);
        }
        // A null title stores null instead of calling toString on it.
        mTitle = title != null ? title.toString() : null;
        super.onTitleChanged(title, color);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home or up starts the app home intent and reports the item as handled; every other item
        // goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
          Intent i = IntentSupport.newAppHomeIntent(this, true);
          startActivity(i);
        }
        else {
          return super.onOptionsItemSelected(item);
        }
        
        return true;
      }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeActivity in onStop, so the application sees one add and one remove per
        // visible period.
        mApplication.addActivity();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        mApplication.removeActivity();
    }
    
    @Override
    protected void onResume() {
        // The loader is started before the superclass resumes and stopped in onPause, so it runs
        // only while the screen is in the foreground.
        mImageLoader.init(getApplication());
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        mImageLoader.shutDown();
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLogoutReceiver);
    }

    /**
     * onClick event handler for the Drarivio "home" button
     * @param v The Home button
     */
    public void onHomeClicked(View v) {
        // Same target as the up action in onOptionsItemSelected.
        startActivity(IntentSupport.newAppHomeIntent(this, true));
    }

    /**
     * Finds the fragment container in this view, creating one if it is absent
     */
    public void setFragContainer() {
        // Reuses the container from the layout when there is one; a newly created one gets the
        // same id but is not added to any view here, so the caller must attach it.
        mFragContainer = (FrameLayout) findViewById(R.id.fragment_container);
        if (mFragContainer == null) {
            mFragContainer = new FrameLayout(this);
            mFragContainer.setId(R.id.fragment_container);
        }
    }

    /**
     * @return fragment container
     */
    public FrameLayout getFragContainer() {
        // Lazy lookup: the first call finds or creates the container and later calls return the
        // same one.
        if (mFragContainer == null) {
            setFragContainer();
        }
        return mFragContainer;
    }
    
    /**
     * @param adContext 
     */
    public void setAdContext(String adContext) {
        // Stored even when no ad fragment is attached yet, so a later setAdFragment call still
        // applies it.
        this.mAdContext = adContext;
        if (mAdFragment != null)
            mAdFragment.setAdContext(adContext);
    }

    /**
     * @param on 
     */
    public final void showProgress(boolean on) {
        // Sets both the Sherlock and the native indicator; either one shows only if its window
        // feature was requested through requestStatusIndicator.
        setSupportProgressBarIndeterminateVisibility(on);
        setProgressBarIndeterminateVisibility(on);
    }
    
    /** Requests the indeterminate progress feature for both Sherlock and the native window */
    protected final void requestStatusIndicator() {
        // The long overload is Sherlock's and the int overload is the platform's; window features
        // must be requested before the content view is set.
        this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }
}
