package com.drarivio.test;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow of ResultReceiver delivers send() at once on the sending thread. This
 * empty shadow replaces it (robolectric.properties), so the platform's code runs: a result is
 * posted to the receiver's Handler, as on a device, and reaches the app on the main looper.
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiver {
}
