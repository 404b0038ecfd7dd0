/*
 * Builds the insert-contact intent from an AddressBookParsedResult. Names, numbers, emails and
 * addresses come as arrays, and only the first of each goes in through first, which gives null for
 * a missing or empty array. Organisation, title and note go in as single strings.
 */
package com.drarivio.scanit.result;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * Offers to add the contact card to the contacts; the first name, phone, email and address are
 * filled in.
 */
public final class AddressBookResultHandler extends ResultHandler {

	public AddressBookResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	Intent getActionIntent() {
		AddressBookParsedResult contact = (AddressBookParsedResult) getResult();
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		// With this type the contacts app opens its screen for a new contact, pre-filled from the
		// extras below.
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		// For example, names {"A", "B"} put only "A" in the name field.
		intent.putExtra(ContactsContract.Intents.Insert.NAME, first(contact.getNames()));
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, first(contact.getPhoneNumbers()));
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, first(contact.getEmails()));
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, first(contact.getAddresses()));
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.getOrg());
		intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.getTitle());
		intent.putExtra(ContactsContract.Intents.Insert.NOTES, contact.getNote());
		return intent;
	}
}
