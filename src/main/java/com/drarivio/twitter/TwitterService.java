/*
 * Fetches tweets in a background IntentService and hands them back through a ResultReceiver taken
 * from the intent. onHandleIntent reads the action, can reschedule itself with AlarmManager, and
 * then dispatches to the user timeline or search request. Both requests go through query, which
 * gets an app-only bearer token on first use and keeps it in a static field for later requests.
 * parse turns the JSON statuses into TwitterTimelineItem objects and sends them with result code
 * 0; a missing term or any exception sends -1 with a null bundle.
 */
package com.drarivio.twitter;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.http.DrarivioHttpResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterService extends IntentService {

    /**
     * Static so the token outlives one service instance and is fetched only while it is still
     * null.
     */
    private static String mTwitterToken;

    public final static String ACTION_UPDATE_TWITTER_USER_TIMELINE = "action_update_twitter_user_timeline";
    public final static String ACTION_UPDATE_TWITTER_SEARCH = "action_update_twitter_search";

    public final static String KEY_UPDATE_TIME = "update_time";
    public final static String KEY_TWITTER_USER = "twitter_user";
    public final static String KEY_TWITTER_SEARCH = "twitter_search";
    public final static String KEY_MAX_ID = "max_id";
    public final static String KEY_COUNT = "count";
    public final static String KEY_RECEIVER = "receiver";
    public final static String KEY_TWEETS = "tweets";

    /**
     * Used when the intent carries no count extra.
     */
    private final static int DEFUALT_COUNT = 10;

    public TwitterService() {
        super("TwitterService");
    }

    public TwitterService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        if (action != null) {
            // Gets every reply, success or failure, through send().
            final ResultReceiver receiver = intent.getParcelableExtra(KEY_RECEIVER);

            // how frequently should we perform this update
            // if not defined, then it is a one-time call
            final long updateTime = intent.getLongExtra(KEY_UPDATE_TIME, 0);
            // A positive update_time schedules the same intent again, extras included, so it keeps
            // repeating. For example, 60000 runs it about a minute later, and that run schedules
            // the next one. FLAG_CANCEL_CURRENT with request code 0 cancels the earlier matching
            // PendingIntent, so the newest schedule replaces it.
            if (updateTime > 0) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + updateTime,
                        PendingIntent.getService(getApplication(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
            }

            final String max_id = intent.getStringExtra(KEY_MAX_ID);
            final int count = intent.getIntExtra(KEY_COUNT, DEFUALT_COUNT);

            // Any other action does nothing, and the receiver is not called.
            if (action.equals(ACTION_UPDATE_TWITTER_USER_TIMELINE)) {
                final String user = intent.getStringExtra(KEY_TWITTER_USER);
                updateTimeline(max_id, count, user, receiver);
            } else if (action.equals(ACTION_UPDATE_TWITTER_SEARCH)) {
                final String searchTerm = intent.getStringExtra(KEY_TWITTER_SEARCH);
                updateSearch(max_id, count, searchTerm, receiver);
            }
        }
    }

    /**
     * Gets a token through the client-credentials grant. It POSTs grant_type=client_credentials
     * with Basic auth built from the consumer key and secret in default shared preferences, then
     * stores the JSON field access_token. Any exception is only printed, which leaves
     * mTwitterToken as it was.
     */
    private void retrieveTwitterToken() {
        try {
            URL url = new URL("https://api.twitter.com/oauth2/token");

            String consumerKey      = PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("socialTwitterConsumerKey", "");

            String consumerSecret   = PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("socialTwitterSecret", "");
            // NO_WRAP keeps the Base64 value on one line, as a single header value needs.
            String encoding = Base64.encodeToString(String.format("%s:%s", consumerKey, consumerSecret).getBytes(), Base64.NO_WRAP);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            connection.setRequestProperty("Authorization", "Basic " + encoding);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            byte[] outputInBytes = "grant_type=client_credentials".getBytes("UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(outputInBytes);
            // The request body must be written and closed before getInputStream sends the request
            // and reads the reply.
            os.close();

            InputStream content = connection.getInputStream();
            BufferedReader in   = new BufferedReader(new InputStreamReader(content));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // The newlines added between lines are whitespace to the JSON parser, so the parse
                // is unaffected.
                sb.append(line + "\n");
            }
            in.close();
            JSONObject token = new JSONObject(sb.toString());
            if (token != null) {
                mTwitterToken = token.getString("access_token");
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null user answers -1 at once without a network call. Otherwise the response body is parsed
     * as a top-level JSON array of statuses.
     */
    private void updateTimeline(final String max_id, final int count, String user, ResultReceiver receiver) {
        if (user == null) {
            Log.e("Twitter", "No user provided");
            receiver.send(-1, null);
        }
        else {
            // trim_user=true asks for a reduced user object on each status. max_id and count are
            // inserted as text through %s.
            String url = String.format("https://api.twitter.com/1.1/statuses/user_timeline.json?screen_name=%s&max_id=%s&count=%s&trim_user=true",
                    user, max_id, count);
            try {
                final JSONArray array = new JSONArray(query(url).getResponseBodyAsString());
                parse(array, receiver);
            } catch (final Exception e) {
                Log.e("Twitter", "Failed on twitter parse", e);
                receiver.send(-1, null);
            }
        }
    }

    /**
     * Search needs a term: a null term sends -1 like the timeline path.
     */
    private void updateSearch(final String max_id, final int count, final String searchTerm, ResultReceiver receiver) {
        if (searchTerm == null) {
            Log.e("Twitter", "No search term provided");
            receiver.send(-1, null);
        }
        else {
            // The term is URI-encoded first, so "a b" becomes "a%20b" and cannot break the query
            // string.
            final String url = String.format("https://api.twitter.com/1.1/search/tweets.json?q=%s&result_type=recent&with_twitter_user_id=true&count=%s&max_id=%s",
                    Uri.encode(searchTerm),
                    count,
                    max_id);
            try {
                DrarivioHttpResponse res = query(url);
                // Search replies are a JSON object whose "statuses" array holds the tweets, unlike
                // the bare array from the timeline call.
                final JSONArray array = res.getResponseBodyAsJSON().getJSONArray("statuses");
                parse(array, receiver);
            } catch (final Exception e) {
                Log.e("Twitter", "Failed on twitter parse", e);
                receiver.send(-1, null);
            }
        }
    }

    /**
     * Gets the token lazily before the first request, then adds it as a Bearer Authorization
     * header. The URL travels as the data of an Intent handed to the shared GET helper, along with
     * the debug flag.
     */
    private DrarivioHttpResponse query(final String url) {
        if (mTwitterToken == null) {
            retrieveTwitterToken();
        }
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Authorization", String.format("Bearer %s", mTwitterToken));
        final Intent intent = new Intent("update twitter", Uri.parse(url));
        final DrarivioHttpResponse response =
                DrarivioBusinessService.performGetRequest(intent, DrarivioBaseApplication.isDebugging(), header);
        return response;
    }

    /**
     * Any malformed status throws out of the loop. The caller's catch then sends -1, so one bad
     * item fails the whole batch. On success, code 0 and KEY_TWEETS match what the receiving side
     * reads.
     */
    private void parse(JSONArray array, ResultReceiver receiver) throws JSONException, ParseException {
        final TwitterTimelineItem[] items = new TwitterTimelineItem[array.length()];
        for (int i = 0; i < array.length(); i++) {
            items[i] = new TwitterTimelineItem(array.getJSONObject(i));
        }
        final Bundle resultData = new Bundle();
        resultData.putParcelableArray(KEY_TWEETS, items);
        receiver.send(0, resultData);
    }

}
