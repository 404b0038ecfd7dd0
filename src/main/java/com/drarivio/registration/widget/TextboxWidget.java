/*
 * Wraps an EditText for a free-text registration field. setFieldInfo copies the required flag, the
 * regular expression, the hint, the IME option and the input type, and isValid checks the current
 * text against them.
 */
package com.drarivio.registration.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.drarivio.entity.RegistrationField;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextboxWidget extends AbsRegistrationChild {

	protected EditText mEditText;
	private String mRegEx; // regular expression that defines valid string.
	private boolean mRequired = true;

	public TextboxWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The edit box is taken by position: the second child of this layout.
		mEditText = (EditText) getChildAt(1);
	}

	public void setRegEx(String regex) {
		mRegEx = regex;
	}

	@Override
	public void setFieldInfo(RegistrationField fieldInfo) {
		super.setFieldInfo(fieldInfo);
		mRequired = fieldInfo.isRequired();
		mRegEx = fieldInfo.getRegEx();
		mEditText.setHint(fieldInfo.getFieldName());
		mEditText.setImeOptions(fieldInfo.getImeOption());
		mEditText.setInputType(fieldInfo.getInputType());
	}

	@Override
	public boolean isValid() {

		boolean valid = true;
		String text = (mEditText == null) ? "" : mEditText.getText().toString();

		// Trimming is used only to test for blank input; the regular expression is matched against
		// the untrimmed text, in full and ignoring case.
		if (mRequired == true && text.trim().length() == 0) {

			valid = false;
		} else if (mRegEx != null && (mRequired == true || text.trim().length() != 0)) {

			Pattern p = Pattern.compile(mRegEx, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(text);
			valid = m.matches();
		}
		return valid;
	}

	@Override
	public String getValue() {

		return (mEditText == null) ? "" : mEditText.getText().toString();
	}

	@Override
	public void setValue(String value) {
		mEditText.setText(value);
	}
}
