/*
 * Handles push registration callbacks and incoming push messages, turning them into server
 * requests and status-bar notifications. Registration and unregistration are passed to
 * DrarivioBusinessService as service intents. A pushed message carries a JSON payload: each listed
 * notification id, each deal id and the first event id are fetched with blocking GET requests.
 * Each item fetched with a success status is posted as a notification whose tap intent comes from
 * the overridable make*Intent helpers. When the user is not logged in, the login routine runs
 * first and the original push intent is sent back to this service if login succeeds. Every
 * callback reads mApp, so onCreate must have run first.
 */
package com.drarivio.c2dmsupport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.EventDetailsActivity;
import com.drarivio.base.fragments.EventDetailsFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Coupon;
import com.drarivio.entity.Coupons;
import com.drarivio.entity.Event;
import com.drarivio.entity.EventRequestV3;
import com.drarivio.entity.MessageRequest;
import com.drarivio.entity.DrarivioNotification;
import com.drarivio.entity.NotificationsRequest;
import com.drarivio.entity.Status;
import com.drarivio.http.DrarivioHttpResponse;
import com.drarivio.util.DrarivioQueryBuilder;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseReceiver extends C2DMBaseReceiver {

	/**
	 * The sender id goes straight to the C2DM base class; this class keeps no copy of it.
	 */
	public BaseReceiver(String senderId) {
		super(senderId);
	}

	/**
	 * Set in onCreate; the cast fails if the application is not a DrarivioBaseApplication.
	 */
	DrarivioBaseApplication mApp;

	@Override
	public void onCreate() {
		super.onCreate();

		mApp = (DrarivioBaseApplication) getApplication();
	}


	@Override
	public void onRegistered(Context context, String registrationId)
			throws IOException {
		if (DrarivioBaseApplication.isDebugging()) {Log.d(getClass().getSimpleName(),
				"registered: " + registrationId);
		}
		// Both flags are set before the login check, so they change even when the registration id
		// is not sent to the server in this call.
		Util.setNeedSync(true);
		Util.setRegistrationNeeded(false);
		
		// Only a logged-in user has the registration id sent with ACTION_REGISTER_PUSH; otherwise
		// login is started and the id is not forwarded from here.
		if (mApp.isLoggedIn()) {
			// register device
			Intent i = DrarivioBusinessService.buildQueryIntent(
					"com.drarivio.private.intent.ACTION_REGISTER_PUSH", context, null);
			i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", registrationId);
			startService(i);
		} else {
			mApp.startLogInRoutine(null);
		}

	}

	@Override
	public void onUnregistered(Context context) {
		if (DrarivioBaseApplication.isDebugging()) {Log.d(getClass().getSimpleName(), "unregistered");
		}
		// unregister device
		Intent i = DrarivioBusinessService.buildQueryIntent(
				"com.drarivio.private.intent.ACTION_UNREGISTER_PUSH", this, null);
		// The unregister request carries the security token as its payload, not a registration id.
		i.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", mApp.getSecurityToken());
		startService(i);

	}

	@Override
	public void onError(Context context, String errorId) {
		// Errors are only logged, and only in debug builds; no retry or re-registration is started
		// here.
		if (DrarivioBaseApplication.isDebugging()) {Log.d(getClass().getSimpleName(), "on error id: " + errorId);
		}
	}

	/**
	 * Handles a pushed message. The "payload" extra is JSON that may list
	 * notification, deal and event ids to fetch and show to the user.
	 */

	@Override
	protected void onMessage(Context context, Intent intent) {

		if (DrarivioBaseApplication.isDebugging()) {Log.d(
				getClass().getSimpleName(),
				String.format("onMessage %s payload: %s", intent
						.getStringExtra("message"), intent
						.getStringExtra("payload")));
		}

		if (mApp.isLoggedIn()) {
			String message = intent.getStringExtra("message");
			String payload = intent.getStringExtra("payload");
			// A missing or empty payload skips all fetching and falls to the final else branch,
			// which shows the pushed message under the app name title.
			if (payload != null && payload.length() != 0) {
				try {
					JSONObject obj = new JSONObject(payload);
					// optJSONArray returns null for an absent key, so each section runs on its
					// own; for example {"deals":[5]} fetches only deal 5.
					JSONArray deals = obj.optJSONArray("deals");
					JSONArray notifications = obj.optJSONArray("notifications");
					JSONArray events = obj.optJSONArray("events");
					
					// notifications with an id are fetched via the
					// getNotification API
					if (notifications != null && notifications.length() > 0) {
						int len = notifications.length();
						for (int x = 0; x < len; x++) {
							// optLong yields 0 for a non-numeric entry, and 0 means no id: for
							// [12, "x"], notification 12 is fetched and "x" gives a generic
							// notification with the pushed message.
							long notifId = notifications.optLong(x);
							if (notifId != 0) {
								/* get notification */
								DrarivioQueryBuilder.QueryInfo queryInfo = DrarivioQueryBuilder
										.buildGetNotificationUri(ApplicationSettingsActivity.getUriInfo(this),
												mApp.getSecurityToken(),
												String.valueOf(notifId));
								DrarivioHttpResponse response = DrarivioBusinessService
										.performGetRequest(new Intent(
												"get notification", queryInfo
														.getDrarivioUri()),
														DrarivioBaseApplication.isDebugging());
								if (response != null) {
									NotificationsRequest nr = new NotificationsRequest(
											response.getResponseBodyAsJSON());
									// Only status type 0 posts a notification; any other status
									// drops this id with no message to the user.
									if (nr.getStatus().getStatusType() == 0) {
										DrarivioNotification notification = nr
												.getNotification(notifId);
										Intent contextIntent = makeNotficationIntent(context);
										contextIntent
												.putExtra(
														"com.drarivio.intent.EXTRA_NOTIFICATION",
														notification);
										Util.generateNotification(context,
												notification.getMessage(),
												notification.getTitle(),
												contextIntent);
									}
								}
							} else {
								// The placeholder notification uses id 0, the same id as the
								// no-payload case below.
								Intent contextIntent = makeNotficationIntent(context);
								DrarivioNotification mn = new DrarivioNotification();
								mn.setId(0);
								mn
										.setTitle(context
												.getString(R.string.app_name));
								mn.setMessage(message);
								contextIntent.putExtra(
										"com.drarivio.intent.EXTRA_NOTIFICATION",
										mn);
								Util.generateNotification(context, mn
										.getMessage(), mn.getTitle(),
										contextIntent);
							}
						}

					}
					
					// deals are always sent only with the message as a
					// notification.  coupons are fetched and passed to the home category
					if (deals != null && deals.length() > 0) {
						int len = deals.length();
						for (int x = 0; x < len; x++) {
							long dealId = deals.optLong(x);
							// Unlike notification ids, a deal id of 0 is skipped with no
							// notification at all.
							if (dealId != 0) {
								/* get deal */
								DrarivioQueryBuilder.QueryInfo queryInfo = DrarivioQueryBuilder
										.buildGetDealUri(ApplicationSettingsActivity.getUriInfo(this),
												mApp.getSecurityToken(), String
														.valueOf(dealId));
								DrarivioHttpResponse response = DrarivioBusinessService
										.performGetRequest(new Intent(
												"getDeal", queryInfo.getDrarivioUri()),
												DrarivioBaseApplication.isDebugging());
								Coupons cr = null;
								if (response != null) {
									cr = new Coupons(response
											.getResponseBodyAsJSON());
								}
								if (cr != null) {
									// Both success and the presence of the requested deal in the
									// response are needed before the share message is fetched.
									if (cr.getStatus().getStatusType() == 0
											&& cr.getDealWithId(dealId) != null) {
										/* get deal message */
										queryInfo = DrarivioQueryBuilder
												.buildGetDealMessageUri(
														ApplicationSettingsActivity.getUriInfo(this),
														mApp.getSecurityToken(),
														String.valueOf(dealId));
										response = DrarivioBusinessService
												.performGetRequest(
														new Intent(
																"getShareMessage",
																queryInfo
																		.getDrarivioUri()),
														DrarivioBaseApplication.isDebugging());
										// If the share message request fails or returns a non-zero
										// status, the deal keeps its existing share body but is
										// still shown.
										MessageRequest mr = null;
										if (response != null) {
											mr = new MessageRequest(response
													.getResponseBodyAsJSON());
										}
										if (mr != null) {
											if (mr.getStatus().getStatusType() == 0) {
												cr.getDealWithId(dealId)
														.setShareBody(
																mr.getMessage());
											}
										}

										Intent contextIntent = makeCouponIntent(
												context,
												cr.getDealWithId(dealId));
										// Deal and event notifications use the pushed message
										// text, not content from the server.
										Util.generateNotification(this,
												message, contextIntent);
									}
								}
							}
						}
					}
					//event intent
					if (events != null && events.length() > 0) {
						// Only the first entry of the events array is used; any further event ids
						// are ignored.
						String eventId = events.optString(0);
							if (eventId != null) {
								/* get event */
								DrarivioQueryBuilder.QueryInfo queryInfo = DrarivioQueryBuilder
										.buildGetEventUri(ApplicationSettingsActivity.getUriInfoForVersion(this,
												"v3"),
												mApp.getSecurityToken(), eventId);
								DrarivioHttpResponse response = DrarivioBusinessService
										.performGetRequest(new Intent(
												"getEvent", queryInfo.getDrarivioUri()),
												DrarivioBaseApplication.isDebugging());
								EventRequestV3 er = null;
								if (response != null) {
									er = new EventRequestV3(response
											.getResponseBodyAsJSON());
								}
								if (er != null) {
									if (er.getStatus().getStatusType() == 0) {
										// The notification opens the first event in the response.
										Event e = er.getEvents()[0];
										Intent contextIntent = makeEventIntent(e);
										
										Util.generateNotification(this,
												message, contextIntent);
									}
								}
							}

					}

				} catch (JSONException e) {
					// A JSON, parse or IO error ends handling of the rest of the payload;
					// notifications already posted stay in place.
					Log.e(getClass().getSimpleName(), e.toString(), e);

				} catch (ParseException e) {
					Log.e(getClass().getSimpleName(), e.toString(), e);
				} catch (IOException e) {
					Log.e(getClass().getSimpleName(), e.toString(), e);
				}

			} else {

				Intent contextIntent = makeNotficationIntent(context);

				DrarivioNotification mn = new DrarivioNotification();
				mn.setId(0);
				mn.setTitle(context
						.getString(R.string.app_name));
				mn.setMessage(message);
				contextIntent.putExtra(
						"com.drarivio.intent.EXTRA_NOTIFICATION", mn);
				Util.generateNotification(context, mn.getMessage(), mn
						.getTitle(), contextIntent);
			}

		} else {
			// With a null handler, the ResultReceiver calls onReceiveResult on whatever thread
			// sends the login result.
			mApp.startLogInRoutine(new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					String action = resultData
							.getString("com.drarivio.private.bundle.KEY_ACTION");
					if (action != null
							&& action
									.equals("com.drarivio.private.intent.ACTION_LOGIN")) {
						Status status = (Status) resultData
								.get("com.drarivio.private.bundle.KEY_RESPONSE");
						if (status != null
								&& status.getStatusType() == 0) {
							// The original push intent is sent back to this service, so onMessage
							// runs again, but only after an ACTION_LOGIN result with status type
							// 0.
							startService(intent);
						}
					}
				}
			});

		}

	}

	protected Intent makeCouponIntent(Context context,
			Coupon coupon) {
		// The tap intent targets the home category from resources and carries the fetched coupon,
		// including any share body set above.
		Intent contextIntent = new Intent(Intent.ACTION_MAIN);
		contextIntent.addCategory(context.getString(R.string.home_category));
		contextIntent.putExtra("com.drarivio.private.intent.EXTRA_COUPON", coupon);
		return contextIntent;
	}
	
	protected Intent makeNotficationIntent(Context context) {
		// Callers add the notification extra themselves; this intent carries only the action and
		// home category.
		Intent contextIntent = new Intent(Intent.ACTION_MAIN);
		contextIntent.addCategory(context.getString(R.string.home_category));
		return contextIntent;
	}
	/**
	 * Helper method that will make an Intent for currently defined EventDetail Activity
	 * 
	 * @return an Intent that opens the details of the given event
	 */
	protected Intent makeEventIntent(Event e) {
		Intent intent = new Intent(this, EventDetailsActivity.class);
		
		// Need to create an action string, unique for this eId,  
		//  Otherwise Intents with inner extras are equal and wont be re-delivered
		// This will ensure that every event notification Intent will be delivered
		intent.setAction(String.valueOf(e.getId()));
		
		// The activity gets the event object and the fragment class to show it.
		intent.putExtra("extra.event", e);
		intent.putExtra("EXTRA_FRAGMENT_CLASS", EventDetailsFragment.class);
		return intent;
	}
}
