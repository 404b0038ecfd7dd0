/*
 * Implements a password field with a confirmation field: two ValidationBox children, found after
 * inflation, both report edits to this widget, and each edit re-checks both boxes. The first box
 * passes when it is non-empty and, if the field has a regular expression, matches it in full. The
 * second passes when it is non-empty and equals the first, and every edit also tells the optional
 * PasswordReadyListener whether the two match. setFieldInfo must run after inflation, since it
 * writes the hint into the first box.
 */
package com.drarivio.registration.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.drarivio.base.R;
import com.drarivio.entity.RegistrationField;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Widget for creating password
 */
public class PwWidget extends AbsRegistrationChild implements TextWatcher {
    /**
     * Set only through setRegEx, which keeps mPattern compiled from it; when both are null any
     * non-empty first box counts as valid.
     */
    private String mRegEx;
    Pattern mPattern;

    /**
     * Optional; it is told of the match state on every edit of either box, repeated values
     * included.
     */
    PasswordReadyListener mListener;

    private ValidationBox mBox1;
    private ValidationBox mBox2;

    public PwWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBox1 = (ValidationBox) findViewById(R.id.pw_box1);
        mBox2 = (ValidationBox) findViewById(R.id.pw_box2);

        // Without both boxes no text listeners are attached, so the valid and has-text flags never
        // change.
        if (mBox1 == null || mBox2 == null) return;

        mBox1.addTextChangedListener(this);
        mBox2.addTextChangedListener(this);

        // setEnabled skips the boxes while mBox1 is still null, so a disabled state set before
        // inflation finished is copied to them here.
        if (isEnabled() == false) {
            mBox1.setEnabled(false);
            mBox2.setEnabled(false);
        }
    }

    public void setPasswordReadyListener(PasswordReadyListener listener) {
        mListener = listener;
    }

    /**
     * Clearing goes through the text watcher, so both boxes lose their icons and the listener is
     * told false.
     */
    public void clearViews() {
        if (mBox1 == null) return;
        mBox1.setText("");
        mBox2.setText("");
    }

    
    @Override
	public boolean isValid() {
    	// Reads the flags last written by afterTextChanged rather than re-checking the text.
    	return ((mBox1.isValid() == true) && (mBox2.isValid() == true));
	}

	@Override
    public void setFieldInfo(RegistrationField fieldInfo) {
        super.setFieldInfo(fieldInfo);
        setRegEx(fieldInfo.getRegEx());
        mBox1.setHint(fieldInfo.getFieldName());
    }

    /**
     * Get value based on text in box2.
     */
    public String getValue() {
        // The confirmation box is the one read, which can differ from the first box while the two
        // don't match.
        return mBox2 == null ? "" : mBox2.getText().toString();
    }

    private void setRegEx(String regEx) {
        mRegEx = regEx;
        mPattern = mRegEx == null ? null : Pattern.compile(mRegEx);
    }

    /**
     * Get regular expression used by the widget
     * 
     */
    public String getRegEx() {
        return mRegEx;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mBox1 != null) {
            if (enabled == true) {
                mBox1.setEnabled(true);
                mBox2.setEnabled(true);
            } else {
                mBox1.setEnabled(false);
                mBox2.setEnabled(false);
            }            
        }
    }
    
    @Override
    public void afterTextChanged(Editable s) {

        // Both boxes are re-checked on every edit, because a change to the first box can make or
        // break the match with the second.
        String b1 = mBox1.getText().toString();
        String b2 = mBox2.getText().toString();

        if (b1.equals("") == true) {
            mBox1.setHasText(false);
        	mBox1.setIsValid(false);
        } else {
            mBox1.setHasText(true);
        	if (mRegEx == null) {
        		mBox1.setIsValid(true);
        	} else {
        		
        		// Pattern.matches needs the whole text to match and is case-sensitive, unlike the
        		// other widgets, which compile with CASE_INSENSITIVE.
        		Matcher m = mPattern.matcher(b1);
        		if (m.matches() == true) {  
        			mBox1.setIsValid(true);
        		} else {
        			mBox1.setIsValid(false);
        		}
        	}
        }

        if (b2.equals("") == true) {
        	mBox2.setHasText(false);
        	mBox2.setIsValid(false);
            if (mListener != null)
                mListener.passwordMatchChange(false);
        } else {
        	mBox2.setHasText(true);
            // For example "secret" and "secre" give false; typing the last "t" gives true. The
            // match does not depend on whether the first box passed the regular expression.
            if (b1.equals(b2) == true) {
            	mBox2.setIsValid(true);
                if (mListener != null)
                    mListener.passwordMatchChange(true);
            } else {
            	mBox2.setIsValid(false);
                if (mListener != null)
                    mListener.passwordMatchChange(false);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Set value for both boxes
     */
    public void setValue(String value) {
        // Each setText fires the watcher; after the second, the boxes are equal, so the listener
        // ends on true for a non-empty value.
        mBox1.setText(value);
        mBox2.setText(value);
    }


    /**
     * Listen for change if password matches the confirmation password
     */
    public interface PasswordReadyListener {
        public void passwordMatchChange(boolean match);
    }
}
