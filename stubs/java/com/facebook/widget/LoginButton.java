/* Stand-in for the Facebook SDK 3.x (not to be had here): the sign-in button. */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

import java.util.Collections;
import java.util.List;

/**
 * A tap opens a new session for the read permissions unless the button's session is open; the
 * status callback hears how it went.
 */
public class LoginButton extends Button {

	private Session mSession;
	private List<String> mReadPermissions = Collections.emptyList();
	private Session.StatusCallback mCallback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
	}

	public void setSession(Session session) {
		mSession = session;
	}

	public void setReadPermissions(List<String> permissions) {
		mReadPermissions = permissions;
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		mCallback = callback;
	}

	@Override
	public boolean performClick() {
		// An open session makes a tap do nothing here; the SDK's button logs out instead.
		if (mSession == null || !mSession.isOpened()) {
			mSession = Session.openActiveSession(mReadPermissions, mCallback);
		}
		super.performClick();
		// the button handles its own tap
		return true;
	}
}
