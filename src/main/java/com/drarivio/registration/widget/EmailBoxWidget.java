/*
 * Email field that uses CheckUserBox to check whether the address is already in use, and on
 * success stores the text in UserManager.
 */
package com.drarivio.registration.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.drarivio.base.R;
import com.drarivio.misc.UserManager;

public class EmailBoxWidget extends CheckUserBox {

    public EmailBoxWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Becomes the field's invalid message when the text fails the field's pattern.
        mInvalidMessageId = R.string.invalid_email;
    }

    @Override
    public void checkComplete(boolean isValid, boolean fromRegex) {
        if (!isValid) {
            // The in-use toast shows only for backend results; results from handleEmptyBox set the
            // message without it.
            if (!fromRegex) {
                Toast.makeText(getContext(), R.string.error_email_in_use,
                        Toast.LENGTH_SHORT).show();
            }
            getFieldInfo().setInvalidMessage(getContext().getString(R.string.error_email_in_use));
        } else {
            UserManager.getInstance().setEmail(getText());
        }
    }

    @Override
    public String getPayload(String text) {
        // The payload is the text after an email, prefix; for example, abc becomes email,abc.
        return String.format("email,%s", text);
    }
}
