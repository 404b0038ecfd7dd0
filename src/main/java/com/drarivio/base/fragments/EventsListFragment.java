/*
 * Lists events fetched from the v3 events service and opens a details activity for the tapped one.
 * onCreate resolves the title and the details-fragment class from arguments or saved state. When
 * no list is loaded yet, refreshEvents runs the request on a worker thread and posts the response
 * to a HandlerExtension, which installs the events into the adapter on the handler's thread. If
 * the response reports an invalid authorization or app token, the handler asks the application to
 * refresh the app profile through mReceiver, and onReceiveResult reloads the events once that
 * refresh reports done.
 */
package com.drarivio.base.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.EventDetailsActivity;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Event;
import com.drarivio.entity.EventRequestV3;
import com.drarivio.entity.Status;
import com.drarivio.util.DrarivioQueryBuilder;

import java.lang.ref.WeakReference;

public class EventsListFragment extends ListableFragment {
	
	/**
	 * Key for the details fragment Class, used both in the arguments and in saved state.
	 */
	public static final String EXTRA_DETAILS_CLASS = "EXTRA_DETAILS_CLASS";
	/**
	 * Only its class is used: it is passed on to the details activity and saved across recreation;
	 * while it is null, item clicks do nothing.
	 */
	private Fragment detailsFrag;
	protected EventRequestV3 mRequest;
	/**
	 * volatile because the worker thread sets it while the handler and onActivityCreated read or
	 * clear it on the main thread.
	 */
	protected volatile boolean running;

	protected static final int MSG_DONE = 1;
	protected Handler handler;
	protected String mTitle;
	
	
	/*
	 * 	---- FRAGMENT LIFECYCLE METHODS ----  
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs, so the metric text is already in place during superclass
		// setup.
		mMetricText = "Events";
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			Class<?> c = (Class<?>) savedInstanceState.getSerializable(EXTRA_DETAILS_CLASS);
			if (c != null) {
				detailsFrag = (Fragment) Fragment.instantiate(getActivity(), c.getName());
			}
		}
		
		handler = new HandlerExtension(this);
		
		if (getArguments() != null) {
			mTitle = getArguments().getString(DrarivioBaseActivity.EXTRA_TITLE);
			if (mTitle == null) {
				mTitle = getApplication().getString(R.string.title_events);
			}

			// Checked after saved state, so a class given in the arguments wins over a restored
			// one.
			Class<?> c = (Class<?>) getArguments().getSerializable(EXTRA_DETAILS_CLASS);
			if (c != null) {
				detailsFrag = (Fragment) Fragment.instantiate(getActivity(), c.getName());
			}
		}
		
		// Skips the network load when a list already exists.
		if (mList == null) {
			refreshEvents();			
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (detailsFrag != null) {
			outState.putSerializable(EXTRA_DETAILS_CLASS, detailsFrag.getClass());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setAdapter(new ListableTreeAdapter(getActivity(), R.layout.list_tree_cell, getList(), mImageLoader));
		getAdapter().setList(getList());
		getListView().setAdapter(getAdapter());
		updateViews(running ? 1 : 8);
		getActivity().setTitle(mTitle);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (detailsFrag != null) {
			Intent i = new Intent(getActivity(), EventDetailsActivity.class);
			// Header rows count as ListView positions but not as adapter items; with one header,
			// position 3 maps to event 2.
			int eventIndex = position - getListView().getHeaderViewsCount();
			// Every argument of this fragment is forwarded, then the event and the details class
			// are added.
			i.putExtras(getArguments());
			i.putExtra(EventDetailsFragment.EXTRA_EVENT, (Event)getAdapter().getItem(eventIndex));
			i.putExtra("EXTRA_FRAGMENT_CLASS", detailsFrag.getClass());
			startActivity(i);
		}
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
		
		// reload the events once the app profile has been refreshed
		if ("com.drarivio.private.intent.ACTION_GET_APP_PROFILE".equals(action)) {
			// The getActivity() check covers a result arriving after detach, since the reload
			// needs the activity and the application.
			if (resultCode == DrarivioBusinessService.STATUS_DONE && getActivity() != null) {
				refreshEvents();
			}
		}
	}


	/* 
	 * 	---- Helper Methods START ----
	 */
	
	
	// spawns a thread to call getEvents and reset view when done
	protected void refreshEvents()
	{
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				running = true;
				// Builds the events URI from the v3 endpoint info and the app's security token,
				// with the four optional arguments passed as null.
				DrarivioQueryBuilder.QueryInfo info = DrarivioQueryBuilder.buildGetEventsUri(ApplicationSettingsActivity.getUriInfoForVersion(getActivity(), "v3"), getApplication().getSecurityToken(), null, null, null, null);
		   		Intent intent = new Intent();
		   		intent.setData(info.getDrarivioUri());
				// Only the code 200 is passed in the codes extra.
				intent.putExtra("codes", new int[]{200});
				Bundle recData = new Bundle();
				// Runs synchronously on this worker thread and writes its result into recData.
				DrarivioBusinessService.getEventsV3(intent, recData);
				
				Message m = new Message();
				m.what = MSG_DONE;
				m.obj = recData.get("com.drarivio.private.bundle.KEY_RESPONSE");
				// The response, possibly null, goes to the handler, so all view updates happen on
				// the main thread where the handler was created in onCreate.
				handler.sendMessage(m);
			}
		});
		
		t.start();
	}
	
	
	
	
	/* 
	 * 	---- INNER CLASS  START ----
	 */
	
	private static final class HandlerExtension extends Handler {
		/**
		 * Held weakly so a pending message does not keep a destroyed fragment alive.
		 */
		WeakReference<EventsListFragment> mFrag;
		
		public HandlerExtension(EventsListFragment parent) {
			mFrag = new WeakReference<EventsListFragment>(parent);
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case MSG_DONE:
						Log.d(mFrag.get().TAG,"message handled");
						//Hide Progress Sign/text, and show list
						mFrag.get().updateViews(DrarivioBusinessService.STATUS_DONE); 
						if (msg.obj != null && msg.obj instanceof EventRequestV3) {
							mFrag.get().mRequest = (EventRequestV3)msg.obj;
							
							// A status type of 0 is the only case that installs the events.
							if (mFrag.get().mRequest.getStatus().getStatusType() == 0) {
								mFrag.get().setList(mFrag.get().mRequest.getEvents());
								
								// Without a view the list is still stored, and onActivityCreated
								// later wires it into a new adapter.
								if (mFrag.get().getView() != null) {
									mFrag.get().getAdapter().setList(mFrag.get().getList());
									mFrag.get().updateViews(DrarivioBusinessService.STATUS_DONE);
								}
							} else if (mFrag.get().mRequest.getStatus().getStatusType() == Status.INVALID_AUTHORIZATION_TOKEN
									|| mFrag.get().mRequest.getStatus().getStatusType() == Status.INVALID_APP_TOKEN) {
								// Token errors re-fetch the app profile; its completion reaches
								// onReceiveResult, which calls refreshEvents again, and progress
								// stays shown meanwhile.
								mFrag.get().getApplication().refreshAppProfile(mFrag.get().mReceiver);
								mFrag.get().updateViews(DrarivioBusinessService.STATUS_RUNNING);
							}
						}						
						// Cleared for every MSG_DONE, whatever the response was.
						mFrag.get().running = false;
						break;
					default:
				} 
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/*
	 * 	---- INNER CLASS END ----
	 */
	
	/*
	 * 	---- Helper Methods END ----
	 */

	// get & set details Fragment
	public Fragment getDetailsFrag() {
		return detailsFrag;
	}
	public void setDetailsFrag(Fragment detailsFrag) {
		this.detailsFrag = detailsFrag;
	}
	
}
