/*
 * Shows the details of a coupon passed in the fragment arguments and logs a Coupon View metric.
 * When the coupon has no share text, it asks the business service for it; the reply sets the share
 * body, enables a Share menu item and, for coupons that need no purchase, starts a location
 * request. A locations reply enables a Map item that opens the store map screen for this deal.
 * checkShareMessage and checkMap rebuild the options menu when their data arrives, and
 * onCreateOptionsMenu adds only the items whose data is present.
 */
package com.drarivio.base.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.TabbedStoreActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Coupon;
import com.drarivio.entity.Locations;
import com.drarivio.entity.MessageRequest;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.util.BigBrother;
import com.drarivio.util.IntentSupport;
import com.drarivio.widget.DrarivioImageView;

public class CouponDetailsFragment extends Fragment {

    /**
     * Argument key; when true, prepareCommonViews hides the coupon image.
     */
    public static final String EXTRA_HIDE_IMAGE = "com.drarivio.private.intent.EXTRA_HIDE_IMAGE";
    
    /**
     * Read from the arguments in onCreate; the rest of the fragment expects it non-null.
     */
    Coupon mCoupon;
    
    /**
     * Menu item ids: Share is 1 and Map is 2.
     */
    public final static int MENU_SHARE = 1;
    public final static int MENU_MAP = MENU_SHARE+1;
    /**
     * Null until an ACTION_GET_LOCATIONS reply brings a Locations payload.
     */
    Locations mLocs;
    DrarivioImageView deal;
    TextView title;
    TextView desc;
    TextView date;
    TextView code;
    TextView legal;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold the coupon under this key, since the next lines read its id.
        mCoupon = getArguments().getParcelable("com.drarivio.private.intent.EXTRA_COUPON");
        
        DrarivioMetric.Builder b = new DrarivioMetric.Builder();
        // The metric text is the coupon id, so each opened coupon logs one View event.
        b.eventType("Coupon").action("View").text(String.valueOf(mCoupon.getId()));
        ApplicationSettingsActivity.setMetricsPayload(getActivity(), b.build().toPayloadString());
        
        // requesting the share message
        if (getCoupon().getShareBody() == null) {
            // The request is sent only when no share text is known; the reply comes back to
            // onReceiveResult through mReceiver.
            Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_DEAL_MESSAGE", getActivity(), mReceiver);
            i.putExtra("com.drarivio.private.intent.EXTRA_DEALID", String.valueOf(getCoupon().getId()));
            getActivity().startService(i);
        }
    }
    
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // The superclass sees every result first; this method then handles only the two actions it
        // sent.
        super.onReceiveResult(resultCode, resultData);
        String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
        if ("com.drarivio.private.intent.ACTION_GET_DEAL_MESSAGE".equals(action))
        {
            Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
            // Any other payload type leaves the coupon unchanged and starts no location request.
            if (p instanceof MessageRequest) {
                getCoupon().setShareBody(((MessageRequest) p).getMessage());
                checkShareMessage();
                
                if (!getCoupon().requiresPurchase()) {
                    Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_LOCATIONS", getActivity(), mReceiver);
                    // The payload joins the key and the coupon id, so coupon id 42 gives
                    // "dealId,42".
                    i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", String.format("dealId,%s", mCoupon.getId()));
                    // Asks the service to include the location only when BigBrother has a current
                    // location.
                    if(BigBrother.getLocation()!=null)
                        i.putExtra("com.drarivio.private.intent.EXTRA_INCLUDE_LOC", true);
                    // Locations are requested only after the share text arrives, so coupons that
                    // already have share text never start this request.
                    getActivity().startService(i);
                }
            }
        }
        else if ("com.drarivio.private.intent.ACTION_GET_LOCATIONS".equals(action))
        {
            Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
            if (p instanceof Locations) {
                mLocs = ((Locations) p);
                // Rebuilds the menu so the Map item appears once at least one location is known.
                checkMap();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.coupon_list_item_open, null);
        code = (TextView) v.findViewById(R.id.codetext);
        date = (TextView) v.findViewById(R.id.expiretime);
        // Code and expiry fields exist only in this layout; the other fields are filled by
        // prepareCommonViews.
        code.setText(mCoupon.getOfferCode());
        // Formats the expiry date with the pattern held in the expire_date string resource.
        date.setText(DateFormat.format(getApplication().getString(R.string.expire_date), mCoupon.getExpiryDate()));
        prepareCommonViews(v);
        return v;
    }

    void prepareCommonViews(View v) {
        deal =(DrarivioImageView)v.findViewById(R.id.deal);
        title = (TextView) v.findViewById(R.id.couponTitle);
        desc = (TextView) v.findViewById(R.id.coupdesc);
        legal = (TextView) v.findViewById(R.id.legalease);
        // INVISIBLE keeps the image's space in the layout, so the text does not shift when the
        // image is hidden.
        if(getArguments().getBoolean(EXTRA_HIDE_IMAGE))
        	deal.setVisibility(View.INVISIBLE);
        else
        {
        	deal.setDrarivioImage(mCoupon.getImage());
        	mImageLoader.loadImage(deal, null);
        }
        title.setText(mCoupon.getTitle());
        String couponText = mCoupon.getDescription();
        // A null description leaves the text view as it is; otherwise the HTML is rendered.
        if (couponText != null) {
        	desc.setText(Html.fromHtml(couponText));
        }
        // Makes links in the rendered HTML clickable.
        desc.setMovementMethod(LinkMovementMethod.getInstance());
        legal.setText(mCoupon.getLeaglease());
        // Checked again here so menu items whose data arrived before the view was built are still
        // offered.
        checkMap();
        checkShareMessage();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean worked = false;
        // Only Map is handled here; Share is handled by its action provider, so other items go to
        // the superclass.
        switch(item.getItemId()) {
        case MENU_MAP:
            mapClicked();
            worked = true;
            break;
        default:
            worked = super.onOptionsItemSelected(item);
        }
        return worked;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mCoupon != null) {
            // The share item is added only once share text exists; the %APP-SHARE-URL% placeholder
            // is replaced with the app share URL when the menu is built.
            if (mCoupon.getShareBody() != null) {
                
                ShareActionProvider prov2 = new ShareActionProvider(getActivity());
                
                Intent i = IntentSupport.newShareIntent(
                        null,
                        mCoupon.getShareBody().replaceAll("%APP-SHARE-URL%", ApplicationSettingsActivity.getShareAppUrl(getActivity())),
                        getString(R.string.share_deal_dialog));
                prov2.setShareIntent(i);
                prov2.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener(){
                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider p,
                            Intent i) {
                        // Share metrics are sent when the user picks a target in the provider.
                        sendShareMetrics();
                        return false;
                    }
                    
                });
                // Share is always shown in the action bar, with order 0 so it comes before Map.
                menu.add(
                        0,
                        MENU_SHARE,
                        0,
                        R.string.button_share)
                        .setActionProvider(prov2)
                        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            // The same at-least-one-location test as checkMap, so the Map item appears exactly
            // when checkMap asks for a menu rebuild.
            if (mLocs != null && mLocs.getLocations() != null && mLocs.getLocations().length > 0) {
                menu.add(0, MENU_MAP, 1, R.string.button_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }
    
    /**
     * Launches a share chooser directly with the same text as the menu provider; the coupon must
     * already have share text.
     */
    public void shareClicked(View v) {
        IntentSupport.launchNewShareIntent(getActivity(), 
                null,
                mCoupon.getShareBody().replaceAll("%APP-SHARE-URL%", ApplicationSettingsActivity.getShareAppUrl(getActivity())),
                getString(R.string.share_deal_dialog));
        sendShareMetrics();
    }

    /**
     * Logs two events: a Screen Enter named Share, and a Share_Deal Click with the coupon id.
     */
    private void sendShareMetrics() {
        DrarivioMetric metric = new DrarivioMetric("Screen", null, "Enter", null, "Share");
        ApplicationSettingsActivity.setMetricsPayload(getActivity(), metric.toPayloadString());
        DrarivioMetric m = new DrarivioMetric("Share_Deal", null, "Click", null, String.valueOf(mCoupon.getId()));
        ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());
    }

    public void mapClicked() {
        Intent map = new Intent(getActivity(), TabbedStoreActivity.class);
        // SINGLE_TOP reuses an existing TabbedStoreActivity on top of the stack rather than
        // stacking another.
        map.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        map.setAction("com.drarivio.private.intent.showdeal");
        // Passes on all of this fragment's arguments, then adds the locations and the same
        // "dealId,<id>" payload used for the location request.
        map.putExtras(getArguments());
        // Expects mLocs to be set, which holds because the Map item is only added once locations
        // are known.
        map.putExtra("extra.listables", mLocs.getLocations());
        map.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", String.format("dealId,%s", String.valueOf(mCoupon.getId())));
        
        startActivity(map);
    }
    
    public Coupon getCoupon() {
        return mCoupon;
    }

    public void setCoupon(Coupon coupon) {
        mCoupon = coupon;
    }

    private void checkShareMessage() {
        // setHasOptionsMenu plus invalidateOptionsMenu rebuilds the menu so onCreateOptionsMenu
        // can add Share. The cast requires the host to be a DrarivioBaseActivity.
        if (getCoupon().getShareBody() != null) {
            setHasOptionsMenu(true);
            ((DrarivioBaseActivity)getActivity()).invalidateOptionsMenu();
        }
    }
    
    private void checkMap() {
        // An empty or missing location list leaves the menu unchanged.
        if (mLocs != null && mLocs.getLocations() != null && mLocs.getLocations().length > 0) {
            setHasOptionsMenu(true);
            ((DrarivioBaseActivity)getActivity()).invalidateOptionsMenu();
        }
    }
    
}
