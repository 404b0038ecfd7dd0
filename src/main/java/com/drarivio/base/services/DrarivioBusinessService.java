/*
 * Runs backend web-service requests in the background and reports each result through a
 * ResultReceiver. Each request is an Intent carrying an action string, an optional receiver and a
 * list of accepted HTTP codes. onHandleIntent handles login, profile and registration actions on
 * the service's worker thread and gives every other action to handleAction on its own new thread.
 * Each branch builds a URI with DrarivioQueryBuilder, sends a GET, POST or DELETE through
 * DrarivioHttp, parses the JSON into an entity and puts it in the reply bundle under KEY_RESPONSE
 * with a STATUS_* code. Token and user state live in the shared DrarivioBaseApplication held in
 * the static mApp, which onCreate sets. Some branches also update the coupon database, user
 * preferences, push registration state or the geofence.
 */
package com.drarivio.base.services;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.c2dmsupport.PushNotificationQueryBuilder;
import com.drarivio.c2dmsupport.Util;
import com.drarivio.entity.AccountCredentials;
import com.drarivio.entity.Ad;
import com.drarivio.entity.Affinities;
import com.drarivio.entity.Affinity;
import com.drarivio.entity.ApplicationProfile;
import com.drarivio.entity.Coupon;
import com.drarivio.entity.Coupons;
import com.drarivio.entity.CreditCard;
import com.drarivio.entity.CreditCards;
import com.drarivio.entity.EpayProducts;
import com.drarivio.entity.EventRequest;
import com.drarivio.entity.EventRequestV3;
import com.drarivio.entity.Groups;
import com.drarivio.entity.Hmac;
import com.drarivio.entity.Leaderboard;
import com.drarivio.entity.Location;
import com.drarivio.entity.LocationCategories;
import com.drarivio.entity.Locations;
import com.drarivio.entity.MemberCard;
import com.drarivio.entity.MessageRequest;
import com.drarivio.entity.NotificationsRequest;
import com.drarivio.entity.PasswordReset;
import com.drarivio.entity.ProductCategories;
import com.drarivio.entity.SecurityToken;
import com.drarivio.entity.Status;
import com.drarivio.entity.TransactionSummary;
import com.drarivio.entity.Transactions;
import com.drarivio.entity.UserGroupRequest;
import com.drarivio.entity.UserRequest;
import com.drarivio.http.DrarivioHttp;
import com.drarivio.http.DrarivioHttpRequest;
import com.drarivio.http.DrarivioHttpResponse;
import com.drarivio.misc.UserManager;
import com.drarivio.providers.DrarivioDatabaseAdapter;
import com.drarivio.util.BigBrother;
import com.drarivio.util.DetachableResultReceiver;
import com.drarivio.util.DrarivioArrayUtils;
import com.drarivio.util.DrarivioQueryBuilder;
import com.drarivio.util.DrarivioQueryBuilder.QueryInfo;
import com.drarivio.util.DrarivioQueryBuilder.UriInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DrarivioBusinessService extends IntentService {

	protected static final String TAG = DrarivioBusinessService.class
			.getSimpleName();
	/**
	 * Every action and extra name below is this prefix plus a suffix. onHandleIntent and
	 * handleAction match actions with equals, so each action string must be unique, and senders
	 * must use these constants rather than retyped literals.
	 */
	private static final String PREFIX = "com.drarivio.private.";
	public static final String ACTION_AUTHENTICATE = PREFIX
			+ "intent.ACTION_GET_APP_TOKEN";
	public static final String ACTION_GET_APP_PROFILE = PREFIX
			+ "intent.ACTION_GET_APP_PROFILE";
	public static final String ACTION_SET_USER = PREFIX
			+ "intent.ACTION_LOGIN";
	public static final String ACTION_REGISTER = PREFIX
			+ "intent.REGISTER";
	public static final String ACTION_GET_LOCATION = PREFIX
			+ "intent.ACTION_GET_LOCATION";
	public static final String ACTION_GET_LOCATIONS = PREFIX
			+ "intent.ACTION_GET_LOCATIONS";
	public static final String ACTION_GET_COUPONS = PREFIX
			+ "intent.GET_COUPONS";
	public static final String ACTION_SEND_OUT_OF_BAND_DATA = PREFIX
			+ "intent.ACTION_SEND_OUT_OF_BAND_DATA";
	public static final String ACTION_GET_OUT_OF_BAND_DATA = PREFIX
			+ "intent.GET_OUT_OF_BAND_DATA";
	/**
	 * Written out in full instead of being built from PREFIX. It is still matched by exact string
	 * equality, so code that starts or recognises this action must use the constant.
	 */
	public static final String ACTION_GET_USER = "com.drarivio.priviate.intent.ACTION_GET_USER";
	public static final String ACTION_KILL_SWITCH = PREFIX
			+ "intent.KILLSWITCH";
	public static final String ACTION_SEND_METRICS = PREFIX
			+ "intent.SEND_METRICS";
	public static final String ACTION_SEND_EMAIL = PREFIX
			+ "intent.SEND_EMAIL";
	public static final String ACTION_UPDATE_USER = PREFIX
			+ "intent.UPDATE_USER";
	public static final String ACTION_GET_NOTIFICATIONS = PREFIX
			+ "intent.GET_NOTIFICATIONS";
	public static final String ACTION_GET_EVENTS = PREFIX
			+ "intent.GET_EVENTS";
	public static final String ACTION_CHECK_IN = PREFIX
		 	+ "intent.CHECK_IN";
	public static final String ACTION_NOTIFICATION_DISTANCE_CHECK = PREFIX
			+ "intent.NOTIFICATION_DISTANCE_CHECK";
	public static final String ACTION_GET_AD = PREFIX + "intent.GET_AD";
	public static final String ACTION_AFFINITIES = PREFIX + "intent.ACTION_AFFINITIES";
	public static final String ACTION_GET_AFFINITY = PREFIX + "intent.AFFINITY";
	public static final String ACTION_ADD_CREDIT_CARD = PREFIX + "intent.ACTION_ADD_CREDIT_CARD";
	public static final String ACTION_GET_CREDIT_CARDS = PREFIX + "intent.ACTION_GET_CREDIT_CARDS";
	public static final String ACTION_REMOVE_CREDIT_CARD = PREFIX + "intent.ACTION_REMOVE_CREDIT_CARD";
	public static final String ACTION_GET_TRANSACTIONS = PREFIX + "intent.ACTION_GET_TRANSACTIONS";
	public static final String ACTION_GET_PRODUCT_CATEGORIES = PREFIX + "intent.ACTION_GET_PRODUCT_CATEGORIES";
	public static final String ACTION_GET_TRANSACTION_SUMMARY = PREFIX + "intent.ACTION_GET_TRANSACTION_SUMMARY";
	public static final String ACTION_GET_LOCATION_CATEGORIES = PREFIX + "intent.ACTION_GET_LOCATION_CATEGORIES";
	public static final String ACTION_GET_EPAY_PRODUCTS = PREFIX + "intent.ACTION_GET_EPAY_PRODUCTS";
	public static final String ACTION_REGISTER_PUSH = PREFIX + "intent.ACTION_REGISTER_PUSH";
	public static final String ACTION_UNREGISTER_PUSH = PREFIX + "intent.ACTION_UNREGISTER_PUSH";
	public static final String ACTION_GET_DEAL_MESSAGE = PREFIX + "intent.ACTION_GET_DEAL_MESSAGE";
	public static final String ACTION_REDEEM_DEAL = PREFIX + "intent.ACTION_REDEEM_DEAL";
	public static final String ACTION_GET_MEMBER_CARD = PREFIX + "intent.ACTION_GET_CARD";
	/**
	 * Extra holding the ResultReceiver that gets the reply. When it is absent, no reply is sent
	 * and the no-network check in onHandleIntent is skipped.
	 */
	public static final String EXTRA_STATUS_RECEIVER = PREFIX
			+ "intent.EXTRA_STATUS_RECEIVER";
	public static final String EXTRA_ACCOUNT_ID = PREFIX + "intent.EXTRA_ACCOUNT_ID";
	public static final String EXTRA_PARENT_TOKEN= PREFIX + "intent.EXTRA_PARENT_TOKEN";
	public static final String EXTRA_MESSAGE_RECIPIENT = PREFIX + "intent.EXTRA_MESSAGE_RECIPIENT";
	public static final String EXTRA_BODY = PREFIX + "intent.EXTRA_BODY";
	public static final String EXTRA_SUBJECT = PREFIX + "intent.EXTRA_SUBJECT";
	public static final String EXTRA_CARD_NUMBER = PREFIX + "intent.EXTRA_CARD_NUMBER";
	public static final String EXTRA_SHOULD_GET_SHARE_DEAL = PREFIX + "intent.EXTRA_SHOULD_GET_SHARE_DEAL";
	public static final String EXTRA_LOCATION_ID = PREFIX
			+ "intent.EXTRA_LOCATION_ID";
	public static final String ACTION_CUSTOM_SERVICE = PREFIX + "intent.ACTION_CUSTOME_SERVICE";
	public static final String EXTRA_PAYLOAD = PREFIX
			+ "intent.EXTRA_PAYLOAD";
	/**
	 * Like ACTION_GET_USER, this is a full literal rather than PREFIX-based. Extras are looked up
	 * by exact key, so senders must use this constant.
	 */
	public static final String EXTRA_ZIPCODE = "com.drarivio.pirvate.intent.EXTRA_ZIPCODE";
	public static final String EXTRA_SERVICE_NAME = PREFIX
			+ "intent.EXTRA_SERVICE_NAME";
	public static final String EXTRA_CUSTOM_METHOD = PREFIX + "intent.EXTRA_CUSTOM_METHOD";
	public static final String EXTRA_RADIUS = PREFIX + "intent.EXTRA_RADIUS";
	public static final String EXTRA_GEO_NOTIFICATION = PREFIX + "intent.EXTRA_GEO_NOTIFICATION";
	public static final String EXTRA_COUNT = PREFIX + "intent.EXTRA_COUNT";
	public static final String EXTRA_CURRENT_TRANSACTIONS = PREFIX + "intent.EXTRA_CURRENT_TRANSACTIONS";
	public static final String EXTRA_INCLUDE_LOC = PREFIX + "intent.EXTRA_INCLUDE_LOC";
	public static final String EXTRA_OFFERCODE = PREFIX + "intent.EXTRA_OFFERCODE";
	public static final String EXTRA_DEALID = PREFIX + "intent.EXTRA_DEALID";
	public static final String EXTRA_DEAL = PREFIX + "intent.EXTRA_DEAL";
	public static final String EXTRA_EXTERNAL_DEAL = PREFIX + "intent.EXTRA_EXTERNAL_DEAL";
	public static final String EXTRA_QR_ID = PREFIX + "intent.EXTRA_QR_ID";
    public static final String EXTRA_CARD_PIN = PREFIX + "intnet.EXTRA_CARD_PIN";
    public static final String EXTRA_LEADERBOARD_TYPE = PREFIX + "intent.EXTRA_LEADERBOARD_TYPE";
    public static final String EXTRA_LEADERBOARD_HOWMANY = PREFIX + "intent.EXTRA_TOP_HOWMANY";
    public static final String EXTRA_IMAGE = PREFIX + "intent.EXTRA_IMAGE";
	/**
	 * The response from the service will be attached as an extra on this key.
	 */
	public static final String KEY_RESPONSE = PREFIX + "bundle.KEY_RESPONSE";
	/**
	 * The action sent to the service will be attached as an extra on this key.
	 */
	public static final String KEY_ACTION = PREFIX + "bundle.KEY_ACTION";
	public static final String KEY_IMAGE = PREFIX + "bundle.KEY_IMAGE";
	public static final String ACTION_VERIFY_MEMBER_CARD = PREFIX + "intent.VERIFY_MEMBER_CARD";
	/**
	 * These two action strings use their own literal prefixes instead of PREFIX. Dispatch still
	 * compares them with equals against the intent's action.
	 */
	public static final String ACTION_SWITCH_ACCOUNT = "com.mbolico" + ".private.intent.ACTION_SWITCH_ACCOUNT";
	public static final String ACTION_REQUEST_MEMBER_CARD = "com.moblio" + ".private.intent.REQUESET_MEMBER_CARD";
	public static final String ACTION_GET_CLUB_GROUPS = PREFIX + "intent.ACTION_GET_CLUB_GROUPS";
	public static final String ACTION_GET_USER_GROUPS = PREFIX + "intent.ACTION_GET_USER_GROUPS";
	public static final String ACTION_PURCHASE_DEAL = PREFIX + "intent.ACTION_PURCHASE_DEAL";
	public static final String ACTION_GET_EVENTS_V3 = PREFIX + "intent.ACTION_GET_EVENTS_V3";
	public static final String ACTION_GET_GROUPS = PREFIX + "intent.ACTION_GET_GROUPS";
	public static final String ACTION_SCAN = PREFIX + "intent.ACTION_SCAN";
	public static final String ACTION_GET_LEADERBOARD = PREFIX + "intent.ACTION_GET_LEADERBOARD";
	public static final String ACTION_RESET_PASSWORD = PREFIX + "intent.ACTION_RESET_PASSWORD";
	/**
	 * Result codes passed as the resultCode of ResultReceiver.send, each a distinct bit.
	 * STATUS_RUNNING also marks cases where no final answer was produced: a coupon fetch already
	 * in progress, a requeued request, or a failed card add or remove. sendResponse turns
	 * STATUS_ERROR into STATUS_DONE before sending.
	 */
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_UPDATE = 4;
	public static final int STATUS_DONE = 8;
	/**
	 * True while a coupon fetch is in flight. It is static and read and written only inside
	 * synchronized(sLock), because coupon requests run on separate threads that may overlap.
	 */
	private static boolean mGettingCoupons = false;
	private static Object sLock = new Object();
	/**
	 * Static so that the static request helpers, performGetRequest in particular, can clear the
	 * token and restart login. It is assigned in onCreate only when the application really is a
	 * DrarivioBaseApplication; otherwise it keeps its earlier value.
	 */
	protected static DrarivioBaseApplication mApp;
	/**
	 * Result of checkForBaseApp, taken once per service instance in onCreate.
	 */
	protected boolean mCorrectBase;
	/**
	 * Copied from DrarivioBaseApplication.isDebugging() in onCreate. It switches on request and
	 * response logging in the perform*Request helpers.
	 */
	protected boolean mDebugging;

	/**
	 * Android creates services through a no-argument constructor, so this one has to exist and
	 * delegates to the named constructor.
	 */
	public DrarivioBusinessService() {
		this(TAG);
	}

	/**
	 * Creates the service. The worker thread is always named after {@link #TAG}.
	 */
	public DrarivioBusinessService(String name) {
		super(TAG);
	}

	/**
	 * The application check and the mApp and mDebugging setup run before super.onCreate. On a base
	 * application of another type, neither field is set, and later code that calls through mApp
	 * depends on its earlier value.
	 */
	@Override
	public void onCreate() {
		mCorrectBase = checkForBaseApp();
		if (mCorrectBase) {
			mApp = (DrarivioBaseApplication) this.getApplication();
			mDebugging = DrarivioBaseApplication.isDebugging();
		}
		super.onCreate();
	}

	/**
	 * Logs a warning and returns false when the process's Application is not a
	 * DrarivioBaseApplication. There is no other side effect.
	 */
	private boolean checkForBaseApp() {
		boolean result = false;
		if (!(getApplication() instanceof DrarivioBaseApplication)) {
			Log.w(TAG, String.format(
					"WARNING: %s expects an instance of %s to be its application.",
					TAG, DrarivioBaseApplication.class.getSimpleName()));
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Builds an explicit intent aimed at this service class. The "codes" extra lists the HTTP
	 * status codes the request accepts, here only 200; each perform*Request method turns it into
	 * objects and passes it to req.expecting. The receiver may be null. Several callers pass null
	 * and then call a helper such as getGroups or getUser directly with the built intent, so only
	 * its data URI and codes are used.
	 */
	public static Intent buildQueryIntent(String action, Context context,
			ResultReceiver result) {
		Intent i = new Intent(action);
		i.setClass(context, DrarivioBusinessService.class);
		i.putExtra("codes", new int[] { HttpStatus.SC_OK });
		i.putExtra(EXTRA_STATUS_RECEIVER, result);
		return i;
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The action is copied into the reply bundle under KEY_ACTION so that a receiver shared by
		// several requests can tell which request a reply belongs to.
		String action = intent.getAction();
		int progress = STATUS_RUNNING;
		Bundle data = new Bundle();
		data.putString(KEY_ACTION, intent.getAction());
		boolean hasRan = false;
		// An intent without an action gets no reply at all.
		if (action != null) {
			final ResultReceiver receiver = intent
					.getParcelableExtra(EXTRA_STATUS_RECEIVER);
			// progress switches to STATUS_DONE only when a receiver is present. Without one it
			// stays STATUS_RUNNING, and sendResponse then sends nothing anyway.
			if (receiver != null) {
				progress = STATUS_DONE;
				// With no connected network, the receiver gets STATUS_DONE and a Status of type
				// NO_NETWORK_CONNECTION. clearQue is called and the action never runs. Intents
				// without a receiver skip this check and go on to make their requests.
				if (networkFail(this)) {
					Status s = new Status();
					s.setMessage("No network connection detected.");
					s.setStatusType(Status.NO_NETWORK_CONNECTION);
					data.putParcelable(KEY_RESPONSE, s);
					receiver.send(progress, data);
					clearQue();
					return;
				}
			}
			try {
				boolean handleExpired = true;
				// Gets the app-level token using the platform username and password stored in
				// settings. isParentAccount is true, which marks this as the parent account. A
				// null result clears the queue and becomes STATUS_ERROR, which sendResponse
				// reports as a timeout Status.
				if (action.equals(ACTION_AUTHENTICATE)) {
					QueryInfo info = DrarivioQueryBuilder.buildAuthenticateUri(
							ApplicationSettingsActivity.getUriInfo(this),
							ApplicationSettingsActivity
									.getPlatformUsername(this),
							ApplicationSettingsActivity
									.getPlatformPassword(this));
					intent.setData(info.getDrarivioUri());
					Status s = getAppToken(intent, true);
					if (s == null) {
						clearQue();
						progress = STATUS_ERROR;
					} else {
						data.putParcelable(KEY_RESPONSE, s);
					}
					hasRan = true;
					// Authentication must not be deferred for an expired token, or it would
					// requeue itself behind the very login it is meant to perform.
					handleExpired = false;
				}
				// Switches to a child account in five steps. It switches with the parent token,
				// reads the child credentials, authenticates as that child with the parent flag
				// false, reloads the app profile with the new token, and logs the user in. Each
				// step runs only if the previous Status type is 0, and only the final login Status
				// goes into KEY_RESPONSE. A failure at any step leaves KEY_RESPONSE unset but
				// still sends a reply.
				if(action.equals(ACTION_SWITCH_ACCOUNT)) {
					String accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
					String parentToken = intent.getStringExtra(EXTRA_PARENT_TOKEN);	
					QueryInfo info = DrarivioQueryBuilder.buildSwitchAccountUri(ApplicationSettingsActivity.getUriInfo(this), parentToken, accountId);
					intent.setData(info.getDrarivioUri());

					DrarivioHttpResponse response = performGetRequest(intent);                    
					// A null response, an unknown account id or a null Status in the chain
					// surfaces as an exception. The handler below catches it, so progress is not
					// changed to STATUS_ERROR.
					try {
						Status status = new Status(response.getResponseBodyAsJSON());
						if(status.getStatusType() == 0) {
							info = DrarivioQueryBuilder.buildGetChildAccountCredsUri(ApplicationSettingsActivity.getUriInfo(this), parentToken);	
							intent.setData(info.getDrarivioUri());

							response = performGetRequest(intent);
							AccountCredentials list = new AccountCredentials(response.getResponseBodyAsJSON());
							if(list.getStatus().getStatusType() == 0) {                                
								// getAccountInfoForId is called twice with the same id. Both calls
								// must find the account, otherwise the inner catch ends the
								// switch.
								String account_name = list.getAccountInfoForId(accountId).getUsername();
								String account_password = list.getAccountInfoForId(accountId).getPassword();

								info = DrarivioQueryBuilder.buildAuthenticateUri(ApplicationSettingsActivity.getUriInfo(this), 
										account_name, account_password);
								intent.setData(info.getDrarivioUri());

								Status authStatus = getAppToken(intent, false);
								if(authStatus.getStatusType() == 0) {
									info = DrarivioQueryBuilder.buildApplicationSettingsUri(ApplicationSettingsActivity.getUriInfo(this), mApp.getSecurityToken());
									intent.setData(info.getDrarivioUri());

									Status appProfileStatus = getAppProfile(intent);
									if(appProfileStatus.getStatusType() == 0) {
										info = DrarivioQueryBuilder.buildSetUserUri(ApplicationSettingsActivity.getUriInfo(this), mApp.getSecurityToken(), mApp.getCurrentUser());
										intent.setData(info.getDrarivioUri());
										Status loginStatus = login(intent, false);
										data.putParcelable(KEY_RESPONSE, loginStatus);
									}
								}
							}
						}
					} catch(Exception e) {
						Log.e(TAG, "failed switch account", e);
					}

					handleExpired = false;
					hasRan = true;
				}
				// The profile branch and the SET_USER branch form one if/else-if pair. The other
				// early actions are independent ifs, so several could run for one intent only if
				// action strings were equal.
				if (action.equals(ACTION_GET_APP_PROFILE)) {
					intent.setData(DrarivioQueryBuilder.buildApplicationSettingsUri(
							ApplicationSettingsActivity.getUriInfo(this),
							mApp.getSecurityToken()).getDrarivioUri());
					Status s = getAppProfile(intent);
					if (s == null) {
						progress = STATUS_ERROR;
					} else {
						data.putParcelable(KEY_RESPONSE, s);
						// After a profile loads, a user who must give an ID or is already
						// registered gets the v3 group list. Anyone else gets a user fetch. Both
						// run synchronously on this thread through the helper, not through
						// startService, so they finish before bootstrap starts.
						if(ApplicationSettingsActivity.shouldUserProvideID(this) || UserManager.getInstance().isUserRegistered()) {
							Intent nextQuery = buildQueryIntent(ACTION_GET_GROUPS, this, null);
							QueryInfo info = DrarivioQueryBuilder.buildGetGroupsUri(ApplicationSettingsActivity.getUriInfoForVersion(this, "v3"), 
									mApp.getSecurityToken());
							nextQuery.setData(info.getDrarivioUri());
							getGroups(nextQuery);	

						}else {
							Intent nextQuery = buildQueryIntent(ACTION_GET_USER, this, null);
							QueryInfo info = DrarivioQueryBuilder.buildGetUserUri(
									ApplicationSettingsActivity
											.getUriInfo(this), mApp
											.getSecurityToken(), mApp.getCurrentUser());
							nextQuery.setData(info.getDrarivioUri());
							getUser(nextQuery);
						}

						Log.d(TAG, "performing bootstrap");
						// Additional bootstrap runs only after a profile has parsed and the group
						// or user fetch has returned.
						mApp.performAddionalBootstrap();
						Log.d(TAG, "bootstrap complete");
					}
					handleExpired = false;
					hasRan = true;

				} else if (action.equals(ACTION_SET_USER)) {
					intent.setData(DrarivioQueryBuilder.buildSetUserUri(
							ApplicationSettingsActivity.getUriInfo(this),
							mApp.getSecurityToken(), mApp.getCurrentUser())
							.getDrarivioUri());
					// login is called with isParentAccount true. A null result still goes into the
					// reply unchanged.
					Status s = login(intent, true);
					
					// Only a successful login, Status type 0, fetches the groups. The selected
					// groups are stored as one preference string under R.string.key_groups. commit
					// writes synchronously, so the value is in place before the reply is sent.
					if(s != null && s.getStatusType() == 0){
						Intent nextQuery = buildQueryIntent(ACTION_GET_GROUPS, this, null);
						QueryInfo info = DrarivioQueryBuilder.buildGetGroupsUri(ApplicationSettingsActivity.getUriInfoForVersion(this, "v3"), 
								mApp.getSecurityToken());
						nextQuery.setData(info.getDrarivioUri());
						Groups g = getGroups(nextQuery);
						if(g != null){
							String groups = Groups.getPrefString(g.getSelectedGroups());
							PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getResources().getString(R.string.key_groups), groups).commit();
						}
					}
					data.putParcelable(KEY_RESPONSE, s);
					handleExpired = false;
					hasRan = true;
				}
				if (action.equals(ACTION_UNREGISTER_PUSH)) {
					// The registration id comes from EXTRA_PAYLOAD, and no security token is
					// passed to this builder. That is why unregistering runs before the
					// token-expiry check and does not wait for a login.
					intent.setData(PushNotificationQueryBuilder.buildUnregisterDeviceUri(ApplicationSettingsActivity.getUriInfo(this), intent.getStringExtra(EXTRA_PAYLOAD)).getDrarivioUri());
					Status s = sendOutOfBandData(intent);	
					data.putParcelable(KEY_RESPONSE, s);
					handleExpired = false;
					hasRan = true;
				}


				// Every action not handled above waits here for a valid token. On expiry, the
				// login routine starts and the same intent goes back to this service through
				// startService. An IntentService handles its queue one intent at a time, so the
				// request runs again after the intents already queued. This pass returns without a
				// reply.
				if (mApp.tokenExpired() && handleExpired) {
					if (mDebugging) {
						Log.d(TAG, String.format("expired token detected sending %s to the back of the que", intent.getAction()));
					}
					mApp.startLogInRoutine(null);
					startService(intent);
					return;
				} 
				if (action.equals(ACTION_REGISTER)) {
					intent.setData(DrarivioQueryBuilder
							.buildRegisterUserUri(
									ApplicationSettingsActivity
											.getUriInfo(this),
									mApp.getSecurityToken(), mApp.getCurrentUser(), mApp.getGroups())
							.getDrarivioUri());
					// register decides progress itself and may return STATUS_RUNNING when it has
					// requeued the intent.
					progress = register(intent, data);
					hasRan = true;
				}
				else if (action.equals(ACTION_RESET_PASSWORD)) {
					// EXTRA_PAYLOAD holds the e-mail address for the reset. A failed request puts
					// null into KEY_RESPONSE.
					String email = intent.getStringExtra(EXTRA_PAYLOAD);
					intent.setData(DrarivioQueryBuilder.buildResetPasswordUri(ApplicationSettingsActivity.getUriInfo(this), 
							mApp.getSecurityToken(), email).getDrarivioUri());

					PasswordReset pwr = resetPassword(intent);
					data.putParcelable(KEY_RESPONSE, pwr);
					hasRan = true;
				}
				
				
				// Only actions that none of the branches above handled reach this point. Each gets
				// its own thread and sends its own reply, so onHandleIntent returns at once.
				// Replies from different threads can therefore arrive in any order. A thread that
				// hits an IOException only logs it, and its receiver gets no reply.
				if (!hasRan) {
					// Every other action is handled on a separate thread.
					final Intent i = intent;
					final String a = action;
					final Bundle finalData = data;
					final ResultReceiver r = receiver;
					
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								int resultCode = handleAction(i, a, finalData, r);
								sendResponse(i, resultCode, finalData, r);
							} catch (IOException e) {
								Log.e(TAG, e.toString(), e);
							}
						}
					});
					t.start();

				}
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
				progress = STATUS_ERROR;
			}
			if(hasRan)
				sendResponse(intent, progress, data, receiver);
		}
	}
	
	/**
	 * Converts STATUS_ERROR into STATUS_DONE and replaces any KEY_RESPONSE with a Status of type
	 * TIMEOUT_RESPONSE, so receivers never get STATUS_ERROR from here. For example, a failed getAd
	 * returns 2, and the receiver gets 8 with the timeout Status. A null receiver makes the call a
	 * no-op.
	 */
	private void sendResponse(Intent intent, int progress, Bundle data, ResultReceiver receiver) {
		if (progress == STATUS_ERROR) {
			progress = STATUS_DONE;
			Log.e(TAG, String.format("Error with intent %s", intent));
			Status s = new Status();
			s.setMessage(getString(R.string.error_response_timeout));
			s.setStatusType(Status.TIMEOUT_RESPONSE);
			data.putParcelable(KEY_RESPONSE, s);
		}
		if (receiver != null) {
			receiver.send(progress, data);
		}
		
	}
	/**
	 * Handles one threaded action and returns its progress code, which starts as STATUS_DONE. Many
	 * branches keep STATUS_DONE even when the request or parsing fails and simply leave
	 * KEY_RESPONSE unset, so receivers must check that the key is there. An action that matches no
	 * branch returns STATUS_DONE with only KEY_ACTION in the bundle.
	 */
	private int handleAction(Intent intent, String action, Bundle data, ResultReceiver receiver) throws IOException {
		int progress = STATUS_DONE;
		if (action.equals(ACTION_GET_LOCATIONS)) {
			String zipcode = intent.getStringExtra(EXTRA_ZIPCODE);
			String payload = intent.getStringExtra(EXTRA_PAYLOAD);
			String lat = null;
			String lon = null;
			boolean getLoc = intent.getBooleanExtra(EXTRA_INCLUDE_LOC, false);
			// Coordinates are sent only when the caller sets EXTRA_INCLUDE_LOC. Otherwise lat and
			// lon stay null for the query builder. The notification and event branches below use
			// the same rule.
			if (getLoc) {
				lat = BigBrother.getLat();
				lon = BigBrother.getLong();
			}
			QueryInfo getStoresInfo = DrarivioQueryBuilder
					.buildGetLocationsUri(
							ApplicationSettingsActivity.getUriInfoForVersion(this, "v3"), mApp
									.getSecurityToken(), zipcode, lat, lon,
									payload);
			intent.setData(getStoresInfo.getDrarivioUri());
			getLocations(intent, data);
		} else if (action.equals(ACTION_GET_LOCATION)) {
			String locationId = intent.getStringExtra(EXTRA_LOCATION_ID);
			QueryInfo getStoresInfo = DrarivioQueryBuilder
					.buildGetLocationUri(ApplicationSettingsActivity
							.getUriInfo(this), mApp.getSecurityToken(),
							locationId);
			intent.setData(getStoresInfo.getDrarivioUri());
			getLocation(intent, data);
		} else if (action.equals(ACTION_GET_COUPONS)) {
			// The check and the set happen under one lock, so only one coupon fetch runs at a
			// time. A second request that arrives meanwhile returns STATUS_RUNNING at once, and
			// its receiver gets that code with no coupon data.
			synchronized (sLock) {
				if (mGettingCoupons) {
					return STATUS_RUNNING;
				}
				mGettingCoupons = true;
			}
			// Sends an interim STATUS_RUNNING before the network call, so the receiver of a coupon
			// request gets two callbacks, this one and the final one from sendResponse. The
			// receiver must not be null here.
			receiver.send(STATUS_RUNNING, data);

			String payload = intent.getStringExtra(EXTRA_PAYLOAD);
			QueryInfo info = DrarivioQueryBuilder.buildGetCouponsUri(
					ApplicationSettingsActivity.getUriInfo(this),
					mApp.getSecurityToken(), payload);
			intent.setData(info.getDrarivioUri());
			progress = getCoupons(intent, data, intent.getBooleanExtra(EXTRA_EXTERNAL_DEAL, false));
			// The flag is cleared only after getCoupons returns, which catches its own parsing
			// errors. The next coupon request can start only after this point.
			synchronized (sLock) {
				mGettingCoupons = false;
			}
		} else if (action.equals(ACTION_GET_DEAL_MESSAGE)) {
			// Fetches the share message for one deal. When the deal is in the local database, the
			// message is saved as its share body so it stays available offline. Long.valueOf on a
			// missing or non-numeric EXTRA_DEALID throws, and the final catch logs it.
			QueryInfo info = DrarivioQueryBuilder.buildGetDealMessageUri(ApplicationSettingsActivity.getUriInfo(this), mApp.getSecurityToken(), intent.getStringExtra(EXTRA_DEALID));
			intent.setData(info.getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			if (response != null) {
				try {
					MessageRequest mr = new MessageRequest(response.getResponseBodyAsJSON());
					// Update db to keep the message.
					DrarivioDatabaseAdapter adb = DrarivioDatabaseAdapter.getInstance(mApp);
					adb.open();
					Coupon c = adb.getCouponForId(Long.valueOf(intent.getStringExtra(EXTRA_DEALID)));
					if(c != null){
						c.setShareBody(mr.getMessage());
						adb.addCouponToDB(c);
					}
					adb.close();
					data.putParcelable(KEY_RESPONSE, mr);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		} else if (action.equals(ACTION_GET_AD)) {
			intent
					.setData(DrarivioQueryBuilder.buildGetAdBannerUri(
							ApplicationSettingsActivity.getUriInfo(this),
							mApp.getSecurityToken(),
							intent.getStringExtra(EXTRA_PAYLOAD))
							.getDrarivioUri());
			progress = getAd(intent, data);
		} else if (action.equals(ACTION_SEND_METRICS)) {
			// The metrics payload comes from stored settings, not from the intent, so this action
			// needs no extras.
			intent.setData(DrarivioQueryBuilder.buildSendMetricsUri(
					ApplicationSettingsActivity.getUriInfo(this),
					mApp.getSecurityToken(),
					ApplicationSettingsActivity.getMetricsPayload(this))
					.getDrarivioUri());
			progress = sendMetrics(intent);
		} else if (action.equals(ACTION_UPDATE_USER)) {
			intent.setData(DrarivioQueryBuilder
					.buildUpdateUserUri(
							ApplicationSettingsActivity.getUriInfo(this),
							mApp.getSecurityToken(), mApp.getCurrentUser(), mApp.getGroups())
					.getDrarivioUri());
			progress = updateUser(intent);
		} else if (action.equals(ACTION_GET_USER)) {
			intent.setData(DrarivioQueryBuilder.buildGetUserUri(
					ApplicationSettingsActivity.getUriInfo(this),
					mApp.getSecurityToken(), mApp.getCurrentUser()).getDrarivioUri());
			Status s = getUser(intent);
			data.putParcelable(KEY_RESPONSE, s);
		} else if (action.equals(ACTION_KILL_SWITCH)) {
			// The kill-switch query is keyed by the user's unique id from UserManager.
			intent.setData(DrarivioQueryBuilder.buildKillSwitchUri(
					ApplicationSettingsActivity.getUriInfo(this),
					mApp.getSecurityToken(),
					UserManager.getInstance().getUninqueId()).getDrarivioUri());
			progress = killSwitch(intent);
		} else if (action.equals(ACTION_SEND_OUT_OF_BAND_DATA)) {
			intent.setData(DrarivioQueryBuilder.buildSendOutOfBandDataUri(
							ApplicationSettingsActivity.getUriInfo(this),
							mApp.getSecurityToken(),
							intent.getStringExtra(EXTRA_SERVICE_NAME),
							intent.getStringExtra(EXTRA_PAYLOAD))
					.getDrarivioUri());
			Status s = sendOutOfBandData(intent);
			data.putParcelable(KEY_RESPONSE, s);
		} else if (action.equals(ACTION_CUSTOM_SERVICE)) {
			String method = intent.getStringExtra(EXTRA_CUSTOM_METHOD);
			String payload = intent.getStringExtra(EXTRA_PAYLOAD);
			intent.setData(DrarivioQueryBuilder.buildCustomUri(ApplicationSettingsActivity.getUriInfo(this), mApp.getSecurityToken(), method, payload).getDrarivioUri());
			executeCustomService(intent, data);
		} else if (action.equals(ACTION_GET_OUT_OF_BAND_DATA)) {
			String method = intent.getStringExtra(EXTRA_SERVICE_NAME);
			// The final false is the same builder flag that the location-categories branch
			// computes as geoRefine.
			intent.setData(DrarivioQueryBuilder.buildGetOutOfBandDataUri(ApplicationSettingsActivity.getUriInfo(this), mApp.getSecurityToken(), method, intent.getStringExtra(EXTRA_PAYLOAD), false).getDrarivioUri());
			executeCustomService(intent, data);
		} else if (action.equals(ACTION_GET_NOTIFICATIONS)) {
			String zipcode = intent.getStringExtra(EXTRA_ZIPCODE);
			String payload = intent.getStringExtra(EXTRA_PAYLOAD);
			String lat = null;
			String lon = null;
			String radius = intent.getStringExtra(EXTRA_RADIUS);
			boolean loc = intent.getBooleanExtra(EXTRA_INCLUDE_LOC, false);
			if (loc) {
				lat = BigBrother.getLat();
				lon = BigBrother.getLong();
			}	
			intent.setData(DrarivioQueryBuilder.buildGetNotificationsUri( 
					ApplicationSettingsActivity.getUriInfo(this),
					mApp.getSecurityToken(), zipcode, lat, lon, radius, payload)
					.getDrarivioUri());
			getNotifications(intent, data, mDebugging);
		} else if(action.equals(ACTION_GET_EVENTS)){
			String zipcode = intent.getStringExtra(EXTRA_ZIPCODE);
			String payload = intent.getStringExtra(EXTRA_PAYLOAD);
			String lat = null;
			String lon = null;
			// EXTRA_RADIUS is read here, but this branch's URI builder takes no radius argument.
			String radius = intent.getStringExtra(EXTRA_RADIUS);
			boolean loc = intent.getBooleanExtra(EXTRA_INCLUDE_LOC, false);
			if (loc) {
				lat = BigBrother.getLat();
				lon = BigBrother.getLong();
			}			
			intent.setData(DrarivioQueryBuilder.buildGetEventsUri(ApplicationSettingsActivity.getUriInfo(this), mApp.getSecurityToken(), zipcode, lat, lon, payload)
					.getDrarivioUri());
			getEvents(intent, data, mDebugging);
		} else if ( action.equals(ACTION_CHECK_IN)) {
			intent.setData(DrarivioQueryBuilder.buildCheckInUri(
					ApplicationSettingsActivity.getUriInfo(this),
					mApp.getSecurityToken(), 
					intent.getStringExtra(EXTRA_LOCATION_ID),
					intent.getStringExtra(EXTRA_PAYLOAD)).getDrarivioUri());
			progress = checkIn(intent, data);
		} else if (action.equals(ACTION_GET_AFFINITY)){
			String productId = intent.getStringExtra(EXTRA_PAYLOAD);
			intent.setData(DrarivioQueryBuilder.buildGetAffinityUri(
					ApplicationSettingsActivity.getUriInfo(this),
					mApp.getSecurityToken(), productId).getDrarivioUri());
			progress = getAffinity(intent, data);
		} else if (action.equals(ACTION_AFFINITIES)){
			intent.setData(DrarivioQueryBuilder.buildAffinitiesUri(
					ApplicationSettingsActivity.getUriInfoForVersion(this, "v3"),
					mApp.getSecurityToken()).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			if (response != null) {
				try {
					Affinities aff = new Affinities(response.getResponseBodyAsJSON());
					data.putParcelable(KEY_RESPONSE, aff);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if(action.equals(ACTION_ADD_CREDIT_CARD)) {
			
			progress = STATUS_RUNNING;
			
			String cardNumber = intent.getStringExtra(EXTRA_CARD_NUMBER);
			//first, get hmac
			UriInfo uriInfo = ApplicationSettingsActivity.getUriInfo(this);
			// setPath changes the UriInfo in place. The same object is used again in the third
			// step, so both backend calls go to this path.
			uriInfo.setPath("/services/v4/cardspring");
			intent.setData(DrarivioQueryBuilder.buildHmacUri(uriInfo, mApp.getSecurityToken()).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			Hmac hmac = null;
			CreditCard creditCard = null;
			if(response != null) {
				try {
					hmac = new Hmac(response.getResponseBodyAsJSON());
				} catch (Exception e) {
					e.printStackTrace();
					hmac = null;
				}
			}
			if(hmac != null) {
				intent.setData(Uri.parse("https://"+hmac.apiUrl+"/register"));
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>(5);
				nvps.add(new BasicNameValuePair("card_number", cardNumber));
				nvps.add(new BasicNameValuePair("hmac", hmac.hmac));
				nvps.add(new BasicNameValuePair("publisher_id", hmac.publisherId));
				nvps.add(new BasicNameValuePair("security_token", hmac.securityToken));
				nvps.add(new BasicNameValuePair("timestamp", hmac.timestamp));
				// user_id is sent only when the HMAC response contains one. The other four form
				// fields are always present.
				if (hmac.userId != null) {
					nvps.add(new BasicNameValuePair("user_id", hmac.userId));
				}
				response = performPostRequest(intent, mDebugging, new UrlEncodedFormEntity(nvps));
				if(response != null) {
					try {
						creditCard = new CreditCard(response.getResponseBodyAsJSON());
					} catch (Exception e) {
						e.printStackTrace();
						creditCard = null;
					}
				}
			}
			if(creditCard != null) {
				intent.setData(DrarivioQueryBuilder.buildNewCreditCardUri(uriInfo, mApp.getSecurityToken(), creditCard).getDrarivioUri());
				// The final POST has no body, so all card data must be in the URI that
				// buildNewCreditCardUri builds.
				response = performPostRequest(intent, mDebugging, null);
				if(response != null) {
					try {
						new CreditCard(response.getResponseBodyAsJSON());
						//don't care about the actual response...if nothing broke then we should be ok.
						progress=STATUS_DONE;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if(action.equals(ACTION_GET_CREDIT_CARDS)) {
			UriInfo uriInfo = ApplicationSettingsActivity.getUriInfo(this);
			uriInfo.setPath("/services/v4/cardspring");
			intent.setData(DrarivioQueryBuilder.buildListCreditCardUri(uriInfo, mApp.getSecurityToken()).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			if(response != null) {
				try {
					// The card list's top-level JSON is an array, not an object, so it is read
					// with getResponseBodyAsJSONArray.
					CreditCards cards = new CreditCards(response.getResponseBodyAsJSONArray());
					data.putParcelable(KEY_RESPONSE, cards);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
		} else if (action.equals(ACTION_REMOVE_CREDIT_CARD)) {
			String cardId = intent.getStringExtra(EXTRA_CARD_NUMBER);
			UriInfo uriInfo = ApplicationSettingsActivity.getUriInfo(this);
			uriInfo.setPath("/services/v4/cardspring");
			intent.setData(DrarivioQueryBuilder.buildRemoveCreditCardUri(uriInfo, mApp.getSecurityToken(), cardId).getDrarivioUri());
			// A removal the server did not accept ends with STATUS_RUNNING, as a failed add does.
			progress = performDeleteRequest(intent, mDebugging) != null ? STATUS_DONE : STATUS_RUNNING;
		} else if (action.equals(ACTION_GET_TRANSACTION_SUMMARY)) {
			DrarivioHttpResponse response;
			UriInfo uriInfo = ApplicationSettingsActivity.getUriInfo(this);
			intent.setData(DrarivioQueryBuilder.buildTransactionSummaryUri(uriInfo, mApp.getSecurityToken()).getDrarivioUri());
			response = performGetRequest(intent);
			if(response != null) {
				try {
					TransactionSummary summary = new TransactionSummary(response.getResponseBodyAsJSON());
					data.putParcelable(KEY_RESPONSE, summary);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (action.equals(ACTION_GET_TRANSACTIONS)) {
			// Pages through transactions. The caller passes the list it already holds, its last id
			// becomes the cursor, and the new page is appended to that same object. For example,
			// with 20 loaded and count "20", the next 20 after the last id are requested and up to
			// 40 come back. A null or non-numeric count makes Integer.parseInt throw, and no
			// response is set.
			String count = intent.getStringExtra(EXTRA_COUNT);
			Transactions t = intent.getParcelableExtra(EXTRA_CURRENT_TRANSACTIONS);
			if(t == null) {
				t = new Transactions();
			}
			UriInfo uriInfo = ApplicationSettingsActivity.getUriInfo(this);
			intent.setData(DrarivioQueryBuilder.buildTransactionsUri(uriInfo, mApp.getSecurityToken(), t.getLastId(), count).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			if(response != null) {
				try {
					JSONObject json = response.getResponseBodyAsJSON();
					JSONObject subObject = json.getJSONObject("userTransactions");
					t.addTransactions(subObject.optJSONArray("userTransactions"), Integer.parseInt(count));
					data.putParcelable(KEY_RESPONSE, t);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (action.equals(ACTION_GET_LOCATION_CATEGORIES)) {
			UriInfo uriInfo = ApplicationSettingsActivity.getUriInfo(this);
			String payload= intent.getStringExtra(EXTRA_PAYLOAD);
			// Geographic refinement is on unless the payload mentions a zipcode. A null payload
			// gives true, and a payload such as "zipcode,12345" gives false.
			boolean geoRefine = payload == null  || !payload.contains("zipcode");
			intent.setData(DrarivioQueryBuilder.buildGetOutOfBandDataUri(uriInfo, mApp.getSecurityToken(), "getLocationCategories", payload, geoRefine).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			if(response != null) {
				try {
					JSONObject json = response.getResponseBodyAsJSON();
					// The categories sit in an object named nameCountPairs that holds an array
					// with the same name.
					json = json.getJSONObject("nameCountPairs");
					LocationCategories categories = new LocationCategories(json.optJSONArray("nameCountPairs"));
					data.putParcelable(KEY_RESPONSE, categories);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if(action.equals(ACTION_GET_PRODUCT_CATEGORIES)){		
			
			UriInfo uriInfo = ApplicationSettingsActivity.getUriInfo(this);
			String payload= intent.getStringExtra(EXTRA_PAYLOAD);
			intent.setData(DrarivioQueryBuilder.buildCustomUri(uriInfo, mApp.getSecurityToken(), "getProductCategories", payload).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);

			if(response != null) {
				try {
					JSONObject json = response.getResponseBodyAsJSON();
					// The product list is nested two levels deep under productCategories, and its
					// array is named productTypes.
					JSONObject result = json.getJSONObject("productCategories");
					result = result.getJSONObject("productCategories");
					ProductCategories categories = new ProductCategories(result.optJSONArray("productTypes"));
					data.putParcelable(KEY_RESPONSE,categories);
				} catch(Exception e) {
					Log.e(TAG,e.toString(),e);
				}	
			}
		} else if(action.equals(ACTION_GET_EPAY_PRODUCTS)) {
			UriInfo uriInfo = ApplicationSettingsActivity.getUriInfo(this);
			String payload= intent.getStringExtra(EXTRA_PAYLOAD);
			intent.setData(DrarivioQueryBuilder.buildCustomUri(uriInfo, mApp.getSecurityToken(), "getProducts", payload).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			if(response != null) {
				
				try {
					JSONObject json = response.getResponseBodyAsJSON();
					json = json.getJSONObject("products");
					EpayProducts products = new EpayProducts(json);
					data.putParcelable(KEY_RESPONSE, products);
				} catch(Exception e) {
					Log.e(TAG, e.toString(), e);
				}
			}

		} else if(action.equals(ACTION_REGISTER_PUSH)) {
			Status s = null;
			// Describes the device as semicolon-separated key,value pairs built from the
			// manufacturer, model and version codename. The push registration id comes from
			// EXTRA_PAYLOAD.
			String payload = String.format("make,%s;model,%s;osVer,%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.CODENAME);
			intent.setData(PushNotificationQueryBuilder.buildRegisterDeviceUri(ApplicationSettingsActivity.getUriInfo(this), mApp.getSecurityToken(), intent.getStringExtra(EXTRA_PAYLOAD), payload).getDrarivioUri());
			s = c2dmRegister(intent);	
			data.putParcelable(KEY_RESPONSE, s);
			// The id is saved locally and the pending sync is cleared only after the backend
			// accepts the registration. A failed attempt leaves Util still reporting that a sync
			// is needed, which lets login retry it.
			if(s != null && s.getStatusType()==0) {
				Util.setRegistrationId(intent.getStringExtra(EXTRA_PAYLOAD));
				Util.setNeedSync(false);
			}
		} else if (action.equals(ACTION_REDEEM_DEAL)) {
			Status status = null;
			intent.setData(PushNotificationQueryBuilder.buildRedeemDealUri(ApplicationSettingsActivity.getUriInfo(this), mApp.getSecurityToken(), intent.getStringExtra(EXTRA_DEALID), intent.getStringExtra(EXTRA_OFFERCODE)).getDrarivioUri());
			status = sendOutOfBandData(intent);
			// After a successful redemption, the coupon passed by the caller gets one more
			// redemption and replaces the stored row. It is written only if the database still
			// holds that id, so a deal removed meanwhile is not put back. EXTRA_DEAL must be
			// present whenever the server reports success.
			if(status != null && status.getStatusType() == 0){
				
				Coupon coupon = intent.getParcelableExtra(EXTRA_DEAL);
				coupon.incrementNumRedemptions();
				DrarivioDatabaseAdapter adb = DrarivioDatabaseAdapter.getInstance(mApp);
				adb.open();
				Coupon c = adb.getCouponForId(coupon.getId());
				if(c != null) // don't add it to db if its already been removed.
					adb.addCouponToDB(coupon);
				adb.close();
			}
			data.putParcelable(KEY_RESPONSE,  status);
			
		} else if(action.equals(ACTION_GET_MEMBER_CARD)){
			DrarivioHttpResponse response;
			UriInfo uriInfo = ApplicationSettingsActivity.getUriInfo(this);
			// Unlike most branches, the response is not checked for null. A failed request throws
			// inside the try, the catch logs it, and no card is returned.
			String payload= intent.getExtras().getString(EXTRA_PAYLOAD);
			intent.setData(DrarivioQueryBuilder.buildGetMemberCardUri(uriInfo, mApp.getSecurityToken(), payload).getDrarivioUri());
			response = performGetRequest(intent);
			try {
				MemberCard card = new MemberCard(response.getResponseBodyAsJSON());
				data.putParcelable(KEY_RESPONSE, card);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(action.equals(ACTION_SEND_EMAIL)) {
			UriInfo uriInfo = ApplicationSettingsActivity.getUriInfo(this);
			String email = intent.getStringExtra(EXTRA_MESSAGE_RECIPIENT);
			String body = intent.getStringExtra(EXTRA_BODY);
			String subject = intent.getStringExtra(EXTRA_SUBJECT);
			intent.setData(DrarivioQueryBuilder.buildSendEmailMessageUri(uriInfo, mApp.getSecurityToken(), body, subject, email).getDrarivioUri());
			progress = sendEmailMessage(intent, data);
		}else if(action.equals(ACTION_GET_EVENTS_V3)){
			String zipcode = intent.getStringExtra(EXTRA_ZIPCODE);
			String payload = intent.getStringExtra(EXTRA_PAYLOAD);
			String lat = null;
			String lon = null;
			String radius = intent.getStringExtra(EXTRA_RADIUS);
			boolean loc = intent.getBooleanExtra(EXTRA_INCLUDE_LOC, false);
			if (loc) {
				lat = BigBrother.getLat();
				lon = BigBrother.getLong();
			}			
			// Uses the same query builder as ACTION_GET_EVENTS, with the v3 base URI, and parses
			// the result as EventRequestV3.
			intent.setData(DrarivioQueryBuilder.buildGetEventsUri(ApplicationSettingsActivity.getUriInfoForVersion(this, "v3"), mApp.getSecurityToken(), zipcode, lat, lon, payload)
					.getDrarivioUri());
			getEventsV3(intent, data);
		}else if(action.equals(ACTION_GET_USER_GROUPS)){
			intent.setData(DrarivioQueryBuilder.buildGetUserGroupsUri(ApplicationSettingsActivity.getUriInfo(this), mApp.getSecurityToken()).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			if(response != null){
				try {
					UserGroupRequest ugr = new UserGroupRequest(response.getResponseBodyAsJSON());
					data.putParcelable(KEY_RESPONSE, ugr);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(action.equals(ACTION_REQUEST_MEMBER_CARD)){
			intent.setData(DrarivioQueryBuilder.buildRequestMemberCardUri(ApplicationSettingsActivity.getUriInfo(this), mApp.getSecurityToken()).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			if(response != null){
				try {
					MemberCard card = new MemberCard(response.getResponseBodyAsJSON());
					data.putParcelable(KEY_RESPONSE, card);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(action.equals(ACTION_VERIFY_MEMBER_CARD)){
			String cardNumber = intent.getStringExtra(EXTRA_CARD_NUMBER);
			String extra = intent.getStringExtra(EXTRA_CARD_PIN);
			intent.setData(DrarivioQueryBuilder.buildVerifyMemberCard(ApplicationSettingsActivity.getUriInfo(this), 
					mApp.getSecurityToken(), cardNumber, extra).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			if(response != null){
				try {
					MemberCard card = new MemberCard(response.getResponseBodyAsJSON());
					data.putParcelable(KEY_RESPONSE, card);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(action.equals(ACTION_GET_CLUB_GROUPS)){
			intent.setData(DrarivioQueryBuilder.buildGetMemberClubsUri(ApplicationSettingsActivity.getUriInfo(this), 
					mApp.getSecurityToken(), intent.getStringExtra(EXTRA_PAYLOAD)).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			if(response != null){
				try {
					UserGroupRequest ugr = new UserGroupRequest(response.getResponseBodyAsJSON());
					data.putParcelable(KEY_RESPONSE, ugr);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(action.equals(ACTION_PURCHASE_DEAL)){
			String dealId = intent.getStringExtra(EXTRA_DEALID);
			intent.setData(DrarivioQueryBuilder.buildPurchaseDeal(ApplicationSettingsActivity.getUriInfo(this), 
					mApp.getSecurityToken(), dealId).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);	
			if(response != null){
				try {
					Status s = new Status(response.getResponseBodyAsJSON());
					if (s.getStatusType() == 0) {
						DrarivioDatabaseAdapter adb = DrarivioDatabaseAdapter.getInstance(mApp);
						adb.open();
						
						Coupon c = adb.getCouponForId(Long.valueOf(dealId));
						if(c != null){
							c.incrementNumPurchases();
							adb.addCouponToDB(c);
							data.putParcelable(KEY_RESPONSE, c);
						}
						else
							data.putParcelable(KEY_RESPONSE, s);

						adb.close();
					} else {
						data.putParcelable(KEY_RESPONSE, s);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		}else if(action.equals(ACTION_SCAN)) {
			// A scan is reported with the QR id and the user's unique id against the v3 base URI.
			// The result is the parsed Status.
			String qrid = intent.getStringExtra(EXTRA_QR_ID);
			String name = UserManager.getInstance().getUninqueId();
			intent.setData(DrarivioQueryBuilder.buildScanUri(ApplicationSettingsActivity.getUriInfoForVersion(this, "v3"),
					mApp.getSecurityToken(), qrid, name).getDrarivioUri());
			DrarivioHttpResponse response = performGetRequest(intent);
			if(response != null) {
				try {
					Status s = new Status(response.getResponseBodyAsJSON());
					data.putParcelable(KEY_RESPONSE, s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(action.equals(ACTION_GET_LEADERBOARD)) {
            String type = intent.getStringExtra(EXTRA_LEADERBOARD_TYPE);
            String qty = intent.getStringExtra(EXTRA_LEADERBOARD_HOWMANY);
            intent.setData(DrarivioQueryBuilder.buildLeaderBoardUri(ApplicationSettingsActivity.getUriInfo(this),
                    mApp.getSecurityToken(), type, qty).getDrarivioUri());

            DrarivioHttpResponse response = performGetRequest(intent);
            if(response != null) {
                try {
                    Leaderboard leaderboard = new Leaderboard(response.getResponseBodyAsJSON());
                    data.putParcelable(KEY_RESPONSE, leaderboard);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
		
		return progress;
	}

	/**
	 * Push registration uses the same request and Status parsing as sendOutOfBandData, so it also
	 * returns null when the request or parsing fails.
	 */
	private Status c2dmRegister(Intent intent) {
		return sendOutOfBandData(intent);

	}

	/**
	 * Returns STATUS_ERROR unless the affinity parses. On success the Affinity goes into the
	 * bundle and STATUS_DONE is returned.
	 */
	private int getAffinity(Intent intent, Bundle data) {
		DrarivioHttpResponse response = performGetRequest(intent);
		int progress = STATUS_ERROR;
		if (response != null) {
			try {
				Affinity aff = new Affinity(response.getResponseBodyAsJSON());
				data.putParcelable(KEY_RESPONSE, aff);
				progress = STATUS_DONE;
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		return progress;
	}
	
	/**
	 * Puts the unparsed response body into the bundle and returns the response, so a subclass that
	 * overrides or calls this method can inspect it further. A null response leaves the bundle
	 * unchanged.
	 */
	protected DrarivioHttpResponse executeCustomService(Intent intent,
			Bundle data) throws IOException {
		DrarivioHttpResponse response = performGetRequest(intent);
		if (response != null) {
			String items = response.getResponseBodyAsString();
			data.putString(KEY_RESPONSE, items);
		}
		return response;
	}
	
	/**
	 * STATUS_DONE means only that the body parsed into a Status. A server-side failure still
	 * returns STATUS_DONE, with that Status in the bundle.
	 */
	protected int sendEmailMessage(Intent intent, Bundle data) {
		DrarivioHttpResponse response = performGetRequest(intent);
		int result = STATUS_ERROR;
		if (response != null) {
			try {
				Status s = new Status(response.getResponseBodyAsJSON());
				
				data.putParcelable(KEY_RESPONSE, s);
				result = STATUS_DONE;
			} catch (Exception e) {
				result=STATUS_ERROR;
			}
		}
		return result;
	}
	
	/**
	 * Public and static so callers can check before starting the service. Any state other than
	 * CONNECTED counts as failure, so a network that is still CONNECTING is reported as
	 * unavailable.
	 */
	public static boolean networkFail(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return true;
		}
		return !(info.getState() == NetworkInfo.State.CONNECTED);
	}

	/**
	 * Used by the unregister-push, out-of-band, redeem and push-register paths. It returns null
	 * when there is no response or when the body does not parse into a Status.
	 */
	private Status sendOutOfBandData(Intent intent) {
		DrarivioHttpResponse response = performGetRequest(intent);
		if (response != null) {
			try {
				Status s = new Status(response.getResponseBodyAsJSON());
				return s;
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		return null;

	}

	/**
	 * STATUS_DONE only when the server's Status type is 0. Any other type, an unparsable body or
	 * no response gives STATUS_ERROR.
	 */
	private int killSwitch(Intent intent) {
		DrarivioHttpResponse response = performGetRequest(intent);
		int progress = STATUS_ERROR;
		if (response != null) {
			try {
				Status status = new Status(response.getResponseBodyAsJSON());
				if (status.getStatusType() == 0) {
					progress = STATUS_DONE;
				} else {
					progress = STATUS_ERROR;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		return progress;
	}
	
	/**
	 * Returns the parsed PasswordReset whatever its status, or null when the request or parsing
	 * fails.
	 */
	private PasswordReset resetPassword(Intent intent){
		DrarivioHttpResponse response = performGetRequest(intent);
		if (response != null) {
			try {
				PasswordReset pwr = new PasswordReset(response.getResponseBodyAsJSON());
				if (mDebugging) {
					Log.d(TAG, pwr.getStatus().toString());
				}
				return pwr;
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		return null;
	}
	
	/**
	 * A successful fetch that includes a user marks the user as registered, copies the user into
	 * preferences, clears the pending back-end sync and re-initialises the app's user. A non-zero
	 * status is still returned, with no local changes.
	 */
	private Status getUser(Intent intent) {
		DrarivioHttpResponse response = performGetRequest(intent);
		if (response != null) {
			try {
				UserRequest ur = new UserRequest(response.getResponseBodyAsJSON());
				if (mDebugging) {
					Log.d(TAG, ur.getStatus().toString());
				}	
				if (ur.getStatus().getStatusType() == 0 && ur.getUser() != null) {
					UserManager.getInstance().setUserHasRegistered(true);
					UserManager.getInstance().updateUserPreferences(ur.getUser());
					UserManager.getInstance().setNeedsBackEndSync(false);
					mApp.initUser();
				}
				return ur.getStatus();
			} catch (Exception e) {
				Log.e(TAG, "getUser fail " + e.toString(), e);
			}
		}
		return null;
	}
	
	/**
	 * Groups are stored in the app only when the status type is 0, but the parsed object is
	 * returned in every parse case. SET_USER calls getSelectedGroups on it even when the status
	 * was not 0.
	 */
	private Groups getGroups(Intent intent){
		DrarivioHttpResponse response = performGetRequest(intent);
		if(response != null){
			try {
				Groups g = new Groups(response.getResponseBodyAsJSON());
				// set selected groups
				if(g.getStatus().getStatusType() == 0){
					mApp.setGroups(g);
				}
				return g;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private int updateUser(Intent intent) {
		int progress = STATUS_DONE;
		DrarivioHttpResponse response = performGetRequest(intent);

		if (response != null) {
			try {
				// The Status is read from the nested "status" object of the response, not from the
				// top level.
				Status status = new Status(response.getResponseBodyAsJSON()
						.getJSONObject("status"));
				if (mDebugging) {
					Log.d(TAG, status.toString());
				}
				// Once the server accepts an update, a pending new username or password becomes
				// the current one and the pending value is cleared. After a rejection, the current
				// credentials stay as they were.
				if (status.getStatusType() == 0) {
					if (UserManager.getInstance().hasNewUserName()) {
						UserManager.getInstance().setuniqueID(
								UserManager.getInstance().getNewUserName());
						UserManager.getInstance().setNewUserName(null);
					}
					if (UserManager.getInstance().hasNewPassword()) {
						UserManager.getInstance().setPW(
								UserManager.getInstance().getNewPassword());
						UserManager.getInstance().setNewPassword(null);
					}
				} else if (status.getStatusType() == Status.INVALID_PASSWORD) {
					mApp.registerUser(null);
				} else if (status.getStatusType() == Status.INVALID_SECURITY_TOKEN) {
					mApp.startLogInRoutine(null);
					startService(intent);
					return STATUS_RUNNING;
				} else {
					progress = STATUS_ERROR;
				}
			} catch (Exception e) {
				Log.e(TAG, String.format("Error with intent %s", intent));
				progress = STATUS_ERROR;
			}
		} else {
			progress = STATUS_ERROR;
		}
		return progress;
	}

	private int sendMetrics(Intent intent) {
		DrarivioHttpResponse response = performGetRequest(intent);
		// The syncing flag is cleared right after the request and before any check, so a failed
		// upload still allows a new sync attempt.
		ApplicationSettingsActivity.sSyncingMetrics = false;
		if (response != null) {
			try {
				Status status = new Status(response.getResponseBodyAsJSON()
						.getJSONObject("status"));
				if (mDebugging) {
					Log.d(TAG, status.toString());
				}
				// Stored metrics are cleared both on success and on INVALID_PAYLOAD, so a payload
				// the server calls invalid is not uploaded again. Any other status keeps the
				// metrics for a later upload.
				if (status.getStatusType() == Status.INVALID_PAYLOAD
						|| status.getStatusType() == 0) {
					ApplicationSettingsActivity.clearMetrics(this);
					return STATUS_DONE;
				}
				Log.e(TAG, String.format("Invalid status on metrics %s",
						status.getMessage()));
				return STATUS_ERROR;
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		return STATUS_ERROR;
	}

	/**
	 * STATUS_DONE only when the ad parses. Otherwise STATUS_ERROR, which the receiver gets as a
	 * timeout Status.
	 */
	private int getAd(Intent intent, Bundle data) {
		DrarivioHttpResponse response = performGetRequest(intent);
		if (response != null) {
			try {
				Ad ad = new Ad(response.getResponseBodyAsJSON());
				data.putParcelable(KEY_RESPONSE, ad);
				return STATUS_DONE;
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		return STATUS_ERROR;
	}

	/**
	 * Returns STATUS_DONE whenever the body parses, even when the server status is not 0. The
	 * local database is synchronised only for a successful, full, internal list. For example, a
	 * request built with a filterLocationId, or one with external_deals set, returns its coupons
	 * but leaves the database untouched.
	 */
	private int getCoupons(Intent intent, Bundle data, boolean external_deals) {
		DrarivioHttpResponse response = performGetRequest(intent);

		if (response != null) {
			try {
				Coupons coupons = new Coupons(response.getResponseBodyAsJSON());
				
				if (coupons.getStatus().getStatusType() == 0 && !external_deals && !intent.getDataString().contains("filterLocationId")) {
					DrarivioDatabaseAdapter dba = DrarivioDatabaseAdapter
							.getInstance(mApp).open();
					// Rows are first marked as not on the server, each returned coupon is then
					// written, and the marked rows are deleted last. This order matters: deleting
					// before the writes would lose coupons the server still lists.
					dba.setAllCouponsNotOnServer();

					for (Coupon c : coupons.getCoupons()) {
						// The new flag is computed before the coupon is written, because the write
						// itself puts the id into the database that dealIsNew queries.
						c.setNew(dba.dealIsNew(c.getId()));
						try {
							dba.addCouponToDB(c);
						} catch (SQLiteConstraintException e) {
							Log.e(TAG, e.toString(), e);
						}
					}
					dba.deleteCouponsNotOnServer();
					dba.close();
				}
				data.putParcelable(KEY_RESPONSE, coupons);

				return STATUS_DONE;
			} catch (Exception e) {
				Log.e(TAG, "Error getting coupons " + e.toString());
			}
		}
		return STATUS_ERROR;
	}

	/**
	 * Starts as STATUS_ERROR and stays so when there is no response or the body does not parse.
	 * The parsed Status goes into the bundle before any check, so the receiver sees it even when
	 * the request is retried.
	 */
	private int register(Intent intent, Bundle data) {
		int progress = STATUS_ERROR;
		DrarivioHttpResponse response = performGetRequest(intent);

		if (response != null) {
			try {
				Status status = new Status(response.getResponseBodyAsJSON()
						.getJSONObject("status"));
				data.putParcelable(KEY_RESPONSE, status);
				if (mDebugging) {
					Log.d(TAG, status.toString());
				}
				// An invalid app token queues a new authentication first and then this intent. The
				// service handles its queue in order, so the retry runs after the token is
				// renewed.
				if (status.getStatusType() == Status.INVALID_APP_TOKEN) {
					startService(buildQueryIntent(ACTION_AUTHENTICATE, this,
							null));
					startService(intent);
					progress = STATUS_RUNNING;
				} else {
					// Only a zero status clears the back-end sync flag. Any other status still
					// ends as STATUS_DONE, with the Status in the bundle.
					if (status.getStatusType() == 0)
						UserManager.getInstance().setNeedsBackEndSync(false);
					progress = STATUS_DONE;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		} else {
			Log.e(TAG, "Response null");
		}
		return progress;
	}

	private void getLocations(Intent intent, Bundle data) {

		DrarivioHttpResponse response = performGetRequest(intent);
		if (response != null) {
			try {
				Locations locs = new Locations(
						response.getResponseBodyAsJSON());
				data.putParcelable(KEY_RESPONSE, locs);
				// Only a request whose payload contains exactly this key,value sequence rebuilds
				// the geofence, so it must match the caller's payload text. The fence is emptied,
				// each location with notifications or check-in enabled is added, and monitoring
				// starts if at least one was added and stops if none was.
				if(intent.getStringExtra(EXTRA_PAYLOAD) != null &&
					intent.getStringExtra(EXTRA_PAYLOAD).contains("checkInOnly,false;geoNotificationOnly,true")) {
					boolean hasNotifications = false;
					GeoFence fence = GeoFence.getInstance(this);
					fence.removeLocations();
					for (Location loc : locs.getLocations()) {
						if(loc.isNotificationsEnabled() || loc.isCheckinEnabled()) {
							hasNotifications = true;
							fence.addLocation(loc);
						}
					}
					if(hasNotifications) {
						fence.start();
					} else {
						fence.stop();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "error in getLocations " + e.toString());
			}
		}
	}

	private void getLocation(Intent intent, Bundle data) {
		DrarivioHttpResponse response = performGetRequest(intent);
		if (response != null) {
			try {
				// The location is read from the nested path locationRequest, then location.
				JSONObject json = response.getResponseBodyAsJSON();
				json = json.getJSONObject("locationRequest");
				json = json.getJSONObject("location");
				Location loc = new Location(json);
				data.putParcelable(KEY_RESPONSE, loc);
			} catch (Exception e) {
				Log.e(TAG,"error in getLocation " + e.toString());
			}
		}
	}
	
	/**
	 * Static, with debug logging passed in, so code outside a service instance can fetch
	 * notifications with an intent that already has its data URI set.
	 */
	public static void getNotifications(Intent intent, Bundle data, boolean debug) {
		DrarivioHttpResponse response = performGetRequest(intent, debug);
		if (response != null) {
			try {
				NotificationsRequest notifs = new NotificationsRequest(response.getResponseBodyAsJSON());
				data.putParcelable(KEY_RESPONSE, notifs);
			} catch (Exception e) {
				Log.e(TAG,"error in getNotifications " + e.toString());
			}
		}
	}
	
	public static void getEvents(Intent intent, Bundle data, boolean debug){
		DrarivioHttpResponse response = performGetRequest(intent, debug);
		if(response != null) {
			try {
                EventRequest events = new EventRequest(response.getResponseBodyAsJSON());
				data.putParcelable(KEY_RESPONSE, events);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
		}
	}
	/**
	 * Static like getEvents, but it reads the debug flag from the application class instead of
	 * taking it as a parameter.
	 */
	public static void getEventsV3(Intent intent, Bundle data){
		DrarivioHttpResponse response = performGetRequest(intent, DrarivioBaseApplication.isDebugging());
		if(response != null) {
			try {
                EventRequestV3 events = new EventRequestV3(response.getResponseBodyAsJSON());
				data.putParcelable(KEY_RESPONSE, events);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
		}
	}
	
	/**
	 * STATUS_DONE once the nested status parses, whatever its type. The receiver must read the
	 * Status to learn whether the check-in was accepted.
	 */
	public int checkIn(Intent intent, Bundle data) {
		DrarivioHttpResponse response = performGetRequest(intent);
		int progress = STATUS_ERROR;
		if (response != null) {
			try {
				JSONObject json = response.getResponseBodyAsJSON();
				Status status = new Status(json.getJSONObject("status"));
				data.putParcelable(KEY_RESPONSE, status);
				progress = STATUS_DONE;
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		return progress;
	}

	/**
	 * Returns null when there is no response or no application object. Otherwise the profile is
	 * stored in the app and its Status is returned.
	 */
	private Status getAppProfile(Intent intent) {
		DrarivioHttpResponse response = performGetRequest(intent);
		if (response == null || mApp == null) {
			return null;
		}
		try {
			ApplicationProfile profile = new ApplicationProfile(
					response.getResponseBodyAsJSON(), mApp);
			// Status 55 means the token was rejected. The token is cleared, login is restarted
			// with this intent's receiver, and the intent is queued again. The profile from this
			// response is still stored and its status returned.
			if (profile.getStatus().getStatusType() == Status.INVALID_AUTHORIZATION_TOKEN) {
				mApp.clearToken();
				mApp
						.startLogInRoutine((ResultReceiver) intent
								.getParcelableExtra(EXTRA_STATUS_RECEIVER));
				startService(intent);
			}
			mApp.setAppProfile(profile);
			return profile.getStatus();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Security level 1 marks an app-level token, and isParentAccount records whether it came from
	 * the parent credentials or, during an account switch, a child's. setGettingAppProfile(false)
	 * runs after both success and failure, so the flag does not stay set after a failed request.
	 */
	private Status getAppToken(Intent intent, boolean isParentAccount) {
		DrarivioHttpResponse response = performGetRequest(intent);
		Status s = null;
		if (response != null && mApp != null) {
			try {
				JSONObject json = response.getResponseBodyAsJSON();
				SecurityToken st = new SecurityToken(json
						.getJSONObject("securityToken"));
				st.setSecurityLevel(1);
	            st.setIsParentAccount(isParentAccount);
				mApp.updateToken(st);
				s = st.getStatus();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		mApp.setGettingAppProfile(false);
		return s;
	}

	/**
	 * Security level 2 marks a user-level token. setRunningLoginRoutine(false) is called on each
	 * return path, including after a parse exception, so the login-in-progress flag never stays
	 * set.
	 */
	private Status login(Intent intent, boolean isParentAccount) {
		DrarivioHttpResponse response = performGetRequest(intent);
		if (response == null || mApp == null) {
			mApp.setRunningLoginRoutine(false);
			return null;
		}
		try {
			JSONObject json = response.getResponseBodyAsJSON();
			SecurityToken st = new SecurityToken(json
					.getJSONObject("securityToken"));
			if (st.getStatus().getStatusType() == 0) {
				st.setSecurityLevel(2);
                st.setIsParentAccount(isParentAccount);
				mApp.updateToken(st);
				UserManager.getInstance().setUserHasRegistered(true);
				boolean needSync = UserManager.getInstance().needsBackEndSync(
						this);
				// When the back-end copy of the user is stale, the user is fetched synchronously
				// on the current thread before login returns.
				if (needSync) {
					Intent nextQuery = buildQueryIntent(ACTION_GET_USER, this,
							null);
					QueryInfo info = DrarivioQueryBuilder.buildGetUserUri(
							ApplicationSettingsActivity.getUriInfo(this),
							mApp.getSecurityToken(), mApp.getCurrentUser());
					nextQuery.setData(info.getDrarivioUri());
					getUser(nextQuery);
				}
				// Push setup follows a successful login. A device needing registration registers
				// first, and otherwise a pending backend sync queues ACTION_REGISTER_PUSH with the
				// current registration id.
				if(Util.isRegistrationNeeded())
					Util.register(this);
				else if(Util.needsSyncToBackend()) {
					Intent c2dIntent = buildQueryIntent(ACTION_REGISTER_PUSH, this, null);
					c2dIntent.putExtra(EXTRA_PAYLOAD, C2DMessaging.getRegistrationId(this));
					startService(c2dIntent);
				}
			} else if (st.getStatus().getStatusType() == Status.INVALID_AUTHORIZATION_TOKEN) {
				startService(buildQueryIntent(ACTION_AUTHENTICATE, this, null));
				startService(intent);
			}
			mApp.setRunningLoginRoutine(false);
			return st.getStatus();
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		mApp.setRunningLoginRoutine(false);
		return null;
	}

	/**
	 * Uses this instance's debug flag for the static helper.
	 */
	private DrarivioHttpResponse performGetRequest(final Intent intent) {
		return performGetRequest(intent, mDebugging);
	}

	public static DrarivioHttpResponse performGetRequest(final Intent intent, boolean debugging) {
		return performGetRequest(intent, debugging, null);
	}
	
	/**
	 * Sends a GET to the intent's data URI with optional headers and the intent's accepted codes.
	 * It returns null when sending throws, and callers treat null as a failed request. With
	 * debugging on, the URL and the full response body are logged.
	 */
	public static DrarivioHttpResponse performGetRequest(final Intent intent, boolean debugging, HashMap<String, String> headers) {
		DrarivioHttpResponse response = null;
		if (debugging) {
			Log.i(TAG, String.format("request sending %s", intent.getData()));
		}
		DrarivioHttpRequest req = DrarivioHttp.get(intent.getDataString(), headers);
		req.expecting(DrarivioArrayUtils.toObject(intent.getIntArrayExtra("codes")));
		try {
			response = req.send();
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			return response;
		}
		if (debugging) {
			try {
				Log.i(TAG, String.format(
						"Service request with action: %s %nURL: %s%nresponse: %s",
						intent.getAction(), intent.getData(), response
								.getResponseBodyAsString()));
			} catch (IOException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		// A statusType of 55 means the token is no longer valid, so log in again.
		try {
			String res = response.getResponseBodyAsString();
			if(res.contains("\"statusType\":55")) {
				mApp.clearToken();
				mApp.startLogInRoutine(null);
			}
		} catch(Exception e) {}
		
		return response;
	}

	/**
	 * entity may be null, as in the last step of adding a card. Without debugging the response is
	 * returned straight after sending. With debugging the response body is logged too. Unlike GET,
	 * no token-expiry check is made on the body.
	 */
	public static DrarivioHttpResponse performPostRequest(Intent intent, boolean debugging, HttpEntity entity){
		if(debugging && entity != null) {
			// The posted body is not logged, it may carry card data and tokens.
			Log.i(TAG, String.format("post request sending %s", intent.getData()));
		}
		DrarivioHttpResponse response = null;
		DrarivioHttpRequest req = DrarivioHttp.post(intent.getDataString(), entity);
		req.expecting(DrarivioArrayUtils.toObject(intent.getIntArrayExtra("codes")));
		try {
			response = req.send();
			if(!debugging) {
				return response;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			return null;
		}
		try {
			Log.i(TAG, String.format(
					"Service request with action: %s %nURL: %s%nresponse: %s",
					intent.getAction(), intent.getData(), response
							.getResponseBodyAsString()));
		} catch (IOException e) {
			Log.e(TAG, e.toString(), e);
		}
		return response;
	}
	
	/**
	 * Follows the same pattern as the POST helper: null on a send exception, the response returned
	 * at once unless debugging, and no check of the body for an expired token.
	 */
	public static DrarivioHttpResponse performDeleteRequest(Intent intent, boolean debugging) {
		if(debugging) {
			Log.i(TAG, String.format("delete request sending %s", intent.getData()));
		}
		
		DrarivioHttpResponse response = null;
		DrarivioHttpRequest req = DrarivioHttp.delete(intent.getDataString());
		req.expecting(DrarivioArrayUtils.toObject(intent.getIntArrayExtra("codes")));
		try {
			response = req.send();
			if(!debugging) {
				return response;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			return null;
		}
		try {
			Log.i(TAG, String.format(
					"Service request with action: %s %nURL: %s%nresponse: %s",
					intent.getAction(), intent.getData(), response
							.getResponseBodyAsString()));
		} catch (IOException e) {
			Log.e(TAG, e.toString(), e);
		}
		return response;
	}

}
