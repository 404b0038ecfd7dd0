/*
 * Lists locations near the device that accept check-ins, and lets the user pick one and check in.
 * Each onResume starts a new near-me query limited to check-in locations within the app's maximum
 * radius. onLocationsReturned filters by each location's own radius, resets the icons, and shows
 * the check-in button when any locations remain. Row clicks move a shared check icon, and the
 * button sends a CHECK_IN request for the selected location. A reply with status type 0 shows a
 * dialog that then opens that location's details.
 */
package com.drarivio.rewardslibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.fragments.DialogFragment;
import com.drarivio.base.fragments.ListableFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Image;
import com.drarivio.entity.Location;
import com.drarivio.entity.Locations;
import com.drarivio.entity.Status;
import com.drarivio.misc.LocationQueryManager;
import com.drarivio.util.BigBrother;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FragmentCheckIn extends ListableFragment implements LocationQueryManager.LocationListener, View.OnClickListener {

    private static final String EXTRA_INTENT_TO_SHOW = "extra.intent_to_show";
    /**
     * Shared by all instances; these icons mark the selected and unselected rows.
     */
    private static final Image checkmark = new Image();
    private static final Image unchecked = new Image();
    static {
        checkmark.setDefaultResource(R.drawable.item_checked);
        unchecked.setDefaultResource(R.drawable.item_unchecked);
    }
    
    private LocationQueryManager mQuery;
    private Button mCheckinButton;
    
    /**
     * Location whose check icon is shown. It is null after each query result until a row is
     * picked.
     */
    private Location mSelectedLocation = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, so it is already in place while the base class creates the
        // fragment.
        mMetricText = "Check-In";
        super.onCreate(savedInstanceState);
        // Bundle.EMPTY is a shared constant, so it is replaced by a fresh bundle before the layout
        // resource is put in.
        if (getArguments() == null || getArguments() == Bundle.EMPTY) {
            setArguments(new Bundle());
        }
        getArguments().putInt("extra.listresource", R.layout.checkin_layout);
        // Keeps this fragment instance across configuration changes.
        setRetainInstance(true);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Creates a new manager and runs a new search on every resume, showing the loading state
        // until results arrive.
        mQuery = new LocationQueryManager(new Handler(), null, null, getActivity(), "checkInOnly,true");
        mQuery.setListener(this);
        mQuery.setRadius(((ApplicationRewards)getApplication()).getMaximumCheckInRadius());        
        mQuery.getStoresNearMe(null);
        updateViews(DrarivioBusinessService.STATUS_RUNNING);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mCheckinButton = (Button) v.findViewById(R.id.button_check_in);
        mCheckinButton.setOnClickListener(this);
        return v;
    }
    
    /**
     * Also hides the check-in button while loading.
     */
    @Override
    protected void setEmptyToLoading() {
        super.setEmptyToLoading();
        mCheckinButton.setVisibility(View.GONE);
    }
    
    /**
     * Clicking the already selected row does nothing; otherwise the check icon moves from the old
     * location to the new one.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Location loc = (Location) getAdapter().getListable(position);
        // If the currently selected location is clicked, do nothing
        if (loc == mSelectedLocation) return;
        
        if (mSelectedLocation != null) {
            mSelectedLocation.setIcon(unchecked);
        }
        mSelectedLocation = loc;
        mSelectedLocation.setIcon(checkmark);
        
        // The adapter is cleared and then refilled with a copy taken beforehand, so the rows are
        // rebuilt with their changed icons.
        List<ListableTreeAdapter.Listable> list = new ArrayList<ListableTreeAdapter.Listable>(getAdapter().getList());
        getAdapter().setList(new Location[0]);
        getAdapter().setList(list);        
    }

    @Override
    public void onLocationsReturned(Locations locs) {
        // A null result or an empty array becomes an empty list, so the rest of the method runs
        // the same way and hides the button.
        LinkedList<Location> myLocs = 
            (locs == null || locs.getLocations() == null || locs.getLocations().length == 0) ? 
                new LinkedList<Location>() :
                new LinkedList<Location>(Arrays.asList(locs.getLocations()));
        
        android.location.Location loc = BigBrother.getLocation();
        
        // Filter out any stores that you can't check into.
        Iterator<Location> iter = myLocs.iterator();
        Location l;
        while (iter.hasNext()) {
            l = iter.next();
            // Locations with check-in disabled are dropped first.
            if (!l.isCheckinEnabled()) {
                iter.remove();
                continue;
            }
            // Keeps a location only if the device is within its check-in radius plus the fix's
            // accuracy. For example, 120 m away with a 100 m radius and 30 m accuracy gives 120 <=
            // 130, so it stays.
            if (!(loc.distanceTo(l.getAndroidLocation()) <= (l.getCheckinRadius() + loc.getAccuracy()))) {
                iter.remove();
            }
            l.setAttributes(null);
            l.setIcon(unchecked);
        }
        
        getAdapter().setList(myLocs);
        updateViews(DrarivioBusinessService.STATUS_DONE);
        
        // Any earlier selection is dropped because the list was replaced.
        mSelectedLocation = null;
        mCheckinButton.setVisibility((myLocs.size() > 0) ? View.VISIBLE : View.GONE);
        
        // If we have only one location, just auto-select it.
        if (myLocs.size() == 1) {
            // A single remaining location is selected at once, as if its row at position 0 had
            // been clicked.
            onListItemClick(getListView(), getView(), 0, 0);
        }
    }

    @Override
    public void progressHappening(boolean gettingStores) { }
    @Override
    public void onStatusReturned(Status status) { }
    
    /**
     * Only a finished reply carrying a Status is handled. Status type 0 shows the success dialog
     * with an intent for the selected location's details, and an already-checked-in status shows a
     * toast.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode == DrarivioBusinessService.STATUS_DONE) {
            Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
            if (p instanceof Status) {
                Status s = (Status)p;
                if (s.getStatusType() == 0) {
                    Intent i = new Intent(getActivity(), FragmentActivity.class);
                    i.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", mSelectedLocation);
                    i.putExtra("EXTRA_FRAGMENT_CLASS", FragmentDetailsRWRDS.class);
                    CheckinSuccessDialog dialog = new CheckinSuccessDialog();
                    Bundle b = new Bundle();
                    b.putParcelable(EXTRA_INTENT_TO_SHOW, i);
                    dialog.setArguments(b);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.add(dialog, null);
                    // commitAllowingStateLoss lets the dialog be added even after the activity has
                    // saved its state.
                    ft.commitAllowingStateLoss();
                } else if (s.getStatusType() == Status.USER_ALREADY_CHECKED_IN) {
                    Toast.makeText(getActivity(), "Already checked in", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        // Does nothing until a location is selected; the location id is sent as a string.
        if (mSelectedLocation != null) {
            Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.CHECK_IN", getActivity(), mReceiver);
            i.putExtra("com.drarivio.private.intent.EXTRA_LOCATION_ID", mSelectedLocation.getId()+"");
            getActivity().startService(i);
        }
    }

	/**
	 * The intent to open is passed through the fragment arguments, so it is still there if the
	 * dialog is recreated. Pressing OK dismisses the dialog and starts the intent.
	 */
	public static class CheckinSuccessDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.title_success);
            b.setMessage(R.string.message_checkin_success);
            b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (getArguments() != null && getArguments().containsKey(EXTRA_INTENT_TO_SHOW)) {
                        Intent i = (Intent) getArguments().getParcelable(EXTRA_INTENT_TO_SHOW);
                        startActivity(i);
                    }   
                }               
            });
            return b.create();
        }
    }
    
}
