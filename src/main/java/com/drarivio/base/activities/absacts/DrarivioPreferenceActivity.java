/*
 * Gives preference screens the same base behaviour as the regular base activity: setting the
 * content layout, a logout receiver that finishes the screen, application visit counting in
 * onStart and onStop, and an up action to the app home intent. The screen's title also serves as
 * the metric text, and onResume and onPause log Screen Enter and Exit metrics with it. A State
 * object holding a DetachableResultReceiver survives configuration changes:
 * onRetainNonConfigurationInstance detaches it from the old instance and onCreate attaches it to
 * the new one. Results that reach this screen through that receiver are passed on to the
 * application.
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
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.util.DetachableResultReceiver;
import com.drarivio.util.IntentSupport;

/**
 * Preference activity counterpart of {@link DrarivioBaseActivity}.
 * 
 * @see DrarivioBaseActivity
 * @see com.actionbarsherlock.app.SherlockPreferenceActivity
 */
public abstract class DrarivioPreferenceActivity extends SherlockPreferenceActivity 
implements DetachableResultReceiver.Receiver
{    
    /**
     * Log tag for this class; non-final, so subclasses may replace it.
     */
    protected static String TAG = DrarivioPreferenceActivity.class.getSimpleName();
    
    /** 
     * The Singular Global Application instance for the Application 
     * 
     * @see com.drarivio.base.DrarivioBaseApplication 
     */
    protected DrarivioBaseApplication mApplication;

    /**
     * Observes logout event and terminates this Activity.
     * 
     * @see BroadcastReceiver
     */
    private BroadcastReceiver mLogoutReceiver;

    /**
     * State retained across runtime configuration changes.
     * 
     * @see DrarivioPreferenceActivity.State
     */
    private State mState;

    /**
     * Starts as the activity label; later setTitle calls do not update it here.
     */
    protected String mTitle;
    /**
     * Fixed at onCreate to the label, so Enter and Exit metrics always carry the same text.
     */
    protected String mMetricText;
    /**
     * Help tag from EXTRA_HELP_TAG; null when the caller leaves it out.
     */
    protected String mHelpTag;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before getListView, because the layout must supply the list that the preference
        // screen uses.
        setContentView(R.layout.preference_list_content);

        if (getApplication() instanceof DrarivioBaseApplication)
            mApplication = (DrarivioBaseApplication)getApplication();
        else {
            Log.w(TAG, 
                    String.format("%s expects a %s as its application", 
                            DrarivioPreferenceActivity.class.getSimpleName(),
                            DrarivioBaseApplication.class.getSimpleName()));
        }
        
        // getTitle returns the label from the manifest, so title and metric text both start from
        // it.
        mTitle = mMetricText = getTitle().toString();
        if(mTitle!= null) {
            // Reapplies the title so onTitleChanged copies it into any R.id.title_text view in the
            // custom layout.
            setTitle(mTitle);
        }
        
        mHelpTag = getIntent().getStringExtra(DrarivioBaseActivity.EXTRA_HELP_TAG);
        
        // Create our receiver
        mState = (State) getLastNonConfigurationInstance();
        // A non-null value is the State returned by onRetainNonConfigurationInstance before a
        // configuration change, and this instance re-registers as its receiver; otherwise a new
        // State is made.
        if(mState != null)
            mState.mReceiver.setReceiver(this);
        else {
            mState = new State();
            mState.mReceiver.setReceiver(this);
        }
        
        ListView lv = getListView();
        // A zero cache color hint makes the list draw over its background rather than over a solid
        // cache color while scrolling.
        lv.setCacheColorHint(0);
        
        IntentFilter logoutFilter =
                new IntentFilter("com.drarivio.private.LOGOUT");
        
        // The same logout handling as the base activity: every screen that registered this action
        // finishes on the broadcast.
        mLogoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        registerReceiver(mLogoutReceiver, logoutFilter);
        
        if (getSupportActionBar() != null) {
            // Up navigation is always shown here; EXTRA_HIDE_HOME_BUTTON is not read in this
            // class.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home or up opens the app home intent and reports the item as handled; other items go to
        // the superclass.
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
        // Paired with removeActivity in onStop for the application's count of visible screens.
        mApplication.addActivity();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        mApplication.removeActivity();
    }

    @Override
    protected void onResume() {
    	// Logs a Screen Enter metric with the label text before resuming; onPause logs the
    	// matching Exit.
    	DrarivioMetric metric = new DrarivioMetric("Screen", null, "Enter", null, this.mMetricText);
        ApplicationSettingsActivity.setMetricsPayload(this, metric.toPayloadString());
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        DrarivioMetric metric = new DrarivioMetric("Screen", null, "Exit", null, this.mMetricText);
        ApplicationSettingsActivity.setMetricsPayload(this, metric.toPayloadString());
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the single registerReceiver made in onCreate.
        unregisterReceiver(mLogoutReceiver);
    }

    /**
     * onClick event handler for the Drarivio "home" button
     * @param v The Home button
     */
    public void onHomeClicked(View v) {
        startActivity(IntentSupport.newAppHomeIntent(this, true));
    }
    
    /**
     * @param title 
     * @param color 
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Only the title view is updated here; mTitle keeps its onCreate value.
        if (findViewById(R.id.title_text) != null) {
            ((TextView) findViewById(R.id.title_text)).setText(title);
         }
        super.onTitleChanged(title, color);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches this instance before the State passes to the next one, which reattaches itself
        // in onCreate.
        mState.mReceiver.clearReceiver();
        return mState;
    }

    /**
	 * Forwards results to the application.
	 * 
	 * @param code result code
	 * @param data result data
	 */
	@Override
	public void onReceiveResult(int code, Bundle data) {
	    // Results are not handled here but forwarded unchanged to the application.
	    mApplication.onReceiveResult(code, data);
	}
	
    /**
     * State retained across configuration changes.
     */
    public static class State {
        /**
         * Created with a Handler on the thread that builds the State, which is onCreate's main
         * thread.
         */
        public DetachableResultReceiver mReceiver;
        
        /**
         * Starts as an empty Bundle, so getExtras returns non-null unless setExtras is passed
         * null.
         */
        public Bundle mExtras;
        
        /**
         * Private, so only the outer activity can create a State.
         */
        private State() {
            mReceiver = new DetachableResultReceiver(new Handler());
            setExtras(new Bundle());
        }

        /**
         * @return the mReceiver
         */
        public DetachableResultReceiver getReceiver() {
            return mReceiver;
        }

        public void setExtras(Bundle extras) {
            this.mExtras = extras;
        }

        public Bundle getExtras() {
            return mExtras;
        }
    }

    /**
     * @return State
     * @see DrarivioPreferenceActivity.State
     */
    protected State getState() {
        // Returns the State made or retained in onCreate; null before onCreate runs.
        return mState;
    }
}
