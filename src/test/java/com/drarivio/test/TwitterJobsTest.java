/*
 * Opens ActivityTwitter on top of a logged-in home, once with a user timeline extra and once with
 * a search extra, and checks the tweet rows against the requests recorded by host.twitter(). In
 * the recorded order the token POST comes first and the API GETs follow, so index 2 is the second
 * timeline page. A revoked consumer key ends with an empty list and the no-tweets message.
 */
package com.drarivio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.drarivio.Chamber.ChamberApp;
import com.drarivio.base.R;
import com.drarivio.twitter.ActivityTwitter;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ActivityTwitter: tweets from Twitter's API (the stand-in at api.twitter.com over https), with the profile's key. */
@RunWith(RobolectricTestRunner.class)
public class TwitterJobsTest {

	@Rule
	public AppHost host = new AppHost();

	private final ChamberApp app = (ChamberApp) RuntimeEnvironment.getApplication();

	/** Logs in (the profile gives the app its Twitter key) and opens ActivityTwitter from home with this extra. */
	private ListView open(String extra, String value) {
		host.launch(new Intent(host.home(), ActivityTwitter.class).putExtra(extra, value));
		return (ListView) host.current().findViewById(android.R.id.list);
	}

	private static int tweets(ListView list) {
		// The load-more footer is an adapter row too, so footers are subtracted from the count.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static String row(String name, String user, String text) {
		return name + " - " + user + System.lineSeparator() + text;
	}

	@Test
	public void userTimelinePagesAndOpensTweet() {
		ListView list = open(ActivityTwitter.EXTRA_USER_TIMELINE, "lakesidechamber");
		assertEquals(10, tweets(list));
		assertTrue(host.texts().contains(row("Lakeside Area Chamber", "lakesidechamber", "Spring Fair starts tomorrow on Main Street. #LakesideFair")));

		// scrolled to the end, the footer asks for the page below the oldest tweet held
		list.setSelection(list.getCount() - 1);
		host.settle();
		host.clickItem(app.getString(R.string.load_more_updates));
		// With 10 tweets held the oldest is 5005, which becomes max_id; the next page adds 4 more,
		// giving 14.
		assertEquals("GET /1.1/statuses/user_timeline.json?screen_name=lakesidechamber&max_id=5005&count=10&trim_user=true", host.twitter().requests.get(2));
		assertEquals(14, tweets(list));

		list.setSelection(list.getCount() - 1);
		host.settle();
		// The last row is the oldest tweet, 5001; tapping it sends an ACTION_VIEW intent for its
		// status page out of the app.
		host.clickItem(row("Lakeside Area Chamber", "lakesidechamber", "Welcome to the new Lakeside Area Chamber app!"));
		Intent page = host.outside().get(0);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://twitter.com/lakesidechamber/status/5001", page.getDataString());
	}

	@Test
	public void searchListsMatchingTweets() {
		ListView list = open(ActivityTwitter.EXTRA_TWEET_SEARCH, "#LakesideFair");
		assertEquals(6, tweets(list));
		assertEquals(row("Cafe One", "cafeone_lakeside", "Our booth at the #LakesideFair has free samples!"),
				((com.drarivio.adapters.ListableTreeAdapter.Listable) list.getItemAtPosition(0)).getTitle());
		// The search term's # is percent-encoded as %23 in the query.
		assertTrue(host.twitter().requests.get(1).startsWith("GET /1.1/search/tweets.json?q=%23LakesideFair&"));
	}

	@Test
	public void wrongKeyShowsEmptyMessage() {
		host.store().map("settings").put("socialTwitterConsumerKey", "revoked-key");
		ListView list = open(ActivityTwitter.EXTRA_USER_TIMELINE, "lakesidechamber");
		assertEquals(0, tweets(list));
		assertTrue(host.texts().contains(app.getString(R.string.message_no_tweets)));
		// Exactly two requests: the token POST and one timeline GET, whose max_id is the text null
		// when no tweet is held; no retry follows.
		assertEquals(Arrays.asList("POST /oauth2/token", "GET /1.1/statuses/user_timeline.json?screen_name=lakesidechamber&max_id=null&count=10&trim_user=true"), host.twitter().requests);
	}
}
