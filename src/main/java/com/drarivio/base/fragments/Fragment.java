/*
 * Base fragment that ties shared services to the lifecycle. onAttach creates a result receiver and
 * an image loader, and onDetach releases them. onCreate and onDestroy send Screen Enter and Exit
 * metrics whenever a metric text is known. A help menu item appears only when both a help-tag
 * argument and a configured help URL exist, and choosing it opens the help screen for that tag.
 * Subclasses override onReceiveResult to react to service results delivered through mReceiver.
 */
package com.drarivio.base.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.misc.ImageLoader;
import com.drarivio.util.DetachableResultReceiver;
import com.drarivio.util.IntentSupport;

public class Fragment extends SherlockFragment implements DetachableResultReceiver.Receiver {
	protected ImageLoader	mImageLoader;
	/**
	 * Help topic taken from the arguments; while it is null the options menu stays off.
	 */
	protected String		mHelpTag;
	/**
	 * Screen name sent in the Enter and Exit metrics; null suppresses both.
	 */
	protected String		mMetricText;
	Handler mHandler;

	/**
	 * Survives detach and reattach; results go to whichever instance last called setReceiver.
	 */
	protected DetachableResultReceiver mReceiver;
	
	/*
	 * 	---- LIFE CYCLE METHODS START ----  
	 */
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created once per fragment object, so a receiver already handed to a service is reused on
		// reattach.
		if (mReceiver == null) {
			mReceiver = new DetachableResultReceiver(new Handler());
		}
		
		mReceiver.setReceiver(this);
		// A new loader is made on every attach, and onDetach shuts it down.
		mImageLoader = new ImageLoader(getApplication());
		mHandler = new Handler();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		if (ApplicationSettingsActivity.getHelpUrl(getActivity()) != null
				&& mHelpTag != null) {
			inflater.inflate(R.menu.help, menu);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_help) {
			startActivity(IntentSupport.newHelpScreenIntent(getActivity(), mHelpTag));
		}
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			String metricText = getArguments().getString(DrarivioBaseActivity.EXTRA_METRIC_TEXT);
			// A value set before super.onCreate, for example by a subclass, takes priority over
			// the argument.
			if (metricText != null && mMetricText == null) {
				mMetricText = metricText; 
			}
		}
		
		// notify that the fragment has been entered
		if (savedInstanceState == null && mMetricText != null){
			DrarivioMetric metric = new DrarivioMetric("Screen", null, "Enter", null, mMetricText);
			ApplicationSettingsActivity.setMetricsPayload(getActivity(), metric.toPayloadString());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null) {
			mHelpTag = getArguments().getString(DrarivioBaseActivity.EXTRA_HELP_TAG);
		}
		if (mHelpTag != null) {
			// setHasOptionsMenu is what makes onCreateOptionsMenu get called.
			setHasOptionsMenu(true);		
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// notify that the fragment has been exited
		if (mMetricText != null) {
			DrarivioMetric metric = new DrarivioMetric("Screen", null, "Exit", null, mMetricText);
			ApplicationSettingsActivity.setMetricsPayload(getActivity(), metric.toPayloadString());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the receiver keeps results from reaching a detached fragment.
		mReceiver.clearReceiver();
		mImageLoader.shutDown();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		
	}
	
	/*
	 * 	---- LIFE CYCLE METHODS END ----  
	 */
	
	public String getMetricText() {
		return mMetricText;
	}

	public void setMetricText(String metricText) {
		this.mMetricText = metricText;
		// Changing the metric text counts as entering a new screen; the metric is sent only while
		// the fragment is attached.
		DrarivioMetric metric = new DrarivioMetric("Screen", null, "Enter", null, metricText);
		if (getActivity() != null) {
			ApplicationSettingsActivity.setMetricsPayload(getActivity(), metric.toPayloadString());
		}
	}

	public final DrarivioBaseApplication getApplication() {
		// Returns null while detached, so callers that may run after detach must check the result.
		return getActivity() == null ? null : (DrarivioBaseApplication)getActivity().getApplication();
	}

	public void showProgress(boolean show) {
		Activity activity = getActivity();
		if (activity != null && activity instanceof DrarivioBaseActivity) {
			((DrarivioBaseActivity) activity).showProgress(show);
		}
	}
}
