/*
 * Forwards results sent to a ResultReceiver on to a listener that can be swapped or removed at any
 * time. The field is read again on every delivery, so a receiver set after a request began still
 * gets that request's later results.
 */
package com.drarivio.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver whose listener can be set and cleared, so a screen can detach while a request
 * is still running. Results that arrive while no Receiver is set are dropped.
 *
 * Only the instance in this process keeps its Receiver; a copy that crossed a Parcel (an intent
 * extra) is a plain ResultReceiver that sends its results back to this one.
 */
public class DetachableResultReceiver extends ResultReceiver {

	/**
	 * Null until setReceiver is called, and again after clearReceiver; while it is null, results
	 * are dropped.
	 */
	private Receiver mReceiver;

	public DetachableResultReceiver(Handler handler) {
		super(handler);
	}

	public void clearReceiver() {
		mReceiver = null;
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// With a Handler given, ResultReceiver calls this on that Handler's thread.
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
