/*
 * An EditText that shows a check or cross at its right end from two flags, has-text and valid,
 * that callers set. Each setter and each constructor redraws the icon, so the icon always follows
 * the last values set.
 */
package com.drarivio.registration.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.drarivio.base.R;

public class ValidationBox extends EditText {

    /**
     * Neither flag is taken from the text itself; both stay as last set by a caller such as
     * PwWidget.
     */
    private boolean isValid = false;
    private boolean hasText = false;

    public ValidationBox(Context context) {
        super(context);
        // Both flags start false, so a new box shows no icon.
        refreshDrawables();
    }

    public ValidationBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshDrawables();
    }

    public ValidationBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshDrawables();
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
        refreshDrawables();
    }

    public boolean isValid() {
        return isValid;
    }
    
    public void setHasText(boolean hasText) {
        this.hasText = hasText;
        refreshDrawables();
    }

    public boolean hasText() {
        return hasText;
    }

    /**
     * Set the appropriate drawables for this box
     */
    private void refreshDrawables() {

        Drawable check = null;

        // Without text no icon is shown whatever the valid flag says, so an empty box is never
        // marked as wrong.
        if (hasText == false) {
        	check = null;
        } else {
            if (isValid == true) {
                check = getResources().getDrawable(R.drawable.ic_valid);
            } else {
                check = getResources().getDrawable(R.drawable.ic_invalid);
            }
        }

        if (check == null) {
            setCompoundDrawables(null, null, null, null);
        } else {

            check.setBounds(0, 0, 32, 32);
            setCompoundDrawablesWithIntrinsicBounds(null, null, check, null);
        }

    }

}
