/*
 * Callbacks a paged tweet source uses to report loading and results.
 */
package com.drarivio.twitter;

public interface PagedTweetsListener {

	public void requestNowPending();
	public void onNewTweetsReceived(TwitterTimelineItem[] tweets);
}
