package com.drarivio.misc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Ad;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.util.DetachableResultReceiver;
import com.drarivio.util.IntentSupport;
import com.drarivio.widget.DrarivioImageView;

/**
 * Handles ads
 */
public class AdManager implements Runnable {


	Context mContext;
	DetachableResultReceiver mReceiver;
	long mDelay;
	String mAdContext;
	Handler mHandler;
	private static String TAG = AdManager.class.getSimpleName();
	boolean mVerbose = false;

	/**
	 * ctor
	 * 
	 * @param adContext
	 *          the context of the ad request to pass to the server
	 */
	public AdManager(Context context, Handler handler, DetachableResultReceiver receiver, long delay, String adContext) {
		mContext = context;
		mHandler = handler;
		mReceiver = receiver;
		mDelay = delay;
		mAdContext = adContext;
	}

	/**
	 * Each run starts the GET_AD service with the current ad context. With a positive delay it
	 * reposts itself, so requests repeat until the runnable is removed from the handler.
	 */
	public void run() {
		Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.GET_AD", mContext, mReceiver).putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", mAdContext);
		mContext.startService(i);
		// repeat the request when a delay is set
		if (mDelay > 0) {
			mHandler.postDelayed(this, mDelay);
		}
		if (mVerbose) {
			Log.d(TAG, "Making Ad Request");
		}
	}

	/**
	 * enables debug logging of ad requests
	 */
	public void setVerboseMode(boolean verbose) {
		mVerbose = verbose;
	}

	/**
	 * allows the client to set the ad context dynamically
	 */
	public void setAdContext(String adContext) {
		// Takes effect on the next run, because each request reads the field when it is built.
		mAdContext = adContext;
	}

	/**
	 * Performs logic to present an ad. 1. downloads background image from ad 2.
	 * does animated in
	 */
	public static void handleAd(final Context c, Ad ad, final DrarivioImageView view, ImageLoader loader) {
		// Only status type 0 shows the ad. The pop-down animation starts after the image load
		// finishes and is skipped when there is no context.
		if (ad.getStatus().getStatusType() == 0) {
			loader.loadImage(view, new ImageLoader.ImageDownloadingListener() {
				@Override
				public void onFinishedDownloading() {
					if(c != null) {
						view.startAnimation(AnimationUtils.loadAnimation(c, R.anim.ad_popdown));
					}
				}
			});
		}
	}

	/**
	 * performs logic when the user clicks on an ad this includes recording
	 * metrics and either calling or browsing the web
	 */
	public static void onAdClicked(Ad ad, Context c) {
		// A null ad is ignored. Two metrics are recorded before navigating: the banner click with
		// the campaign id, then a screen entry for the ad view.
		if (ad != null) {
			
			DrarivioMetric.Builder b = new DrarivioMetric.Builder();
			b.eventType("Ad").subType("Banner").action("Click").text(String.valueOf(ad.getCampaignID()));
			ApplicationSettingsActivity.setMetricsPayload(c,b.build().toPayloadString());
			
			DrarivioMetric metric = new DrarivioMetric("Screen",null,"Enter",null,"Ad View");
			ApplicationSettingsActivity.setMetricsPayload(c, metric.toPayloadString());
			
			// A click-to URL takes precedence over a click-to-call number; with neither, a short
			// toast is shown.
			if (ad.getClickToUrl() != null && !ad.getClickToUrl().equals("")) {
				c.startActivity(IntentSupport.newBrowserIntent(ad.getClickToUrl()));
			} else if (ad.getClickToCall() != null && !ad.getClickToCall().equals("")) {
				c.startActivity(IntentSupport.newPhoneCallIntent(ad.getClickToCall()));
			} else {
				Toast.makeText(c, c.getString(R.string.no_url_for_ad), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
