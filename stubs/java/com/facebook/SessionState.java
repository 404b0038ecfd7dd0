/* Stand-in for the Facebook SDK 3.x (not to be had here): the states a Session reaches. */
package com.facebook;

/**
 * SDK defines more states.
 */
public enum SessionState {
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
