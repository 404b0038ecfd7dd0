/* Stand-in for the Facebook SDK 3.x (not to be had here): asks the sign-in service about the signed-in user. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * Answers from the session's own account data.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * Answers on the main thread after this returns: the session's user, or a null user and an
	 * error when the session is not open.
	 */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		// The SDK sends a Graph API request; this answers from the session's stored user.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (session != null && session.isOpened()) {
					callback.onCompleted(session.getUser(), new Response(null));
				} else {
					callback.onCompleted(null, new Response(new Exception("The session is not open")));
				}
			}
		});
	}
}
