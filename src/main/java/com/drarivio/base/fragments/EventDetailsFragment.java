/*
 * Shows one event's details on top of the store-details screen. The event arrives as a parcelable
 * argument in onCreate. onCreateView fills in the description, a formatted date range and the
 * name, and, when no store is set, the contact fields from the event itself, hiding the empty
 * ones. Tapping the date row opens a calendar insert. The phone, email, address and link handlers
 * each record a metric tagged with the event id before starting the matching intent. mEvent and
 * mAddress are shared between view setup and these handlers.
 */
package com.drarivio.base.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.entity.Event;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.util.IntentSupport;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventDetailsFragment extends StoreDetailsFragment {
	
	/**
	 * Argument key under which the caller passes the Event parcelable; the events list uses it
	 * when opening details.
	 */
	public static final String EXTRA_EVENT = "extra.event";
	
	// our event
	protected Event mEvent;
	
	
	/*
	 * 	----  Fragment Methods ------
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the field is already set when any superclass code in
		// onCreate runs.
		mEvent = (Event) getArguments().getParcelable(EXTRA_EVENT);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.event_details, null);
		
		setViews(v);
		
		//Fill out the address text box with location name and address if the view exists
		if(mAddressText != null){
			// Location name goes on the first line and the address on the second; %n is the
			// platform line separator.
			mAddressText.setText(String.format("%s%n%s", mEvent.getLocationName(),mAddress));	
		}
		
		//Calendar View
		View calendarView = v.findViewById(R.id.calendar);
		calendarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onEventPressed();				
			}
		});
		
		if(mEvent != null)
		{
			//Description
			if(mEvent.getDescription() != null && !mEvent.getDescription().equals("")){
				TextView tv = (TextView) v.findViewById(R.id.desc);
				tv.setText(mEvent.getDescription());
				tv.setVisibility(View.VISIBLE);
			}else{
				v.findViewById(R.id.desc).setVisibility(View.GONE);
			}
			
			//Calendar textview
			TextView tv = (TextView) v.findViewById(R.id.calendar);
			Calendar startDate = mEvent.getStartDate();
			Calendar endDate = mEvent.getEndDate();
			String dateString;
			
			// Both day-of-year and year must match, so the same day number in two different years
			// is treated as a multi-day range.
			if (startDate.get(Calendar.DAY_OF_YEAR) == endDate.get(Calendar.DAY_OF_YEAR) 
			&& startDate.get(Calendar.YEAR) == endDate.get(Calendar.YEAR))
			{	//Same day
				SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy, h:mm a");
				dateString = sdf.format(startDate.getTime());
				//
				SimpleDateFormat sdf2 = new SimpleDateFormat(" - h:mm a zz");
				// Same day: the end part repeats only the time plus the zone, giving "start date,
				// start time - end time zone".
				dateString += sdf2.format(endDate.getTime());
			}else{	//spans multiple days
				SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy, h:mm a");
				dateString = sdf.format(startDate.getTime());
				//
				SimpleDateFormat sdf2 = new SimpleDateFormat(" - MMM d, yyyy, h:mm a zz");
				// Different days: the end part carries its own full date, time and zone.
				dateString += sdf2.format(endDate.getTime());
			}
			
			
			tv.setText(dateString);
			
			//name
			mNameText.setText(mEvent.getTitle());
		
			// Without a store, the contact fields are filled from the event; with a store they are
			// left untouched here.
			if(mStore == null)
			{
				// Two-line address: the street, then "city, state zip".
				mAddress = String.format("%s%n%s, %s %s", mEvent.getAddress(), mEvent.getCity(), mEvent.getState(), mEvent.getZipcode());
			
				// Overwrites the title set just above, so without a store the name field shows the
				// location name.
				mNameText.setText(mEvent.getLocationName());
			
				mEmailText.setText(mEvent.getEmail());

				if(mEvent.getPhone() != null) {
					// A null phone skips formatting here and is hidden by the check below.
					mPhoneText.setText(PhoneNumberUtils.formatNumber(mEvent.getPhone()));
				}

				mAddressText.setText(mAddress);
				
				// only display fields that have data
				if (mEvent.getEmail() == null || "".equals(mEvent.getEmail())) {
					mEmailText.setVisibility(View.GONE);
				}
				if (mEvent.getPhone() == null || "".equals(mEvent.getPhone())) {
					mPhoneText.setVisibility(View.GONE);
				}
				if (mAddress == null || "".equals(mAddress)) {
					mAddressText.setVisibility(View.GONE);
					if (mMapContainer != null) {
						mMapContainer.setVisibility(View.GONE);
					}
				}
							
				// The link row is shown only for a non-empty URL; onUrlClicked opens it.
				if(mEvent.getUrl() != null && !mEvent.getUrl().equals(""))
				{
					mUrlText.setVisibility(View.VISIBLE);
				}
				else
				{
					mUrlText.setVisibility(View.GONE);
				}
			}
		}
		return v;
	}
	
	/**
	 * Sets the screen title
	 * @param savedInstanceState
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("Details");
	}
	

	/*
	 * 	----  METRICS ------
	 */
	
	@Override
	protected void setEnterMetrics()
	{
		// notify event view
		DrarivioMetric.Builder builder = new DrarivioMetric.Builder();
		// The Enter metric for this screen is tagged with type Event, action View and the event id
		// as text.
		builder.eventType("Event").action("View").text(String.valueOf(mEvent.getId()));
		DrarivioMetric metric = builder.build();
		ApplicationSettingsActivity.setMetricsPayload(getActivity(), metric.toPayloadString());
	}
	
	
	/*
	 * 	---- INTENT STARTS ----
	 */
	
	protected void onEventPressed()
	{
		if(mEvent != null)
		{
			// The calendar intent starts only if some installed activity can handle it; otherwise
			// the tap does nothing.
			Intent i = IntentSupport.newCalendarIntent(mEvent);
			if (IntentSupport.isIntentAvailable(getActivity(), i)) {
				getActivity().startActivity(i);
			}
		}
	}
	
	@Override
	public void phoneClicked(View v) {
		if (DrarivioBaseApplication.isDebugging()) Log.i (TAG, "phone clicked");
		
		// notify PhoneClick
		DrarivioMetric metric = new DrarivioMetric("Event", "Call", "Click", "Active", String.valueOf(mEvent.getId()));
		ApplicationSettingsActivity.setMetricsPayload(getActivity(), metric.toPayloadString());
		
		// Each contact handler follows the same order: log when debugging, record a click metric
		// with the event id, then launch the intent if it resolves.
		Intent i = IntentSupport.newPhoneCallIntent(mEvent.getPhone());
		if (IntentSupport.isIntentAvailable(getActivity(), i)) {
			startActivity(i);
		}
	}

	
	
	
	@Override
	public void emailClicked(View v) {
		if (DrarivioBaseApplication.isDebugging()) Log.i (TAG, "email clicked");
		
		// notify Email
		DrarivioMetric metric = new DrarivioMetric("Event", "Email", "Click", "Active", String.valueOf(mEvent.getId()));
		ApplicationSettingsActivity.setMetricsPayload(getActivity(), metric.toPayloadString());
		
		Intent i = IntentSupport.newEmailIntent(getActivity(), mEvent.getEmail(), null, null, null);
		if (IntentSupport.isIntentAvailable(getActivity(), i)) {
			startActivity(i);
		}
	}

	
	
	@Override
	public void addressClicked(View v) {
		if (DrarivioBaseApplication.isDebugging()) Log.i (TAG, "address clicked");
		
		// notify AddressClick
		DrarivioMetric metric = new DrarivioMetric("Event", "GetDirections", "Click", "Active", String.valueOf(mEvent.getId()));
		ApplicationSettingsActivity.setMetricsPayload(getActivity(), metric.toPayloadString());
		
		// Uses mAddress as built in onCreateView when there is no store, with the event name as
		// the label.
		Intent i = IntentSupport.newMapsIntent(mAddress, mEvent.getName());
		if (IntentSupport.isIntentAvailable(getActivity(), i)) {
			startActivity(i);
		}
	}
	
	@Override
	public void onUrlClicked(View v) {
		
		// notify Url Click
		DrarivioMetric metric = new DrarivioMetric("Event", "Url", "Click", "Active", String.valueOf(mEvent.getId()));
		ApplicationSettingsActivity.setMetricsPayload(getActivity(), metric.toPayloadString());
		
		Intent i = IntentSupport.newBrowserIntent(mEvent.getUrl());
		startActivity(i);
	}
}
