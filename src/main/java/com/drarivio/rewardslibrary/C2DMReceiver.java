/*
 * Turns a pushed Event into an intent that opens the event in FragmentDetailsRWRDS inside
 * FragmentActivity.
 */
package com.drarivio.rewardslibrary;

import android.content.Intent;
import android.os.Parcelable;

import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.c2dmsupport.BaseReceiver;
import com.drarivio.entity.Event;

public class C2DMReceiver extends BaseReceiver {

	public C2DMReceiver(String senderId) {
		super(senderId);
	}

	@Override
	protected Intent makeEventIntent(Event e) {
    	// Uses the same extra keys that the event row in ActivityPointDetails uses when it opens
    	// an event.
    	Intent pendingIntent = new Intent(this, FragmentActivity.class);
    	pendingIntent.putExtra("EXTRA_FRAGMENT_CLASS", FragmentDetailsRWRDS.class);
    	pendingIntent.putExtra("extra.event", (Parcelable) e);
    	return pendingIntent;
	}

}
