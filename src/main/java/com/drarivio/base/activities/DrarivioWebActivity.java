/*
 * Shows a WebFragment that loads either the intent's data URI or an HTML string with a base URL
 * taken from extras, and sends the Back key through the web history. The fragment is retained
 * across configuration changes, so on recreation the activity finds it in the container and
 * restores the title from its WebView.
 */
package com.drarivio.base.activities;

import android.os.Bundle;

import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.WebFragment;

public class DrarivioWebActivity extends DrarivioBaseActivity {
	
	public static String EXTRA_TEXT_DATA = "web_text_data";
	public static String EXTRA_BASE_URL = "web_base_url";
	
	WebFragment mFrag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestStatusIndicator();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
		String url = this.getIntent().getDataString();
		if (savedInstanceState == null) {
			this.setTitle("Loading...");
			mFrag = new WebFragment();
			Bundle bundle = getIntent().getExtras();
			if (bundle == null) {
				bundle = new Bundle();
			}
			// The data URI wins; the text and base URL extras are copied under the fragment's own
			// keys only when no URI is given.
			if (url != null) {
				bundle.putString("webfragment.url", url);
			} else {
				bundle.putString("webfragment.data", bundle.getString(EXTRA_TEXT_DATA));
				bundle.putString("webfragment.baseurl", bundle.getString(EXTRA_BASE_URL));
			}
			mFrag.setArguments(bundle);
			mFrag.setRetainInstance(true);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, mFrag).commit();
		} else {
			// This happens on orientation change, probably others
			mFrag = (WebFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			setTitle(mFrag.getWebView().getTitle());
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back steps through page history and finishes the activity only when there is no earlier
		// page.
		if (mFrag.getWebView().canGoBack()) {
			mFrag.getWebView().clearView();
			mFrag.getWebView().goBack();
		} else finish();
		
	}
}
