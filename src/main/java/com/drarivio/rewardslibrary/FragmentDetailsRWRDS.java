/*
 * Shows a rewards detail page for one store or one event. It reads the location and event from the
 * fragment arguments, asks the business service for affinity points and purchase coupons, and
 * draws the replies into linear layouts. Replies come back through onReceiveResult, which fills
 * the rewards list, updates point totals and reacts to check-in status. For a store, the header
 * gets one text line and an optional button for each affinity rule (scan, check-in, share).
 * Sharing fills placeholders in the app's configured templates, and returning from any started
 * activity reloads the coupons.
 */
package com.drarivio.rewardslibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.DetailsFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Affinities;
import com.drarivio.entity.Affinity;
import com.drarivio.entity.Coupon;
import com.drarivio.entity.Coupons;
import com.drarivio.entity.Event;
import com.drarivio.entity.Image;
import com.drarivio.entity.Location;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.entity.Status;
import com.drarivio.misc.ImageLoader;
import com.drarivio.misc.UserManager;
import com.drarivio.util.BigBrother;
import com.drarivio.util.IntentSupport;
import com.drarivio.widget.DrarivioImageView;

import java.util.Collection;

public class FragmentDetailsRWRDS extends DetailsFragment {
    /**
     * Request code for the scan activity; onActivityResult matches it to show the check-in result
     * dialog.
     */
    private static final int REQUEST_CHECKIN = 1;
    /**
     * Menu item id for the share action added in onCreateOptionsMenu.
     */
    private static final int MENU_SHARE = 101;

    /**
     * Event from the arguments; when non-null, the main list shows its children and locations
     * instead of the store's affinity rules.
     */
    Event mEvent;
    
    /**
     * Coupon rows for the store; created in onCreate, cleared by refreshCouponList and refilled by
     * GET_COUPONS replies.
     */
    FragmentRewards.RewardsAdapter mRewardsAdapter;
    /**
     * Created only in event mode; an AFFINITY reply hands it the affinity so store rows can show
     * points.
     */
    FragmentStoreListRWRDS.StoreRWRDSAdapter mStoreAdapter;
    View mEmptyView;
    /**
     * Total from the first entry of the affinity points array; 0 until an AFFINITY reply arrives.
     */
    int mTotalPoints;
    
    /**
     * Store from the arguments; coupon loading, sharing, check-in and the location-based header
     * all read it.
     */
    protected Location mStore;
	TextView mPointsView;
	/**
	 * Points passed to reward details: the matching merchant's total when merchant-level points
	 * are enabled, or mTotalPoints when they are not.
	 */
	int mAvailablePoints;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Details");
        ApplicationRewards app = (ApplicationRewards)getApplication();

        mStore = getArguments().getParcelable("com.drarivio.private.intent.EXTRA_LOCATION");
        mEvent = getArguments().getParcelable("extra.event");

        // mTotalPoints is still 0 here; the real total reaches the adapter later through
        // setCurPoints. The list starts null and is filled from coupon replies.
        mRewardsAdapter = new FragmentRewards.RewardsAdapter(getActivity(), R.layout.reward_cell, null, mImageLoader, mTotalPoints, false);
        mRewardsAdapter.setSectionHeaders(new String[]{"Rewards", ""});
        if (mStore != null) {
            // The affinity and coupon queries run only when there is a store. Their replies arrive
            // later in onReceiveResult through mReceiver.
            Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.AFFINITY", getActivity(), mReceiver);
            getActivity().startService(i);
            refreshCouponList();
            // Without this flag, onCreateOptionsMenu is not called and the share item is never
            // built.
            if (app.shareLocationEnabled())
            	setHasOptionsMenu(true);
        }
    }
    
    /**
     * Clears the current rewards so old coupons are not shown, then asks the service for purchase
     * deals filtered to this store's id. mStore must be non-null. The reply is handled in the
     * GET_COUPONS branch of onReceiveResult.
     */
    private void refreshCouponList() {
        mRewardsAdapter.setList(new ListableTreeAdapter.Listable[0]);
        Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.GET_COUPONS", getActivity (), mReceiver);
        // The payload is semicolon-separated key,value pairs; for example, store id 42 gives
        // dealType,purchase;filterLocationId,42.
        i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", "dealType,purchase;filterLocationId,"+mStore.getId());
        i.putExtra("com.drarivio.private.intent.EXTRA_SHOULD_GET_SHARE_DEAL", false);
        getActivity().startService(i);
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
        ApplicationRewards app = (ApplicationRewards)getApplication();
		// Adds the share item only when sharing is enabled and there is a store, the same
		// condition onCreate uses.
		if (app.shareLocationEnabled() && mStore != null) {
		    ShareActionProvider provider = new ShareActionProvider(getActivity());
		    Intent shareIntent = getShareIntent();
		    provider.setShareIntent(shareIntent);
		    
		    // Records the share metric when the user picks a target; the provider sends
		    // shareIntent itself.
		    provider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
		    	@Override
		    	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
		    		sendShareMetric();
					return false;
		    	}
		    });
		    
		    // Always shown on the action bar rather than in the overflow, with the provider
		    // supplying the action view.
		    com.actionbarsherlock.view.MenuItem item = menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.button_share).setActionProvider(provider);
		    item.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
	}
	
	/**
	 * Builds the share intent from the app's subject and body templates with their placeholders
	 * filled. Both the menu provider and the SHARE_LOCATION button use it.
	 */
	private Intent getShareIntent () {
        final ApplicationRewards app = (ApplicationRewards)getApplication();
        String subject = replaceShareString(app.getShareLocationEmailSubject());
        String body = replaceShareString(app.getShareLocationEmailBody());
		Intent i = IntentSupport.newShareIntent(subject, body, null);
		
		return i;
	}
	
	/**
	 * Records a Share_Location click tagged with the store id by passing its payload string to
	 * ApplicationSettingsActivity.
	 */
	private void sendShareMetric () {
		DrarivioMetric m = new DrarivioMetric("Share_Location", null, "Click", null, String.valueOf(mStore.getId()));
		ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());
	}

    /**
     * Replaces placeholder words in the template with regex replaceAll, in a fixed order.
     */
    private String replaceShareString(String origional) {
    	
        String s = origional.replaceAll("LOCATION_NAME", mStore.getName());
        
        // Uses the shareUrl attribute first and falls back to the store website; if both are null,
        // LOCATION_URL is left in place here.
        String url = mStore.getAttribute("shareUrl");
        if (url == null)
        	url = mStore.getWebsite();
        if (url != null)
        	s = s.replaceAll("LOCATION_URL", url);
        
        // Must run after LOCATION_URL is replaced; otherwise the URL inside LOCATION_URL would be
        // swapped first, leaving LOCATION_ followed by the app link.
        s = s.replaceAll("URL", ApplicationSettingsActivity.getShareAppUrl(getActivity()));
        // The app name is the application's label resource.
        s = s.replaceAll("APP_NAME", getActivity().getString(getActivity().getApplicationInfo().labelRes));
        s = s.replaceAll("FIRST_NAME", UserManager.getInstance().getFirstName());
        s = s.replaceAll("LAST_NAME", UserManager.getInstance().getLastName());
        
        return s;
    }
    
    /**
     * Routes each service reply by its action key; replies with no action are ignored.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
        if (action != null) {
            // Coupon replies are applied only while the fragment is visible and only on
            // STATUS_DONE; other status codes leave the list as it is.
            if (action.equals("com.drarivio.private.intent.GET_COUPONS") && isVisible()) {
                switch (resultCode) {
                case DrarivioBusinessService.STATUS_DONE:
                    // Hides the empty view first, then shows it again if the response is not
                    // Coupons or holds a null or zero-length array.
                    mEmptyView.setVisibility(View.GONE);
                    Parcelable response = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                    if (response instanceof Coupons) {
                        Coupons c = (Coupons)response;
                        mRewardsAdapter.setList(c.getCoupons());
                        if (c.getCoupons() == null || c.getCoupons().length == 0) {
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
            else if (action.equals("com.drarivio.private.intent.AFFINITY")) {
                Parcelable response = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                if (response instanceof Affinity && isVisible()) {
                    Affinity a = (Affinity)response;
                    
                    // Status type 0 is treated as success, as in the CHECK_IN branch.
                    if (a.getStatus().getStatusType() == 0) {
	                	// Any exception, such as an empty points array that makes index 0 invalid,
	                	// is caught and logged, and the remaining updates are skipped.
	                	try {
							// The first points entry gives the overall total shown on the reward
							// rows.
							mTotalPoints = ((Affinity)response).getPoints()[0].getTotal();
						
		                    if (mRewardsAdapter != null) {
		                        mRewardsAdapter.setCurPoints(mTotalPoints);
		                        mRewardsAdapter.notifyDataSetChanged();
		                    }
		                    if (mStoreAdapter != null) {
		                    	mStoreAdapter.setAffinity(a);
		                    }
						
		            		// With merchant-level points, the points view shows the total for this
		            		// store's merchant. A merchant id of 0, or no matching entry, shows 0.
		            		// For example, with entries for merchants 7 and 9 and a store whose
		            		// merchant is 9, the view shows the second entry's total.
		            		if (((ApplicationRewards)getApplication()).isMerchantLevelPointsEnabled()) {
		            			if (mStore.getMerchantId() != 0) {
		            				boolean found = false;
		            				for (Affinity.PointData pd : ((Affinity)response).getPoints()) {
		            					if (pd.getMerchantId() == mStore.getMerchantId()) {
		            						mAvailablePoints = pd.getTotal();
		            	                    mPointsView.setText(mAvailablePoints + "\nPoints");
		            	                    mPointsView.setVisibility(View.VISIBLE);
		            	                    found = true;
		            	                    break;
		            					}
		            				}
		            				if (!found) {
		            					mPointsView.setText("0\nPoints");
		            					mPointsView.setVisibility(View.VISIBLE);
		            				}
		            			} else {
		            				mPointsView.setText("0\nPoints");
		            				mPointsView.setVisibility(View.VISIBLE);
		            			}
		            		} else {
		            			// Without merchant-level points, reward details receive the
		            			// overall total.
		            			mAvailablePoints = mTotalPoints;
		            		}
						} catch (Exception e) {
							e.printStackTrace();
						}
                    }
                }
            } else if (action.equals("com.drarivio.private.intent.CHECK_IN")) {
                // Check-in replies come from the Check-In button built in onCreateView.
                Parcelable resp = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
                if (resp instanceof Status) {
                    Status s = (Status) resp;
                    // Status 0 opens the success dialog. commitAllowingStateLoss keeps the commit
                    // from throwing if the reply arrives after the activity has saved its state.
                    if (s.getStatusType() == 0) {
                        FragmentCheckIn.CheckinSuccessDialog dialog = new FragmentCheckIn.CheckinSuccessDialog();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.add(dialog, null);
                        ft.commitAllowingStateLoss();
                    } else if (s.getStatusType() == Status.USER_ALREADY_CHECKED_IN) {
                        Toast.makeText(getActivity(), "Already checked in", Toast.LENGTH_SHORT).show();
                    } else {
                    	Toast.makeText(getActivity(), s.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Builds the page from the base layout. Rewards go into list2, a video preview may be shown,
     * and the main list is filled either from the event or from the store's affinity rules and
     * events.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, false);
        LinearLayout list = (LinearLayout) view.findViewById(android.R.id.list);
        LinearLayout header = (LinearLayout) view.findViewById(R.id.header);
        Affinities affinities = ((ApplicationRewards)getApplication()).getAffinities();
        
        LinearLayout list2 = (LinearLayout) view.findViewById(R.id.list2);
        // Fills list2 from the coupon adapter created in onCreate.
        fillLinearLayout(list2, mRewardsAdapter, this);
        mEmptyView = view.findViewById(R.id.empty);
        ((TextView)mEmptyView.findViewById(R.id.header_text)).setText("Rewards");

        DrarivioImageView videoLinkImage = (DrarivioImageView) view.findViewById(R.id.video_link);
        // The video tile needs both the videoUrl and videoPreviewUrl attributes; otherwise the
        // tile and its play overlay are hidden. Tapping the tile opens videoUrl with ACTION_VIEW.
        if (mStore != null && mStore.getAttribute("videoUrl") != null && mStore.getAttribute("videoPreviewUrl") != null) {
        	videoLinkImage.setDrarivioImage(new Image(0, 0, mStore.getAttribute("videoPreviewUrl")));
        	mImageLoader.loadImage(videoLinkImage, null);
        	videoLinkImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mStore.getAttribute("videoUrl")));
					startActivity(i);
				}
			});
        } else {
        	videoLinkImage.setVisibility(View.GONE);
        	view.findViewById(R.id.video_link_play_image).setVisibility(View.GONE);
        }
        
        // The points view is left as laid out until an AFFINITY reply sets it under merchant-level
        // points.
        mPointsView = (TextView) view.findViewById(R.id.points);
        // Event mode lists the event's children followed by its locations.
        if (mEvent != null) {
            // event based
            ListableTreeAdapter.Listable [] listData = null;
            // When both arrays exist they are joined, children first. For example, 2 children and
            // 3 locations give 5 rows, and rows 2 to 4 take locations i minus 2. If only one array
            // exists it is used directly; if neither exists, listData is null.
            if (mEvent.getLocations() != null && mEvent.getChildren() != null) {
                listData = new ListableTreeAdapter.Listable[mEvent.getLocations().length + mEvent.getChildren().length];
                for (int i = 0; i < mEvent.getChildren().length; i++) {
                    listData[i] = mEvent.getChildren()[i];
                }
                for (int i = mEvent.getChildren().length; i < listData.length; i++) {
                    listData[i] = mEvent.getLocations()[i - mEvent.getChildren().length];
                }
            } else if (mEvent.getLocations() != null) {
                listData = mEvent.getLocations();
            } else {
                listData = mEvent.getChildren();
            }

        	// The adapter's flags come from ApplicationRewards settings: merchant-level points,
        	// legacy list layout and the video indicator.
        	mStoreAdapter = new FragmentStoreListRWRDS.StoreRWRDSAdapter(getActivity(), R.layout.location_cell, listData, mImageLoader, ((ApplicationRewards)getApplication()).isMerchantLevelPointsEnabled(), ((ApplicationRewards)getApplication()).useLegacyLocationList(), ((ApplicationRewards)getApplication()).displayLocationVideoIndicator());
            fillLinearLayout(list, mStoreAdapter, this);
        } else if (affinities != null) {
            // location based
            Collection<Affinities.AffinityRel> affinityRels = affinities.getAffinityRelsForLocation(mStore.getId());

            for (Affinities.AffinityRel rel : affinityRels) {
	            String text = null;
	            String buttonText = null;
	            View.OnClickListener buttonListener = null;
	            // Each rule action maps to a sentence and a button. SCAN opens ActivityCheckin for
	            // a result, CHECKIN checks the user's position before calling the service, and
	            // SHARE_LOCATION starts the share intent and records the metric. Any other action
	            // falls back to the rule title with no button.
	            if (rel.getAction().equals("SCAN")) {
	                text = "Scan a QR code here to earn " + rel.getPoints() + " point";
	                buttonText = "Scan";
	                buttonListener = new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        Intent i = new Intent(getActivity(), ActivityCheckin.class);
	                        startActivityForResult(i, REQUEST_CHECKIN);
	                    }
	                };
	            } else if (rel.getAction().equals("CHECKIN")) {
	                text = "Check-In here to earn " + rel.getPoints() + " point";
	                buttonText = "Check-In";
	                buttonListener = new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        android.location.Location androidLocation = mStore.getAndroidLocation();
	                        android.location.Location loc = BigBrother.getLocation();
	                        // The user counts as inside when the distance is at most the check-in
	                        // radius plus the fix's accuracy; for example, radius 100, accuracy 20
	                        // and distance 110 is inside.
	                        boolean inside = (loc.distanceTo(androidLocation) <= mStore.getCheckinRadius() + loc.getAccuracy());
	                        if (!inside) {
	                            Toast.makeText(getActivity(), "Not at location", Toast.LENGTH_LONG).show();
	                        } else {
	                            // The reply is handled in the CHECK_IN branch of onReceiveResult.
	                            Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.CHECK_IN", getActivity(), mReceiver);
	                            i.putExtra("com.drarivio.private.intent.EXTRA_LOCATION_ID", ""+mStore.getId());
	                            getActivity().startService(i);
	                        }
	                    }
	                };
	            } else if (rel.getAction().equals("SHARE_LOCATION")) {
	            	text = "Share this location to earn " + rel.getPoints() + " point";
	                buttonText = "Share";
	                buttonListener = new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	startActivity(getShareIntent());
	                    	sendShareMetric();
	                    }
	                };
	            }
	            if (text != null) {
	                // Points arrive as a string, and only exactly 1 takes the singular; for
	                // example, 5 gives "earn 5 points."
	                if (rel.getPoints().equals("1")) {
	                    text += ".";
	                } else {
	                    text += "s.";
	                }
	            } else {
	                text = rel.getTitle();
	            }
	            // Each rule adds a centered text line to the header, followed by its button when
	            // the action is known.
	            TextView tContact = (TextView) inflater.inflate(R.layout.rewards_affinity_details_item, null);
	            tContact.setText(text);
	            tContact.setGravity(Gravity.CENTER_HORIZONTAL);
	            header.addView(tContact, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	            if (buttonText != null) {
	                Button button = (Button) inflater.inflate(R.layout.details_button, null);
	                button.setText(buttonText);
	                button.setOnClickListener(buttonListener);
	                header.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	            }
	        }
            
            // Lists the store's events, with points looked up against this store's id.
            fillLinearLayout(list, new PointsAdapter(getActivity(), R.layout.sectioned_cell, mStore.getEvents(), mImageLoader, affinities, false, mStore.getId()), this);

        }
        
        return view;
    }

    /**
     * Adds a points label to each row of the base details adapter, taking the values from the
     * affinities.
     */
    public static final class PointsAdapter extends DetailsFragment.DetailsAdapter {

        Affinities mAffinities;
        long mParentId;
        boolean mSubEvents;
        public PointsAdapter(Context context, int layout, ListableTreeAdapter.Listable[] list, ImageLoader loader, Affinities affinities, boolean subEvents, long parentId) {
            super(context, layout, list, loader, subEvents);
            mAffinities = affinities;
            mParentId = parentId;
            mSubEvents = subEvents;
        }
        /**
         * For Event rows, sub-event mode looks points up by the event id alone; otherwise it
         * passes the row id, then the parent id. Non-event rows pass the parent id first and the
         * row id second. The pts text is set only when a value is found.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView tpts = (TextView) v.findViewById(R.id.pts);
            if (mAffinities != null) {
                ListableTreeAdapter.Listable l = getListable(position);
                if (l instanceof Event) {
                    String pts;
                    if (mSubEvents) {
                        pts = mAffinities.getPointsForEventId(l.getId());
                    } else {
                        pts = mAffinities.getPointsForLocationAndEvent(l.getId(), mParentId);
                    }
                    if (pts != null) {
                        tpts.setText(pts + " pts");
                    }
                } else {
                    String pts = mAffinities.getPointsForLocationAndEvent(mParentId, l.getId());
                    if (pts != null) {
                        tpts.setText(String.format("%s pts", pts));
                    }
                }
            }
                    
            return v;
        }
    }

    /**
     * Taps whose view is the list2 container open reward details for the coupon at that position,
     * passing mAvailablePoints. Other taps go to the base handling.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (view == getView().findViewById(R.id.list2)) {
            Coupon c = (Coupon)mRewardsAdapter.getListable(position);
            Intent i = new Intent(getActivity(), ActivityRewardDetails.class);
            i.putExtra("com.drarivio.private.intent.EXTRA_COUPON", c);
            i.putExtra("EXTRA_POINTS", mAvailablePoints);
            i.putExtra(DrarivioBaseActivity.EXTRA_USE_ADS, false);
            startActivityForResult(i, 0);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }
    
    /**
     * Any returning activity, such as reward details or the scan screen, reloads the coupons so
     * the list reflects changes made there. The scan request also shows its result dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        refreshCouponList();
        
        switch(requestCode) {
        case REQUEST_CHECKIN:
            ActivityCheckin.showResultDialog(resultCode, getActivity());
            break;
        }
    }

}
