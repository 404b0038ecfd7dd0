/*
 * Shows the details of one points reward, received as an AffinityRel parcelable under
 * EXTRA_POINT_INFO. The activity only hosts FragmentPointsDetails, and passes the launching
 * intent's extras on as the fragment's arguments. The fragment fills in the title, points and
 * description at once. When the event or location id is positive, it starts background service
 * queries, and their responses arrive in onReceiveResult. There, a Location response reveals a
 * clickable store cell, an EventRequestV3 response reveals a clickable event row, and an Affinity
 * response redraws the store cell.
 */
package com.drarivio.rewardslibrary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivio.base.activities.EventDetailsActivity;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.Fragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Affinities;
import com.drarivio.entity.Affinity;
import com.drarivio.entity.Event;
import com.drarivio.entity.EventRequestV3;
import com.drarivio.entity.Location;

import java.util.List;

public class ActivityPointDetails extends DrarivioBaseActivity {
	/**
	 * Key under which callers put the AffinityRel; the fragment reads it back from its arguments,
	 * which are the launching intent's extras.
	 */
	public static final String EXTRA_POINT_INFO = "extra.point.info";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_activity);
		
		// On recreation the fragment manager restores the existing fragment, so adding another
		// here would stack a duplicate in the container.
		if (savedInstanceState == null) {
			FragmentPointsDetails f = new FragmentPointsDetails();
			f.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f).commit();
		}
	}
	
	public static class FragmentPointsDetails extends Fragment {
		/**
		 * Set from the arguments in onCreateView and again in onActivityCreated; onReceiveResult
		 * uses its event id to pick the matching event.
		 */
		Affinities.AffinityRel mRel;
		Event mEvent;
		Location mLoc;
		/**
		 * Created only when the location id is positive, which is why the Affinity branch of
		 * onReceiveResult checks it for null.
		 */
		FragmentStoreListRWRDS.StoreRWRDSAdapter mStoreAdapter;
		
		public FragmentPointsDetails() {
			// Gives getArguments() a non-null bundle even when the fragment is built without
			// arguments; onCreate in the activity replaces it with the intent extras.
			setArguments(Bundle.EMPTY);
			// Keeps the fetched event, location and adapter across configuration changes instead
			// of rebuilding the fragment.
			setRetainInstance(true);
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			mRel = (Affinities.AffinityRel) getArguments().getParcelable(EXTRA_POINT_INFO);
			
			// Ids of zero or below mean no linked event, so no query is sent and the event row
			// stays hidden.
			if (mRel.getEventId() > 0) {
				Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_EVENTS_V3", getActivity(), mReceiver);
				getActivity().startService(i);
			}
			
			if (mRel.getLocationId() > 0) {
				Intent i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_GET_LOCATION", getActivity(), mReceiver);
				// The location id is sent as a string, for example 42 becomes "42".
				i.putExtra("com.drarivio.private.intent.EXTRA_LOCATION_ID", "" + mRel.getLocationId());
				getActivity().startService(i);

				mStoreAdapter = new FragmentStoreListRWRDS.StoreRWRDSAdapter(
						getActivity(),
						R.layout.location_cell, 
						null, 
						mImageLoader, 
						((ApplicationRewards) getApplication()).isMerchantLevelPointsEnabled(),
						((ApplicationRewards) getApplication()).useLegacyLocationList(),
						((ApplicationRewards) getApplication()).displayLocationVideoIndicator());
				
				// The affinity query is sent only together with the location query, because its
				// result is only used to redraw the store cell.
				i = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.AFFINITY", getActivity(), mReceiver);
				getActivity().startService(i);
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// onCreateView runs before onActivityCreated, so the reward has to be read here as
			// well before its text can be shown.
			mRel = (Affinities.AffinityRel) getArguments().getParcelable(EXTRA_POINT_INFO);
			View v = inflater.inflate(R.layout.points_details, null);
			TextView name = (TextView) v.findViewById(R.id.name);
			TextView points = (TextView) v.findViewById(R.id.points);
			TextView desc = (TextView) v.findViewById(R.id.desc);
			
			name.setText(mRel.getTitle());
			// The points number is joined directly to the _points string resource, for example 250
			// followed by that suffix.
			points.setText(mRel.getPoints() + getString(R.string._points));
			desc.setText(mRel.getDescription());
			
			return v;
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
			
			if (p instanceof Location) {
				mLoc = (Location) p;
				
				// A response can arrive after the view is torn down; in that case the location is
				// stored but nothing is drawn.
				if (mLoc != null && getView() != null) {
					// The list is reset first so that the location just added is rendered by the
					// getView(0, ...) call below.
					mStoreAdapter.setList((List<Location>) null);
					mStoreAdapter.addItem(mLoc);
					getView().findViewById(R.id.location_container).setVisibility(View.VISIBLE);
					((LinearLayout) getView().findViewById(R.id.location_container)).addView(mStoreAdapter.getView(0, null, null));
					getView().findViewById(R.id.location_container).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), FragmentActivity.class);
							i.putExtra("EXTRA_FRAGMENT_CLASS", FragmentDetailsRWRDS.class);
							i.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", (Parcelable) mLoc);
							startActivity(i);
						}
					});
				}
			} else if (p instanceof EventRequestV3) {
				// The response can carry several events; only the one whose id matches this reward
				// is shown, and a null result leaves the row hidden.
				mEvent = ((EventRequestV3) p).getEvent(mRel.getEventId());
				
				if (mEvent != null && getView() != null) {
					TextView t = (TextView) getView().findViewById(R.id.event_name);
					
					getView().findViewById(R.id.event_container).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.event_container).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), EventDetailsActivity.class);
							i.putExtra("EXTRA_FRAGMENT_CLASS", FragmentDetailsRWRDS.class);
							i.putExtra("extra.event", (Parcelable) mEvent);
							startActivity(i);
						}
					});
					
					t.setText(mEvent.getName());
				}
			} else if (p instanceof Affinity && ((Affinity) p).getStatus().getStatusType() == 0 && mStoreAdapter != null) {
				mStoreAdapter.setAffinity((Affinity) p);
				
				// The cell is redrawn only if the location has already been shown; otherwise the
				// stored affinity is used when the Location response builds the cell.
				if (getView() != null && getView().findViewById(R.id.location_container).getVisibility() == View.VISIBLE) {
					((LinearLayout) getView().findViewById(R.id.location_container)).removeAllViews();
					((LinearLayout) getView().findViewById(R.id.location_container)).addView(mStoreAdapter.getView(0, null, null));
				}
			}
		}
	}
}
