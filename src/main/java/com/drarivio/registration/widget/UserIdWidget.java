/*
 * A CheckUserBox for a user id. It builds the request payload for the id and reacts to the check
 * result by setting an error message on failure or storing the id in UserManager on success.
 */
package com.drarivio.registration.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.misc.UserManager;

public class UserIdWidget extends CheckUserBox {

	public UserIdWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInvalidMessageId = R.string.invaid_id;
	}

	@Override
	public String getPayload(String value) {
		// For example "bob" becomes "uniqueId,bob".
		return String.format("uniqueId,%s", value);
	}

	@Override
	public void checkComplete(boolean isValid, boolean fromRegex) {
		if (isValid != true) {

			// The toast is shown only when the failure did not come from the regular expression
			// check, but the field's invalid message is set in both cases.
			if (fromRegex != true) {
				Toast.makeText(getContext(), R.string.id_in_use, Toast.LENGTH_SHORT).show();
			}

			getFieldInfo().setInvalidMessage(getContext().getString(R.string.id_in_use));

		} else {

			// The accepted id becomes the nickname and, when the settings say the email serves as
			// the id, the email too.
			UserManager.getInstance().setNickName(getText());
			if (ApplicationSettingsActivity.userEmailForID(getContext()))
				UserManager.getInstance().setEmail(getText());
		}
	}
}
