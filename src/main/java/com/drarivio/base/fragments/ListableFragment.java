/*
 * Shows a filterable list of Listable items held in mArrayList. onCreate fills the list from the
 * arguments on first creation, or from the saved bundle on recreation. onSaveInstanceState writes
 * the list back under the same EXTRA_LISTABLES key, so the two stay paired. onCreateView inflates
 * the layout, hooks the filter EditText to this fragment's TextWatcher and builds a
 * ListableTreeAdapter over mArrayList; onActivityCreated then attaches that adapter and an entry
 * animation to the list view. Typed text goes to the adapter's filter, and updateViews swaps the
 * loading and empty placeholders as service status codes arrive.
 */
package com.drarivio.base.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.adapters.ListableTreeAdapter.Listable;
import com.drarivio.base.R;
import com.drarivio.base.services.DrarivioBusinessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ListableFragment extends ListFragment implements TextWatcher {
	protected final String TAG = ListableFragment.class.getSimpleName();
	protected EditText mFilter;
	protected final ArrayList<Listable> mArrayList = new ArrayList<Listable>();

	public static final String EXTRA_LISTABLES = "extra.listables";
	public static final String EXTRA_CELL_RESOURCE = "extra.cellresource";
	public static final String EXTRA_LIST_RESOURCE = "extra.listresource";
	public static final String EXTRA_SHOW_FILTER = "extra.showfilter";
	private boolean mShowFilter = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Parcelable[] parcels = null;

		// Arguments are read only on first creation. After a restore the items come from the saved
		// bundle, and mShowFilter is not re-read, so it keeps its default of false.
		if (savedInstanceState == null && getArguments() != null) {
			parcels = getArguments().getParcelableArray(EXTRA_LISTABLES);
			mShowFilter = getArguments().getBoolean(EXTRA_SHOW_FILTER, false);
		} else if (savedInstanceState != null) {
			parcels = savedInstanceState.getParcelableArray(EXTRA_LISTABLES);
		}

		Listable[] list = null;
		if (parcels != null) {
			list = new Listable[parcels.length];
			// Each element is cast to Listable, so every parcel stored under EXTRA_LISTABLES must
			// implement Listable or this throws ClassCastException.
			for (int i = 0; i < list.length; i++) {
				list[i] = (Listable) parcels[i];
			}
		}

		// When no array was found the list is left as it is, which for a new instance means empty.
		if (list != null) {
			mArrayList.clear();
			mArrayList.addAll(Arrays.asList(list));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout_resource = R.layout.list_tree_layout;
		if (getArguments() != null) {
			// A caller may supply its own list layout, but it must still contain the filter
			// EditText and the loading and empty views that the methods below look up.
			layout_resource = getArguments().getInt(EXTRA_LIST_RESOURCE, R.layout.list_tree_layout);
		}
		View v = inflater.inflate(layout_resource, null);

		mFilter = (EditText) v.findViewById(R.id.filter);
		mFilter.addTextChangedListener(this);
		if (mShowFilter) {
			mFilter.setVisibility(View.VISIBLE);
		}

		// Without arguments no adapter is created, so the list has none and typing in the filter
		// does nothing.
		if (getArguments() != null) {
			int celllayout = getArguments().getInt(EXTRA_CELL_RESOURCE, R.layout.list_tree_cell);
			// The adapter receives the mArrayList instance itself, the same object that setList
			// later refills.
			ListableTreeAdapter adapter = new ListableTreeAdapter(getActivity(), celllayout, mArrayList, mImageLoader);
			setAdapter(adapter);

		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setAdapter(getAdapter());
		getListView().setLayoutAnimation(getAnimationController());
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setTextFilterEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fresh array snapshot is saved so onCreate can rebuild mArrayList from
		// savedInstanceState.
		outState.putParcelableArray(EXTRA_LISTABLES, getList());
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (getAdapter() != null) {
			getAdapter().getFilter().filter(s);
		}
	}

	/**
	 * Updates the simple loading/error views in empty state if applicable
	 * 
	 * @param resultCode
	 * the status of the call
	 */
	public void updateViews(int resultCode) {
		// Running shows loading, done shows empty, error shows empty and logs, update leaves both
		// views as they are.
		// Any other code, or a fragment that is not visible, changes nothing.
		if (isVisible()) {
			if (resultCode == DrarivioBusinessService.STATUS_RUNNING) {
				setEmptyToLoading();
			} else if (resultCode == DrarivioBusinessService.STATUS_DONE) {
				setEmptyToEmpty();
			} else if (resultCode == DrarivioBusinessService.STATUS_UPDATE) {
				// nothing to update for this state
			} else if (resultCode == DrarivioBusinessService.STATUS_ERROR) {
				setEmptyToEmpty();
				Log.e(TAG, "Error in result code");
			}
		}
	}

	public void setEmptyMessage(String message) {
		try {
			// Any null along the way, such as no view yet or no TextView with id empty, is caught,
			// and the call then has no effect.
			TextView tv = (TextView) getView().findViewById(R.id.empty);
			tv.setText(message);
		} catch (NullPointerException e) {}
	}

	/**
	 * 
	 * sets the empty view to show the default message
	 */
	protected void setEmptyToEmpty() {
		getView().findViewById(R.id.loading).setVisibility(View.GONE);
		getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
		// Registering the view as the list's empty view lets the ListView show it only while the
		// adapter has no rows.
		getListView().setEmptyView(getView().findViewById(R.id.empty));
	}

	/**
	 * 
	 * sets the empty view to show the "loading" message
	 */
	protected void setEmptyToLoading() {
		getView().findViewById(R.id.empty).setVisibility(View.GONE);
		getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
		getListView().setEmptyView(getView().findViewById(R.id.loading));
	}

	/**
	 * 
	 * this method returns a basic set of animations to be used by the adapter as it loads
	 * 
	 * @return the animation controller
	 */
	public static LayoutAnimationController getAnimationController() {
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// Both animations together last 100 ms, and a delay of 0.5 starts each row half that long
		// after the previous one: row 0 at 0 ms, row 1 at 50 ms, row 2 at 100 ms.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);

		return controller;
	}

	public ListableTreeAdapter getAdapter() {
		return (ListableTreeAdapter) getListAdapter();
	}

	public void setAdapter(ListableTreeAdapter adapter) {
		setListAdapter(adapter);
	}

	public Listable[] getList() {
		Listable[] ret;
		if (mArrayList == null) {
			ret = null;
		} else {
			// Returns a new array each time, so writing into it does not change mArrayList.
			ret = new Listable[mArrayList.size()];
			mArrayList.toArray(ret);
		}

		return ret;
	}

	public void setList(Listable[] mList) {
		mArrayList.clear();
		// A null array just empties the list.
		if (mList != null) {
			mArrayList.addAll(Arrays.asList(mList));
		}
	}

	public void setList(List<? extends Listable> list) {
		mArrayList.clear();
		// The list must not be null, because addAll throws NullPointerException for it; the array
		// overload instead treats null as empty.
		mArrayList.addAll(list);
	}

	public List<Listable> getArrayList() {
		// Returns the live backing list rather than a copy, so changes made through it show up in
		// getList and in the saved state.
		return mArrayList;
	}

}
