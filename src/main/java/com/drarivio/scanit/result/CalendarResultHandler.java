package com.drarivio.scanit.result;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * Offers to add the event to the calendar.
 */
public final class CalendarResultHandler extends ResultHandler {

	public CalendarResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	Intent getActionIntent() {
		CalendarParsedResult event = (CalendarParsedResult) getResult();
		// ACTION_INSERT on the events URI opens the calendar app's new-event screen, pre-filled
		// from the extras; the user confirms the event there.
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		// Milliseconds since the epoch, as CalendarParsedResult gives them.
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTimestamp());
		// An event without an end (a negative timestamp) ends when it starts.
		long end = event.getEndTimestamp();
		// For example, start 1000 and end -1 give an end of 1000.
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (end < 0) ? event.getStartTimestamp() : end);
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isStartAllDay());
		intent.putExtra(CalendarContract.Events.TITLE, event.getSummary());
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
		intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
		return intent;
	}
}
