/*
 * Binds an adapter and a click callback to the list in the fragment's view and survives view
 * recreation: the adapter lives in a field and is reapplied each time onViewCreated finds a new
 * list.
 */
package com.drarivio.base.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base fragment with a list. The view made by onCreateView must hold a ListView with the id
 * android.R.id.list. An adapter set before that view exists is applied once it is created.
 */
public class ListFragment extends Fragment {
	/** The list of the current view, or null while there is no view. */
	protected ListView mList;
	private ListAdapter mAdapter;

	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The listener is only ever set on mList, so parent is always a ListView here.
			onListItemClick((ListView) parent, v, position, id);
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mList = (ListView) view.findViewById(android.R.id.list);
		mList.setOnItemClickListener(mOnClickListener);
		if (mAdapter != null) {
			mList.setAdapter(mAdapter);
		}
	}

	@Override
	public void onDestroyView() {
		// Cleared before the view goes away, so setListAdapter then only stores the adapter and
		// the destroyed view is not held.
		mList = null;
		super.onDestroyView();
	}

	/**
	 * Called when a row of the list is clicked.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	public void setListAdapter(ListAdapter adapter) {
		// Stored even while there is no view; passing null clears the list.
		mAdapter = adapter;
		if (mList != null) {
			mList.setAdapter(adapter);
		}
	}

	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	public ListView getListView() {
		return mList;
	}
}
