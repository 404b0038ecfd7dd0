/*
 * Phone field that uses CheckUserBox to check whether the number is already in use, and on success
 * stores the text in UserManager.
 */
package com.drarivio.registration.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.drarivio.base.R;
import com.drarivio.misc.UserManager;

public class PhoneBoxWidget extends CheckUserBox {

    public PhoneBoxWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Also set as the field's message in checkComplete when the number is already in use.
        mInvalidMessageId = R.string.invalid_phone_given;
    }

    @Override
    public void checkComplete(boolean isValid, boolean fromRegex) {
        if (!isValid) {
            // The toast shows only for backend results, not for the pattern-only result from
            // handleEmptyBox.
            if (!fromRegex) {
                Toast.makeText(getContext(), "This phone number is already in use",
                        Toast.LENGTH_SHORT).show();
            }
            getFieldInfo().setInvalidMessage(getContext().getString(R.string.invalid_phone_given));
        } else {
            UserManager.getInstance().setPhone(getText());
        }
    }

    @Override
    public String getPayload(String text) {
        // The payload is the text after a phone, prefix; for example, 555 becomes phone,555.
        return String.format("phone,%s", text);
    }
}
