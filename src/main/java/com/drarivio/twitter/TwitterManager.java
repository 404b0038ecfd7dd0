package com.drarivio.twitter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.Collections;
import java.util.HashSet;

public class TwitterManager {

	private final Context mContext;
	private PagedTweetsListener mListener = null;
	private boolean mActiveRequest = false;
	private final boolean mSearch;
	private final String mTerm;
	private final int mCount;

	/**
	 * Equality is by id_str, so a tweet returned by more than one request is stored once.
	 */
	private final HashSet<TwitterTimelineItem> mTweets = new HashSet<TwitterTimelineItem>();

	/**
	 * The receiver delivers results on the thread that constructed this manager. Build the manager
	 * on the main thread so listener calls can update views.
	 */
	private final TwitterReceiver mReceiver = new TwitterReceiver(new Handler());

	private class TwitterReceiver extends ResultReceiver {

		public TwitterReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			// Cleared on failure as well as success, so another request can be made after an
			// error.
			mActiveRequest = false;
			// the service reports success with 0 and failure with -1
			if (resultCode == 0) {
				final TwitterTimelineItem[] items = (TwitterTimelineItem[])
						resultData.getParcelableArray(TwitterService.KEY_TWEETS);
				for (TwitterTimelineItem item : items) {
					mTweets.add(item);
				}
			}
			// A failure ends the pending request too: the listener gets the tweets held so far.
			if (mListener != null) {
				mListener.onNewTweetsReceived(getTweets());
			}
		}

	}

	/**
	 * Constructor. Supply the search term/user and count. Additionally
	 * you must supply the context used for launching.
	 */
	public TwitterManager(final boolean search, final String term,
			final int count, final Context context) {


		mContext = context;
		mSearch = search;
		mTerm = term;
		mCount = count;

		// The first request starts before any listener is set. setListener then reports it as
		// pending.
		getMoreTweets();
	}

	/**
	 * Set the listener for this manager. Callbacks will be triggered
	 * to notify of progress.
	 */
	public void setListener(final PagedTweetsListener listener) {
		mListener = listener;
		// A listener attached while a request is in flight is told about it at once.
		if ((mActiveRequest) && (mListener != null)) {
			mListener.requestNowPending();
		}
	}

	/**
	 * Get the current list of tweets we have.
	 */
	public TwitterTimelineItem[] getTweets() {
		final TwitterTimelineItem[] ret = new TwitterTimelineItem[mTweets.size()];
		mTweets.toArray(ret);
		return ret;
	}

	/**
	 * Requests more tweets.
	 */
	public void getMoreTweets() {
		// At most one request is in flight. Calls made while one is pending are ignored.
		if (!mActiveRequest) {
			mActiveRequest = true;
			if (mListener != null) {
				mListener.requestNowPending();
			}

			final Intent i = new Intent(mContext, TwitterService.class);
			if (mSearch) {
				i.setAction(TwitterService.ACTION_UPDATE_TWITTER_SEARCH);
				i.putExtra(TwitterService.KEY_TWITTER_SEARCH, mTerm);
			}
			else {
				i.setAction(TwitterService.ACTION_UPDATE_TWITTER_USER_TIMELINE);
				i.putExtra(TwitterService.KEY_TWITTER_USER, mTerm);
			}
			i.putExtra(TwitterService.KEY_COUNT, mCount);
			// Once tweets are held, the id of the oldest one is sent as max_id, so the next page
			// starts there (inclusive; the set drops the repeat).
			if (mTweets.size() > 0) {
				i.putExtra(TwitterService.KEY_MAX_ID,
						Collections.max(mTweets).getIdStr());
			}
			i.putExtra(TwitterService.KEY_RECEIVER, mReceiver);
			mContext.startService(i);
		}
	}

}
