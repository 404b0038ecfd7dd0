package com.drarivio.twitter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.ListableFragment;

/**
 * An activity for displaying recent tweets about a given
 * search term/user.
 * The following extras are required:
 *  Either ActivityTwitter.EXTRA_TWEET_SEARCH or
 *  ActivityTwitter.EXTRA_USER_TIMELINE
 * 
 */
public class ActivityTwitter extends DrarivioBaseActivity {

	public static String EXTRA_TWEET_SEARCH = "tweet serach";
	public static String EXTRA_USER_TIMELINE = "user timeline";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);

		// Runs only on a fresh start. After a restore, the fragment manager re-adds the fragment
		// itself, so adding it here as well would stack a second copy.
		if (savedInstanceState == null) {
			FragmentLiveEvents events = new FragmentLiveEvents();
			// The intent's search or user extra is passed on as the fragment's arguments. Missing
			// extras become an empty bundle so the putInt below has a target.
			final Bundle b = (getIntent().getExtras() == null) ? new Bundle()
					: getIntent().getExtras();
			b.putInt("extra.cellresource", R.layout.list_tree_cell);
			events.setArguments(b);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, events).commit();
		}
	}

	/**
	 * A simple fragment to handle working with a twitter manager. This 
	 * fragment will work with a ListFragment the same as any other fragment.
	 * However, there is an additional footerview that requests twitter
	 * results to amend this list.
	 * 
	 */
	public static class FragmentLiveEvents extends ListableFragment
			implements PagedTweetsListener {

		TwitterManager mTwitterManager;

		/**
		 * Drops the listener while paused so results arriving in the background do not touch this
		 * fragment's views.
		 */
		@Override
		public void onPause() {
			super.onPause();
			if (mTwitterManager != null) {
				mTwitterManager.setListener(null);
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// setListener replays requestNowPending if a request is still running, so the spinner
			// comes back on resume.
			// Tweets that arrived while paused are shown first.
			if (mTwitterManager != null) {
				onNewTweetsReceived(mTwitterManager.getTweets());
				mTwitterManager.setListener(this);
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			final String search = getArguments().getString(EXTRA_TWEET_SEARCH);
			final String user = getArguments().getString(EXTRA_USER_TIMELINE);
			// Search wins when both extras are present. With neither, no manager is created and
			// the list is never filled.
			if (search != null) {
				initManager(search, true);
			}
			else if (user != null) {
				initManager(user, false);
			}
		}

		/**
		 * The manager sends its first request from its constructor and asks for 10 tweets per
		 * request.
		 */
		private void initManager(String search, boolean isSearch) {
			// init the manager for results
			mTwitterManager = new TwitterManager(
					isSearch,
					search,
					10,
					getActivity());
			mTwitterManager.setListener(this);

			// add a footer to the list for loading
			TextView footer = new TextView(getActivity());
			footer.setText(R.string.load_more_updates);
			footer.setTextColor(Color.WHITE);
			footer.setTextSize(18);
			footer.setTypeface(Typeface.DEFAULT_BOLD);
			footer.setPadding(5, 20, 5, 20);
			footer.setBackgroundColor(getActivity().getResources().getColor(R.color.list_item_bg));
			// The footer is added before setAdapter is called, which older ListView versions
			// require.
			getListView().addFooterView(footer);

			getAdapter().setList(mTwitterManager.getTweets());
			getListView().setAdapter(getAdapter());
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// positions past the items belong to the footer, which requests more
			if (position < getAdapter().getCount()) {
				TwitterTimelineItem item = (TwitterTimelineItem) getAdapter().getItem(position);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
				startActivity(intent);
			}
			else if (position == getAdapter().getCount()) {
				mTwitterManager.getMoreTweets();
			}
		}

		/**
		 * The manager always passes every tweet it holds, not just the new page, so the adapter
		 * list is replaced rather than appended. The empty message is set only now, so an empty
		 * response shows "no tweets" instead of the loading state.
		 */
		@Override
		public void onNewTweetsReceived(TwitterTimelineItem[] tweets) {
			showProgress(false);
			setEmptyToEmpty();
			setEmptyMessage(getApplication().getString(R.string.message_no_tweets));
			getAdapter().setList(tweets);
		}

		@Override
		public void requestNowPending() {
			setEmptyToLoading();
			showProgress(true);
		}

	}
}
