/*
 * Builds an ACTION_SENDTO intent with an smsto: URI for the first number and passes the body as an
 * extra, so a messaging app opens the message ready to send.
 */
package com.drarivio.scanit.result;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;

/**
 * Offers to write the text message to the first number, with the code's body filled in.
 */
public final class SMSResultHandler extends ResultHandler {

	public SMSResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	Intent getActionIntent() {
		SMSParsedResult sms = (SMSParsedResult) getResult();
		// Encoding keeps characters such as spaces or + from breaking the URI. Only the first of
		// the numbers is used.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(sms.getNumbers()[0])));
		// "sms_body" is the extra that messaging apps read to pre-fill the text.
		intent.putExtra("sms_body", sms.getBody());
		return intent;
	}
}
