/*
 * Builds an ACTION_SENDTO intent whose bare mailto: URI limits the choice to email apps.
 * Recipients, copies, subject and body travel as extras.
 */
package com.drarivio.scanit.result;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * Offers to compose the email the code describes.
 */
public final class EmailAddressResultHandler extends ResultHandler {

	public EmailAddressResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	Intent getActionIntent() {
		EmailAddressParsedResult email = (EmailAddressParsedResult) getResult();
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		// The recipient extras take String arrays, so each list is passed whole.
		intent.putExtra(Intent.EXTRA_EMAIL, email.getTos());
		intent.putExtra(Intent.EXTRA_CC, email.getCCs());
		intent.putExtra(Intent.EXTRA_BCC, email.getBCCs());
		intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, email.getBody());
		return intent;
	}
}
