/*
 * Lists business categories. On resume with nothing loaded it asks ChamberService for
 * "getLocationCategories" data, optionally narrowed by a payload or by the device location and
 * default radius, and shows a loading view until onReceiveResult turns the reply into a
 * CategoryRequest held in mRequest. Tapping a category either returns a "businessCategory,<name>"
 * criterion to the caller in the near-me flow or opens MemberListActivity with it.
 */
package com.drarivio.Chamber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.fragments.ListableFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.chamber2go.R;
import com.drarivio.util.BigBrother;

import org.json.JSONObject;

public class CategoryFragment extends ListableFragment {
	
	public static final String CATEGORY_PAYLOAD_EXTRA = "category.payload";
	public static final String EXTRA_INCLUDE_LOCATION = "extra.include.location";
	public static final String EXTRA_FROM_NEARME = "extra.fromnearme";
	
	/**
	 * Default empty arguments; CategorySearch replaces them with the launching intent's extras.
	 */
	public CategoryFragment(){
		setArguments(Bundle.EMPTY);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMetricText("Categories");
		getArguments().putInt("extra.cellresource", R.layout.category_cell);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// mRequest stays null until a reply has been handled, so the filter is hidden before any
		// data exists and shown again when the view is rebuilt after loading.
		if (mRequest != null)
			mFilter.setVisibility(View.VISIBLE);
		else
			mFilter.setVisibility(View.GONE);
		mFilter.setHint("Filter Results");
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setDividerHeight(5);
	}

	public void onResume() {
		super.onResume();
		// The query is sent only while nothing is loaded; once mRequest is set, later resumes
		// reuse it instead of querying again.
		if (mRequest == null)
		{
			Intent i = DrarivioBusinessService.buildQueryIntent(
					"com.drarivio.private.intent.GET_OUT_OF_BAND_DATA", getActivity(),mReceiver);
			i.putExtra(
					"com.drarivio.private.intent.EXTRA_SERVICE_NAME",
					"getLocationCategories");
			i.setClass(getActivity(), ChamberService.class);
			// Without EXTRA_INCLUDE_LOCATION no payload is sent. With it, a non-blank
			// CATEGORY_PAYLOAD_EXTRA from the intent is forwarded unchanged; otherwise one is
			// built from the current position, for example
			// "latitude,40.1;longitude,-75.2;radius,10".
			if (getActivity().getIntent().hasExtra(EXTRA_INCLUDE_LOCATION))
			{
				if (getActivity().getIntent().hasExtra(CATEGORY_PAYLOAD_EXTRA) && !getActivity().getIntent().getStringExtra(CATEGORY_PAYLOAD_EXTRA).trim().equals(""))
					i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD",
							getActivity().getIntent().getStringExtra(CATEGORY_PAYLOAD_EXTRA));
				else
					i.putExtra(
							"com.drarivio.private.intent.EXTRA_PAYLOAD",
							String.format("latitude,%s;longitude,%s;radius,%s",
									BigBrother.getLat(),BigBrother.getLong(),ApplicationSettingsActivity.getDefaultRadius(getActivity())));
			}
			getActivity().startService(i);
			getListView().setEmptyView(getView().findViewById(R.id.loading));
		}
	}
	
	public void onStart()
	{
		super.onStart();
	}

	public void onPause() {
		super.onPause();
		mReceiver.setReceiver(this);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Only the name goes into the criterion, not the count: "Dining (12)" gives
		// "businessCategory,Dining".
		String criteria = String.format("businessCategory,%s", ((Category)getAdapter().getItem(position)).getName());
		if (getActivity().getIntent().getBooleanExtra(EXTRA_FROM_NEARME, false))
		{
			// The criterion is written back into the activity's own intent, which is returned as
			// the result, so the caller reads it under CATEGORY_PAYLOAD_EXTRA.
			getActivity().getIntent().putExtra(CATEGORY_PAYLOAD_EXTRA, criteria);
			getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
			getActivity().finish();
		}
		else
		{
			Intent i = new Intent(getActivity(), MemberListActivity.class);
			i.putExtra("extra.membersearch",
					criteria);
			startActivity(i);
		}
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		if (resultData.getString(
				"com.drarivio.private.bundle.KEY_ACTION").equals(
						"com.drarivio.private.intent.GET_OUT_OF_BAND_DATA"))	{
			Object response = resultData
					.get("com.drarivio.private.bundle.KEY_RESPONSE");
			// The reply comes either as raw JSON text, parsed here, or as a ready CategoryRequest.
			// Both paths set mRequest, fill the list and show the filter only if categories came
			// back. A parse failure is logged and leaves the earlier list in place.
			if (response instanceof String)
			{	
				try {
					CategoryRequest req = new CategoryRequest(new JSONObject(
							(String) response));
					mRequest = req;
					setList(mRequest.mCategories);
					if (getList() == null || getList().length == 0)
						mFilter.setVisibility(View.GONE);
					else
						mFilter.setVisibility(View.VISIBLE);
					getAdapter().setList(getList());
				} catch (Exception e) {
					Log.e(TAG, "Failed to parse request", e);
				}
			}
			else if (response instanceof CategoryRequest)
			{
				mRequest = (CategoryRequest) response;
				setList(mRequest.mCategories);
				if (getList() == null || getList().length == 0)
					mFilter.setVisibility(View.GONE);
				else
					mFilter.setVisibility(View.VISIBLE);
				getAdapter().setList(getList());
			}
			updateViews(resultCode);
		}
	}
	private CategoryRequest mRequest;
}
