/*
 * Shows one clickable ad image and keeps it current. An AdManager created on attach is posted on
 * mHandler to fetch ads, and GET_AD results arrive through onReceiveResult, which shows a new ad
 * only when its campaign differs from the current one. The current ad is saved in the instance
 * state and restored on recreation; onResume then shows it again and schedules the next fetch
 * after the cycle time. Fetching is cancelled in onPause and can also be stopped and started from
 * outside.
 */
package com.drarivio.base.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Ad;
import com.drarivio.misc.AdManager;
import com.drarivio.misc.AdReceiver;
import com.drarivio.util.DetachableResultReceiver;
import com.drarivio.widget.DrarivioImageView;

/**
 * Receives service results through the receiver interface and ad clicks through AdReceiver.
 */
public class AdFragment extends Fragment implements DetachableResultReceiver.Receiver, AdReceiver {

    /**
     * The ad on screen; null until the first GET_AD result or a restore from saved state.
     */
    Ad mAd;
    DrarivioImageView mView;
    /**
     * Copied from EXTRA_USE_ADS (default true) in onActivityCreated; when false, onResume neither
     * fetches nor shows anything.
     */
    boolean mActivate;
    /**
     * Made in onAttach; null before then, so setAdContext has no effect until the fragment is
     * attached.
     */
    AdManager mAdManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null)
        {
            // Restores the ad put under the same "ad" key by onSaveInstanceState.
            mAd = savedInstanceState.getParcelable("ad");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the layout's root must be a DrarivioImageView for the cast to
        // hold.
        mView = (DrarivioImageView) inflater.inflate(R.layout.ad_view, null);
        mView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onAdClicked(v);
            }
        });
        return mView;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        String adContext = activity.getIntent().getStringExtra(DrarivioBaseActivity.EXTRA_AD_CONTEXT);
        // Built with the host Intent's ad context and the configured cycle time, so the manager
        // starts with the same settings the activity was launched with.
        mAdManager = new AdManager(activity.getApplicationContext(), mHandler, mReceiver, ApplicationSettingsActivity.getAdCycleTimeInMillis(getActivity()), adContext);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivate = getActivity().getIntent().getBooleanExtra(DrarivioBaseActivity.EXTRA_USE_ADS, true);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if(mActivate)
        {
            // With no ad yet, a fetch is posted at once; with a restored ad, that ad is shown
            // again and the next fetch waits one cycle.
            if(mAd==null)
            {
                mHandler.post(mAdManager);
            }
            else
            {
                int adCycleTime = ApplicationSettingsActivity.getAdCycleTimeInMillis(getActivity());
                // A cycle time of zero or less means no next fetch is scheduled for the restored
                // ad.
                if (adCycleTime > 0) {
                    mHandler.postDelayed(mAdManager, adCycleTime);
                }
                mView.setDrarivioImage(mAd.getImage());
                mImageLoader.loadImage(mView, null);
            }
        }
    }
   
    public void setAdContext(String ctx)
    {
        if(mAdManager!=null) {
            // Updates the manager's ad context; skipped silently before onAttach.
            mAdManager.setAdContext(ctx);
        }
    }

    @Override
    public void onAdClicked(View v) {
        Log.d("fragment", "ad clicked");
        // The current ad and host activity are passed to AdManager, which handles the click.
        AdManager.onAdClicked(mAd, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels pending fetches; onResume posts a new one.
        mHandler.removeCallbacks(mAdManager);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current ad so onCreate can restore it without a new fetch.
        outState.putParcelable("ad", mAd);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
        // Results without an action or with another action are ignored; only a successful GET_AD
        // with an Ad payload changes the display.
        if(action==null)
            return;
        if(action.equals("com.drarivio.private.intent.GET_AD"))
        {
            if(resultCode==DrarivioBusinessService.STATUS_DONE)
            {
                if(resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE") instanceof Ad)
                {
                    Ad ad = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                    // Only replace the current ad when the campaign differs
                    if(mAd==null || ad==null || (mAd.getCampaignID()!=null && ad.getCampaignID()!=null && !mAd.getCampaignID().equals(ad.getCampaignID())))
                    {
                        // Example: showing campaign "A" and receiving "B" replaces the ad;
                        // receiving "A" again keeps it; a missing campaign id on either side keeps
                        // it unless nothing is shown yet.
                        mAd = ad;
                        mView.setDrarivioImage(mAd.getImage());
                        // The image is set first, then AdManager finishes showing the ad through
                        // the shared image loader.
                        AdManager.handleAd(getActivity(), mAd, mView, mImageLoader);
                    }
                }
            }
        }
    }

    public void stopAllAdFetching() {
        // Same cancellation as onPause, for callers that stop fetching while the fragment stays
        // visible.
        mHandler.removeCallbacks(mAdManager);
    }
    
    public void resumeAdFetching() {
        // Posts one fetch at once; no delay is applied here.
        mHandler.post(mAdManager);
    }
}
