/* Stand-in for the Facebook SDK 3.x sign-in service (not to be had here): no account is signed in unless a test signs one in. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sign-in to the service. Opening it (a tap on LoginButton) succeeds only while a test has signed
 * an account in with signInForTest; otherwise it ends closed with CLOSED_LOGIN_FAILED.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession;
	private static Map<String, Object> sAccount;
	private static String sAccountToken;

	private SessionState mState;
	private String mAccessToken;
	private GraphUser mUser;

	/**
	 * Signs an account in to the service, so the next session opened is opened for it.
	 */
	public static void signInForTest(String id, String username, String firstName, String lastName, String email, String token) {
		sAccount = new HashMap<String, Object>();
		sAccount.put("id", id);
		sAccount.put("username", username);
		sAccount.put("first_name", firstName);
		sAccount.put("last_name", lastName);
		sAccount.put("email", email);
		sAccountToken = token;
	}

	/**
	 * Signs the account out of the service and forgets the active session.
	 */
	public static void signOutForTest() {
		sAccount = null;
		sAccountToken = null;
		sActiveSession = null;
	}

	/**
	 * @return the session opened last, or null
	 */
	public static Session getActiveSession() {
		return sActiveSession;
	}

	/**
	 * Makes a new active session and opens it for the signed-in account. The user data holds the
	 * e-mail address only when "email" is among the read permissions. The callback hears the
	 * outcome before this returns.
	 */
	public static Session openActiveSession(List<String> readPermissions, StatusCallback callback) {
		// The SDK opens a session through a login screen; here the outcome depends only on the
		// account set by signInForTest, so onActivityResult never has anything to handle.
		Session session = new Session();
		sActiveSession = session;
		Exception exception = null;
		if (sAccount != null) {
			Map<String, Object> user = new HashMap<String, Object>(sAccount);
			if (!readPermissions.contains("email")) {
				user.remove("email");
			}
			session.mUser = new GraphUser(user);
			session.mAccessToken = sAccountToken;
			session.mState = SessionState.OPENED;
		} else {
			exception = new Exception("No account is signed in");
			session.mState = SessionState.CLOSED_LOGIN_FAILED;
		}
		if (callback != null) {
			callback.call(session, session.mState, exception);
		}
		return session;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Closes the session; its token is kept.
	 */
	public void close() {
		mState = SessionState.CLOSED;
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
		mAccessToken = null;
	}

	/**
	 * Opening a session starts no activity here, so no activity result is the session's.
	 * 
	 * @return false: the result was not handled
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	GraphUser getUser() {
		return mUser;
	}
}
