/*
 * Shows one store's details from the Location passed in the arguments: name, email, phone,
 * address, website and an embedded map. Opening the screen records a ShowDetails metric. Each
 * tappable field stores a click metric with the store id through setMetricsPayload, then launches
 * the matching phone, email, maps or browser intent. setViews binds the views during onCreateView
 * and fills them from mStore, and onDestroyView drops them. The metric methods call mStore.getId()
 * directly, so they rely on the location argument being present.
 */
package com.drarivio.base.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.entity.Location;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.maps.google.FragmentGoogleMap;
import com.drarivio.util.IntentSupport;

/**
 * To create a new fragment, build it as follows: <br/>
 * <ul>
 * <li>The TAG should be the simple name for the class</li>
 * <li>Fields should be protected</li>
 * <li>Class should be public</li>
 * <li>Import all R, Drarivio, Android, and Utility references</li>
 * </ul>
 */
public class StoreDetailsFragment extends Fragment {

    protected final String TAG = StoreDetailsFragment.class.getSimpleName();
    protected TextView mUrlText;
    protected TextView mPhoneText;
    protected TextView mAddressText;
    protected TextView mNameText;
    protected TextView mEmailText;
    /**
     * Built in setViews as the street, a line break, then city, state and zipcode; it is used both
     * for display and for the maps intent.
     */
    protected String mAddress;
    protected Location mStore;
    protected FrameLayout mMapContainer;
    /**
     * Argument key for the store location to show
     */
    public static final String EXTRA_LOCATION = "com.drarivio.private.intent.EXTRA_LOCATION";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to be set; mStore must be assigned before setEnterMetrics runs
        // because that method reads its id.
        mStore = getArguments().getParcelable(EXTRA_LOCATION);
        setEnterMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout's own root layout_* attributes are not applied.
        View v = inflater.inflate(R.layout.store_details, null);
        setViews(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        /*
         * Reset any UI widgets to null
         */
        super.onDestroyView();
        // Drops view references so the destroyed hierarchy is not held. mStore and mAddress stay,
        // and setViews rebinds everything when the view is recreated.
        mUrlText = null;
        mPhoneText = null;
        mAddressText = null;
        mEmailText = null;
        mNameText = null;
        mMapContainer = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void phoneClicked(View v) {
        if (DrarivioBaseApplication.isDebugging())
            Log.i(TAG, "phone clicked");

        DrarivioMetric m = new DrarivioMetric("Store", "Call", "Click",
                "Active", String.valueOf(mStore.getId()));
        // The metric is stored before the intent check, so a tap is recorded even when no app can
        // place the call.
        ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());

        Intent i = IntentSupport.newPhoneCallIntent(mStore.getPhone());
        // Starts only if some activity resolves the intent; otherwise the tap has no visible
        // effect.
        if (IntentSupport.isIntentAvailable(getActivity(), i))
            startActivity(i);
    }

    public void emailClicked(View v) {
        if (DrarivioBaseApplication.isDebugging())
            Log.i(TAG, "email clicked");

        DrarivioMetric m = new DrarivioMetric("Store", "Email", "Click",
                "Active", String.valueOf(mStore.getId()));
        ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());

        Intent i = IntentSupport.newEmailIntent(getActivity(), mStore.getEmail(), null, null, null);
        if (IntentSupport.isIntentAvailable(getActivity(), i))
            startActivity(i);
    }

    public void addressClicked(View v) {
        if (DrarivioBaseApplication.isDebugging())
            Log.i(TAG, "address clicked");

        DrarivioMetric m = new DrarivioMetric("Store", "GetDirections", "Click",
                "Active", String.valueOf(mStore.getId()));
        ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());

        // Uses the address formatted in setViews, so this requires setViews to have run with a
        // non-null store.
        Intent i = IntentSupport.newMapsIntent(mAddress, mStore.getName());
        if (IntentSupport.isIntentAvailable(getActivity(), i))
            startActivity(i);
    }

    public void onUrlClicked(View v) {
        DrarivioMetric m = new DrarivioMetric("Store", "Url", "Click",
                "Active", String.valueOf(mStore.getId()));
        ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());

        Intent i = IntentSupport.newBrowserIntent(mStore.getWebsite());
        startActivity(i);
    }

    protected void setViews(View v) {
        mNameText = (TextView)v.findViewById(R.id.store_name);
        mEmailText = (TextView)v.findViewById(R.id.email);
        mEmailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailClicked(v);
            }
        });
        mAddressText = (TextView)v.findViewById(R.id.address);
        mAddressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressClicked(v);
            }
        });
        mPhoneText = (TextView)v.findViewById(R.id.phone);
        mPhoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneClicked(v);
            }
        });
        mUrlText = (TextView)v.findViewById(R.id.website);
        // The layout may lack a website view; a detached TextView stands in so the listener and
        // visibility calls below need no null checks.
        if (mUrlText == null)
            mUrlText = new TextView(getActivity());
        mUrlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUrlClicked(v);
            }
        });

        if (mStore != null) {
            /* Setup Map */
            mMapContainer = (FrameLayout)v.findViewById(R.id.map_container);
            if (mMapContainer != null) {
                // A recreated view finds the map fragment restored in its container.
                if (getFragmentManager().findFragmentById(R.id.map_container) == null) {
                    // The map fragment receives the store as a one-element array under
                    // "extra.listables".
                    FragmentDetailsMap f = new FragmentDetailsMap();
                    Bundle b = new Bundle();
                    b.putParcelableArray("extra.listables", new Location[] { mStore });
                    f.setArguments(b);
                    getFragmentManager().beginTransaction().add(R.id.map_container, f).commit();
                }
                // Tapping the map opens directions, the same as tapping the address.
                mMapContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addressClicked(v);
                    }
                });
            }

            mAddress = String.format("%s%n%s, %s %s", mStore.getStreet(), mStore.getCity(), mStore.getState(),
                    mStore.getZipcode());
            mNameText.setText(mStore.getName());
            mEmailText.setText(mStore.getEmail());
            if (mStore.getPhone() != null)
                mPhoneText.setText(PhoneNumberUtils.formatNumber(mStore.getPhone()));
            mAddressText.setText(mAddress);

            // Missing or empty email, phone and website each hide their own field.
            if (mStore.getEmail() == null || "".equals(mStore.getEmail())) {
                mEmailText.setVisibility(View.GONE);
            }

            if (mStore.getPhone() == null || "".equals(mStore.getPhone())) {
                mPhoneText.setVisibility(View.GONE);
            }

            if (mAddress == null || "".equals(mAddress)) {
                mAddressText.setVisibility(View.GONE);
                /* Hide map */
                if (mMapContainer != null)
                    mMapContainer.setVisibility(View.GONE);
            }

            if (mStore.getWebsite() == null || mStore.getWebsite().equals("")) {
                mUrlText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The metric has no action value, only the ShowDetails event and the store id.
     */
    protected void setEnterMetrics() {
        DrarivioMetric m = new DrarivioMetric("Store", null, "ShowDetails", "Active",
                String.valueOf(mStore.getId()));

        ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());
    }

    /**
     * Turns off zoom controls and makes the map neither clickable nor focusable, so the map itself
     * does not handle taps.
     */
    public static class FragmentDetailsMap extends FragmentGoogleMap {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            ((MapView)v.findViewById(R.id.mapview)).setBuiltInZoomControls(false);
            ((MapView)v.findViewById(R.id.mapview)).setClickable(false);
            ((MapView)v.findViewById(R.id.mapview)).setFocusable(false);
            return v;
        }

        /**
         * The empty body makes the inherited hook do nothing in this map.
         */
        @Override
        protected void openStoreDetailsActivity() {
        }
    }
}
