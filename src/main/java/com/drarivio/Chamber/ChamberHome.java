/*
 * Builds the home screen: each tile found in the layout gets a click handler that starts a screen,
 * mostly a web view loaded with a URL from ChamberSettings, and the deals and rewards tiles are
 * shown or hidden by stored flags. During creation it also asks the business service for
 * affinities and stores the reply on the application. It opens a coupon pushed in the launch
 * intent or a later intent. The options menu adds profile, feedback, advertising, logout and up to
 * two configured links. Every URL, name and flag is read from ChamberSettings, so
 * ChamberSettings.init must already have run.
 */
package com.drarivio.Chamber;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.drarivio.base.activities.ActivityFeedback;
import com.drarivio.base.activities.DealsActivity;
import com.drarivio.base.activities.HomeActivity;
import com.drarivio.base.activities.LoginActivity;
import com.drarivio.base.activities.DrarivioWebActivity;
import com.drarivio.base.activities.ProfileSettingsActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.FragmentHome;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.chamber2go.R;
import com.drarivio.entity.Affinities;
import com.drarivio.rewardslibrary.ActivityRewardDetails;
import com.drarivio.rewardslibrary.ApplicationRewards;
import com.drarivio.rewardslibrary.FragmentRewards;

public class ChamberHome extends HomeActivity {
	
	/**
	 * Ids for the menu entries this activity adds; onMenuItemSelected matches on these and passes
	 * any other id to HomeActivity.
	 */
	public final int MENU_PROFILE = 51;
	public final int MENU_FEEDBACK = 52;
	public final int MENU_OTHERURL1 = 53;
	public final int MENU_OTHERURL2 = 54;
	public final int MENU_AD = 55;
	public final int MENU_LOGOUT = 56;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		// The fragment is added only on a fresh start, because after recreation the fragment
		// manager restores the "homemenu" fragment itself and a second add would duplicate it; it
		// is added with a tag and no container view.
		if ( savedInstanceState == null ) {
			FragmentHome fragment = new FragmentHome();
			getSupportFragmentManager().beginTransaction().add(fragment, "homemenu").commit();
		}
		
		// A layout may omit any tile, so each lookup is null-checked and a missing tile is simply
		// not wired.
		View v = findViewById(R.id.business);
		if ( v != null ) {
			v.setOnClickListener( new View.OnClickListener() {
				@Override public void onClick(View v) {
					onBusinessClick(v);
				}
			});
		}
		
		v = findViewById(R.id.events);
		if ( v != null ) {
			v.setOnClickListener( new View.OnClickListener() {
				@Override public void onClick(View v) {
					onEventsClick(v);
				}
			});
		}
		
		v = findViewById(R.id.news);
		if ( v != null ) {
			v.setOnClickListener( new View.OnClickListener() {
				@Override public void onClick(View v) {
					onNewsClick(v);
				}
			});
		}
		
		v = findViewById(R.id.nearme);
		if ( v != null ) {
			v.setOnClickListener( new View.OnClickListener() {
				@Override public void onClick(View v) {
					onNearClick(v);
				}
			});
		}

		v = findViewById(R.id.deals);
		if ( v != null ) {
			v.setOnClickListener( new View.OnClickListener() {
				@Override public void onClick(View v) {
					onDealsClicked(v);
				}
			});
			// GONE removes the deals tile from the layout; isDealsPageEnabled defaults to false,
			// so the tile stays hidden until the flag is stored.
			v.setVisibility(ChamberSettings.isDealsPageEnabled()?View.VISIBLE:View.GONE); 
		}
		

		v = findViewById(R.id.rewards);
		if ( v != null ) {
			v.setOnClickListener( new View.OnClickListener() {
				@Override public void onClick(View v) {
					onRewardsClicked(v);
				}
			});
			// isRewardsPageEnabled defaults to true, so unlike deals the rewards tile shows unless
			// the flag is stored as false.
			v.setVisibility(ChamberSettings.isRewardsPageEnabled()?View.VISIBLE:View.GONE); 
		}
		
		// The receiver's Handler is created on the thread running onCreate, so the reply is
		// delivered there; only an Affinities response is kept, and the cast requires the
		// application object to be an ApplicationRewards.
		Intent query = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_AFFINITIES",
				this, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				Parcelable ret = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
				if ( ret instanceof Affinities ) {
					((ApplicationRewards)getApplication()).setAffinities((Affinities)ret);
				}
			}
		});
		startService(query);
		// Only on first creation; after a rotation the same launch intent would otherwise open the
		// coupon details a second time.
		if ( savedInstanceState == null ) {
			openPushedCoupon(getIntent());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A later intent delivered to this running activity may also carry a pushed coupon.
		openPushedCoupon(intent);
	}

	/**
	 * A pushed deal arrives under EXTRA_COUPON (see BaseReceiver.makeCouponIntent) and opens in
	 * the reward details, as in the rewards home.
	 */
	private void openPushedCoupon(Intent intent) {
		if (intent.getParcelableExtra("com.drarivio.private.intent.EXTRA_COUPON") != null) {
			Intent i = new Intent(this, ActivityRewardDetails.class);
			// getParcelableExtra is generic, so the cast selects the Parcelable overload of
			// putExtra.
			i.putExtra("com.drarivio.private.intent.EXTRA_COUPON", (Parcelable) intent.getParcelableExtra("com.drarivio.private.intent.EXTRA_COUPON"));
			// The reward details screen is opened without ads, unlike the tiles.
			i.putExtra(EXTRA_USE_ADS, false);
			startActivity(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Getters default to "", so a link whose URL was never stored gets no menu entry; the
		// stored name becomes the entry title.
		if(ChamberSettings.getOtherUrl1() != null && ChamberSettings.getOtherUrl1().length() != 0) {
			menu.add(Menu.NONE, MENU_OTHERURL1, Menu.NONE, ChamberSettings.getOtherUrl1Name()).
			setIcon(R.drawable.ic_menu_otherurl);
		} 
		if(ChamberSettings.getOtherUrl2() != null && ChamberSettings.getOtherUrl2().length() != 0) {
			menu.add(Menu.NONE, MENU_OTHERURL2, Menu.NONE, ChamberSettings.getOtherUrl2Name()).
			setIcon(R.drawable.ic_menu_otherurl);
		} 
		// Profile has no branch in onMenuItemSelected and goes to the superclass; the item carries
		// its intent to ProfileSettingsActivity.
		menu.add(Menu.NONE, MENU_PROFILE, 0, "Profile").
			setIcon(R.drawable.ic_menu_profile).setIntent(new Intent(this, ProfileSettingsActivity.class));
		menu.add(Menu.NONE, MENU_FEEDBACK, 0, R.string.menu_feedback).
			setIcon(R.drawable.ic_menu_feedback);
		menu.add(Menu.NONE, MENU_AD, 0, "Advertising");
		// Order 50 places Log Out after the items added with order 0.
		menu.add(Menu.NONE, MENU_LOGOUT, 50, "Log Out"); 
		return true;	
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// True for every id handled here; other ids take the superclass result.
		boolean ret = true;
		if(item.getItemId()== MENU_FEEDBACK){
			onFeedbackClick(null);
		}
		else if (item.getItemId() == MENU_OTHERURL1) {
			onOtherUrl1Click(null);
		}
		else if (item.getItemId() == MENU_OTHERURL2) {
			onOtherUrl2Click(null);
		}
		else if (item.getItemId() == MENU_AD) {
			onAdClick(null);
		}
		else if ( item.getItemId() == MENU_LOGOUT ) {
			// The session is ended through the application first, then the login screen is
			// started.
			mApplication.logOut(true);
			startActivity(new Intent(this, LoginActivity.class));
		}
		else {
			ret = super.onMenuItemSelected(featureId, item);
		}
		return ret;
	}

	
	public void onBusinessClick(View v) {
		Intent i = new Intent(this,SponsoredBusinessActivity.class);
		// SINGLE_TOP reuses the business screen when it is already on top of the task instead of
		// stacking another copy.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra(EXTRA_USE_ADS, true);
		startActivity(i);
	}

	public void onEventsClick(View v){
		Intent i = new Intent(this,DrarivioWebActivity.class);
		i.setData(Uri.parse(ChamberSettings.getEventsUrl()));
		// The label under EXTRA_METRIC_TEXT differs per tile: "Events", "News", "Near Me Map" and
		// so on.
		i.putExtra(DrarivioBaseActivity.EXTRA_METRIC_TEXT,"Events");
		i.putExtra(EXTRA_USE_ADS, true);
		startActivity(i);
	}
	public void onNewsClick(View v){
		Intent i = new Intent(this,DrarivioWebActivity.class);
		i.setData(Uri.parse(ChamberSettings.getNewsUrl()));
		i.putExtra(DrarivioBaseActivity.EXTRA_METRIC_TEXT,"News");
		i.putExtra(EXTRA_USE_ADS, true);
		startActivity(i);
	}
	
	/**
	 * Unlike the other web screens, no EXTRA_METRIC_TEXT is passed here.
	 */
	public void onTwitterClick(View v) {
		Intent i = new Intent(this,DrarivioWebActivity.class);
		i.setData(Uri.parse(ChamberSettings.getTwitterUrl()));
		i.putExtra(EXTRA_USE_ADS, true);
		startActivity(i);
	}
	
	public void onNearClick(View v) { 
		Intent i = new Intent(this,NearMeActivity.class);
		// This action equals ChamberLocationQueryFragment.ACTION_SEARCH_NEARME, which makes that
		// fragment's handleIntent run a location-based store query.
		i.setAction("search.drarivio.stores");
		// The payload is a list of comma pairs joined by ';'; the fragment later appends
		// ";radius,<r>".
		i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD","locationLevel,premium");
		i.putExtra(DrarivioBaseActivity.EXTRA_METRIC_TEXT,"Near Me Map");
		i.putExtra("extra.listfirst", true);
		// The class object is passed as a Serializable extra.
		i.putExtra("extra.storedetails", DetailsFragment.class);
		i.putExtra(EXTRA_USE_ADS, true);
		startActivity(i);
	}
	
	public void onCapClick(View v) {
		Intent i = new Intent(this,DrarivioWebActivity.class);
		i.setData(Uri.parse(ChamberSettings.getCapUrl()));
		i.putExtra(DrarivioBaseActivity.EXTRA_METRIC_TEXT,"Legislative Directory");
		i.putExtra(EXTRA_USE_ADS, true);
		startActivity(i);
	}
	
	
	public void onAdClick(View v) {
		Intent i = new Intent(this,DrarivioWebActivity.class);
		i.setData(Uri.parse(ChamberSettings.getAdUrl()));
		i.putExtra(DrarivioBaseActivity.EXTRA_METRIC_TEXT,"Advertising");
		i.putExtra(EXTRA_USE_ADS, true);
		startActivity(i);
	}
	
	public void onFeedbackClick(View v) {
		Intent i = new Intent(this,ActivityFeedback.class);
		startActivity(i);
	}
	
	public void onOtherUrl1Click(View v) {
		Intent i = new Intent(this,DrarivioWebActivity.class);
		i.setData(Uri.parse(ChamberSettings.getOtherUrl1()));
		i.putExtra(DrarivioBaseActivity.EXTRA_METRIC_TEXT,ChamberSettings.getOtherUrl1Name());
		i.putExtra(EXTRA_USE_ADS, true);
		startActivity(i);
	}
	
	public void onOtherUrl2Click(View v) {
		Intent i = new Intent(this,DrarivioWebActivity.class);
		i.setData(Uri.parse(ChamberSettings.getOtherUrl2()));
		i.putExtra(DrarivioBaseActivity.EXTRA_METRIC_TEXT,ChamberSettings.getOtherUrl2Name());
		i.putExtra(EXTRA_USE_ADS, true);
		startActivity(i);
	}
	
	@Override
	public void onDealsClicked(View v) {
		Intent i = new Intent();
		i.setClass(this, DealsActivity.class);
		i.putExtra(DrarivioBaseActivity.EXTRA_USE_ADS, true);
		i.putExtra(DrarivioBaseActivity.EXTRA_HELP_TAG, "deals");		
		// Store details open in MemberDetails here, while near me uses DetailsFragment.
		i.putExtra("extra.storedetails", MemberDetails.class);
		i.putExtra("extra.listfirst", true);
		i.putExtra("extra.storedetails", MemberDetails.class);
		startActivity(i);
	}

	public void onRewardsClicked(View v) {
		Intent i = new Intent();
		i.setClass(this, RewardsActivity.class);
		i.putExtra(DrarivioBaseActivity.EXTRA_USE_ADS, true);
		i.putExtra(DrarivioBaseActivity.EXTRA_HELP_TAG, "rewards");		
		// The fragment class is passed as an extra under "EXTRA_FRAGMENT_CLASS".
		i.putExtra("EXTRA_FRAGMENT_CLASS", FragmentRewards.class);
		startActivity(i);
	}

}
