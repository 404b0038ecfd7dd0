/* Stand-in for the C2DM helper library (not to be had here): passes push broadcasts on to the app's C2DMReceiver service. */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service named &lt;package&gt;.C2DMReceiver on the REGISTRATION or RECEIVE intent.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		// Holds no wake lock, unlike the C2DM library's receiver.
		context.startService(intent);
	}
}
