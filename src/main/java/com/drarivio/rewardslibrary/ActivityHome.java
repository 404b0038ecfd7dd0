/*
 * Home screen of a rewards app: it builds an action-bar drop-down of pages from the application's
 * profile flags and swaps the matching fragment into the content area as the user picks entries.
 * The shared list navList maps each drop-down position to a page number; LABELS and the switch
 * statements are keyed by that page number, not by position. onCreate must read the app settings,
 * build navList, find the check-in entry and only then install list navigation, which restores any
 * retained selection. Choosing a page replaces the fragment and shows or hides a shared ad
 * fragment. The class also handles the options menu (check-in, share, log out) and intents that
 * ask for the check-in page or a coupon.
 */
package com.drarivio.rewardslibrary;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.activities.ActivityMediaPager;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.HomeActivity;
import com.drarivio.base.activities.LoginActivity;
import com.drarivio.base.activities.TabbedStoreActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.AdFragment;
import com.drarivio.base.fragments.Fragment;
import com.drarivio.base.fragments.FragmentHome;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Affinities;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.util.IntentSupport;

import java.util.LinkedList;
import java.util.List;

/**
 * Registered as the list-navigation callback in setListNavigation, so drop-down picks arrive in
 * onNavigationItemSelected.
 */
public class ActivityHome extends HomeActivity implements ActionBar.OnNavigationListener {
    private static final int REQUEST_CHECKIN = 1;
    private static final int MENU_CHECKIN = 1;
    private static final int MENU_SHARE = 2;
    private static final int MENU_LOGOUT = 3;
    private static final String TAG_REWARDS = FragmentRewards.class.getName();
    private static final String TAG_CHECK_IN = FragmentCheckIn.class.getName();
    private static final String TAG_DEALS = FragmentDeals.class.getName();
    private static final String TAG_LOCS = TabbedStoreActivity.TabbedStoreFragment.class.getName();
    private static final String TAG_EVENTS = FragmentWLCEvents.class.getName();
    private static final String TAG_HISTORY = FragmentHistory.class.getName();
    private static final String TAG_LEADER = FragmentLeaderBoard.class.getName();
    private static final String TAG_PROFILE = FragmentProfile.class.getName();
    private static final String TAG_VIDEO = FragmentVideo.class.getName();
    private static final String TAG_HELP = FragmentHelp.class.getName();
    private static final String TAG_ABOUT = FragmentAbout.class.getName();
    private static final String TAG_OTHER1 = FragmentOtherUrl1.class.getName();
    private static final String TAG_OTHER2 = FragmentOtherUrl2.class.getName();
    private static final String TAG_POINTS = FragmentPoints.class.getName();
    /**
     * Default titles indexed by page number (the NUM_* values), so order here must match those
     * constants; the -1 slots are video, other1 and other2, whose titles come from the video title
     * and the other-URL names in setListNavigation instead. The array is static and onCreate may
     * overwrite slot 0, so that change stays for later instances in the same process.
     */
    private static final int[] LABELS = { 
        R.string.button_rewards,
        R.string.button_events,
        R.string.button_locations,
        R.string.button_points,
        -1, //Videos
        R.string.button_leader_board,
        R.string.button_profile,
        R.string.button_about, 
        R.string.button_help,
        -1, //other1
        -1, //other2
        R.string.tutorial,
        R.string.check_in,
        R.string.history,
        R.string.deals,
    };

    // Page numbers used in the navigation list
    protected static final int NUM_REWARDS = 0;
    protected static final int NUM_LOCS = 2;
    protected static final int NUM_EVENTS = 1;
    protected static final int NUM_LEADER = 5;
    protected static final int NUM_VIDEO = 4;
    protected static final int NUM_ABOUT = 7;
    protected static final int NUM_HELP = 8;
    protected static final int NUM_PROFILE = 6;
    protected static final int NUM_POINTS = 3;
    protected static final int NUM_TUTORIAL = 11;
    protected static final int NUM_CHECK_IN = 12;
    protected static final int NUM_HISTORY = 13;
    protected static final int NUM_DEALS = 14;
    protected static final int NUM_OTHER1 = 9;
    protected static final int NUM_OTHER2 = 10;
    /**
     * Equals the count of page numbers 0 to 14 and the length of LABELS.
     */
    protected static final int NUM_END_OF_LIST = 15;

    /**
     * True when the application wants scanning; it picks the label of the check-in menu item.
     */
    private boolean mActionScan;
    /**
     * Drop-down position, not page number; it is retained across configuration changes and
     * restored in setListNavigation.
     */
    private int mSelection = 0;
    /**
     * Set to the inverse of mActionScan, so the check-in menu item is added only in scan mode.
     */
    private boolean mHideScanButton;
    private String mVideoUrl;
    private String mOtherUrl1, mOtherUrl2;
    private String mOther1Name, mOther2Name;
    /**
     * Drop-down index of the check-in page; it stays 0 when check-in is disabled, so check-in
     * intents then select the first entry.
     */
    private int checkInMenuPos = 0;
    
    /**
     * Position-to-page mapping, filled once by buildNavList in onCreate and read by
     * getActualPosition and setListNavigation.
     */
    private final List<Integer> navList = new LinkedList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ApplicationRewards app = (ApplicationRewards) getApplication();
        // With merchant-level points or my-rewards-only, the rewards page is titled as the user's
        // own rewards.
        if(app.isMerchantLevelPointsEnabled() || app.isMyRewardsOnly())
            LABELS[0] = R.string.button_my_rewards; 
        
        requestStatusIndicator();
        // These fields are read before super.onCreate and before buildNavList, which uses the
        // video and other URLs to decide whether those pages appear.
        mActionScan = app.shouldBeScan();
        mHideScanButton = !mActionScan;
        mVideoUrl = app.getVideoUrl();
        mOtherUrl1 = app.getOtherUrl1();
        mOtherUrl2 = app.getOtherUrl2();
        mOther1Name = app.getOtherUrl1Name();
        mOther2Name = app.getOtherUrl2Name();
        super.onCreate(savedInstanceState);
        // Must run before the check-in search and setListNavigation, both of which read navList.
        buildNavList(navList);
        // Linear search for the check-in page; for navList [0, 5, 13, 3, 12, ...] it finds 12 at
        // index 4.
        for(int i = 0; i < navList.size(); i++)
            if(navList.get(i) == ActivityHome.NUM_CHECK_IN) {
                checkInMenuPos = i;
                break;
            }
        setContentView(R.layout.fragment_activity);
        showProgress(false);
        
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setListNavigation();

        // Asks the business service for the user's affinities; the Handler is created on the UI
        // thread here, so the result is stored on the application from that thread, and the points
        // page picks it up only when it is next opened.
        Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_AFFINITIES", this, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Parcelable ret = resultData
                        .getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                if (ret instanceof Affinities) {
                    (((ApplicationRewards) getApplication()))
                            .setAffinities((Affinities) ret);
                }
            }
        });
        startService(i);

     // Check if the version of the app is compatible
        if(!((DrarivioBaseApplication)(getApplication())).versionIsCompatable(getString(R.string.version), ApplicationSettingsActivity.getMinVersionRequired(this))) {
            FragmentHome.FragmentUpdateRequired f = new FragmentHome.FragmentUpdateRequired();
            f.show(getSupportFragmentManager(), null);
        }
        
        // Geofence registration runs on every creation of this activity.
        new BootReceiver().registerGeoFence(this, (ApplicationRewards)getApplication());
        
        // Started with a non-main action: show the check-in page
        if(savedInstanceState == null && getIntent() != null && getIntent().getAction() != null && !getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            getSupportActionBar().setSelectedNavigationItem(checkInMenuPos);
        }
        else if(savedInstanceState == null && getIntent().getParcelableExtra("com.drarivio.private.intent.EXTRA_COUPON") != null) {
            Intent detailsIntent = new Intent(this, ActivityRewardDetails.class);
            detailsIntent.putExtra("com.drarivio.private.intent.EXTRA_COUPON", (Parcelable) getIntent().getParcelableExtra("com.drarivio.private.intent.EXTRA_COUPON"));
            detailsIntent.putExtra(DrarivioBaseActivity.EXTRA_USE_ADS, false);
            startActivity(detailsIntent);
        }
    }

    /**
     * Appends page numbers in drop-down order; every page defaults to enabled except deals, video
     * also needs a URL, and the two other pages appear only when their URLs are non-null. About is
     * always added, so the list never ends up empty.
     */
    protected void buildNavList(List<Integer> navList) {
        ApplicationRewards app = (ApplicationRewards) getApplication();
        if(app.getAppProfile().getBoolean("rewardsPageEnabled", true))
            navList.add(NUM_REWARDS);            
        if(app.getAppProfile().getBoolean("leaderboardPageEnabled", true))
            navList.add(NUM_LEADER);            
        if(app.getAppProfile().getBoolean("userTransactionsPageEnabled", true))
            navList.add(NUM_HISTORY);
        if(app.getAppProfile().getBoolean("pointsPageEnabled", true))
            navList.add(NUM_POINTS);            
        if(app.getAppProfile().getBoolean("checkInPageEnabled", true))
            navList.add(NUM_CHECK_IN);            
        if(app.getAppProfile().getBoolean("locationsPageEnabled", true))
            navList.add(NUM_LOCS);            
        if(app.getAppProfile().getBoolean("dealsPageEnabled", false))
            navList.add(NUM_DEALS);            
        if(app.getAppProfile().getBoolean("eventsPageEnabled", true))
            navList.add(NUM_EVENTS);            
        if(mVideoUrl != null && app.getAppProfile().getBoolean("videosPageEnabled", true))
            navList.add(NUM_VIDEO);            
        if(mOtherUrl1 != null)
            navList.add(NUM_OTHER1);
        if(mOtherUrl2 != null)
            navList.add(NUM_OTHER2);
        if(app.getAppProfile().getBoolean("profilePageEnabled", true))
            navList.add(NUM_PROFILE);
        navList.add(NUM_ABOUT);
        if(app.getAppProfile().getBoolean("helpPageEnabled", true))
            navList.add(NUM_HELP);
        if(app.shouldShowTutorial())
            navList.add(NUM_TUTORIAL);
        
        //If merchant-level, remove the locations tab and add near first
        if(app.isMerchantLevelPointsEnabled() || app.isMyRewardsOnly()) {
            // The cast makes remove() delete by value rather than by index; remove(2) would drop
            // the third entry instead. Example: [0, 5, 13, 3, 12, 2, 1, 6, 7, 8] becomes [0, 2, 5,
            // 13, 3, 12, 1, 6, 7, 8].
            navList.remove((Integer) NUM_LOCS);
            // Index 1 is always valid because About guarantees at least one entry; if locations
            // was disabled, the remove does nothing and this still inserts it.
            navList.add(1, NUM_LOCS);
        }
    }

    /**
     * Menu order values 100, 101 and 102 keep check-in, share and log out in that order.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mHideScanButton) {
            menu.add(0, MENU_CHECKIN, 100,
                    mActionScan ? R.string.button_scan : R.string.button_check_in)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        ApplicationRewards app = (ApplicationRewards)getApplication();

        // The share intent fills the app-store subject and body strings; choosing a target records
        // a Share_App click metric before sharing proceeds.
        ShareActionProvider shareActionProvider = new ShareActionProvider(this);

        String sub = ApplicationSettingsActivity.getAppStoreEmailSubject(this);
        String body = app.getAppStoreTextBody();
        Intent shareIntent = IntentSupport.newShareIntentReplaceStrings(sub, body, this);
        shareActionProvider.setShareIntent(shareIntent);
        shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                DrarivioMetric m = new DrarivioMetric(
                        "Share_App", null,
                        "Click", null, null);
                ApplicationSettingsActivity.setMetricsPayload(ActivityHome.this, m.toPayloadString());
                return false;
            }
        });

        MenuItem share = menu.add(0, MENU_SHARE, 101, R.string.button_share)
                .setIcon(R.drawable.ic_menu_share);

        // Share stays in the overflow menu.
        share.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

        // From Jelly Bean on, the share item uses the action provider; earlier versions attach the
        // plain intent and record the metric in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            share.setActionProvider(shareActionProvider);
        } else {
            share.setIntent(shareIntent);
        }

        menu.add(0, MENU_LOGOUT, 102, R.string.button_log_out);

        return true;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Do nothing - we show our own title
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Covers the pre-Jelly Bean share path, where no provider listener exists, so the metric
        // is recorded here and the item is then passed to super.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && item.getItemId() == MENU_SHARE) {
            DrarivioMetric m = new DrarivioMetric(
                    "Share_App", null,
                    "Click", null, null);
            ApplicationSettingsActivity.setMetricsPayload(this, m.toPayloadString());
            ret = super.onOptionsItemSelected(item);
        } else if (item.getItemId() == MENU_LOGOUT) {
            // Logs out, then opens the login screen on top of this activity.
            mApplication.logOut(true);
            startActivity(new Intent(this, LoginActivity.class));
        } else if (item.getItemId() == MENU_CHECKIN) {
            Intent i = new Intent(this, ActivityCheckin.class);
            // The result returns to onActivityResult under REQUEST_CHECKIN.
            startActivityForResult(i, REQUEST_CHECKIN);
        } else
            ret = super.onOptionsItemSelected(item);
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only check-in results are handled; the result code picks the dialog shown.
        if (requestCode == REQUEST_CHECKIN) {
            ActivityCheckin.showResultDialog(resultCode, this);
        }
    }

    /**
     * Maps a drop-down position to a page number by walking navList and counting down. Example:
     * position 2 gives index 3, which reaches 0 on the third element. A position outside the list
     * is returned unchanged and treated as a page number.
     */
    private int getActualPosition(int clickedPos) {
        int ret = clickedPos;
        int index = clickedPos + 1;
        for(Integer i: navList) {
            index--;
            if(index == 0) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // The raw position is kept so it can be retained across a configuration change.
        mSelection = itemPosition;
        onInternalNavigationItemSelected(getActualPosition(itemPosition));
        return true;
    }

    /**
     * Same routing as at the end of onCreate, but there is no saved-state check because each new
     * intent is a fresh request.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_MAIN)) {
            getSupportActionBar().setSelectedNavigationItem(checkInMenuPos);
        }
        else if(intent.getParcelableExtra("com.drarivio.private.intent.EXTRA_COUPON") != null) {
            Intent i = new Intent(this, ActivityRewardDetails.class);
            i.putExtra("com.drarivio.private.intent.EXTRA_COUPON", (Parcelable) intent.getParcelableExtra("com.drarivio.private.intent.EXTRA_COUPON"));
            i.putExtra(DrarivioBaseActivity.EXTRA_USE_ADS, false);
            startActivity(i);
        }
    }

    /**
     * Receives a page number, not a drop-down position; a new Bundle is built for each call and
     * passed as the fragment's arguments.
     */
    protected void onInternalNavigationItemSelected(int itemPosition) {
        ApplicationRewards app = (ApplicationRewards)getApplication();
        Bundle b = new Bundle();
        Intent i;

        switch (itemPosition) {
        case NUM_REWARDS:
            setFragment(TAG_REWARDS);
            break;
        case NUM_LEADER:
            setFragment(TAG_LEADER);
            break;
        case NUM_PROFILE:
            setFragment(TAG_PROFILE);
            break;
        case NUM_HISTORY:
            setFragment(TAG_HISTORY);
            break;
        case NUM_EVENTS:
            // Events open their details in FragmentDetailsRWRDS and suppress ads inside the list.
            b.putSerializable("EXTRA_DETAILS_CLASS", FragmentDetailsRWRDS.class);
            b.putBoolean(HomeActivity.EXTRA_USE_ADS, false);
            setFragment(TAG_EVENTS, b);
            break;
        case NUM_DEALS:
            b.putBoolean("com.drarivio.private.intent.NO_PURCHASE", true);
            setFragment(TAG_DEALS, b);
            break;
        case NUM_LOCS:
            // Either the category page or the store list without tabs, list first, with
            // FragmentDetailsRWRDS for store details.
            if(app.locationCategoriesPageEnabled())
                setFragment(LocationCategoryFragment.class.getName());
            else {
                b.putBoolean("extra.usetabs", false);
                b.putBoolean("extra.listfirst", true);
                b.putSerializable("extra.storedetails", FragmentDetailsRWRDS.class);
                setFragment(TAG_LOCS, b);
            }
            break;
        case NUM_POINTS:
            // Affinities arrive asynchronously from the service started in onCreate; until then
            // the points page gets no listables.
            if((((ApplicationRewards)getApplication())).getAffinities() != null)
                b.putParcelableArray("extra.listables", (((ApplicationRewards)getApplication())).getAffinities().getAffinities());
            b.putBoolean("extra.showfilter", true);
            setFragment(TAG_POINTS, b);
            break;
        case NUM_VIDEO:
            String url = (((ApplicationRewards)getApplication())).getVideoUrl();
            b.putString("webfragment.url", url);
            setFragment(TAG_VIDEO, b);
            break;
        case NUM_ABOUT:
            setFragment(TAG_ABOUT);
            break;
        case NUM_HELP:
            b.putString("webfragment.url", ApplicationSettingsActivity.getHelpUrl(this));
            setFragment(TAG_HELP, b);
            break;
        case NUM_OTHER1:
            b.putString("webfragment.url", ((ApplicationRewards)getApplication()).getOtherUrl1());
            setFragment(TAG_OTHER1, b);
            break;
        case NUM_OTHER2:
            b.putString("webfragment.url", ((ApplicationRewards)getApplication()).getOtherUrl2());
            setFragment(TAG_OTHER2, b);
            break;
        // The tutorial starts an activity instead of a fragment: the media pager when no tutorial
        // URL is configured, otherwise a view intent on that URL.
        case NUM_TUTORIAL:
            if(((ApplicationRewards)getApplication()).getTutorialUrl() == null) {
                i = new Intent(this, ActivityMediaPager.class);
                i.putExtra("com.drarivio.private.intent.EXTRA_CATEGORY", "tutorial");
                i.putExtra("com.drarivio.private.intent.EXTRA_PAGE_TITLE", "Tutorial");
            }
            else
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(((ApplicationRewards)getApplication()).getTutorialUrl()));
            startActivity(i);
            break;
        case NUM_CHECK_IN:
            setFragment(TAG_CHECK_IN);
            break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The boxed position is read back by getLastCustomNonConfigurationInstance in
        // setListNavigation.
        return mSelection;
    }

    private void setListNavigation() {
        ApplicationRewards app = (ApplicationRewards)getApplication();
        // Non-null only after a configuration change; then the previously chosen position is
        // restored.
        Object o = getLastCustomNonConfigurationInstance();
        if (o != null) {
            mSelection = (Integer) o;
        }
        List<CharSequence> objects = new LinkedList<CharSequence>();
        // Each title prefers the app profile's string and falls back to the LABELS entry; video
        // falls back to the application's video title, and the other pages use their configured
        // names.
        for(Integer i: navList) {            
            switch(i) {
            case NUM_REWARDS:
                objects.add(app.getAppProfile().getString("rewardsPageTitle", getLabel(i))); 
                break;
            case NUM_LOCS:
                objects.add(app.getAppProfile().getString("locationsPageTitle", getLabel(i))); 
                break;
            case NUM_EVENTS:
                objects.add(app.getAppProfile().getString("eventsPageTitle", getLabel(i))); 
                break;
            case NUM_LEADER:
                objects.add(app.getAppProfile().getString("leaderboardPageTitle", getLabel(i))); 
                break;
            case NUM_VIDEO:
                objects.add(app.getAppProfile().getString("videosPageTitle", app.getVideoUrlTitle())); 
                break;
            case NUM_PROFILE:
                objects.add(app.getAppProfile().getString("profilePageTitle", getLabel(i))); 
                break;
            case NUM_ABOUT:
                objects.add(app.getAppProfile().getString("aboutPageTitle", getLabel(i))); 
                break;
            case NUM_HELP:
                objects.add(app.getAppProfile().getString("helpPageTitle", getLabel(i))); 
                break;
            case NUM_OTHER1:
                objects.add(this.mOther1Name); 
                break;
            case NUM_OTHER2:
                objects.add(this.mOther2Name);
                break;
            case NUM_POINTS:
                objects.add(app.getAppProfile().getString("pointsPageTitle", getLabel(i))); 
                break;
            case NUM_CHECK_IN:
                objects.add(app.getAppProfile().getString("checkInPageTitle", getLabel(i))); 
                break;
            case NUM_HISTORY:
                objects.add(app.getAppProfile().getString("userTransactionsPageTitle", getLabel(i))); 
                break;
            case NUM_DEALS:
                objects.add(app.getAppProfile().getString("dealsPageTitle", getLabel(i))); 
                break;                
            default:
                objects.add(getLabel(i));
            }                        
        }
        ArrayAdapter<CharSequence> adapter;
        adapter = new ArrayAdapter<CharSequence>(this, R.layout.sherlock_spinner_item,
                objects);
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(adapter, this);
        // Selects the restored position, or 0 on first launch.
        getSupportActionBar().setSelectedNavigationItem(mSelection);
    }

    /**
     * Indexes LABELS by page number, so callers must pass a NUM_* value, not a drop-down position.
     */
    protected CharSequence getLabel(Integer i) {
        return getString(LABELS[i]);
    }

    /**
     * Tags are fragment class names, so the tag doubles as the class to instantiate. A fragment
     * already in the manager under this tag, for example one restored after rotation, is left as
     * it is, and the ad state is not touched.
     */
    public void setFragment(String tag, Bundle args) {
        Fragment f = (Fragment) getSupportFragmentManager()
                .findFragmentByTag(tag);
        if (f == null) {
            // instantiate
            f = (Fragment) Fragment.instantiate(this, tag);
            f.setArguments(args);
            // The store fragment is told which search action and list class to use before it is
            // committed.
            if (tag.equals(TAG_LOCS)) {
                ((TabbedStoreActivity.TabbedStoreFragment) f).setAction("search.drarivio.stores");
                ((TabbedStoreActivity.TabbedStoreFragment) f).setListClass(FragmentStoreListRWRDS.class);
            }
            FragmentTransaction trans = getSupportFragmentManager()
                    .beginTransaction();
            // Replaces whatever page is in the container; each tag is held at most once because
            // lookup happens first.
            trans.replace(R.id.fragment_container, f, tag);
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.commit();

            // Show ads only on selected fragments
            if(tag.equals(TAG_EVENTS)) {
                showAdFragment("Events", true);
            }
            else if(tag.equals(TAG_LOCS)) {
                showAdFragment("Locations", true);
            }
            else if(tag.equals(TAG_POINTS)) {
                showAdFragment("Points", true);
            }
            else if(tag.equals(TAG_LEADER)) {
                showAdFragment("Leaderboard", true);
            }
            else if(tag.equals(TAG_VIDEO)) {
                showAdFragment("Videos", true);
            }
            else if(tag.equals(TAG_CHECK_IN)) {
                showAdFragment("CheckIn", true);
            }
            else {
                showAdFragment(null, false);
            }
        }
    }

    protected void setFragment(String tag) {
        // Pages that need no arguments get an empty Bundle.
        setFragment(tag, new Bundle());
    }

    protected void showAdFragment(String context, boolean show) {
        // The ad fragment lives in the layout under ad_view and is shared by all pages.
        AdFragment f = (AdFragment) getSupportFragmentManager().findFragmentById(R.id.ad_view);
        if(!show) {
            f.getView().setVisibility(View.GONE);
            f.stopAllAdFetching();
        }
        else {
            f.getView().setVisibility(View.VISIBLE);
            // Fetching is stopped before it is resumed, so each newly shown page restarts it once.
            f.stopAllAdFetching();
            f.resumeAdFetching();
        }
        // The context is set last on both paths; when ads are hidden it is null.
        f.setAdContext(context);
    }
}
